package com.quaririo.masteranburungkenari;

final class Audio284656$16 implements MetadataLoadTask.LoadCallback
{
    final Audio284656 activity;
    final AudioItem track;

    Audio284656$16(Audio284656 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned HTML on the activity. All other codes are
        // ignored.
        if (n == -3 || n == -1) {
            activity.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onLoaded(final ListenerStats listenerStats) {
        activity.showTrackInfo(this.track, listenerStats);
    }
}
