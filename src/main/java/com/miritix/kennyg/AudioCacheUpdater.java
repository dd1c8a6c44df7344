/*
 * Handles SET_DOWNLOADED requests one at a time on the IntentService worker thread, after
 * onStartCommand has gone to the foreground with the shared worker notification. It finds the map
 * for the named file, marks the key as downloaded at its path, writes the file with
 * AudioCacheSaver.writeCache and reports by local broadcast. Requests with any other action are
 * dropped without a reply.
 */
package com.miritix.kennyg;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download (KEY at PATH, cached, DOWNLOADED) in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the service's current one: the map in memory, else the
 * file's map, else a new one; then saves the file. Replies SAVED {KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT} or ERROR {KEY}. Started with startForegroundService, so it goes to the
 * foreground on every start.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_KEY = "com.example.musicapp.extra.KEY";
    private static final String EXTRA_PATH = "com.example.musicapp.extra.PATH";
    private static final String EXTRA_AUTOPLAY = "com.example.musicapp.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.musicapp.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_worker_notification, AudioCacheSaver.workerNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.example.musicapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.musicapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        Intent reply;
        try {
            // A registered map is changed in place, so its users see the new state at once, and
            // setStatus notifies its statusListener.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // Only a missing file gives a fresh map; any other read or parse failure leads
                    // to ERROR.
                    map = AudioCacheLoader.readCache(this, filename);
                } catch (FileNotFoundException ex) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, path);
            map.setFlag(key, true);
            // The status is set last, so a listener fired by setStatus finds the path and flag
            // already in place.
            map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            // The file is written even when the map came from memory, so the download survives a
            // restart.
            AudioCacheSaver.writeCache(this, filename, map);
            reply = new Intent("com.example.musicapp.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra(EXTRA_PATH, path);
            reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The PendingIntent is passed on only when the request carried one.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
                reply.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
            }
        } catch (IOException | JSONException ex) {
            reply = new Intent("com.example.musicapp.AudioCacheUpdater.broadcast.ERROR");
        }
        // KEY is on both replies, so receivers can match a broadcast to its download.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
