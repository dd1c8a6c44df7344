package com.miritix.kennyg;

final class Audio547099$18 implements Runnable {
   final Audio547099 outer;
   final AudioItem item;

   Audio547099$18(Audio547099 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // This fills dialog 2 with only the item's title and description. Artist, album, year and
      // Shoutcast are blanked.
      this.outer.removeDialog(3);
      this.outer.pendingTask = null;
      this.outer.pendingItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
