/*
 * Reads the tags of an audio file given by URL with MediaMetadataRetriever. doInBackground returns
 * either what readTrackInfo gives or the caught exception as one Object. onPostExecute passes that
 * Object to deliver together with the info and failure callbacks.
 */
package com.miritix.kennyg;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL.
 */
public class RemoteMetadataTask extends MetadataTask<String> {

    private final TrackInfoListener onInfo;
    private final Runnable onFailure;

    public RemoteMetadataTask(TrackInfoListener onInfo, Runnable onFailure) {
        this.onInfo = onInfo;
        this.onFailure = onFailure;
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // The exception is returned rather than thrown, so the failure reaches onPostExecute
            // as a value that deliver can tell apart from tags.
            return e;
        } finally {
            // Runs on success and on failure alike, so the retriever is released on every path.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(result, onInfo, onFailure);
    }
}
