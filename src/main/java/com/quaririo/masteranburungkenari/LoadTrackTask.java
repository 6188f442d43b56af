/*
 * Reads a remote track's artist, album and year tags in doInBackground from the URL given as the
 * first parameter, then reports the outcome in onPostExecute. The failed flag carries the outcome
 * from the background step to the result step, because a read error and a tag-less track both
 * return null: onFailed is called only for the error. A track with tags goes to the
 * DetailsCallback as TrackDetails.
 */
package com.quaririo.masteranburungkenari;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote track from its URL.
 */
class LoadTrackTask extends TrackInfoTask<String> {
    private final DetailsCallback callback;
    /**
     * Set only when the retriever throws. It separates a read error from a track that merely has
     * no tags.
     */
    private boolean failed;

    LoadTrackTask(DetailsCallback callback) {
        this.callback = callback;
    }

    /** Returns the details, or null when the track has no such tag or can't be read. */
    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a header map reads a network URL; the empty map adds no
            // request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A track with none of the three tags counts as loaded, not failed: the callback
            // receives null details.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackDetails(artist, album, year);
        } catch (RuntimeException e) {
            failed = true;
            return null;
        } finally {
            // Released in finally, so the retriever is freed whether extraction succeeded,
            // returned early or threw.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (failed) {
            onFailed();
        } else {
            callback.onDetailsLoaded((TrackDetails) result);
        }
    }
}
