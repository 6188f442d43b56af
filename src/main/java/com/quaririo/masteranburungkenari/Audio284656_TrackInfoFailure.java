/*
 * Runnable for a failed lookup: removes DIALOG_PROGRESS and shows a long toast; the task, pending
 * item and fields stay as they were.
 */
package com.quaririo.masteranburungkenari;

import android.widget.Toast;

final class Audio284656_TrackInfoFailure implements Runnable
{
    final Audio284656 activity;

    Audio284656_TrackInfoFailure(Audio284656 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio284656.DIALOG_PROGRESS);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
