/*
 * Reads metadata from an audio file packaged as an asset, and hands the result to the parent
 * task's shared conversion.
 */
package com.mivorio.dev640835.app634405;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a packaged track's metadata. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetInfoTask(ShoutcastListener listener) {
		super(listener);
	}

	public AssetInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	protected TrackInfo read(AssetFileDescriptor asset) throws IOException {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length are passed because an asset descriptor can point into a
			// larger file.
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return fromMetadata(retriever);
		} finally {
			retriever.release();
			asset.close();
		}
	}
}
