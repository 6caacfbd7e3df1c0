/*
 * Runnable that removes the GET_TRACK_INFO dialog of the given Audio190692 and shows a long error
 * toast.
 */
package com.mivorio.dev640835.app634405;

import android.widget.Toast;

			final class Audio190692_TrackInfoFailure implements Runnable
		{
			// Creates a new instance of this inner class.
			Audio190692_TrackInfoFailure(final Audio190692 o)
			{
				outer = o;
			}

			@Override
			public final void run()
			{
				outer.removeDialog(Audio163258.GET_TRACK_INFO);
				// The Audio190692 serves as the Context for the toast.
				Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
			final Audio190692 outer;
		}
