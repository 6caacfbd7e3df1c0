package com.mivorio.dev640835.app634405;

/** Stand-in for the ad settings: where an ad banner sits in a screen. */
public final class AdSettings {
	private AdSettings() { }

	public enum Position {
		TOP,
		CONTENT,
		BOTTOM
	}
}
