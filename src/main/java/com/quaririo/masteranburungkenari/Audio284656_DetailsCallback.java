/*
 * Ends the details lookup for one track: it removes the DIALOG_PROGRESS dialog, drops the task,
 * writes the activity's trackInfo fields from the track and, when present, its details, marks the
 * info as showing, clears the pending item and opens DIALOG_TRACK_INFO.
 */
package com.quaririo.masteranburungkenari;

final class Audio284656_DetailsCallback implements DetailsCallback
{
    final Audio284656 activity;
    final AudioItem track;

    Audio284656_DetailsCallback(Audio284656 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onDetailsLoaded(final TrackDetails trackDetails) {
        activity.removeDialog(Audio284656.DIALOG_PROGRESS);
        activity.clearTrackInfoTask();
        // The title always comes from the track itself, never from the details.
        activity.trackInfoTitle = track.title;
        // Null details leave artist, album and year blank rather than keeping values from the
        // previous track.
        if (trackDetails != null) {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared, so Shoutcast text from an earlier track never appears.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        // All the fields above must be set before this call, because the dialog text is built from
        // them.
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.clearPendingTrackInfoItem();
        // Opened only after the flag is set and the pending item is cleared.
        activity.showDialog(Audio284656.DIALOG_TRACK_INFO);
    }
}
