package com.quaririo.masteranburungkenari;

/**
 * Resolver callback bound to one item. The resolved track goes to showTrackInfo together with that
 * item.
 */
final class Audio284653_ResolveCallback implements TrackResolver.LoadCallback {
	final Audio284653 activity;
	final AudioItem item;
	
	Audio284653_ResolveCallback(Audio284653 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(ResolvedTrack track) {
		activity.showTrackInfo(
				item,
				track);
	}

	@Override
	public final void onStatusChanged(String data, int resolveStatus) {
		// Only statuses -3 and -1 keep the data in lastBadHtml. All other statuses are ignored.
		switch (resolveStatus) {
		case -3:
		case -1:
			activity.lastBadHtml = data;
			break;
		}
	}
}
