/*
 * Callback that fills the owning activity's track-info fields once lookup finishes, then shows the
 * TRACK_INFO_DIALOG. The GET_TRACK_INFO dialog is removed and old values cleared first; a null
 * result still shows the dialog with the item's title and description and blank artist, album and
 * year. Fields are set before refreshTrackInfoViews and showDialog so both use the new values.
 */
package com.mivorio.dev640835.app634405;

final class Audio163258_TrackInfoListener implements TrackInfoListener
{
    final Audio163258 outer;
    final AudioItem item;

    Audio163258_TrackInfoListener(Audio163258 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		outer.removeDialog(Audio163258.GET_TRACK_INFO);
		outer.clearTrackInfoDialog();

		if (trackInfo != null)
		{
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoButtons();

		outer.showDialog(Audio163258.TRACK_INFO_DIALOG);
	}
}
