package com.quaririo.masteranburungkenari;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead.
 */
final class Audio284653_TrackInfoFailure implements Runnable {
	final Audio284653 this$0;
	
	Audio284653_TrackInfoFailure(Audio284653 audio284653) {
		this$0 = audio284653;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
