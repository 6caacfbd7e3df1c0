/*
 * Runs when no track info can be fetched. It closes the progress dialog on its owner and tells the
 * user about the failure.
 */
package com.mivorio.dev640835.app634405;

import android.widget.Toast;

final class Audio190703_TrackInfoFailure implements Runnable {

   Audio190703_TrackInfoFailure(final Audio190703 audio) {
      this.owner = audio;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      // Closes dialog 3. The duration value 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   /**
    * The owning activity also serves as the toast's context.
    */
   final Audio190703 owner;
}
