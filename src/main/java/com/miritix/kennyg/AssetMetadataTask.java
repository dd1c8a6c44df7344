/*
 * Reads the tags of one asset in doInBackground and returns either the track info or the runtime
 * exception it hit; onPostExecute then hands that object and both callbacks to deliver.
 */
package com.miritix.kennyg;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file; the descriptor is closed when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    private final TrackInfoListener onInfo;
    private final Runnable onFailure;

    public AssetMetadataTask(TrackInfoListener onInfo, Runnable onFailure) {
        this.onInfo = onInfo;
        this.onFailure = onFailure;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, and this task closes it, so callers give up ownership
        // of it.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick out the asset's bytes inside the file that the descriptor
            // points to.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // A runtime failure is returned instead of thrown, so onPostExecute receives it as the
            // result.
            return e;
        } finally {
            // The retriever is released before the descriptor is closed, whether the read worked
            // or not.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // the tags are read; a descriptor that will not close changes nothing for the result
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        deliver(result, onInfo, onFailure);
    }
}
