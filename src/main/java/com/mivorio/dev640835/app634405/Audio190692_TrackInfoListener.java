/*
 * Callback that fills the track info fields of the given Audio190692 from a loaded TrackInfo and
 * the AudioItem, then shows the track info dialog in place of the GET_TRACK_INFO dialog.
 */
package com.mivorio.dev640835.app634405;

		final class Audio190692_TrackInfoListener implements TrackInfoListener
		{
			// Creates a new instance of this inner class.
			Audio190692_TrackInfoListener(final Audio190692 o, final AudioItem audioItem)
			{
				outer = o;
				item = audioItem;
			}

			@Override
			public final void onTrackInfoLoaded(TrackInfo info)
			{

				outer.removeDialog(Audio163258.GET_TRACK_INFO);
				outer.clearTrackInfoDialog();
				outer.trackInfoTitle = item.title;
                // A null result still shows the dialog, with artist, album and year set to empty
                // strings instead of null.
                if (info!=null) {
                    outer.trackInfoArtist = info.artist;
                    outer.trackInfoAlbum = info.album;
                    outer.trackInfoYear = info.year;
                } else {
                    outer.trackInfoArtist = "";
                    outer.trackInfoAlbum = "";
                    outer.trackInfoYear = "";
                }
				outer.trackInfoShoutcast = "";
				outer.trackInfoDescription = item.description;

				outer.refreshTrackInfoViews();
				// Set before showDialog(Audio163258.TRACK_INFO_DIALOG) so the flag is already true when that dialog is shown.
				outer.showingTrackInfo = true;
				// Buttons are updated after the fields and flag are set, whereas the plain track
				// info runnable updates them first.
				outer.updateTrackInfoButtons();
				outer.showDialog(Audio163258.TRACK_INFO_DIALOG);

			}
			final Audio190692 outer;

			final AudioItem item;
		}
