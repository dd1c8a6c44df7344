/*
 * Drives AudioService directly through onStartCommand under Robolectric and checks what it
 * broadcasts, its playback state and its foreground notification. setUp registers one local
 * receiver for the service's broadcasts and for SetRingtoneService's, then creates the service.
 * screenList builds the playlist from resources and registers a 1-second MediaInfo with
 * ShadowMediaPlayer for every track, so the shadow player can prepare and finish each one. Every
 * send idles the main looper so that player callbacks and queued broadcasts have landed before
 * assertions run. takeStates empties the shared broadcast list, so tests call it between steps to
 * see only the states that follow.
 */
package com.miritix.kennyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PREFIX = "com.miritix.kennyg.";
    private static final String FOLDER = "Audio547051/playlist_984841_861315_547051";

    /**
     * Filled by the receiver in arrival order; takeStates clears it, while last only scans it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR" }) {
            // Each action is PREFIX + "broadcast." + name; if a name differs from what the service
            // sends, that broadcast is silently missed and the checks see empty lists.
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addAction(PREFIX + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(PREFIX + "SetRingtoneService.ERROR");
        // An intent that carries a category only matches a filter listing that category, so
        // broadcasts sent with CATEGORY_DEFAULT would be dropped without this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Created after the receiver is registered, so broadcasts sent while the service starts up
        // are also recorded.
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Screen 051's list from its arrays (asset, remote, stream), each track 1 s long for the shadow
     * player; the loopback URLs are never fetched.
     */
    private Playlist screenList() throws IOException {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageFolder = FOLDER;
        builder.ownerClassName = "com.miritix.kennyg.Audio547051";
        Playlist playlist = builder.fromResources(app, R.array.Audio547051_track_files, R.array.Audio547051_track_titles,
                R.array.Audio547051_track_descriptions, R.array.Audio547051_track_types).build();
        // The first track is an asset, which the player opens through a file descriptor, so its
        // data source depends on where the asset starts inside the package.
        long offset = app.getAssets().openFd(FOLDER + "/" + playlist.getItemUri(0)).getStartOffset();
        // Maps every descriptor data source to "asset@" plus its start offset, so the key
        // registered next matches the one the service's player produces for the same asset.
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so preparing
        // completes within a single idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + offset), new MediaInfo(1000, 0));
        // Starts at 1 because index 0 was keyed by its descriptor above; the other tracks are
        // keyed by their URI strings.
        for (int i = 1; i < playlist.size(); i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItemUri(i)), new MediaInfo(1000, 0));
        }
        return playlist;
    }

    /**
     * Tests pass -1 as the index for actions that name no track.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(PREFIX + "audio.action." + action, null, app, AudioService.class);
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        // Called on the same service instance rather than through startService, with flags 0 and
        // start id 1.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clears every recorded broadcast, not only the state changes, so later calls to last see only
     * newer broadcasts.
     */
    private List<String> takeStates() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
            }
        }
        broadcasts.clear();
        return states;
    }

    /**
     * Returns the newest broadcast whose full action matches, or null if there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + action)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playAssetTrackPreparesPlaysAndShowsNotification() throws IOException {
        Playlist playlist = screenList();
        service.setPlaylist(playlist);

        send("PLAY", 0);

        assertEquals("A440", last("broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        // A fresh PLAY goes through Preparing before Playing, and both arrive within the single
        // idle in send.
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());
        assertEquals("A440", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertEquals(1000, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.id.audio_player_notification, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("A440", notification.extras.getString(Notification.EXTRA_TITLE));
        // The PendingIntent's saved intent shows which activity the notification opens: the owner
        // class set on the builder in screenList.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.miritix.kennyg.Audio547051", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void pauseResumesAtPlayAndStopUnloads() throws IOException {
        service.setPlaylist(screenList());
        send("PLAY", 1);
        takeStates();

        send("PAUSE", -1);
        assertEquals(Arrays.asList("Paused"), takeStates());
        send("PLAY", 1); // the paused current track resumes, no new preparation
        assertEquals(Arrays.asList("Playing"), takeStates());

        // STOP drops the current track, clears the now-playing text and leaves the foreground
        // state.
        send("STOP", -1);
        assertEquals(Arrays.asList("Stopped"), takeStates());
        assertFalse(service.hasCurrentTrack());
        assertEquals("", service.getNowPlayingText());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completionAdvancesByRepeatMode() throws IOException {
        Playlist playlist = screenList();
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        // Advancing 1000 ms plays the 1-second track to its end; index 2 is the last of the three
        // tracks, so ALL_TRACKS wraps around to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex()); // wrapped
        assertEquals("A440", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        takeStates();
        // With ONE_TRACK, completion prepares the same index again, so Preparing and Playing are
        // broadcast once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing"), takeStates());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Index 2 again, this time with OFF, so completing the last track stops playback instead
        // of moving on.
        send("PLAY", 2);
        takeStates();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList("Stopped"), takeStates());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void failingDataSourceStopsAndReportsError() throws IOException {
        Playlist playlist = screenList();
        // setDataSource now throws for track 1's URI; the service turns this into an ERROR
        // broadcast built from unable_to_play and the track's title, and ends stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(1)), new IOException("unreachable"));
        service.setPlaylist(playlist);

        send("PLAY", 1);

        assertEquals(app.getString(R.string.unable_to_play, "Episode One"),
                last("broadcast.ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
    }

    @Test
    public void playOfUnknownListLoadsItAndPlaysOnceLoaded() throws IOException {
        // SetRingtoneService only gives the intent a component; the test checks for the
        // "test.LOAD" action to see that the load was started.
        Intent load = new Intent("test.LOAD", null, app, SetRingtoneService.class);
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(PREFIX + "extra.TRACK_INDEX", 1);
        play.putExtra(PREFIX + "extra.PLAYLIST_ID", "unknown");
        play.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", "test.Manager.");
        // The service sends this PendingIntent when the PLAYLIST_ID is unknown, and it remembers
        // track index 1 for when the list arrives.
        play.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

        service.onStartCommand(play, 0, 1);
        idle();
        assertEquals("test.LOAD", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // the manager stores the list, then broadcasts
        Playlist loaded = screenList();
        loaded.id = "unknown";
        // The list is stored before the broadcast is sent; the service picks it up by id when the
        // PLAYLIST_LOADED broadcast, which carries the manager prefix given in the PLAY extras, is
        // delivered.
        AudioService.onPlaylistLoaded(loaded);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("test.Manager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();

        assertEquals(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void setRingtoneServiceMakesAssetTheNotificationSound() throws IOException {
        Playlist playlist = screenList();
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);

        // rows collects the MediaStore inserts and is read after the service has run.
        List<ContentValues> rows = ScreenTestSupport.mediaStore(); // the device's MediaStore

        // onHandleIntent runs synchronously on the test thread, so the file copy and the insert
        // are done once it returns.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        idle();

        // The asset is copied under its own file name into the public notifications directory;
        // matching lengths show the whole file was copied.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_440.mp3");
        assertEquals(app.getAssets().openFd(FOLDER + "/tone_440.mp3").getLength(), copy.length());
        ContentValues row = rows.get(0);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The inserted row gets id 1, and the default notification sound points at that row's
        // content URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(last("SetRingtoneService.RINGTONE_SET") != null);
    }
}
