package com.mivorio.dev546104.app957956;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource a theme attribute points at (e.g. R.attr.toolbar_theme's style), or 0 when unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so resourceId is the final resource. It returns false
        // when the theme does not define the attribute.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the given theme (e.g. the toolbar theme) laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour: the colour of text and icons on the toolbar. */
    public static int getToolbarColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /** The theme's secondary text colour, for controls in their off state; base when the theme has none. */
    public static int getTintColor(Context context, int base) {
        return getColor(context, android.R.attr.textColorSecondary, base);
    }

    /** The colour a theme attribute holds (e.g. R.attr.colorPrimary), or 0 when unset. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int defaultColor) {
        // A one-attribute array, so index 0 below is that attribute.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // In finally, so the pooled TypedArray is returned even when getColor throws.
            a.recycle();
        }
    }
}
