package com.mivorio.dev640835.app634405;

		final class Audio190692_TrackInfoListener implements TrackInfoListener
		{
			// Creates a new instance of this inner class.
			Audio190692_TrackInfoListener(final Audio190692 o, final AudioItem audioItem)
			{
				outerState_Audio190692 = o;
				val$item = audioItem;
			}

			@Override
			public final void onTrackInfoLoaded(TrackInfo info)
			{

				// Removes dialog 3 before filling the track info fields and showing dialog 2.
				outerState_Audio190692.removeDialog(Audio163258.GET_TRACK_INFO);
				outerState_Audio190692.clearTrackInfoDialog();
				outerState_Audio190692.trackInfoTitle = val$item.title;
                // With no info, artist, album and year become empty strings instead of null.
                if (info!=null) {
                    outerState_Audio190692.trackInfoArtist = info.artist;
                    outerState_Audio190692.trackInfoAlbum = info.album;
                    outerState_Audio190692.trackInfoYear = info.year;
                } else {
                    outerState_Audio190692.trackInfoArtist = "";
                    outerState_Audio190692.trackInfoAlbum = "";
                    outerState_Audio190692.trackInfoYear = "";
                }
				// Always cleared, so nothing is left from an earlier item.
				outerState_Audio190692.trackInfoShoutcast = "";
				outerState_Audio190692.trackInfoDescription = val$item.description;

				outerState_Audio190692.refreshTrackInfoViews();
				// Set before showDialog(Audio163258.TRACK_INFO_DIALOG) so the flag is already true when that dialog is shown.
				outerState_Audio190692.showingTrackInfo = true;
				outerState_Audio190692.updateTrackInfoButtons();
				outerState_Audio190692.showDialog(Audio163258.TRACK_INFO_DIALOG);

			}
			final Audio190692 outerState_Audio190692;

			final AudioItem val$item;
		}
