package com.mivorio.dev640835.app634405;

final class Audio190703$17 implements TrackInfoListener {

   Audio190703$17(final Audio190703 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Closes dialog 3 first, then fills the owner's track info fields before dialog 2 is shown.
      this.owner.removeDialog(3);
      Audio190703.access$5000(this.owner);
      Audio190703 audio = this.owner;
      audio.trackInfoTitle = this.item.title;
      // Null info clears artist, album and year to empty strings. Otherwise values from a
      // previously shown track would stay in the owner's fields.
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
      Audio190703.access$4800(this.owner);

      audio = this.owner;
      // Flag is set before dialog 2 opens.
      audio.showingTrackInfo = true;
      Audio190703.access$5200(this.owner);
      this.owner.showDialog(2);
   }

   final Audio190703 owner;
   final AudioItem item;
}
