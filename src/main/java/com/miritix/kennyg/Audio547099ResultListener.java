/*
 * Carries the outcome of one item's stream metadata lookup back to Audio547099: results go to
 * showTrackInfo with that item, and errors may set lastFailedUrl.
 */
package com.miritix.kennyg;

/**
 * Receives the result of a stream metadata lookup for a track.
 */
final class Audio547099ResultListener implements StreamMetadataTask.ResultListener {
   final Audio547099 activity;
   final AudioItem item;

   Audio547099ResultListener(Audio547099 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      // The captured item, not whatever the activity has pending now, is paired with the result.
      this.activity.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String url, int code) {
      // Only an unusable page or an I/O error records the url as lastFailedUrl. Other codes are ignored.
      if(code == StreamMetadataTask.ERROR_UNUSABLE_PAGE || code == StreamMetadataTask.ERROR_IO) {
         this.activity.lastFailedUrl = url;
      }

   }
}
