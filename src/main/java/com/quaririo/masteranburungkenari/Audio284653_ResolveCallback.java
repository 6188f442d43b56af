package com.quaririo.masteranburungkenari;

/**
 * Resolver callback bound to one item. The resolved track goes to showTrackInfo together with that
 * item.
 */
final class Audio284653_ResolveCallback implements TrackResolver.LoadCallback {
	final Audio284653 this$0;
	final AudioItem val$item;
	
	Audio284653_ResolveCallback(Audio284653 audio284653, AudioItem item) {
		this$0 = audio284653;
		val$item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track) {
		Audio284653_ResolveCallback.this.this$0.showTrackInfo(
				Audio284653_ResolveCallback.this.val$item,
				track);
	}

	@Override
	public final void onStatusChanged(String data, int resolveStatus) {
		// Only statuses -3 and -1 keep the data in lastBadHtml. All other statuses are ignored.
		switch (resolveStatus) {
		case -3:
		case -1:
			this.this$0.lastBadHtml = data;
			break;
		}
	}
}
