/*
 * Returns STREAM, the only PlayerType, for any context.
 */
package com.mivorio.dev640835.app634405;

import android.content.Context;

/** The player settings. */
final class PodcastPreferences {
	private PodcastPreferences() { }

	static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
