/*
 * Handles save requests one at a time on the IntentService worker thread. onStartCommand first
 * puts the service in the foreground with workerNotification, then onHandleIntent looks up the map
 * registered for FILENAME and passes it to writeCache. AudioCacheUpdater uses the same writeCache,
 * so both writers replace the file by writing a temp file and renaming it.
 */
package com.miritix.kennyg;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to that file in the
 * files dir, through a temporary file, and broadcasts SAVED or ERROR with FILENAME. Started with
 * startForegroundService, so it goes to the foreground on every start.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.musicapp.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the cache workers, on AudioCacheService's channel.
     */
    static Notification workerNotification(Context context) {
        // No title or text is set, only the system download icon; setOnlyAlertOnce stops repeated
        // starts from alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    /**
     * Replaces the cache file in the files dir with the map's JSON.
     */
    static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        File target = context.getFileStreamPath(filename);
        // The temp file is made in the target's own directory, so renameTo stays within one file
        // system.
        File temp = File.createTempFile("audio_cache", ".tmp", target.getParentFile());
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                // toJson builds the whole map under its lock before any bytes are written.
                out.write(map.toJson().toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // A failed rename becomes an IOException, so callers report ERROR.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
        } finally {
            // Removes the temp file when writing or renaming failed; after a successful rename, no
            // file has this name any more.
            temp.delete();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground has to follow startForegroundService promptly, so it is called before
        // the intent is queued for the worker.
        startForeground(R.id.audio_cache_worker_notification, workerNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null when no map is registered under that name, and that is reported as ERROR without
        // touching the file.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a missing map and a failed write send the same reply.
        String action = "com.example.musicapp.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                writeCache(this, filename, map);
                action = "com.example.musicapp.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException ex) {
                // reported as ERROR
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
