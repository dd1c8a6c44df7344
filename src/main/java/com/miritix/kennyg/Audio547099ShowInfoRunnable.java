/*
 * Runnable that opens Audio547099's info dialog straight from the item, with no lookup result.
 */
package com.miritix.kennyg;

final class Audio547099ShowInfoRunnable implements Runnable {
   final Audio547099 activity;
   final AudioItem item;

   Audio547099ShowInfoRunnable(Audio547099 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // This fills dialog 2 with only the item's title and description. Artist, album, year and
      // Shoutcast are blanked.
      this.activity.removeDialog(3);
      // pendingTask and pendingItem are cleared together, before any field is filled.
      this.activity.pendingTask = null;
      this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // A scroll position of 0 opens the text at the top, not where an earlier item left it.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
