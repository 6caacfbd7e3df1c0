package com.mivorio.dev640835.app634405;

/** How the audio service plays a track. */
public enum PlayerType {
	/** Through MediaPlayer, from the asset, the cache or the web. */
	STREAM
}
