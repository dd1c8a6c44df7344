package com.miritix.kennyg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen 088: a fixed list from its arrays (asset, remote file, live stream). */
@RunWith(RobolectricTestRunner.class)
public class Audio547088Test {

    private static final String FOLDER = "Audio547088/playlist_984841_861315_547088";
    private static final String EP2 = ScreenTestSupport.HOST + "/media/episode-2.mp3";
    private static final String STREAM = ScreenTestSupport.HOST + "/stream";

    private ScreenTestSupport sys;
    private DataSource asset;
    private ActivityController<Audio547088> controller;
    private Audio547088 screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process: no cache in memory
        sys = new ScreenTestSupport().serve();
        asset = sys.asset(FOLDER + "/tone_523.mp3", 2000);
        ScreenTestSupport.media(EP2, 3000);
        ScreenTestSupport.media(STREAM, 60_000);
        controller = Robolectric.buildActivity(Audio547088.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount()); // built from the arrays at once
        sys.until(() -> player().getPlaylist() != null); // the bound service is handed the list
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        sys.close();
    }

    private AudioService player() {
        return sys.service(AudioService.class);
    }

    private View row(int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The groups of the context menu the screen builds on a long-press of the row. */
    private List<Integer> groups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the row's context-menu entry of that group, as the system delivers the choice. */
    private void choose(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no entry of group " + group);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id); // null in the progress dialog
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void tapPlaysTheRowThenPauseAndNextReachTheService() {
        assertEquals("C523", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        row(0).performClick();
        sys.until(() -> player().isPlaying());
        assertEquals("C523", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        sys.until(() -> player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        sys.until(() -> player().isPlaying());
        assertEquals(EP2, player().getCurrentItem().uri);
        assertEquals("Episode Two", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreStoredAndHandedToTheService() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, player().getPlayOrder());

        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

        SharedPreferences prefs = screen.getSharedPreferences("com.miritix.kennyg.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheNowPlayingTextOrTheChosenRow() {
        row(2).performClick();
        sys.until(() -> player().isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Loopback Radio " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));

        choose(1, 4);
        assertEquals("Listening to Episode Two " + EP2,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamInfoShowsTheStatusPageAndABadStreamIsNotQueriedAgain() {
        choose(2, 6);
        sys.until(() -> "Loopback Radio\n\nKenny G - Songbird".equals(dialogText(R.id.title_text)));
        assertEquals("Stream is online\nListeners: 7 (5 unique)\nPeak listeners: 12\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(R.id.description_text));

        // (Robolectric prepares a dialog only when it creates it: the texts are read from the screen now)
        sys.pages.remove("/7.html"); // the status page is gone: -1, recorded as bad
        choose(2, 6);
        sys.until(() -> STREAM.equals(screen.lastBadHtml) && screen.pendingTrackInfoItem == null);
        assertEquals("Loopback Radio", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);

        long queries = sys.requests.stream().filter("/7.html"::equals).count();
        screen.trackInfoTitle = null;
        choose(2, 6);
        assertNull(screen.trackInfoTask); // shown at once, no lookup started
        sys.until(() -> "Loopback Radio".equals(screen.trackInfoTitle));
        assertEquals(queries, sys.requests.stream().filter("/7.html"::equals).count());
    }

    @Test
    public void assetInfoShowsItsTagsAndUnreadableTagsToast() {
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kenny G");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Duotones");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1986");
        choose(0, 6);
        sys.until(() -> "Kenny G".equals(dialogText(R.id.artist_text)));
        assertEquals("C523", dialogText(R.id.title_text));
        assertEquals("Duotones", dialogText(R.id.album_text));
        assertEquals("1986", dialogText(R.id.year_text));
        assertEquals("A two-second tone at 523 Hz", dialogText(R.id.description_text));
        assertNull(screen.pendingTrackInfoItem);

        ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException("not audio"));
        choose(0, 6);
        sys.until(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(screen).getDialogById(3)); // the progress dialog is removed
    }

    @Test
    public void notificationSoundIsSetWithThePermissionGranted() throws Exception {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<ContentValues> store = sys.mediaStore();

        choose(0, 2);
        sys.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone_523.mp3");
        assertEquals(sound.getAbsolutePath(), store.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(store.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/tone_523.mp3").toPath()),
                Files.readAllBytes(sound.toPath()));
    }

    @Test
    public void downloadCachesTheRemoteFileAndPlayingItIsSyncedToTheCache() throws Exception {
        AudioCacheService cache = sys.service(AudioCacheService.class);
        choose(1, 12);
        sys.until(() -> cache.isCached(EP2));
        assertArrayEquals(Files.readAllBytes(ScreenTestSupport.MEDIA.resolve("episode-2.mp3")),
                Files.readAllBytes(new File(cache.getFilePath(EP2)).toPath()));

        row(1).performClick();
        sys.until(() -> player().isPlaying());
        // the cache sync after the state change marks the playing item
        sys.until(() -> cache.getItem(EP2).status == CacheItem.CacheItemStatus.STREAMING);
    }

    @Test
    public void contextMenuOffersTheActionsItsHandlersTake() {
        List<Integer> asset = groups(0);
        assertFalse(asset.contains(11) || asset.contains(12)); // only remote files are downloaded
        assertTrue(asset.containsAll(List.of(6, 2, 3, 4, 13, 14, 18, 19)));
        assertFalse(asset.contains(15) || asset.contains(16) || asset.contains(17));
        assertTrue(groups(1).containsAll(List.of(11, 12)));
        assertFalse(groups(2).contains(11)); // the live stream

        row(0).performClick();
        sys.until(() -> player().isPlaying());
        click(R.id.pause);
        sys.until(() -> player().isPaused());
        List<Integer> paused = groups(0);
        assertTrue(paused.containsAll(List.of(15, 16, 17)));
        assertFalse(paused.contains(14)); // Resume replaces Play on the paused track
    }
}
