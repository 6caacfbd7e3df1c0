package com.mivorio.dev640835.app634405;

import android.app.Dialog;
import android.app.IntentService;
import android.os.Bundle;

import java.io.IOException;

/**
 * The player of Audio163258 on this screen's playlist manager, files and tracks. Its track info
 * goes through its own listeners and tasks: Audio190692_StreamInfoListener, _TrackInfoListener,
 * _PlainTrackInfo and _TrackInfoFailure.
 */
public class Audio190692 extends Audio163258 {

	@Override
	protected String screenName() {
		return "Audio190692";
	}

	@Override
	protected Class<? extends IntentService> playlistManager() {
		return Audio190692_PlaylistManager.class;
	}

	@Override
	protected PlaylistStatus readManagerStatus() {
		return Audio190692_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio190692_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio190692_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected int[] trackArrays() {
		return new int[] { R.array.Audio190692_track_files, R.array.Audio190692_track_titles,
				R.array.Audio190692_track_descriptions, R.array.Audio190692_track_types };
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio190692_activity_title);
	}

	/**
	 * Preparing the progress dialog starts the fetch: stream info for a live stream not known to be
	 * bad, tags for an asset or a web file. A missing asset shows what the playlist knows, and no
	 * track reports that there is no info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id != GET_TRACK_INFO) {
			super.onPrepareDialog(id, dialog);
			return;
		}
		dialog.setOwnerActivity(this);
		final AudioItem track = pendingTrackItem;
		if (track == null) {
			handler.post(new Audio190692_TrackInfoFailure(this));
		} else if (track.stream.isLiveStream()) {
			if (track.url.equals(lastBadHtml)) {
				showTrackInfo(track, ShoutcastInfo.empty());
			} else {
				MetadataFetchTask task = new MetadataFetchTask(new Audio190692_StreamInfoListener(this, track));
				trackInfoTask = task;
				task.execute(track.url);
			}
		} else if (track.isAsset()) {
			AssetInfoTask task = new AssetInfoTask(new Audio190692_TrackInfoListener(this, track));
			trackInfoTask = task;
			try {
				task.execute(getAssets().openFd((playlist == null) || playlist.folder.isEmpty() ? track.url : playlist.folder + "/" + track.url));
			} catch (IOException e) {
				trackInfoTask = null;
				pendingTrackItem = null;
				handler.post(new Audio190692_PlainTrackInfo(this, track));
			}
		} else {
			UrlInfoTask task = new UrlInfoTask(new Audio190692_TrackInfoListener(this, track));
			trackInfoTask = task;
			task.execute(track.url);
		}
	}
}
