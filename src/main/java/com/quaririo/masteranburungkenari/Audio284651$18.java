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
		Audio284651.access$5300(this.this$0);
		// Here access$5500 runs before the fields are set, whereas in $17 it runs after them.
		Audio284651.access$5500(this.this$0);
		
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		
		Audio284651.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		
		this.this$0.showDialog(2);
	}
}
