package com.quaririo.masteranburungkenari;

/**
 * Fallback without details: title and description come from the item and every other field is
 * empty.
 */
final class Audio284653_ItemInfoFallback implements Runnable {
	final Audio284653 this$0;
	final AudioItem val$item;
	
	Audio284653_ItemInfoFallback(Audio284653 audio284653, AudioItem item) {
		this$0 = audio284653;
		val$item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.dismissListenerHandlerCallbacks();
		// Here dismissSheetTrackInfoCallback runs before the fields are set, whereas in
		// Audio284653_DetailsCallback it runs after them.
		this.this$0.dismissSheetTrackInfoCallback();
		
		this.this$0.trackTitle = val$item.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = val$item.description;
		
		this.this$0.updateTrackInfoDialogText();
		this.this$0.showingTrackInfo = true;
		
		this.this$0.showDialog(2);
	}
}
