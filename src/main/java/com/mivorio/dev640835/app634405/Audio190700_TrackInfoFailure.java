/*
 * Closes the progress dialog and shows a long toast saying that the track info could not be
 * fetched. No track info field is changed.
 */
package com.mivorio.dev640835.app634405;

import android.widget.Toast;

final class Audio190700_TrackInfoFailure implements Runnable {

		final Audio190700 outer;

		Audio190700_TrackInfoFailure(Audio190700 outer) {
			super();
			this.outer = outer;
		}

		@Override
		public final void run() {
		      outer.removeDialog(3); // track info progress dialog
		      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

}
