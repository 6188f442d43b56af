/*
 * Holds a fixed list of AudioItems with a current index, and walks it in list order or in a
 * shuffled play order while honouring the repeat mode for manual and automatic advances.
 * PlaylistExpander builds a Playlist from a screen's string arrays, turning folder entries into
 * the audio files found in the app's assets. PlaylistLoader writes a Playlist to a private JSON
 * file and reads it back. All three share one static application Context, stored by remember()
 * whenever a Context passes through; addFolder depends on it when an expander was made without
 * one. The shuffled order is an int array of list indexes, rebuilt when it is missing or its
 * length differs from the list.
 */
package com.quaririo.masteranburungkenari;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the current track, the shuffle and repeat modes and the player
 * state. The track list does not change after it is built; shuffling changes the play order only,
 * so a list position is always a playlist index.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track has finished. */
    public enum TrackAdvance { MANUAL, AUTOMATIC }

    /** AUTOMATIC: built from the screen's resource arrays. */
    public enum PlaylistOrigin { AUTOMATIC }

    /** Asset folder of the playlists built from the resource arrays. */
    static final String ASSET_FOLDER = "audio";

    /**
     * Created lazily by ensureRandom and shared by every playlist. Because ensureRandom is
     * synchronized, two threads calling it first never create two generators.
     */
    private static Random random;
    /** Application context for listing asset folders; the manager's expander has no context. */
    private static Context appContext;

    /** Class name of the screen that owns the playlist; sent as PLAYLIST_ID. */
    public String id;
    /** Storage key; with id it makes the playlist's identity. */
    public String name;
    /** Asset tracks are opened as folder + "/" + uri. */
    public String folder;
    /**
     * Set by the expander to the time it was constructed with a context, and kept through save and
     * load.
     */
    public long createdMillis;
    /** Resource array the tracks were read from, if any. */
    public String source;
    /** Package of the app that built the playlist. */
    public String owner;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not write this field, so a loaded playlist starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    /**
     * A copy of the constructor's list, so later changes to the caller's list do not reach the
     * playlist.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 or a valid index: every setter goes through isValidIndex or through a play-order
     * entry.
     */
    private int currentIndex = -1;
    /** Track indexes in shuffled play order; made when first needed in SHUFFLE mode. */
    private int[] playOrder;

    /**
     * Leaves id, name and the other public fields at null or their defaults; the expander and the
     * loader fill them in after construction.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
    }

    /** Makes the shared random generator that shuffle uses. */
    static synchronized void ensureRandom() {
        // With a null random, randomOrder would fail, so it calls this before every shuffle.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Keeps the application context rather than the caller's, so the static field does not keep a
     * screen alive.
     */
    private static void remember(Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when the arrays hold a folder track, which must be expanded by the playlist manager. */
    static boolean isExpandable(Context context, int typesArray, int filesArray) {
        // Stores the context so a later expansion in the playlist manager can list asset folders.
        remember(context);
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArray);
        String[] files = res.getStringArray(filesArray);
        // Stops at the shorter array, so a type that has no matching file entry is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Kind.fromType(types[i]) == AudioItem.Kind.FOLDER) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for a bad index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** A bad index leaves no track current. */
    public void setCurrentIndex(int index) {
        // Example with 3 tracks: setCurrentIndex(5) and setCurrentIndex(-2) both leave
        // currentIndex at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The cache key of a track: its URI, or null for a bad index. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first track for which AudioItem.isSameTrack holds, not the first identical
     * object; -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri matches nothing and gives -1. Otherwise the result is the first track whose uri
     * equals it.
     */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The same playlist identity (id and storage key), not necessarily the same object. */
    public boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** The same tracks in the same list order. */
    public boolean hasSameTracks(Playlist other) {
        // A null other or a different track count fails before any track is compared.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same object. A reloaded copy with the same tracks is another object: the screens then
     * carry the service's current track over into it.
     */
    public boolean isEqualTo(Object object) {
        return this == object;
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        playOrder = randomOrder();
        if (isValidIndex(currentIndex)) {
            // Swaps the current track to the front. Example: currentIndex 2 and random order [3,
            // 0, 2, 1] give position 2; order[2] becomes 3 and order[0] becomes 2, so the result
            // is [2, 0, 3, 1]. The current track plays first and the others keep their random
            // places.
            int position = positionOf(currentIndex, playOrder);
            playOrder[position] = playOrder[0];
            playOrder[0] = currentIndex;
        }
    }

    /**
     * Makes the next track in play order current and returns it. Past the last track a manual
     * advance, or any advance with ALL_TRACKS, starts the play order again (reshuffled in SHUFFLE
     * mode); an automatic advance with OFF returns null and leaves the current track. An automatic
     * advance with ONE_TRACK keeps the current track.
     */
    public AudioItem advance(TrackAdvance advance) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return null;
        }
        // ONE_TRACK repeats only on an automatic advance. A manual advance with ONE_TRACK moves on
        // and wraps at the end like ALL_TRACKS.
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return getCurrentItem();
        }
        int[] order = playOrder();
        // With no current track the position is 0, so the first advance plays the first track in
        // play order. Example: SEQUENTIAL mode, 4 tracks and currentIndex 3 give position 4, which
        // is past the end.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex, order) + 1 : 0;
        if (position >= count) {
            // An automatic advance with OFF ends playback here: it returns null and leaves
            // currentIndex on the last track.
            if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return null;
            }
            position = 0;
            // order is non-null only in SHUFFLE mode, so only then is a new random order drawn for
            // the next pass. Unlike shuffle(), this order is not rotated to start with any
            // particular track.
            if (order != null) {
                order = playOrder = randomOrder();
            }
        }
        // The order holds list indexes, so in SHUFFLE mode the position is mapped back to a list
        // index; in SEQUENTIAL mode the position is the index.
        currentIndex = order != null ? order[position] : position;
        return getCurrentItem();
    }

    /** Makes the track before the current one in play order current; before the first, the last. */
    public AudioItem previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return null;
        }
        int[] order = playOrder();
        // With no current track the position is -1 and wraps to the last entry. Example with 3
        // tracks: the track at position 0 gives -1, which becomes 2. The repeat mode is not
        // consulted here.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex, order) - 1 : -1;
        if (position < 0) {
            position = count - 1;
        }
        currentIndex = order != null ? order[position] : position;
        return getCurrentItem();
    }

    /** Null in SEQUENTIAL mode, where the play order is the list order. */
    private int[] playOrder() {
        // Leaving SHUFFLE does not clear the stored order, so it is reused if SHUFFLE is chosen
        // again and the length still matches.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // Since the list never changes size after construction, a mismatch normally occurs only
        // when no order exists yet. shuffle() then also puts the current track first.
        if (playOrder == null || playOrder.length != items.size()) {
            shuffle();
        }
        return playOrder;
    }

    /**
     * Fisher–Yates shuffle of the indexes 0 to size-1.
     */
    private int[] randomOrder() {
        ensureRandom();
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        for (int i = order.length - 1; i > 0; i--) {
            // j falls in 0..i, so position i can keep its value. With a uniform generator this
            // makes every order equally likely.
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        return order;
    }

    /**
     * In SEQUENTIAL mode (null order) a list index is its own position. The result is -1 when the
     * index is not in the order.
     */
    private static int positionOf(int index, int[] order) {
        if (order == null) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null-safe comparison in which two nulls count as equal, so playlists with no id or no name
     * can still match.
     */
    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from a screen's four resource arrays, or in a playlist manager from
     * (id, name) and the arrays' contents, turning each folder track into its audio files.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /** Class name of the screen; becomes the playlist id. */
        public String id;
        /** Storage key; becomes the playlist name. */
        public String key;
        public String folder;
        public long createdMillis;
        public String source;
        public String owner;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collects tracks across expand calls. build hands the list to the Playlist constructor,
         * which copies it.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * volatile so that cancel() from another thread is seen by the expand loop, which checks
         * it before each entry.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Set when no context is known or a folder can't be listed. It makes build return null for
         * the whole playlist.
         */
        private boolean failed;

        /**
         * Fills folder, creation time and owner from the context. id and key stay null unless the
         * caller sets them.
         */
        public PlaylistExpander(Context context) {
            remember(context);
            folder = ASSET_FOLDER;
            createdMillis = System.currentTimeMillis();
            owner = context.getPackageName();
        }

        /** The manager copies the other fields from the playlist being expanded. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.key = name;
        }

        public PlaylistExpander withTracks(Context context, int filesArray, int titlesArray,
                                           int descriptionsArray, int typesArray) {
            remember(context);
            Resources res = context.getResources();
            source = res.getResourceEntryName(filesArray);
            return expand(res.getStringArray(filesArray), res.getStringArray(titlesArray),
                    res.getStringArray(descriptionsArray), res.getStringArray(typesArray));
        }

        /**
         * Adds the tracks of the four arrays. A folder track becomes the audio files of that
         * asset folder (relative to the playlist folder), in name order, titled by file name.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a PENDING expander becomes RUNNING, so a cancelled one stays CANCELLED. A
            // further expand after FINISHED still adds tracks but stays FINISHED.
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            // titles, descriptions and types are read at each files index, so they must be at
            // least as long as files or an ArrayIndexOutOfBoundsException is thrown. Cancelling
            // stops the loop before the next entry.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Kind kind = AudioItem.Kind.fromType(types[i]);
                if (kind == AudioItem.Kind.FOLDER) {
                    addFolder(files[i], descriptions[i]);
                } else {
                    tracks.add(new AudioItem(kind, files[i], titles[i], descriptions[i]));
                }
            }
            // A cancel during the loop leaves the state CANCELLED, because only RUNNING is turned
            // into FINISHED.
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.FINISHED;
            }
            return this;
        }

        private void addFolder(String path, String description) {
            // Without a remembered context the assets can't be listed, so the whole expansion is
            // marked failed instead of skipping the folder.
            if (appContext == null) {
                failed = true;
                return;
            }
            // Example: folder "audio" and path "birds" list "audio/birds", while track URIs stay
            // relative to the folder, such as "birds/x.mp3". A null or empty folder lists the path
            // as it is.
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
            try {
                String[] names = appContext.getAssets().list(assetPath);
                // Sorted in natural String order, where uppercase letters come before lowercase
                // ones.
                Arrays.sort(names);
                for (String fileName : names) {
                    int dot = fileName.lastIndexOf('.');
                    // dot > 0 skips names without an extension and names that start with a dot,
                    // including subfolders. Example: "Morning_Song.MP3" passes because extensions
                    // are lowercased first, and it gets the title "Morning Song".
                    if (dot > 0 && isAudioExtension(fileName.substring(dot + 1))) {
                        tracks.add(new AudioItem(AudioItem.Kind.FILE, path + "/" + fileName,
                                fileName.substring(0, dot).replace('_', ' '), description));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }

        private static boolean isAudioExtension(String extension) {
            return Arrays.asList("wav", "mp3", "ogg", "m4a", "aac", "flac", "mid")
                    .contains(extension.toLowerCase());
        }

        /** The playlist as it stands; null when expanding failed or was cancelled. */
        public Playlist build() {
            // A failed or cancelled expansion gives no playlist, never a partial one. One
            // unreadable folder fails the whole playlist.
            if (failed || isCancelled()) {
                return null;
            }
            // The Playlist constructor copies tracks, so a later expand does not change a playlist
            // that was already built.
            Playlist playlist = new Playlist(tracks);
            playlist.id = id;
            playlist.name = key;
            playlist.folder = folder;
            playlist.createdMillis = createdMillis;
            playlist.source = source;
            playlist.owner = owner;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        /**
         * Final: no method moves a cancelled expander to another state. The expand loop stops
         * before its next entry, and build then returns null.
         */
        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory with the time it was saved, and
     * loads it back.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, LOADING, SAVING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile so another thread can set CANCELLED; load checks it before it starts
         * and again after parsing.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * The playlist given to the constructor, or the one from the last finished load. It is
         * null for the no-argument constructor until a load finishes.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it can't
         * be read. A cancel during the read leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel before load starts skips the file entirely, and the state stays CANCELLED.
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.LOADING;
            remember(context);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // Decoded as UTF-8 to match what save writes. fromJson also sets timestamp at this
                // point.
                Playlist loaded = fromJson(new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
                // A cancel that arrives during the read keeps the earlier playlist and leaves the
                // state CANCELLED, but timestamp already holds the file's value.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                playlist = loaded;
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an enum valueOf with an unknown name. Both
                // that and malformed JSON set FAILED and surface as IOException with the cause
                // attached.
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            } catch (IOException e) {
                // This also covers FileNotFoundException for a missing file; FAILED is set before
                // the exception is rethrown.
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Stores the context so later expansions can list assets.
         */
        public Playlist getPlaylist(Context context) {
            remember(context);
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // save does not check for CANCELLED and overwrites any state. It needs a non-null
            // playlist, because toJson reads its fields.
            state = LoaderState.SAVING;
            try {
                // The JSON is serialised completely before the file is opened, so a JSONException
                // leaves any existing file as it was. MODE_PRIVATE then replaces the file.
                byte[] bytes = toJson(playlist, System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist not saved to " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        /**
         * JSONObject.put with a null value removes the key, so null fields are simply absent and
         * fromJson falls back to its opt defaults. currentIndex, the shuffle order and playerState
         * are not stored.
         */
        private JSONObject toJson(Playlist p, long savedMillis) throws JSONException {
            JSONObject object = new JSONObject();
            // The save time, not createdMillis. load exposes it as timestamp.
            object.put("timestamp", savedMillis);
            object.put("id", p.id);
            object.put("name", p.name);
            object.put("folder", p.folder);
            object.put("createdMillis", p.createdMillis);
            object.put("source", p.source);
            object.put("owner", p.owner);
            object.put("origin", p.origin.name());
            object.put("shuffleMode", p.shuffleMode.name());
            object.put("repeatMode", p.repeatMode.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("type", item.kind.type);
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                tracks.put(track);
            }
            object.put("tracks", tracks);
            return object;
        }

        private Playlist fromJson(JSONObject object) throws JSONException {
            // timestamp and tracks are required: if either is missing, JSONException is thrown and
            // load reports an unreadable playlist. Every other key has a default.
            timestamp = object.getLong("timestamp");
            JSONArray tracks = object.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(AudioItem.Kind.fromType(track.optString("type")),
                        track.optString("uri", null), track.optString("title", null),
                        track.optString("description", null));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(items);
            p.id = object.optString("id", null);
            p.name = object.optString("name", null);
            p.folder = object.optString("folder", null);
            // A missing createdMillis becomes 0.
            p.createdMillis = object.optLong("createdMillis");
            p.source = object.optString("source", null);
            p.owner = object.optString("owner", null);
            // A name that matches no constant throws IllegalArgumentException, which load turns
            // into an IOException.
            p.origin = PlaylistOrigin.valueOf(object.optString("origin", PlaylistOrigin.AUTOMATIC.name()));
            p.shuffleMode = ShuffleMode.valueOf(object.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            p.repeatMode = RepeatMode.valueOf(object.optString("repeatMode", RepeatMode.OFF.name()));
            return p;
        }
    }
}
