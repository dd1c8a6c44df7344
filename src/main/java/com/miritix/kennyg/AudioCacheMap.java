/*
 * Keeps one CacheItem per key in insertion order, guarded by the map's own lock. getItem hands out
 * copies, the setters create missing entries on demand through entry, and setStatus notifies
 * statusListener outside the lock. toJson and fromJson convert the map to and from a JSON object
 * of per-key entries, mergeFrom folds another map in, and the path helpers resolve names against
 * an audio_cache folder.
 */
package com.miritix.kennyg;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per track URI. Thread-safe; AudioCacheSaver reads it off
 * the main thread while the service and the screens' sync tasks change it.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean ok);
    }

    /** A shared empty map that is never used as a live map. */
    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /**
     * Both fields are volatile, so a listener set on one thread is seen by others without taking
     * the lock.
     */
    public volatile ItemStatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    /**
     * LinkedHashMap keeps first-insertion order, so toJson writes keys in the order they were
     * first set; every access is made under this map's lock.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Callers must hold the lock; a missing key gets a fresh CacheItem, so every setter creates
     * the entry it writes to.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setValue(String key, int value) {
        entry(key).value = value;
    }

    public synchronized void setFlag(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setFilePath(String key, String path) {
        entry(key).filePath = path;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            entry(key).status = status;
        }
        // The listener is read once into a local and called after the lock is released, so it
        // cannot go null between the check and the call, and a slow listener does not block other
        // threads.
        ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onItemStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        // A missing key reads as NONE without creating an entry.
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * A copy of the entry, CacheItem.empty() for a missing key.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers may change the returned item freely, because the map keeps its own.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /**
     * The file path of a key ("" if it has none); any other argument is taken as a path, a relative
     * one resolved against the cache directory. Never null.
     */
    public String getFilePath(String keyOrPath) {
        // The lock is held only for the lookup; the rest works on the argument alone.
        synchronized (this) {
            CacheItem item = items.get(keyOrPath);
            if (item != null) {
                // A key with a null path reads as an empty string, the same as toJson writes.
                return item.filePath != null ? item.filePath : "";
            }
        }
        if (keyOrPath == null || keyOrPath.length() == 0) {
            return "";
        }
        // For example, a/b.mp3 becomes a/b.mp3 under getDirectory(), while /x/b.mp3 is returned as
        // it is.
        if (new File(keyOrPath).isAbsolute()) {
            return keyOrPath;
        }
        return new File(getDirectory(), keyOrPath).getAbsolutePath();
    }

    /**
     * The audio_cache folder in the app's external files dir, else in its files dir.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        // getExternalFilesDir returns null when shared storage is unavailable, and the internal
        // files dir is used then.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // The folder is only named here, not created.
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /**
     * A path in the cache directory that no file has yet.
     */
    public String newTempPath(String key) {
        String directory = getDirectory();
        // key must not be null, since its hashCode is taken; the time counts up until a name is
        // free, so if the name ending -1000.tmp exists, the one ending -1001.tmp is tried next.
        long time = System.currentTimeMillis();
        File file;
        do {
            file = new File(directory, Integer.toHexString(key.hashCode()) + "-" + time++ + ".tmp");
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * Takes the other map's entries; on a shared key an entry cached here is kept over one that
     * is not cached there.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The copies are taken under other's lock and inserted under this one, so the two locks
        // are never held at once and two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                copies.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : copies.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                // If the entry here is cached and the one there is not, it is kept; if the entry
                // here is not cached, or both are cached, it is replaced. Keys found only here
                // stay.
                if (mine == null || !mine.cached || e.getValue().cached) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            // Status is stored by enum name, and fromJson reads it back with valueOf.
            entry.put("status", item.status.name());
            entry.put("cached", item.cached);
            entry.put("filePath", item.filePath != null ? item.filePath : "");
            entry.put("value", item.value);
            json.put(e.getKey(), entry);
        }
        return json;
    }

    public static AudioCacheMap fromJson(JSONObject json, DeleteCallback deleteCallback) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(deleteCallback);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getJSONObject throws JSONException when a key's value is not an object, and that
            // fails the whole load.
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            try {
                // A missing or unknown status name makes valueOf throw, and the entry falls back
                // to NONE.
                item.status = CacheItem.CacheItemStatus.valueOf(entry.optString("status"));
            } catch (IllegalArgumentException ex) {
                item.status = CacheItem.CacheItemStatus.NONE;
            }
            item.cached = entry.optBoolean("cached");
            item.filePath = entry.optString("filePath");
            item.value = entry.optInt("value");
            // Written into items without the lock, because the new map is not shared yet.
            map.items.put(key, item);
        }
        return map;
    }
}
