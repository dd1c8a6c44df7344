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
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int type) {
        // Only codes -3 and -1 record the text as lastBadHtml; any other code is ignored.
        switch (type) {
            case -3:
            case -1: {
                activity.lastBadHtml = html;
                break;
            }
        }
    }
}
