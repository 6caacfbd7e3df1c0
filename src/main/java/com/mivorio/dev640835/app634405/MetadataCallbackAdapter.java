/*
 * Listener that, once track metadata arrives, closes dialog 3 and takes the title and description
 * from the item. It takes artist, album and year from the info, calls pauseForTrackInfo, refreshes
 * the dialog and shows dialog 2.
 */
package com.mivorio.dev640835.app634405;

final class MetadataCallbackAdapter implements TrackInfoListener
{
	final Audio190702 owner;
	final AudioItem item;

	MetadataCallbackAdapter(Audio190702 audio190702, AudioItem item)
	{
		this.owner = audio190702;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.setupFooter();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";							
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pauseForTrackInfo();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoDialog();
		owner.showDialog(2);												
	}

}
