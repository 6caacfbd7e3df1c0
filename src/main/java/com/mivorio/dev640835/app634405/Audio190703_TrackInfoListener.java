/*
 * Copies a finished track-info lookup into the owner's track-info fields, then replaces dialog 3
 * with dialog 2, which shows them.
 */
package com.mivorio.dev640835.app634405;

final class Audio190703_TrackInfoListener implements TrackInfoListener {

   Audio190703_TrackInfoListener(final Audio190703 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info) {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfoDialog();
      Audio190703 audio = this.owner;
      audio.trackInfoTitle = this.item.title;
      // A null info blanks the artist, album and year, so no values are left over from a track
      // shown earlier. The title and description always come from the item.
      if(info != null) {
         audio = this.owner;
         audio.trackInfoArtist = info.artist;
         audio = this.owner;
         audio.trackInfoAlbum = info.album;
         audio = this.owner;
         audio.trackInfoYear = info.year;
      } else {
         audio = this.owner;
         audio.trackInfoArtist = "";
         audio = this.owner;
         audio.trackInfoAlbum = "";
         audio = this.owner;
         audio.trackInfoYear = "";
      }

      audio = this.owner;
      audio.trackInfoShoutcast = "";
      audio = this.owner;
      audio.trackInfoDescription = this.item.description;
      // The views are refreshed and showingTrackInfo is set before the buttons update and dialog 2
      // opens.
      this.owner.refreshTrackInfoViews();

      audio = this.owner;
      audio.showingTrackInfo = true;
      this.owner.updateTrackInfoButtons();
      this.owner.showDialog(2);
   }

   final Audio190703 owner;
   final AudioItem item;
}
