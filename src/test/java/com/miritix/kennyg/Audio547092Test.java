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

/** Screen 092: an expandable list (asset, stream, podcast feed) opened through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio547092Test {

    private static final String FOLDER = "Audio547092/playlist_984841_861315_547092";
    private static final String STREAM = ScreenTestSupport.HOST + "/stream";
    private static final String EP1 = ScreenTestSupport.HOST + "/media/episode-1.mp3";

    private ScreenTestSupport sys;
    private DataSource asset;
    private ActivityController<Audio547092> controller;
    private Audio547092 screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process: no cache in memory
        sys = new ScreenTestSupport().serve();
        asset = sys.asset(FOLDER + "/tone_659.mp3", 2000);
        ScreenTestSupport.media(STREAM, 60_000);
        ScreenTestSupport.media(EP1, 3000);
        controller = Robolectric.buildActivity(Audio547092.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        // LOAD finds no saved list, so the screen has the feed expanded; the service is handed the result
        sys.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && player().getPlaylist() != null);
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

    /** Long-presses the row: the context menu the screen builds for it. */
    private ContextMenuBuilder menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<Integer> groups(int position) {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the context-menu entry of that group on the row, as the system delivers the choice. */
    private void choose(int position, int group) {
        ContextMenuBuilder menu = menu(position);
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
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    @Test
    public void tapPlaysTheRowThenPauseAndNextReachTheService() {
        assertEquals(EP1, player().getPlaylist().getItemUri(2)); // podcast row replaced by its episodes
        assertEquals("Episode 1", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        sys.until(() -> new File(screen.getFilesDir(), "Audio547092_playlist.json").exists());

        row(0).performClick();
        sys.until(() -> player().isPlaying());
        assertEquals("E659", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        sys.until(() -> player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        sys.until(() -> player().isPlaying());
        assertEquals(STREAM, player().getCurrentItem().uri);
        assertEquals("Loopback Radio", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreStoredAndHandedToTheService() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, player().getPlayOrder());

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

        SharedPreferences prefs = screen.getSharedPreferences("com.miritix.kennyg.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsTheNowPlayingTextAndTheStreamUri() {
        row(1).performClick();
        sys.until(() -> player().isPlaying());

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Loopback Radio " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamInfoShowsTheStatusPageAndABadStreamIsNotQueriedAgain() {
        choose(1, 6);
        sys.until(() -> ("Loopback Radio\n\nKenny G - Songbird").equals(dialogText(R.id.title_text)));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (5 unique)\n"));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertEquals("A live stream", dialogText(R.id.description_text));

        // Robolectric prepares a managed dialog only when it creates it, so the next rounds are read from
        // the texts the screen fills the dialog with.
        sys.pages.remove("/7.html"); // the stream's status page is gone: -1, recorded as bad
        choose(1, 6);
        sys.until(() -> STREAM.equals(screen.lastBadHtml) && "Loopback Radio".equals(screen.trackInfoTitle));
        assertEquals("", screen.trackInfoShoutcast);

        long queries = sys.requests.stream().filter("/7.html"::equals).count();
        screen.trackInfoTitle = null;
        choose(1, 6);
        assertNull(screen.metadataTask); // no lookup started
        sys.until(() -> "Loopback Radio".equals(screen.trackInfoTitle));
        assertEquals(queries, sys.requests.stream().filter("/7.html"::equals).count());
    }

    @Test
    public void assetInfoShowsItsTagsAndUnreadableTagsToast() {
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kenny G");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Breathless");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1992");
        choose(0, 6);
        sys.until(() -> "Kenny G".equals(dialogText(R.id.artist_text)));
        assertEquals("E659", dialogText(R.id.title_text));
        assertEquals("Breathless", dialogText(R.id.album_text));
        assertEquals("1992", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));

        ShadowMediaMetadataRetriever.addException(asset, new IllegalArgumentException("not audio"));
        choose(0, 6);
        sys.until(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationSoundIsSetWithThePermissionGranted() throws Exception {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<ContentValues> store = sys.mediaStore();

        choose(0, 2);
        sys.until(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
        File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_659.mp3");
        assertEquals(sound.getAbsolutePath(), store.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(store.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/tone_659.mp3").toPath()),
                Files.readAllBytes(sound.toPath()));
    }

    @Test
    public void downloadAndPlayCachesTheEpisodeThenPlaysIt() throws Exception {
        AudioCacheService cache = sys.service(AudioCacheService.class);
        choose(2, 11);
        sys.until(() -> cache.isCached(EP1) && player().isPlaying());
        assertArrayEquals(Files.readAllBytes(ScreenTestSupport.MEDIA.resolve("episode-1.mp3")),
                Files.readAllBytes(new File(cache.getFilePath(EP1)).toPath()));
        assertEquals(EP1, player().getCurrentItem().uri);
        sys.until(() -> "Episode 1".equals(text(R.id.track_title)));
        // the cache sync after the state change marks the playing item
        sys.until(() -> cache.getItem(EP1).status == CacheItem.CacheItemStatus.STREAMING);
    }

    @Test
    public void contextMenuOffersTheActionsItsHandlersTake() {
        List<Integer> asset = groups(0);
        assertFalse(asset.contains(11) || asset.contains(12)); // only remote files are downloaded
        assertTrue(asset.containsAll(List.of(6, 2, 3, 4, 13, 14, 18, 19)));
        assertFalse(asset.contains(15) || asset.contains(16) || asset.contains(17));
        assertFalse(groups(1).contains(11)); // the live stream
        assertTrue(groups(2).containsAll(List.of(11, 12)));

        row(0).performClick();
        sys.until(() -> player().isPlaying());
        click(R.id.pause);
        sys.until(() -> player().isPaused());
        List<Integer> paused = groups(0);
        assertTrue(paused.containsAll(List.of(15, 16, 17)));
        assertFalse(paused.contains(14)); // Resume replaces Play on the paused track
    }
}
