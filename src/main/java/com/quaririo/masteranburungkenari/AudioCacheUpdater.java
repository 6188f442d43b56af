/*
 * Applies one finished download to a cache map and saves it, on the IntentService worker thread
 * under the notification shared with AudioCacheSaver. A request needs the SET_DOWNLOADED action
 * and a non-empty name, key and path. The map is taken from AudioCacheService when it holds one
 * under that name, otherwise read from the app-private file, otherwise created empty. The path,
 * the downloaded flag and the DOWNLOADED state are then set for the key, and the map is written
 * back to the same file.
 */
package com.quaririo.masteranburungkenari;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache map named by
 * AUDIO_CACHE_FILENAME, which is not the current one, and saves that map to its file.
 * Replies SAVED, CANCELLED (a name, key or path is missing) or ERROR, each carrying all extras of
 * the request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.KEY");
        String path = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.PATH");
        String result = "SAVED";

        // A wrong or missing action is answered CANCELLED just like missing extras, so the caller
        // always gets a reply.
        if (!"com.quaririo.masteranburungkenari.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                || filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            result = "CANCELLED";
        } else {
            try {
                // a map kept in memory is updated in place, otherwise the one on disk
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // With no file yet, the first download starts a fresh map, and writeTo below
                    // creates the file.
                    map = file.exists() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.writeTo(file);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }

        Intent reply = new Intent("com.quaririo.masteranburungkenari.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the extras are copied, not the action, so the reply carries the name, key and path
        // the caller sent.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
