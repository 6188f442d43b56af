/*
 * Keeps one CacheItem per audio location in a HashMap touched only under the map's own monitor,
 * and hands out copies rather than entries. Mutators change an entry under the lock, then delete
 * files and call listeners after releasing it. buildPath derives a download path under the
 * directory shared by all maps, and writeTo and readFrom store the entries as JSON so a loaded map
 * can be merged into a live one.
 */
package com.quaririo.masteranburungkenari;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thread-safe index from the location (URL) of an audio file to its CacheItem.
 * <p/>
 * Saved as JSON: {"version":1,"items":[{"fileName","localPath","flag","state","progress"}]}.
 */
public class AudioCacheMap {

    /**
     * Told of the result when the map deletes a file that is no longer kept.
     */
    public interface DeleteListener {
        /**
         * success is the result of File.delete; the call is made on the thread that cleared the
         * downloaded flag, outside the map's lock.
         */
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    // directory that downloaded files are stored in
    private static volatile String directory = "";

    /**
     * Read once into a local before use, so a listener set to null meanwhile is not called.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Set the cache directory from the app's external cache directory, or its internal one when
     * no external storage is mounted.
     */
    static void setDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        // Only the path is built; the audio folder is not created here.
        directory = new File(dir != null ? dir : context.getCacheDir(), "audio").getPath();
    }

    public final String getDirectory() {
        return directory;
    }

    /**
     * Build the path a location is downloaded to: a digest of the location plus the
     * extension of its last path segment.
     */
    public final String buildPath(String location) {
        String name = location;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // The extension, dot included, is kept only up to 6 characters: ".mp3" stays, while
        // "track.flac123" gets none.
        String extension = dot >= 0 && name.length() - dot <= 6 ? name.substring(dot) : "";

        // The digest covers the whole location, query included, so URLs that differ only in the
        // query get different files; the result is under the cache folder only once setDirectory
        // has run.
        return new File(directory, digest(location) + extension).getPath();
    }

    private static String digest(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // Each byte becomes two hex digits: 0x0a OR 0x100 gives "10a", and dropping the
                // first character leaves "0a", so 16 bytes give 32 characters.
                builder.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(text.hashCode());
        }
    }

    /**
     * Adds an empty entry on first use; callers must already hold this map's lock, as every caller
     * here does.
     */
    private CacheItem obtain(String location) {
        CacheItem item = items.get(location);
        if (item == null) {
            item = new CacheItem(location);
            items.put(location, item);
        }
        return item;
    }

    public synchronized final boolean contains(String location) {
        return items.containsKey(location);
    }

    public synchronized final boolean isCached(String location) {
        CacheItem item = items.get(location);
        return item != null && item.isCached();
    }

    /**
     * @return Local path of the location, or an empty string if it has none.
     */
    public synchronized final String getPath(String location) {
        CacheItem item = items.get(location);
        return item != null && item.localPath != null ? item.localPath : "";
    }

    public synchronized final void setPath(String location, String path) {
        obtain(location).localPath = path;
    }

    /**
     * @return A copy of the entry, or an empty item if the location is not in the map.
     */
    public synchronized final CacheItem getItem(String location) {
        CacheItem item = items.get(location);
        // A copy, so callers can read it without the lock and cannot change the stored entry.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized final CacheItem.CacheState getStatus(String location) {
        CacheItem item = items.get(location);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * Set the state of a location, adding it if needed. The status listener is told only of an
     * actual change.
     */
    public final void setStatus(String location, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(location);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // Called after the lock is released, so the map's lock is not held while the listener
        // runs.
        notifyStatus(location, state);
    }

    /**
     * Mark a location as downloaded or not. Clearing the mark deletes a downloaded file that is
     * still on disk and reports the result to the delete listener. A change is reported to the
     * status listener with the current state.
     */
    public final void setDownloaded(String location, boolean downloaded) {
        String deletePath = null;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = obtain(location);
            // An unchanged flag does nothing, not even a delete.
            if (item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
            state = item.state;
            // A file is deleted only when the flag is cleared and localPath names an existing
            // file; setting the flag never deletes.
            if (!downloaded && item.localPath != null && item.localPath.length() > 0
                    && new File(item.localPath).exists()) {
                deletePath = item.localPath;
            }
        }

        if (deletePath != null) {
            // The delete runs outside the lock; localPath stays recorded even after the file is
            // gone.
            boolean success = new File(deletePath).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(location, deletePath, success);
            }
        }
        // Reported with the unchanged state, so listeners learn of flag changes through the same
        // callback.
        notifyStatus(location, state);
    }

    /**
     * Store the play position of a location that is in the map.
     */
    public final void setProgress(String location, int value) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(location);
            // Unknown locations are not added, and an unchanged value causes no status call.
            if (item == null || item.progress == value) {
                return;
            }
            item.progress = value;
            state = item.state;
        }
        notifyStatus(location, state);
    }

    private void notifyStatus(String location, CacheItem.CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(location, state);
        }
    }

    /**
     * Copies are taken under the lock so callers can iterate and serialize them without holding
     * it.
     */
    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    /**
     * Merge the entries of another map into this one. An entry of the other map replaces this
     * map's entry unless only this map's entry has a cached file.
     */
    public final void merge(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map's lock is taken and released before this map's, so the two locks are never
        // held together.
        List<CacheItem> others = other.copyItems();
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem mine = items.get(item.fileName);
                // Only one case keeps this map's entry: it is cached and the incoming one is not;
                // for example, when both are uncached the incoming entry wins.
                if (mine == null || item.isCached() || !mine.isCached()) {
                    // Keyed by fileName, which must equal the location key used by obtain for the
                    // two to meet.
                    items.put(item.fileName, item);
                }
            }
        }
    }

    /**
     * Write the map to a file, through a temporary file so a failed write leaves the old one.
     */
    final void writeTo(File file) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : copyItems()) {
            JSONObject object = new JSONObject();
            object.put("fileName", item.fileName);
            object.put("localPath", item.localPath);
            object.put("flag", item.downloaded);
            // States are stored by enum name and read back with valueOf, so renaming a constant
            // makes older files fail to load.
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("items", array);

        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            out.write(root.toString().getBytes(UTF_8));
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to replace " + file);
        }
    }

    /**
     * Read a map written by writeTo. A download that was running when the map was saved is
     * read back as queued.
     */
    static AudioCacheMap readFrom(File file) throws IOException, JSONException {
        // The buffer is sized from the file length; the loop stops when it is full or read returns
        // no more bytes.
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int offset = 0;
            int n;
            while (offset < data.length && (n = in.read(data, offset, data.length - offset)) > 0) {
                offset += n;
            }
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(null);
        // Text that is not a JSON object or lacks items throws JSONException, as does an entry
        // without fileName below.
        JSONArray array = new JSONObject(new String(data, UTF_8)).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("fileName"));
            item.localPath = object.optString("localPath", "");
            item.downloaded = object.optBoolean("flag");
            // An unknown state name throws IllegalArgumentException, which AudioCacheLoader treats
            // as ERROR.
            item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
            // A missing flag or progress reads as false or 0.
            item.progress = object.optInt("progress");
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            map.items.put(item.fileName, item);
        }
        return map;
    }
}
