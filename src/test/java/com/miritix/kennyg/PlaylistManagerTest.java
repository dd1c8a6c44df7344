/*
 * Runs the playlist manager services through onHandleIntent and checks the local broadcasts they
 * send and the status they keep. The first test expands a list whose podcast row is fetched from
 * the feed served by ScreenTestSupport, saves it as JSON in the files directory, reaches it from
 * AudioService by id, loads the file back, and loads it once more with a max age to get STALE. The
 * second test loads a file that does not exist. The manager's current playlist and status are read
 * through static accessors, so each step sees the state the previous one left.
 */
package com.miritix.kennyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String EXTRA = "com.miritix.kennyg.PlaylistManager.extra.";
    private static final String EP1 = ScreenTestSupport.HOST + "/media/episode-1.mp3";
    private static final String EP2 = ScreenTestSupport.HOST + "/media/episode-2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in arrival order by the receiver from listen and emptied by broadcasts().
     */
    private final List<Intent> received = new ArrayList<>();

    /** Registers for the manager's five broadcasts, as the screens do. */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            // Each action is the manager's prefix + "broadcast." + name, matching what the screens
            // register for.
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** Delivers the queued local broadcasts and returns them, oldest first. */
    private List<Intent> broadcasts() {
        // LocalBroadcastManager posts deliveries to the main looper, so without this idle the list
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> out = new ArrayList<>(received);
        received.clear();
        return out;
    }

    private static String action(Intent intent) {
        // Keeps the text after the last dot, e.g. "x.broadcast.PLAYLIST_LOADED" gives
        // "PLAYLIST_LOADED".
        return intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
    }

    @Test
    public void expandFetchesPodcastSavesAndLoadsBack() throws Exception {
        try (ScreenTestSupport sys = new ScreenTestSupport().serve()) { // serves /feed.xml with the two episodes
            String prefix = Audio547092_PlaylistManager.getActionPrefix();
            listen(prefix);
            Audio547092_PlaylistManager manager =
                    Robolectric.buildService(Audio547092_PlaylistManager.class).create().get();

            // as Audio547092.expandPlaylist()
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.storageFolder = "Audio547092/playlist_984841_861315_547092";
            builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
            builder.playOrder = Playlist.PlayOrder.SEQUENTIAL;
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = "com.miritix.kennyg.Audio547092";
            // EXPAND works on the list set here, so it must be in place before the intent is
            // handled.
            Audio547092_PlaylistManager.setCurrentPlaylist(builder.build());
            Intent expand = new Intent(prefix + "action.EXPAND", null, app, Audio547092_PlaylistManager.class);
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio547092_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio547092_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio547092_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio547092_track_types);
            expand.putExtra(EXTRA + "FILENAME", "Audio547092_playlist.json");
            // Saving after expanding makes a PLAYLIST_SAVED broadcast follow PLAYLIST_EXPANDED,
            // which is why two broadcasts are expected.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            manager.onHandleIntent(expand);

            List<Intent> out = broadcasts();
            assertEquals(2, out.size());
            assertEquals("PLAYLIST_EXPANDED", action(out.get(0)));
            // The list's id equals the storage folder set on the builder.
            assertEquals("Audio547092/playlist_984841_861315_547092", out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals("PLAYLIST_SAVED", action(out.get(1)));
            assertEquals(PlaylistStatus.SAVED, Audio547092_PlaylistManager.getStatus(manager));

            // the podcast row is replaced by its two enclosures, the other rows stay
            String[] types = app.getResources().getStringArray(R.array.Audio547092_track_types);
            int podcasts = 0;
            for (String type : types) {
                podcasts += "podcast".equalsIgnoreCase(type) ? 1 : 0;
            }
            assertEquals(1, podcasts);
            Playlist expanded = Audio547092_PlaylistManager.getCurrentPlaylist();
            // The one podcast row is replaced by two episodes: n rows minus 1 plus 2, e.g. 4 rows
            // become 5 items.
            assertEquals(types.length + 1, expanded.size());
            int first = expanded.indexOfUri(EP1);
            // The episodes sit next to each other in feed order, so EP2 directly follows EP1.
            assertEquals(first + 1, expanded.indexOfUri(EP2));
            AudioItem episode = expanded.getItem(first);
            assertEquals(TrackType.REMOTE, episode.type);
            assertEquals("Episode 1", episode.title);

            // the player is handed the expanded list: a PLAY naming it by id reaches an episode
            ScreenTestSupport.media(EP2, 3000);
            AudioService player = Robolectric.buildService(AudioService.class).create().get();
            // The intent carries only the id and index, with no load intent, so the service must
            // find the expanded list by that id.
            player.onStartCommand(new Intent("com.miritix.kennyg.audio.action.PLAY", null, app, AudioService.class)
                    .putExtra("com.miritix.kennyg.extra.PLAYLIST_ID", expanded.id)
                    .putExtra("com.miritix.kennyg.extra.TRACK_INDEX", first + 1), 0, 1);
            assertEquals(EP2, player.getCurrentItem().uri);

            File saved = new File(app.getFilesDir(), "Audio547092_playlist.json");
            String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
            // The raw file escapes "/" as "\/", so it is unescaped before searching for the URL.
            assertTrue(json.replace("\\/", "/").contains(EP2)); // org.json writes "/" as "\/"

            // LOAD as createLoadIntent sends it (no age limit) brings back an equal list
            manager.onHandleIntent(Audio547092_PlaylistManager.createLoadIntent(app, "Audio547092_playlist.json"));
            out = broadcasts();
            assertEquals(1, out.size());
            assertEquals("PLAYLIST_LOADED", action(out.get(0)));
            assertEquals(expanded.id, out.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(PlaylistStatus.FRESH, Audio547092_PlaylistManager.getStatus(manager));
            Playlist loaded = Audio547092_PlaylistManager.getCurrentPlaylist();
            // Loading builds a new object from the JSON, so the items are compared by isSameItem
            // and title rather than by reference.
            assertNotSame(expanded, loaded);
            assertEquals(expanded.size(), loaded.size());
            for (int i = 0; i < expanded.size(); i++) {
                assertTrue(expanded.getItem(i).isSameItem(loaded.getItem(i)));
                assertEquals(expanded.getItem(i).title, loaded.getItem(i).title);
            }

            // older than the screen's max age: STALE, so the screen expands again
            Thread.sleep(20);
            Intent load = Audio547092_PlaylistManager.createLoadIntent(app, "Audio547092_playlist.json");
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
            manager.onHandleIntent(load);
            out = broadcasts();
            assertEquals("PLAYLIST_NOT_LOADED", action(out.get(0)));
            assertEquals("STALE", out.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void missingFileIsNotLoaded() {
        // 051 broadcasts through the de-obfuscated LocalBroadcastManager
        listen(Audio547051_PlaylistManager.getPrefix());
        Audio547051_PlaylistManager manager =
                Robolectric.buildService(Audio547051_PlaylistManager.class).create().get();
        // No file was saved in this test, so the load finds nothing.
        manager.onHandleIntent(Audio547051_PlaylistManager.createLoadIntent(app, "Audio547051_playlist.json"));

        List<Intent> out = broadcasts();
        assertEquals(1, out.size());
        assertEquals("PLAYLIST_NOT_LOADED", action(out.get(0)));
        // The reason is sent as a status string, and the requested file name is echoed back in the
        // broadcast.
        assertEquals("NOT_FOUND", out.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("Audio547051_playlist.json", out.get(0).getStringExtra(EXTRA + "FILENAME"));
        // The manager also keeps NOT_FOUND as its own status after the failed load.
        assertEquals(PlaylistStatus.NOT_FOUND, Audio547051_PlaylistManager.readStatus(manager));
    }
}
