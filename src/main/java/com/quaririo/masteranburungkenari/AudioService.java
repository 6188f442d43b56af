/*
 * Plays a Playlist's tracks, one MediaPlayer at a time, driven by start intents and read by bound
 * screens through LocalBinder. Every track goes through playTrack, which releases the old player,
 * picks an asset descriptor, a cached file or the network URI, then prepares asynchronously.
 * onPrepared seeks and starts the player, onCompletion advances the playlist, and errors go
 * through fail. setState is the only place the state changes; it mirrors the state into the
 * playlist and drives the position ticker. AudioCacheService, bound at creation, supplies cached
 * copies and stores play positions.
 */
package com.quaririo.masteranburungkenari;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with MediaPlayer. Screens bind it to read its state and start it
 * with the play, pause, stop, previous and next actions. It reports through local broadcasts:
 * STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.quaririo.masteranburungkenari.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final int POSITION_INTERVAL = 1000;

    /**
     * The playlist a playlist manager loaded last, handed over on its worker thread before it
     * broadcasts PLAYLIST_LOADED. A play request waiting for that load takes it from here.
     */
    private static volatile Playlist loadedPlaylist;

    /** Where the next track starts, in ms. Used once, then back to 0. */
    public int startPosition;

    /**
     * Bound to the main looper, so position ticks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private AudioCacheService cacheService;
    /**
     * Holds bindService's result so onDestroy only unbinds a connection that was actually
     * requested.
     */
    private boolean cacheBound;
    private Playlist playlist;
    private AudioItem currentItem;
    private String title;
    private MediaPlayer player;
    /**
     * Written only by setState, so every change is broadcast and copied into the playlist.
     */
    private PlayerState state = PlayerState.Stopped;
    private boolean streaming;
    /**
     * An opaque value taken from start intents and echoed in every broadcast; a start intent
     * without it keeps the previous value.
     */
    private int playerType;
    /**
     * Position in ms to seek to once prepared; 0 means from the start, and onPrepared zeroes it
     * after use.
     */
    private int seekOnPrepared;

    /** With autoStart on, a track starts at the play position the cache keeps for it, if any. */
    private boolean autoStart;

    /** A play request waiting for its playlist to load. */
    private BroadcastReceiver loadReceiver;
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    /**
     * Re-posts itself every POSITION_INTERVAL ms while Playing; on any other state it stops at its
     * next run, and setState also removes it.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.Playing) {
                sendPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // cacheService stays null until this runs and after a disconnect, which is why every
            // use below checks it first.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public static void onPlaylistLoaded(Playlist loaded) {
        loadedPlaylist = loaded;
    }

    /** The manager's expanded playlist replaces the one it was loaded as. */
    public static void onPlaylistExpanded(Playlist expanded) {
        loadedPlaylist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Binding is asynchronous, so a track started before onServiceConnected neither finds a
        // cached copy nor stores its position.
        cacheBound = bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            // -1 means no index was given, which play turns into the current track.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_LOAD_INTENT);
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            // A download-and-play request may come when this service holds another playlist or
            // none: its playlist is loaded first and the track plays once the manager reports it.
            if (loadIntent != null && (playlist == null || !TextUtils.equals(playlistId, playlist.id)))
                loadAndPlay(intent.getStringExtra(EXTRA_MANAGER_PREFIX), loadIntent, playlistId, index);
            else
                play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                // playTrack is called directly, so the new current track always starts afresh,
                // even if it is the paused one.
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.advance(Playlist.TrackAdvance.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        }
        // Not sticky: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending load is cancelled before the player is released, so a late PLAYLIST_LOADED
        // cannot start a track in a destroyed service.
        cancelPendingLoad();
        releasePlayer();
        if (cacheBound)
            unbindService(cacheConnection);
        cacheBound = false;
        super.onDestroy();
    }

    public String getPlayAction() { return ACTION_PLAY; }
    public String getPauseAction() { return ACTION_PAUSE; }
    public String getStopAction() { return ACTION_STOP; }
    public String getPrevAction() { return ACTION_PREV; }
    public String getNextAction() { return ACTION_NEXT; }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTitle() {
        return title != null ? title : getString(R.string.no_track);
    }

    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the track comes from the network rather than an asset or a cached file. */
    public boolean isStreaming() {
        return streaming && state != PlayerState.Stopped;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        // Only Playing and Paused have a prepared player; while preparing or stopped the position
        // is not asked for.
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused))
            return player.getCurrentPosition();
        return -1;
    }

    /** Duration in ms, -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            int duration = player.getDuration();
            // Non-positive durations, as a live stream reports, are all turned into -1.
            return duration > 0 ? duration : -1;
        }
        return -1;
    }

    public void seekTo(int position) {
        if (player != null && (state == PlayerState.Playing || state == PlayerState.Paused)) {
            player.seekTo(position);
            // The target is broadcast at once, so a seek bar moves without waiting for the next
            // tick.
            sendPosition(position);
        } else if (state == PlayerState.Preparing) {
            // While preparing, the seek is kept for onPrepared; when stopped, the request is
            // dropped.
            seekOnPrepared = position;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist both getters report the default modes, OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Resumes the paused track when asked for it again; otherwise starts the track afresh. No index
     * (-1) plays the current track, or track 0 when none is current.
     */
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: with no current track (-1) this becomes 0; with current index 3 it stays 3.
        if (index < 0)
            index = Math.max(playlist.getCurrentIndex(), 0);
        // A resume needs a paused player at the same index, and the item there must still be the
        // same track as currentItem; after a playlist swap a different track at that index starts
        // afresh.
        if (state == PlayerState.Paused && player != null && index == playlist.getCurrentIndex()
                && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            // A resume keeps the shown title, so a title sent with the request is dropped rather
            // than carried over to a later track.
            pendingTitle = null;
            player.start();
            setState(PlayerState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // An index with no item stops playback and the service.
            stop();
            return;
        }
        // The release comes before currentItem changes, so releasePlayer stores the position for
        // the outgoing track, not the new one.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The request's title wins, then the item's title, then its URI; for example, no request
        // title and an empty item title show the URI.
        title = pendingTitle != null && pendingTitle.length() > 0 ? pendingTitle
                : (item.title != null && item.title.length() > 0 ? item.title : item.uri);
        pendingTitle = null;
        seekOnPrepared = startPosition;
        startPosition = 0;
        // With autoStart, a positive stored position in the cache overrides startPosition.
        if (autoStart && cacheService != null && cacheService.getItem(item.uri).progress > 0)
            seekOnPrepared = cacheService.getItem(item.uri).progress;
        streaming = false;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset URIs are relative to the playlist folder: folder "a" and uri "b.mp3" open
                // "a/b.mp3"; the descriptor can be closed once setDataSource has returned.
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String cached = cachedPath(item);
                if (cached != null) {
                    player.setDataSource(cached);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
            return;
        }
        broadcast("broadcast.TRACK_CHANGED", null, null);
        broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT", title);
        // State becomes Preparing before prepareAsync, so a seekTo that arrives meanwhile is kept
        // for onPrepared.
        setState(PlayerState.Preparing);
        player.prepareAsync();
    }

    /** The cached copy of a remote track, or null when AudioCacheService holds none on disk. */
    private String cachedPath(AudioItem item) {
        // Only remote files are looked up, and the file must still exist on disk, so a deleted
        // cached file falls back to streaming.
        if (cacheService == null || !item.isCacheable() || !cacheService.isCached(item.uri))
            return null;
        String path = cacheService.getCachePath(item.uri);
        return new File(path).exists() ? path : null;
    }

    private void pause() {
        // Pause has no effect while preparing or stopped.
        if (state == PlayerState.Playing && player != null) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        cancelPendingLoad();
        releasePlayer();
        currentItem = null;
        title = null;
        streaming = false;
        setState(PlayerState.Stopped);
        broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT", "");
        // stopSelf ends the service only once no screen is still bound.
        stopSelf();
    }

    private void fail(String reason) {
        // The message is built first because getTitle reads title, which is cleared below: title
        // "Song" and reason "x" give "Song (x)". Unlike stop, fail does not call stopSelf.
        String message = getTitle() + (reason != null && reason.length() > 0 ? " (" + reason + ")" : "");
        releasePlayer();
        currentItem = null;
        title = null;
        streaming = false;
        setState(PlayerState.Stopped);
        broadcast("broadcast.ERROR", "extra.ERROR_MESSAGE", message);
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTick);
        if (player != null) {
            // The cache keeps where a track was left (for locations it holds).
            if (cacheService != null && currentItem != null
                    && (state == PlayerState.Playing || state == PlayerState.Paused))
                cacheService.setProgress(currentItem.uri, player.getCurrentPosition());
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // seekOnPrepared is cleared whether or not it was used, so a later track never reuses it.
        if (seekOnPrepared > 0)
            mp.seekTo(seekOnPrepared);
        seekOnPrepared = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /**
     * At a track's end the playlist moves on by its modes: OFF stops after the last track,
     * ONE_TRACK repeats it, ALL_TRACKS wraps round; SHUFFLE follows the shuffled play order.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track starts from the beginning next time.
        releasePlayer();
        // releasePlayer has just stored the end position, because state is still Playing; this
        // overwrites it with 0.
        if (cacheService != null && currentItem != null)
            cacheService.setProgress(currentItem.uri, 0);
        // A null from advance means the playlist has nothing more to play under its modes.
        if (playlist != null && playlist.advance(Playlist.TrackAdvance.AUTOMATIC) != null)
            playTrack(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        broadcast("broadcast.STATE_CHANGED", "extra.STATE", newState.name());
        // Removing the tick first keeps at most one tick chain running, even for Playing followed
        // by Playing.
        handler.removeCallbacks(positionTick);
        if (newState == PlayerState.Playing)
            handler.post(positionTick);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcast(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extra != null)
            intent.putExtra(PREFIX + extra, value);
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Any earlier pending load is dropped first, so only the latest request's track plays.
     */
    private void loadAndPlay(String managerPrefix, PendingIntent loadIntent, String playlistId, int index) {
        cancelPendingLoad();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The broadcast carries no playlist, so it is read from the static hand-off; a
                // load for another id leaves the receiver waiting.
                Playlist loaded = loadedPlaylist;
                if (loaded != null && TextUtils.equals(pendingPlaylistId, loaded.id)) {
                    cancelPendingLoad();
                    playlist = loaded;
                    play(pendingIndex);
                }
            }
        };
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.registerReceiver(loadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // If the load cannot be requested, the waiting receiver is removed before the error is
            // reported.
            cancelPendingLoad();
            fail(e.getMessage());
        }
    }

    /**
     * Can be called with nothing pending; it then only clears the fields.
     */
    private void cancelPendingLoad() {
        if (loadReceiver != null)
            broadcaster.unregisterReceiver(loadReceiver);
        loadReceiver = null;
        pendingPlaylistId = null;
    }
}
