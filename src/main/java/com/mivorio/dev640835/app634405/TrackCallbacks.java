package com.mivorio.dev640835.app634405;

/** Listeners of loading a track's info. */
public final class TrackCallbacks {
	private TrackCallbacks() { }

	public interface AudioLoadListener {
		void onResult(ShoutcastInfo result);

		/** code -1 or -3 marks the source as bad. */
		void onError(String message, int code);
	}
}
