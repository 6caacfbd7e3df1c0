/*
 * Runnable that removes the owner's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev640835.app634405;

import android.widget.Toast;

final class TrackInfoErrorTask
	implements
		Runnable {
		
	private final Audio190704 owner;

	TrackInfoErrorTask(final Audio190704 audio) {
		super();
		this.owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
