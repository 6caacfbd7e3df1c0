package com.mivorio.dev640835.app634405;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info off the main thread: a file's tags (TrackInfo) or a stream's status
 * (ShoutcastInfo), and tells the listener, which hears a failure when the source cannot be read.
 */
public abstract class TrackInfoTask<Source> extends AsyncTask<Source, Void, Object> {
	/** An I/O failure, and a source that holds no info, as AudioLoadListener codes. */
	static final int ERROR_IO = -1;
	static final int ERROR_CONTENT = -3;

	private final ShoutcastListener shoutcastListener;
	private final TrackInfoListener trackInfoListener;
	private final TrackCallbacks.AudioLoadListener loadListener;
	private Source source;

	protected TrackInfoTask(ShoutcastListener listener) {
		this(listener, null, null);
	}

	protected TrackInfoTask(TrackInfoListener listener) {
		this(null, listener, null);
	}

	/** A load listener hears the source as a bad one on a failure, then the empty info. */
	protected TrackInfoTask(TrackCallbacks.AudioLoadListener listener) {
		this(null, null, listener);
	}

	private TrackInfoTask(ShoutcastListener shoutcastListener, TrackInfoListener trackInfoListener,
			TrackCallbacks.AudioLoadListener loadListener) {
		this.shoutcastListener = shoutcastListener;
		this.trackInfoListener = trackInfoListener;
		this.loadListener = loadListener;
	}

	/** The source's TrackInfo or ShoutcastInfo. */
	protected abstract Object read(Source source) throws IOException;

	@SafeVarargs
	@Override
	protected final Object doInBackground(Source... sources) {
		source = sources[0];
		try {
			return read(source);
		} catch (IOException | RuntimeException e) {
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (loadListener != null) {
			if (result instanceof Exception)
				loadListener.onError(String.valueOf(source), (result instanceof IOException) ? ERROR_IO : ERROR_CONTENT);
			loadListener.onResult((result instanceof ShoutcastInfo) ? (ShoutcastInfo) result : ShoutcastInfo.empty());
		} else if (result instanceof Exception) {
			if (trackInfoListener != null)
				trackInfoListener.onTrackInfoFailed();
			else
				shoutcastListener.onShoutcastInfoFailed(((Exception) result).getMessage());
		} else if (trackInfoListener != null)
			trackInfoListener.onTrackInfoLoaded((TrackInfo) result);
		else if (result instanceof ShoutcastInfo)
			shoutcastListener.onShoutcastInfoLoaded((ShoutcastInfo) result);
		else if (!((TrackInfo) result).title.isEmpty() || (((TrackInfo) result).bitrate != 0)) {
			// A file's title and bitrate, for a listener of stream info.
			ShoutcastInfo info = new ShoutcastInfo(((TrackInfo) result).title);
			info.bitrate = ((TrackInfo) result).bitrate;
			shoutcastListener.onShoutcastInfoLoaded(info);
		} else
			shoutcastListener.onShoutcastInfoLoaded(ShoutcastInfo.empty());
	}

	/**
	 * A file's tags. The artist falls back to the album artist and then to the author. The
	 * retriever is released once every tag is read.
	 */
	static TrackInfo fromMetadata(MediaMetadataRetriever retriever) throws IOException {
		try {
			TrackInfo info = new TrackInfo();
			info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			if (info.artist.isEmpty())
				info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			if (info.artist.isEmpty())
				info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_AUTHOR);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			String bitrate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
			info.bitrate = bitrate.isEmpty() ? 0 : Integer.parseInt(bitrate) / 1000;
			return info;
		} finally {
			retriever.release();
		}
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return (value != null) ? value.trim() : "";
	}
}
