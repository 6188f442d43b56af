/*
 * Runnable for a failed lookup: it only removes the GET_TRACK_INFO_DIALOG progress dialog and
 * toasts, leaving the task, pending item and trackInfo fields unchanged.
 */
package com.quaririo.masteranburungkenari;

import android.widget.Toast;

/**
 * Failure path: removes the progress dialog and shows a long toast instead.
 */
final class Audio284651_TrackInfoFailure implements Runnable {
	final Audio284651 activity;
	
	Audio284651_TrackInfoFailure(Audio284651 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio284651.GET_TRACK_INFO_DIALOG);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
