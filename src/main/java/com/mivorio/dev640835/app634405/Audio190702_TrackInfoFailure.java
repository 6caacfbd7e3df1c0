/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info message in a long toast.
 */
package com.mivorio.dev640835.app634405;

import android.widget.Toast;

final class Audio190702_TrackInfoFailure implements Runnable
{
	final Audio190702 owner;

	Audio190702_TrackInfoFailure(Audio190702 audio190702)
	{
		super();
		this.owner = audio190702;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();												
	}

}
