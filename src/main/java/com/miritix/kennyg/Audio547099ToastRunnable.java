/*
 * Runnable that ends a failed track-info request for Audio547099; pendingTask and pendingItem are
 * left as they are.
 */
package com.miritix.kennyg;

import android.widget.Toast;

final class Audio547099ToastRunnable implements Runnable {
   final Audio547099 activity;

   Audio547099ToastRunnable(Audio547099 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the failure is reported with a toast.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
