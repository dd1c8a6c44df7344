/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.miritix.kennyg;

import android.widget.Toast;

final class Audio547092ToastRunnable implements Runnable {
	final Audio547092 activity;

	Audio547092ToastRunnable(final Audio547092 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
