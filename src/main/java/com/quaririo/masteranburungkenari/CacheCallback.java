package com.quaririo.masteranburungkenari;

/**
 * Requests changes to the current cache map.
 */
public interface CacheCallback {
    void setCurrentFile(String filename);

    void setFlag(String location, boolean flag);

    void setStatus(String location, CacheItem.CacheState status);

    void setProgress2(String location, int value);
}
