package com.mivorio.dev640835.app634405;

public class AudioService {

	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}
}
