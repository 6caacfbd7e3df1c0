/*
 * Receives loaded track info for one item and shows it in an Audio190689's track-info dialog. The
 * title and description come from the item, while artist, album and year come from the result.
 */
package com.mivorio.dev640835.app634405;

final class Audio190689_TrackInfoListener
  implements TrackInfoListener
{
  final Audio190689 audio;
  final AudioItem item;

  Audio190689_TrackInfoListener(Audio190689 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.updateTrackInfoButtons();
    this.audio.showDialog(2);
  }
}
