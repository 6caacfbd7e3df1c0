package com.mivorio.dev640835.app634405;

/** The cache's entry for one track's address. */
public class CacheItem {

	public enum CacheState {
		NONE,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		READY,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED,
		CANCELLED,
		ERROR
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	/** True once the file is complete on disk. */
	public boolean downloaded;
	/** The playback position, in milliseconds. */
	public int progress;
	public String path = "";

	public static CacheItem empty() {
		return EMPTY;
	}
}
