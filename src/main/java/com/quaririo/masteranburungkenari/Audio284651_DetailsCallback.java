/*
 * Ends the details lookup for one item: it removes the GET_TRACK_INFO_DIALOG progress dialog,
 * drops the running task, writes the activity's trackInfo fields, marks the info as showing,
 * clears the pending item and opens TRACK_INFO_DIALOG.
 */
package com.quaririo.masteranburungkenari;

/**
 * Fills the track info for one item once details arrive, then shows the track info dialog. A null
 * result leaves artist, album and year empty.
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
		activity.removeDialog(Audio284651.GET_TRACK_INFO_DIALOG);
		activity.clearTrackInfoTask();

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

		// Always cleared, so Shoutcast text from an earlier stream does not carry over.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;

		activity.clearPendingTrackInfoItem();
		// Shown last, once every field and the flag are set.
		activity.showDialog(Audio284651.TRACK_INFO_DIALOG);
	}
}
