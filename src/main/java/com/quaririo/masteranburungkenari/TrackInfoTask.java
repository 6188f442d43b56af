/*
 * Adds an optional failure callback to AsyncTask with an untyped Object result; Callbacks is how a
 * finished lookup reports a track's tags.
 */
package com.quaririo.masteranburungkenari;

import android.os.AsyncTask;

/**
 * Base of the background lookups behind the track-info dialog. The screens keep the running
 * lookup in a field of this type and cancel or replace it. Results and failures are delivered on
 * the main thread; a cancelled lookup delivers nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {

    /** Tags of a track; a missing tag is null. */
    interface Callbacks {
        void onTrackInfoLoaded(String title, String album, String artist, String year);
    }

    private Runnable failureCallback;

    /** Runs on the main thread when the lookup fails. */
    void setFailureCallback(Runnable failureCallback) {
        this.failureCallback = failureCallback;
    }

    /**
     * Runs the callback given to setFailureCallback; with none set, a failure is silent.
     */
    protected void onFailed() {
        if (failureCallback != null) {
            failureCallback.run();
        }
    }
}
