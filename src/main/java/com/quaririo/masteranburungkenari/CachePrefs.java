/*
 * Every setting comes from a fixed constant, so each getter always returns true and nothing
 * changes them at run time; callers read them only through the getters.
 */
package com.quaririo.masteranburungkenari;

/**
 * Settings of the audio cache.
 */
public final class CachePrefs {

    // whether files may be downloaded to (and deleted from) the cache
    private static final boolean downloadAllowed = true;
    // whether downloaded files are kept for offline use
    private static final boolean keepOffline = true;
    // whether queued downloads are started again when a playlist is shown
    private static final boolean autoResume = true;

    private CachePrefs() {
    }

    public static boolean isDownloadAllowed() {
        return downloadAllowed;
    }

    public static boolean isKeepOffline() {
        return keepOffline;
    }

    public static boolean isAutoResume() {
        return autoResume;
    }
}
