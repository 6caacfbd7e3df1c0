package com.mivorio.dev640835.app634405;

/**
 * Passes the load outcome for a single item back to the activity that created this listener.
 */
final class Audio190687_StreamInfoListener
  implements TrackCallbacks.AudioLoadListener
{
  final Audio190687 audio;
  final AudioItem item;

  Audio190687_StreamInfoListener(Audio190687 paramAudio190687, AudioItem paramAudioItem)
  {
    this.audio = paramAudio190687;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramTrackResult)
  {
    this.audio.showTrackInfo(this.item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message; any other code leaves trackErrorMessage unchanged.
    switch (paramInt)
    {
    case -3:
    case -1:
      this.audio.lastBad7Html = paramString;
      break;
    default:
      break;
    }
  }
}
