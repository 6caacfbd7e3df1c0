package com.mivorio.dev640835.app634405;

/** A track's tags; a missing tag is "". */
public class TrackInfo {
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	/** In kbit/s; 0 when not known. */
	public int bitrate;
}
