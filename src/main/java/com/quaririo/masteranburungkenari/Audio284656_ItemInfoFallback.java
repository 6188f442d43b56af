/*
 * Runnable that ends the lookup for one track when no details arrive, leaving the same fields that
 * Audio284656_DetailsCallback leaves for null details and then opening DIALOG_TRACK_INFO.
 */
package com.quaririo.masteranburungkenari;

final class Audio284656_ItemInfoFallback implements Runnable
{
    final Audio284656 activity;
    final AudioItem track;

    Audio284656_ItemInfoFallback(Audio284656 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void run() {
        // Fallback when no details are available: every detail field is cleared and only the
        // track's own title and description are shown.
        activity.removeDialog(Audio284656.DIALOG_PROGRESS);
        activity.clearTrackInfoTask();
        // Cleared here before the fields are written, whereas Audio284656_DetailsCallback clears
        // it after them.
        activity.clearPendingTrackInfoItem();
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio284656.DIALOG_TRACK_INFO);
    }
}
