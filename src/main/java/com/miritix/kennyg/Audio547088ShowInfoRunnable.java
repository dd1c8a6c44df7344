/*
 * Fallback for Audio547088's info dialog, run instead of waiting for a lookup result; it clears
 * the request state and fills the text from the item.
 */
package com.miritix.kennyg;

/**
 * Shows the track-info dialog with only the item's own title and description, with no lookup
 * result.
 */
final class Audio547088ShowInfoRunnable implements Runnable {
    final Audio547088 activity;
    final AudioItem item;

    Audio547088ShowInfoRunnable(Audio547088 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 comes down before dialog 2 opens, so the two are never up together.
        activity.removeDialog(3);
        // trackInfoTask and pendingTrackInfoItem are both cleared, so no request is left marked as
        // running.
        activity.trackInfoTask = null;
        // Released before the fields are filled, since no lookup result is used here.
        activity.pendingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A scroll position of 0 opens the text at the top, not where an earlier item left it.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
