/*
 * Exercises screen Audio547088, whose three rows come straight from resource arrays, against the
 * bound AudioService, the AudioCacheService and the local host started in setup. The @Before
 * method registers a 2000 ms asset tone, a 3000 ms second episode and a 60000 ms stream, and opens
 * the screen. It then waits until the service holds the screen's playlist, so every test starts
 * with the list built and already handed over. Tests act through the Screen helper with taps,
 * seek-bar callbacks and long-press groups, and check the service, the cache and the views. @After
 * closes the screen before the support object.
 */
package com.miritix.kennyg;

import static com.miritix.kennyg.ScreenTestSupport.dialogText;
import static com.miritix.kennyg.ScreenTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.miritix.kennyg.ScreenTestSupport.Screen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 088: a fixed list from its arrays (asset, remote file, live stream). */
@RunWith(RobolectricTestRunner.class)
public class Audio547088Test {

    /**
     * Asset folder of row 0, tone_523.mp3, titled C523.
     */
    private static final String FOLDER = "Audio547088/playlist_984841_861315_547088";
    /**
     * Row 1's remote file; the cache keys this row's entries by this URI.
     */
    private static final String EP2 = ScreenTestSupport.HOST + "/media/episode-2.mp3";
    /**
     * Row 2's live stream; its status page is served at /7.html.
     */
    private static final String STREAM = ScreenTestSupport.HOST + "/stream";

    private ScreenTestSupport sys;
    private DataSource asset;
    private Screen<Audio547088> ui;
    private Audio547088 screen;

    @Before
    public void open() throws Exception {
        // serve() runs before any media is registered, so downloads and status lookups can reach
        // the host in every test.
        sys = new ScreenTestSupport().serve();
        asset = sys.asset(FOLDER + "/tone_523.mp3", 2000);
        ScreenTestSupport.media(EP2, 3000);
        // The stream is given 60 000 ms, so it plays without ending during a test.
        ScreenTestSupport.media(STREAM, 60_000);
        ui = sys.open(Audio547088.class);
        screen = ui.activity;
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount()); // built from the arrays at once
        sys.until(() -> sys.player().getPlaylist() != null); // the bound service is handed the list
    }

    @After
    public void close() {
        ui.close();
        sys.close();
    }

    @Test
    public void tapPlaysTheRowThenPauseSeekAndNextReachTheService() {
        assertEquals("C523", text(ui.row(0), R.id.row_title));
        assertEquals(screen.getString(R.string.no_track), ui.text(R.id.track_title));

        // Playing row 0 shows C523 and a total of 0:02, from the 2000 ms length, and the pause
        // button becomes visible.
        ui.play(0);
        assertEquals("C523", ui.text(R.id.track_title));
        assertEquals("0:02", ui.text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        ui.pause();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calling the listener directly with fromUser true avoids touch geometry, so an exact 1500
        // can be checked. 1500 ms shows as 0:01 because only whole seconds are displayed.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true); // the user drags
        assertEquals("0:01", ui.text(R.id.time_current));
        // The drag reaches the service as a seek to 1500.
        sys.until(() -> sys.player().getCurrentPosition() == 1500);

        ui.next();
        // Next loads row 1's remote file, titled Episode Two.
        assertEquals(EP2, sys.player().getCurrentItem().uri);
        assertEquals("Episode Two", ui.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreStoredAndHandedToTheService() {
        ui.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, sys.player().getPlayOrder());

        ui.click(R.id.indicator_repeat);
        // Two repeat taps end on ALL_TRACKS, with the repeating-all-songs toast.
        ui.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, sys.player().getRepeatMode());

        // Both modes are stored as enum names, shuffle first.
        assertEquals(List.of("SHUFFLE", "ALL_TRACKS"), ui.storedModes());
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheChosenRow() {
        ui.play(2);
        // Sharing the playing stream appends its URI to the now-playing text.
        assertEquals("Listening to Loopback Radio " + STREAM, ui.share());

        // Group 4 shares the chosen row instead of the playing one, and for this remote row its
        // URI is appended as well.
        ui.choose(1, 4);
        assertEquals("Listening to Episode Two " + EP2,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamInfoShowsTheStatusPageAndABadStreamIsNotQueriedAgain() {
        ui.choose(2, 6);
        // The info arrives after the pick, so the test waits on the dialog title: row title, blank
        // line, current song.
        sys.until(() -> "Loopback Radio\n\nKenny G - Songbird".equals(dialogText(R.id.title_text)));
        assertEquals("Stream is online\nListeners: 7 (5 unique)\nPeak listeners: 12\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(R.id.description_text));

        // (Robolectric prepares a dialog only when it creates it: the texts are read from the screen now)
        sys.pages.remove("/7.html"); // the status page is gone: -1, recorded as bad
        ui.choose(2, 6);
        // The second lookup has finished once the stream URL is recorded as failed and no item is
        // pending.
        sys.until(() -> STREAM.equals(screen.lastFailedUrl) && screen.pendingTrackInfoItem == null);
        // With the page gone, only the row title is filled and the status text is empty.
        assertEquals("Loopback Radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);

        // Counts status-page requests so far; clearing trackInfoTitle lets the next fill be
        // detected.
        long queries = sys.requests("/7.html");
        screen.trackInfoTitle = null;
        ui.choose(2, 6);
        // The stream is known as failed, so no lookup task is created.
        assertNull(screen.trackInfoTask); // shown at once, no lookup started
        sys.until(() -> "Loopback Radio".equals(screen.trackInfoTitle));
        // The request count for the status page has not moved.
        assertEquals(queries, sys.requests("/7.html"));
    }

    @Test
    public void assetInfoShowsItsTagsAndUnreadableTagsToast() {
        // Gives the asset tags to read.
        ScreenTestSupport.tags(asset, "Kenny G", "Duotones", "1986");
        ui.choose(0, 6);
        sys.until(() -> "Kenny G".equals(dialogText(R.id.artist_text)));
        assertEquals("C523", dialogText(R.id.title_text));
        assertEquals("Duotones", dialogText(R.id.album_text));
        assertEquals("1986", dialogText(R.id.year_text));
        assertEquals("A two-second tone at 523 Hz", dialogText(R.id.description_text));
        // The pending item is cleared once the dialog is filled.
        assertNull(screen.pendingTrackInfoItem);

        // The asset itself now fails to give tags, which leads to the toast.
        ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException("not audio"));
        ui.choose(0, 6);
        sys.until(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getDialogById(3)); // the progress dialog is removed
    }

    @Test
    public void notificationSoundIsSetWithThePermissionGranted() throws Exception {
        // notificationSound sets row 0's file as the notification sound and returns the copy it
        // made under that name.
        File sound = sys.notificationSound(ui, 0, "tone_523.mp3");
        // The copy holds exactly the bytes of the asset file in the app sources.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/tone_523.mp3").toPath()),
                Files.readAllBytes(sound.toPath()));
    }

    @Test
    public void downloadCachesTheRemoteFileAndPlayingItIsSyncedToTheCache() throws Exception {
        AudioCacheService cache = sys.service(AudioCacheService.class);
        // Group 12 only downloads; nothing is played.
        ui.choose(1, 12);
        sys.until(() -> cache.isCached(EP2));
        // The cached file holds the served bytes exactly.
        assertArrayEquals(Files.readAllBytes(ScreenTestSupport.MEDIA.resolve("episode-2.mp3")),
                Files.readAllBytes(new File(cache.getFilePath(EP2)).toPath()));

        ui.play(1);
        // the cache sync after the state change marks the playing item
        sys.until(() -> cache.getItem(EP2).status == CacheItem.CacheItemStatus.STREAMING);

        // The path is read before the delete, because the entry is gone afterwards.
        File file = new File(cache.getFilePath(EP2));
        // Group 19 removes both the file and the cache entry.
        ui.choose(1, 19);
        sys.until(() -> !file.exists() && !cache.isCached(EP2));
    }

    @Test
    public void cancellingAQueuedDownloadLeavesTheFileUncached() {
        AudioCacheService cache = sys.service(AudioCacheService.class);
        ui.choose(1, 12);
        // Taking the FileDownloader start intent off the shadow application's queue holds the
        // download back, so the cancel below comes first.
        Intent download = shadowOf(sys.app).getNextStartedService(); // still waiting in the downloader's queue
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        ui.choose(1, 13);
        sys.deliver();
        // The held intent is run by hand after the cancel, with start id 99.
        sys.service(FileDownloader.class).onStartCommand(download, 0, 99);
        sys.until(() -> cache.getItem(EP2).status == CacheItem.CacheItemStatus.CANCELLED);
        assertFalse(cache.isCached(EP2));
        // No request for the file ever reached the host.
        assertEquals(0, sys.requests("/media/episode-2.mp3"));
    }

    @Test
    public void contextEntriesPlayPauseRestartResumeAndStopTheRow() {
        AudioService player = sys.player();
        AudioCacheService cache = sys.service(AudioCacheService.class);
        // Group 14 plays row 1 and group 16 pauses it.
        ui.choose(1, 14);
        sys.until(player::isPlaying);
        ui.choose(1, 16);
        sys.until(player::isPaused);
        // Seeks the service directly, so row 1 sits at 1200 before it is restarted.
        player.seekTo(1200);
        sys.until(() -> player.getCurrentPosition() == 1200);
        // The remote row's value is keyed by its full URI; the asset row's by its bare file name.
        cache.setItemValue(EP2, 1200); // stored positions
        cache.setItemValue("tone_523.mp3", 900);

        // Group 18 on the current row rewinds the player and zeroes its stored value.
        ui.choose(1, 18);
        sys.until(() -> player.getCurrentPosition() == 0);
        assertEquals(0, cache.getItem(EP2).value);
        ui.choose(0, 18); // not the current row: only its stored position is reset
        assertEquals(0, cache.getItem("tone_523.mp3").value);
        // Resetting another row leaves the player paused.
        assertTrue(player.isPaused());

        // Group 15 resumes and group 17 stops.
        ui.choose(1, 15);
        sys.until(player::isPlaying);
        ui.choose(1, 17);
        sys.until(player::isStopped);
    }

    @Test
    public void reopeningScrollsToTheRowSavedOnPauseWithControlsInTheToolbarColours() {
        // The control bar's background is the primary colour, and its title text is white.
        assertEquals(screen.getColor(R.color.primary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());

        // Row 2's height is used as the list height, so exactly one row fits.
        int height = ui.row(2).getHeight(); // a list one row high
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(2);
        // With one row visible, scrolling to row 2 makes it the first whole row.
        assertEquals(2, firstRowShown(screen, height));
        ui.close(); // paused: the row is saved
        // reopened and first laid out one row high
        ui = sys.new Screen<>(Robolectric.buildActivity(Audio547088.class).create().start().postCreate(null).resume());
        assertEquals(2, firstRowShown(ui.activity, height));
    }

    /**
     * Lays the list out at 1080 px wide and the given height, both EXACTLY, so the result depends
     * only on the scroll state. Returns -1 when no row is fully shown.
     */
    private static int firstRowShown(Audio547088 screen, int height) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceTheServiceHasTheList() {
        ui.close();
        // AutoPlayTrack 1 starts row 1, whose URI is EP2, once the service has the screen's list.
        Intent intent = new Intent(sys.app, Audio547088.class).putExtra("AutoPlayTrack", 1);
        ui = sys.new Screen<>(Robolectric.buildActivity(Audio547088.class, intent).setup());
        sys.until(() -> sys.player().isPlaying());
        assertEquals(EP2, sys.player().getCurrentItem().uri);
    }

    @Test
    public void prevAndNextOnlyMoveTheHighlightWhileTheServiceIsOnAnotherList() {
        // The same tracks as the screen, built from its arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(sys.app).fromResources(sys.app,
                R.array.Audio547088_track_files, R.array.Audio547088_track_titles,
                R.array.Audio547088_track_descriptions, R.array.Audio547088_track_types);
        // A different storageFolder is enough for the service's list to count as another list.
        builder.storageFolder = "another/list";
        Playlist other = builder.build();
        sys.player().setPlaylist(other);

        ui.click(R.id.next);
        ui.click(R.id.next);
        // Two nexts move the highlight to row 1.
        assertEquals(View.VISIBLE, ui.row(1).findViewById(R.id.row_state).getVisibility());
        ui.click(R.id.prev);
        // Prev moves it back to row 0.
        assertEquals(View.VISIBLE, ui.row(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, ui.row(1).findViewById(R.id.row_state).getVisibility());
        assertEquals(0, sys.deliver()); // nothing for the service
        assertSame(other, sys.player().getPlaylist());
        // The service keeps the other list and stays stopped.
        assertTrue(sys.player().isStopped());
    }

    @Test
    public void serviceErrorShowsAsTheTitle() {
        // Every prepare of the stream URL throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        ui.row(2).performClick();
        // The error shows as the unable-to-play text filled in with the row's title.
        sys.until(() -> screen.getString(R.string.unable_to_play, "Loopback Radio").equals(ui.text(R.id.track_title)));
    }

    @Test
    public void menuStopsTheServiceAndChecksTheChosenModes() {
        ui.play(0);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast()); // as written
        shadowOf(screen).clickMenuItem(R.id.stop);
        // The menu's stop reaches the service.
        sys.until(() -> sys.player().isStopped());

        // Picking repeat-single and shuffle-on through the menu checks both items once the menu is
        // rebuilt.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        screen.invalidateOptionsMenu();
        sys.until(() -> true);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void contextMenuOffersTheActionsItsHandlersTake() {
        // groups lists the menu group ids a row's long-press menu offers; these checks are
        // subsets.
        List<Integer> asset = ui.groups(0);
        assertFalse(asset.contains(11) || asset.contains(12)); // only remote files are downloaded
        assertTrue(asset.containsAll(List.of(6, 2, 3, 4, 13, 14, 18, 19)));
        assertFalse(asset.contains(15) || asset.contains(16) || asset.contains(17));
        // The remote row offers both download groups.
        assertTrue(ui.groups(1).containsAll(List.of(11, 12)));
        assertFalse(ui.groups(2).contains(11)); // the live stream

        ui.play(0);
        ui.pause();
        List<Integer> paused = ui.groups(0);
        assertTrue(paused.containsAll(List.of(15, 16, 17)));
        assertFalse(paused.contains(14)); // Resume replaces Play on the paused track
    }
}
