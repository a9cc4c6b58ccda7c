/*
 * Builds and opens app-store links from a Play sublink. getPackageName pulls the id of a
 * "details?id=" sublink, and both the Amazon form and the AppGallery form are built from it.
 * launchUrl opens the chosen link, falling back to a web link. The manufacturer checks let callers
 * pick which store to use.
 */
package com.mivorio.dev137436.app610400;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links: Google Play's sublinks ("details?id=…", "developer?id=…"), with Amazon's
 * Appstore on Amazon devices and Huawei's AppGallery on Huawei devices, which have no Play Store.
 */
public final class MarketUtils {

    private MarketUtils() {
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAlternateMarketAvailable() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** "android?p=<package>" for a "details?id=<package>" sublink; "" for any other. */
    public static String getAmazonAppId(String sublink) {
        final String packageName = getPackageName(sublink);
        return packageName == null ? "" : "android?p=" + packageName;
    }

    /** AppGallery's link for a "details?id=" sublink; null for others, which it has no form for. */
    public static String resolveAlternateMarket(Context context, String sublink) {
        final String packageName = getPackageName(sublink);
        return packageName == null ? null : "appmarket://details?id=" + packageName;
    }

    /** Opens link when an app answers it, else web; a toast when neither opens. */
    public static void launchUrl(Context context, String link, String web) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // resolveActivity is null when no installed app handles the link, for example a store
        // scheme whose store is not installed.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(web));
        }
        // The context may be the application's.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static String getPackageName(String sublink) {
        // The sublink is parsed as a market: URI only to read its id query parameter.
        // "details?id=org.sample.player" gives "org.sample.player", while "developer?id=x" and
        // "details?id=" give null, the first for its prefix and the second for its empty id.
        final String id = Uri.parse("market://" + sublink).getQueryParameter("id");
        return sublink.startsWith("details?") && id != null && id.length() > 0 ? id : null;
    }
}
