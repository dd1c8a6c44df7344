/*
 * Receives the tags read for one audio file.
 */
package com.miritix.kennyg;

/**
 * Receives the tags read by AssetMetadataTask / RemoteMetadataTask, on the UI thread.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
