package com.mivorio.dev640835.app634405;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that shows an audio playlist
 */
public class Audio190703 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/** Returns whether the parent activity can be reached */
	@Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

	/** Identifies whether this activity type is a detail activity */
	@Override
	protected boolean isDetailActivity() { return false; }

	/** Indicates whether the toolbar is enabled */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Get whether to handle window color for SDK 21 and 22 */
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	/** Returns the parent class names */
	@Override
	public String[] getParentClassNamesArray() {
		// Get the parent class names array
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/** Identifier passed when resolving the default share text */
	int sourceId = -1;

	/** Returns the activity type for Analytics reporting */
	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	/** Sets the content view */
	@Override
	protected void setContentView() {
		// onCreate calls methods on the recycler without a null check, so this layout must provide
		// R.id.recycler; every other view id is looked up with a null guard and may be missing.
		setContentView(R.layout.audio_main);
	}

	/**
	 * Load the playlist asynchronously
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Create an intent to load the playlist
		Intent serviceIntent = new Intent("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.action.LOAD", null, this, Audio190703_PlaylistManager.class);
		// Load, save and expand all pass this same file name, so all three act on one stored
		// playlist file for this screen.
		serviceIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190703_playlist.json");
		// onCreate passes either 0 or 86400000 ms here (24*60*60*1000, one day), and onRestart
		// passes the same one-day value.
		serviceIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// Loading runs in the manager service; its result comes back as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast, which only reaches PlaylistManagerReceiver while
		// onStart's registration is in place.
		startService(serviceIntent);
	}

	/**
	 * Save the playlist asynchronously
	 */
	private void savePlaylist() {
		// Create the intent to save the playlist
		Intent serviceIntent = new Intent("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.action.SAVE", null, this, Audio190703_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190703_playlist.json");
		// The playlist reaches the manager through its static setter, not through the intent, so
		// it has to be stored before startService delivers the SAVE action.
		Audio190703_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Refresh the playlist contents asynchronously
	 */
	private void expandPlaylist() {
		// Prepare an intent to expand the playlist from the array resources
		Intent serviceIntent = new Intent("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio190703_PlaylistManager.class);
		// The expander describes the playlist the manager will fill from the array resources
		// below. It starts with the stored shuffle and repeat modes, so a rebuilt list keeps the
		// user's current modes.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.fileName = "Audio190703/playlist_634405_640835_190703";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		// As with saving, the template travels through the static current-playlist slot; the
		// PLAYLIST_EXPANDED handler reads the finished list back from that same slot.
		Audio190703_PlaylistManager.setCurrentPlaylist(expander.build());
		// Only the ids of the four arrays (files, titles, descriptions, types) are sent. These are
		// the same arrays that onCreate hands to withResources when the playlist is not
		// expandable.
		serviceIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190703_track_files);
		serviceIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190703_track_titles);
		serviceIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190703_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190703_track_types);
		serviceIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190703_playlist.json");
		// Because this flag asks the manager to save after expanding, the EXPANDED branch of
		// PlaylistManagerReceiver does not call savePlaylist itself, while the LOADED branch does.
		serviceIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start the expand service
		startService(serviceIntent);
		// The spinner is cleared again on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in
		// onStop. If the refresh menu item does not exist yet, the request is held in
		// progressActive.
		showProgressAction();
	}

	// Views
	private TextView trackTitleView;
	/**
	 * Cached view lookups that start null and are filled on first use. onStop clears
	 * trackTitleView and seekBar so they are looked up again after a restart.
	 */
	private TextView totalTimeView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	// Toast reused for status messages
	private Toast toast = null;

	// Handler used to post UI work
	private final Handler handler = new Handler();

	// Context menu and share options
	private boolean ringtoneEnabled = false;
	/**
	 * These flags decide both which context-menu entries are added and whether a chosen entry does
	 * anything. Ringtone, notification and alarm start false, so groups 1 to 3 are not offered
	 * while they stay that way.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareInListEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Dispatches the transport and mode buttons by view id. Play always hands this playlist to the
	 * service and starts the playlist's current index. Previous and next go through the service
	 * only when it is playing this playlist; otherwise they move the playlist's own cursor and
	 * redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// We're binding to a new playlist
					audioService.setPlaylist(playlist);
					// queueIndex is reset to 0 each time a playlist is handed to the service; the
					// track to start is sent separately in the TRACK_INDEX extra.
					audioService.queueIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the index falls back to 0.
					intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// Player type 0 is the same value that onStart's bind intent carries.
					intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When another list is playing, or nothing is bound, the else branch only moves
				// the local cursor and nothing starts playing until play is pressed.
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						// previous only changes which row is current; notifyDataSetChanged then
						// redraws every row so the highlight follows.
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so pressing the button from such a
				// mode turns shuffle off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; setRepeatMode
				// stores the new mode and shows the matching toast.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Returns whether the active playlist is playing in the audio service.<br>
	 * If not, then use the set of items that is selected but note that we navigate
	 * ourselves.
	 * @return Return true if the playlist is the one playing in the service.
	 */
	private boolean isPlayingOurPlaylist() {
		// Both sides must be non-null. With no service or no playlist every caller treats the
		// service as playing something else, which sends previous and next down the local path and
		// hides pause.
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Show the play or the pause button
	 * @param playing Whether the service is playing
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service is playing this playlist. For example, when the
		// service is playing another screen's list, this screen still shows play.
		boolean showPause = playing && isPlayingOurPlaylist();
		// Looked up on first use so this works whether or not onCreate has already cached the
		// button.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Show a status message
	 * @param message Message to show
	 */
	private void showToast(String message) {
		// Null or empty messages are ignored, which lets the menu handlers pass null to the mode
		// setters to change a mode without a toast.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// One Toast is created and then reused with setText, so quick repeated mode
				// changes replace the shown message instead of queueing a new toast for each.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Set the text displayed as the now-playing information
	 * @param text Text to display
	 */
	private void setTrackTitle(String text) {
		// statusText is kept even when the view is missing. It is saved across rotation and
		// compared with no_track when the service stops.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Set the total time text
	 * @param text Text to display
	 */
	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Set the current time elapsed text
	 * @param text Text to display
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Binds the UI elements to the service and updates the UI versus the service state
	 */
	private void bindSeekBar() {
		// Looked up on each call because onStop clears seekBar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Only a service playing this playlist drives the bar. In every other case the bar is
			// disabled and left at its current value.
			if (audioService != null && isPlayingOurPlaylist()) {
				// Enable the seek bar
				seekBar.setEnabled(true);
				// The maximum is the track duration, in the same unit as getCurrentPosition and
				// seekTo, so a dragged progress value can go straight to seekTo.
				if (audioService.hasCurrentTrack()) {
					// Update the UI vs current playing audio track
					seekBar.setMax(audioService.getDuration());

					// The title is fetched from the service only while the view is still unfound;
					// playTrackAt and onStop clear trackTitleView to force that refresh.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service reports none, and the bar and label then
					// show zero.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the one-second poll; progressUpdater posts itself again for as
						// long as the service reports playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each bind. Only user drags seek, and only while this
				// playlist is the one playing, but the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				// Play/pause visibility is synced last, from the service's own isPlaying.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Updates the seek bar and the current time while playing
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Runs on the UI thread through seekBar.postDelayed. It stops posting itself once the
			// service is no longer playing, or once onStop has cleared seekBar.
			if (audioService != null) {
				if (seekBar != null) {
					// Set the seek bar to match the MediaPlayer position
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						// Start the progress updater to update the seekbar
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Connection to the audio service
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		/** Service connected
		 * @param className The component name
		 * @param rawBinder The exposed binder
		 */
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// The binder is cast to ServiceBinder and its serviceRef gives the service object, so
			// state queries such as isPlaying and getPlaylist become direct method calls.
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;
			bindSeekBar();

			// If the service is paused on connect, the current-time label starts blinking at once.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// When the service holds no list, or an empty one, this playlist is handed over
				// but with play-on-load turned off, so binding alone never starts audio.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set the playlist to the UI (the audio service playlist is empty)
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					// Make sure we don't start playing
					audioService.setPlayOnLoad(false);
				} else {
					// When the service already holds a matching list, the activity adopts the
					// service's instance. The activity, the service and the adapter then share one
					// object, including its current index.
					if (playlist.matches(servicePlaylist)) {
						// Update audio service with the playlist if it's ours
						playlist = servicePlaylist;

						audioService.queueIndex = 0;
						// Make sure we don't start playing
						audioService.setPlayOnLoad(false);

						// Also set the playlist in the adapter
						PlaylistAdapter adapter = ((PlaylistAdapter) recycler.getAdapter());
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// needsReload asks for track 0 once a service is available. It is cleared right
				// after, so it fires at most once.
				if (needsReload) {
					playTrackAt(0);
					needsReload = false;
				}
			}

			// The indicators are redrawn from the stored modes once the service connects.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		/** Service disconnected
		 * @param classname The component name
		 */
		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Only the bound flag is reset here; audioService keeps its last reference until
			// onDestroy sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Play the track at the specified index
	 * @param trackIndex Index of the track
	 */
	private void playTrackAt(int trackIndex) {
		// The cursor is moved first, so the service, which receives this same playlist object
		// below, sees the chosen index.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter) recycler.getAdapter());
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItemAt(trackIndex);
		}

		// If the adapter gives no item for this index, or no service is bound yet, only the cursor
		// moves and nothing plays.
		if (item != null && audioService != null) {
			// We're binding to a new playlist
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			// Make sure we don't start playing
			audioService.setPlayOnLoad(false);

			// The play intent names the track index explicitly, and startService creates the
			// service if it is not running.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clearing the cached title view makes bindSeekBar fetch the new now-playing text from
			// the service.
			trackTitleView = null;
			// When not yet bound, the same play intent is reused for bindService, and bindPending
			// keeps onStart from issuing a second bind.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				// If we're already bound make sure we bind the SeekBar again
				bindSeekBar();
			}
		}
	}

	/** Track click from the list */
	@Override
	public final void onTrackClick(int index) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	// Cache service connections
	private boolean cacheBound = false;
	/**
	 * Bound cache service, or null while stopped. Context-menu actions fall back to sending
	 * intents when it is null.
	 */
	private AudioCacheService cacheService;

	/**
	 * On connect the cache service switches to this screen's cache file, then a fresh
	 * CacheSyncTask reconciles the playlist with it in the background. onStop cancels that task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			cacheBound = true;

			// The switch happens before the sync task starts, so the task reads records from this
			// screen's cache file.
			cacheService.switchCacheFile("Audio190703_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio190703.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			cacheBound = false;
			// pendingTask is dropped together with the connection.
			pendingTask = null;
		}
	};

	/** Whether the cached file of the given url exists */
	private boolean cachedFileExists(String uri) {
		AudioCacheService service = cacheService;
		return service != null && uri != null && uri.length() > 0 && new File(service.getItemPath(uri)).exists();
	}

	/**
	 * Sync cache state with playlist in a background thread
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Sync cache state with playlist in a background thread
	 */
	final class CacheSyncTask extends AsyncTask {
		/** Class that owns this task */
		Audio190703 owner;

		/**
		 * Reconcile the playlist with the cache service
		 * @param unused
		 * @return A boolean value indicating whether the DB was modified
		 */
		@Override
		protected final Object doInBackground(Object[] unused) {
			// Runs on a worker thread and reaches the activity only through owner. It returns
			// whether any cache record changed, so that onPostExecute knows whether to redraw.
			boolean modified;
			AudioCacheService cacheService = owner.cacheService;

			if (owner.playlist != null && cacheService != null) {
				// The keep-cache setting gates the file check. When it is false, every item marked
				// downloaded gets unmarked; when it is true, only items whose cached file is
				// missing, or whose url is empty, get unmarked.
				boolean autoPurge = CacheSettings.isKeepingCache();
				// With auto-download on, records left QUEUED are restarted below.
				boolean resume = CacheSettings.isAutoDownloading();

				if (owner.audioService != null) {
					boolean playingOurPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When another list is playing, an empty placeholder item stands in for
					// now-playing, and each playlist item is compared against that placeholder.
					AudioItem nowPlaying = playingOurPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					// Scan our playlist and sync cache's DB
					int size = owner.playlist.size();
					modified = false;
					// isCancelled is checked before each item, so onStop's cancel ends the scan
					// between items.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isNowPlaying = item.isSameAs(nowPlaying);
							if (cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								// Example: with keep-cache on and the file present, the downloaded
								// flag stays set; with keep-cache off, the same item is unmarked
								// and modified becomes true.
								if (cacheItem.downloaded && !(autoPurge && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists())) {
									cacheService.setItemDownloaded(uri, false);
									modified = true;
								}

								// state comes from the record fetched before the downloaded flag
								// may have been cleared above.
								CacheItem.CacheState state = cacheItem.state;
								// Only downloadable, non-live items resume. The two false flags
								// match the context menu's plain download in group 12. A record
								// still marked PLAYING or STREAMING is reset to STOPPED unless it
								// is the item this playlist is playing right now.
								if (resume && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.stream.isLiveStream()) {
										cacheService.startDownload(item.url, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingOurPlaylist || !isNowPlaying)) {
									// We think we're playing the track but now we can tell that's not true
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}

							// After that cleanup, the current track's record is rewritten from the
							// live service: STREAMING or PLAYING while playing, PAUSED while
							// paused, and unchanged otherwise. This runs whether or not the cache
							// already held a record for the url.
							if (playingOurPlaylist && isNowPlaying) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										modified = true;
									} else {
										cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										modified = true;
									}
								} else if (owner.audioService.isPaused()) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// If not playing anything then just check files that are marked as downloaded
					int size = owner.playlist.size();
					// With no service bound, only the downloaded flags are checked, using the same
					// keep-cache rule as the branch above.
					modified = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (cacheService.containsItem(uri) && cacheService.getCacheItem(uri).downloaded
									&& !(autoPurge && uri != null && uri.length() > 0 && new File(cacheService.getItemPath(uri)).exists())) {
								cacheService.setItemDownloaded(uri, false);
								modified = true;
							}
						}
					}
				}
			} else {
				if (owner.playlist != null) {
					AudioCacheService service = owner.cacheService;
				}
				modified = false;
			}

			// Boxed so the raw AsyncTask can return it as an Object for onPostExecute.
			return new Boolean(modified);
		}

		/**
		 * Called when the sync task has been cancelled
		 */
		@Override
		protected final void onCancelled() {
		}

		/**
		 * Called when the sync task is complete
		 * @param result The boolean result indicating whether the DB was modified
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;
			// Nothing is redrawn after a cancel, or when the scan changed no record.
			if (!isCancelled() && modified && owner.recycler != null) {
				RecyclerView.Adapter adapter = owner.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Receiver for cache service broadcasts
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * On receive an intent from a service
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receiver used to listen for state changes
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * On receive an intent from a service
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored unless the service is playing this playlist, so playback
			// started from another screen never changes this UI.
			String action = intent.getAction();
			if (isPlayingOurPlaylist()) {
				if ("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
					int type = intent.getIntExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
					// valueOf needs a name that matches a PlaybackState constant; a null or
					// unknown name throws.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState) {
						case Playing:
							// Update the UI
							bindSeekBar();
							updatePlayPauseButtons(true);
							// Leaving pause stops the blinker and forces the label visible,
							// because the blink may have left it hidden.
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}

							// On stop the title is cleared, unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// Preparing shows pause early and resets the bar and label to zero while
						// the next track loads.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						default:
							break;
					}

					// Every state change redraws the list so that each row's state icon follows
					// the service.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// Position broadcasts move the bar directly, on top of progressUpdater's
						// one-second poll.
						int position = intent.getIntExtra("com.mivorio.dev640835.app634405.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. Non-empty text that arrives while the service
					// is stopped is blanked, unless the title already reads no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}

					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev640835.app634405.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Receiver used to listen for ringtone set completion
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * On receive an intent from a service
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the playing track
	 * @param newPlaylist The loaded playlist
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Works out which track of the newly loaded list the service is playing before handing the
		// list over, so replacing the service's list keeps the current track.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();

				// Callers assign the loaded list to playlist before calling, so this compares the
				// service's list against the new list itself; when they are the same, no search is
				// needed.
				if (!servicePlaylist.sameAs(playlist)) {
					// A service playing an unrelated list returns early and keeps that list.
					if (!servicePlaylist.matches(newPlaylist)) {
						// The service has a different playlist that isn't ours
						return;
					}
					int trackNumber = servicePlaylist.getCurrentIndex();

					// If we're wrong then find the playing track
					if (trackNumber == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackNumber), audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							trackNumber = newPlaylist.indexOf(nowPlayingItem);
							if (trackNumber == -1) {
								trackNumber = newPlaylist.indexOfUrl(nowPlayingItem.url);
							}
						} else {
							trackNumber = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(trackNumber)) {
						// Set the new playlist to have the correct playing track
						newPlaylist.setCurrentIndex(trackNumber);
					}
				}
				// The new list takes the service's playback state, which savePlaylistState later
				// stores as playerState.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// This is also reached when the service had no list at all; only an unrelated service
			// list exits early above.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Receiver used to listen for playlist manager results
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * On receive an intent from a service
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// LOADED and EXPANDED both read the new list from the manager's static slot, reapply
			// the stored shuffle and repeat modes over what the file held, sync it to the service
			// and refresh the views.
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced: true when the service has no list or one
				// matching the old list. In that case the new list is handed to the service below.
				boolean playingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio190703_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A freshly loaded list is saved again straight away.
					savePlaylist();

					if (playingOurPlaylist) {
						// We're binding to a new playlist
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}

					// Bind the seek bar and blink the current time text
					bindSeekBar();
					// After the bar is rebound, a paused service on this list restarts the
					// blinker.
					if (audioService != null && isPlayingOurPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no stored playlist, a new one is built from the resources, and its spinner
				// and save follow the expand path.
				expandPlaylist();
			} else if ("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingOurPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio190703_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Only update the audio service playlist if it's still the same
					if (playingOurPlaylist) {
						// We're binding to a new playlist
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}

				// The spinner is hidden even when no list came back.
				hideProgressAction();
			} else if ("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the UI, by hiding the spinner. valueOf throws if
				// the status is not a PlaylistStatus name.
				String result = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS");
				if (result != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(result);
					switch (status) {
						case ERROR_EXPANDING:
							hideProgressAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private PendingTask pendingTask;
	/**
	 * The last text put in the title view; it survives rotation under StatusText.
	 */
	private String statusText;

	// The playlist state
	private Playlist playlist;

	// Present the playlist in the RecyclerView
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * Whether the playlist comes from the manager's stored file. It decides whether onStop saves,
	 * whether onRestart reloads, and whether the refresh menu item appears.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refresh or service connect plays track 0 once and then clears it.
	 */
	private boolean needsReload;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	/** Refresh the recycler's playlist */
	private void refreshPlaylistView() {
		// The first call creates the adapter; later calls only swap its playlist, so one adapter
		// serves the activity's lifetime.
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				PlaylistAdapter adapter;
				adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio190703);
				recycler.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Get the scroll position
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls to the first fully visible row saved by savePlaylistState; the default
				// of 0 is the top.
				int value = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(value);
				}
			}

			if (needsReload && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				// Track 0 plays only if the service is stopped, or is paused on a different list;
				// a service paused on this list keeps its place.
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrackAt(0);
				}
				needsReload = false;
			}
		}
	}

	private boolean progressActive;
	private boolean needRefreshAction;

	// Action that spins when a refresh is underway
	private MenuItem refreshItem;

	/** Show the progress icon */
	private void showProgressAction() {
		// Without the menu item, progressActive records the request, and onCreateOptionsMenu shows
		// the spinner once the item exists.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			// progressActive means wanted but not yet shown, so it is false once the spinner is on
			// screen.
			progressActive = false;
		} else {
			progressActive = true;
		}
	}

	/** Hide the progress icon */
	private void hideProgressAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressActive = false;
	}

	/** Get the shuffle mode */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode retVal = null;
		// Modes are read from a named preferences file, separate from the per-activity preferences
		// that hold the scroll position.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// A missing key gives SEQUENTIAL; a stored value that is not a ShuffleMode name makes
			// valueOf throw.
			retVal = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (retVal == null) {
			if (playlist != null) {
				retVal = playlist.shuffleMode;
			} else if (audioService != null) {
				retVal = audioService.getShuffleMode();
			} else {
				retVal = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return retVal;
	}

	/** Get the repeat mode */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode retVal = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			// A missing key gives OFF, under the same valueOf rule as shuffle.
			retVal = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (retVal == null) {
			if (playlist != null) {
				retVal = playlist.repeatMode;
			} else if (audioService != null) {
				retVal = audioService.getRepeatMode();
			} else {
				retVal = Playlist.RepeatMode.OFF;
			}
		}
		return retVal;
	}

	/** Save the playlist state */
	private void savePlaylistState() {
		if (layoutManager != null) {
			// NO_POSITION, for example on an empty list, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// Save the list scroll position
					editor.putInt("listIndex", index);
					// Save the playback status
					if (playlist != null) {
						// The playback state name and the current index are written next to the
						// scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/** Check if we can write settings */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API 23; below that, this returns true without
		// a check.
		if (Build.VERSION.SDK_INT >= 23) {
			return android.provider.Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/** Check whether this device has telephony (or its phone type is unknown) */
	private boolean hasTelephony() {
		TelephonyManager telephone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
		return telephone == null || telephone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isFirstLaunch = true;
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Provide context info to the UI for context menu items
	 * @param menu The menu instance to modify
	 * @param uiIndex The position of the item in the list
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int uiIndex) {
		// Entries are built only for a valid row. Each entry's group id picks the action in
		// onContextItemSelected, and its item id carries the row index.
		if (playlist != null && playlist.isValidIndex(uiIndex)) {
			AudioItem item = playlist.getItem(uiIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 is track info, offered only when the row has an item.
				menu.add(6, uiIndex, 0,  R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone, group 1, also needs a phone radio; notification and alarm do not.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, uiIndex, 0,  R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, uiIndex, 0,  R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, uiIndex, 0,  R.string.audio_context_menu_alarm_sound);
			}
			if (shareInListEnabled) {
				menu.add(4, uiIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handle context menu item click action
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist row index, not a menu resource id; -1 goes straight to the
		// superclass.
		int index = item.getItemId();
		boolean retVal = true;
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneEnabled) {
						// Groups 1 to 3 share one path: a write-settings check first, then the
						// storage permission in setRingtoneWithPermission. The group number
						// doubles as the ringtone type code.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							showWriteSettingsDialog(1, index);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							showWriteSettingsDialog(2, index);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							showWriteSettingsDialog(3, index);
						}
					}
					break;
				case 4:
					if (shareInListEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// Build the share text
								String shareData = buildNowPlayingText(audioItem);
								if (shareData.length() == 0) {
									// When the built text is empty, the share falls back to naming
									// the source resolved from sourceId.
									shareData = getString(R.string.listening_to, ColorResolver.resolveName(this, sourceId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareData);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.stream.isLiveStream();
							// The item is parked in trackInfoItem and the progress dialog 3 is
							// shown; onPrepareDialog then starts the fetch for it.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Group 11 downloads and plays: directly through the bound cache service, or
				// through a DOWNLOAD intent with AUTOPLAY true when unbound. Live streams and
				// non-downloadable items are skipped.
				case 11:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, true);
							} else {
								Intent intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				}
				// Group 12 is the same download without autoplay.
				case 12:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, false);
							} else {
								Intent intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs a bound cache service; without one nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				// Groups 14 and 15 both just play the chosen row.
				case 14:
				{
					// Play the track
					playTrackAt(index);
					break;
				}
				case 15:
				{
					// Play the track
					playTrackAt(index);
					break;
				}
				// Pause, and stop in group 17, act only when the service is playing this list and
				// the row can play. The row index is not sent, so it is the service's current
				// track that pauses or stops.
				case 16:
				{
					// Pause the current track
					boolean isSamePlaylist = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
					if (isSamePlaylist && playlist.canPlay(index)) {
						audioService.queueIndex = 0;
						// Make sure we don't automatically restart playing
						audioService.setPlayOnLoad(false);

						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case 17:
				{
					// Stop the current track
					boolean isSamePlaylist = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
					if (isSamePlaylist && playlist.canPlay(index)) {
						audioService.queueIndex = 0;
						// Make sure we don't automatically restart playing
						audioService.setPlayOnLoad(false);

						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Reset rewinds the track. When this list is playing, the service seeks to 0;
				// either way the cached progress is zeroed if the cache service is bound. The list
				// redraws only when something was reset.
				case 18:
				{
					// Reset the current track
					if (audioService != null && playlist != null) {
						boolean refreshArt = false;
						boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
						if (isSamePlaylist && playlist.canPlay(index)) {
							audioService.queueIndex = 0;
							// Make sure we don't automatically restart playing
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getUrl(index), 0);
							}
							refreshArt = true;
						} else if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(index), 0);
							refreshArt = true;
						}
						if (refreshArt) {
							// Refresh the list icons
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Delete uses the bound cache service, or falls back to a DELETE intent naming the
				// url.
				case 19:
				{
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							} else {
								Intent intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", audioItem.url);
								startService(intent);
							}
						}
					}
					break;
				}
				default:
					// Unknown groups return the superclass's result directly; every handled group
					// returns true.
					return super.onContextItemSelected(item);
			}
		} else {
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}

	/**
	 * The url of the last track-info fetch that failed. A live stream with this url skips the
	 * fetch and shows empty metadata instead. It survives rotation under LastBad7Html.
	 */
	volatile String lastBadHtml;

	private boolean isNewHtml(String url) {
		// Null never counts as new.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Get the display name of a ringtone type
	 * @param type The ringtone type
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types are accepted.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/** Set the ringtone given the index and ringtone type */
	private void setRingtone(int index, int type) {
		String storageState = Environment.getExternalStorageState();
		// External storage must be mounted; otherwise a toast names the requested type.
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (audioItem != null) {
					// Live streams are refused. A ringtone on a device with no phone radio gets
					// its own message, while notification and alarm still go ahead.
					if (audioItem.stream.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						// Show special message for WiFi-only models that can't set ringtones
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The item, the playlist folder and the RingtoneManager type go to
						// SetRingtoneService, whose result comes back as a broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private int toolbarColor;

	/**
	 * This pair holds one ringtone request across permission dialogs and the settings screen; -1
	 * means none is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/** Set the ringtone giving the permission check and request helper */
	private void setRingtoneWithPermission(int type, int index) {
		// Permission dialog
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		// type is the group code 1 to 3. It is reused as the permission request code, so
		// onRequestPermissionsResult can tell which RingtoneManager type to set.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, a dialog comes first: OK requests the
			// permission, while cancel or back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Provide an additional rationale to the user. This would happen if the user denied the
				// request previously, but didn't check the "Don't ask again" checkbox.
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request the permission
										ActivityCompat.requestPermissions(Audio190703.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// Nothing to do
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								// Nothing to do
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Storage permission has not been granted yet. Request it directly.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// Permission has already been granted.  Set ringtone.
			switch (type) {
				// Maps the group codes to RingtoneManager types (1 ringtone, 2 notification, 3
				// alarm), then clears the pending pair.
				case 1:
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/** Ask the user to allow writing system settings */
	private void showWriteSettingsDialog(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Open the system screen for this app
								Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.dev640835.app634405"));
								// Request code 50 is what onActivityResult watches for; the
								// pending pair is kept during the trip to the settings screen.
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Continue setting the ringtone once the write settings screen returns
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			// When writing is now allowed, the kept request resumes through the storage-permission
			// step; otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Show the track information dialog
	 * @param item The audio item to show the track info for
	 * @param metadata The Shoutcast metadata for the audio item
	 */
	/** The track info fetch is over. */
	void clearTrackInfoDialog() {
		// With the item cleared, onSaveInstanceState no longer stores a pending fetch.
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** The track info fetch failed; the progress dialog closes and the url is remembered. */
	private void onTrackInfoFailed(String url) {
		lastBadHtml = url;
		clearTrackInfoDialog();
		// The UI work is posted to the handler created with the activity; removeDialog(3) discards
		// the progress dialog so the next request builds a new one.
		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(3);
				Toast.makeText(Audio190703.this, R.string.audio_track_info_not_available, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** The track info opens at its top. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** The track info dialog is built anew, with its button, when it next shows. */
	void updateTrackInfoButtons() {
		removeDialog(2);
	}

	void showTrackInfo(AudioItem item, ShoutcastInfo metadata) {
		// Clearing the task and item first means a rotation from here on does not store a pending
		// fetch.
		trackInfoTask = null;
		trackInfoItem = null;

		// RenderTask fills the track-info fields and opens dialog 2; it is posted to the handler
		// rather than run inline.
		class RenderTask implements Runnable {
			AudioItem item;
			ShoutcastInfo metadata;

			@Override
			public void run() {
				removeDialog(3);
				// The empty() placeholder is compared by reference, so only that exact object
				// counts as no metadata.
				if (metadata != null && metadata != ShoutcastInfo.empty()) {
					final String lineSeparator = System.getProperty("line.separator");
					// For example, item title A with station name B gives A, two line separators,
					// then B.
					if (metadata.getName().length() > 0) {
						trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getName();
					} else {
						trackInfoTitle = item.title;
					}
					// A non-zero onlineStatus reads as online; the listener counts and bitrate
					// follow on separate lines.
					trackInfoShoutcast = metadata.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
					trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
					trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
					trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
					trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
				} else {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}
				// Artist, album and year are blanked, so onPrepareDialog hides their sections.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				// showingTrackInfo lets onPrepareDialog fill dialog 2, and it is saved across
				// rotation.
				showingTrackInfo = true;
				showDialog(2);
				isNewHtml(item.url);
			}
		}

		if (handler != null) {
			RenderTask renderTask = new RenderTask();
			renderTask.item = item;
			renderTask.metadata = metadata;
			handler.post(renderTask);
		}
	}

	/**
	 * The text of dialog 2 is held in fields so that onSaveInstanceState can carry it across
	 * rotation.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * The running fetch and its item; both are null when no fetch is active.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;

	/** Set the shuffle mode
	 * @param mode Shuffle mode to set
	 * @param message Status message to show
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Make sure we're using the same mode everywhere
		if (playlist != null) {
			// Picking SHUFFLE reshuffles this playlist every time, even if it was already
			// shuffled.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			// The service's list is shuffled on its own only when its content differs from this
			// playlist's, so a shared list is not shuffled a second time.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.isSameContent(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Stored under PLAYLIST_MODE, which getShuffleMode reads back later and after restarts.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Update the shuffle indicator */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE keeps the current drawable and only tints it primaryColor; every other mode
			// resets the drawable and uses iconTint.
			switch (mode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/** Set the repeat mode
	 * @param mode Repeat mode to set
	 * @param message Status message to show
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Make sure we're using the same mode everywhere
		if (audioService != null) {
			// The service gets repeat through its setter, and this playlist's field is set
			// directly.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/** Update the repeat indicator */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK swaps to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted
			// primaryColor, and OFF uses iconTint.
			switch (mode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/** Helper to show a permission request dialog */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both OK and cancel, and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Handles permission request results
	 * @param requestCode The code used for the permissions request
	 * @param permissions Array of permissions requested
	 * @param grantResults The result of the grant request for each permission
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the ringtone type codes. A denied or empty result does nothing,
		// and the pending pair is cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A running fetch is cancelled with interruption allowed; the service reference is dropped
		// last.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
	}

	// Blinks the current time while paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the label between visible and invisible. It starts while paused and
			// stops on play, stop or prepare, each of which forces the label visible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;

	/**
	 * Build the now-playing information given an audio item
	 * @param audioItem Audio item with the now playing information
	 * @return String containing the now-playing information
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			// With a title the text reads Title (Artist, Album, Year), using only the non-empty
			// parts. For example, title X with no artist or album and year 1999 gives X (1999).
			// The url follows after a space when shouldShowUrl allows it.
			if (trackTitle != null && trackTitle.length() > 0) {
				// Now show the non-empty non-null metadata
				String trackArtist = audioItem.artist;
				String trackAlbum = audioItem.album;
				String trackYear = audioItem.year;

				boolean showArtist = trackArtist != null && trackArtist.length() > 0;
				boolean showAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean showYear = trackYear != null && trackYear.length() > 0;

				String nowText = trackTitle;

				if (showArtist || showAlbum || showYear) {
					boolean wrote = false;
					nowText += " (";
					if (showArtist) {
						nowText += trackArtist;
						wrote = true;
					}
					if (showAlbum) {
						if (wrote) {
							nowText += ", ";
						}
						nowText += trackAlbum;
						wrote = true;
					}
					if (showYear) {
						if (wrote) {
							nowText += ", ";
						}
						nowText += trackYear;
						wrote = true;
					}
					nowText += ")";
				}

				if (audioItem.shouldShowUrl()) {
					if (nowText.length() > 0) {
						nowText += " ";
					}
					nowText += audioItem.url;
				}

				nowPlayingText = nowText;
			} else {
				// We don't have a title, so show the url
				if (audioItem != null && audioItem.url != null && audioItem.url.length() > 0) {
					// Without a title the url is used; with neither, the text stays empty.
					nowPlayingText = audioItem.url;
				}
			}
		}
		// The result is always wrapped in listening_to, even when empty.
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		return nowPlayingText;
	}

	/**
	 * Handle menu option click action
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean retVal = true;
		switch (item.getItemId()) {
			case R.id.share:
				String shareData = "";

				// Build the share text
				if (audioService != null && audioService.hasCurrentTrack()) {
					// The service's current track takes priority over the playlist cursor, and the
					// no_track placeholder is never shared.
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						shareData = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.shouldShowUrl()) {
						if (shareData.length() > 0) {
							shareData += " ";
						}
						shareData += audioItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Otherwise, get the track information for that index
					AudioItem audioItem = playlist.getCurrentItem();
					// Otherwise the playlist's current row is described.
					shareData = buildNowPlayingText(audioItem);
				}

				if (shareData.length() == 0) {
					shareData = getString(R.string.listening_to, ColorResolver.resolveName(this, sourceId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareData);
				startActivity(intent);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.refresh:
				// Refresh the playlist
				savePlaylistState();
				// Refresh saves the scroll position, then rebuilds from the resources with the
				// spinner showing.
				expandPlaylist();
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				// Returning false lets the superclass also receive these mode items, through the
				// final retVal || super call.
				retVal = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retVal = false;
				break;
			case R.id.repeat_mode_off:
				// Repeat items need a playlist; without one the item falls through to the
				// superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					retVal = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					retVal = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					retVal = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				retVal = false;
				break;
		}

		// super runs only for items this method did not fully handle.
		return retVal || super.onOptionsItemSelected(item);
	}

	/** Initialize the activity */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Super first
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio190703_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The controls stub is inflated in place; setInflatedId(NO_ID) keeps the inflated layout's
		// own id.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Bind the transport control buttons
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Bind the list to a RecyclerView
		recycler = (RecyclerView) findViewById(R.id.recycler);
		// The layout must supply R.id.recycler, because it is used here without a null check.
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		boolean firstLaunch = false;
		// After rotation this restores the track-info text, the title and the menu flags.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				// firstLaunch becomes true when a track-info fetch was pending at save time; it
				// only changes the load age below.
				firstLaunch = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Handle need to reload playlist
		needsReload = false;
		// While the manager is already loading or expanding, its broadcast will deliver the list,
		// so no new request is made.
		boolean loading = Audio190703_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading) {
			// Load the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio190703_track_types, R.array.Audio190703_track_files);
			// Expandable playlists come from the stored file. Non-expandable ones are built
			// synchronously from the arrays right here.
			if (playlistExpandable) {
				needRefreshAction = true;

				boolean skipReloadIfExists = showingTrackInfo || firstLaunch;
				// The age is 0 when the track-info dialog or a pending fetch is being restored,
				// and otherwise 86400000 ms, which is one day.
				loadPlaylist(skipReloadIfExists ? 0L : 86400000L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = "Audio190703/playlist_634405_640835_190703";
				// withResources returns the expander to use, so its result is assigned back.
				expander = expander.withResources(this, R.array.Audio190703_track_files, R.array.Audio190703_track_titles, R.array.Audio190703_track_descriptions, R.array.Audio190703_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh start during a load the flags are computed here; after rotation they come
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio190703_track_types, R.array.Audio190703_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Only an expand shows the spinner; a plain load does not.
			if (Audio190703_PlaylistManager.isExpanding(this)) {
				showProgressAction();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
		Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			rotation = d.getRotation();
		}

		// -1 tells applyTheme to derive the colors from the toolbar theme attribute.
		applyTheme(-1);
	}

	/** Load colors and icon tint for the shown screen */
	private void applyTheme(int primaryColor) {
		// With -1, primaryColor is taken from the toolbar_theme attribute, and if that attribute
		// resolves to 0, the previous value is kept.
		if (primaryColor == -1) {
			int resources = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resources != 0) {
				this.primaryColor = ThemeUtils.toColor(ThemeUtils.resolveValue(this, resources));
			}
		} else {
			this.primaryColor = primaryColor;
		}

		// iconTint starts as primaryColor and, when a toolbar theme exists, becomes a secondary
		// color derived from it. Shuffle and repeat use iconTint, while the other controls use
		// primaryColor.
		iconTint = this.primaryColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTint = ThemeUtils.toSecondaryColor(ThemeUtils.resolveValue(this, toolbarTheme), this.primaryColor);
		}

		ImageView view;

		view = (ImageView) findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.primaryColor);
		}
		view = (ImageView) findViewById(R.id.prev);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.next);
		if (view != null) {
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.primaryColor);
		}
	}

	/** Toolbar palette color is ready */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int toolbarRgb) {
		// A swatch of -1 leaves the controls background alone; the theme is reapplied every time,
		// and a toolbarRgb of -1 means resolve from the theme.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;

			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(toolbarRgb);
	}

	/** Create the options menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu from xml resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is either always shown, with its icon, or removed from the menu entirely.
		if (shareMenuEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Actually remove the item to prevent it from showing
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				showProgressAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Then use the super method to show it
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handles repeat/shuffle update option checked status when menu options are prepared
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu sub = shuffle.getSubMenu();
			if (sub != null) {
				// Checks the submenu item that matches the stored shuffle mode; only SEQUENTIAL
				// maps to off.
				MenuItem toCheck = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu sub = repeat.getSubMenu();
			if (sub != null) {
				int ourId;
				// Any repeat mode not listed checks off.
				switch (getRepeatMode()) {
					case OFF:
						ourId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						ourId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						ourId = R.id.repeat_mode_all;
						break;
					default:
						ourId = R.id.repeat_mode_off;
						break;
				}
				MenuItem toCheck = sub.findItem(ourId);
				if (toCheck != null) {
					toCheck.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Reload or refresh the playlist when restarting
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists refresh. Stored status EXPANDED rebuilds from the resources,
		// SAVED reloads with a one-day age (86400000 ms), and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus playlistStatus = Audio190703_PlaylistManager.readStoredStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Set the dialog contents
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields each time it shows. Each optional section's
		// heading, rule and text are shown or hidden together, according to whether its text is
		// empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView;
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView, lineView;

				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted runnable, which lets the
						// text be laid out first.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for trackInfoItem. Live streams fetch stream metadata by
			// url, unless that url failed last time, in which case the details show with empty
			// metadata.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				if (item.stream.isLiveStream()) {
					if (isNewHtml(item.url)) {
						trackInfoItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new ShoutcastListener() {
							@Override
							public void onShoutcastInfoLoaded(final ShoutcastInfo metadata) {
								showTrackInfo(item, metadata);
							}

							@Override
							public void onShoutcastInfoFailed(String response) {
								onTrackInfoFailed(item.url);
							}
						});
						// The task is remembered so that cancelling dialog 3, or onDestroy, can
						// cancel it.
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.url });
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					trackInfoItem = item;
					ShoutcastListener callbacks = new ShoutcastListener() {
						@Override
						public void onShoutcastInfoLoaded(final ShoutcastInfo metadata) {
							showTrackInfo(item, metadata);
						}

						@Override
						public void onShoutcastInfoFailed(String response) {
							onTrackInfoFailed(item.url);
						}
					};

					// Assets are opened as a file descriptor under the playlist folder; for
					// example, folder f and url a.mp3 open f/a.mp3. Any other item is fetched by
					// its url.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callbacks);
						trackInfoTask = assetTask;
						try {
							String urlToPlay = item.url;

							// Prefix the playlist folder, if any
							String itemsFolder = (playlist != null) ? playlist.folder : null;
							// A null or empty folder leaves the url unchanged.
							if (itemsFolder != null && !"".equals(itemsFolder)) {
								urlToPlay = itemsFolder + "/" + urlToPlay;
							}

							AssetFileDescriptor[] afds = new AssetFileDescriptor[] { getAssets().openFd(urlToPlay) };

							assetTask.execute(afds);
						} catch (IOException e) {
							// A missing asset clears the fetch state and posts a not-available
							// toast.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(Audio190703.this, R.string.audio_track_info_not_available, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(callbacks);
						trackInfoTask = urlTask;
						urlTask.execute(new String[] { item.url });
					}
				}
			} else {
				// With no item to fetch, only the toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio190703.this, R.string.audio_track_info_not_available, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}

	/** Create the dialog given the ID */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 2 inflates the info view once and keeps it in trackInfoView for
			// onPrepareDialog and onSaveInstanceState; OK or cancel clears showingTrackInfo.
			case 2: // Track Info
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Dialog 3 is the indeterminate progress shown during a fetch. Cancelling it
				// cancels the task and removes the dialog, so the next request builds a new one.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancel any pending AsyncTask
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Store state in the bundle
	 */
	@Override
	public void onSaveInstanceState(Bundle toSave) {
		super.onSaveInstanceState(toSave);
		// The item is saved only while a fetch is pending; onCreate uses its presence to set
		// firstLaunch.
		if (trackInfoItem != null) {
			toSave.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		toSave.putString("LastBad7Html", lastBadHtml);
		toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while dialog 2 is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		toSave.putString("TrackInfoTitle", trackInfoTitle);
		toSave.putString("TrackInfoAlbum", trackInfoAlbum);
		toSave.putString("TrackInfoArtist", trackInfoArtist);
		toSave.putString("TrackInfoYear", trackInfoYear);
		toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
		toSave.putString("TrackInfoDescription", trackInfoDescription);

		toSave.putBoolean("StartProgressWhenActionReady", progressActive);
		toSave.putBoolean("NeedRefreshAction", needRefreshAction);
		toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
		toSave.putString("StatusText", statusText);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Save the list state when the activity is paused
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause.
		savePlaylistState();
		retainingConfig = false;
	}

	/**
	 * serviceBound is set by the connection callback. bindPending marks a bind that has not been
	 * answered yet, so onStart and playTrackAt do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;

	/**
	 * Bind the audio service and register the receivers
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read again from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the audio service if it is not running; the START action and
		// player type 0 travel in the bind intent.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev640835.app634405.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// bindService's return value becomes cacheBound, so a failed bind is tried again on the
		// next start.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is registered only if absent, and onStop unregisters and nulls it, so each
		// is registered once per start/stop cycle.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190703.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update main UI to match the service
		bindSeekBar();
	}

	private int rotation = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Save the playlist, unbind the service and unregister the receivers
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable && !Audio190703_PlaylistManager.isSavingOrExpanding(this)) {
			// Skipped while the manager is already saving or expanding; expands are sent with
			// SAVE_AFTER_EXPANDING.
			savePlaylist();
		}

		// Cancel sync task if necessary
		if (cacheSyncTask != null) {
			// After this cancel, AsyncTask calls onCancelled instead of onPostExecute, so no
			// redraw follows.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service
		if (serviceBound || bindPending) {
			// A bind still pending is released too, so the connection is always let go.
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			// cacheService is nulled so that cache actions use intents while the activity is
			// stopped.
			cacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped; bindSeekBar and setTrackTitle look them up again after a
		// restart.
		trackTitleView = null;
		seekBar = null;

		// Any spinner is hidden, and a pending spinner request is forgotten as well.
		hideProgressAction();
	}

	/**
	 * Marks that the configuration is being retained
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/** The theme to use to colorize the UI*/
	private int primaryColor = 0xDFFFFFFF;
	/**
	 * Both colors start at the same value until applyTheme resolves them from the theme.
	 */
	private int iconTint = 0xDFFFFFFF;
}
