package com.mivorio.dev640835.app634405;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a packaged asset, a file on the web or a live stream. */
public class AudioItem implements Parcelable {

	/** Whether a track has an end: a live stream has none. */
	public enum Stream {
		FILE,
		LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	/** The track types that the playlist resources give. */
	static final String TYPE_ASSET = "asset";
	static final String TYPE_URL = "url";
	static final String TYPE_LIVE = "live";

	private static final AudioItem EMPTY = new AudioItem("", "", "", TYPE_URL);

	public String title;
	/** An asset's path in the playlist's folder, or a web address. */
	public String url;
	public String description;
	public String type;
	public Stream stream;
	public String artist = "";
	public String album = "";
	public String year = "";

	public AudioItem(String title, String url, String description, String type) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.type = type;
		this.stream = TYPE_LIVE.equals(type) ? Stream.LIVE : Stream.FILE;
	}

	protected AudioItem(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString());
		artist = in.readString();
		album = in.readString();
		year = in.readString();
	}

	/** The item that stands for no track: it is the same track as no real one. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return TYPE_ASSET.equals(type);
	}

	/** A track on the web that has an end can be saved to the cache. */
	public boolean isDownloadable() {
		return !isAsset() && !stream.isLive() && (url != null) && url.startsWith("http");
	}

	/** Shared text names a web track's address too. */
	public boolean shouldShowUrl() {
		return !isAsset();
	}

	/** Same type and address; the titles may differ. */
	public boolean isSameAs(AudioItem other) {
		return (other != null) && (this != EMPTY) && (other != EMPTY)
				&& type.equals(other.type) && url.equals(other.url);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return (a != null) && a.isSameAs(b);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(type);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
