/*
 * Runnable for Audio547088 that ends a failed track-info wait; unlike the other paths, it leaves
 * trackInfoTask and pendingTrackInfoItem untouched.
 */
package com.miritix.kennyg;

import android.widget.Toast;

final class Audio547088ToastRunnable implements Runnable {
    final Audio547088 activity;

    Audio547088ToastRunnable(Audio547088 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up behind the toast.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
