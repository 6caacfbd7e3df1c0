package com.mivorio.dev640835.app634405;

			final class Audio190692_PlainTrackInfo implements Runnable
		{
			// Creates a new instance of this inner class.
			Audio190692_PlainTrackInfo(final Audio190692 o, final AudioItem audioItem)
			{
				outer = o;
				item = audioItem;
			}

			@Override
			public final void run()
			{
				// Same steps as the track info listener, except that artist, album and year are
				// always empty and updateTrackInfoButtons is called before the fields are set.
				outer.removeDialog(Audio163258.GET_TRACK_INFO);
				outer.clearTrackInfoDialog();
				outer.updateTrackInfoButtons();

				outer.trackInfoTitle = item.title;
				// Empty strings rather than null.
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
				outer.trackInfoShoutcast = "";
				outer.trackInfoDescription = item.description;

				outer.refreshTrackInfoViews();
				outer.showingTrackInfo = true;
				outer.showDialog(Audio163258.TRACK_INFO_DIALOG);
			}
			final Audio190692 outer;

			final AudioItem item;
		}
