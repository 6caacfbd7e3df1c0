/*
 * Passes the result of a stream-info lookup for one AudioItem to its Audio190703 owner, which
 * shows it. For error codes -3 and -1 it keeps the returned HTML on the owner; it ignores other
 * codes.
 */
package com.mivorio.dev640835.app634405;

final class Audio190703_StreamInfoListener implements TrackCallbacks.AudioLoadListener {

   Audio190703_StreamInfoListener(final Audio190703 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo result) {
      this.owner.showTrackInfo(this.item, result);
      return;
   }

   @Override
   public final void onError(String html, int code) {
      switch(code) {
      case -3:
      case -1:
         this.owner.lastBadHtml = html;
         break;
      default:
         return;
      }
   }

   final Audio190703 owner;
   final AudioItem item;
}
