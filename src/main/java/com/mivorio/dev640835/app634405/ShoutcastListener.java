package com.mivorio.dev640835.app634405;

/** Hears the info that a track info task read. */
public interface ShoutcastListener {
	void onShoutcastInfo(ShoutcastInfo info);
}
