/*
 * Opens every launcher activity of the app under Robolectric for a manual look, using
 * ScreenTestSupport. First it registers each file of the media folder and the stream URL with a
 * fixed 60 s duration. For each screen it registers the screen's asset tracks, builds the activity
 * and waits for podcast rows to expand. It then saves a screenshot, prints title, rows and
 * now-playing text, and tears the activity down before the next.
 */
package com.miritix.kennyg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric (not a test: the name keeps it out of Surefire's default includes).
 * With the media server running (java stubs/server/MediaServer.java), from the repository root:
 * mvn -B -q test -Dtest=AppRunner -Dsurefire.failIfNoSpecifiedTests=false
 * Opens every launcher activity of the manifest, prints its title, rows and now-playing text, and writes
 * a screenshot to target/screenshots/&lt;Activity&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    /** Nominal duration the media system reports for every source (ms). */
    private static final int DURATION = 60_000;

    @Test
    public void run() throws Exception {
        ScreenTestSupport sys = new ScreenTestSupport(); // the system's part; the media server is the outside one
        // Every file in the media folder becomes a source under HOST + "/media/<name>", all with
        // the same duration.
        for (File f : ScreenTestSupport.MEDIA.toFile().listFiles()) {
            ScreenTestSupport.media(ScreenTestSupport.HOST + "/media/" + f.getName(), DURATION);
        }
        ScreenTestSupport.media(ScreenTestSupport.HOST + "/stream", DURATION);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(sys.app.getPackageName());
        for (ResolveInfo info : sys.app.getPackageManager().queryIntentActivities(main, 0)) {
            String name = info.activityInfo.name;
            // The simple class name also names the screen's asset folder and its resource arrays.
            // Throwable is caught so that one failing screen does not stop the others.
            try {
                open(sys, Class.forName(name).asSubclass(Activity.class), name.substring(name.lastIndexOf('.') + 1));
            } catch (Throwable e) {
                System.out.println(name + ": not started: " + e);
            }
        }
    }

    private static void open(ScreenTestSupport sys, Class<? extends Activity> cls, String name) throws Exception {
        // Assets are laid out as <screen>/<folder>/<track>, and each track is registered before
        // the activity starts playing it.
        for (String dir : sys.app.getAssets().list(name)) { // the screen's asset tracks
            for (String track : sys.app.getAssets().list(name + "/" + dir)) {
                sys.asset(name + "/" + dir + "/" + track, DURATION);
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
        Activity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The count of configured files; once the adapter's count differs from it, the podcast
        // feed has been expanded.
        int fixed = array(screen, name + "_track_files").size();
        if (array(screen, name + "_track_types").contains("podcast")) {
            try { // the podcast row expands into the feed's episodes
                sys.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() != fixed);
            } catch (AssertionError e) {
                System.out.println(name + ": podcast feed not expanded in 10 s (is the media server running?)");
            }
        }
        sys.until(() -> true);
        View decor = screen.getWindow().getDecorView();
        // Sized from the decor view, which setup has already laid out.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target/screenshots/" + name + ".png");
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<CharSequence> rows = new ArrayList<>();
        // Only rows laid out as child views are listed, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        System.out.println(name + ": title \"" + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle() + "\"\n  rows "
                + rows + "\n  now playing \"" + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "\"\n  screenshot " + png.getAbsolutePath());
        // Pausing, stopping and destroying releases the screen before the next one is opened.
        controller.pause().stop().destroy();
    }

    private static List<String> array(Activity screen, String name) {
        // Looks the array up by name at run time, since names such as <screen>_track_files depend
        // on the screen.
        return Arrays.asList(screen.getResources().getStringArray(
                screen.getResources().getIdentifier(name, "array", screen.getPackageName())));
    }
}
