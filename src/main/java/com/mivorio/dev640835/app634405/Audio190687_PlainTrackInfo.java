/*
 * Runnable that shows an Audio190687's track-info dialog for one item using only the item's title
 * and description. It clears artist, album, year and Shoutcast text to empty strings, refreshes
 * the views, marks the info as showing, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev640835.app634405;

final class Audio190687_PlainTrackInfo
  implements Runnable
{
  final Audio190687 audio;
  final AudioItem item;

  Audio190687_PlainTrackInfo(Audio190687 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfoDialog();
    this.audio.updateTrackInfoButtons();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
