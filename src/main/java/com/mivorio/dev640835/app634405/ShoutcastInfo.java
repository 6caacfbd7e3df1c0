package com.mivorio.dev640835.app634405;

/** What a live stream's server tells of it, or what a file's metadata gives. */
public class ShoutcastInfo {
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

	private final String name;
	/** 1 while the stream is on the air, 0 when it is not. */
	public int onlineStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	/** In kbit/s. */
	public int bitrate;

	public ShoutcastInfo(String name) {
		this.name = name;
	}

	/** The info of a track that has none; compared by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getName() {
		return name;
	}
}
