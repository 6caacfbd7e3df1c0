/*
 * Runnable that shows track info built from the audio item alone. It closes dialog 3, takes the
 * title and description from the item, blanks artist, album, year and shoutcast, calls
 * pauseForTrackInfo, then shows dialog 2.
 */
package com.mivorio.dev640835.app634405;

final class Audio190702_PlainTrackInfo implements Runnable
{
	final Audio190702 owner;
	final AudioItem item;
	
	Audio190702_PlainTrackInfo(Audio190702 audio190702, AudioItem item)
	{
		super();
		this.owner = audio190702;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.setupFooter();
		owner.updateTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.pauseForTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);												
	}

}
