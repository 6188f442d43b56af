/*
 * Ends the details lookup for one item: it removes dialog 3, drops the task, writes the activity's
 * track fields, sets showingTrackInfo, clears the pending item and shows dialog 2.
 */
package com.quaririo.masteranburungkenari;

/**
 * Fills the track fields for one item once details arrive, then shows the track info dialog. A
 * null result leaves artist, album and year empty.
 */
final class Audio284653_DetailsCallback implements DetailsCallback {
	final Audio284653 activity;
	final AudioItem item;
	
	Audio284653_DetailsCallback(Audio284653 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails) {
		// 3 and 2 are the same dialog ids the other Audio284653 classes use, so changing one means
		// changing all.
		activity.removeDialog(3);
		activity.clearTrackInfoTask();

		activity.trackTitle = item.title;
		// Title and description always come from the item. Only artist, album and year come from
		// the details.
		if (trackDetails != null) {
			activity.trackArtist = trackDetails.artist;
			activity.trackAlbum = trackDetails.album;
			activity.trackYear = trackDetails.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		// Always cleared, so Shoutcast text from an earlier stream does not carry over.
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.resetTrackInfoScroll();

		activity.showingTrackInfo = true;
		activity.clearPendingTrackInfoItem();
		activity.showDialog(2);
	}
}
