package com.mivorio.dev640835.app634405;

/**
 * Shows track info for an item with no extra metadata: only title and description come from the
 * item, and the other fields are cleared before dialog 3 is swapped for dialog 2.
 */
final class TrackInfoReadyRunnable implements Runnable {
    final Audio190698 audio;
    final AudioItem item;

    TrackInfoReadyRunnable(Audio190698 audioParam, AudioItem itemParam) {
        this.audio = audioParam;
        this.item = itemParam;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetPlaybackTimes();
        audio.refreshTrackInfoDisplay();

        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
