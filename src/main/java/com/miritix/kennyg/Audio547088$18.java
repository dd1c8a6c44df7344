package com.miritix.kennyg;

/**
 * Shows the track-info dialog with only the item's own title and description, with no lookup
 * result.
 */
final class Audio547088$18 implements Runnable {
    final com.miritix.kennyg.Audio547088 this$0;
    final com.miritix.kennyg.AudioItem val$item;

    Audio547088$18(com.miritix.kennyg.Audio547088 audio547088, com.miritix.kennyg.AudioItem audioitem) {
        super();
        this$0 = audio547088;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Released before the fields are filled, since no lookup result is used here.
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
