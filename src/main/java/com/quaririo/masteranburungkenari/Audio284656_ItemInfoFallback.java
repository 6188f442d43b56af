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
        activity.removeDialog(3);
        activity.dismissListenerHandlerCallbacks();
        activity.dismissSheetTrackInfoCallback();
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.updateTrackInfoDialogText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
