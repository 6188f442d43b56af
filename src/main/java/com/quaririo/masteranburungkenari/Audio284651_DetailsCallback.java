package com.quaririo.masteranburungkenari;

/**
 * Fills the track info for one item once details arrive, then shows dialog 2. A null result leaves
 * artist, album and year empty.
 */
final class Audio284651_DetailsCallback implements DetailsCallback {
	final Audio284651 activity;
	final AudioItem item;
	
	Audio284651_DetailsCallback(Audio284651 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails) {
		activity.removeDialog(3);
		activity.dismissListenerHandlerCallbacks();

		activity.trackInfoTitle = item.title;
		// Title and description always come from the item. Only artist, album and year come from
		// the details.
		if (trackDetails != null) {
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDialogText();
		activity.showingTrackInfo = true;

		activity.dismissSheetTrackInfoCallback();
		activity.showDialog(2);
	}
}
