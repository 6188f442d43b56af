/*
 * Runnable that ends the lookup for one item without details: it removes the GET_TRACK_INFO_DIALOG
 * progress dialog, drops the task and the pending item, writes the trackInfo fields and opens
 * TRACK_INFO_DIALOG.
 */
package com.quaririo.masteranburungkenari;

/**
 * Fallback without details: title and description come from the item and every other field is
 * empty.
 */
final class Audio284651_ItemInfoFallback implements Runnable {
	final Audio284651 activity;
	final AudioItem item;
	
	Audio284651_ItemInfoFallback(Audio284651 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio284651.GET_TRACK_INFO_DIALOG);
		activity.clearTrackInfoTask();
		// Here clearPendingTrackInfoItem runs before the fields are set, whereas in
		// Audio284651_DetailsCallback it runs after them.
		activity.clearPendingTrackInfoItem();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		
		// The fields match what Audio284651_DetailsCallback writes for null details.
		activity.showDialog(Audio284651.TRACK_INFO_DIALOG);
	}
}
