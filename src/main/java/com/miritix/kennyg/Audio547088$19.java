package com.miritix.kennyg;

import android.widget.Toast;

final class Audio547088$19 implements Runnable {
    final com.miritix.kennyg.Audio547088 this$0;

    Audio547088$19(com.miritix.kennyg.Audio547088 audio547088) {
        super();
        this$0 = audio547088;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first so it does not stay up behind the toast; 1 is
        // Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
