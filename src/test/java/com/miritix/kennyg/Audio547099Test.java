/*
 * Drives the Audio547099 screen under Robolectric against the host that ScreenTestSupport serves,
 * with three kinds of row: a bundled asset, a live stream and a podcast feed that expands into two
 * episodes. setUp registers the asset and media, then opens the screen and waits until the four
 * rows are in the adapter and the playlist has reached the player service. Each test then acts
 * through rows, context entries, menu items and the control bar. It checks the outcome through
 * sys.player(), AudioCacheService, toasts, dialogs and the saved playlist file; tearDown closes
 * the screen before sys.
 */
package com.miritix.kennyg;

import static com.miritix.kennyg.ScreenTestSupport.dialogText;
import static com.miritix.kennyg.ScreenTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.miritix.kennyg.ScreenTestSupport.Screen;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 099: asset, stream and podcast rows; the list comes through Audio547099_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio547099Test {

    /**
     * The asset folder of the playlist; tone_784.mp3 under it is read as a DataSource in setUp and
     * straight from src/main/assets in the notification sound test.
     */
    private static final String FOLDER = "Audio547099/playlist_984841_861315_547099";
    /**
     * STREAM and EP1 get media registrations in setUp; EP2 gets none, and the unplayable-episode
     * test relies on that.
     */
    private static final String STREAM = ScreenTestSupport.HOST + "/stream";
    private static final String EP1 = ScreenTestSupport.HOST + "/media/episode-1.mp3";
    private static final String EP2 = ScreenTestSupport.HOST + "/media/episode-2.mp3";

    private ScreenTestSupport sys;
    private DataSource asset;
    /**
     * Set by open(); tests that rebuild the screen must reassign both ui and screen, as open()
     * does.
     */
    private Screen<Audio547099> ui;
    private Audio547099 screen;

    @Before
    public void setUp() throws Exception {
        sys = new ScreenTestSupport().serve();
        // The asset's DataSource is kept so a test can attach tags to it before asking for track
        // info.
        asset = sys.asset(FOLDER + "/tone_784.mp3", 2000);
        ScreenTestSupport.media(STREAM, 60_000);
        ScreenTestSupport.media(EP1, 3000);
        open();
    }

    @After
    public void tearDown() {
        // Closed in reverse order of opening: the screen first, then sys.
        ui.close();
        sys.close();
    }

    /** Opens the screen until its list (the podcast row expanded into two episodes) reaches the service. */
    private void open() {
        ui = sys.open(Audio547099.class);
        screen = ui.activity;
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Four rows are the asset, the stream and the two episodes of the podcast row; the
        // getPlaylist() check also waits for the service step, so a test never starts while only
        // the adapter is ready.
        sys.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && sys.player().getPlaylist() != null);
    }

    /** Lays the list out that high; the first row shown whole. */
    private int topRow(int height) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // An exact 1080-wide layout of the given height gives
        // findFirstCompletelyVisibleItemPosition real bounds; with height 2 * rowHeight after
        // scrolling to row 2, rows 2 and 3 fill it and the result is 2.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return screen.layoutManager.findFirstCompletelyVisibleItemPosition();
    }

    /** The row showing the list's state icon (the list's current track). */
    private int highlighted() {
        // The loop has no end condition, so it may only be called once some row shows the state
        // icon.
        for (int i = 0; ; i++) {
            if (ui.row(i).findViewById(R.id.row_state).getVisibility() == View.VISIBLE) {
                return i;
            }
        }
    }

    private Menu toolbarMenu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void openExpandsThePodcastRowSavesAndReopensFromTheFile() {
        TypedValue primary = new TypedValue();
        // colorPrimary is resolved from the screen's own theme, so the control bar colour is
        // compared with whatever that theme defines rather than a fixed value.
        screen.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(primary.data, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals("G784", text(ui.row(0), R.id.row_title));
        // The service's playlist follows the row order: index 1 is the stream and index 2 the
        // first episode.
        assertEquals(STREAM, sys.player().getPlaylist().getItemUri(1));
        assertEquals("Episode 1", text(ui.row(2), R.id.row_title));
        assertEquals(EP1, sys.player().getPlaylist().getItemUri(2));
        // The playlist file is written in the background, so the test polls for it; one feed
        // request shows the podcast row was expanded from a single fetch.
        sys.until(() -> new File(screen.getFilesDir(), "Audio547099_playlist.json").exists());
        assertEquals(1, sys.requests("/feed.xml"));

        int rowHeight = ui.row(0).getHeight();
        // Scrolls episode 1 to the top; with a viewport two rows high, topRow reports it as the
        // first fully visible row.
        screen.layoutManager.scrollToPositionWithOffset(2, 0);
        assertEquals(2, topRow(2 * rowHeight));

        ui.close(); // the shown row is saved on pause
        open(); // within 24 h: the saved list, no new fetch, scrolled to the saved row
        assertEquals(2, topRow(2 * rowHeight));
        assertEquals("Episode 2", text(ui.row(3), R.id.row_title));
        assertEquals(1, sys.requests("/feed.xml"));
    }

    @Test
    public void tapPlaysTheRowThenPauseNextAndShareFollowTheService() {
        // play(0) starts the asset row; the bar shows the pause button once the service reports
        // playing.
        ui.play(0);
        assertEquals("G784", ui.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        ui.pause();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        ui.click(R.id.next);
        // next moves the service to row 1, the stream; both playing and the title are polled
        // because the change arrives asynchronously.
        sys.until(() -> sys.player().isPlaying() && "Loopback Radio".equals(ui.text(R.id.track_title)));
        assertEquals(STREAM, sys.player().getCurrentItem().uri);

        // The share text joins a fixed prefix, the current title and the stream URL.
        assertEquals("Listening to Loopback Radio " + STREAM, ui.share());
    }

    @Test
    public void listIsSavedOnStopReloadedOnRestartAndRefreshReExpandsWithTheSpinner() {
        File saved = new File(screen.getFilesDir(), "Audio547099_playlist.json");
        // Waits for the first save, then deletes the file, so the only way it can return is the
        // save done on stop.
        sys.until(() -> Audio547099_PlaylistManager.getSavedStatus(screen) == PlaylistStatus.SAVED);
        assertTrue(saved.delete());
        // Walking the activity through pause and stop must write the file again and leave the
        // status SAVED.
        ui.controller.pause().stop();
        sys.until(() -> saved.exists() && Audio547099_PlaylistManager.getSavedStatus(screen) == PlaylistStatus.SAVED);

        ui.controller.restart().resume(); // saved: loaded again, not fetched
        // The status turns FRESH after the reload, and row 3 is Episode 2 again with the feed
        // count still at 1.
        sys.until(() -> Audio547099_PlaylistManager.getSavedStatus(screen) == PlaylistStatus.FRESH);
        assertEquals("Episode 2", text(ui.row(3), R.id.row_title));
        assertEquals(1, sys.requests("/feed.xml"));

        MenuItem refresh = toolbarMenu().findItem(R.id.refresh);
        // Refresh shows a spinner as the item's action view while the feed is fetched again; the
        // view returns to null when the fetch ends, and the count reaches 2.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refresh.getActionView());
        sys.until(() -> refresh.getActionView() == null);
        assertEquals(2, sys.requests("/feed.xml"));
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceTheListIsLoaded() {
        ui.close();
        // The activity is built directly so its intent can carry AutoPlayTrack = 2; playback
        // begins only after the list loads, hence the poll on isPlaying.
        ui = sys.new Screen<>(Robolectric.buildActivity(Audio547099.class,
                new Intent(sys.app, Audio547099.class).putExtra("AutoPlayTrack", 2)).setup());
        screen = ui.activity;
        sys.until(() -> sys.player().isPlaying());
        assertEquals(EP1, sys.player().getCurrentItem().uri);
        // Row 2 is episode 1, matching EP1 as the current item.
        assertEquals(2, highlighted());
    }

    @Test
    public void prevAndNextMoveOnlyTheRowWhileAnotherScreenPlaysElseTheyDriveTheService() {
        ui.close();
        ui = sys.open(Audio547099.class);
        screen = ui.activity;
        ui.click(R.id.prev); // the list is not loaded yet
        // Before the list arrives, prev leads only to the error_no_playlist toast.
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        sys.until(() -> ui.row(3) != null);

        // Audio547051 plays its row 1, so the service now holds that screen's playlist; closing
        // the other screen leaves the player on it.
        Screen<Audio547051> other = sys.open(Audio547051.class);
        sys.until(() -> other.row(1) != null);
        other.play(1);
        Playlist otherList = sys.player().getPlaylist();
        other.close();
        // The first next only moves this screen's highlight; its row is read rather than fixed,
        // and next then prev move it by one each way.
        ui.click(R.id.next);
        int row = highlighted();
        ui.click(R.id.next);
        assertEquals(row + 1, highlighted());
        ui.click(R.id.prev);
        assertEquals(row, highlighted());
        // deliver() returning 0 shows no start request reached the service; its playlist object
        // and current item stay those set by the other screen.
        assertEquals(0, sys.deliver()); // nothing asked of the service
        assertSame(otherList, sys.player().getPlaylist());
        assertEquals(EP1, sys.player().getCurrentItem().uri);

        // Once this screen plays its own row 1, prev drives the service again and playback moves
        // to the asset, row 0.
        ui.play(1);
        ui.click(R.id.prev);
        sys.until(() -> sys.player().isPlaying() && "G784".equals(ui.text(R.id.track_title)));
        assertEquals(0, highlighted());
    }

    @Test
    public void contextPlayPauseResumeRestartAndStopDriveTheServiceAndADragSeeks() {
        // The context entries offered for row 2 depend on the player state: idle offers 14 but
        // neither 15 nor 16, while paused offers 15, 16 and 17.
        List<Integer> idle = ui.groups(2);
        assertTrue(idle.contains(14) && !idle.contains(15) && !idle.contains(16));
        ui.choose(2, 14);
        sys.until(() -> sys.player().isPlaying());
        ui.choose(2, 16);
        sys.until(() -> sys.player().isPaused());
        assertTrue(ui.groups(2).containsAll(List.of(15, 16, 17)));

        SeekBar bar = screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would call it; the label shows
        // 0:01, the whole seconds in 1500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        sys.until(() -> sys.player().getCurrentPosition() == 1500);
        assertEquals("0:01", ui.text(R.id.time_current));

        AudioCacheService cache = sys.service(AudioCacheService.class);
        cache.setItemValue(EP1, 1500); // its stored position
        // Entry 18 returns the player to position 0 and also clears the position stored in the
        // cache, which is why that value is seeded first.
        ui.choose(2, 18);
        sys.until(() -> sys.player().getCurrentPosition() == 0);
        assertEquals(0, cache.getItem(EP1).value);
        // After that reset, entry 15 starts playback again and entry 17 stops it.
        ui.choose(2, 15);
        sys.until(() -> sys.player().isPlaying());
        ui.choose(2, 17);
        sys.until(() -> sys.player().isStopped());
    }

    @Test
    public void menuGoToCurrentTrackToastsStopStopsAndTheModeChoicesAreChecked() {
        ui.play(0);
        // Even with row 0 playing, goto_current_track leads to the no_current_track toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        sys.until(() -> sys.player().isStopped());
        assertEquals(screen.getString(R.string.no_track), ui.text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The check marks are read only after the menu has been invalidated and rebuilt, so the
        // state set by the two clicks is what is checked.
        screen.invalidateOptionsMenu();
        sys.until(() -> true);
        assertTrue(toolbarMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbarMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void anUnplayableEpisodeShowsTheServiceErrorAsTitle() {
        ui.row(3).performClick(); // Episode 2 has no media info
        String error = screen.getString(R.string.unable_to_play, "Episode 2");
        // The error arrives asynchronously as the track title, formatted with the row's title, and
        // the player is left stopped.
        sys.until(() -> error.equals(ui.text(R.id.track_title)));
        assertTrue(sys.player().isStopped());
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreStoredAndHandedToTheService() {
        // Each indicator click toasts the new mode and passes it to the service at once: shuffle
        // into the playlist's playOrder, repeat into the player's repeat mode.
        ui.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, sys.player().getPlaylist().playOrder);

        ui.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, sys.player().getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // getCreatedFromResId tells which resource the shown drawable came from, here the
        // repeat-one icon.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        // storedModes() gives what the screen persisted, shuffle first and repeat second.
        assertEquals(List.of("SHUFFLE", "ONE_TRACK"), ui.storedModes());
    }

    @Test
    public void rowShareDescribesTheEpisode() {
        // Entry 4 on row 2 starts a send intent: the episode title, then its details in
        // parentheses, then the URL.
        ui.choose(2, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Episode 1 (Loopback Podcast, Loopback Media, 2018) " + EP1,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamInfoShowsTheStatusPageAndAFailedStreamIsNotQueriedAgain() {
        ui.choose(1, 6);
        // The stream's info looks up its status page; the title field holds the stream name, a
        // blank line and the current song.
        sys.until(() -> "Loopback Radio\n\nKenny G - Songbird".equals(dialogText(R.id.title_text)));
        // The status text is built line by line from string resources: online, current listeners
        // with two counts, peak, maximum and bitrate.
        assertEquals(screen.getString(R.string.metadata_status_online) + "\n"
                + screen.getString(R.string.metadata_current_listeners, 7, 5) + "\n"
                + screen.getString(R.string.metadata_peak_listeners, 12) + "\n"
                + screen.getString(R.string.metadata_max_listeners, 100) + "\n"
                + screen.getString(R.string.metadata_bitrate, 128), dialogText(R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));

        // Robolectric prepares a managed dialog only when it creates it: the shown dialog's fields are read
        sys.pages.put("/7.html", "<html><body>Not a status page</body></html>"); // -3: recorded as failed
        ui.choose(1, 6);
        // With the page replaced the lookup fails: the stream URL goes into lastFailedUrl, and the
        // info still shows the title with an empty status text.
        sys.until(() -> STREAM.equals(screen.lastFailedUrl) && "Loopback Radio".equals(screen.trackInfoTitle));
        assertEquals("", screen.trackInfoShoutcast);

        long queries = sys.requests("/7.html");
        // trackInfoTitle is cleared so the wait passes only once the third request fills it again;
        // a null pendingTask and an unchanged request count show the failed URL is skipped.
        screen.trackInfoTitle = null;
        ui.choose(1, 6);
        assertNull(screen.pendingTask); // no lookup started
        sys.until(() -> "Loopback Radio".equals(screen.trackInfoTitle));
        assertEquals(queries, sys.requests("/7.html"));
    }

    @Test
    public void assetInfoShowsItsTagsAndUnreadableTagsToast() {
        // The tags are set on the asset's DataSource before the request so the metadata read
        // returns them.
        ScreenTestSupport.tags(asset, "Kenny G", "Breathless", "1992");
        ui.choose(0, 6);
        sys.until(() -> "Kenny G".equals(dialogText(R.id.artist_text)));
        assertEquals("G784", dialogText(R.id.title_text));
        assertEquals("Breathless", dialogText(R.id.album_text));
        assertEquals("1992", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull(screen.pendingItem); // the lookup is over: a rotation does not start it again

        // Metadata reading for EP1 throws, so info on row 2 ends in the unable_to_get_track_info
        // toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EP1), new IllegalArgumentException("not audio"));
        ui.choose(2, 6);
        sys.until(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rotatedWhileAnAssetLookupRunsTheInfoStillOpens() {
        ui.choose(0, 6);
        // The info lookup for the asset is still pending when the activity is recreated.
        Audio547099 rotated = ui.controller.recreate().get(); // its list is loaded again, in the background
        // Robolectric keeps no managed dialogs across recreation: dialog 3 comes back as the system restores it
        rotated.onPrepareDialog(3, rotated.onCreateDialog(3));
        sys.until(() -> "G784".equals(dialogText(R.id.title_text)));
        assertNull(rotated.pendingItem);
    }

    @Test
    public void notificationSoundIsSetWithThePermissionGranted() throws Exception {
        // notificationSound goes through the permission grant for row 0 and returns the written
        // file, whose bytes must equal the packaged asset.
        File sound = sys.notificationSound(ui, 0, "tone_784.mp3");
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/tone_784.mp3").toPath()),
                Files.readAllBytes(sound.toPath()));
    }

    @Test
    public void downloadAndPlayCachesTheEpisodeThenDeleteRemovesIt() throws Exception {
        List<Integer> assetGroups = ui.groups(0);
        assertFalse(assetGroups.contains(11) || assetGroups.contains(12)); // only remote files download
        assertFalse(ui.groups(1).contains(11)); // the live stream
        // Episode 1 offers every download and cache entry, and the stream does not offer 11.
        assertTrue(ui.groups(2).containsAll(List.of(11, 12, 13, 14, 18, 19)));

        AudioCacheService cache = sys.service(AudioCacheService.class);
        ui.choose(3, 12);
        Intent download = shadowOf(sys.app).getNextStartedService(); // still waiting in the downloader's queue
        ui.choose(3, 13); // cancelled before the download starts
        // The cancel is delivered first, then the held start request is handed to FileDownloader
        // by hand, so it meets an already cancelled item and nothing is cached.
        sys.deliver();
        sys.service(FileDownloader.class).onStartCommand(download, 0, 100);
        sys.until(() -> cache.getItem(EP2).status == CacheItem.CacheItemStatus.CANCELLED);
        assertFalse(cache.isCached(EP2));

        // Entry 11 on row 2 downloads episode 1 and then plays it; the cached file must match the
        // served bytes exactly.
        ui.choose(2, 11);
        sys.until(() -> cache.isCached(EP1) && sys.player().isPlaying());
        File file = new File(cache.getFilePath(EP1));
        assertArrayEquals(Files.readAllBytes(ScreenTestSupport.MEDIA.resolve("episode-1.mp3")),
                Files.readAllBytes(file.toPath()));
        assertEquals(EP1, sys.player().getCurrentItem().uri);
        // the cache sync after the state change marks the playing item
        sys.until(() -> cache.getItem(EP1).status == CacheItem.CacheItemStatus.STREAMING);
        assertTrue(ui.groups(2).containsAll(List.of(16, 17)));

        // Entry 19 deletes the cached copy, and the file on disk goes with the cache entry.
        ui.choose(2, 19);
        sys.until(() -> !cache.isCached(EP1));
        assertFalse(file.exists());
    }
}
