package com.quaririo.masteranburungkenari;

/**
 * Fills the track fields for one item once details arrive, then shows dialog 2. A null result
 * leaves artist, album and year empty.
 */
final class Audio284653_DetailsCallback implements DetailsCallback {
	final Audio284653 this$0;
	final AudioItem val$item;
	
	Audio284653_DetailsCallback(Audio284653 audio284653, AudioItem item) {
		this$0 = audio284653;
		val$item = item;
	}

	@Override
	public final void onDetailsLoaded(TrackDetails trackDetails) {
		this.this$0.removeDialog(3);
		this.this$0.dismissListenerHandlerCallbacks();

		((Audio284653) this.this$0).trackTitle = val$item.title;
		// Title and description always come from the item. Only artist, album and year come from
		// the details.
		if (trackDetails != null) {
			((Audio284653) this.this$0).trackArtist = trackDetails.artist;
			((Audio284653) this.this$0).trackAlbum = trackDetails.album;
			((Audio284653) this.this$0).trackYear = trackDetails.year;
		} else {
			((Audio284653) this.this$0).trackArtist = "";
			((Audio284653) this.this$0).trackAlbum = "";
			((Audio284653) this.this$0).trackYear = "";
		}

		((Audio284653) this.this$0).trackShoutcast = "";
		((Audio284653) this.this$0).trackDescription = val$item.description;
		this.this$0.updateTrackInfoDialogText();

		((Audio284653) this.this$0).showingTrackInfo = true;
		this.this$0.dismissSheetTrackInfoCallback();
		this.this$0.showDialog(2);
	}
}
