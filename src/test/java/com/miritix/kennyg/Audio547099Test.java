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
import android.widget.ImageView;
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

/** Screen 099: asset, stream and podcast rows; the list comes through Audio547099_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class Audio547099Test {

    private static final String FOLDER = "Audio547099/playlist_984841_861315_547099";
    private static final String STREAM = ScreenTestSupport.HOST + "/stream";
    private static final String EP1 = ScreenTestSupport.HOST + "/media/episode-1.mp3";

    private ScreenTestSupport sys;
    private DataSource asset;
    private ActivityController<Audio547099> controller;
    private Audio547099 screen;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process: no cache in memory
        sys = new ScreenTestSupport().serve();
        asset = sys.asset(FOLDER + "/tone_784.mp3", 2000);
        ScreenTestSupport.media(STREAM, 60_000);
        ScreenTestSupport.media(EP1, 3000);
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        sys.close();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Opens the screen until its list (the podcast row expanded into two episodes) reaches the service. */
    private void open() {
        controller = Robolectric.buildActivity(Audio547099.class).setup();
        screen = controller.get();
        list = screen.findViewById(R.id.recycler);
        sys.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && player().getPlaylist() != null);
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

    /** Picks the row's context-menu entry of that group, as the system delivers the choice. */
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

    /** A field of the track-info dialog; null while hidden. */
    private String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private long requests(String path) {
        return sys.requests.stream().filter(path::equals).count();
    }

    @Test
    public void openExpandsThePodcastRowSavesAndReopensFromTheFile() {
        assertEquals("G784", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(STREAM, player().getPlaylist().getItemUri(1));
        assertEquals("Episode 1", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals(EP1, player().getPlaylist().getItemUri(2));
        sys.until(() -> new File(screen.getFilesDir(), "Audio547099_playlist.json").exists());
        assertEquals(1, requests("/feed.xml"));

        controller.pause().stop().destroy();
        open(); // within 24 h: the saved list, no new fetch
        assertEquals("Episode 2", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals(1, requests("/feed.xml"));
    }

    @Test
    public void tapPlaysTheRowThenPauseNextAndShareFollowTheService() {
        row(0).performClick();
        sys.until(() -> player().isPlaying());
        assertEquals("G784", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        sys.until(() -> player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.next);
        sys.until(() -> player().isPlaying() && "Loopback Radio".equals(text(R.id.track_title)));
        assertEquals(STREAM, player().getCurrentItem().uri);

        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Loopback Radio " + STREAM, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreStoredAndHandedToTheService() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, player().getPlaylist().playOrder);

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        SharedPreferences prefs = screen.getSharedPreferences("com.miritix.kennyg.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
    }

    @Test
    public void rowShareDescribesTheEpisode() {
        choose(2, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Episode 1 (Loopback Podcast, Loopback Media, 2018) " + EP1,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamInfoShowsTheStatusPageAndAFailedStreamIsNotQueriedAgain() {
        choose(1, 6);
        sys.until(() -> "Loopback Radio\n\nKenny G - Songbird".equals(dialogText(R.id.title_text)));
        assertEquals(screen.getString(R.string.metadata_status_online) + "\n"
                + screen.getString(R.string.metadata_current_listeners, 7, 5) + "\n"
                + screen.getString(R.string.metadata_peak_listeners, 12) + "\n"
                + screen.getString(R.string.metadata_max_listeners, 100) + "\n"
                + screen.getString(R.string.metadata_bitrate, 128), dialogText(R.id.shoutcast_text));
        assertEquals("A live stream", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));

        // Robolectric prepares a managed dialog only when it creates it: the shown dialog's fields are read
        sys.pages.put("/7.html", "<html><body>Not a status page</body></html>"); // -3: recorded as failed
        choose(1, 6);
        sys.until(() -> STREAM.equals(screen.lastFailedUrl) && "Loopback Radio".equals(screen.trackInfoTitle));
        assertEquals("", screen.trackInfoShoutcast);

        long queries = requests("/7.html");
        screen.trackInfoTitle = null;
        choose(1, 6);
        assertNull(screen.pendingTask); // no lookup started
        sys.until(() -> "Loopback Radio".equals(screen.trackInfoTitle));
        assertEquals(queries, requests("/7.html"));
    }

    @Test
    public void assetInfoShowsItsTagsAndUnreadableTagsToast() {
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kenny G");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Breathless");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1992");
        choose(0, 6);
        sys.until(() -> "Kenny G".equals(dialogText(R.id.artist_text)));
        assertEquals("G784", dialogText(R.id.title_text));
        assertEquals("Breathless", dialogText(R.id.album_text));
        assertEquals("1992", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull(screen.pendingItem); // the lookup is over: a rotation does not start it again

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EP1), new IllegalArgumentException("not audio"));
        choose(2, 6);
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
        File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "tone_784.mp3");
        assertEquals(sound.getAbsolutePath(), store.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(store.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/tone_784.mp3").toPath()),
                Files.readAllBytes(sound.toPath()));
    }

    @Test
    public void downloadAndPlayCachesTheEpisodeThenDeleteRemovesIt() throws Exception {
        List<Integer> assetGroups = groups(0);
        assertFalse(assetGroups.contains(11) || assetGroups.contains(12)); // only remote files download
        assertFalse(groups(1).contains(11)); // the live stream
        assertTrue(groups(2).containsAll(List.of(11, 12, 13, 14, 18, 19)));

        AudioCacheService cache = sys.service(AudioCacheService.class);
        choose(2, 11);
        sys.until(() -> cache.isCached(EP1) && player().isPlaying());
        File file = new File(cache.getFilePath(EP1));
        assertArrayEquals(Files.readAllBytes(ScreenTestSupport.MEDIA.resolve("episode-1.mp3")),
                Files.readAllBytes(file.toPath()));
        assertEquals(EP1, player().getCurrentItem().uri);
        // the cache sync after the state change marks the playing item
        sys.until(() -> cache.getItem(EP1).status == CacheItem.CacheItemStatus.STREAMING);
        assertTrue(groups(2).containsAll(List.of(16, 17)));

        choose(2, 19);
        sys.until(() -> !cache.isCached(EP1));
        assertFalse(file.exists());
    }
}
