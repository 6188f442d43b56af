package com.quaririo.masteranburungkenari;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio284656_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * the same holds for status, loader and expander.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and outlives the service within the process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;




    /* actions accepted via inbound Intents: CANCEL, EXPAND, LOAD, SAVE */
    private static final String ACTION_PREFIX
            = "com.quaririo.masteranburungkenari.Audio284656.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_CANCEL
            = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND
            = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_LOAD
            = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_SAVE
            = ACTION_PREFIX + "action.SAVE";



    /* actions broadcast via outbound Intents: ERROR, PLAYLIST_... */
    private static final String BROADCAST_PREFIX
            = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_ERROR
            = BROADCAST_PREFIX + "ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED
            = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_LOADED
            = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";



    /* Intent extras */
    private static final String PARAM_PREFIX
            = "com.quaririo.masteranburungkenari.PlaylistManager.extra.";

    private static final String PARAM_FILES_RES_ID
            = PARAM_PREFIX + "FILES_RES_ID";

    private static final String PARAM_TITLES_RES_ID
            = PARAM_PREFIX + "TITLES_RES_ID";

    private static final String PARAM_DESCRIPTIONS_RES_ID
            = PARAM_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String PARAM_TRACK_TYPES_RES_ID
            = PARAM_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String PARAM_FILENAME
            = PARAM_PREFIX + "FILENAME";

    private static final String PARAM_PLAYLIST_ID
            = PARAM_PREFIX + "PLAYLIST_ID";

    private static final String PARAM_MAX_AGE_MILLISECS
            = PARAM_PREFIX + "MAX_AGE_MILLISECS";

    private static final String PARAM_SAVE_AFTER_EXPANDING
            = PARAM_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PARAM_STATUS
            = PARAM_PREFIX + "STATUS";

    /* name of the shared preferences holding the persisted status */
    private static final String PREFERENCES_NAME
            = "com.quaririo.masteranburungkenari.Audio284656.PlaylistManager";



    public Audio284656_PlaylistManager() {
        // The name given to the worker thread that runs onHandleIntent.
        super("Audio284656_PlaylistManager");
    }

    /**
     * constructs an Intent for launching this service
     * @param context An existing context such as 'this' from Activity, etc.
     * @param path The path to the playlist
     * @return An Intent including the ACTION_LOAD and maximum age PARAM_...
     * @see #ACTION_LOAD
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new
                Intent(ACTION_LOAD, null, context, Audio284656_PlaylistManager.class);

        intent.putExtra(PARAM_FILENAME, path);

        // set max. age to 0 so the age is not checked
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * load the supplied playlist
     * @param path The path to the playlist file
     * @param maxAgeMillis The maximum age in milliseconds of the file - if older nothing is loaded
     * @return The Playlist or null on error
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        final PlaylistStatus statusOnException;

        try {
            // Taken before reading, so the age is measured from when the read started.
            final long now = System.currentTimeMillis();
            loader.load(this, path);
            // Returns null; a failure is reported as ERROR_LOADING, a cancellation by the caller.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }

            // A maxAgeMillis of 0 means don't check age.
            final long age = now - loader.timestamp;
            // A file timestamp in the future (age < 0) also counts as stale. With the one-day
            // default of 86400000, a file saved 90000000 ms earlier is STALE and nothing is
            // returned.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);    // too old to load
                return null;
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            statusOnException = PlaylistStatus.NOT_FOUND;
            setStatus(statusOnException);
        } catch (IOException e) {
            statusOnException = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
            setStatus(statusOnException);
        }
        return playlist;
    }

    /**
     * @return The persisted status, or UNKNOWN if none was persisted.
     * @param context Context of the app or a context chained back to it, such as Activity.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        // The key must match the one written in setStatus.
        if (preferences != null && preferences.contains("STATUS")) {
            // may throw IllegalArgumentException...
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", status.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return The current playlist, or null if none is set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return True if we're loading the "current playlist" based on the persisted value.
     * @param context Context within this app such as Activity. See getStatus().
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus currentStatus
                = getStatus(context);

        boolean loading = false;
        // Expanding counts as loading, since it builds a new current playlist.
        if (currentStatus == PlaylistStatus.LOADING
                || currentStatus == PlaylistStatus.EXPANDING
                ) {
            loading = true;
        }
        return loading;
    }

    /**
     * See isLoading().
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus currentStatus = getStatus(context);
        boolean saving = false;

        // Expanding counts as saving, since an expand can end in a save.
        if (currentStatus == PlaylistStatus.SAVING
                || currentStatus == PlaylistStatus.EXPANDING
                ) {
            saving = true;
        }
        return saving;
    }

    /**
     * Save the selected playlist.
     * @param source The playlist to save
     * @param path The path to where save it. If null or "", an error is broadcast.
     */
    private void savePlaylist(Playlist source, String path) {

        // A missing playlist or path is reported through BROADCAST_ERROR with ERROR_SAVING, never
        // through BROADCAST_PLAYLIST_SAVED.
        if (source == null || path == null || "".equals(path)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(source);

        if (loader == null) return;

        try {
            loader.save(this, path);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(PARAM_FILENAME, path);
            // Sent only after save returns without an exception.
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Saves the playlist status as a local key-value pair.
     * @param status New status to set as current status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if ( editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so a getStatus() call from an Activity sees the
                // new value as soon as this returns. The field above is what broadcastError
                // reports.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the current status and playlist name if any, for example on cancel.
     * Usually this is because of error.
     * @param path The set path if any.
     * @param playlistId ID of the playlist if available.
     */
    private void broadcastError(String path, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the last status set, which the caller sets just before.
        broadcastIntent.putExtra(PARAM_STATUS, status.name());

        if (path != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, path);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any Intent is handled; every broadcast in this class goes through it
        // and stays within the app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // intercept if can cancel loading
        if (status != PlaylistStatus.SAVING && loader != null) {
            if ( loader.isPending() || loader.isRunning() ) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // intercept if can cancel expanding
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Receives an Intent and does its job. 
     * @param intent Has the action and any parameters. If it doesn't contain a valid action, do nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String path = intent.getStringExtra(PARAM_FILENAME);
                // default maximum age is one day
                final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 86400000L);

                if (path == null || "".equals(path)) {
                    // can't do anything if no path
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(path, maxAgeMillis);
                    
                // don't broadcast if cancelled
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                        ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(path, null);
                    return;
                }

                // A null playlist here means not found, stale or failed; the status extra tells
                // which.
                if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(PARAM_STATUS, status.name());
                    broadcastIntent.putExtra(PARAM_FILENAME, path);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else { // non-null
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before broadcasting so receivers calling getCurrentPlaylist() get the
                    // new playlist.
                    currentPlaylist = playlist;

                    broadcastIntent.putExtra(PARAM_FILENAME, path);
                    broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist existing = currentPlaylist;

                if (existing == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String existingId = existing.id;

                // A missing id stays 0, and Resources.getStringArray(0) throws
                // Resources.NotFoundException, so all four ids must be supplied.
                final int filesResId
                        = intent.getIntExtra(PARAM_FILES_RES_ID, 0);

                final int titlesResId
                        = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);

                final int descriptionsResId
                        = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesResId
                        = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);

                final String filename
                        = intent.getStringExtra(PARAM_FILENAME);

                // Only "" is excluded; with the flag set and no filename, savePlaylist gets null
                // and reports ERROR_SAVING.
                final boolean saveFile = ( ! "".equals(filename)
                        && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false)
                        );

                Playlist full = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existing.id);
                    return;
                } else if (existing != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(existing.id, existing.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions
                                    = resources.getStringArray(descriptionsResId);

                            final String[] trackTypes
                                    = resources.getStringArray(trackTypesResId);

                            // These fields are copied so the expanded playlist keeps the id, name
                            // and metadata of the one it replaces.
                            expander.createdMillis = existing.createdMillis;
                            expander.source        = existing.source;
                            expander.owner         = existing.owner;
                            expander.folder        = existing.folder;

                            full = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // don't broadcast if cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingId);
                    return;
                }

                if (full == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingId);
                    return;
                }

                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(full);

                if (full != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Replaced before the broadcast, as with a load, so receivers see the expanded
                    // playlist.
                    currentPlaylist = full;

                    broadcastIntent.putExtra(PARAM_PLAYLIST_ID, full.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }

                // Runs after the EXPANDED broadcast, so receivers are told of the expansion before
                // any save result.
                if (saveFile) {
                    savePlaylist(full, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent works on the worker thread one Intent at a
        // time, so a CANCEL has to be caught here to reach the job already running. It is still
        // passed to super, where it queues behind that job and does nothing.
        if (intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            // Nothing in this class clears this flag, so it stays set for the rest of this service
            // instance's life.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which cancels again in case the loader or expander was
            // replaced after the checks above.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
