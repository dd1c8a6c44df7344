/*
 * Robolectric tests for AndromoActivity, run through Screen, a subclass built like the app's
 * screens. The tests cover what opening a screen shows (up arrow, toolbar swatch, rate dialog, one
 * delayed ad load), up navigation through the parent class list, and playlist rows: state icon,
 * tap and long press. Screen.parents is static and shared by every Screen instance, so a test that
 * changes it must restore it.
 */
package com.miritix.kennyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** Built like the four screens: controls inflated after super.onCreate, swatch cast to LinearLayout. */
    public static class Screen extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
        /**
         * Static because it must be set before Robolectric builds the activity.
         */
        static String[] parents = new String[0];
        int adLoads;
        final List<Integer> clicked = new ArrayList<>();
        final List<Integer> contextMenus = new ArrayList<>();

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's inflated id; the swatch callback and the first test then find it under
            // R.id.music_controls.
            stub.setInflatedId(ViewStub.NO_ID);
            stub.inflate();
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isParentReachable() {
            // Up is offered only when ThemeChecker reports the MATERIAL theme.
            return new ThemeChecker().isTheme(this, "MATERIAL");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
            ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(backgroundColor);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            // Counted after super, so the test sees only loads that actually ran through the base
            // class.
            adLoads++;
        }

        @Override
        public void onItemClick(int position) {
            clicked.add(position);
        }

        @Override
        public void onCreateItemContextMenu(ContextMenu menu, int position) {
            contextMenus.add(position);
        }
    }

    @Test
    public void openShowsUpSwatchAdOnceAndRatePrompt() {
        // rate conditions met: installed two days ago (1 day needed), remind interval never set
        RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // onToolbarSwatchReady must already have run during setup and painted the controls with
        // the swatch background.
        assertEquals(0xFF1565C0, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.rate_popup_text), shadowOf(rate).getMessage().toString());

        // The ad load is delayed, so nothing has loaded right after setup; running the main looper
        // 5 s ahead fires it exactly once.
        assertEquals(0, screen.adLoads);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, screen.adLoads);
    }

    @Test
    public void upStartsFirstParentThatResolvesElseFinishes() {
        // The first name matches no class and must be skipped; the second is Screen itself.
        Screen.parents = new String[] {"com.miritix.kennyg.NoSuchScreen", Screen.class.getName()};
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Screen.class.getName(), up.getComponent().getClassName());
        // The parent is started with CLEAR_TOP, and the screen stays open instead of finishing.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertFalse(screen.isFinishing());

        // Resets the shared static, which also tests the case with no parent: nothing is started
        // and the screen finishes.
        Screen.parents = new String[0];
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rowsForwardTapAndLongPressAndShowCurrentState() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(
                new AudioItem("a.mp3", TrackType.ASSET, "A", "first"),
                new AudioItem("b.mp3", TrackType.ASSET, "B", null))));
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(screen));
        // The screen serves as context, click listener and context-menu listener, so clicks land
        // in its lists.
        PlaylistAdapter adapter = new PlaylistAdapter(screen, screen, screen, null,
                R.layout.audio_list_row_audio547051);
        recycler.setAdapter(adapter);
        // Row 1 is the current track and is paused.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        adapter.setPlaylist(playlist);
        // Robolectric does not lay out a detached RecyclerView by itself; measure and layout make
        // it create and bind the two rows.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(2, recycler.getChildCount());
        ImageView first = (ImageView) recycler.getChildAt(0).findViewById(R.id.row_state);
        ImageView current = (ImageView) recycler.getChildAt(1).findViewById(R.id.row_state);
        // Only the current row shows a state icon, and a paused state shows the pause drawable.
        assertEquals(View.INVISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(current.getDrawable()).getCreatedFromResId());

        playlist.playbackState = AudioService.PlaybackState.Playing;
        adapter.notifyDataSetChanged();
        // After notifyDataSetChanged, a new measure and layout pass rebinds the rows, so the icon
        // reflects the Playing state.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        current = (ImageView) recycler.getChildAt(1).findViewById(R.id.row_state);
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(current.getDrawable()).getCreatedFromResId());

        recycler.getChildAt(1).performClick();
        recycler.getChildAt(0).performLongClick();
        // A tap reports its position to onItemClick and a long press to onCreateItemContextMenu,
        // each exactly once.
        assertEquals(Arrays.asList(1), screen.clicked);
        assertEquals(Arrays.asList(0), screen.contextMenus);
    }
}
