/*
 * Answers each player setting with a fixed value, so getStreamType gives STREAM whatever context
 * is passed.
 */
package com.quaririo.masteranburungkenari;

import android.content.Context;

/** The user's player settings. The app has no settings screen, so each is its default. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static StreamType getStreamType(Context context) {
        return StreamType.STREAM;
    }
}
