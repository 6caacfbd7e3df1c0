/*
 * Keeps one CacheItem per track address in a HashMap and serves it through the PendingTask calls.
 * Writers create an entry on first use, while readers fall back to the shared empty item without
 * adding one. writeToParcel and CREATOR share one layout, so AudioCacheSaver and AudioCacheLoader
 * can round-trip the map through a file.
 */
package com.mivorio.dev640835.app634405;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The cache's entries, kept in memory and saved as a parcel. */
public class AudioCacheMap implements PendingTask, Parcelable {
	/** The map of a cache that has none. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by the track's address string; containsItem is true only after a setter has touched
	 * that address.
	 */
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() { }

	/** The file that a track's address is cached in. */
	static File cachedFile(String fromUri) {
		// The name is the hex hashCode of the address, then "_", then its last path segment, so
		// two addresses ending in the same file name still differ. For example, a hash of -1 gives
		// "ffffffff_song.mp3".
		return new File(CacheSettings.getCacheDirectory(), Integer.toHexString(fromUri.hashCode()) + "_" + android.net.Uri.parse(fromUri).getLastPathSegment());
	}

	/**
	 * Creates and stores an empty entry on first use, so each setter can assign a field without a
	 * null check.
	 */
	private CacheItem item(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getCacheItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return CacheSettings.getCacheDirectory().getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setItemProgress(String fromUri, int progress) {
		item(fromUri).progress = progress;
	}

	@Override
	public void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
		// Progress is stored first, so a listener woken by setItemStatus already sees the new
		// progress.
		setItemProgress(fromUri, progress);
		setItemStatus(fromUri, status);
	}

	@Override
	public void setItemStatus(String fromUri, CacheItem.CacheState status) {
		// The listener is told after the state is stored and on every call, even when the state is
		// unchanged.
		item(fromUri).state = status;
		if (listener != null)
			listener.onStatusChanged(fromUri, status);
	}

	@Override
	public void setItemPath(String fromUri, String path) {
		item(fromUri).path = path;
	}

	@Override
	public void setItemDownloaded(String fromUri, boolean downloaded) {
		item(fromUri).downloaded = downloaded;
	}

	@Override
	public boolean containsItem(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		return getCacheItem(fromUri).downloaded;
	}

	@Override
	public CacheItem.CacheState getItemStatus(String fromUri) {
		return getCacheItem(fromUri).state;
	}

	@Override
	public String getItemPath(String fromUri) {
		return getCacheItem(fromUri).path;
	}

	@Override
	public String getItemTempPath(String fromUri) {
		return HttpDownloads.tempFile(new File(getItemPath(fromUri))).getPath();
	}

	@Override
	public String createItemPath(String fromUri) {
		return cachedFile(fromUri).getPath();
	}

	/**
	 * Layout: an entry count, then for each entry its key, state name, downloaded as 1 or 0,
	 * progress and path. createFromParcel must read in the same order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeInt(item.progress);
			dest.writeString(item.path);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads exactly the stored count of entries; a count of zero or less yields an empty
			// map.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.item(in.readString());
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.progress = in.readInt();
				item.path = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
