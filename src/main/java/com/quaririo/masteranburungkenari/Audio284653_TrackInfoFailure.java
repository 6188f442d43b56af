/*
 * Runnable for a failed lookup: it removes dialog 3 and toasts, leaving the task, pending item and
 * track fields as they were.
 */
package com.quaririo.masteranburungkenari;

import android.widget.Toast;

/**
 * Failure path: removes the progress dialog and shows a long toast instead.
 */
final class Audio284653_TrackInfoFailure implements Runnable {
	final Audio284653 activity;
	
	Audio284653_TrackInfoFailure(Audio284653 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
