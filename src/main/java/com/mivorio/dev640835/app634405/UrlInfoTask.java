/*
 * Loads a track's tags from a web address: it points a MediaMetadataRetriever at the address and
 * builds the TrackInfo through fromMetadata, which the base task hands to its stream or tag
 * listener.
 */
package com.mivorio.dev640835.app634405;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the metadata of a track on the web. */
public class UrlInfoTask extends TrackInfoTask<String> {

	public UrlInfoTask(ShoutcastListener listener) {
		super(listener);
	}

	public UrlInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo read(String url) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The empty map sends no extra request headers with the address.
			retriever.setDataSource(url, new HashMap<String, String>());
			return fromMetadata(retriever);
		} finally {
			retriever.release();
		}
	}
}
