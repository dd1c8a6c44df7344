package com.miritix.kennyg;

/**
 * Receives the result of a stream metadata lookup for a track.
 */
final class Audio547099$16 implements StreamMetadataTask.ResultListener {
   final Audio547099 outer;
   final AudioItem item;

   Audio547099$16(Audio547099 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo shoutcastinfo) {
      this.outer.showTrackInfo(this.item, shoutcastinfo);
   }

   @Override
   public final void onError(String hostname, int failReason) {
      // Only fail reasons -3 and -1 record the host as lastFailedUrl. Other reasons are ignored.
      if(failReason == -3 || failReason == -1) {
         this.outer.lastFailedUrl = hostname;
      }

   }
}
