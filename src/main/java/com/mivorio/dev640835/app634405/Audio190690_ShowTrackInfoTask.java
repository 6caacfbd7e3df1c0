package com.mivorio.dev640835.app634405;

/** Shows the track info dialog without fetched track info. */
final class Audio190690_ShowTrackInfoTask implements Runnable {
    final Audio190690 owner;
    final AudioItem item;

    Audio190690_ShowTrackInfoTask(final Audio190690 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void run() {
        // This matches the listener path but has no fetched info, so artist, album, year and
        // shoutcast are always empty.
        owner.removeDialog(3);
        owner.updateSeekBar();
        owner.refreshMenuItem();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildNowPlayingText(item);
        owner.showingTrackInfo = true;
        // Use the built-in way to show a dialog.
        owner.showDialog(2);
    }
}
