/*
 * Replaces the progress dialog with the info dialog. It clears the old dialog state, writes each
 * field the dialog reads, refreshes the views from those fields, and only then shows the dialog.
 */
package com.mivorio.dev640835.app634405;

/**
 * Fallback that opens the track info dialog with only the item's title and description.
 */
final class Audio163258_PlainTrackInfo implements Runnable
{
    final Audio163258 outer;
    final AudioItem item;

    Audio163258_PlainTrackInfo(Audio163258 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void run()
	{
		outer.removeDialog(Audio163258.GET_TRACK_INFO);
		outer.clearTrackInfoDialog();
		outer.updateTrackInfoButtons();
		outer.trackInfoTitle = item.title;
		// These are empty strings rather than null, so no value from an earlier track can remain.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;

		outer.showDialog(Audio163258.TRACK_INFO_DIALOG);
	}
}
