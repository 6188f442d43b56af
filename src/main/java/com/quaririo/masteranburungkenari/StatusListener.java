/*
 * A single method, so a lambda taking (file, status) can implement it.
 */
package com.quaririo.masteranburungkenari;

/**
 * Told when the cache state of a location changes.
 */
public interface StatusListener {
    void onStatusChanged(String file, CacheItem.CacheState status);
}
