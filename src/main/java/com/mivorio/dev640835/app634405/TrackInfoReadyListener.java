/*
 * Fills the owner's track-info fields when track info arrives, then updates the text, prepares the
 * dialog and shows dialog 2 after removing dialog 3. The title and description always come from
 * the item.
 */
package com.mivorio.dev640835.app634405;

final class TrackInfoReadyListener implements TrackInfoListener {

    final Audio190705 owner;
    final AudioItem item;

    TrackInfoReadyListener(Audio190705 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo info) {

        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // When info is null, artist, album and year are set to empty strings, so the dialog still
        // shows the item's title and description.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
