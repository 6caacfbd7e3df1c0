/*
 * When track info arrives, copies the item's title and description plus the fetched artist, album
 * and year into the Audio190690 owner's fields. It then clears the Shoutcast field, rebuilds the
 * now-playing text, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev640835.app634405;

/** Shows the track info dialog once the track info has been fetched. */
final class Audio190690_TrackInfoListener implements TrackInfoListener {
    final Audio190690 owner;
    final AudioItem item;

    Audio190690_TrackInfoListener(final Audio190690 _owner, final AudioItem _item) {
        owner = _owner;
        item = _item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.updateSeekBar();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so the dialog never shows values left over
        // from a previous track.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.buildNowPlayingText(item);
        owner.showingTrackInfo = true;
        owner.refreshMenuItem();
        owner.showDialog(2);
    }

}
