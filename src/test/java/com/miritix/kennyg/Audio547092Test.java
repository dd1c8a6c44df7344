/*
 * Covers screen Audio547092, whose list is loaded and saved through Audio547092_PlaylistManager
 * and holds four rows: an asset, a stream and the two episodes of a podcast feed. Setup serves the
 * local host, registers the 2000 ms asset, the 60000 ms stream and the 3000 ms first episode, and
 * opens the screen. It then waits until the adapter has four rows and the service has a playlist,
 * because both appear only after loading. Tests then drive playback, the seek bar, the menus,
 * track info, downloads and saving. Some tests put another list on the service to check that the
 * screen then stops steering it.
 */
package com.miritix.kennyg;

import static com.miritix.kennyg.ScreenTestSupport.dialogText;
import static com.miritix.kennyg.ScreenTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.miritix.kennyg.ScreenTestSupport.Screen;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 092: an expandable list (asset, stream, podcast feed) opened through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio547092Test {

    /**
     * Asset folder of row 0, tone_659.mp3, titled E659.
     */
    private static final String FOLDER = "Audio547092/playlist_984841_861315_547092";
    /**
     * Row 1's live stream, titled Loopback Radio.
     */
    private static final String STREAM = ScreenTestSupport.HOST + "/stream";
    /**
     * The first feed episode, row 2; row 3's episode 2 is never registered as media.
     */
    private static final String EP1 = ScreenTestSupport.HOST + "/media/episode-1.mp3";

    private ScreenTestSupport sys;
    private DataSource asset;
    private Screen<Audio547092> ui;
    private Audio547092 screen;

    @Before
    public void open() throws Exception {
        sys = new ScreenTestSupport().serve();
        asset = sys.asset(FOLDER + "/tone_659.mp3", 2000);
        ScreenTestSupport.media(STREAM, 60_000);
        ScreenTestSupport.media(EP1, 3000);
        ui = sys.open(Audio547092.class);
        screen = ui.activity;
        RecyclerView list = screen.findViewById(R.id.recycler);
        // LOAD finds no saved list, so the screen has the feed expanded; the service is handed the result
        sys.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && sys.player().getPlaylist() != null);
    }

    @After
    public void close() {
        ui.close();
        sys.close();
    }

    @Test
    public void tapPlaysTheRowThenPauseAndNextReachTheService() {
        assertEquals(EP1, sys.player().getPlaylist().getItemUri(2)); // podcast row replaced by its episodes
        // Row 2 carries the episode's title.
        assertEquals("Episode 1", text(ui.row(2), R.id.row_title));
        // The loaded list is written to the app's files folder as Audio547092_playlist.json.
        sys.until(() -> new File(screen.getFilesDir(), "Audio547092_playlist.json").exists());

        // Playing row 0 shows E659, and the pause button becomes visible.
        ui.play(0);
        assertEquals("E659", ui.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        ui.pause();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        ui.next();
        // Next moves the service to the stream.
        assertEquals(STREAM, sys.player().getCurrentItem().uri);
        assertEquals("Loopback Radio", ui.text(R.id.track_title));

        ui.click(R.id.prev);
        // Prev goes back to the asset and keeps playing.
        sys.until(() -> sys.player().isPlaying() && "E659".equals(ui.text(R.id.track_title)));
    }

    @Test
    public void withAnotherListOnTheServicePrevNextAndTheSeekBarOnlyMoveTheScreen() {
        // Before the service is taken over, a drag on the paused track reaches the service as a
        // seek to 1500.
        ui.play(0);
        ui.pause();
        drag(1500);
        sys.until(() -> sys.player().getCurrentPosition() == 1500);
        assertEquals("0:01", ui.text(R.id.time_current));

        // A list built from another screen's arrays, in its own folder.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(screen).fromResources(screen,
                R.array.Audio547051_track_files, R.array.Audio547051_track_titles,
                R.array.Audio547051_track_descriptions, R.array.Audio547051_track_types);
        other.storageFolder = "Audio547051/other";
        sys.player().setPlaylist(other.build()); // another screen took the service
        ui.click(R.id.next);
        // The next tap sends nothing to the service.
        assertEquals(0, sys.deliver());
        assertEquals(View.VISIBLE, ui.row(1).findViewById(R.id.row_state).getVisibility()); // highlighted row moved
        // The drag still updates the label to 0:02.
        drag(2000);
        assertEquals("0:02", ui.text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idle();
        // After the main looper has run, the service is still at 1500, so the drag was not sent.
        assertEquals(1500, sys.player().getCurrentPosition());
    }

    /** The user drags the seek bar to ms. */
    private void drag(int ms) {
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, which skips touch geometry and gives an
        // exact value.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
    }

    @Test
    public void reopenedWithAutoPlayTrackPlaysItOnceTheListArrives() {
        ui.close();
        ui = sys.new Screen<>(Robolectric.buildActivity(Audio547092.class,
                new Intent(sys.app, Audio547092.class).putExtra("AutoPlayTrack", 1)).setup());
        screen = ui.activity;
        // Prev before the list has loaded answers with the no-playlist toast.
        ui.click(R.id.prev); // the list is still loading
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // Once the list arrives, the saved extra starts row 1, the stream.
        sys.until(() -> sys.player().isPlaying());
        assertEquals(STREAM, sys.player().getCurrentItem().uri);
    }

    @Test
    public void listIsSavedOnStopReloadedOnRestartAndReopensAtTheSavedRow() throws Exception {
        // The control bar's background is the primary colour.
        assertEquals(screen.getColor(R.color.primary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        File saved = new File(screen.getFilesDir(), "Audio547092_playlist.json");
        // True once the file exists and the manager reports SAVED.
        BooleanSupplier written = () -> saved.exists() && Audio547092_PlaylistManager.getStatus(screen) == PlaylistStatus.SAVED;
        sys.until(written);
        // Deleting the file and then pausing and stopping the screen writes it again, so the list
        // is saved on stop.
        assertTrue(saved.delete());
        ui.controller.pause().stop();
        sys.until(written);
        // Renames Episode 2 inside the file, so a reload from the file can be told apart from the
        // feed.
        Files.writeString(saved.toPath(), Files.readString(saved.toPath()).replace("\"Episode 2\"", "\"Episode 2b\""));
        ui.controller.restart().resume(); // SAVED: reloaded from the file
        // Row 3 shows the edited title, so the restart read the file.
        sys.until(() -> "Episode 2b".equals(text(ui.row(3), R.id.row_title)));

        screen.<RecyclerView>findViewById(R.id.recycler).scrollToPosition(3); // the user scrolls to the end
        // Scrolled to the end, row 2 is the first row shown whole.
        assertEquals(2, firstRow());
        ui.close();
        ui = sys.open(Audio547092.class);
        screen = ui.activity;
        sys.until(() -> screen.<RecyclerView>findViewById(R.id.recycler).getChildCount() > 0);
        // The reopened screen comes back at row 2.
        assertEquals(2, firstRow());
        // Across all of this the feed was fetched only once.
        assertEquals(1, sys.requests("/feed.xml"));
    }

    /** The first row the list shows whole, as the screen lays it out. */
    private int firstRow() {
        // Runs the main looper's pending work, so layout is done before reading. Returns -1 when
        // no row is fully shown.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.recycler);
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    @Test
    public void anUnplayableTrackShowsTheServiceErrorAsTitle() {
        ui.row(3).performClick(); // no media for episode 2
        // Episode 2 has no registered media, so the service's error shows as the unable-to-play
        // title.
        sys.until(() -> screen.getString(R.string.unable_to_play, "Episode 2").equals(ui.text(R.id.track_title)));
    }

    @Test
    public void menuRefreshesWithASpinnerGoesToCurrentTrackAndStops() {
        MenuItem refresh = screen.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // While the refresh runs, the menu item carries an action view.
        assertNotNull(refresh.getActionView());
        // The action view is removed once the refresh ends.
        sys.until(() -> refresh.getActionView() == null);
        // The refresh fetched the feed a second time.
        assertEquals(2, sys.requests("/feed.xml"));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        ui.play(0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        // The menu's stop reaches the service.
        sys.until(() -> sys.player().isStopped());
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreStoredAndHandedToTheService() {
        ui.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, sys.player().getPlayOrder());

        // One repeat tap gives ONE_TRACK.
        ui.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, sys.player().getRepeatMode());

        // Both modes are stored as enum names, shuffle first.
        assertEquals(List.of("SHUFFLE", "ONE_TRACK"), ui.storedModes());

        // After the menu is rebuilt and the looper has run, its checked items follow the stored
        // modes.
        screen.supportInvalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = screen.<Toolbar>findViewById(R.id.toolbar).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void shareSendsTheNowPlayingTextAndTheStreamUri() {
        ui.play(1);
        // Sharing the playing stream appends its URI to the now-playing text.
        assertEquals("Listening to Loopback Radio " + STREAM, ui.share());
    }

    @Test
    public void streamInfoShowsTheStatusPageAndABadStreamIsNotQueriedAgain() {
        ui.choose(1, 6);
        // The info arrives after the pick, so the test waits on the dialog title: row title, blank
        // line, current song.
        sys.until(() -> ("Loopback Radio\n\nKenny G - Songbird").equals(dialogText(R.id.title_text)));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (5 unique)\n"));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertEquals("A live stream", dialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it, so the next rounds are read from
        // the texts the screen fills the dialog with.
        sys.pages.remove("/7.html"); // the stream's status page is gone: -1, recorded as bad
        ui.choose(1, 6);
        // The second lookup has finished once the stream URL is recorded as failed and the title
        // is filled.
        sys.until(() -> STREAM.equals(screen.lastFailedUrl) && "Loopback Radio".equals(screen.trackInfoTitle));
        // Only the row title is set, and the status text is empty.
        assertEquals("", screen.trackInfoShoutcast);

        // Counts status-page requests so far; clearing trackInfoTitle lets the next fill be
        // detected.
        long queries = sys.requests("/7.html");
        screen.trackInfoTitle = null;
        ui.choose(1, 6);
        // The stream is known as failed, so no lookup task is created.
        assertNull(screen.metadataTask); // no lookup started
        sys.until(() -> "Loopback Radio".equals(screen.trackInfoTitle));
        // The request count for the status page has not moved.
        assertEquals(queries, sys.requests("/7.html"));
    }

    @Test
    public void assetInfoShowsItsTagsAndUnreadableTagsToast() {
        // Gives the asset tags to read.
        ScreenTestSupport.tags(asset, "Kenny G", "Breathless", "1992");
        ui.choose(0, 6);
        sys.until(() -> "Kenny G".equals(dialogText(R.id.artist_text)));
        assertEquals("E659", dialogText(R.id.title_text));
        assertEquals("Breathless", dialogText(R.id.album_text));
        assertEquals("1992", dialogText(R.id.year_text));
        // A file track gets no status text.
        assertNull(dialogText(R.id.shoutcast_text));

        // The asset itself now fails to give tags, which leads to the toast.
        ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException("not audio"));
        ui.choose(0, 6);
        sys.until(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationSoundIsSetWithThePermissionGranted() throws Exception {
        // notificationSound sets row 0's file as the notification sound and returns the copy it
        // made.
        File sound = sys.notificationSound(ui, 0, "tone_659.mp3");
        // The copy holds exactly the bytes of the asset file in the app sources.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/tone_659.mp3").toPath()),
                Files.readAllBytes(sound.toPath()));
    }

    @Test
    public void downloadAndPlayCachesTheEpisodeThenPlaysIt() throws Exception {
        AudioCacheService cache = sys.service(AudioCacheService.class);
        // Group 11 on the episode row downloads it and then plays it.
        ui.choose(2, 11);
        sys.until(() -> cache.isCached(EP1) && sys.player().isPlaying());
        // The cached file holds the served bytes exactly.
        assertArrayEquals(Files.readAllBytes(ScreenTestSupport.MEDIA.resolve("episode-1.mp3")),
                Files.readAllBytes(new File(cache.getFilePath(EP1)).toPath()));
        assertEquals(EP1, sys.player().getCurrentItem().uri);
        sys.until(() -> "Episode 1".equals(ui.text(R.id.track_title)));
        // the cache sync after the state change marks the playing item
        sys.until(() -> cache.getItem(EP1).status == CacheItem.CacheItemStatus.STREAMING);

        // The path is read before the delete, because the entry is gone afterwards.
        File file = new File(cache.getFilePath(EP1));
        // Group 19 drops the cache entry and removes the file.
        ui.choose(2, 19);
        sys.until(() -> !cache.isCached(EP1));
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsADownloadTheDownloaderHasNotReached() {
        AudioCacheService cache = sys.service(AudioCacheService.class);
        // Row 3's episode URI, which is the cache key for that row.
        String ep2 = ScreenTestSupport.HOST + "/media/episode-2.mp3";
        ui.choose(3, 12);
        // Taking the FileDownloader start intent off the shadow application's queue holds the
        // download back, so the cancel below comes first.
        Intent download = shadowOf(sys.app).getNextStartedService(); // still waiting in the downloader's queue
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        ui.choose(3, 13);
        sys.deliver();
        // The held intent is run by hand after the cancel, with start id 100.
        sys.service(FileDownloader.class).onStartCommand(download, 0, 100);
        sys.until(() -> cache.getItem(ep2).status == CacheItem.CacheItemStatus.CANCELLED);
        assertFalse(cache.isCached(ep2));
        // No request for the file ever reached the host.
        assertEquals(0, sys.requests("/media/episode-2.mp3"));
    }

    @Test
    public void contextEntriesPlayPauseResumeRestartAndStopTheRow() {
        AudioCacheService cache = sys.service(AudioCacheService.class);
        String uri = sys.player().getPlaylist().getItemUri(0);
        // Gives row 0, keyed by the URI the service's playlist holds, a stored value of 1234.
        cache.setItemValue(uri, 1234); // a stored position
        // Group 14 plays the row and group 16 pauses it.
        ui.choose(0, 14);
        sys.until(() -> sys.player().isPlaying());
        ui.choose(0, 16);
        sys.until(() -> sys.player().isPaused());
        // Moves the paused track to 1500, so the restart has something to undo.
        drag(1500);
        sys.until(() -> sys.player().getCurrentPosition() == 1500);
        // Group 18 rewinds the player to 0 and resets the stored value to 0.
        ui.choose(0, 18);
        sys.until(() -> sys.player().getCurrentPosition() == 0);
        assertEquals(0, cache.getItem(uri).value);
        // Group 15 resumes and group 17 stops.
        ui.choose(0, 15);
        sys.until(() -> sys.player().isPlaying());
        ui.choose(0, 17);
        sys.until(() -> sys.player().isStopped());
    }

    @Test
    public void contextMenuOffersTheActionsItsHandlersTake() {
        // groups lists the menu group ids a row's long-press menu offers; these checks are
        // subsets.
        List<Integer> asset = ui.groups(0);
        assertFalse(asset.contains(11) || asset.contains(12)); // only remote files are downloaded
        assertTrue(asset.containsAll(List.of(6, 2, 3, 4, 13, 14, 18, 19)));
        assertFalse(asset.contains(15) || asset.contains(16) || asset.contains(17));
        assertFalse(ui.groups(1).contains(11)); // the live stream
        // The episode row offers both download groups.
        assertTrue(ui.groups(2).containsAll(List.of(11, 12)));

        ui.play(0);
        ui.pause();
        List<Integer> paused = ui.groups(0);
        assertTrue(paused.containsAll(List.of(15, 16, 17)));
        assertFalse(paused.contains(14)); // Resume replaces Play on the paused track
    }
}
