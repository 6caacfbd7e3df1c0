/*
 * Binds each track of the held Playlist to a row inflated from the given layout, marking the
 * current index as activated and showing its playback state. Row taps and context menus are
 * forwarded to the two listeners by adapter position. For downloadable tracks the menu then gets
 * four cache entries: their group ids tell the handler which action was picked, and their item ids
 * carry the track index.
 */
package com.mivorio.dev640835.app634405;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one marked. A tap plays a track; a long press opens its
 * menu, where the screen adds its entries and the cache entries follow for tracks that can be
 * downloaded.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

	public interface OnTrackClickListener {
		void onTrackClick(int index);
	}

	public interface OnTrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int index);
	}

	/** The menu groups of the cache entries, which the screens' onContextItemSelected handle. */
	static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_DELETE_CACHED_FILE = 19;

	private final Context context;
	private final OnTrackClickListener clickListener;
	private final OnTrackContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
			OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every row, since the new list may differ anywhere.
		notifyDataSetChanged();
	}

	public AudioItem getItemAt(int index) {
		return (playlist != null) ? playlist.getItem(index) : null;
	}

	@Override
	public int getItemCount() {
		// A null playlist shows as an empty list.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row itself; the parent still
		// supplies the layout params.
		return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(TrackHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// Only the current row is activated, which row backgrounds can style.
		boolean current = position == playlist.getCurrentIndex();
		holder.itemView.setActivated(current);
		// Other rows clear the text, since a recycled holder keeps the previous row's.
		holder.state.setText(current ? context.getString(R.string.track_state, playlist.playbackState.name()) : "");
	}

	final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final TextView state;

		TrackHolder(View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.title);
			description = (TextView) row.findViewById(R.id.description);
			state = (TextView) row.findViewById(R.id.state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// The adapter position is the row's index in the playlist at the time of the tap.
			clickListener.onTrackClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			int index = getAdapterPosition();
			// The screen's entries are added first, so the cache entries follow them.
			menuListener.onCreateTrackContextMenu(menu, index);
			// getItemAt returns null for an index outside the list, such as -1 for a row being
			// removed, so no cache entries are added then.
			AudioItem item = getItemAt(index);
			if ((item != null) && item.isDownloadable()) {
				// The track index rides as each entry's item id, and the group names the action.
				menu.add(GROUP_DOWNLOAD_AND_PLAY, index, 0, R.string.audio_context_menu_download_and_play);
				menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
				menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
				menu.add(GROUP_DELETE_CACHED_FILE, index, 0, R.string.audio_context_menu_delete_cached_file);
			}
		}
	}
}
