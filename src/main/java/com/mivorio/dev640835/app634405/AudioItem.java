package com.mivorio.dev640835.app634405;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a packaged asset, a file on the web or a live stream. */
public class AudioItem implements Parcelable {

	/** Where a track plays from: the app's assets, a file on the web, or a live stream, which has no end. */
	public enum StreamType {
		ASSET,
		FILE,
		LIVE;

		public boolean isLiveStream() {
			return this == LIVE;
		}

		/** The type that a playlist resource names: "asset", "live", or "url" for a file on the web. */
		static StreamType of(String type) {
			return "asset".equals(type) ? ASSET : "live".equals(type) ? LIVE : FILE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

	public String title;
	/** An asset's path in the playlist's folder, or a web address. */
	public String url;
	public String description;
	public StreamType stream;
	public String artist = "";
	public String album = "";
	public String year = "";

	public AudioItem(String title, String url, String description, StreamType stream) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.stream = stream;
	}

	protected AudioItem(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), StreamType.valueOf(in.readString()));
		artist = in.readString();
		album = in.readString();
		year = in.readString();
	}

	/** The item that stands for no track: it is the same track as no real one. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return stream == StreamType.ASSET;
	}

	/** A track on the web that has an end can be saved to the cache. */
	public boolean isDownloadable() {
		return (stream == StreamType.FILE) && url.startsWith("http");
	}

	/** Shared text names a web track's address too. */
	public boolean shouldShowUrl() {
		return !isAsset();
	}

	/** Same type and address; the titles may differ. */
	public boolean isSameAs(AudioItem other) {
		return (other != null) && (this != EMPTY) && (other != EMPTY)
				&& (stream == other.stream) && url.equals(other.url);
	}

	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return (a != null) && a.isSameAs(b);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(description);
		dest.writeString(stream.name());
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
