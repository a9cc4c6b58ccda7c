/*
 * Maps between a screen's class and its place in R.array.activity_000_classes, and reads the label
 * the package manager holds for a listed screen, falling back to the application's label.
 */
package com.mivorio.dev137436.app610400;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's screens by their place in R.array.activity_000_classes, and their titles (the
 * labels the manifest gives them).
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /** The place of the context's class in activity_000_classes, or -1. */
    public static int getIndex(Context context) {
        final String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < names.length; i++) {
            // The compared name is the package name, a dot and the entry, so a context whose class
            // lives in another package never matches.
            if ((context.getPackageName() + "." + names[i]).equals(context.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }

    /** The screen's label; the app's name for an index outside the array. */
    public static String getTitle(Context context, int index) {
        final String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        final PackageManager packageManager = context.getPackageManager();
        if (index >= 0 && index < names.length) {
            try {
                // The label comes from the package manager's activity info for the component built
                // from that same package-plus-entry name.
                return packageManager.getActivityInfo(new ComponentName(context,
                        context.getPackageName() + "." + names[index]), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not declared: the app's name below.
            }
        }
        // Reached for an index out of range, -1 included, or when the component is not declared.
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
