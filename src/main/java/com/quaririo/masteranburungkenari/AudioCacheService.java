package com.quaririo.masteranburungkenari;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local service that keeps track of the status of the downloaded audio
 * files.
 * <p/>
 * Reports the status of each file via local broadcasts.
 * <p/>
 * Starts downloads via the FileDownloader service and forwards status updates
 * from it.
 * <p/>
 * Interfaces with the AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * services to save, restore and update the cache maps.
 * <p/>
 * Implements the CacheCallback interface to allow other classes to request
 * changes to the current cache map.
 */

public class AudioCacheService extends Service implements CacheCallback {

    // list of caches that need to be kept in memory
    private static Map<String, AudioCacheMap> caches;

    // local broadcast manager instance to send broadcasts using
    LocalBroadcastManager localBroadcastManager;

    // name of the currently active cache
    private String currentFile = "";
    // name of the cache that should be loaded after the current one is saved
    private String nextFile = "";
    // name of the cache currently being saved
    private String savingFile;
    // name of the cache currently being loaded
    private String loadingFile;
    // time when the map was last changed
    private long lastChangeTime;
    // time when the map was last saved
    private long lastSaveTime;
    // time when the running save started; changes after it are not in the saved file
    private long saveStartTime;

    // listener to notify of changes to the cache status
    private StatusListener listener;
    // notification manager for posting the service notification
    private NotificationManager notificationManager;
    // receiver for broadcast messages from the FileDownloader
    private FileDownloaderReceiver downloaderReceiver;
    // receiver for broadcast messages from the AudioCacheSaver
    private AudioCacheSaverReceiver saverReceiver;
    // receiver for broadcast messages from the AudioCacheLoader
    private AudioCacheLoaderReceiver loaderReceiver;
    // receiver for broadcast messages from the AudioCacheUpdater
    private AudioCacheUpdaterReceiver updaterReceiver;
    // notification builder
    private NotificationCompat.Builder notificationBuilder;
    // number of currently active downloads
    private int activeDownloads;
    // set of locations that have downloads in progress
    private Set<String> pendingDownloads;

    /**
     * Retrieve a registered cache.
     *
     * @return A reference to the cache map, or null if none is registered.
     */
    public static AudioCacheMap getCache(String filename) {
        // A null or empty name, or a registry not yet created, gives null.
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return (caches.get(filename));
            }
        }

        return (null);
    }

    /**
     * Register an audio cache map so it is scoped to the AudioCacheService.
     *
     * @param filename
     *            Name of the audio cache map.
     * @param cache
     *            AudioCacheMap structure, or null to unregister it.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            // The registry is static and created on first registration. Maps registered here
            // outlive a single service instance and stay until unregistered or the process ends.
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }

            if (caches != null) {
                if (cache != null) {
                    // A null map removes the entry. A null or empty name is ignored in both cases.
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Deletion results from the map are turned into the same DELETED and ERROR broadcasts that
     * deleteItem sends.
     */
    private AudioCacheMap.DeleteListener mapListener = (key, path, success) -> {
        if (success) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                    path));
        }

    };

    // currently active cache map
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    private StatusListener statusListener = (file, status) -> {
        // Every status change counts as a modification. isModified compares this stamp against
        // lastSaveTime.
        lastChangeTime = System.currentTimeMillis();

        // notify of the status change
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name, for example "READY", so receivers
        // compare strings.
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FILE", file);
        localBroadcastManager.sendBroadcast(broadcastIntent);

        if (listener != null) {
            listener.onStatusChanged(file, status);
        }
    };

    /**
     * Save the contents of the AudioCache to disk if it has changed since the
     * last load or save
     */
    private void saveIfModified() {
        // if there are pending changes
        if (isModified()) {
            // tell the AudioCacheSaver to save the cache file on disk
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Record that a cache file doesn't exist on disk in SharedPreferences.
     * Prevents trying to load it again.
     *
     * @param filename
     *            Key for the not found cache file.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The preference file name and the "notfound_" prefix must match what mergeAndDelete
            // reads. For example, "old.cache" is stored as key "notfound_old.cache". apply writes
            // in the background.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Notify the AudioCacheSaver service to begin saving an audio cache.
     *
     * @param filename
     *            Name of the audio cache map to be saved.
     * @param cache
     *            AudioCacheMap structure to be saved.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            // savingFile equal to filename blocks a second save of the same name until a SAVED,
            // CANCELLED or ERROR reply resets it.
            if (cache != null && !filename.equals(savingFile)) {
                // start the saver, and register the cache with the service so
                // that the saver can find it
                Intent serviceIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                // The map must be registered before the saver starts. The intent carries only the
                // name, and the map is reached through getCache.
                registerCache(filename, cache);
                serviceIntent.putExtra("com.quaririo.masteranburungkenari.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                // On Android O and later, a service started this way has to call startForeground
                // shortly after starting, or the system stops it.
                ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
            }
        }
    }

    /**
     * Set the cache for a particular cache file as the current cache and
     * start loading it from disk if necessary.
     *
     * @param filename
     *            Name of the cache to set as the current cache.
     * @param loadIfMissing
     *            Whether to merge the current cache into an existing one.
     */
    private void switchCache(String filename, boolean loadIfMissing) {
        // getCache also returns null for an empty name. An empty filename therefore gets a fresh
        // map, which registerCache and loadCache then skip.
        AudioCacheMap nextCache = getCache(filename);

        if (nextCache == null) {
            // make a new one if one doesn't exist, or keep the current one when it is to be merged
            if (!loadIfMissing || cacheMap == null) cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;

            // and register it in the service so that it is kept in memory in
            // case it is needed again
            registerCache(filename, cacheMap);

            // tell the loader service to load the cache file from disk in case
            // any data was recorded previously
            loadCache(filename);
        } else {
            // if a cache already exists for this file
            nextCache.deleteListener = mapListener;
            nextCache.statusListener = statusListener;

            // merge the current cache into it if requested
            if (loadIfMissing && cacheMap != null && nextCache != cacheMap) {
                nextCache.merge(cacheMap);
            }
            // replace the current cache with the one for the next file
            cacheMap = nextCache;
        }

        // the current cache is now the one for this file
        currentFile = filename;
    }

    /**
     * Determine if the AudioCache map has been modified since the last load or
     * save.
     *
     * @return True if the AudioCache has unsaved changes.
     */
    private boolean isModified() {
        // Both stamps start at 0, so a new service reports no changes until something sets
        // lastChangeTime. For example, a change at 1000 and a save at 1200 give false, and a
        // further change at 1300 gives true.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Merge the current cache into the cache loaded from another file, make
     * that cache current and delete its file.
     *
     * @param newFilename The loaded cache file to merge with.
     * @return True if a merge took place and the old cache file is deleted.
     */
    private boolean mergeCache(String newFilename) {
        // A file is never merged into itself. When newFilename equals currentFile, the method
        // returns false and nothing is deleted.
        if (newFilename != null && newFilename.length() > 0 && !newFilename.equals(currentFile)) {
            AudioCacheMap nextCache = getCache(newFilename);

            // With no map registered under newFilename, nothing changes and false is returned.
            if (nextCache != null) {
                if (nextCache != null) {
                    nextCache.deleteListener = mapListener;
                    nextCache.statusListener = statusListener;

                    if (nextCache != cacheMap && cacheMap != null) {
                        nextCache.merge(cacheMap);
                    }

                    cacheMap = nextCache;

                    // The merged map becomes current but is registered under currentFile, not
                    // newFilename. The entry for newFilename is dropped further down, so
                    // afterwards only the current name maps to this object.
                    registerCache(currentFile, cacheMap);
                }

                // delete the cache file
                File file = getFileStreamPath(newFilename);
                String oldPath = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion runs asynchronously and its result is ignored. The merge counts
                    // as done even if the file stays on disk.
                    new FileDeleter((result) -> {

                        // do nothing

                    }).execute(oldPath);
                }

                // don't need to check for this old file again
                markNotFound(this, newFilename);

                if (newFilename != null && newFilename.length() > 0 && caches != null) {
                    caches.remove(newFilename);
                }

                // successful merge
                return true;
            }
        }

        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The builder is created once and reused. Its channel ID "audio_cache" must match the
            // channel created in onCreate on O and later. setOnlyAlertOnce keeps repeated progress
            // updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void addPending(String filename) {
        if (pendingDownloads == null) {
            // The set exists only while something is pending. removePending drops it once it is
            // empty, and isPending treats null as empty.
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(filename);
    }

    private void removePending(String filename) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(filename);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPending(String filename) {
        return (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
    }

    /**
     * Start or queue a file download.
     *
     * @param filename
     *            Original location of the file.
     * @param overwrite
     *            Whether to download the file even if it is already cached.
     * @param autoplay
     *            Whether to start playing the file once it has been downloaded.
     * @param autoplayIntent
     *            Intent to send to start playing.
     * @return True if a download was queued or the file is already cached.
     */
    public final boolean download(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean started = false;

        // A location that is already pending returns true without touching the counter or the
        // notification.
        if (isPending(filename)) {
            // it's already in progress, nothing more to do
            started = true;
        } else {
            Notification notification = getNotificationBuilder().setContentText("").build();

            activeDownloads++;

            // The ID is shared with progress updates and with stopForeground in decrementActive.
            startForeground(R.id.audio_download_notification, notification);

            if (cacheMap != null && filename != null && filename.length() > 0) {
                if (!overwrite && cacheMap.isCached(filename)) {
                    // already downloaded
                    String path = cacheMap.getPath(filename);
                    File file = new File(path);

                    // The map may hold a path whose file has since gone. In that case the code
                    // falls through and downloads again.
                    if (file.exists()) {
                        cacheMap.setStatus(filename, CacheItem.CacheState.READY);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", filename);
                        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcastIntent);

                        started = true;
                    }
                }

                if (!started && CachePrefs.isDownloadAllowed()) {
                    // allowed to download files
                    cacheMap.setStatus(filename, CacheItem.CacheState.QUEUED);

                    // start the download
                    (new File(cacheMap.getDirectory())).mkdirs();

                    String toPath = cacheMap.buildPath(filename);
                    // The path is stored in the map before the intent reads it back, so TO_PATH
                    // and the map agree.
                    cacheMap.setPath(filename, toPath);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", filename);
                    intent.putExtra("com.quaririo.masteranburungkenari.extra.TO_PATH", cacheMap.getPath(filename));
                    intent.putExtra("com.quaririo.masteranburungkenari.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY", autoplay);
                    // The owning cache name travels with the download, so replies can be matched
                    // to it even if the current cache changes before the download finishes.
                    intent.putExtra("com.quaririo.masteranburungkenari.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.quaririo.masteranburungkenari.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    intent.putExtra("com.quaririo.masteranburungkenari.extra.OVERWRITE", overwrite);

                    ArrayList<String> rejectContentTypes = new ArrayList<String>();
                    rejectContentTypes.add("text/html");

                    intent.putStringArrayListExtra("com.quaririo.masteranburungkenari.extra.UNACCEPTABLE_MIME_TYPES",
                            rejectContentTypes);
                    startService(intent);
                    // started stays false when the name is empty, no map is current, or CachePrefs
                    // disallows downloads.
                    addPending(filename);
                    started = true;
                }
            }
            // nothing is downloading for this call, so leave the foreground again
            if (!isPending(filename)) {
                decrementActive();
            }
        }

        return (started);
    }

    /**
     * Download the item at a particular location to the cache directory.
     *
     * @param filename
     *            Location of the item to download.
     * @return Whether a new download was started. This will return true if a
     *         file was already cached.
     */

    public final boolean downloadItem(String filename) {
        return (download(filename, false, false, null));
    }

    /**
     * Cancel the download for a particular audio file location. Has no effect if no
     * such download exists.
     *
     * @param location Location to cancel the request for.
     */
    public final void cancelDownload(String location) {
        if (cacheMap != null && location != null && location.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(location);

            // Only queued or running downloads get a cancel request. The status itself changes
            // when FileDownloader answers with CANCELLED.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // stop the download of the URL
                Intent intent = new Intent("com.quaririo.masteranburungkenari.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", location);
                intent.putExtra("com.quaririo.masteranburungkenari.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.quaririo.masteranburungkenari.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Delete an item from local storage.
     *
     * @param filename
     *            Location of the item to delete.
     * @return True if the delete request was handled.
     */
    public final boolean deleteItem(final String filename) {
        boolean success = false;

        // Returns false when downloads are disallowed or the item is not cached. A cached item
        // with no path counts as handled without any change.
        if (cacheMap != null && filename != null && filename.length() > 0 && CachePrefs.isDownloadAllowed()) {
            if (cacheMap.isCached(filename)) {
                final String path = cacheMap.getPath(filename);

                if (path != null && path.length() > 0) {
                    // delete the file
                    File file = new File(path);

                    if (file.exists()) {
                        new FileDeleter(result -> {
                            if (result) {
                                // if the file was deleted,
                                // mark the item as no longer downloaded
                                cacheMap.setDownloaded(filename, false);
                                cacheMap.setStatus(filename, CacheItem.CacheState.READY);

                                broadcastDeleted(filename, path);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }).execute(path);

                        // true means the delete was started, not that it succeeded. A failure
                        // arrives later as an ERROR broadcast.
                        success = true;
                    } else {
                        // file is already deleted, so just mark the item as no longer downloaded
                        cacheMap.setDownloaded(filename, false);
                        cacheMap.setStatus(filename, CacheItem.CacheState.READY);

                        success = true;
                    }
                } else {
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Load an old cache file to merge it with the current cache and delete the
     * old file afterwards.
     *
     * @param oldFilename Filename of the old cache to load.
     */
    public final void mergeAndDelete(String oldFilename) {
        // Names recorded by markNotFound are not loaded again, and the current file is never
        // merged into itself.
        if (oldFilename.length() > 0) {
            boolean notFound = false;
            if (oldFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + oldFilename, false);
                }
            }
            if (!notFound && !oldFilename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.quaririo.masteranburungkenari.extra.FILENAME", oldFilename);
                // MERGE_AND_DELETE routes the loader's replies into the merge branches of
                // AudioCacheLoaderReceiver.
                intent.putExtra("com.quaririo.masteranburungkenari.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Retrieve the local path for a particular file in the current cache.
     *
     * @param location
     *            Location to look up.
     * @return Path of the downloaded file, or empty string if there is no
     *         current cache.
     */
    public final String getCachePath(String location) {
        if (cacheMap != null) {
            return (cacheMap.getPath(location));
        }

        return ("");
    }

    /**
     * Retrieve the current AudioCache item information for a particular
     * location.
     *
     * @param location
     *            Location to look up.
     * @return CacheItem structure or an empty CacheItem structure if there is
     *         no current cache.
     */
    public final CacheItem getItem(String location) {
        if (cacheMap != null) {
            return (cacheMap.getItem(location));
        }

        return (CacheItem.empty());
    }

    /**
     * Look up a location in the current cache.
     *
     * @param location
     *            Location to look up.
     * @return False if there is no current cache.
     */
    public final boolean isDownloaded(String location) {
        if (cacheMap != null) {
            return (cacheMap.contains(location));
        }

        return (false);
    }

    /**
     * Indicate whether an audio file is already downloaded to the cache
     * directory.
     *
     * @param location
     *            Location to look up.
     * @return True if the file is downloaded and the path is set.
     */
    public final boolean isCached(String location) {
        if (cacheMap != null) {
            return (cacheMap.isCached(location));
        }

        return (false);
    }

    @Override
    public final void setCurrentFile(String filename) {
        // Order matters here. The old map is registered and its save started before switching, so
        // the saver can still find it by name after cacheMap moves on. A current map without a
        // name has nothing to be saved under, so it is merged into the target instead. The same
        // name changes nothing.
        if (filename.length() > 0) {
            // if there is a current cache
            if (cacheMap != null) {
                // and the new one is different
                if (!filename.equals(currentFile)) {
                    // if there was a previous cache with a name set
                    if (currentFile != null && currentFile.length() > 0) {
                        // register it so that it stays in memory
                        registerCache(currentFile, cacheMap);

                        // save any pending changes
                        saveCache(currentFile);
                    } else {
                        // the current cache has no name, so merge it into the
                        // specified one
                        switchCache(filename, true);
                        return;
                    }
                } else {
                    // otherwise the correct cache is already current
                    return;
                }
            }

            // set the specified cache as the current one and load it from
            // disk if necessary
            switchCache(filename, false);
        }
    }

    @Override
    public final void setDownloaded(String location, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(location, downloaded);
        }
    }

    @Override
    public final void setStatus(String location, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(location, status);
        }
    }

    @Override
    public final void setProgress(String location, int value) {
        if (cacheMap != null) {
            cacheMap.setProgress(location, value);
        }
    }

    final void loadCache(String filename) {
        // if the cache file isn't already loading
        if (filename != null && !filename.equals(loadingFile) && filename.length() > 0) {
            // start the loading service
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.quaririo.masteranburungkenari.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            // Loading nextFile here consumes the queued request.
            if (filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    // broadcasts to other activities and services

    /**
     * Broadcast receiver to handle broadcasts from the FileDownloader service.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.AUDIO_CACHE_FILENAME");
            // Ownership is decided by the cache name the download was started with, not by the
            // key. A broadcast for another cache is still applied here when the current map holds
            // the same key.
            boolean current = audioCacheFilename != null && audioCacheFilename.equals(currentFile);

            if ("com.quaririo.masteranburungkenari.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // download of a file has begun
                final String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FROM_URI");

                // This also tracks downloads started elsewhere for keys the current map holds. The
                // set ignores the duplicate when download() already added the key.
                if (filename != null && filename.length() > 0 && (current || cacheMap.contains(filename))) {
                    String path = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.TO_PATH");

                    cacheMap.setStatus(filename, CacheItem.CacheState.DOWNLOADING);
                    addPending(filename);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", filename);
                    broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.quaririo.masteranburungkenari.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // download of a file has ended
                final String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FROM_URI");

                if (filename != null && filename.length() > 0) {
                    if (current || cacheMap.contains(filename)) {
                        String path = intent
                                .getStringExtra("com.quaririo.masteranburungkenari.extra.TO_PATH");

                        // mark the item as downloaded
                        cacheMap.setDownloaded(filename, true);
                        cacheMap.setStatus(filename, CacheItem.CacheState.DOWNLOADED);

                        // autoplay the file if the intent was set
                        if (intent.getBooleanExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent
                                    .getParcelableExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // doesn't matter here
                                }
                            }
                        }

                        // only if the active download has completed
                        boolean active = current || isPending(filename);

                        removePending(filename);

                        broadcastDownloaded(filename, path);

                        // count down from the number of active downloads
                        // and leave the foreground when no downloads are left
                        if (active) {
                            decrementActive();
                        }
                    }
                    // This runs even when the block above already marked the item in the current
                    // map. A key present in both caches is therefore recorded in each.
                    if (!current) {
                        // the download belongs to another cache, so let the
                        // AudioCacheUpdater record it there
                        String path = intent
                                .getStringExtra("com.quaririo.masteranburungkenari.extra.TO_PATH");
                        if (audioCacheFilename == null || audioCacheFilename.isEmpty() ||
                                filename == null || filename.isEmpty() ||
                                path == null || path.isEmpty()) {

                        } else {
                            Intent serviceIntent = new Intent("com.quaririo.masteranburungkenari.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copying all incoming extras carries AUTOPLAY and AUTOPLAY_INTENT
                                // through to the updater. Its SAVED broadcast is handled in
                                // AudioCacheUpdaterReceiver, which sends the autoplay intent
                                // again.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra("com.quaririo.masteranburungkenari.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            serviceIntent.putExtra("com.quaririo.masteranburungkenari.extra.KEY", filename);
                            serviceIntent.putExtra("com.quaririo.masteranburungkenari.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.quaririo.masteranburungkenari.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FROM_URI");

                if (filename != null && filename.length() > 0 && (current || cacheMap.contains(filename))) {
                    // progress update for a file being downloaded
                    long progress = intent.getLongExtra(
                            "com.quaririo.masteranburungkenari.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.quaririo.masteranburungkenari.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.TO_PATH");

                    String notificationText = "";
                    if (path != null) {
                        notificationText = fileNameOf(path);
                    }

                    // The long byte counts are narrowed to int for the progress bar. Values up to
                    // 2,147,483,647 pass unchanged. When TOTAL_BYTES is missing, both values
                    // default to 0.
                    Notification notification = getNotificationBuilder().setContentText(notificationText)
                            .setProgress((int) total, (int) progress, false)
                            .build();

                    // This uses the same notification ID as startForeground, so each update
                    // replaces the service notification rather than adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.quaririo.masteranburungkenari.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FROM_URI");

                if (filename != null && filename.length() > 0 && (current || cacheMap.contains(filename))) {
                    // the download was cancelled
                    cacheMap.setStatus(filename, CacheItem.CacheState.CANCELLED);

                    if (current || isPending(filename)) {
                        removePending(filename);

                        decrementActive();
                    }
                }
            } else if ("com.quaririo.masteranburungkenari.FileDownloader.broadcast.ERROR".equals(action)) {
                // an error occurred while trying to download the file
                final String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FROM_URI");

                if (filename != null && filename.length() > 0 && (current || cacheMap.contains(filename))) {
                    cacheMap.setStatus(filename, CacheItem.CacheState.ERROR);

                    String errorMessage = intent
                            .getStringExtra("com.quaririo.masteranburungkenari.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here the downloader's message travels in the FILE extra and no
                        // ERROR_MESSAGE extra is set, unlike broadcastErrorMessage.
                        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    if (current || isPending(filename)) {
                        removePending(filename);

                        decrementActive();
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver to handle broadcasts from the AudioCacheSaver service.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quaririo.masteranburungkenari.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");

                // Replies for any name other than savingFile are ignored. A stale reply from an
                // earlier save therefore cannot mark the map as saved or start the queued load.
                if (filename != null && filename.equals(savingFile)) {
                    // the cache was saved successfully

                    // mark the cache as saved as of the save's start
                    lastSaveTime = saveStartTime;

                    // notify of the update
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    // done saving
                    savingFile = "";

                    // A load queued in nextFile waits until the save ends. The same hand-off
                    // follows a cancelled or failed save below.
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);

                        nextFile = "";
                    }
                }
            } else if ("com.quaririo.masteranburungkenari.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // the save was interrupted before it could be completed
                String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    // save has ended
                    savingFile = "";

                    // if another file is pending, load it
                    if (nextFile != null && nextFile.length() > 0) {
                        loadCache(nextFile);

                        nextFile = "";
                    }
                }
            } else if ("com.quaririo.masteranburungkenari.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // the service encountered an error while trying to save the
                // cache
                String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    // stopped trying to save
                    savingFile = "";

                    if (nextFile != null && nextFile.length() > 0) {
                        // load the next file if it is waiting
                        loadCache(nextFile);

                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver to handle broadcasts from the AudioCacheLoader service.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quaririo.masteranburungkenari.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // a cache has been loaded from disk
                String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // A load requested by mergeAndDelete is merged into the current map whatever
                    // its name. An ordinary load is applied only when it is for currentFile and is
                    // otherwise ignored.
                    if (intent.getBooleanExtra("com.quaririo.masteranburungkenari.extra.MERGE_AND_DELETE", false)) {
                        // merge with the loaded cache and delete its file
                        if (mergeCache(filename)) {
                            // Stamping a change makes isModified true, so the next saveIfModified
                            // writes the merged result under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // make the loaded cache current, merging the current
                        // one into it
                        switchCache(filename, true);

                        // done waiting to load
                        if (filename.equals(nextFile)) {
                            nextFile = "";
                        }

                        // mark as modified so that the merged changes are
                        // saved
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }
            } else if ("com.quaririo.masteranburungkenari.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // the load was interrupted by the loading service
                String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");

                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
            } else if ("com.quaririo.masteranburungkenari.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // the AudioCache map file was not found on disk
                String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");

                // For a merge request, a missing file is remembered in preferences so
                // mergeAndDelete won't request it again. No error is broadcast because the current
                // cache is unaffected.
                if (intent.getBooleanExtra("com.quaririo.masteranburungkenari.extra.MERGE_AND_DELETE", false)) {
                    // record that this file is not present on disk
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            } else if ("com.quaririo.masteranburungkenari.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // error encountered loading an existing AudioCache map file
                String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");

                // Errors from merge loads are not reported, and loadingFile is left as it is.
                if (!intent.getBooleanExtra("com.quaririo.masteranburungkenari.extra.MERGE_AND_DELETE",
                        false) && filename != null
                        && filename.equals(loadingFile)) {
                    broadcastError();

                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Broadcast receiver to handle broadcasts from the AudioCacheUpdater service.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quaririo.masteranburungkenari.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.KEY");

                if (filename != null && filename.length() > 0) {
                    String path = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.PATH");
                    // FileDownloaderReceiver sends autoplay only when the current map holds the
                    // key. The extras copied into the updater request let autoplay fire here for
                    // downloads recorded in another cache.
                    if (intent.getBooleanExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent
                                .getParcelableExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // doesn't matter here
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way. The counter drops only for downloads
                    // this instance tracked as pending.
                    if (isPending(filename)) {
                        removePending(filename);
                        broadcastDownloaded(filename, path);
                        decrementActive();
                    } else {
                        broadcastDownloaded(filename, path);
                    }
                }
            } else if ("com.quaririo.masteranburungkenari.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.KEY");

                if (filename != null && filename.length() > 0) {
                    if (isPending(filename)) {
                        removePending(filename);
                        decrementActive();
                    }
                }
            } else if ("com.quaririo.masteranburungkenari.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.KEY");

                if (filename != null && filename.length() > 0) {
                    if (isPending(filename)) {
                        removePending(filename);
                        decrementActive();
                    }
                }
            }
        }
    }

    // helpers

    final void broadcastLoaded(String filename) {
        // notify that the cache has loaded
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        // notify that a load or save was cancelled
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastError() {
        // notify of an error without a message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent as an empty string, so receivers can tell this apart from a
        // message-carrying error.
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String filename, String error) {
        // notify of an error with a message
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String filename, String path) {
        // send a broadcast that the file has been downloaded
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", filename);
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String filename, String path) {
        // send a broadcast that the file has been deleted
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.quaririo.masteranburungkenari.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.FROM_URI", filename);
        broadcastIntent.putExtra("com.quaririo.masteranburungkenari.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private static String fileNameOf(String filename) {
        if (filename == null) {
            filename = "";
        } else {
            // This takes the text after the last '/', or after the last '\' when there is no '/'.
            // For example, "/sdcard/cache/a1.mp3" gives "a1.mp3". A name with neither separator is
            // returned unchanged.
            int i = filename.lastIndexOf('/');
            if (i < 0) {
                i = filename.lastIndexOf('\\');
            }
            if (i >= 0) {
                filename = filename.substring(i + 1);
            }
        }
        return filename;
    }

    private void decrementActive() {
        activeDownloads--;
        // Clamping at 0 keeps the count from going negative when more end broadcasts arrive than
        // were counted. Once nothing is active, changes are saved and the service leaves the
        // foreground; passing true also removes the notification.
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfModified();
            stopForeground(true);
        }
    }


    // other service methods and listeners

    @Override
    public IBinder onBind(Intent intent) {
        // return an instance of the IBinder for activities to bind to
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // create local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on O and later. IMPORTANCE_LOW and VISIBILITY_SECRET
        // keep the download notification silent and off the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // cacheMap is already created by its field initializer. It is replaced only if it is null
        // or the shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }

        // The statusListener field is declared after cacheMap, so its field initializer could only
        // pass mapListener to the constructor, and the status listener has to be attached here.
        // Without it, status changes on the initial map would neither broadcast nor advance
        // lastChangeTime, so isModified would never report them.
        cacheMap.statusListener = statusListener;
        AudioCacheMap.setDirectory(this);

        // create a new receiver for the FileDownloader broadcasts
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quaririo.masteranburungkenari.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quaririo.masteranburungkenari.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quaririo.masteranburungkenari.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quaririo.masteranburungkenari.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quaririo.masteranburungkenari.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // create a new receiver for the AudioCacheSaver process
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quaririo.masteranburungkenari.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quaririo.masteranburungkenari.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quaririo.masteranburungkenari.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFile starts as "" so the receivers' name comparisons begin from no save in
                // progress.
                savingFile = "";
            }
        }

        // create a new receiver for the AudioCacheLoader process
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quaririo.masteranburungkenari.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quaririo.masteranburungkenari.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quaririo.masteranburungkenari.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quaririo.masteranburungkenari.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // loadingFile likewise starts as "", meaning no load is in progress.
                loadingFile = "";
            }
        }

        // create a new receiver for the AudioCacheUpdater process
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.quaririo.masteranburungkenari.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quaririo.masteranburungkenari.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quaririo.masteranburungkenari.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save below, so no SAVED reply from
        // AudioCacheSaver reaches this instance. That save depends on the map staying in the
        // static registry, where the saver finds it by name.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save any pending changes before the service stops
        saveIfModified();

        // Both listener lambdas capture this service. The map can stay reachable through the
        // static caches registry after the service is gone, so detaching them keeps later changes
        // on it from broadcasting through a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        String action = intent.getAction();

        if (action.equals("com.quaririo.masteranburungkenari.AudioCache.action.START")) {
            // nothing more to do
        } else if (action.equals("com.quaririo.masteranburungkenari.AudioCache.action.SAVE_CACHE")) {
            // save the cache to disk from the service
            String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current cache name.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean checkModified = intent.getBooleanExtra(
                    "com.quaririo.masteranburungkenari.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when isModified is false. Without it, the save is
            // requested regardless.
            if (!checkModified || isModified()) {
                saveCache(filename);
            }
        } else if (action.equals("com.quaririo.masteranburungkenari.AudioCache.action.LOAD_CACHE")) {
            // load the cache from disk
            String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FILENAME");
            // As with saving, the current cache name is used when FILENAME is missing or empty.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadCache(filename);
        } else if (action.equals("com.quaririo.masteranburungkenari.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.quaririo.masteranburungkenari.AudioCache.action.DOWNLOAD")) {
            String from = intent
                    .getStringExtra("com.quaririo.masteranburungkenari.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "com.quaririo.masteranburungkenari.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "com.quaririo.masteranburungkenari.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent
                    .getParcelableExtra("com.quaririo.masteranburungkenari.extra.AUTOPLAY_INTENT");
            // attempt to start the download
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.quaririo.masteranburungkenari.AudioCache.action.DELETE")) {
            final String filename = intent.getStringExtra("com.quaririo.masteranburungkenari.extra.FROM_URI");

            deleteItem(filename);
        }

        // don't restart the service if it is killed
        return (START_NOT_STICKY);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // receive onRebind() calls when clients bind again
        return (true);
    }
}
