/*
 * Exercises AudioCacheService on its own: downloads from a loopback HttpServer, refusal of an HTML
 * page, cancelling mid-transfer, deleting, and saving, reloading and merging cache files. Services
 * are built through Robolectric controllers and kept one per class name. pumpUntil idles the main
 * looper and hands any queued start intents to those controllers, as the system would. The
 * service's local broadcasts are collected into events, so tests wait on DOWNLOADED, SAVED, LOADED
 * or ERROR through has().
 */
package com.miritix.kennyg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.miritix.kennyg.CacheItem.CacheItemStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P prefixes the broadcast actions, the TO_PATH extra and SAVE_CACHE, while DOWNLOAD, DELETE
     * and the request extras use com.miritix.kennyg.; both are matched exactly.
     */
    private static final String P = "com.example.musicapp.";
    private static final String CACHE = "audio_cache.dat";
    private static final byte[] SONG = new byte[100_000];

    static {
        // i % 251 makes the bytes vary along the array, so a shifted or truncated copy fails
        // assertArrayEquals; every value is below 256 and fits a byte.
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) (i % 251);
        }
    }

    private Application app;
    private HttpServer server;
    private final CountDownLatch resume = new CountDownLatch(1); // /slow.mp3 sends its second half after it
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Filled by receiver on the main looper and read by has(); it keeps every broadcast in arrival
     * order.
     */
    private final List<Intent> events = new ArrayList<>(); // AudioCacheService's own broadcasts
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private AudioCacheService acs;
    private int startId;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Port 0 picks a free loopback port; download() reads the real one from getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", ex -> respond(ex, "audio/mpeg", false));
        server.createContext("/page", ex -> respond(ex, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", ex -> respond(ex, "audio/mpeg", true));
        server.start();
        acs = startAudioCacheService();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "SAVED", "LOADED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // CATEGORY_DEFAULT is added so broadcasts carrying that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Counting down first releases any /slow.mp3 handler still waiting before the server
        // stops.
        resume.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /**
     * Always declares the full SONG length, then writes and flushes the first half before the
     * rest; with pause set, the second half waits for resume or ten seconds, which lets a test see
     * DOWNLOADING and cancel in between.
     */
    private void respond(HttpExchange exchange, String type, boolean pause) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, SONG.length);
        OutputStream out = exchange.getResponseBody();
        out.write(SONG, 0, SONG.length / 2);
        out.flush();
        try {
            if (pause) {
                resume.await(10, TimeUnit.SECONDS);
            }
            out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
        } catch (InterruptedException | IOException ex) {
            // the client went away
        }
        exchange.close();
    }

    private AudioCacheService startAudioCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        return controller.get();
    }

    /** Hands a start request to the one live instance of its service, as the system does. */
    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws ClassNotFoundException {
        // Controllers are keyed by class name: a first start builds and creates the service with
        // this intent, and later starts reuse it with only onStartCommand and a growing startId.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Runs the main looper and delivers the recorded service starts until done holds. */
    private void pumpUntil(BooleanSupplier done) throws Exception {
        // Gives up after ten seconds through the assertion below.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The looper runs first so work posted by the last step, such as a start of another
            // service, is queued; each delivered start may queue more, which the loop drains.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                deliver(next);
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private boolean has(String action) {
        return events.stream().anyMatch(e -> e.getAction().equals(P + "AudioCache.broadcast." + action));
    }

    /** What a screen sends for "Download" / "Download and play". */
    private String download(String path, PendingIntent autoplay) throws Exception {
        // This URI is also the cache key the tests pass to getItem, isCached and getFilePath.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        Intent intent = new Intent("com.miritix.kennyg.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
            .putExtra("com.miritix.kennyg.extra.FROM_URI", uri);
        // Both autoplay extras are added only when a PendingIntent is given; otherwise it is a
        // plain download.
        if (autoplay != null) {
            intent.putExtra("com.miritix.kennyg.extra.AUTOPLAY", true)
                .putExtra("com.miritix.kennyg.extra.AUTOPLAY_INTENT", autoplay);
        }
        deliver(intent);
        return uri;
    }

    @Test
    public void downloadAndPlayCachesTheFileThenSendsTheAutoplayIntent() throws Exception {
        // A broadcast PendingIntent whose action the test later looks for among the sent
        // broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        String uri = download("/song.mp3", autoplay);
        pumpUntil(() -> has("DOWNLOADED"));

        String path = acs.getFilePath(uri);
        // The first recorded event carries the cached file's path, the same one getFilePath
        // returns.
        assertEquals(path, events.get(0).getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(acs.isCached(uri));
        assertEquals(CacheItemStatus.DOWNLOADED, acs.getItem(uri).status);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
        // The service has left the foreground once the download ended.
        assertTrue(shadowOf(acs).isForegroundStopped());

        // asked again: already in the cache, so no download and no download notification
        download("/song.mp3", null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(acs).isForegroundStopped());
    }

    @Test
    public void htmlPageIsRefused() throws Exception {
        String uri = download("/page", null);
        // The page is served as text/html; the item ends in ERROR and no file is left at its path.
        pumpUntil(() -> acs.getItem(uri).status == CacheItemStatus.ERROR);
        assertFalse(acs.isCached(uri));
        assertFalse(new File(acs.getFilePath(uri)).exists());
    }

    @Test
    public void cancelWhileDownloadingLeavesNoFile() throws Exception {
        String uri = download("/slow.mp3", null);
        // DOWNLOADING holds while the slow handler waits for resume.
        pumpUntil(() -> acs.getItem(uri).status == CacheItemStatus.DOWNLOADING);
        String path = acs.getFilePath(uri);
        acs.cancelDownload(uri);
        pumpUntil(() -> true); // the cancel reaches the running downloader at once
        resume.countDown();
        pumpUntil(() -> acs.getItem(uri).status == CacheItemStatus.CANCELLED);
        assertFalse(acs.isCached(uri));
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file remains after the cancel.
        assertFalse(new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = download("/song.mp3", null);
        pumpUntil(() -> acs.isCached(uri));
        File file = new File(acs.getFilePath(uri));
        assertTrue(file.exists());

        deliver(new Intent("com.miritix.kennyg.AudioCache.action.DELETE", null, app, AudioCacheService.class)
            .putExtra("com.miritix.kennyg.extra.FROM_URI", uri));
        pumpUntil(() -> !acs.isCached(uri));
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsWithTheSameEntries() throws Exception {
        // The cache file does not exist yet, so loading it broadcasts ERROR, which must happen
        // before entries are made.
        acs.setCurrentCache(CACHE);
        pumpUntil(() -> has("ERROR")); // no file yet
        acs.setItemFlag("http://a/1.mp3", true);
        acs.setItemValue("http://a/1.mp3", 1234);
        acs.setItemStatus("http://a/1.mp3", CacheItemStatus.DOWNLOADED);
        acs.setItemStatus("http://a/2.mp3", CacheItemStatus.QUEUED);
        // The save is requested through an intent; the JSON captured afterwards is compared with
        // the reloaded map.
        deliver(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        pumpUntil(() -> has("SAVED"));
        String saved = acs.cacheMap.toJson().toString();

        // a new process: nothing in memory
        services.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.putCacheMap(CACHE, null);
        AudioCacheService restarted = startAudioCacheService();
        restarted.setCurrentCache(CACHE);
        // The restarted service reports the entry as cached only after reading the file; the value
        // 1234 and the whole JSON must match what was saved.
        pumpUntil(() -> restarted.isCached("http://a/1.mp3"));
        assertEquals(1234, restarted.getItem("http://a/1.mp3").value);
        assertEquals(saved, restarted.cacheMap.toJson().toString());
    }

    @Test
    public void mergeCacheMergesAnotherFileOnce() throws Exception {
        String other = "Audio547051_cache.dat";
        // A second cache file holds url 1 as flagged and downloaded.
        AudioCacheMap otherMap = new AudioCacheMap(null);
        otherMap.setFlag("http://a/1.mp3", true);
        otherMap.setStatus("http://a/1.mp3", CacheItemStatus.DOWNLOADED);
        AudioCacheSaver.writeCache(app, other, otherMap);
        acs.setCurrentCache(CACHE);
        pumpUntil(() -> has("ERROR"));
        acs.setItemStatus("http://a/1.mp3", CacheItemStatus.QUEUED); // not cached here: the file's entry wins
        acs.setItemStatus("http://a/2.mp3", CacheItemStatus.ERROR);

        // mergeCache reads the other file and removes it once merged; url 2, absent there, keeps
        // its local ERROR status.
        acs.mergeCache(other);
        pumpUntil(() -> has("LOADED") && !app.getFileStreamPath(other).exists());
        assertTrue(acs.isCached("http://a/1.mp3"));
        assertEquals(CacheItemStatus.DOWNLOADED, acs.getItem("http://a/1.mp3").status);
        assertEquals(CacheItemStatus.ERROR, acs.getItem("http://a/2.mp3").status);

        // Merging the same name again queues no service start, so the second merge is not carried
        // out.
        AudioCacheSaver.writeCache(app, other, otherMap);
        acs.mergeCache(other);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
