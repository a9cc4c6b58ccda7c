/*
 * Static checks for an active network and for mounted external storage; the network check needs
 * init to have stored a context first.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

public final class ConnectivityChecker {

    // Its callers ask without a context, so AudioCacheService, created before any of them asks,
    // gives the application context once.
    private static Context context;

    private ConnectivityChecker() {
    }

    static void init(final Context context) {
        // Keeps the application context rather than the caller's, so no activity is held past its
        // life.
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        // Before init, context is null and this throws NullPointerException. getActiveNetworkInfo
        // gives null with no network, which counts as not connected.
        final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isStorageAvailable() {
        // True only for MEDIA_MOUNTED, so a read-only mount counts as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
