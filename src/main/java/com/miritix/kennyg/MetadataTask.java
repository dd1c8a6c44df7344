/*
 * Base for background track-metadata lookups, with static helpers for each step: readTrackInfo
 * copies title, artist, album and year from a prepared MediaMetadataRetriever, release frees the
 * retriever, and deliver routes the task's single Object result. That result is either a TrackInfo
 * or the exception, so success and failure both travel through one AsyncTask result type.
 */
package com.miritix.kennyg;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Background lookup of a track's metadata for the track-info dialog. Results reach the listeners
 * from onPostExecute, on the UI thread, and never after cancel(true).
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    /** The tags of the source set on the retriever; untagged fields stay null. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    /**
     * Swallows every failure, so it can run in a finally block without replacing the lookup's own
     * result or exception.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // release() declares IOException from API 29 on; nothing is left to do here
        }
    }

    /** A TrackInfo result goes to onInfo, anything else (the exception) runs onFailure. */
    static void deliver(Object result, TrackInfoListener onInfo, Runnable onFailure) {
        if (result instanceof TrackInfo) {
            onInfo.onTrackInfo((TrackInfo) result);
        } else {
            onFailure.run();
        }
    }
}
