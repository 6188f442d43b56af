/*
 * Static helpers that read attributes from a context's current theme, each answering 0 or a
 * default when the theme lacks the attribute.
 */
package com.quaririo.masteranburungkenari;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and theme references from a context's theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour that the theme attribute attr holds, 0 when the theme lacks it. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        // The TypedArray must be recycled once read, so the colour is taken out before that.
        a.recycle();
        return color;
    }

    /** The resource (such as a theme) that the theme attribute attr refers to, 0 when absent. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves through references, so an attribute pointing at another attribute
        // yields the final resource id.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Views inflated through the wrapper take their attributes from themeResId.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour (android:textColorPrimary), 0 when absent. */
    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * A dimmer form of color, for controls that are off: its alpha is scaled by the theme's
     * android:disabledAlpha (one half when the theme has none).
     */
    public static int getSecondaryColor(Context context, int color) {
        TypedValue value = new TypedValue();
        float alpha = 0.5f;
        // Only a float value is used. With disabledAlpha 0.5 and color 0xFF112233, alpha 255 times
        // 0.5 is 127.5, which rounds to 128 and gives 0x80112233.
        if (context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true)
                && value.type == TypedValue.TYPE_FLOAT)
            alpha = value.getFloat();
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
