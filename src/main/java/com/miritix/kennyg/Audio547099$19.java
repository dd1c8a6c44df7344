package com.miritix.kennyg;

import android.widget.Toast;

final class Audio547099$19 implements Runnable {
   final Audio547099 outer;

   Audio547099$19(Audio547099 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the failure is reported with a toast.
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
