package com.quaririo.masteranburungkenari;

/**
 * Fallback without details: title and description come from the item and every other field is
 * empty.
 */
final class Audio284651$18 implements Runnable {
	final Audio284651 this$0;
	final AudioItem val$item;
	
	Audio284651$18(Audio284651 audio284651, AudioItem item) {
		this$0 = audio284651;
		val$item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.dismissListenerHandlerCallbacks();
		// Here dismissSheetTrackInfoCallback runs before the fields are set, whereas in $17 it runs after them.
		this.this$0.dismissSheetTrackInfoCallback();
		
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		
		this.this$0.updateTrackInfoDialogText();
		this.this$0.showingTrackInfo = true;
		
		this.this$0.showDialog(2);
	}
}
