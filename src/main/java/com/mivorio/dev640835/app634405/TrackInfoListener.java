package com.mivorio.dev640835.app634405;

/** Hears a track's tags once they are read. */
public interface TrackInfoListener {
	void onTrackInfoLoaded(TrackInfo info);

	/** The tags could not be read: no tags unless the listener says otherwise. */
	default void onTrackInfoFailed() {
		onTrackInfoLoaded(new TrackInfo());
	}
}
