/*
 * Holds a track's artist, album and year, turning null into "" so readers need no null check.
 */
package com.quaririo.masteranburungkenari;

/**
 * Tags of a track file; a missing tag is "".
 */
class TrackDetails {
    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }
}
