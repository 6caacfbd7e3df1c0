package com.mivorio.dev640835.app634405;

/** Listeners of loading a track's info. */
public final class TrackCallbacks {
	private TrackCallbacks() { }

	public interface AudioLoadListener {
		void onResult(ShoutcastInfo result);

		/** The source, by its address, could not be read (-1) or held no info (-3). */
		void onError(String message, int code);
	}
}
