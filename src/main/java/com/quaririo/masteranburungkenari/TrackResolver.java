/*
 * Derives the statistics page URL from a stream URL and parses that page's text into a
 * ResolvedTrack, answering null for pages of another form.
 */
package com.quaririo.masteranburungkenari;

import android.text.Html;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Resolves a live stream to its SHOUTcast statistics. The server answers /7.html with
 * "currentlisteners,serverstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle"
 * inside an HTML body.
 */
final class TrackResolver {

    interface LoadCallback {
        void onTrackResolved(ResolvedTrack track);

        /** streamUrl is the stream URL that was looked up. */
        void onStatusChanged(String streamUrl, int resolveStatus);
    }

    /** The server could not be reached or the connection broke. */
    static final int STATUS_UNREACHABLE = -1;
    /** The server answered with an HTTP error, which may pass. */
    static final int STATUS_HTTP_ERROR = -2;
    /** The page is not of the 7.html form. */
    static final int STATUS_BAD_PAGE = -3;

    private TrackResolver() {
    }

    /** "http://host:8000/stream" gives "http://host:8000/7.html". */
    static URL statsUrl(String streamUrl) throws MalformedURLException {
        URL stream = new URL(streamUrl);
        return new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
    }

    /** The statistics on a 7.html page, or null when the page is not of that form. */
    static ResolvedTrack parse(String page) {
        String text = Html.fromHtml(page).toString().trim();
        // The limit of 7 keeps commas inside the title: "12,1,40,100,30,128,Song, Part 2" gives
        // the title "Song, Part 2". Fewer than seven fields, or a non-number among the first six,
        // gives null.
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ResolvedTrack(values[0], values[1], values[2], values[3], values[4], values[5],
                fields[6].trim());
    }
}
