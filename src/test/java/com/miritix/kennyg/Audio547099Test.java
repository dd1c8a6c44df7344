package com.miritix.kennyg;

import static com.miritix.kennyg.ScreenTestSupport.dialogText;
import static com.miritix.kennyg.ScreenTestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.miritix.kennyg.ScreenTestSupport.Screen;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    private Screen<Audio547099> ui;
    private Audio547099 screen;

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
        ui.close();
        sys.close();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** Opens the screen until its list (the podcast row expanded into two episodes) reaches the service. */
    private void open() {
        ui = sys.open(Audio547099.class);
        screen = ui.activity;
        RecyclerView list = screen.findViewById(R.id.recycler);
        sys.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && sys.player().getPlaylist() != null);
    }

    @Test
    public void openExpandsThePodcastRowSavesAndReopensFromTheFile() {
        assertEquals("G784", text(ui.row(0), R.id.row_title));
        assertEquals(STREAM, sys.player().getPlaylist().getItemUri(1));
        assertEquals("Episode 1", text(ui.row(2), R.id.row_title));
        assertEquals(EP1, sys.player().getPlaylist().getItemUri(2));
        sys.until(() -> new File(screen.getFilesDir(), "Audio547099_playlist.json").exists());
        assertEquals(1, sys.requests("/feed.xml"));

        ui.close();
        open(); // within 24 h: the saved list, no new fetch
        assertEquals("Episode 2", text(ui.row(3), R.id.row_title));
        assertEquals(1, sys.requests("/feed.xml"));
    }

    @Test
    public void tapPlaysTheRowThenPauseNextAndShareFollowTheService() {
        ui.play(0);
        assertEquals("G784", ui.text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        ui.pause();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        ui.click(R.id.next);
        sys.until(() -> sys.player().isPlaying() && "Loopback Radio".equals(ui.text(R.id.track_title)));
        assertEquals(STREAM, sys.player().getCurrentItem().uri);

        assertEquals("Listening to Loopback Radio " + STREAM, ui.share());
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreStoredAndHandedToTheService() {
        ui.click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, sys.player().getPlaylist().playOrder);

        ui.click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, sys.player().getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        assertEquals(List.of("SHUFFLE", "ONE_TRACK"), ui.storedModes());
    }

    @Test
    public void rowShareDescribesTheEpisode() {
        ui.choose(2, 4);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Episode 1 (Loopback Podcast, Loopback Media, 2018) " + EP1,
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void streamInfoShowsTheStatusPageAndAFailedStreamIsNotQueriedAgain() {
        ui.choose(1, 6);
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
        ui.choose(1, 6);
        sys.until(() -> STREAM.equals(screen.lastFailedUrl) && "Loopback Radio".equals(screen.trackInfoTitle));
        assertEquals("", screen.trackInfoShoutcast);

        long queries = sys.requests("/7.html");
        screen.trackInfoTitle = null;
        ui.choose(1, 6);
        assertNull(screen.pendingTask); // no lookup started
        sys.until(() -> "Loopback Radio".equals(screen.trackInfoTitle));
        assertEquals(queries, sys.requests("/7.html"));
    }

    @Test
    public void assetInfoShowsItsTagsAndUnreadableTagsToast() {
        ScreenTestSupport.tags(asset, "Kenny G", "Breathless", "1992");
        ui.choose(0, 6);
        sys.until(() -> "Kenny G".equals(dialogText(R.id.artist_text)));
        assertEquals("G784", dialogText(R.id.title_text));
        assertEquals("Breathless", dialogText(R.id.album_text));
        assertEquals("1992", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertNull(screen.pendingItem); // the lookup is over: a rotation does not start it again

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(EP1), new IllegalArgumentException("not audio"));
        ui.choose(2, 6);
        sys.until(() -> screen.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationSoundIsSetWithThePermissionGranted() throws Exception {
        File sound = sys.notificationSound(ui, 0, "tone_784.mp3");
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/tone_784.mp3").toPath()),
                Files.readAllBytes(sound.toPath()));
    }

    @Test
    public void downloadAndPlayCachesTheEpisodeThenDeleteRemovesIt() throws Exception {
        List<Integer> assetGroups = ui.groups(0);
        assertFalse(assetGroups.contains(11) || assetGroups.contains(12)); // only remote files download
        assertFalse(ui.groups(1).contains(11)); // the live stream
        assertTrue(ui.groups(2).containsAll(List.of(11, 12, 13, 14, 18, 19)));

        AudioCacheService cache = sys.service(AudioCacheService.class);
        ui.choose(2, 11);
        sys.until(() -> cache.isCached(EP1) && sys.player().isPlaying());
        File file = new File(cache.getFilePath(EP1));
        assertArrayEquals(Files.readAllBytes(ScreenTestSupport.MEDIA.resolve("episode-1.mp3")),
                Files.readAllBytes(file.toPath()));
        assertEquals(EP1, sys.player().getCurrentItem().uri);
        // the cache sync after the state change marks the playing item
        sys.until(() -> cache.getItem(EP1).status == CacheItem.CacheItemStatus.STREAMING);
        assertTrue(ui.groups(2).containsAll(List.of(16, 17)));

        ui.choose(2, 19);
        sys.until(() -> !cache.isCached(EP1));
        assertFalse(file.exists());
    }
}
