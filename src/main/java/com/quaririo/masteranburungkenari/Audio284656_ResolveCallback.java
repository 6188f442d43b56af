/*
 * Passes TrackResolver results to the activity for the track captured at construction: a resolved
 * stream goes to showTrackInfo with that track, and a failing status stores the URL.
 */
package com.quaririo.masteranburungkenari;

final class Audio284656_ResolveCallback implements TrackResolver.LoadCallback
{
    final Audio284656 activity;
    final AudioItem track;

    Audio284656_ResolveCallback(Audio284656 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onStatusChanged(final String streamUrl, final int resolveStatus) {
        // Only STATUS_BAD_PAGE and STATUS_UNREACHABLE keep the failed stream URL on the activity. All
        // other codes are ignored.
        if (resolveStatus == TrackResolver.STATUS_BAD_PAGE || resolveStatus == TrackResolver.STATUS_UNREACHABLE) {
            // Later failures overwrite it, so only the most recent failing URL is kept.
            activity.lastBadHtml = streamUrl;
        }
    }
    
    @Override
    public final void onTrackResolved(final ResolvedTrack resolvedTrack) {
        activity.showTrackInfo(track, resolvedTrack);
    }
}
