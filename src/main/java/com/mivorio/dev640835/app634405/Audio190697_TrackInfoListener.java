/*
 * Callback for loaded track info. It removes dialog 3, fills the audio object's track-info fields
 * from the item's title and description plus the result's artist, album and year, refreshes the
 * views, then prepares and shows dialog 2.
 */
package com.mivorio.dev640835.app634405;

final class Audio190697_TrackInfoListener implements TrackInfoListener {
    private final Audio190697 audio;
    private final AudioItem item;

    Audio190697_TrackInfoListener(final Audio190697 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        final Audio190697 audioPlayer = audio;
        audioPlayer.removeDialog(3);
        audioPlayer.resetTrackInfo();
        audioPlayer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, the same
        // as a plain item.
        if (trackInfo != null) {
           audioPlayer.trackInfoArtist = trackInfo.artist;
           audioPlayer.trackInfoAlbum = trackInfo.album;
           audioPlayer.trackInfoYear = trackInfo.year; 
        } else {
            audioPlayer.trackInfoArtist = "";
            audioPlayer.trackInfoAlbum = "";
            audioPlayer.trackInfoYear = "";
        }
        audioPlayer.trackInfoShoutcast = "";
        audioPlayer.trackInfoDescription = item.description;
        audioPlayer.updateTrackInfoViews();
        audioPlayer.showingTrackInfo = true;
        audioPlayer.prepareTrackInfoDialog();
        audioPlayer.showDialog(2); 
    }
}
