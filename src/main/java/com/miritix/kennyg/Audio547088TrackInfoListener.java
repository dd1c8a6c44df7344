/*
 * Callback from a tag read for Audio547088: the item supplies title and description, the TrackInfo
 * supplies artist, album and year, and dialog 2 shows the result.
 */
package com.miritix.kennyg;

/**
 * Fills the track-info fields for the captured item and swaps dialog 3 for dialog 2.
 */
final class Audio547088TrackInfoListener implements TrackInfoListener {
    final Audio547088 activity;
    final AudioItem item;

    Audio547088TrackInfoListener(Audio547088 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        activity.removeDialog(3);
        // trackInfoTask is cleared first, while pendingTrackInfoItem stays set until every field
        // is filled.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown.
        if(result != null) {
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path; only title, description and the three
        // tag fields carry text.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // A scroll position of 0 opens the dialog at the top of its text.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        // Released only after the text is built from the result.
        activity.pendingTrackInfoItem = null;
        activity.showDialog(2);
    }
}
