/*
 * Runnable for Audio547051 that ends a track-info request which produced nothing; unlike the other
 * paths, it leaves pendingTask and pendingItem as they are.
 */
package com.miritix.kennyg;

import android.widget.Toast;

final class Audio547051ToastRunnable implements Runnable {

	final Audio547051 activity;

	Audio547051ToastRunnable(Audio547051 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Removes the spinner dialog and reports the failure only through a long toast.
		activity.removeDialog(Audio547051.DLG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
