/*
 * Runnable that shows track info using only the item's title and description, with blank artist,
 * album, year and shoutcast fields, removing dialog 3 and then showing dialog 2.
 */
package com.mivorio.dev640835.app634405;

final class TrackInfoFallbackTask
	implements
		Runnable {
		
	private final Audio190704 owner;
	private final AudioItem item;

	TrackInfoFallbackTask(final Audio190704 audio, final AudioItem item) {
		super();
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here refreshTrackInfo runs before the fields are assigned and filled, while the loaded
		// listener refreshes after fillTrackInfo.
		owner.refreshTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.fillTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
