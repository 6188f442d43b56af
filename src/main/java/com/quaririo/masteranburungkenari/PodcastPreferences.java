package com.quaririo.masteranburungkenari;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, kept in the default shared preferences. */
public final class PodcastPreferences {
    static final String KEY_STREAM_TYPE = "stream_type";

    private PodcastPreferences() {
    }

    /** The chosen stream type, STREAM when none is set. */
    public static StreamType getStreamType(Context context) {
        return StreamType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STREAM_TYPE, StreamType.STREAM.name()));
    }
}
