/*
 * Turns the progress dialog into the info dialog for an item without tags. The steps run in a
 * fixed order: remove, clear, update buttons, write fields, refresh views, raise the flag, show.
 */
package com.mivorio.dev640835.app634405;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and shoutcast
 * fields are cleared.
 */
final class Audio190703_PlainTrackInfo implements Runnable {

   Audio190703_PlainTrackInfo(final Audio190703 audio, AudioItem item) {
      this.owner = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfoDialog();
      this.owner.updateTrackInfoButtons();
      // Each reassignment of the local reads the same owner again, so every field write goes to
      // one activity.
      Audio190703 audio = this.owner;
      audio.trackInfoTitle = this.item.title;
      audio = this.owner;
      audio.trackInfoArtist = "";
      audio = this.owner;
      audio.trackInfoAlbum = "";
      audio = this.owner;
      audio.trackInfoYear = "";
      audio = this.owner;
      audio.trackInfoShoutcast = "";
      audio = this.owner;
      audio.trackInfoDescription = this.item.description;
      // The refresh comes after all six fields are written, so the views show this item and not
      // the previous one.
      this.owner.refreshTrackInfoViews();

      audio = this.owner;
      audio.showingTrackInfo = true;
      this.owner.showDialog(2);
   }

   final Audio190703 owner;
   final AudioItem item;
}
