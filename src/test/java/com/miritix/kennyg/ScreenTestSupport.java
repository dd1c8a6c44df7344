/*
 * Acts as the system for the screen tests: the constructor hands out binders for the bind intents
 * and sets default pages, serve() starts the loopback server, open() gives a Screen that acts as
 * the user, and until() keeps services, the main looper and worker threads moving until a
 * condition holds. The services map is shared, so a screen's binder and the intents delivered by
 * deliver() reach the same service object. The server thread writes requests and the test thread
 * reads them. mediaStore() must be called before the action that inserts, and close() stops the
 * server again.
 */
package com.miritix.kennyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the system's part for the screen tests: bindService gets the real AudioService and
 * AudioCacheService binders; every started service intent runs through one real instance of its service
 * (IntentServices on their own worker thread); media info is registered for the data sources; a loopback
 * server on 127.0.0.1:8765 serves /media/&lt;file&gt; (stubs/server/media), /feed.xml and /7.html; a MediaStore
 * keeps the sounds set by SetRingtoneService; a Screen drives an open screen as the user does.
 */
final class ScreenTestSupport implements AutoCloseable {

    /**
     * Must agree with the port in serve() and with the enclosure URLs in episode().
     */
    static final String HOST = "http://127.0.0.1:8765";
    /** The Shoutcast status served at /7.html: current, status, peak, max, unique, bitrate, song title. */
    static final String STATUS = "7,1,12,100,5,128,Kenny G - Songbird";
    /**
     * Relative path, resolved against the working directory of the test run.
     */
    static final Path MEDIA = Paths.get("stubs/server/media");

    final Application app = RuntimeEnvironment.getApplication();
    /** Paths the loopback server was asked for, in order. */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Path to response body; the constructor fills in defaults, and tests can add or replace
     * entries before the server is asked for them.
     */
    final Map<String, String> pages = new HashMap<>();
    /**
     * Keyed by class name; holds one instance per service class for both binding and started
     * intents.
     */
    private final Map<String, Service> services = new HashMap<>();
    /** Intents used only to bind; Robolectric records binds as started services too, delivery skips them. */
    private final Intent[] binds = { new Intent("com.miritix.kennyg.audio.action.START", null, app, AudioService.class),
            new Intent(app, AudioCacheService.class) };
    private HttpServer server;
    /**
     * Raised before each delivery, so onStartCommand sees rising start ids beginning at 1.
     */
    private int startId;

    /**
     * PLAY is bound here as well but is not in binds, so a started PLAY intent is still delivered
     * by deliver().
     */
    ScreenTestSupport() {
        // the screens' binds: the player with START (or PLAY), the cache service plainly
        for (Intent bind : List.of(binds[0], binds[1], new Intent("com.miritix.kennyg.audio.action.PLAY", null, app,
                AudioService.class))) {
            Service service = service(serviceClass(bind));
            // The binder comes from onBind of the shared instance, so a bound screen and deliver()
            // reach the same service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        }
        pages.put("/7.html", "<html><body>" + STATUS + "</body></html>");
        pages.put("/feed.xml", "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/"
                + "podcast-1.0.dtd\"><channel><title>Loopback Podcast</title>" + episode(1) + episode(2) + "</channel></rss>");
    }

    private static String episode(int n) {
        // The day is written as "0" + n, so only single-digit n gives a two-digit day; episode(1)
        // yields "Mon, 01 Jan 2018", and its enclosure points at /media/episode-1.mp3 on the
        // loopback server.
        return "<item><title>Episode " + n + "</title><description>Episode " + n + " notes</description><itunes:author>"
                + "Loopback Media</itunes:author><pubDate>Mon, 0" + n + " Jan 2018 10:00:00 GMT</pubDate><enclosure url=\""
                + HOST + "/media/episode-" + n + ".mp3\" length=\"3168\" type=\"audio/mpeg\"/></item>";
    }

    /** The one running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent builds the service and runs onCreate only on first use; later calls
        // return that same instance.
        return (T) services.computeIfAbsent(cls.getName(), n -> Robolectric.buildService(cls).create().get());
    }

    AudioService player() {
        return service(AudioService.class);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // Each delivered or bound intent must name its component explicitly, since the class
            // comes from the component's class name.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            // An unknown class fails the test as an AssertionError, not a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Delivers the started service intents recorded so far to their services; returns how many. */
    int deliver() {
        int n = 0;
        // getNextStartedService removes each intent it returns, so an intent is delivered once
        // even if deliver() runs again.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // filterEquals compares action, data, type, component and categories but not extras,
            // so a started intent that matches a bind intent in those fields is skipped too.
            if (!i.filterEquals(binds[0]) && !i.filterEquals(binds[1])) {
                service(serviceClass(i)).onStartCommand(i, 0, ++startId);
                n++;
            }
        }
        return n;
    }

    /** Runs the system (started services, main looper, worker threads) until cond holds; fails after 10 s. */
    void until(BooleanSupplier cond) {
        // Each pass delivers started intents, runs the main looper's queued work and then tests
        // the condition; the deadline is checked after that, so a condition that holds on the last
        // pass still passes.
        for (long end = System.currentTimeMillis() + 10_000; ; ) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 10 s");
            }
            try {
                // The 20 ms pause gives worker threads and the server thread time to make progress
                // between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** How many times the loopback server was asked for the path. */
    long requests(String path) {
        // Matches whole paths only; getPath leaves out query strings, so they never count.
        return requests.stream().filter(path::equals).count();
    }

    /** Media info for a data source given by URI or path (remote file, stream, cached file). */
    static void media(String uri, int durationMs) {
        // Registers the duration with a preparation delay of 0, so the shadow player prepares at
        // once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /**
     * Media info for an asset (path under src/main/assets) opened as a file descriptor, as the player and
     * the tag reader open it; returns its data source, to register tags on.
     */
    DataSource asset(String path, int durationMs) throws IOException {
        // The transform keys a descriptor as "asset@" plus its start offset, so the descriptor the
        // player opens later maps to the same data source as this one.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The descriptor is closed after registration; the key does not depend on it staying open.
        try (AssetFileDescriptor afd = app.getAssets().openFd(path)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
            return source;
        }
    }

    /** Tags the media retriever reads from the data source. */
    static void tags(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The device's MediaStore as a target-28 app sees it: inserted rows are kept, by file path. */
    static List<ContentValues> mediaStore() {
        // Copy-on-write, because inserts may come from a service's worker thread while the test
        // reads.
        List<ContentValues> rows = new CopyOnWriteArrayList<>();
        // Registering under the "media" authority replaces any earlier provider, and each call
        // starts a new empty list.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            // The new row's id is the row count, so the first insert returns the given URI with /1
            // appended.
            @Override public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        return rows;
    }

    /**
     * With the storage and settings permissions granted, picks "set as notification sound" (group 2) on the row
     * until the sound is set; checks the MediaStore row of the copy, and returns the copy.
     */
    File notificationSound(Screen<?> ui, int position, String name) {
        // Permissions and a mounted external storage are set before the choice, so the service can
        // copy the file and change the setting.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered before choose(), so the insert is captured; store.get(0) then expects the
        // copy's row to be the first insert.
        List<ContentValues> store = mediaStore();
        ui.choose(position, 2);
        until(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        File sound = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), name);
        assertEquals(sound.getAbsolutePath(), store.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(store.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        return sound;
    }

    /** Starts the loopback server; waits while another test run holds the port. */
    ScreenTestSupport serve() throws IOException, InterruptedException {
        // Retries every 100 ms and gives up after 601 failed binds, about 60 s, by rethrowing the
        // BindException.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                if (tries > 600) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            // substring(7) strips "/media/", leaving the file name under MEDIA.
            Path file = path.startsWith("/media/") ? MEDIA.resolve(path.substring(7)) : null;
            // Media files are read at each request, so a missing file gives 404; other paths are
            // answered from pages or get 404.
            byte[] body = file != null ? (Files.isRegularFile(file) ? Files.readAllBytes(file) : null)
                    : pages.containsKey(path) ? pages.get(path).getBytes(StandardCharsets.UTF_8) : null;
            // The content type depends only on the path, so it is set even on a 404.
            ex.getResponseHeaders().set("Content-Type", file != null ? "audio/mpeg"
                    : path.endsWith(".xml") ? "application/rss+xml" : "text/html");
            // A length of -1 sends no body, which the 404 needs; a 200 sends the exact byte count.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return this;
    }

    @Override
    public void close() {
        // Setting server to null makes close() safe to repeat and lets serve() start the server
        // again.
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Opens a screen (created, started, resumed, visible). */
    <A extends Activity> Screen<A> open(Class<A> cls) {
        // setup() runs create, start, postCreate, resume and visible in order.
        return new Screen<>(Robolectric.buildActivity(cls).setup());
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    /** A field of the latest dialog; null while hidden or not in that dialog (a progress dialog). */
    static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** An open screen and the user's part on it: rows of its list, their context menus, its views. */
    final class Screen<A extends Activity> {
        final ActivityController<A> controller;
        final A activity;

        Screen(ActivityController<A> controller) {
            this.controller = controller;
            activity = controller.get();
        }

        /** The row at that position of the screen's list, laid out on a 1080x1920 screen; null if none. */
        View row(int position) {
            // Measuring and laying out at 1080x1920 makes the list bind its rows; before layout,
            // findViewHolderForAdapterPosition finds none.
            RecyclerView list = activity.findViewById(R.id.recycler);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        }

        /** Long-presses the row: the context menu the screen builds for it. */
        private ContextMenuBuilder menu(int position) {
            ContextMenuBuilder menu = new ContextMenuBuilder(activity);
            // The row must be laid out on screen; a null row fails here.
            row(position).createContextMenu(menu);
            return menu;
        }

        /** The groups of the row's context menu, in order. */
        List<Integer> groups(int position) {
            List<Integer> groups = new ArrayList<>();
            ContextMenuBuilder menu = menu(position);
            for (int i = 0; i < menu.size(); i++) {
                groups.add(menu.getItem(i).getGroupId());
            }
            return groups;
        }

        /** Picks the row's context-menu entry of that group, as the system delivers the choice; the screen's answer. */
        boolean choose(int position, int group) {
            ContextMenuBuilder menu = menu(position);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getGroupId() == group) {
                    return activity.onContextItemSelected(item);
                }
            }
            throw new AssertionError("no entry of group " + group);
        }

        String text(int id) {
            return ScreenTestSupport.text(activity.getWindow().getDecorView(), id);
        }

        void click(int id) {
            activity.findViewById(id).performClick();
        }

        /** Taps the row, until the service plays. */
        void play(int position) {
            row(position).performClick();
            // If the service never plays, until() fails the test after 10 s.
            until(() -> player().isPlaying());
        }

        /** Taps the pause button, until the service is paused. */
        void pause() {
            click(R.id.pause);
            until(() -> player().isPaused());
        }

        /** Taps the next button, until the service plays. */
        void next() {
            click(R.id.next);
            until(() -> player().isPlaying());
        }

        /** Shares from the action bar: the text of the ACTION_SEND intent the screen starts. */
        String share() {
            shadowOf(activity).clickMenuItem(R.id.share);
            // getNextStartedActivity removes the intent, so each share() reads the next one
            // started.
            Intent send = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            return send.getStringExtra(Intent.EXTRA_TEXT);
        }

        /** The play order and repeat mode the screen stored. */
        List<String> storedModes() {
            // The file name and keys must match those the screen writes; mode 0 is MODE_PRIVATE.
            SharedPreferences prefs = activity.getSharedPreferences("com.miritix.kennyg.AudioActivity", 0);
            return Arrays.asList(prefs.getString("PLAYLIST_MODE", null), prefs.getString("REPEAT_MODE", null));
        }

        void close() {
            // Runs the lifecycle back down in reverse order to setup().
            controller.pause().stop().destroy();
        }
    }
}
