/*
 * Turns a TrackInfo read for one item into Audio547099's info dialog; title and description come
 * from the item, the three tag fields from the result.
 */
package com.miritix.kennyg;

final class Audio547099TrackInfoListener implements TrackInfoListener {
   final Audio547099 activity;
   final AudioItem item;

   Audio547099TrackInfoListener(Audio547099 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo result) {
      // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
      this.activity.removeDialog(3);
      // pendingTask is cleared at once, while pendingItem stays set until the fields below are
      // filled.
      this.activity.pendingTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year, so an earlier item's values do not carry
      // over.
      if(result != null) {
         this.activity.trackInfoArtist = result.artist;
         this.activity.trackInfoAlbum = result.album;
         this.activity.trackInfoYear = result.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared on this path.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // A scroll position of 0 opens the dialog at the top of its text.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.pendingItem = null;
      this.activity.showDialog(2);
   }
}
