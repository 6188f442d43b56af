/*
 * Resolves the app's display name in two steps: getAppVariant returns the label's string resource
 * id and getAppName loads it.
 */
package com.quaririo.masteranburungkenari;

import android.content.Context;

/** The app's name, as used in share texts. */
public final class AppUtils {
    private AppUtils() {
    }

    /** The variant is the string resource that names the app (its label). */
    public static int getAppVariant(Context context) {
        // labelRes is 0 when the label is not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The name of the app variant from getAppVariant. */
    public static String getAppName(Context context, int variant) {
        return context.getString(variant);
    }
}
