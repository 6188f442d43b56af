/*
 * Runs each save request on the IntentService worker thread, one at a time, with a foreground
 * notification shown while it works. onStartCommand promotes the service before the base class
 * queues the intent for onHandleIntent. There the map is looked up in AudioCacheService by the
 * FILENAME extra and written to the app-private file of that same name. The outcome goes out as a
 * local broadcast that carries the filename, so the sender can match the reply to its request.
 */
package com.quaririo.masteranburungkenari;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes a cache map registered with AudioCacheService to its file, named by FILENAME.
 * Replies SAVED, CANCELLED (no map registered under the name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Notification shown while the saver or the updater runs in the foreground.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super so the service is in the foreground before any work is queued; the
        // saver and the updater pass the same id, so when both run they share one notification.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as SAVED; only a missing map or a failed write replaces it.
        String result = "SAVED";

        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.writeTo(getFileStreamPath(filename));
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }

        // The outcome is the last part of the action, so receivers filter on the SAVED, CANCELLED
        // or ERROR action rather than reading an extra.
        Intent reply = new Intent("com.quaririo.masteranburungkenari.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.quaririo.masteranburungkenari.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
