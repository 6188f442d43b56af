package com.quaririo.masteranburungkenari;

// Stand-in for the ad SDK: the app ships without ads. The screens call it where an ad would load;
// it leaves the ad layout empty and keeps no session.

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would load a content ad into layout; the stand-in leaves the layout empty. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would start a new ad session; the stand-in has none. */
    public static void refresh() {
    }
}
