package com.garmevan.cakmade;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes and colours.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, 0 when it has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference is followed through to its final value. A literal
        // value with no resource also leaves resourceId at 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context seen through the given theme. */
    public static Context getThemedContext(Context context, int themeRes) {
        // Each call returns a new wrapper; the theme overlays the context's own theme.
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour, -1 when it has none. */
    public static int getPrimaryColor(Context themedContext) {
        // The -1 fallback has the same bits as opaque white (0xFFFFFFFF).
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryColor(Context themedContext, int fallbackColor) {
        return resolveColor(themedContext, android.R.attr.textColorSecondary, fallbackColor);
    }

    /** The colour an attribute of the context's theme gives, -1 when it has none. */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, attr, -1);
    }

    private static int resolveColor(Context context, int attr, int fallbackColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // The attribute array has a single entry, so its index is 0.
            return array.getColor(0, fallbackColor);
        } finally {
            // A TypedArray must be recycled once it is read; the finally block does this even when
            // getColor throws.
            array.recycle();
        }
    }
}
