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
    public final void onStatusChanged(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the failed stream URL on the activity. All other codes are
        // ignored.
        if (n == -3 || n == -1) {
            activity.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onTrackResolved(final ResolvedTrack listenerStats) {
        activity.showTrackInfo(this.track, listenerStats);
    }
}
