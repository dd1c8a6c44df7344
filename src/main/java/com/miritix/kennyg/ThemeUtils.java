/*
 * Reads colours and resource ids from a Context's theme. getColor does the actual lookup and falls
 * back to a given value when the attribute is absent; the other colour methods only choose the
 * attribute and the fallback.
 */
package com.miritix.kennyg;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id a reference attribute of the theme points to, 0 when absent. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so chained references are followed down to the final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Holds the resource the attribute finally resolved through; it is 0 when the attribute
        // holds a literal value.
        return value.resourceId;
    }

    public static Context createThemedContext(Context context, int themeRes) {
        // Overlays themeRes on the context's theme, so the colour lookups above can be made
        // against a chosen theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** android:textColorPrimary of the (themed) context. */
    public static int getTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** android:textColorSecondary of the (themed) context, else activeColor at 50 % alpha. */
    public static int getInactiveColor(Context themed, int activeColor) {
        // The fallback keeps the RGB bits and sets alpha to 0x80, so 0xFF212121 becomes
        // 0x80212121.
        return getColor(themed, android.R.attr.textColorSecondary, (activeColor & 0x00FFFFFF) | 0x80000000);
    }

    /** The colour value of a theme attribute, 0 when absent. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** A colour attribute of the theme (a colour state list gives its default colour). */
    static int getColor(Context context, int attr, int fallback) {
        // Asks for a single attribute, which therefore sits at index 0 of the array.
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            // hasValue guards the lookup, so an attribute the theme leaves unset yields the
            // fallback.
            return a.hasValue(0) ? a.getColor(0, fallback) : fallback;
        } finally {
            // TypedArrays come from a shared pool and must be recycled, even when getColor throws.
            a.recycle();
        }
    }
}
