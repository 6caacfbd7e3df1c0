/*
 * Turns the loaded tags for one item into the info dialog. The progress dialog is removed first,
 * the fields are refilled, and the info dialog opens last.
 */
package com.mivorio.dev640835.app634405;

final class Audio190700_TrackInfoListener implements TrackInfoListener {

		final Audio190700 outer;
		final AudioItem item;
		
		Audio190700_TrackInfoListener(Audio190700 outer, AudioItem audioitem) {
			super();
			this.outer = outer;
			item = audioitem;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackinfo) {
		      outer.removeDialog(3); // track info progress dialog
					outer.clearTrackInfoDialog();
					outer.trackInfoTitle = item.title;
		      // A null result still opens the dialog, with artist, album and year as empty
		      // strings. Title and description always come from the item.
		      if(trackinfo != null) {
		        outer.trackInfoArtist = trackinfo.artist;
		        outer.trackInfoAlbum = trackinfo.album;
						outer.trackInfoYear = trackinfo.year;
		      } else {
		        outer.trackInfoArtist = "";
		        outer.trackInfoAlbum = "";
						outer.trackInfoYear = "";
					}
					// The shoutcast field is always cleared on this path.
					outer.trackInfoShoutcast = "";
		      outer.trackInfoDescription = item.description;

					outer.prepareTrackInfo();
		      outer.showingTrackInfo = true;
					// The views are refreshed after the flag is set and just before showDialog, so
					// they show this item's values.
					outer.refreshTrackInfoViews();
		      outer.showDialog(2); // track info dialog
		}

	}
