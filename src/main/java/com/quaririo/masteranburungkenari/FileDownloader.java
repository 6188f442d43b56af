/*
 * Runs each download on its own thread, keyed by FROM_URI in a concurrent map, so a second request
 * for the same location is ignored while one runs. Download.run writes to TO_PATH plus ".part" and
 * renames that file over the target only when the download is complete. On the way it sends
 * DOWNLOADING, throttled PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Cancelling sets a volatile
 * flag and disconnects, so a blocked read fails. After each download the service stops itself if
 * the map is empty, checked on the main thread.
 */
package com.quaririo.masteranburungkenari;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a file over HTTP(S) on its own thread and reports on it with local broadcasts.
 * <p/>
 * A start intent carries FROM_URI, TO_PATH, ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES and OVERWRITE;
 * every broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. The CANCEL action stops the
 * download of FROM_URI at once.
 */
public class FileDownloader extends Service {

    private static final String EXTRA = "com.quaririo.masteranburungkenari.extra.";
    private static final String BROADCAST = "com.quaririo.masteranburungkenari.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.quaririo.masteranburungkenari.FileDownloader.action.CANCEL";

    // minimum time between two PROGRESS broadcasts of a download
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * A concurrent map, because onStartCommand runs on the main thread while download threads
     * remove their own entries.
     */
    private final Map<String, Download> downloads = new ConcurrentHashMap<String, Download>();
    private Handler handler;
    /**
     * stopSelf(startId) stops only when this is the most recent start id, so a start request that
     * arrives later keeps the service alive.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent or one without FROM_URI does no work and only lets an idle service stop.
        String from = intent != null ? intent.getStringExtra(EXTRA + "FROM_URI") : null;

        if (from == null || from.length() == 0) {
            stopIfIdle();
        } else if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(from);
            if (download != null) {
                // The download's own thread sends CANCELLED when it unwinds.
                download.cancel();
            } else {
                // nothing runs for this location: confirm so the caller can reset its state
                Intent reply = new Intent(BROADCAST + "CANCELLED");
                reply.putExtra(EXTRA + "FROM_URI", from);
                reply.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
                send(reply);
                stopIfIdle();
            }
        } else if (!downloads.containsKey(from)) {
            Download download = new Download(intent);
            downloads.put(from, download);
            new Thread(download, "FileDownloader").start();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        for (Download download : downloads.values()) {
            download.cancel();
        }
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private class Download implements Runnable {
        /**
         * Kept so the final reply can copy AUTOPLAY, AUTOPLAY_INTENT and AUDIO_CACHE_FILENAME from
         * it.
         */
        private final Intent request;
        private final String from;
        private final String toPath;
        /**
         * Written by cancel on another thread and read in the read loop, hence volatile.
         */
        private volatile boolean cancelled;
        /**
         * Set and cleared by the download thread, read by cancel, hence volatile.
         */
        private volatile HttpURLConnection connection;

        Download(Intent request) {
            this.request = request;
            from = request.getStringExtra(EXTRA + "FROM_URI");
            toPath = request.getStringExtra(EXTRA + "TO_PATH");
        }

        void cancel() {
            cancelled = true;
            // A local copy, because the download thread may clear the field at any moment.
            HttpURLConnection c = connection;
            if (c != null) {
                // closing the connection ends a blocked read at once; it runs on its own thread
                // because closing may wait for the read or for the rest of the response
                new Thread(c::disconnect, "FileDownloader.cancel").start();
            }
        }

        private Intent reply(String name) {
            Intent intent = new Intent(BROADCAST + name);
            intent.putExtra(EXTRA + "FROM_URI", from);
            intent.putExtra(EXTRA + "TO_PATH", toPath);
            intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
            return intent;
        }

        @Override
        public void run() {
            File target = new File(toPath);
            File part = new File(toPath + ".part");
            Intent result;
            try {
                // Without OVERWRITE, an existing target is not fetched again and DOWNLOADED is
                // sent at once, with no DOWNLOADING first.
                if (request.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
                    send(reply("DOWNLOADING"));
                    fetch(part);
                    // The rename keeps a partial file from ever sitting at TO_PATH; a false result
                    // is reported as an ERROR.
                    if (!part.renameTo(target)) {
                        throw new IOException("Unable to write " + target.getPath());
                    }
                }
                result = reply("DOWNLOADED");
                result.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                if (autoplayIntent != null) {
                    result.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
                }
            } catch (IOException e) {
                // Every failure removes the partial file; the cancelled flag, not the exception,
                // decides between CANCELLED and ERROR.
                part.delete();
                if (cancelled) {
                    result = reply("CANCELLED");
                } else {
                    result = reply("ERROR");
                    String message = e.getMessage();
                    // Falls back to toString when the exception carries no message.
                    result.putExtra(EXTRA + "ERROR_MESSAGE", message != null ? message : e.toString());
                }
            }

            // The entry is removed before the reply is sent, so a new request for the same
            // location made in answer to it starts a fresh download.
            downloads.remove(from);
            send(result);
            // Posted to the main thread so the check runs in order with onStartCommand; if a newer
            // start came in, stopSelf(lastStartId) does nothing.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stopIfIdle();
                }
            });
        }

        private void fetch(File part) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(from).openConnection();
            // The connection is published before the flag is checked, so a cancel in between
            // either finds the connection to disconnect or is seen by the check.
            connection = c;
            try {
                if (cancelled) {
                    throw new IOException("cancelled");
                }
                String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
                if (accept != null) {
                    c.setRequestProperty("Accept", accept);
                }
                c.setConnectTimeout(30000);
                c.setReadTimeout(30000);

                int code = c.getResponseCode();
                // Only 2xx is accepted; a 404, for example, ends in an ERROR whose message begins
                // "HTTP 404".
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " " + c.getResponseMessage());
                }
                String type = mediaType(c);
                ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // mediaType turns "Audio/MPEG; charset=x" into "audio/mpeg", so the refused list
                // must hold lowercase types without parameters; a missing type is never refused.
                if (refused != null && type.length() > 0 && refused.contains(type)) {
                    throw new IOException("Unacceptable content type " + type);
                }

                // An unknown length (-1) becomes 0, so TOTAL_BYTES 0 means unknown.
                long total = Math.max(c.getContentLength(), 0);
                part.getParentFile().mkdirs();
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[16384];
                    long done = 0;
                    long lastProgress = 0;
                    int n;
                    // The flag is checked before each read, so a cancel stops within one buffer,
                    // and a disconnect ends a read that is blocked.
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        // lastProgress starts at 0, so the first chunk always reports; after that
                        // at most one PROGRESS goes out every 500 ms, and the final count need not
                        // be sent.
                        if (now - lastProgress >= PROGRESS_INTERVAL_MILLISECS) {
                            lastProgress = now;
                            Intent progress = reply("PROGRESS");
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            send(progress);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // Leaving the loop by cancel is not end of stream, so this throws; run then
                // deletes the part file and replies CANCELLED.
                if (cancelled) {
                    throw new IOException("cancelled");
                }
            } finally {
                // Runs on success too; clearing the field means a later cancel finds no connection
                // and only sets the flag.
                c.disconnect();
                connection = null;
            }
        }
    }

    /**
     * Returns the media type without parameters, trimmed and lowercased, or "" when the server
     * sent none.
     */
    private static String mediaType(URLConnection c) {
        String type = c.getContentType();
        if (type == null) {
            return "";
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        return type.trim().toLowerCase(Locale.US);
    }
}
