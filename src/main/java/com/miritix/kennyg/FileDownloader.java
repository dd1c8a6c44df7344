/*
 * Fetches one HTTP resource per request into a local file on the IntentService worker thread. It
 * writes to a .part file first and renames it only when the download is complete. onStartCommand
 * records a CANCEL as a per-URI cutoff time at once; other requests are counted and queued for
 * onHandleIntent, which runs download and then decrements the count. download checks the cutoff,
 * any existing file, the response code and the content type, then copies the body while sending
 * throttled PROGRESS broadcasts. A normal outcome ends in DOWNLOADED, CANCELLED or ERROR, and
 * DOWNLOADING precedes them once the first cancel check passes.
 */
package com.miritix.kennyg;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH (through TO_PATH.part), one request at a time, and reports by
 * local broadcasts that all echo AUDIO_CACHE_FILENAME. A CANCEL request is handled at once, not
 * queued: it cancels the downloads of its FROM_URI queued up to its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.musicapp.FileDownloader.action.CANCEL";
    private static final String DOWNLOADING = "com.example.musicapp.FileDownloader.broadcast.DOWNLOADING";
    private static final String PROGRESS = "com.example.musicapp.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADED = "com.example.musicapp.FileDownloader.broadcast.DOWNLOADED";
    private static final String CANCELLED = "com.example.musicapp.FileDownloader.broadcast.CANCELLED";
    private static final String ERROR = "com.example.musicapp.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.example.musicapp.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.musicapp.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.musicapp.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.example.musicapp.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.example.musicapp.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.example.musicapp.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.example.musicapp.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.example.musicapp.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.musicapp.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.musicapp.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.musicapp.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.musicapp.extra.ERROR_MESSAGE";

    /** Per URI, the TIMESTAMP of its latest cancel request. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    // Queued downloads and the newest start id, guarded by this. A cancel is not queued, so when
    // it is the newest start the last download stops the service with its id.
    private int queued;
    private int lastStartId;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // lastStartId is recorded under the same lock as the counter. The final decrement
        // therefore stops the service with the newest id, including a cancel's id.
        synchronized (this) {
            lastStartId = startId;
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A cancel with no TIMESTAMP uses the current time. It then cancels every download
                // of that URI stamped at or before that moment.
                cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
                if (queued == 0) {
                    // With nothing queued, no onHandleIntent will call stopSelf, so the cancel
                    // stops the service itself.
                    stopSelf(startId);
                }
                // Returning without calling super keeps the cancel out of the worker queue. It
                // therefore takes effect while an earlier download is still running.
                return START_NOT_STICKY;
            }
            ++queued;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            download(intent);
        } finally {
            synchronized (this) {
                // The finally block makes the count drop even if download throws. Without it, the
                // service would never reach zero and stop itself.
                if (--queued == 0) {
                    // stopSelf(int) stops the service only if no newer start has arrived. Using
                    // the newest id ends the service once the queue is empty.
                    stopSelf(lastStartId);
                }
            }
        }
    }

    private boolean isCancelled(String uri, long queuedTime) {
        Long cancelTime = cancelTimes.get(uri);
        // A download stamped at or before the URI's latest cancel is cancelled. With a cancel at
        // 1500, requests stamped 1000 or 1500 stop, while one stamped 2000 proceeds. A request
        // with no TIMESTAMP reads as 0, so any cancel of its URI catches it.
        return cancelTime != null && queuedTime <= cancelTime;
    }

    private Intent reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        // Every reply echoes the request's URI and cache file name so receivers can match it to
        // their entry.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendDownloaded(Intent request, String toPath) {
        Intent intent = reply(DOWNLOADED, request);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            // The autoplay pending intent is passed back unchanged with DOWNLOADED.
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        send(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply(ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(intent);
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        // This check runs before any broadcast, so a request cancelled while queued sends only
        // CANCELLED.
        if (isCancelled(fromUri, timestamp)) {
            send(reply(CANCELLED, request));
            return;
        }
        Intent downloading = reply(DOWNLOADING, request);
        downloading.putExtra(EXTRA_TO_PATH, toPath);
        send(downloading);

        File target = new File(toPath);
        // Without OVERWRITE, an existing target is reported as downloaded with no network access.
        if (!request.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            sendDownloaded(request, toPath);
            return;
        }
        // Bytes go to a sibling .part file, so toPath never holds a partial download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // HttpURLConnection itself follows redirects within the same protocol. Any final
            // status other than 200, including 206, is reported as an error.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (type != null && unacceptable != null) {
                // Parameters are dropped and the type is lower-cased before the lookup. For
                // example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be
                // lower case to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(request, "Unacceptable content type " + mimeType);
                    return;
                }
            }
            // The value is -1 when the server sends no length. In that case the short-body check
            // below is skipped, and PROGRESS carries -1 as the total.
            long total = connection.getContentLength();
            long bytes = 0;
            boolean cancelled = false;
            // The result is not checked. If the folder is missing, FileOutputStream throws an
            // IOException, which is handled below.
            part.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long lastProgress = System.currentTimeMillis();
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs once per chunk read, so a cancel stops the transfer mid-file
                    // and the chunk just read is discarded.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most one PROGRESS goes out per 500 ms, counted from the last one sent.
                    // For example, chunks at 0.2 s, 0.6 s and 0.9 s send only one update, at 0.6
                    // s.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        Intent progress = reply(PROGRESS, request);
                        progress.putExtra(EXTRA_TO_PATH, toPath);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, bytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        send(progress);
                    }
                }
            } finally {
                // Closing the output before the size check and rename flushes the file to disk.
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send(reply(CANCELLED, request));
                return;
            }
            // A body shorter than Content-Length is an error. For example, 700000 of 1000000 bytes
            // throws, and the part file is deleted.
            if (total >= 0 && bytes < total) {
                throw new IOException("Download ended after " + bytes + " of " + total + " bytes");
            }
            // The rename makes toPath appear only after the whole body is written. A false result
            // becomes an error like any IOException.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to rename " + part + " to " + target);
            }
            sendDownloaded(request, toPath);
        } catch (IOException ex) {
            // The partial file is removed on every I/O failure, so a retry starts from scratch.
            part.delete();
            sendError(request, ex.toString());
        } finally {
            if (connection != null) {
                // The connection is released on every path, including the early returns for a bad
                // status or content type.
                connection.disconnect();
            }
        }
    }
}
