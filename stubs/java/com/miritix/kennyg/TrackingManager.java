// Stand-in for the analytics SDK's tracking manager (outside service): enabling and disabling do nothing.
package com.miritix.kennyg;

import android.content.Context;

public final class TrackingManager {

    private TrackingManager() {
    }

    public static void enable() {
    }

    public static void disable(Context context) {
    }
}
