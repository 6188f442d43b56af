/*
 * Reads the title, album, artist and year tags of one asset track with MediaMetadataRetriever,
 * then reports them to the callbacks in onPostExecute, or calls onFailed when reading threw.
 */
package com.quaririo.masteranburungkenari;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track through its AssetFileDescriptor, which it closes afterwards.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoTask.Callbacks callbacks;

    AssetMetadataTask(TrackInfoTask.Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Returns title, album, artist and year, or null when the file can't be read. */
    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to the asset's own range inside the file the
            // descriptor opens.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // extractMetadata returns null for a missing tag, so entries may be null.
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR) };
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Both calls run on success and on failure; an IOException from close is dropped.
                retriever.release();
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            onFailed();
            return;
        }
        // result is only ever the String[] from doInBackground, passed on in its order.
        String[] tags = (String[]) result;
        callbacks.onTrackInfoLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
