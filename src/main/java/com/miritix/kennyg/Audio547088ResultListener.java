/*
 * Bridges a StreamMetadataTask for one item to Audio547088: results go to showTrackInfo, and some
 * errors set lastFailedUrl.
 */
package com.miritix.kennyg;

/**
 * Forwards stream metadata for the captured item to the activity.
 */
final class Audio547088ResultListener implements StreamMetadataTask.ResultListener {
    final Audio547088 activity;
    final AudioItem item;

    Audio547088ResultListener(Audio547088 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        // The item captured when the listener was made is used, so a late result still goes with
        // the item it was requested for.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only an unusable page or an I/O error records the url; any other code is ignored.
        switch (code) {
            case StreamMetadataTask.ERROR_UNUSABLE_PAGE:
            case StreamMetadataTask.ERROR_IO: {
                // The error code itself is dropped; only the url is kept.
                activity.lastFailedUrl = url;
                break;
            }
        }
    }
}
