/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent opens the track's
 * bytes through open and hands the stream to one of two store methods, chosen by API level. It
 * then makes the resulting media-store URI the default for the requested type. Both store methods
 * fill the same columns through describe and fail through added when the media store refuses the
 * row. An IOException on the way, or a SecurityException when setting the default, ends with a
 * single ERROR broadcast and no RINGTONE_SET.
 */
package com.quaririo.masteranburungkenari;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms folder, adds it to the MediaStore flagged for that type and
 * sets it as the default. Broadcasts RINGTONE_SET, or ERROR with a message saying what failed.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.quaririo.masteranburungkenari.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";
    static final String ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    /** The cache the screens make current in AudioCacheService. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the sound becomes the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String name = new File(Uri.parse(item.uri).getPath()).getName();
        Uri uri;
        try {
            // A failure to open and a failure while copying both end here as one "Could not copy"
            // error.
            InputStream in = open(item, folder);
            // From Android 10 on, the media store itself writes files to the public folders.
            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? storeThroughMediaStore(in, item, name, type)
                    : storeInPublicFolder(in, item, name, type);
        } catch (IOException e) {
            sendError(type, "Could not copy " + item.uri + ": " + e.getMessage());
            return;
        }
        try {
            // Writing a system default needs the WRITE_SETTINGS permission; without it this throws
            // SecurityException, and the copied file stays in the media store.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (SecurityException e) {
            sendError(type, "Not allowed to change the default sound: " + e.getMessage());
            return;
        }

        Intent done = new Intent(RINGTONE_SET);
        // Carries the type so a receiver can tell which default changed; LocalBroadcastManager
        // keeps the broadcast inside the app.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }

    private static String directoryFor(int type) {
        switch (type) {
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        // Any other type, including TYPE_RINGTONE, goes to Ringtones.
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** An asset from assets/folder/file; a remote track from its cached copy, else its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Folder "birds" and uri "kenari.mp3" open "birds/kenari.mp3"; a null or empty folder
            // opens the uri itself.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // A finished cached copy is read from disk before the network is tried.
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getPath(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Any answer but 200 fails; a 404 becomes IOException "HTTP 404", raised after the
        // connection is released.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection.getInputStream();
    }

    /**
     * Takes ownership of both streams: out is closed first, then in, each even when reading or
     * writing throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** Copies into the public folder and adds the file, replacing any earlier row for it. */
    private Uri storeInPublicFolder(InputStream in, AudioItem item, String name, int type) throws IOException {
        File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            // copy never runs on this path, so the stream is closed here.
            in.close();
            throw new IOException("could not create " + dir);
        }
        File file = new File(dir, name);
        // An existing file of the same name in the folder is overwritten.
        copy(in, new FileOutputStream(file));

        String path = file.getAbsolutePath();
        ContentValues values = describe(item, name, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        ContentResolver resolver = getContentResolver();
        // Picks the internal or external audio table from the path.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Removes any row already pointing at this path, so the insert does not leave two entries
        // for one file.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
        return added(resolver.insert(table, values), name);
    }

    /** Adds the track to the public folder through the media store, replacing an earlier copy of the same name. */
    private Uri storeThroughMediaStore(InputStream in, AudioItem item, String name, int type) throws IOException {
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String relativePath = directoryFor(type) + "/";
        // relativePath is, for example, "Alarms/" for TYPE_ALARM. Rows with the same folder and
        // display name are deleted first, so the new row is the only one with that name.
        Cursor earlier = resolver.query(table, new String[] { MediaStore.MediaColumns._ID },
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[] { relativePath, name }, null);
        if (earlier != null) {
            while (earlier.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(table, earlier.getLong(0)), null, null);
            }
            earlier.close();
        }
        ContentValues values = describe(item, name, type);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // The row must exist before its file can be written, so it is inserted first and the bytes
        // go through openOutputStream.
        Uri uri = added(resolver.insert(table, values), name);
        copy(in, resolver.openOutputStream(uri));
        return uri;
    }

    private static Uri added(Uri uri, String name) throws IOException {
        if (uri == null) {
            throw new IOException("the media store did not take " + name);
        }
        return uri;
    }

    private static ContentValues describe(AudioItem item, String name, int type) {
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // A name whose extension maps to no type, such as one without an extension, is stored as
        // audio/mpeg.
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        // For each of the three types, exactly its own flag is true, matching the folder
        // directoryFor picks for it.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    private void sendError(int type, String message) {
        // Carries the type and a message naming the failed step, such as "Could not copy ...: HTTP
        // 404".
        Intent error = new Intent(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(RINGTONE_TYPE, type);
        error.putExtra(ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
