/*
 * Runnable that shows the track-info dialog for an item using only its own title and description.
 * It removes dialog 3, clears artist, album, year and Shoutcast, refreshes the views, marks the
 * info as showing and shows dialog 2.
 */
package com.mivorio.dev640835.app634405;

final class Audio190697_PlainTrackInfo implements Runnable {
    private final Audio190697 audio;
    private final AudioItem item;

    Audio190697_PlainTrackInfo(final Audio190697 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
