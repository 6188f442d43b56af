/*
 * Holds one set of stream statistics in final fields, built by TrackResolver.parse from the seven
 * comma-separated values of a 7.html page. songTitle is readable only through getDisplayText.
 */
package com.quaririo.masteranburungkenari;

/**
 * Statistics of a live stream as its SHOUTcast server reports them in 7.html.
 */
class ResolvedTrack {
    /**
     * All counts zero and an empty title; empty() always returns this same object.
     */
    private static final ResolvedTrack EMPTY = new ResolvedTrack(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ResolvedTrack(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for "no statistics"; callers compare by reference. */
    static ResolvedTrack empty() {
        return EMPTY;
    }

    /** The song now playing, "" when the server names none. */
    String getDisplayText() {
        return songTitle;
    }
}
