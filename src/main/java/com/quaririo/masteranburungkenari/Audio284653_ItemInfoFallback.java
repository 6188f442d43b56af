/*
 * Runnable that ends the lookup for one item without details: it removes dialog 3, drops the task
 * and the pending item, writes the track fields and shows dialog 2.
 */
package com.quaririo.masteranburungkenari;

/**
 * Fallback without details: title and description come from the item and every other field is
 * empty.
 */
final class Audio284653_ItemInfoFallback implements Runnable {
	final Audio284653 activity;
	final AudioItem item;
	
	Audio284653_ItemInfoFallback(Audio284653 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		// Here clearPendingTrackInfoItem runs before the fields are set, whereas in
		// Audio284653_DetailsCallback it runs after them.
		activity.clearPendingTrackInfoItem();
		
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		
		// The fields match what Audio284653_DetailsCallback writes for null details.
		activity.showDialog(2);
	}
}
