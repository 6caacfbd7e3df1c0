/*
 * Ends a failed info fetch by removing the progress dialog, so it does not stay open, and
 * reporting the failure in a long toast.
 */
package com.mivorio.dev640835.app634405;

import android.widget.Toast;

final class Audio163258_TrackInfoFailure implements Runnable
{
	final Audio163258 outer;

	Audio163258_TrackInfoFailure(Audio163258 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio163258.GET_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
