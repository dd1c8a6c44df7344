/*
 * Stand-in for the remote hosts that the track URLs in src/main/res/values/arrays.xml name: the podcast
 * host (RSS feed), the file host (remote audio files) and the Shoutcast server (live stream and its
 * /7.html status page). It serves the audio files in stubs/server/media/ on the loopback address only.
 *
 *   java stubs/server/MediaServer.java [port] [mediaDir]     (from the repository root; port 8765)
 *
 *   /media/<file>  the file, with its content type and length
 *   /feed.xml      RSS 2.0 feed built from the folder at request time, one item per file
 *   /stream        the first file, looped at its bitrate, with ICY headers
 *   /7.html        Shoutcast status: current,status,peak,max,unique,bitrate,songtitle
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class MediaServer {

    static final int MAX_LISTENERS = 32;
    static final String AUTHOR = "Loopback Media";

    static File mediaDir;
    static final Map<String, Integer> listeners = new ConcurrentHashMap<>(); // address -> open /stream connections
    static int current, peak;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        mediaDir = new File(args.length > 1 ? args[1] : "stubs/server/media");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/media/", MediaServer::media);
        server.createContext("/feed.xml", MediaServer::feed);
        server.createContext("/stream", MediaServer::stream);
        server.createContext("/7.html", MediaServer::status);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("MediaServer on http://127.0.0.1:" + port + "/ serving " + mediaDir.getAbsolutePath());
    }

    static File[] files() {
        File[] files = mediaDir.listFiles(f -> f.isFile() && type(f) != null);
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static String type(File f) {
        String n = f.getName().toLowerCase();
        return n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".ogg") ? "audio/ogg" : n.endsWith(".wav") ? "audio/wav"
                : n.endsWith(".m4a") ? "audio/mp4" : null;
    }

    static String title(File f) {
        String n = f.getName().replaceFirst("\\.[^.]*$", "").replace('-', ' ').replace('_', ' ');
        return n.isEmpty() ? n : Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }

    /** Bitrate (kbps) of the first MPEG audio layer III frame, 0 when there is none. */
    static int bitrate(byte[] b) {
        int i = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') // skip an ID3v2 tag
            i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        for (; i + 2 < b.length; i++) {
            if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0 || (b[i + 1] & 0x06) != 0x02) continue;
            int index = (b[i + 2] & 0xf0) >> 4;
            if (index == 0 || index == 15) continue;
            boolean mpeg1 = (b[i + 1] & 0x18) == 0x18;
            return (mpeg1 ? new int[] {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                          : new int[] {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160})[index];
        }
        return 0;
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(body);
        }
    }

    static void media(HttpExchange x) throws IOException {
        String name = x.getRequestURI().getPath().substring("/media/".length());
        for (File f : files()) {
            if (f.getName().equals(name)) {
                send(x, 200, type(f), Files.readAllBytes(f.toPath()));
                return;
            }
        }
        send(x, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void feed(HttpExchange x) throws IOException {
        String host = x.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + x.getLocalAddress().getPort());
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Loopback Podcast</title>\n<link>" + base + "/</link>\n"
                + "<description>Episodes served from the media folder</description>\n"
                + "<itunes:author>" + AUTHOR + "</itunes:author>\n");
        for (File f : files()) {
            String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(f.lastModified()).atZone(ZoneOffset.UTC));
            rss.append("<item>\n<title>").append(xml(title(f))).append("</title>\n")
               .append("<description>").append(xml(f.getName())).append(", ").append(f.length()).append(" bytes</description>\n")
               .append("<itunes:author>").append(AUTHOR).append("</itunes:author>\n")
               .append("<pubDate>").append(date).append("</pubDate>\n")
               .append("<guid>").append(base).append("/media/").append(xml(f.getName())).append("</guid>\n")
               .append("<enclosure url=\"").append(base).append("/media/").append(xml(f.getName()))
               .append("\" length=\"").append(f.length()).append("\" type=\"").append(type(f)).append("\"/>\n</item>\n");
        }
        rss.append("</channel>\n</rss>\n");
        send(x, 200, "application/rss+xml; charset=utf-8", rss.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void stream(HttpExchange x) throws IOException {
        File[] files = files();
        if (files.length == 0) {
            send(x, 404, "text/plain", "No source".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String address = x.getRemoteAddress().getAddress().getHostAddress();
        synchronized (MediaServer.class) {
            if (current >= MAX_LISTENERS) {
                send(x, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.merge(address, 1, Integer::sum);
            peak = Math.max(peak, ++current);
        }
        try {
            byte[] data = Files.readAllBytes(files[0].toPath());
            int kbps = bitrate(data);
            x.getResponseHeaders().set("Content-Type", type(files[0]));
            x.getResponseHeaders().set("icy-name", "Loopback Radio");
            x.getResponseHeaders().set("icy-genre", "Test tones");
            x.getResponseHeaders().set("icy-br", String.valueOf(kbps));
            x.getResponseHeaders().set("icy-pub", "0");
            // The response goes out as an ordinary HTTP 200 with chunked transfer encoding,
            // because a length of 0 asks HttpServer for chunked output. It carries no icy-metaint
            // header and no metadata blocks, even when the client sends Icy-MetaData: 1. A
            // Shoutcast server instead answers with an ICY 200 OK status line, writes the raw
            // stream unchunked, and inserts song-title metadata every icy-metaint bytes when the
            // client asks for it.
            x.sendResponseHeaders(200, 0);
            int chunk = Math.max(256, (kbps > 0 ? kbps : 128) * 1000 / 8 / 4); // a quarter second
            try (OutputStream out = x.getResponseBody()) {
                for (int pos = 0, n; ; pos = (pos + n) % data.length) {
                    out.write(data, pos, n = Math.min(chunk, data.length - pos));
                    out.flush();
                    Thread.sleep(250);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } catch (IOException e) {
            // the listener went away
        } finally {
            synchronized (MediaServer.class) {
                current--;
                listeners.computeIfPresent(address, (a, n) -> n > 1 ? n - 1 : null);
            }
        }
    }

    static void status(HttpExchange x) throws IOException {
        File[] files = files();
        int kbps = files.length > 0 ? bitrate(Files.readAllBytes(files[0].toPath())) : 0;
        String line;
        synchronized (MediaServer.class) {
            line = current + "," + (files.length > 0 ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                    + listeners.size() + "," + kbps + "," + (files.length > 0 ? title(files[0]) : "");
        }
        send(x, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }
}
