package com.miritix.kennyg;

final class Audio547099$17 implements TrackInfoListener {
   final Audio547099 outer;
   final AudioItem item;

   Audio547099$17(Audio547099 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackinfo) {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      this.outer.removeDialog(3);
      this.outer.pendingTask = null;
      this.outer.trackInfoTitle = this.item.title;
      if(trackinfo != null) {
         this.outer.trackInfoArtist = trackinfo.artist;
         this.outer.trackInfoAlbum = trackinfo.album;
         this.outer.trackInfoYear = trackinfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared on this path.
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.pendingItem = null;
      this.outer.showDialog(2);
   }
}
