/*
 * Holds the cached state of one location: its local file, whether it is kept, its CacheState and a
 * stored play position. The copy constructor copies all five fields, which are strings and
 * primitives, so a copy can be changed without touching the map's own entry.
 */
package com.quaririo.masteranburungkenari;

/**
 * One entry of an AudioCacheMap: the state of an audio file location in the cache.
 */
public class CacheItem {

    /**
     * Download and playback states of a cached location. The name is broadcast in STATUS_CHANGE.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, DOWNLOADING, CANCELLED, ERROR
    }

    // location (URL) of the audio file; the key of the entry in its map
    public String fileName = "";
    // local path of the downloaded file, empty until one is assigned
    public String localPath = "";
    // true while the downloaded file is kept in the cache
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    // stored play position
    public int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    CacheItem(CacheItem other) {
        fileName = other.fileName;
        localPath = other.localPath;
        downloaded = other.downloaded;
        state = other.state;
        progress = other.progress;
    }

    /**
     * @return True if the file is marked downloaded and has a local path.
     */
    final boolean isCached() {
        // Both conditions must hold: downloaded true with localPath "" gives false.
        return downloaded && localPath != null && localPath.length() > 0;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
