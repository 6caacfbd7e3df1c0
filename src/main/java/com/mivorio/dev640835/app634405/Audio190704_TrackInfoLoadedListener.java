/*
 * Listener that, once track info arrives, fills the owner's track-info fields from it and from the
 * item, then refreshes the view and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev640835.app634405;

final class Audio190704_TrackInfoLoadedListener
	implements
		TrackInfoListener {

	final Audio190704 owner;
	final AudioItem item;

	Audio190704_TrackInfoLoadedListener(final Audio190704 audio, final AudioItem item) {
		super();
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the item's title and description, with artist, album and
		// year blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfo();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfo();
		owner.showDialog(2);
	}

}
