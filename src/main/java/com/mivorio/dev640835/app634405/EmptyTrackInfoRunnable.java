/*
 * Shows the track-info dialog for an item using only its own title and description, with the other
 * fields blanked. It removes dialog 3, resets and prepares the owner's track-info state, fills the
 * fields, updates the text and then shows dialog 2.
 */
package com.mivorio.dev640835.app634405;

final class EmptyTrackInfoRunnable implements Runnable {

    final Audio190705 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(Audio190705 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        // prepareTrackInfoDialog is called here before the fields are set, whereas
        // TrackInfoReadyListener calls it after setting them.
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
