/*
 * Runs the two background metadata tasks against real local inputs and waits for their results on
 * the main looper. StreamMetadataTask is aimed at a short-lived HttpServer on the loopback that
 * serves a status page at /7.html beside the /stream URL, and Recorder logs its onResult and
 * onError callbacks in order. AssetMetadataTask is given small local files whose tags or failures
 * are registered with ShadowMediaMetadataRetriever under the same descriptor, offset and length
 * the task reads. awaitDelivery polls because each task works off the main thread and only posts
 * its result to the main looper.
 */
package com.miritix.kennyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /** Records the stream task's callbacks in order. */
    private static class Recorder implements StreamMetadataTask.ResultListener {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onResult(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    }

    /** Runs the main looper until the worker's result has been delivered (bounded). */
    private static void awaitDelivery(List<?> results) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; if nothing arrives it returns anyway and the
        // test's assertions then fail on the list.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String streamUri;

    private List<Object> queryStream(String page, int port) throws Exception {
        HttpServer server = null;
        if (page != null) {
            // Port 0 lets the system pick a free port, which is read back afterwards to build the
            // stream URI.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Only /7.html is served, so the task must request that path on the stream's own host
            // and port to get a page.
            server.createContext("/7.html", exchange -> {
                byte[] body = page.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
            port = server.getAddress().getPort();
        }
        try {
            Recorder recorder = new Recorder();
            streamUri = "http://127.0.0.1:" + port + "/stream";
            // When page is null no server exists, and the port passed in is used unchanged, so the
            // connection fails.
            new StreamMetadataTask(recorder).execute(streamUri);
            awaitDelivery(recorder.calls);
            // The first callback ends awaitDelivery; further idles let an empty-info result that
            // is posted after an error land before the list is returned.
            for (int i = 0; i < 20; i++) { // the empty result follows the error
                shadowOf(Looper.getMainLooper()).idle();
            }
            return recorder.calls;
        } finally {
            if (server != null) {
                // Stopped with no delay, even when the task or an assertion throws.
                server.stop(0);
            }
        }
    }

    @Test
    public void streamTaskReadsShoutcastStatusPage() throws Exception {
        // The body holds comma-separated fields: current listeners, status, peak, max, unique,
        // bitrate, then the title; the title's own comma stays part of it, so everything after the
        // sixth field is taken whole.
        List<Object> calls = queryStream("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>", 0);
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void streamTaskFailuresReportErrorThenEmptyInfo() throws Exception {
        List<Object> calls = queryStream("<html><body>Not a status page</body></html>", 0);
        assertEquals(2, calls.size());
        // A page that is not a status page gives code -3, then onResult with the shared empty
        // instance, which assertSame checks.
        assertEquals(streamUri + " -3", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));

        int closedPort;
        // Binding and then closing the socket yields a loopback port with nothing listening, so
        // the connection fails with code -1.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        calls = queryStream(null, closedPort);
        assertEquals(2, calls.size());
        assertEquals(streamUri + " -1", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));
    }

    private static AssetFileDescriptor openFile(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 bytes are zeros; the shadow retriever answers from registered data, not from
            // file content.
            out.write(new byte[64]);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
    }

    @Test
    public void assetTaskDeliversTagsOrRunsFailure() throws Exception {
        AssetFileDescriptor tagged = openFile("tagged.mp3");
        // The key must match exactly what the task hands the retriever: this descriptor, offset 0
        // and length 64.
        DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kenny G");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Breathless");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1992");
        List<Object> results = new ArrayList<>();
        new AssetMetadataTask(results::add, () -> results.add("failed")).execute(tagged);
        awaitDelivery(results);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Kenny G", info.artist);
        assertEquals("Breathless", info.album);
        assertEquals("1992", info.year);
        // No title was registered, so the task passes null through rather than a default.
        assertNull(info.title);

        AssetFileDescriptor unreadable = openFile("unreadable.mp3");
        // The exception makes the retriever fail on this source, so the task runs the failure
        // callback instead of delivering a TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable.getFileDescriptor(), 0, 64),
                new IllegalArgumentException("not audio"));
        results.clear();
        new AssetMetadataTask(results::add, () -> results.add("failed")).execute(unreadable);
        awaitDelivery(results);
        assertEquals("failed", results.get(0));
    }
}
