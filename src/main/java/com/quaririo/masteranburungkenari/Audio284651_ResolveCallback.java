/*
 * Passes TrackResolver results to the activity for the item it was built with; the item is
 * captured at construction, so the result is always shown against that item.
 */
package com.quaririo.masteranburungkenari;

/**
 * Resolver callback bound to one item. The resolved track goes to showTrackInfo together with that
 * item.
 */
final class Audio284651_ResolveCallback implements TrackResolver.LoadCallback {
	final Audio284651 activity;
	final AudioItem item;
	
	Audio284651_ResolveCallback(Audio284651 activity, AudioItem item) {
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
	public final void onStatusChanged(String streamUrl, int resolveStatus) {
		// Only STATUS_BAD_PAGE and STATUS_UNREACHABLE keep the failed stream URL in lastBadHtml. Other
		// statuses are ignored.
		switch (resolveStatus) {
		case TrackResolver.STATUS_BAD_PAGE:
		case TrackResolver.STATUS_UNREACHABLE:
			// Later failures overwrite it, so only the most recent failing URL is kept.
			activity.lastBadHtml = streamUrl;
			break;
		}
	}
}
