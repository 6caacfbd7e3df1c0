package com.mivorio.dev640835.app634405;

/** Hears the info that a track info task read. */
public interface ShoutcastListener {
	void onShoutcastInfoLoaded(ShoutcastInfo info);

	/** The source could not be read; its info is the empty one unless the listener says otherwise. */
	default void onShoutcastInfoFailed(String response) {
		onShoutcastInfoLoaded(ShoutcastInfo.empty());
	}
}
