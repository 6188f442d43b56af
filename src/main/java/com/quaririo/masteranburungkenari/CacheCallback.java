/*
 * Requests to change entries of the current cache map, each keyed by location, plus choosing which
 * map file is current.
 */
package com.quaririo.masteranburungkenari;

/**
 * Requests changes to the current cache map.
 */
public interface CacheCallback {
    void setCurrentFile(String filename);

    void setDownloaded(String location, boolean downloaded);

    void setStatus(String location, CacheItem.CacheState status);

    void setProgress(String location, int value);
}
