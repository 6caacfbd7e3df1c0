package com.mivorio.dev640835.app634405;

import android.widget.Toast;

			final class Audio190692_TrackInfoFailure implements Runnable
		{
			// Creates a new instance of this inner class.
			Audio190692_TrackInfoFailure(final Audio190692 o)
			{
				outerState_Audio190692 = o;
			}

			@Override
			public final void run()
			{
				// Removes dialog 3, then shows a long toast saying that the track info could not
				// be fetched.
				outerState_Audio190692.removeDialog(Audio163258.GET_TRACK_INFO);
				Toast.makeText(outerState_Audio190692, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
			}
			final Audio190692 outerState_Audio190692;
		}
