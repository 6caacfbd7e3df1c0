/*
 * Stream-info callback for one item of an Audio190687. A result goes to showTrackInfo together
 * with that item, and an error with code -3 or -1 stores its message in lastBad7Html.
 */
package com.mivorio.dev640835.app634405;

final class Audio190687_StreamInfoListener
  implements TrackCallbacks.AudioLoadListener
{
  final Audio190687 audio;
  final AudioItem item;

  Audio190687_StreamInfoListener(Audio190687 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo result)
  {
    this.audio.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.audio.lastBad7Html = message;
      break;
    default:
      break;
    }
  }
}
