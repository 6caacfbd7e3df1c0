package com.mivorio.dev640835.app634405;

/**
 * Fills the track-info fields on audio from the loaded TrackInfo and the item, then swaps dialog 3
 * for dialog 2.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio190698 audio;
    final AudioItem item;

    TrackInfoLoadedListener(Audio190698 audioParam, AudioItem itemParam) {
        this.audio = audioParam;
        this.item = itemParam;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetPlaybackTimes();
        audio.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on this path, since the info comes from TrackInfo.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are updated from the fields set above, and only then is the display marked as
        // showing and refreshed.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoDisplay();
        audio.showDialog(2);
    }
}
