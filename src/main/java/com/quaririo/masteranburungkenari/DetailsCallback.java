/*
 * A single-method listener, so a lambda can be passed where tags are awaited.
 */
package com.quaririo.masteranburungkenari;

/**
 * Receives the tags of a track file; null when the file has none.
 */
interface DetailsCallback {
    void onDetailsLoaded(TrackDetails trackDetails);
}
