/*
 * Opens the info dialog for an item that has no metadata. Title and description come from the
 * item, and artist, album, year and shoutcast are emptied.
 */
package com.mivorio.dev640835.app634405;

final class Audio190700_PlainTrackInfo implements Runnable {

		final Audio190700 outer;
		final AudioItem item;
		
		Audio190700_PlainTrackInfo(Audio190700 outer, AudioItem audioitem) {
			super();
			this.outer = outer;
			item = audioitem;
		}

		@Override
		public final void run() {
		      outer.removeDialog(3); // track info progress dialog
					outer.clearTrackInfoDialog();
					outer.refreshTrackInfoViews();
		      outer.trackInfoTitle = item.title;
		      outer.trackInfoArtist = "";
		      outer.trackInfoAlbum = "";
					outer.trackInfoYear = "";
		      outer.trackInfoShoutcast = "";
		      outer.trackInfoDescription = item.description;

					// This call comes after every field is set and before the flag is raised, so
					// it sees this item's values.
					outer.prepareTrackInfo();
		      outer.showingTrackInfo = true;
		      outer.showDialog(2); // track info dialog
		}

	}
