// Stand-in for the ad network's loader (outside service): no ads are fetched, the ad container stays empty.
package com.miritix.kennyg;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void init() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
