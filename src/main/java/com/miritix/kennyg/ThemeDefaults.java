/*
 * Supplies the theme's primary colour and the app's label as default values.
 */
package com.miritix.kennyg;

import android.content.Context;

public final class ThemeDefaults {

    private ThemeDefaults() {
    }

    /** The theme's colorPrimary, -1 when the theme has none. */
    public static int getDefaultColor(Context context) {
        // Returns -1 when the theme has no colorPrimary.
        return ThemeUtils.getColor(context, R.attr.colorPrimary, -1);
    }

    /** The app's label (the share text when there is nothing else to share); color is unused. */
    public static String getLabel(Context context, int color) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
