package com.quaririo.masteranburungkenari;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead.
 */
final class Audio284651$19 implements Runnable {
	final Audio284651 this$0;
	
	Audio284651$19(Audio284651 audio284651) {
		this$0 = audio284651;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
