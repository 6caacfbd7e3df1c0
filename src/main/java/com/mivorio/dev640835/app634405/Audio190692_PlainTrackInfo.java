package com.mivorio.dev640835.app634405;

			final class Audio190692_PlainTrackInfo implements Runnable
		{
			// Creates a new instance of this inner class.
			Audio190692_PlainTrackInfo(final Audio190692 o, final AudioItem audioItem)
			{
				outerState_Audio190692 = o;
				val$item = audioItem;
			}

			@Override
			public final void run()
			{
				// Same steps as the track info listener, except that artist, album and year are
				// always empty and updateTrackInfoButtons is called before the fields are set.
				outerState_Audio190692.removeDialog(Audio163258.GET_TRACK_INFO);
				outerState_Audio190692.clearTrackInfoDialog();
				outerState_Audio190692.updateTrackInfoButtons();

				outerState_Audio190692.trackInfoTitle = val$item.title;
				// Empty strings rather than null.
				outerState_Audio190692.trackInfoArtist = "";
				outerState_Audio190692.trackInfoAlbum = "";
				outerState_Audio190692.trackInfoYear = "";
				outerState_Audio190692.trackInfoShoutcast = "";
				outerState_Audio190692.trackInfoDescription = val$item.description;

				outerState_Audio190692.refreshTrackInfoViews();
				outerState_Audio190692.showingTrackInfo = true;
				outerState_Audio190692.showDialog(Audio163258.TRACK_INFO_DIALOG);
			}
			final Audio190692 outerState_Audio190692;

			final AudioItem val$item;
		}
