/*
 * Runnable that removes dialog 3 from an Audio190687 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev640835.app634405;

import android.widget.Toast;

final class Audio190687_TrackInfoFailure
  implements Runnable
{
  final Audio190687 audio;

  Audio190687_TrackInfoFailure(Audio190687 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
