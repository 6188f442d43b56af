package com.quaririo.masteranburungkenari;

/**
 * Fills the track info for one item once details arrive, then shows dialog 2. A null result leaves
 * artist, album and year empty.
 */
final class Audio284651$17 implements DetailsCallback {
	final Audio284651 this$0;
	final AudioItem val$item;
	
	Audio284651$17(Audio284651 audio284651, AudioItem item) {
		this$0 = audio284651;
		val$item = item;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails) {
		this.this$0.removeDialog(3);
		this.this$0.dismissListenerHandlerCallbacks();

		((Audio284651) this.this$0).trackInfoTitle = val$item.title;
		// Title and description always come from the item. Only artist, album and year come from
		// the details.
		if (trackDetails != null) {
			((Audio284651) this.this$0).trackInfoArtist = trackDetails.artist;
			((Audio284651) this.this$0).trackInfoAlbum = trackDetails.album;
			((Audio284651) this.this$0).trackInfoYear = trackDetails.year;
		} else {
			((Audio284651) this.this$0).trackInfoArtist = "";
			((Audio284651) this.this$0).trackInfoAlbum = "";
			((Audio284651) this.this$0).trackInfoYear = "";
		}

		((Audio284651) this.this$0).trackInfoShoutcast = "";
		((Audio284651) this.this$0).trackInfoDescription = val$item.description;
		this.this$0.updateTrackInfoDialogText();
		((Audio284651) this.this$0).showingTrackInfo = true;

		this.this$0.dismissSheetTrackInfoCallback();
		this.this$0.showDialog(2);
	}
}
