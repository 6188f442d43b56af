/*
 * Opens the stats URL that TrackResolver.statsUrl derives from the stream URL, with 10-second
 * connect and read timeouts, reads the whole body as UTF-8 and hands it to TrackResolver.parse.
 * doInBackground returns either the parsed ResolvedTrack or one of three TrackResolver status
 * codes boxed as an Integer, and onPostExecute dispatches on that type. setLoadCallback must be
 * called before a failing task reaches onPostExecute, because the failure path calls loadCallback
 * directly.
 */
package com.quaririo.masteranburungkenari;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Fetches the statistics of a live stream from its server's 7.html. A good page goes to the
 * Callbacks; a failure is reported to the LoadCallback as a status for the stream URL, followed by
 * the empty result.
 */
class MetadataLoadTask extends TrackInfoTask<String> {

    interface Callbacks {
        void onMetadataLoaded(ResolvedTrack track);
    }

    private static final int TIMEOUT_MILLIS = 10000;

    private final Callbacks callbacks;
    private TrackResolver.LoadCallback loadCallback;
    private String streamUrl;

    MetadataLoadTask(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    void setLoadCallback(TrackResolver.LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    /** Returns the ResolvedTrack, or the failure status as an Integer. */
    @Override
    protected Object doInBackground(String... params) {
        // Kept in a field so onPostExecute can report the failure status against the same stream
        // URL.
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) TrackResolver.statsUrl(streamUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // SHOUTcast servers send the stream itself instead of 7.html to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any response code other than 200 is reported as STATUS_HTTP_ERROR without reading
            // the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackResolver.STATUS_HTTP_ERROR;
            }
            ResolvedTrack track = TrackResolver.parse(read(connection.getInputStream()));
            // A page that parse can't read becomes STATUS_BAD_PAGE. The cast to Object lets the
            // conditional mix a ResolvedTrack with a boxed int.
            return track != null ? track : (Object) TrackResolver.STATUS_BAD_PAGE;
        } catch (IOException e) {
            // Timeouts are IOExceptions too, so a slow server is reported as unreachable.
            return TrackResolver.STATUS_UNREACHABLE;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof ResolvedTrack) {
            callbacks.onMetadataLoaded((ResolvedTrack) result);
        } else {
            // The status goes out first, then an empty track, so the listener always receives a
            // track result even on failure.
            loadCallback.onStatusChanged(streamUrl, (Integer) result);
            loadCallback.onTrackResolved(ResolvedTrack.empty());
        }
    }

    /**
     * Closes the stream in finally, so it is closed on a read error as well.
     */
    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
