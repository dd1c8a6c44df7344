/*
 * Drives screen Audio547051 under Robolectric against the bound AudioService, the
 * AudioCacheService and the local host that ScreenTestSupport provides. It covers playback
 * controls, the long-press groups of each row, the track info dialogs, downloads, the notification
 * sound and the stored shuffle and repeat modes. setUp registers a 2000 ms asset tone and a 3000
 * ms remote episode before any screen exists. Each test therefore calls open, or builds the
 * activity itself, and only then acts through the Screen helper. Tests that need the status page
 * or real media bytes call sys.serve before open, and tearDown closes the support object after
 * every test.
 */
package com.miritix.kennyg;

import static com.miritix.kennyg.ScreenTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.miritix.kennyg.ScreenTestSupport.Screen;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 051: a fixed list of an asset, a remote file and a live stream. */
@RunWith(RobolectricTestRunner.class)
public class Audio547051Test {

    /**
     * Asset folder of the screen's tracks; tone_440.mp3 inside it is row 0, titled A440.
     */
    private static final String FOLDER = "Audio547051/playlist_984841_861315_547051";
    /**
     * Remote episode on the support host: row 1 plays it as Episode One, and the cache service
     * keys this row's entries by this exact URI.
     */
    private static final String REMOTE = ScreenTestSupport.HOST + "/media/episode-1.mp3";

    private ScreenTestSupport sys;
    private DataSource asset;
    /**
     * The AudioService the screen binds to; tests read its playlist, position and state to see
     * what the screen sent it.
     */
    private AudioService player;
    private Screen<Audio547051> ui;
    private Audio547051 screen;

    @Before
    public void setUp() throws Exception {
        sys = new ScreenTestSupport();
        // The 2000 ms length is what the screen formats as 0:02 for the total time, and what the
        // seek test's three-quarter tap is measured against.
        asset = sys.asset(FOLDER + "/tone_440.mp3", 2000);
        // The remote episode gets 3000 ms so the player can prepare it as row 1.
        ScreenTestSupport.media(REMOTE, 3000);
        player = sys.service(AudioService.class);
    }

    @After
    public void tearDown() {
        sys.close();
    }

    private void open() {
        ui = sys.open(Audio547051.class);
        screen = ui.activity;
        // Tests read or click ui.row(2), the live stream, right after opening, so the helper waits
        // until that third row is bound.
        sys.until(() -> ui.row(2) != null);
    }

    private void tap(int id) {
        ui.click(id);
        // The condition is already true, so sys.until only gets its settling pass before the next
        // assertion reads state the click changed.
        sys.until(() -> true);
    }

    /** Long-presses a row and picks the entry of a group. */
    private void pick(int position, int group) {
        // Fails the test when choose returns false for that row and group.
        assertTrue(ui.choose(position, group));
    }

    /** Where the screen's list is scrolled to: its first fully shown row. */
    private int firstRow() {
        // Gives the main looper 50 ms, so a pending scroll or layout is applied before the
        // position is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = screen.findViewById(R.id.recycler);
        // findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no row
        // is fully shown.
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private Dialog trackInfo() {
        // Dialog id 2 is the track info dialog, and it can appear only some time after the menu
        // pick, so the helper waits until it both exists and is showing.
        sys.until(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        return shadowOf(screen).getDialogById(2);
    }

    @Test
    public void tapPlaysThenPauseAndNextDriveTheService() {
        open();
        assertEquals("Audio 547051", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Loopback Radio", text(ui.row(2), R.id.row_title));
        // Before anything plays, the title bar reads No track.
        assertEquals("No track", ui.text(R.id.track_title));

        // Playing row 0 sets the service's current item and the title bar to A440. The total time
        // becomes 2000 ms, formatted as 0:02. The play button is gone while the track plays.
        ui.play(0);
        assertEquals("A440", player.getCurrentItem().title);
        assertEquals("A440", ui.text(R.id.track_title));
        assertEquals("0:02", ui.text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        ui.pause();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // dragging the seek bar to three quarters: the service seeks there, the time label follows
        SeekBar bar = screen.findViewById(R.id.seekbar);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // A down and an up at the same instant, at 75 % of the width, act as a tap that moves
            // the progress. Only a lower bound of 1000 is asserted below, not an exact value.
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, bar.getWidth() * 0.75f, bar.getHeight() / 2f, 0));
        }
        // The service's position equals the bar's progress only once the drag has reached the
        // service as a seek.
        sys.until(() -> player.getCurrentPosition() == bar.getProgress());
        assertTrue(bar.getProgress() > 1000);
        assertEquals(TimeFormatter.format(bar.getProgress()), ui.text(R.id.time_current));

        ui.next();
        // Next moves the service to index 1, the remote episode.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertEquals("Episode One", ui.text(R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.stop);
        // Stopping through the menu clears the current track, so the title bar returns to No
        // track.
        sys.until(() -> player.isStopped());
        assertEquals("No track", ui.text(R.id.track_title));
    }

    @Test
    public void launchTrackPlaysAndTheSavedRowIsScrolledToOnReopening() {
        // AutoPlayTrack 1 in the launch intent makes the screen start row 1, Episode One, without
        // a tap.
        Intent launch = new Intent(sys.app, Audio547051.class).putExtra("AutoPlayTrack", 1);
        // sys.new builds the inner Screen class around a controller that has already gone through
        // setup().
        ui = sys.new Screen<>(Robolectric.buildActivity(Audio547051.class, launch).setup());
        screen = ui.activity;
        sys.until(() -> player.isPlaying());
        assertEquals("Episode One", player.getCurrentItem().title);
        // the controls take the toolbar colour
        assertEquals(((ColorDrawable) screen.findViewById(R.id.toolbar).getBackground()).getColor(),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());

        // The list starts at row 0.
        assertEquals(0, firstRow());
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(2);
        assertEquals(1, firstRow()); // the last rows fill the list
        ui.close();
        // Opened fresh rather than through the earlier controller; it still comes back at row 1,
        // so the scroll survived the close.
        screen = sys.open(Audio547051.class).activity; // laid out in its window only
        assertEquals(1, firstRow());
        // Reopening does not restart the service, which stays on index 1.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
    }

    @Test
    public void prevAndNextOnlyMoveTheRowWhileAnotherListPlays() throws Exception {
        // Registers the 088 screen's tone so that screen's row 0 can be played.
        sys.asset("Audio547088/playlist_984841_861315_547088/tone_523.mp3", 2000);
        Screen<Audio547088> other = sys.open(Audio547088.class);
        // Waits until the other screen has handed the service its list.
        sys.until(() -> player.getPlaylist() != null);
        other.play(0);
        // The 088 list stays on the service after its screen closes, so this screen opens while
        // another list is loaded.
        other.close();
        open();
        tap(R.id.next);
        tap(R.id.next);
        // Two nexts leave row 1 marked.
        assertEquals(View.VISIBLE, ui.row(1).findViewById(R.id.row_state).getVisibility());
        tap(R.id.prev);
        // Prev moves the mark back to row 0.
        assertEquals(View.VISIBLE, ui.row(0).findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, ui.row(1).findViewById(R.id.row_state).getVisibility());
        // The service still plays the other list's C523 and never switched to this screen's rows.
        assertEquals("C523", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void unplayableTrackShowsTheServiceErrorAsTitle() {
        // Every prepare of the stream URL throws, so the service reports an error for row 2.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/stream"), new IOException("offline"));
        open();
        ui.row(2).performClick();
        // The error shows as Unable to play followed by the row's title, and the service ends
        // stopped.
        sys.until(() -> "Unable to play Loopback Radio".equals(ui.text(R.id.track_title)));
        assertTrue(player.isStopped());
    }

    @Test
    public void contextEntriesPlayPauseResumeRestartAndStopTheRow() {
        open();
        AudioCacheService cache = sys.service(AudioCacheService.class);
        // Group 14 starts row 0. After 1500 ms of main-looper time, group 16 pauses it, and the
        // position is at least 1500.
        pick(0, 14);
        sys.until(() -> player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        pick(0, 16);
        sys.until(() -> player.isPaused());
        assertTrue(player.getCurrentPosition() >= 1500);

        // Row 1's URI gets a stored value of 2500 although row 0 is the one loaded.
        cache.setItemValue(REMOTE, 2500); // a position stored for another row
        pick(0, 18);
        // Group 18 on row 0, the current row, rewinds the player to 0. Group 18 on row 1 resets
        // that row's stored value to 0 even though row 1 is not playing.
        pick(1, 18);
        sys.until(() -> player.getCurrentPosition() == 0);
        assertEquals(0, cache.getItem(REMOTE).value);

        // Group 15 resumes the paused row and group 17 stops it.
        pick(0, 15);
        sys.until(() -> player.isPlaying());
        pick(0, 17);
        sys.until(() -> player.isStopped());
    }

    @Test
    public void downloadCancelledBeforeItStartsIsNotCached() {
        open();
        AudioCacheService cache = sys.service(AudioCacheService.class);
        pick(1, 12);
        // Group 12 marks the remote URI QUEUED at once, before any bytes are fetched.
        assertEquals(CacheItem.CacheItemStatus.QUEUED, cache.getItem(REMOTE).status);
        // the downloader is still busy when the cancel comes
        Intent download = shadowOf(sys.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        pick(1, 13);
        sys.deliver();
        // After the queued work is delivered, the held intent is run by hand with start id 100,
        // which is after the cancel.
        sys.service(FileDownloader.class).onStartCommand(download, 0, 100);
        sys.until(() -> cache.getItem(REMOTE).status == CacheItem.CacheItemStatus.CANCELLED);
        // The entry ends CANCELLED and the URI is not cached.
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreStoredAndHandedToTheService() {
        open();
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Shuffle is handed to the service as PlayOrder.SHUFFLE.
        assertEquals(Playlist.PlayOrder.SHUFFLE, player.getPlayOrder());

        tap(R.id.indicator_repeat);
        // From the starting mode, one repeat tap gives ONE_TRACK and switches the indicator to the
        // repeat-one drawable.
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        // A second tap moves on to ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

        // storedModes holds the enum names, shuffle first and repeat second.
        assertEquals(List.of("SHUFFLE", "ALL_TRACKS"), ui.storedModes());
        // After the menu is rebuilt, its checked items follow the stored modes.
        screen.invalidateOptionsMenu();
        sys.until(() -> true);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertNull(menu.findItem(R.id.refresh)); // a fixed list has nothing to refresh
    }

    @Test
    public void shareSendsNowPlayingWithUriAndRowDescription() {
        open();
        ui.play(1);
        // For the now-playing share, the text is Listening to, the title, a space and the track's
        // URI.
        assertEquals("Listening to Episode One " + REMOTE, ui.share());

        pick(0, 4);
        // Group 4 on the asset row shares that row's text, and no URI is appended to it.
        assertEquals("Listening to A440", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contextMenuOffersWhatEachRowAllows() {
        open();
        // stream row: no download; Play, Cancel, Restart and Delete with the cache service bound
        assertEquals(List.of(6, 1, 2, 3, 4, 13, 14, 18, 19), ui.groups(2));
        // Playing and then pausing row 1 makes it the paused current row, which changes the groups
        // it offers.
        ui.play(1);
        ui.pause();
        // the paused current remote row: downloads, Resume instead of Play, Pause and Stop
        assertEquals(List.of(6, 1, 2, 3, 4, 11, 12, 13, 15, 16, 17, 18, 19), ui.groups(1));
    }

    @Test
    public void streamTrackInfoShowsStatusPageFigures() throws Exception {
        // Starts the local host so the stream's status page can be fetched.
        sys.serve();
        open();
        // Group 6 asks for track info on the stream row.
        pick(2, 6);
        Dialog info = trackInfo();
        String nl = System.lineSeparator();
        // The title joins the row title, a blank line and the song named by the status page.
        assertEquals("Loopback Radio" + nl + nl + "Kenny G - Songbird", text(info, R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 7 (5 unique)" + nl + "Peak listeners: 12" + nl
                + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
        assertEquals("A live stream", text(info, R.id.description_text));
        // A stream has no tag data, so the artist line is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // Exactly one request, for the status page path.
        assertEquals(List.of("/7.html"), sys.requests);
    }

    @Test
    public void streamWithoutStatusPageIsNotQueriedAgain() throws Exception {
        // Serves HTML without status figures at that path, so the lookup finds no usable page.
        sys.pages.put("/7.html", "<html><body>not a status page</body></html>");
        sys.serve();
        open();
        pick(2, 6);
        Dialog info = trackInfo();
        assertEquals("Loopback Radio", text(info, R.id.title_text));
        // With no figures, only the row title shows and the status text is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info.dismiss();
        pick(2, 6);
        assertTrue(trackInfo().isShowing());
        // A second info request for the same stream shows the dialog without asking the host
        // again; the request list still has one entry.
        assertEquals(List.of("/7.html"), sys.requests);
    }

    @Test
    public void fileTrackInfoShowsTagsOrToastsWhenUnreadable() {
        // Gives the asset artist, album and year tags to read.
        ScreenTestSupport.tags(asset, "Kenny G", "Breathless", "1992");
        // Makes the metadata read of the remote URI fail. It is keyed by that URI with an empty
        // header map, so it must match the data source the retriever is given.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE, new HashMap<>()),
                new IllegalArgumentException("not audio"));
        open();
        pick(0, 6);
        Dialog info = trackInfo();
        assertEquals("A440", text(info, R.id.title_text));
        assertEquals("Kenny G", text(info, R.id.artist_text));
        assertEquals("Breathless", text(info, R.id.album_text));
        assertEquals("1992", text(info, R.id.year_text));
        // The description comes from the row, not from the tags.
        assertEquals("A two-second tone at 440 Hz", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());

        info.dismiss();
        pick(1, 6);
        sys.until(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // The unreadable remote row gives only the toast; no dialog with id 3 is left behind.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void notificationSoundIsSetWithStoragePermission() throws Exception {
        // Mounted storage and the write permission are both in place before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(sys.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Collects the rows the screen inserts into the media store.
        List<ContentValues> rows = sys.mediaStore();
        open();
        pick(0, 2);
        // Group 2 on row 0 is complete once a default notification sound is set.
        sys.until(() -> RingtoneManager.getActualDefaultRingtoneUri(sys.app, RingtoneManager.TYPE_NOTIFICATION) != null);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_440.mp3");
        // The media store row points at a copy in the public Notifications folder, is flagged as a
        // notification, and the copy is not empty.
        assertEquals(copy.getAbsolutePath(), rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertTrue(copy.length() > 0);
    }

    @Test
    public void downloadAndPlayCachesTheRemoteFileThenDeleteRemovesIt() throws Exception {
        // The downloader fetches from the local host, so it must be serving.
        sys.serve();
        open();
        AudioCacheService cache = sys.service(AudioCacheService.class);
        // Group 11 on row 1 downloads the episode and then plays it.
        pick(1, 11);
        sys.until(() -> cache.isCached(REMOTE) && player.isPlaying());
        File file = new File(cache.getFilePath(REMOTE));
        // The cached file holds the served bytes exactly.
        assertArrayEquals(Files.readAllBytes(ScreenTestSupport.MEDIA.resolve("episode-1.mp3")), Files.readAllBytes(file.toPath()));
        assertEquals("Episode One", player.getNowPlayingText());
        // The fetch really reached the host.
        assertTrue(sys.requests.contains("/media/episode-1.mp3"));
        // the cache sync after the state change marks the playing web track
        sys.until(() -> cache.getItem(REMOTE).status == CacheItem.CacheItemStatus.STREAMING);

        // Group 19 deletes the cached file and drops the cache entry.
        pick(1, 19);
        sys.until(() -> !file.exists());
        assertFalse(cache.isCached(REMOTE));
    }

    @Test
    public void ratePromptShowsOnceInstalledADayAgo() {
        open();
        // The first open shows no rate prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Backdates the stored install date by two days (2 × 86 400 000 ms).
        sys.app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 86400000L).commit();
        // The next open shows the rate prompt with the app's rate text.
        open();
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.rate_popup_text), shadowOf(rate).getMessage().toString());
    }
}
