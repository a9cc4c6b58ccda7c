/*
 * Three static helpers: one looks up a theme attribute's resource, one reads a resource's value as
 * text, and one parses a colour string.
 */
package com.mivorio.dev137436.app610400;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads resources that the theme names through an attribute.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource the theme's attribute points to, or 0 when it names none. */
    public static int resolveThemeResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The resource's value as text, e.g. "#ff3f51b5" for a colour. */
    public static String getThemeResourceValue(Context context, int resourceId) {
        final TypedValue value = new TypedValue();
        // getValue throws Resources.NotFoundException for an unknown id, such as the 0 that
        // resolveThemeResourceId returns when the theme names no resource.
        context.getResources().getValue(resourceId, value, true);
        return String.valueOf(value.coerceToString());
    }

    public static int toColorInt(String value) {
        // Color.parseColor throws IllegalArgumentException for text it cannot read, such as
        // "#ff3f51b" with seven digits.
        return Color.parseColor(value);
    }
}
