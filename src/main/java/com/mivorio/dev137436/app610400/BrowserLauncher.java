/*
 * Opens a URL with an ACTION_VIEW intent and lets the system pick the app that shows it.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a link in the browser; ActivityNotFoundException reaches the caller when none answers.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    public static void openUrl(Context context, String url) {
        // Uri.parse does not check the text, so a malformed URL shows up only as no activity
        // answering.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
