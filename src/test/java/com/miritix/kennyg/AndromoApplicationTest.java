/*
 * Robolectric tests for the application and AspectRatioImageView. The first checks the launch
 * counter and install date that AndromoApplication keeps in the rate preferences file across
 * restarts. The second checks how the view caps its width by an ancestor with a given id and sets
 * its height from the drawable's aspect.
 */
package com.miritix.kennyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    private SharedPreferences rate() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0);
    }

    @Test
    public void startCountsLaunchAndKeepsInstallDate() {
        // Robolectric has already run the application's onCreate before the test, so this reads
        // the state of the first launch.
        AndromoApplication app = (AndromoApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AndromoApplication.getAppContext());
        long installed = rate().getLong("android_rate_install_date", 0L);
        assertTrue(installed > 0L);
        assertEquals(1, rate().getInt("android_rate_launch_times", 0));

        // A second start must add one launch but keep the first install date.
        app.onCreate(); // a second start
        assertEquals(installed, rate().getLong("android_rate_install_date", 0L));
        assertEquals(2, rate().getInt("android_rate_launch_times", 0));
    }

    @Test
    public void aspectRatioImageViewKeepsAspectWithinParentCap() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The parent carries the content id and a 400-wide layout, so it serves as the ancestor
        // the view measures against.
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "width|height")
                .addAttribute(R.attr.parentViewId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        parent.addView(view);
        // A 100×50 bitmap gives the 2:1 width-to-height aspect used for the height.
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));

        int atMost = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(atMost, atMost);
        // capped to half the parent's 400 wide, then scaled at the drawable's 2:1
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // no ancestor up to the window carries the id: the spec's limits stay
        AspectRatioImageView loose = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "width|height")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build());
        loose.setImageDrawable(view.getDrawable());
        activity.setContentView(loose);
        loose.measure(atMost, atMost);
        // Without the cap the AT_MOST limit of 1000 sets the width, and 2:1 gives height 500.
        assertEquals(1000, loose.getMeasuredWidth());
        assertEquals(500, loose.getMeasuredHeight());
    }
}
