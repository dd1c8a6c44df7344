/*
 * Handles load requests one at a time on the IntentService worker thread, so the file reading in
 * readCache stays off the main thread. The outcome goes back only as a local broadcast within the
 * app.
 */
package com.miritix.kennyg;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the files dir and registers its map with
 * AudioCacheService.putCacheMap before broadcasting LOADED; FILE_NOT_FOUND or ERROR otherwise.
 * Every reply carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The same extra name is used on the request and on the reply, so a receiver can tell which
     * file a broadcast is about.
     */
    private static final String EXTRA_FILENAME = "com.example.musicapp.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.example.musicapp.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map saved in a cache file of the files dir.
     */
    static AudioCacheMap readCache(Context context, String filename) throws IOException, JSONException {
        // openFileInput throws FileNotFoundException for a missing file, and onHandleIntent turns
        // that into FILE_NOT_FOUND.
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Reads 8 KiB at a time until read returns -1; a 20,000-byte file takes three reads of
            // 8192, 8192 and 3616 bytes.
            while ((count = in.read(buffer)) != -1) {
                text.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8 only after the whole file is read, so a multibyte
            // character split across two chunks stays intact; the map gets no delete callback.
            return AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8")), null);
        } finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // putCacheMap runs only after a full parse, so a damaged file registers nothing.
            AudioCacheService.putCacheMap(filename, readCache(this, filename));
            action = "com.example.musicapp.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException ex) {
            action = "com.example.musicapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException ex) {
            action = "com.example.musicapp.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The flag defaults to false when the request did not set it.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
