package com.mivorio.dev640835.app634405;

/** A track's tags. */
public class TrackInfo {
	public String artist = "";
	public String album = "";
	public String year = "";
}
