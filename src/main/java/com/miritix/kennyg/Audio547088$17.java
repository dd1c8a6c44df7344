package com.miritix.kennyg;

/**
 * Fills the track-info fields for the captured item and swaps dialog 3 for dialog 2.
 */
final class Audio547088$17 implements com.miritix.kennyg.TrackInfoListener {
    final com.miritix.kennyg.Audio547088 this$0;
    final com.miritix.kennyg.AudioItem val$item;

    Audio547088$17(com.miritix.kennyg.Audio547088 audio547088, com.miritix.kennyg.AudioItem audioitem) {
        super();
        this$0 = audio547088;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(com.miritix.kennyg.TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year, so values from an earlier item are not
        // shown.
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Released only after the text is built from the result.
        this$0.pendingTrackInfoItem = null;
        this$0.showDialog(2);
    }
}
