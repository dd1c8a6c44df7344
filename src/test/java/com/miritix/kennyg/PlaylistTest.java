/*
 * Tests Playlist under Robolectric: building it from resource arrays, the expandable check, moving
 * between tracks under each repeat mode and under shuffle, saving and reloading it as a file, and
 * expanding podcast rows into episodes fetched from a loopback HTTP server. Most tests get their
 * list from screen092, which fixes the Audio547092 arrays and folder and varies only the repeat
 * mode. Each test builds its own Playlist, so no state is shared between tests, and servers are
 * stopped in finally blocks so their ports are freed.
 */
package com.miritix.kennyg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.Arrays;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The Robolectric application supplies the resources the builder reads and the context the
     * loader saves and loads through.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds the Audio547092 list, which has three tracks (the tests below expect indices 0 to 2);
     * the repeat mode is set on the builder before build(), so the list starts out in that mode.
     */
    private Playlist screen092(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio547092_track_files, R.array.Audio547092_track_titles,
                R.array.Audio547092_track_descriptions, R.array.Audio547092_track_types);
        builder.storageFolder = "Audio547092/playlist_984841_861315_547092";
        builder.repeatMode = repeatMode;
        return builder.build();
    }

    /**
     * Row by row, Audio547051 is expected to hold an asset, a remote file and a live stream; the
     * list's id comes from storageFolder and its audioFolder equals that id.
     */
    @Test
    public void buildsScreenListFromItsArrays() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.storageFolder = "Audio547051/playlist_984841_861315_547051";
        builder = builder.fromResources(context, R.array.Audio547051_track_files, R.array.Audio547051_track_titles,
                R.array.Audio547051_track_descriptions, R.array.Audio547051_track_types);
        builder.ownerClassName = "com.miritix.kennyg.Audio547051";
        Playlist playlist = builder.build();

        Resources res = context.getResources();
        String[] files = res.getStringArray(R.array.Audio547051_track_files);
        assertEquals(files.length, playlist.size());
        assertEquals(TrackType.ASSET, playlist.getItem(0).type);
        assertEquals(TrackType.REMOTE, playlist.getItem(1).type);
        assertTrue(playlist.getItem(2).type.isLiveStream());
        assertEquals(res.getStringArray(R.array.Audio547051_track_titles)[1], playlist.getItem(1).title);
        assertEquals(files[2], playlist.getItemUri(2));
        assertEquals("Audio547051/playlist_984841_861315_547051", playlist.id);
        assertEquals(playlist.id, playlist.audioFolder);
        // A new list has no current track (index -1, null item), which is why a first advance
        // lands on index 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void onlyListsWithAPodcastRowAreExpandable() {
        // Only the types array and the files array are passed, so whether a list is expandable is
        // decided from these resources alone, without building the list.
        assertTrue(Playlist.isExpandable(context, R.array.Audio547092_track_types, R.array.Audio547092_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio547051_track_types, R.array.Audio547051_track_files));
    }

    /**
     * Traces each mode: under OFF, a manual advance from -1 goes to 0, previous stays at 0, and at
     * the last index 2 a manual advance stays put while a completed track stops the list (-1);
     * under ONE_TRACK, a completed track repeats index 1 but a manual advance moves on to 2; under
     * ALL_TRACKS, completing track 2 wraps to 0 and previous from 0 wraps back to 2.
     */
    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist off = screen092(Playlist.RepeatMode.OFF);
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, off.getCurrentIndex());
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        off.setCurrentIndex(2);
        off.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, off.getCurrentIndex());
        off.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, off.getCurrentIndex());

        Playlist one = screen092(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        one.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, one.getCurrentIndex());
        one.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, one.getCurrentIndex());

        Playlist all = screen092(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        all.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysEveryTrackInItsOwnOrder() {
        Playlist playlist = screen092(Playlist.RepeatMode.ALL_TRACKS);
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        AudioItem first = playlist.getItem(0);
        int[] sequential = {0, 1, 2};
        int[] order = sequential;
        // A shuffle can happen to give 0,1,2 again, so it reshuffles up to 50 times until the
        // walked order differs; the assertion below fails only if all 50 orders came out
        // sequential.
        for (int attempt = 0; attempt < 50 && Arrays.equals(order, sequential); attempt++) {
            playlist.shuffle();
            // Resetting to -1 makes the next size() manual advances walk the whole shuffled order
            // from its start.
            playlist.setCurrentIndex(-1);
            order = new int[playlist.size()];
            for (int i = 0; i < order.length; i++) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                order[i] = playlist.getCurrentIndex();
            }
        }
        assertNotEquals("shuffle never changed the play order", Arrays.toString(sequential), Arrays.toString(order));
        int[] sorted = order.clone();
        Arrays.sort(sorted);
        // The sorted order must equal 0,1,2, so every track is played exactly once per pass.
        assertArrayEquals(sequential, sorted);
        // Shuffling changes only the play order: item positions stay the same, so getItem(0) is
        // still the first track.
        assertEquals(first, playlist.getItem(0));
        // After the loop the current track is order[2]; previous steps back through the shuffled
        // order, not by index, so it reaches order[1].
        playlist.previous();
        assertEquals(order[1], playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        // The manual advance returns to order[2]; completing the last track of the order under
        // ALL_TRACKS wraps to order[0].
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(order[0], playlist.getCurrentIndex());
    }

    @Test
    public void savedListLoadsBackKeepingWhenItWasBuilt() throws Exception {
        Playlist playlist = screen092(Playlist.RepeatMode.ALL_TRACKS);
        playlist.author = "Loopback Media";
        // The build time is set two hours (7,200,000 ms) in the past, so a timestamp taken at save
        // or load time would not match and would fail the check.
        long built = System.currentTimeMillis() - 7_200_000L;
        playlist.createdMillis = built;
        new Playlist.PlaylistLoader(playlist).save(context, "Audio547092_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio547092_playlist.json");
        assertEquals(built, loader.createdMillis);
        Playlist loaded = loader.getPlaylist(context);
        new Playlist.PlaylistLoader(loaded).save(context, "Audio547092_playlist.json");   // LOADED re-saves
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio547092_playlist.json");
        assertEquals(built, loader.createdMillis);

        loaded = loader.getPlaylist(context);
        // Sameness is checked by isSamePlaylist and isSameItem, plus the fields that must survive
        // the file: folder, author, repeat mode, size and titles.
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(playlist.audioFolder, loaded.audioFolder);
        assertEquals("Loopback Media", loaded.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(playlist.size(), loaded.size());
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(playlist.getItem(i).isSameItem(loaded.getItem(i)));
            assertEquals(playlist.getItem(i).title, loaded.getItem(i).title);
        }
        // Loading a file that was never saved must throw FileNotFoundException; fail() catches the
        // case where load returns normally instead.
        try {
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expanderReplacesFeedRowsByTheirAudioEnclosures() throws Exception {
        // The feed has three items, but the video/mp4 one is expected to be dropped; One takes its
        // artist from the channel's itunes:author, while Two has its own author and an
        // itunes:summary in place of a description.
        String feed = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
                + "<channel><title>Show</title><itunes:author>Host</itunes:author>"
                + "<item><title>One</title><description>First</description><pubDate>Sat, 01 Aug 2026 00:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://127.0.0.1:1/one.mp3\" length=\"9\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Clip</title><enclosure url=\"http://127.0.0.1:1/clip.mp4\" length=\"9\" type=\"video/mp4\"/></item>"
                + "<item><title>Two</title><itunes:summary>Second</itunes:summary><itunes:author>Guest</itunes:author>"
                + "<pubDate>Mon, 02 Feb 2025 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"http://127.0.0.1:1/two.ogg\" length=\"9\" type=\"audio/ogg\"/></item></channel></rss>";
        // Port 0 lets the system pick a free port, which is read back into the feed URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", x -> {
            byte[] body = feed.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio547092/playlist_984841_861315_547092", "Podcasts");
            expander.author = "Owner";
            Playlist playlist = expander.expand(new String[] {"tone_659.mp3", url, "http://127.0.0.1:1/stream"},
                    new String[] {"Tone", "Feed", "Radio"}, new String[] {"", "", ""},
                    new String[] {"asset", "podcast", "stream"}).build();

            // Three input rows become four tracks: the asset, the two audio episodes that replace
            // the podcast row, and the stream.
            assertEquals(4, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            assertEquals(TrackType.STREAM, playlist.getItem(3).type);
            AudioItem one = playlist.getItem(1), two = playlist.getItem(2);
            assertTrue(one.isCacheable() && two.isCacheable());
            assertEquals("http://127.0.0.1:1/one.mp3", one.uri);
            assertEquals("One", one.title);
            assertEquals("First", one.description);
            assertEquals("Show", one.album);
            assertEquals("Host", one.artist);
            // The year is the year of the item's pubDate, so 2026 and 2025 here.
            assertEquals("2026", one.year);
            assertEquals("Second", two.description);
            assertEquals("Guest", two.artist);
            assertEquals("2025", two.year);
            assertEquals("Audio547092/playlist_984841_861315_547092", playlist.audioFolder);
            assertEquals("Podcasts", playlist.title);
            assertEquals("Owner", playlist.author);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expanderBuildsNothingWhenAFeedFailsOrItIsCancelled() throws Exception {
        // Binding to port 0 and closing the socket at once yields a loopback port with nothing
        // listening, so the feed request is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        String[] row = {"asset", "podcast"};
        Playlist.PlaylistExpander failing = new Playlist.PlaylistExpander("id", "title");
        // One failed feed makes build() return null for the whole list, not a list holding only
        // the asset.
        assertNull(failing.expand(new String[] {"a.mp3", "http://127.0.0.1:" + port + "/feed.xml"},
                new String[] {"A", "F"}, new String[] {"", ""}, row).build());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "title");
        // Cancelled before expand, build() gives null even though every row is a plain asset.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"", ""},
                new String[] {"asset", "asset"}).build());
        assertTrue(cancelled.isCancelled());
    }
}
