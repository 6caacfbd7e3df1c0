package com.mivorio.dev640835.app634405;

/** Hears a track's tags once they are read; null when there are none. */
public interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo info);
}
