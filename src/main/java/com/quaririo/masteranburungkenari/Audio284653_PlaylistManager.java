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
 * Manages loading, expanding and saving of the app's playlist of tracks.
 *
 * As the playlist loading and expanding operations can take some time to
 * complete, they are performed using an {@link android.app.IntentService}.
 *
 * Local broadcasts are used to notify other application components of
 * results and errors.
 */
public class Audio284653_PlaylistManager extends IntentService {

    // Private constants...
    // Preference name for storing operation status.
    private static final String PREFERENCES_NAME =
            "com.quaririo.masteranburungkenari.Audio284653.PlaylistManager";
    // Access mode of the SharedPreferences for the operation status.
    private static final int PREFERENCES_MODE = Context.MODE_PRIVATE;
    // Key for the last operation status stored in the preferences.
    private static final String STATUS_KEY = "STATUS";
    // Maximum playlist age used when the load intent does not give one (one day).
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;

    // Actions supported by this service.
    public static final String ACTION_LOAD_PLAYLIST =
            getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST =
            getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST =
            getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST =
            getPrefix() + "action.CANCEL";
    // Extras supported by this service.
    private static final String EXTRA_FILENAME =
            "com.quaririo.masteranburungkenari.PlaylistManager.extra.FILENAME";
    /**
     * Value in milliseconds. Zero or a negative value disables the staleness check.
     */
    private static final String EXTRA_MAX_AGE =
            "com.quaririo.masteranburungkenari.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.quaririo.masteranburungkenari.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.quaririo.masteranburungkenari.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.quaririo.masteranburungkenari.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.quaririo.masteranburungkenari.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER =
            "com.quaririo.masteranburungkenari.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.quaririo.masteranburungkenari.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.quaririo.masteranburungkenari.PlaylistManager.extra.PLAYLIST_ID";
    // Broadcast actions supported by this service.
    public static final String BROADCAST_PLAYLIST_LOADED =
            getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            getPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    // Static members...
    // Current playlist.
    private static Playlist currentPlaylist;

    // Members...
    // Status of the current playlist, based on the status of the most recent
    // Load, Expand or Save operation.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The object for loading and saving the current playlist.
    private volatile Playlist.PlaylistLoader loader;
    // The object for expanding the current playlist.
    private volatile Playlist.PlaylistExpander expander;
    // Flag to indicate cancellation of load and/or expand operation.
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Public constructor is required by the service manifest.
     */
    public Audio284653_PlaylistManager() {
        // Names the worker thread; IntentService runs every queued intent on that one thread, one
        // at a time.
        super("Audio284653_PlaylistManager");
    }

    /**
     * Creates an Intent for loading a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTION_LOAD_PLAYLIST, null,
                context, Audio284653_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off in loadPlaylist, so loads started here accept a
        // file of any age. The one-day default applies only when this extra is absent.
        loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
        return loadIntent;
    }

    /**
     * Loads a playlist from a specified file.
     * @param filename Name of the file to be loaded.
     * @param maxAge Maximum age of the file in milliseconds.
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status;
            try {
                // Load the playlist.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);

                // Check the age of the playlist unless loading was cancelled or failed.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The time is taken before the load, so the time the load itself takes does
                    // not count toward the age.
                    long age = timeNow - loader.timestamp;
                    // Example: maxAge 86,400,000 (one day) and age 90,000,000 gives STALE. A
                    // negative age means the file's timestamp is later than the clock, which is
                    // also treated as stale.
                    if ((0 < maxAge) && ((0 > age) || (age > maxAge))) {
                        // Playlist is too old, or dated in the future.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = loader.getPlaylist(this);

                    // The playlist has loaded OK.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                // Reached when the loader reports cancellation or failure without throwing. A
                // failure is reported as ERROR_LOADING; the caller reports a cancellation.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;

            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Only reached from one of the catch blocks, each of which sets the local status
            // first.
            setStatus(status);
        }

        return playlist;
    }

    /**
     * Gets the status of the last Load, Expand or Save operation.
     * @param context The calling context. Typically the calling activity.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context
                .getSharedPreferences(PREFERENCES_NAME, PREFERENCES_MODE);
        if ((null != preferences) && preferences.contains(STATUS_KEY)) {
            String status = preferences.getString(STATUS_KEY, defaultStatus.name());
            // setStatus only ever stores an enum name(), so valueOf can parse it. A name that is
            // not a PlaylistStatus constant would throw IllegalArgumentException.
            return PlaylistStatus.valueOf(status);
        }
        return defaultStatus;
    }

    /**
     * Returns the shared prefix for intent actions and broadcasts.
     */
    public static String getPrefix() {
        return "com.quaririo.masteranburungkenari.Audio284653.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * @param playlist The playlist to be set as the current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a specified file.
     * @param playlist The playlist to be saved.
     * @param filename Name of the file to be created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null == playlist) || (null == filename) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError leaves out null extras, so a null filename is simply not reported.
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (null == loader) {
            return;
        }

        // Try to save the playlist.
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // The playlist has been saved.
        setStatus(PlaylistStatus.SAVED);

        // Broadcast results
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sets the status of the most recent playlist operation.
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcastError and onDestroy. The preference copy lets the static
        // getStatus read the state from other components. commit() writes synchronously, so the
        // new value is stored before any broadcast that follows.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, PREFERENCES_MODE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast the current status along with information on the current
     * playlist and file.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the field's current value, so callers must call setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist.
     * @return The current in-memory playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks for an outstanding Expand operation.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }

    /**
     * Checks for an outstanding Load or Expand operation.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Checks for an outstanding Save or Expand operation.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
    }

    /**
     * Called on initial creation of the {@link IntentService}.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this instance. onCreate runs before any intent is handled,
        // so it is set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the {@link IntentService} is destroyed.
     */
    @Override
    public void onDestroy() {
        // The same loader object is used for saving. While a save is running it is left alone, so
        // destroying the service does not mark the save as cancelled.
        if (PlaylistStatus.SAVING != status) {
            if  ((null != loader) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if  ((null != expander) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles actions requested via intents.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            Intent broadcastIntent = null;
            // Check the action.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = null;
                long maxAge = Long.MAX_VALUE;
                Playlist playlist = null;
                // Retrieve the parameters from the Intent.
                filename = intent.getStringExtra(EXTRA_FILENAME);
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename skips loading and is reported as ERROR_LOADING.
                if ((null != filename) && !"".equals(filename)) {
                    // Load the playlist into memory.
                    playlist = loadPlaylist(filename, maxAge);
                    // Check for a cancellation request via the service's
                    // flag, the loader or the expander.
                    if (cancelled || (((null != loader) && loader.isCancelled())
                            || ((null != expander) && expander.isCancelled()))) {
                        // A cancellation wins even when a playlist was read. The result is dropped
                        // and the current playlist is left unchanged.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (null != playlist) {
                        if (null != playlist) {
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Make it the current playlist.
                            Audio284653_PlaylistManager.currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                    // Playlist was not loaded. Report the status.
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, for example STALE or NOT_FOUND,
                    // so receivers can tell why nothing loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                }
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist expandedPlaylist = null;

                int filesId = 0;
                int titlesId = 0;
                int descriptionsId = 0;
                int trackTypesId = 0;
                String filename = null;
                boolean saveAfter = false;
                // Retrieve the parameters from the Intent.
                playlist = currentPlaylist;
                if (null == playlist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The ID is kept before expanding so the error broadcasts below can name the
                // playlist even when expansion produces nothing.
                String playlistId = playlist.id;
                // A missing extra gives 0, which is not a valid resource ID, so getStringArray
                // would throw Resources.NotFoundException.
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off save-after. A null filename still passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                saveAfter = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);
                // Check for a cancellation request via the service's flag.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else {
                    // Expand the playlist.
                    Resources resources = getResources();
                    if (null != resources) {
                        // Create the expander object.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.name);
                        if (null != expander) {
                            // Expand the playlist.
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.createdMillis = playlist.createdMillis;
                            expander.source = playlist.source;
                            expander.owner = playlist.owner;
                            expander.folder = playlist.folder;
                            expandedPlaylist = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                if ((null != expander) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Broadcast the expanded playlist.
                    if (null != expandedPlaylist) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Make it the current playlist.
                        Audio284653_PlaylistManager.currentPlaylist = expandedPlaylist;
                        // Receivers get the ID of the expanded playlist, which is now the current
                        // one.
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }

                    // Check for the optional save operation.
                    if (saveAfter) {
                        // Saves the expanded playlist. savePlaylist sets its own status and sends
                        // its own broadcast, so nothing more is reported here.
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // The status is SAVING before the playlist and filename are checked. savePlaylist
                // replaces it with ERROR_SAVING if either is missing.
                setStatus(PlaylistStatus.SAVING);
                String filename = null;
                Playlist playlist = null;
                // Retrieve the parameters from the Intent.
                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Check the action.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // onStartCommand runs on the main thread, before the intent is queued. A cancel
                // handled only in onHandleIntent would wait behind the running load or expand. The
                // flag is only ever set to true, so it stays set for the rest of this service
                // instance.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start ID stops the service even with intents still queued,
                // so later queued actions are dropped.
                stopSelf();
            }
        }
        // The superclass call queues the intent, so a cancel also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
