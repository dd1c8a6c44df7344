/*
 * Keeps one screen's tracks and moves through them: a current index, a play order that is either
 * display order or a permutation drawn by shuffle(), and a repeat mode that advance() and
 * previous() apply at the ends. PlaylistBuilder makes a list from resource arrays.
 * PlaylistExpander fetches RSS feeds on a worker thread and puts their audio enclosures in place
 * of the feed rows. PlaylistLoader saves a list as JSON and reads it back. Expander and loader
 * share Job's state, in which CANCELLED, once set from any thread, is never replaced, so their
 * loops stop and a cancelled expansion yields no list.
 */
package com.miritix.kennyg;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A screen's list of tracks with its current index, play order (a permutation of the indexes
 * used when shuffling) and repeat mode.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * One generator is shared by every list; shuffle() draws from it.
     */
    private static final Random random = new Random();

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum LoadPolicy { AUTOMATIC, MANUAL }

    /** Equals the builder's storage folder, or the expander's id. */
    public String id;
    /** Asset sub-folder of the ASSET tracks. */
    public String audioFolder;
    public String ownerClassName;

    public String title, description, author, category, artwork, version, info;
    public boolean saveToExtDir, shuffle, showNames, showArt;

    /**
     * Setting SHUFFLE alone reuses the existing shuffledOrder, which is the identity order until
     * shuffle() is called.
     */
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
    /**
     * PlaylistAdapter reads this to draw the current row's icon; nothing in Playlist itself
     * changes it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /** When the list was built or expanded (kept when it is saved and loaded again). */
    long createdMillis;

    /**
     * Held by reference, not copied. Its size fixes the length of shuffledOrder, so if the size
     * changes, isShuffled() stops matching and navigation falls back to display order until
     * shuffle() draws again.
     */
    private final List<AudioItem> items;
    /** Indexes in shuffled play order; a permutation of 0..size-1. */
    private int[] shuffledOrder;
    /**
     * -1 means no current track; every setter keeps this either -1 or a valid index.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order [0, 1, ..., n-1], so SHUFFLE without a draw behaves like
     * SEQUENTIAL. No track is current yet.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        shuffledOrder = new int[items.size()];
        for (int i = 0; i < shuffledOrder.length; i++) {
            shuffledOrder[i] = i;
        }
        createdMillis = System.currentTimeMillis();
    }

    /** Same logical list (same id); the other may be another instance. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false while no track is current.
        return currentIndex != -1 && index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track: with 3 items, setCurrentIndex(5) leaves
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /** Null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** Null when there is no current index. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The cache key of the item: its uri. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Index of this very item, -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares by identity, so an equal item with the same uri is not found; indexOfUri
            // matches by value.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with this uri, -1 when absent. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Draws a new random play order. Display order and indexes stay as they are. */
    public void shuffle() {
        // Inside-out Fisher–Yates: each i goes to a random slot j in 0..i, and the value that was
        // in slot j moves to slot i, so every permutation is equally likely. With 3 items and
        // draws j = 0, 0, 1 the array goes [0] → [1, 0] → [1, 2, 0].
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        // currentIndex is left as it is, so the current track stays current while its position in
        // play order moves.
        shuffledOrder = order;
    }

    /**
     * Moves to the next track in play order. COMPLETED under ONE_TRACK stays on the track. Past the
     * last track ALL_TRACKS wraps to the first; otherwise a COMPLETED track leaves no current track
     * (index -1: playback ends) and a MANUAL step stays on the last one. With no current track the
     * first track in play order becomes current.
     */
    public void advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return;
        }
        // ONE_TRACK repeats only on completion. A MANUAL step still moves on, and with no current
        // track the first track in play order is chosen.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return;
        }
        // positionOf gives -1 without a current track, so the step lands on position 0. Shuffled
        // example: with shuffledOrder [1, 2, 0] and current index 2, the position is 1 + 1 = 2 and
        // the next index is 0.
        int position = positionOf(currentIndex) + 1;
        // Sequential, 3 items, current index 2: position 3 is past the end. ALL_TRACKS wraps to
        // index 0, COMPLETED (which can only reach here under OFF) leaves -1, and MANUAL keeps 2.
        if (position >= n) {
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                position = 0;
            } else {
                if (reason == AdvanceReason.COMPLETED) {
                    currentIndex = -1;
                }
                return;
            }
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves to the previous track in play order. Before the first track ALL_TRACKS wraps to the
     * last; otherwise it stays on the first. With no current track the first becomes current.
     */
    public void previous() {
        int n = items.size();
        if (n == 0) {
            return;
        }
        // Unlike advance(), this ignores ONE_TRACK and never clears the current track. Sequential
        // with 3 items: index 0 goes to 2 under ALL_TRACKS and stays 0 otherwise; index 2 goes to
        // 1.
        int position = positionOf(currentIndex);
        if (position == -1) {
            position = 0;
        } else if (position == 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? n - 1 : 0;
        } else {
            position--;
        }
        currentIndex = indexAt(position);
    }

    private boolean isShuffled() {
        // The length check guards indexAt: if items changed size after the last draw,
        // shuffledOrder is ignored rather than read as a stale or short permutation.
        return playOrder == PlayOrder.SHUFFLE && shuffledOrder.length == items.size();
    }

    /** Position of an index in play order, -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        if (isShuffled()) {
            // Linear search, O(n) per step. The permutation holds each index once, so the first
            // match is the only one.
            for (int p = 0; p < shuffledOrder.length; p++) {
                if (shuffledOrder[p] == index) {
                    return p;
                }
            }
        }
        return index;
    }

    private int indexAt(int position) {
        // position must be in 0..size-1; both callers either take it from positionOf or clamp and
        // wrap it first.
        return isShuffled() ? shuffledOrder[position] : position;
    }

    /** True when any row of the arrays is a PODCAST (a feed to expand). */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // types drives the loop; a row past the end of files is passed a null file.
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length; i++) {
            if (TrackType.fromString(types[i], i < files.length ? files[i] : null).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Debug check of the static state: the shared empty item must still match no track. */
    public static boolean checkConsistency() {
        AudioItem empty = AudioItem.empty();
        boolean consistent = empty.uri == null && empty.type == null;
        if (!consistent) {
            Log.w(TAG, "AudioItem.empty() was modified");
        }
        return consistent;
    }

    /** State of an expansion, load or save; set to CANCELLED from any thread to abandon it. */
    abstract static class Job {

        /**
         * volatile so that a cancel written from another thread is seen by the worker's next
         * isCancelled() poll without locking.
         */
        public volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        /** A cancel is never overwritten. */
        synchronized void setState(PlaylistLoader.LoadState newState) {
            // Without this check, the worker's final setState(DONE) would erase a cancel that
            // arrived during the run, and PlaylistExpander.build() would hand out a partial list.
            if (state != PlaylistLoader.LoadState.CANCELLED) {
                state = newState;
            }
        }
    }

    /** Builds a screen's fixed list from its resource arrays. */
    public static class PlaylistBuilder {

        public String storageFolder;
        public LoadPolicy loadPolicy = LoadPolicy.AUTOMATIC;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        /** Adds one track per row of the four equal-length arrays. */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Arrays are matched by row index and files sets the row count, so a shorter titles,
            // descriptions or types array throws ArrayIndexOutOfBoundsException.
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], TrackType.fromString(types[i], files[i]), titles[i], descriptions[i]));
            }
            return this;
        }

        public Playlist build() {
            // The builder's list is copied, so later fromResources calls don't change a Playlist
            // that is already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            // id and audioFolder both take storageFolder, and isSamePlaylist compares ids, so two
            // builds from the same folder count as the same list.
            playlist.id = storageFolder;
            playlist.audioFolder = storageFolder;
            playlist.loadPolicy = loadPolicy;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            // A shuffled list draws its order now, so the first advance() (from currentIndex -1)
            // already follows the random order.
            if (playOrder == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Expands a list on a worker thread: every PODCAST row's RSS feed is fetched and replaced by
     * one REMOTE track per audio enclosure; other rows are kept. A failed feed fails the whole
     * expansion. {@link #cancel()} may be called from any thread.
     */
    public static class PlaylistExpander extends Job {

        /**
         * Takes the first standalone four-digit run. In an RFC 822 pubDate the day and time groups
         * have at most two digits, so the match is the year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String title, description, author, category, artwork, version, info;
        public boolean saveToExtDir, shuffle, showNames, showArt;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Writes the field directly rather than through setState, so a cancel wins over any state,
         * even DONE or FAILED. After that, build() returns null.
         */
        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // If cancel() already ran, setState keeps CANCELLED and the loop below does not start.
            setState(PlaylistLoader.LoadState.RUNNING);
            try {
                // Cancel is polled between rows and inside parseFeed. Rows already added stay in
                // items, but the state stays CANCELLED, so build() returns null.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    TrackType type = TrackType.fromString(trackTypes[i], files[i]);
                    if (type.isExpandable()) {
                        // A feed row adds its enclosures in place of itself, so tracks keep the
                        // order of the rows; the row's own title and description are not used.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
                    }
                }
                // After a cancel this changes nothing, so the state stays CANCELLED.
                setState(PlaylistLoader.LoadState.DONE);
            } catch (IOException | XmlPullParserException e) {
                // The first failing feed ends the loop: later rows are never read, and FAILED
                // makes build() return null.
                Log.w(TAG, "Unable to expand playlist " + id, e);
                setState(PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        /** The expanded list, or null when it failed, was cancelled or has no track. */
        public Playlist build() {
            if (state != PlaylistLoader.LoadState.DONE || items.isEmpty()) {
                return null;
            }
            // Only the fields listed here are copied. playOrder, repeatMode and loadPolicy keep
            // their defaults and no shuffled order is drawn; the shuffle flag is copied only as a
            // plain field.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.audioFolder = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.info = info;
            playlist.saveToExtDir = saveToExtDir;
            playlist.shuffle = shuffle;
            playlist.showNames = showNames;
            playlist.showArt = showArt;
            return playlist;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            // A failure to open, a timeout or a non-200 reply all become an IOException that fails
            // the whole expansion.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Each blocking call is bounded: 15 s to connect, and 30 s for each wait for data (not
            // for the whole download), so a stalled server fails instead of holding the worker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);   // names keep "itunes:"
                    // A null encoding lets the parser take the charset from the XML declaration.
                    parser.setInput(in, null);
                    parseFeed(parser);
                } finally {
                    in.close();
                }
            } finally {
                // The stream is closed and the connection released in finally blocks, whether
                // parsing succeeds, throws or stops on a cancel.
                connection.disconnect();
            }
        }

        /** RSS 2.0: channel title = album, itunes:author = artist, pubDate gives the year. */
        private void parseFeed(XmlPullParser parser) throws IOException, XmlPullParserException {
            // channelTitle keeps the first title outside any item, so later non-item titles are
            // ignored. channelAuthor keeps the last itunes:author outside items.
            String channelTitle = null, channelAuthor = null;
            String itemTitle = null, itemText = null, itemSummary = null, itemAuthor = null, itemDate = null;
            List<String> enclosures = new ArrayList<>();
            boolean inItem = false;
            // getName() is null for text events, so they fail every comparison below. nextText()
            // leaves the parser on the element's END_TAG, and the loop's next() continues after
            // it. A cancel stops reading mid-feed.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                String name = parser.getName();
                if (event == XmlPullParser.START_TAG) {
                    if ("item".equals(name)) {
                        inItem = true;
                        // Per-item fields are reset at each item start, so one item's title, text
                        // or date never carries into the next.
                        itemTitle = itemText = itemSummary = itemAuthor = itemDate = null;
                        enclosures.clear();
                    } else if ("enclosure".equals(name)) {
                        String url = parser.getAttributeValue(null, "url");
                        String type = parser.getAttributeValue(null, "type");
                        // Only audio enclosures inside an item count: an item with none yields no
                        // track, and one with two yields two tracks that share its text fields.
                        if (inItem && url != null && type != null && type.startsWith("audio/")) {
                            enclosures.add(url);
                        }
                    } else if ("title".equals(name)) {
                        if (inItem) itemTitle = parser.nextText(); else if (channelTitle == null) channelTitle = parser.nextText();
                    } else if ("itunes:author".equals(name)) {
                        if (inItem) itemAuthor = parser.nextText(); else channelAuthor = parser.nextText();
                    } else if (inItem && "description".equals(name)) {
                        itemText = parser.nextText();
                    } else if (inItem && "itunes:summary".equals(name)) {
                        itemSummary = parser.nextText();
                    } else if (inItem && "pubDate".equals(name)) {
                        itemDate = parser.nextText();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // Tracks are built at the item's end, after all its children are read in
                    // whatever order. The album is the channel title read so far, so it is set
                    // only when the channel title comes before the item.
                    inItem = false;
                    for (String url : enclosures) {
                        // description wins over itunes:summary.
                        AudioItem item = new AudioItem(url, TrackType.REMOTE, itemTitle, itemText != null ? itemText : itemSummary);
                        item.album = channelTitle;
                        // The item's own author wins; otherwise the channel author read so far is
                        // used.
                        item.artist = itemAuthor != null ? itemAuthor : channelAuthor;
                        // A missing pubDate finds no match, leaving year null.
                        Matcher year = YEAR.matcher(itemDate == null ? "" : itemDate);
                        item.year = year.find() ? year.group(1) : null;
                        items.add(item);
                    }
                }
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, and loads it back. Loading is split: load()
     * reads the file (and its createdMillis), getPlaylist() returns the list.
     */
    public static class PlaylistLoader extends Job {

        /**
         * The state of every Job: PENDING until started, RUNNING while working, then DONE or
         * FAILED. CANCELLED is final.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** When the list was built or expanded; kept across re-saves. */
        public long createdMillis;

        /**
         * Either given to the saving constructor, or built from json on the first getPlaylist()
         * after a load.
         */
        private Playlist playlist;
        /**
         * Holds the parsed file between load() and getPlaylist(), so reading and building the list
         * happen in separate calls.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * For saving: the list's createdMillis is copied so the file keeps the original creation
         * time.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            createdMillis = playlist.createdMillis;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file. Throws FileNotFoundException when there is none. */
        public void load(Context context, String file) throws IOException {
            // Sets RUNNING unless already cancelled; a cancel stays in place throughout.
            setState(LoadState.RUNNING);
            try {
                String text;
                InputStream in = context.openFileInput(file);
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    // Reads 8 KB at a time and checks for a cancel between chunks, so a cancel
                    // cuts the read short.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                    text = bytes.toString("UTF-8");
                } finally {
                    in.close();
                }
                // Returning here leaves json null and the state CANCELLED, so getPlaylist() yields
                // null (or the constructor's list).
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                // createdMillis is required: a file without it throws JSONException here and
                // surfaces as an IOException.
                createdMillis = json.getLong("createdMillis");
                setState(LoadState.DONE);
            } catch (IOException e) {
                // The no-file case, FileNotFoundException, lands here too: the state becomes
                // FAILED and the exception is rethrown unchanged.
                setState(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Unreadable playlist " + file, e);
            }
        }

        /** The loaded (or given) list; null when nothing was loaded or it cannot be read. */
        public Playlist getPlaylist(Context context) {
            // Built once, so later calls return the same object. A list from the saving
            // constructor is returned as it is, whatever the state.
            if (playlist == null && json != null && state == LoadState.DONE) {
                try {
                    // JSON members are checked only here, so a missing required member marks the
                    // loader FAILED and null is returned.
                    playlist = fromJson(json);
                } catch (JSONException e) {
                    Log.w(TAG, "Unreadable playlist", e);
                    setState(LoadState.FAILED);
                }
            }
            return playlist;
        }

        /** Writes the list given to the constructor, keeping its createdMillis. */
        public void save(Context context, String file) throws IOException {
            setState(LoadState.RUNNING);
            try {
                // The JSON is built fully in memory before the file is opened, so a JSONException
                // leaves any existing file untouched.
                byte[] bytes = toJson(playlist, createdMillis).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any file of that name in the app's files dir rather than
                // appending.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                setState(LoadState.DONE);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException("Unable to write playlist " + file, e);
            }
        }

        private static JSONObject toJson(Playlist p, long createdMillis) throws JSONException {
            JSONObject o = new JSONObject();
            // JSONObject.put with a null value stores nothing, so null fields are absent from the
            // file, and string() reads an absent member back as null.
            o.put("createdMillis", createdMillis);
            o.put("id", p.id);
            o.put("audioFolder", p.audioFolder);
            o.put("ownerClassName", p.ownerClassName);
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("author", p.author);
            o.put("category", p.category);
            o.put("artwork", p.artwork);
            o.put("version", p.version);
            o.put("info", p.info);
            o.put("saveToExtDir", p.saveToExtDir);
            o.put("shuffle", p.shuffle);
            o.put("showNames", p.showNames);
            o.put("showArt", p.showArt);
            // Enums are stored by name(), so a renamed constant makes older files fail in valueOf
            // on load.
            o.put("playOrder", p.playOrder.name());
            o.put("repeatMode", p.repeatMode.name());
            o.put("loadPolicy", p.loadPolicy.name());
            JSONArray array = new JSONArray();
            // Each item's type must be non-null, since name() is called on it. currentIndex and
            // shuffledOrder are not stored.
            for (AudioItem item : p.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("type", item.type.name());
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                array.put(entry);
            }
            o.put("items", array);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray array = o.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // uri and type are required; the text fields may be absent.
                AudioItem item = new AudioItem(entry.getString("uri"), TrackType.valueOf(entry.getString("type")),
                        string(entry, "title"), string(entry, "description"));
                item.album = string(entry, "album");
                item.artist = string(entry, "artist");
                item.year = string(entry, "year");
                items.add(item);
            }
            // The constructor stamps the current time, and the stored createdMillis replaces it on
            // the next line.
            Playlist p = new Playlist(items);
            p.createdMillis = o.getLong("createdMillis");
            p.id = string(o, "id");
            p.audioFolder = string(o, "audioFolder");
            p.ownerClassName = string(o, "ownerClassName");
            p.title = string(o, "title");
            p.description = string(o, "description");
            p.author = string(o, "author");
            p.category = string(o, "category");
            p.artwork = string(o, "artwork");
            p.version = string(o, "version");
            p.info = string(o, "info");
            // optBoolean gives false for a missing flag.
            p.saveToExtDir = o.optBoolean("saveToExtDir");
            p.shuffle = o.optBoolean("shuffle");
            p.showNames = o.optBoolean("showNames");
            p.showArt = o.optBoolean("showArt");
            p.playOrder = PlayOrder.valueOf(o.getString("playOrder"));
            p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
            p.loadPolicy = LoadPolicy.valueOf(o.getString("loadPolicy"));
            // The shuffled order isn't stored, so a SHUFFLE list gets a fresh random order on each
            // load, and its current index starts at -1.
            if (p.playOrder == PlayOrder.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }

        /** A string member; null when absent or JSON null. */
        private static String string(JSONObject o, String name) {
            // isNull is true for a missing member as well as for JSON null. optString turns a
            // non-string value into its text, so 5 becomes "5".
            return o.isNull(name) ? null : o.optString(name);
        }
    }
}
