/*
 * Handles each request on the IntentService worker thread, one at a time: the FILENAME extra names
 * a file in the app's private files folder, which is parsed with AudioCacheMap.readFrom and handed
 * to AudioCacheService, and the outcome goes out as a local broadcast whose action ends in the
 * result word.
 */
package com.quaririo.masteranburungkenari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file named by FILENAME and registers the map with AudioCacheService before
 * replying LOADED. Replies FILE_NOT_FOUND, ERROR, or CANCELLED for a request without a name.
 * Every reply echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.quaririo.masteranburungkenari.extra.MERGE_AND_DELETE", false);
        String result;

        if (filename == null || filename.length() == 0) {
            result = "CANCELLED";
        } else {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                    result = "LOADED";
                } catch (IOException | JSONException | IllegalArgumentException e) {
                    result = "ERROR";
                }
            }
        }

        // For example, a missing file yields the action ending in .broadcast.FILE_NOT_FOUND.
        Intent reply = new Intent("com.quaririo.masteranburungkenari.AudioCacheLoader.broadcast." + result);
        // Receivers' filters must include CATEGORY_DEFAULT, since every category of the intent
        // must be in the filter for it to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.quaririo.masteranburungkenari.extra.FILENAME", filename);
        // Only echoed; the loader itself neither merges nor deletes.
        reply.putExtra("com.quaririo.masteranburungkenari.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
