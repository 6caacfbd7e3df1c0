/*
 * Runs a screen that lists the audio tracks of one playlist and drives a separately bound playback
 * service (AudioService) and cache service (AudioCacheService) from it. The playlist is either
 * built at once from resource arrays or loaded and expanded by Audio190689_PlaylistManager, which
 * reports back through broadcasts that PlaylistManagerReceiver turns into a new list for the
 * adapter and the service. Transport buttons, the seek bar, the title line and the shuffle and
 * repeat indicators follow AudioServiceReceiver broadcasts, but only while the service plays a
 * list that matches this screen's list. The context menu of each track starts permission chains
 * for setting ringtones, shares text, controls downloads and opens a track info dialog whose data
 * is fetched by async tasks behind a progress dialog. onStart binds both services and registers
 * the receivers, and onStop undoes all of it, while shuffle and repeat modes persist as enum names
 * in the PREFS_NAME preferences.
 */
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

public class Audio190689 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	private static boolean firstRun = true;
	/**
	 * Static, so every instance of this screen shares one helper; isParentReachable asks it with
	 * the key "material".
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

	/**
	 * Used as the expander fileName both when the list is built from resources in onCreate and
	 * when expandPlaylist builds the template for the manager service.
	 */
	private static final String PREF_KEY = "Audio190689/playlist_634405_640835_190689";
	/**
	 * Preferences file that holds only the shuffle and repeat mode names; getShuffleMode and
	 * getRepeatMode read it, setShuffleMode and setRepeatMode write it, and it is separate from
	 * the activity-private preferences that hold the scroll position.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev640835.app634405.AudioActivity";
	/**
	 * Both mode keys store Enum.name() values, so renaming an enum constant makes valueOf throw on
	 * the next read of an older stored value.
	 */
	private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	/**
	 * Managed dialog ids passed to showDialog, and built and refreshed in onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS = 3;
	/**
	 * Context menu group ids; each menu entry's item id carries the track position, and
	 * onContextItemSelected switches on the group to pick the action.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD = 11;
	private static final int GROUP_DOWNLOAD_ONLY = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_SELECTED = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_POSITION = 18;
	private static final int GROUP_DELETE_FILE = 19;
	/**
	 * Used both as runtime permission request codes and as values of pendingPermRequest;
	 * requestStoragePermission and onRequestPermissionsResult map each one to a RingtoneManager
	 * type.
	 */
	private static final int REQUEST_CODE_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_CODE_STORAGE_FOR_NOTIFICATIONTONE = 2;
	private static final int REQUEST_CODE_STORAGE_FOR_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
	private static final int DEFAULT_CUSTOM_PLAYLIST_REFRESH_HOURS = 24;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, well inside int range; onRestart passes it as the
	 * maximum age of the saved playlist file.
	 */
	private static final int DEFAULT_CUSTOM_PLAYLIST_REFRESH_MS = DEFAULT_CUSTOM_PLAYLIST_REFRESH_HOURS * 60 * 60 * 1000;

	/**
	 * Swatch background colour, applied to the music controls bar when the swatch arrives.
	 */
	private int toolbarColor;
	@Nullable
	private String statusText;
	/**
	 * Obtained from the binder in onServiceConnected and cleared only in onDestroy, so nearly
	 * every use checks it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set both from bindService's return value in onStart and from the connection callback, so
	 * onStop unbinds even when the connection never completed.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started afresh on each cache service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the text of the track info dialog; populateTrackInfo or a
	 * TrackInfoListener fills them, onPrepareDialog reads them, and onSaveInstanceState and
	 * onCreate carry them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; saved as "GettingTrackInfo" so that onCreate can tell a
	 * fetch was under way and skip the playlist's cached age.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose Shoutcast lookup failed last; volatile because fetch callbacks write it, and it is
	 * saved under "LastBad7Html" so the skip survives recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist must be expanded by the manager service; it
	 * gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or setupList starts track 0 and then clears it;
	 * onCreate resets it to false.
	 */
	private boolean needsRefresh;
	private boolean retainingInstance;
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item; null until the options menu exists or when the refresh action was removed
	 * from it.
	 */
	private MenuItem refreshItem;
	/**
	 * True when the refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
	 * starts it; saved as "StartProgressWhenActionReady".
	 */
	private boolean progressRunning;
	/**
	 * Whether the options menu keeps the refresh item; set in onCreate for expandable playlists
	 * and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible; onPrepareDialog fills the dialog
	 * only when it is set.
	 */
	boolean showingTrackInfo;
	@Nullable
	private Playlist playlist;
	private PendingTask cacheObserver;
	@Nullable
	private SeekBar seekBar;
	@Nullable
	private TextView currentTimeView;
	@Nullable
	private TextView totalTimeView;
	@Nullable
	private TextView titleView;
	@Nullable
	private ImageButton playButton;
	@Nullable
	private ImageButton pauseButton;
	int sourceTextRes = -1;
	/**
	 * -1 means no ringtone request is pending; both values outlive the detour through the
	 * permission dialog or the settings screen.
	 */
	private int pendingPermRequest = -1;
	/**
	 * Despite the name, this holds the track position that setRingtone receives as its first
	 * argument.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so each new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Replaced in applyToolbarColors; accentColor tints the transport controls and texts,
	 * iconColor the inactive shuffle and repeat indicators.
	 */
	private int accentColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;
	/**
	 * bindRequested stops onStart and playTrackAt from binding a second time while a bind is in
	 * flight; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate both the context menu entries and the matching handling in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so every runnable posted to it runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef; the cast fails if another service
			// is bound with this connection.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			checkSeekBarState();
			// Restores the blinking time display when the screen comes back to a paused service.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service list counts as none, so the else branch hands this screen's
				// list to the service.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays an equivalent list, the screen adopts the
					// service's own instance so both sides move one shared current index.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						// queueIndex is reset to 0 whenever a list is handed to the service, as it
						// is at every setPlaylist call in this class.
						audioService.queueIndex = 0;
						audioService.setPlayOnLoad(refreshCacheState());
						refreshCacheState();
						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setPlayOnLoad(refreshCacheState());
				}
				refreshCacheState();
				// A pending refresh starts the first track only once the service is there to play
				// it.
				if (needsRefresh) {
					playTrackAt(0);
					needsRefresh = false;
				}
			}
			// Indicators follow the stored preferences, not the list just adopted.
			refreshIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The cache file is switched before the sync task starts so the task reads this
			// screen's cache entries.
			audioCacheService.switchCacheFile("Audio190689_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// doInBackground reads the playlist and services through this field, so it must be set
			// before execute.
			cacheSyncTask.activity = Audio190689.this;
			cacheSyncTask.execute();
			refreshCacheState();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheObserver = null;
			refreshCacheState();
		}
	};

	// toggles the current time text on and off while playback is paused
	private BlinkController blinker = new BlinkController(new Runnable() {
		// Each tick flips the current time text between visible and invisible; before the view is
		// found the tick does nothing and the phase does not flip.
		@Override
		public final void run() {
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

	/**
	 * Refreshes the seek bar and time once and reschedules itself every 1000 ms only while the
	 * service is playing, so a pause or stop ends the loop until updateSeekBar posts it again.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means the service has no position, and the time reads
					// "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio190689.this.seekBarUpdater, 1000L);
					}
				} else {
					checkSeekBarState();
				}
			}
		}
	};

	private static boolean refreshCacheState() {
		return false;
	}

	private static boolean checkSeekBarState() {
		return false;
	}

	private static boolean shouldRefreshSeekBar() {
		return true;
	}

	private static boolean shouldShowNowPlaying() {
		return true;
	}

	/**
	 * Builds the share line "title (artist, album, year) url", leaving out empty parts and their
	 * commas; for example, title "Intro", artist "Band", album "Live" and an empty year give
	 * "Intro (Band, Live)", which is then wrapped in the listening_to string.
	 */
	private String describeTrack(@Nullable AudioItem item) {
		String contents = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				contents = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The bracket group appears only when at least one of artist, album and year is
				// non-empty, and it always starts with the first one present.
				if (haveArtist || haveAlbum || haveYear) {
					contents += " (";
					if (haveArtist) {
						contents += artist;
						if (haveAlbum) {
							contents += ", " + album;
						}
						if (haveYear) {
							contents += ", " + year;
						}
					} else if (haveAlbum) {
						contents += album;
						if (haveYear) {
							contents += ", " + year;
						}
					} else if (haveYear) {
						contents += year;
					}
					contents += ")";
				}
				// The URL is appended after a space only when the item asks for it.
				if (item.shouldShowUrl()) {
					if (contents.length() > 0) {
						contents += " ";
					}
					contents += item.url;
				}
			} else {
				// An untitled item is described by its URL alone, without the shouldShowUrl check.
				String url = item.url;
				if (url != null && url.length() > 0) {
					contents = item.url;
				}
			}
		}
		return getString(R.string.listening_to, contents);

	}

	/**
	 * Second step of the ringtone chain: storage permission. The request code and track position
	 * are stored first so the rationale dialog, the permission result and onActivityResult can
	 * finish the job. With permission already granted it sets the sound at once and clears the
	 * pending state; otherwise it asks, with a rationale dialog first when the platform says one
	 * should be shown.
	 */
	private void requestStoragePermission(int requestCode, int ringtoneType) {
		pendingPermRequest = requestCode;
		pendingRingtoneType = ringtoneType;
		// Check if we have write permission
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingPermRequest equals requestCode here, so
								// onRequestPermissionsResult maps the answer back to the right
								// sound type.
								ActivityCompat.requestPermissions(Audio190689.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// The negative button and any other value share the reset, so a
							// declined rationale leaves nothing pending.
							default:
								pendingPermRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermRequest = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				// The request code picks the RingtoneManager type; ringtoneType is passed through
				// as the track position.
				case REQUEST_CODE_STORAGE_FOR_RINGTONE:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_CODE_STORAGE_FOR_NOTIFICATIONTONE:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_CODE_STORAGE_FOR_ALARM:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Handled synchronously, so nothing stays pending.
			pendingPermRequest = -1;
			pendingRingtoneType = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON list if it is no older than
	 * maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent i;
		i = new Intent("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.action.LOAD", null, this,
				Audio190689_PlaylistManager.class);

		i.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME",
				"Audio190689_playlist.json");
		i.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);

		startService(i);
	}

	/**
	 * Fills the dialog fields from the playlist item plus optional Shoutcast data and clears
	 * artist, album and year so those sections stay hidden.
	 */
	private void populateTrackInfo(@NonNull AudioItem item, @Nullable ShoutcastInfo shoutcastInfo) {
		// Only the exact ShoutcastInfo.empty() instance counts as no data, since this is a
		// reference comparison.
		if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			final String newline = System.getProperty("line.separator");
			if (shoutcastInfo.getName().length() > 0) {
				// A station name goes under the title after a blank line; for example, "Radio" and
				// name "Jazz" become "Radio", newline, newline, "Jazz".
				trackInfoTitle = item.title + newline + newline + shoutcastInfo.getName();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines joined with the platform line separator: online status (any non-zero
			// onlineStatus counts as online), current and unique listeners, peak, maximum and
			// bitrate.
			trackInfoShoutcast = (shoutcastInfo.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
					+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** The track info fetch is over. */
	void clearTrackInfoDialog() {
		// Called when a fetch ends or is dropped, so no later recreation restarts it.
		trackInfoTask = null;
		pendingItem = null;
	}

	/** The track info opens at its top. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** The track info dialog is built anew, with its button, when it next shows. */
	void updateTrackInfoButtons() {
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Ends the fetch state at once, then posts the dialog switch to the UI handler so it happens
	 * after the current call returns, whichever thread calls it.
	 */
	void showTrackInfo(@NonNull AudioItem item, @NonNull ShoutcastInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		final Handler handler = this.handler;
		if (handler != null) {
			final AudioItem item2 = item;
			final ShoutcastInfo info2 = info;
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio190689 outerThis = Audio190689.this;
					// The progress dialog is removed, not dismissed, so the next fetch gets a
					// fresh one from onCreateDialog.
					outerThis.removeDialog(DIALOG_PROGRESS);
					// show the track info we retrieved
					populateTrackInfo(item2, info2);
					outerThis.trackInfoScrollY = 0;
					// The flag must be set before showDialog, because onPrepareDialog fills the
					// views only when it is true.
					outerThis.showingTrackInfo = true;
					outerThis.showDialog(DIALOG_TRACK_INFO);
					outerThis.isDifferentFromLastHtml(item2.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it with the accent colour; SEQUENTIAL and any
	 * other mode reset the icon and use the plain icon colour.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (newMode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both this screen's list and the service's list, persists it and
	 * optionally shows a toast; menu paths pass null and change the mode silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// When the service's list reports isSameContent with this screen's list, the
				// shuffle done above is not repeated on it; otherwise, or with no local list, the
				// service list is shuffled on its own.
				if (playlist == null || !servicePlaylist.isSameContent(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREF_PLAYLIST_SHUFFLE_MODE, newMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value straight
				// after.
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the accent
	 * colour, OFF and any other mode with the plain icon colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (newMode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is updated before the local list so an active playback picks up the new mode
	 * even when no local list exists.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIndicator(newMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor prefEditor = settings.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREF_PLAYLIST_REPEAT_MODE, newMode.name());
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; the
	 * cancel listener covers the back key and outside taps.
	 */
	private void showConfirmDialog(@NonNull String message, @NonNull final DialogInterface.OnClickListener onClickListener, @Nullable DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		android.support.v7.app.AlertDialog dialog = builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when playing is true and the service
	 * plays this screen's list, play in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean servicePlaying = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (servicePlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (servicePlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// true if the cache service has a file for this uri
	private boolean hasCachedFile(String uri) {
		// Returns false when the cache service is not bound or the URI is empty; it is also called
		// from the background sync task.
		boolean result = false;
		AudioCacheService cacheService = audioCacheService;
		if (cacheService != null && uri != null && uri.length() > 0) {
			File file = new File(cacheService.getItemPath(uri));
			result = file.exists();
		}
		return result;
	}

	/**
	 * Null URLs count as not different, so a null URL never starts a Shoutcast lookup; for
	 * example, with lastBadHtml set to U, U gives false and any other URL gives true.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		boolean result = (url != null && !url.equals(lastBadHtml));
		return result;
	}

	/**
	 * First step of the ringtone chain on devices that need it: the system write-settings screen
	 * for this package. The pending values are kept so onActivityResult can go on to the storage
	 * step once the setting is granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
		pendingPermRequest = requestCode;
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev640835.app634405"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);  // Then wait for the result callback.

						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermRequest = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermRequest = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded list to the service while keeping the service on the track it is
	 * playing. With no service list the fresh list is simply handed over. Callers assign playlist
	 * to the fresh list first, so the sameAs check compares the service's list with the fresh one.
	 */
	private void syncPlaylist(@Nullable Playlist freshPlaylist) {
		if (audioService != null && freshPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				boolean identical = oldPlaylist.sameAs(playlist);
				if (!identical) {
					// A service busy with an unrelated list keeps it, and the fresh list is not
					// handed over.
					if (!oldPlaylist.matches(freshPlaylist)) {
						// the service plays another list. Don't sync!
						return;
					}
					// find fresh playlist track number
					int oldTrack = oldPlaylist.getCurrentIndex();
					// The current index is kept only while it still points at the track the
					// service is on; otherwise the service's item is looked up in the fresh list
					// by item, then by URL. For example, if the service plays URL U and the fresh
					// list has U at position 5, position 5 becomes current.
					if (oldTrack == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(oldTrack), audioService.getCurrentItem())) {
						// the old track is invalid or the service moved to another track;
						// select the service's current track in the new list if it is still there.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							oldTrack = freshPlaylist.indexOf(item);
							if (oldTrack == -1) {
								oldTrack = freshPlaylist.indexOfUrl(item.url);
							}
						} else {
							oldTrack = -1;
						}
					}
					// An index of -1 fails this check, so the fresh list keeps its own current
					// index.
					if (freshPlaylist.isValidIndex(oldTrack)) {
						freshPlaylist.setCurrentIndex(oldTrack);
					}

				}
				// Copies the service's playback state so the list draws the right state for its
				// current track.
				freshPlaylist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(freshPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Null and empty messages are ignored, and no toast is shown for them.
	 */
	private void showToast(@Nullable String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Derives accentColor and iconColor from the toolbar swatch or the toolbar theme and tints the
	 * music controls with them. onCreate passes 0xffffffff and onToolbarSwatchReady passes the
	 * swatch foreground.
	 */
	private void applyToolbarColors(int accent) {
		if (accent == 0xffffffff) {
			// -1 means we couldn't find a swatch, so use colors that should be visible on the toolbar theme
			int colorTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// A result of 0 means the theme attribute was not found, and accentColor keeps its
			// previous value.
			if (colorTheme != 0) {
				accentColor = ThemeUtils.toColor(ThemeUtils.resolveValue(this, colorTheme));
			}
		} else {
			accentColor = accent;
		}
		// iconColor equals the accent unless the toolbar theme resolves, in which case a secondary
		// colour is derived from the theme and the accent.
		iconColor = accentColor;
		int colorTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (colorTheme != 0) {
			iconColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveValue(this, colorTheme), accentColor);
		}
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView combinedTitle = (TextView) findViewById(R.id.track_title);
		if (combinedTitle != null) {
			combinedTitle.setTextColor(accentColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(accentColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		time = (TextView) findViewById(R.id.time_total);
		if (time != null) {
			time.setTextColor(accentColor);
		}
	}

	/**
	 * Last step of the ringtone chain: checks that external storage is mounted, a playlist exists,
	 * the position is valid, the track is not a live stream and, for ringtones, that the device
	 * has telephony. Each failure shows a long toast; success starts SetRingtoneService with the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void setRingtone(final int position, final int type) {
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}

				if (item != null) {
					if (item.stream.isLiveStream()) {
						// getRingtoneTypeName throws for any type outside the three
						// RingtoneManager constants, so callers must pass one of them.
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else {
						// Only TYPE_RINGTONE needs a phone radio; notification and alarm sounds
						// are allowed without one.
						boolean locked = (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE);
						if (locked) {
							// can't set ringtone without telephony hardware
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					String msg = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
			} else {
				String msg = getString(R.string.error_no_playlist);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up on first use and does nothing when the layout lacks it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts playback of the track at index: marks it current in this screen's list, hands the
	 * list to the service and sends the play action with TRACK_INDEX. Nothing is sent when the
	 * adapter has no item at index or the service is not bound yet, though the local index still
	 * moves.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		// The item comes from the adapter's list, which setupList keeps pointing at playlist.
		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		if (adapter != null) {
			item = adapter.getItemAt(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			// The explicit play intent starts playback, so the service is told not to autoplay on
			// load.
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing titleView makes updateSeekBar reload the title from the service's now
			// playing text.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// Binding with the same play intent lets onServiceConnected finish the setup and
				// keeps bindRequested from allowing a second bind.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays. A template list
	 * with the stored shuffle and repeat modes goes into the manager's shared slot first, the
	 * EXPAND intent carries the resource ids and asks for a save afterwards, and the receiver
	 * reads the expanded list back from the same slot on PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio190689_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.fileName = PREF_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio190689_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190689_track_files);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190689_track_titles);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190689_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190689_track_types);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190689_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		// The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
		showRefreshProgress();
	}

	private void setTrackTitle(@Nullable String text) {
		statusText = text; // in case a configuration change comes along, we'll save our last title as well.
		// Looked up lazily because onStop and playTrackAt clear titleView.
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Puts playlist into the RecyclerView, creating the adapter once and later swapping only its
	 * list, and restores the scroll position savePlaylistState stored under "listIndex".
	 */
	private void setupList() {
		if (trackList != null) {
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio190689));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences is the activity-private file, separate from the PREFS_NAME mode
			// preferences.
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (needsRefresh && playlist != null && audioService != null) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused while the service
				// holds a different list; a paused service on this same list is left alone.
				if (audioService.isStopped() || audioService.isPaused() && !sameList) {
					playTrackAt(0);
				}
				needsRefresh = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null and throws on an
	 * unknown stored name, so the fallbacks below run only if getSharedPreferences returned null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.RepeatMode.valueOf(settings.getString(PREF_PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default and final fallback.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			mode = Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the list's
	 * playback state and current track; called from onPause and before a manual refresh.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * False when either the service or the list is missing; this is the check that gates seeking,
	 * service broadcasts and prev/next.
	 */
	private boolean isPlayingPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.matches(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Below API 23 (M) there is no runtime write-settings check, so the answer is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Reports telephony when the TelephonyManager is unavailable, so only a device that reports
	 * PHONE_TYPE_NONE counts as lacking it.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps the refresh item's view for an indeterminate progress layout.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressRunning = false;
		} else {
			// the menu isn't ready yet; start the progress once it is
			progressRunning = true;
		}
	}

	/**
	 * Leaves the time text visible whatever phase the blinker stopped in; it does nothing before
	 * the view is found.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Also clears the deferred flag, so a menu rebuilt later does not start a spinner.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressRunning = false;
	}

	/**
	 * Unlike the other lazy lookups, this always finds the seek bar anew. The bar is enabled only
	 * while the service plays this screen's list; it then gets the duration as maximum, the
	 * current position, both time texts and a new change listener, and the one-second updater
	 * starts when the service is playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Programmatic progress updates are ignored; a user drag seeks only while
						// this list is still the one playing, otherwise only the time text follows
						// the thumb.
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Rewinds the seek bar and time text without touching the service.
	 */
	private void resetPlaybackViews() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Puts this screen's list in the manager's shared slot and asks the service to write it to the
	 * JSON file; the PLAYLIST_SAVED broadcast needs no handling.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.action.SAVE", null,
				this, Audio190689_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190689_playlist.json");
		Audio190689_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Reads both modes from preferences, so the icons show what is stored, not what the service
	 * holds.
	 */
	private void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, matching the lock in setRingtone.
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		boolean result = false;
		return result;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		boolean result = false;
		return result;
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the static helper shared by every instance of this screen.
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		boolean result = true;
		return result;
	}

	/**
	 * After the write-settings screen returns, a granted setting continues to the storage
	 * permission step with the stored track and type; a refusal drops the request. The superclass
	 * sees every result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check for the results of the write settings request
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingPermRequest != -1 && pendingRingtoneType != -1) {
					requestStoragePermission(pendingPermRequest, pendingRingtoneType);
				}
			} else {
				pendingPermRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the transport controls and mode indicators.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					if (audioService != null) {
						// Play always hands this screen's list to the service and starts at its
						// current index, or 0 when there is no list.
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
						Intent i2 = new Intent(audioService.getPlayAction(), null, this,
								audioService.getClass());
						i2.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						i2.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
						startService(i2);
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent i2 = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(i2);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent i2 = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(i2);
					}
					break;
				case R.id.prev:
					// isPlayingPlaylist is true only with a bound service, so the service calls
					// below cannot see null.
					if (isPlayingPlaylist()) {
						Intent i2 = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
						startService(i2);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingPlaylist()) {
						Intent i2 = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
						startService(i2);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						String msg = getString(R.string.error_no_playlist);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));

					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));

					}
					break;
				case R.id.indicator_repeat:
					Playlist.RepeatMode thisMode = getRepeatMode();
					// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
					// toast for each.
					switch (thisMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateTrackContextMenu; -1 and unknown groups
		// go to the superclass, and every known group reports the item as handled.
		final int position = item.getItemId();
		if (position != -1) {
			switch (item.getGroupId()) {
				case GROUP_SET_RINGTONE:
					if (ringtoneAllowed) {
						// With write settings already granted the chain skips to the storage
						// permission step; otherwise the settings screen comes first.
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_STORAGE_FOR_RINGTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_STORAGE_FOR_RINGTONE, position);
						}
					}
					break;
				case GROUP_SET_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_STORAGE_FOR_NOTIFICATIONTONE, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_STORAGE_FOR_NOTIFICATIONTONE, position);
						}
					}
					break;
				case GROUP_SET_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(REQUEST_CODE_STORAGE_FOR_ALARM, position);
						} else {
							requestWriteSettingsPermission(REQUEST_CODE_STORAGE_FOR_ALARM, position);
						}
					}
					break;

				case GROUP_SHARE:
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								final String selectedText = describeTrack(selectedItem);
								String text = selectedText;
								// A blank description falls back to the screen's source name.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											ColorResolver.resolveName(this, sourceTextRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								String msg = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
							}
						} else {
							String msg = getString(R.string.error_no_playlist);
							Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							selectedItem.stream.isLiveStream();
							// Only pendingItem and the progress dialog are set here;
							// onPrepareDialog starts the real fetch.
							pendingItem = selectedItem; // save it in case we are destroyed
							showDialog(DIALOG_PROGRESS); // the info is fetched in onPrepareDialog
						}
					}
					break;
				case GROUP_DOWNLOAD:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						// Only downloadable items that are not live streams are fetched, directly
						// through the bound cache service or with a DOWNLOAD intent when it is not
						// bound.
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.url, false, true);
							} else {
								Intent intent2 = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", selectedItem.url);
								// AUTOPLAY true here mirrors the last startDownload argument
								// above; the download-only path passes false in both places.
								intent2.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", true);
								startService(intent2);
							}
						}
					}
					break;
				case GROUP_DOWNLOAD_ONLY:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.stream.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.url, false, false);
							} else {
								Intent intent2 = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", selectedItem.url);
								intent2.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);
								startService(intent2);
							}
						}
					}
					break;
				case GROUP_CANCEL_DOWNLOAD:
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.url);
						}
					}
					break;
				case GROUP_PLAY:
					playTrackAt(position);
					break;
				case GROUP_PLAY_SELECTED:
					playTrackAt(position);
					break;
				case GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						// Pause and stop act only when the service plays this list and the
						// position is playable in it.
						boolean isFromThisList = playlist.matches(audioService.getPlaylist())
								&& playlist.canPlay(position);
						if (isFromThisList) {
							audioService.queueIndex = 0;
							audioService.setPlayOnLoad(false);
							startService(new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass()));
						}
					}
					break;
				case GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean isFromThisList = playlist.matches(audioService.getPlaylist())
								&& playlist.canPlay(position);
						if (isFromThisList) {
							audioService.queueIndex = 0;
							audioService.setPlayOnLoad(false);
							startService(new Intent(audioService.getStopAction(), null, this,
									audioService.getClass()));
						}
					}
					break;
				case GROUP_RESET_POSITION:
					if (audioService != null && playlist != null) {
						boolean isFromThisList = playlist.matches(audioService.getPlaylist())
								&& playlist.canPlay(position);
						boolean doUpdate = false;
						// The playing track is rewound in the service as well as in the cache; any
						// other track only has its cached progress reset, and the list redraws
						// when either happened.
						if (isFromThisList) {
							// rewind the playing track and its cached position
							audioService.queueIndex = 0;
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUrl(position), 0);
							}
							doUpdate = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(position), 0);
							doUpdate = true;
						}
						if (doUpdate) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Removes the cached file directly through the bound cache service or with a
				// DELETE intent when it is not bound.
				case GROUP_DELETE_FILE:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(selectedItem.url);
							} else {
								Intent intent2 = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", selectedItem.url);
								startService(intent2);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Sets up the controls, the track list and restored state, then picks where the playlist comes
	 * from. If the manager service is idle, an expandable list is loaded from its saved file and
	 * any other list is built from the resource arrays at once; if the manager is busy, its
	 * broadcast will deliver the list later.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio190689_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 keeps whatever id the root of the inflated layout already has instead of
			// overriding it.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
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

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Rows do not change the RecyclerView's size, which lets it skip relayout on item changes.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		boolean gettingTrackInfo = false;

		// Restores the track info and menu state written in onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		needsRefresh = false;
		// While the manager is loading or expanding, starting another request is skipped and the
		// pending broadcast is awaited instead.
		if (!Audio190689_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio190689_track_types, R.array.Audio190689_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms, the same value as DEFAULT_CUSTOM_PLAYLIST_REFRESH_MS; a saved
				// list older than this is not loaded.
				long maxAgeMillis = 86400000;
				// With a track info dialog shown or being fetched, the maximum age is 0.
				if (showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = PREF_KEY;
				expander = expander.withResources(this, R.array.Audio190689_track_files,
						R.array.Audio190689_track_titles,
						R.array.Audio190689_track_descriptions, R.array.Audio190689_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();

				// The list is ready synchronously in this branch, so setupList runs at once.
				playlist = expander.build();

				setupList();
			}
		} else {
			// On first creation the refresh action follows expandability; after recreation the
			// saved flags are kept.
			if (savedInstanceState == null) {
				// first run; no saved state
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio190689_track_types, R.array.Audio190689_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio190689_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys on this screen change the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Starts with theme-derived colours until onToolbarSwatchReady supplies a swatch.
		applyToolbarColors(0xffffffff);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this);

			android.support.v7.app.AlertDialog dialog = builder.setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag, so recreation does not reopen the
							// dialog.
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
			return dialog;
		case DIALOG_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					Audio190689 outerThis = Audio190689.this;
					// Cancelling while a fetch runs stops the task and drops the pending item;
					// with no task running the dialog simply closes.
					if (outerThis.trackInfoTask != null) {
						outerThis.trackInfoTask.cancel(true);
						outerThis.trackInfoTask = null;
						outerThis.pendingItem = null;
						outerThis.removeDialog(DIALOG_PROGRESS);
					}
				}
			});
			return progressDialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super
				.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any info fetch so its callbacks no longer land on this destroyed screen.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				handled = true;
				if (audioService != null) {
					Intent i2 = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(i2);
				}
				break;
			case R.id.share:
				handled = true;
				String text = "";
				// While the service has a track, the share text comes from its now playing text,
				// ignoring the no_track placeholder, plus the URL when the item wants it shown.
				if (audioService != null && audioService.hasCurrentTrack()) {
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					AudioItem mediaItem = audioService.getCurrentItem();
					if (mediaItem != null && mediaItem.shouldShowUrl()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += mediaItem.url;
					}
				} else {
					// Without a current service track, the text describes this screen's current
					// item, and with index -1 it stays empty.
					final int index = playlist != null ? playlist.getCurrentIndex()
							: -1;
					if (index != -1) {
						text = describeTrack(playlist.getCurrentItem());
					}
				}
				// An empty text falls back to the screen's source name.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorResolver.resolveName(this, sourceTextRes));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(Audio190689.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				handled = true;
				// The scroll position is saved first so setupList can restore it once the expanded
				// list arrives.
				savePlaylistState();
				expandPlaylist();
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Runs on every pause, so the scroll position survives even when the activity is killed
		// later.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title shows the track_has_no_title text instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							String noTitle = getString(R.string.track_has_no_title);
							titleText.setText(noTitle);
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved offset is applied after the dialog's layout
								// has measured the text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										Audio190689 outerThis = Audio190689.this;
										scrollView.scrollTo(0, outerThis.trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case DIALOG_PROGRESS: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams get Shoutcast metadata, unless the same URL failed last time,
					// in which case the dialog shows at once with the playlist's own data.
					if (item.stream.isLiveStream()) {
						// skip the lookup for a url that failed last time
						if (isDifferentFromLastHtml(item.url)) {
							pendingItem = item;
							MetadataFetchTask task = new MetadataFetchTask(new ShoutcastListener() {
								@Override
								public void onShoutcastInfoLoaded(ShoutcastInfo info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onShoutcastInfoFailed(String response) {
									// Remembering the URL makes the next request for this stream
									// skip the network lookup.
									lastBadHtml = item.url;
									showTrackInfo(item, ShoutcastInfo.empty());
								}
							});
							trackInfoTask = task;
							task.execute(item.url);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item; // we will receive a callback no matter what happens next
						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfoLoaded(TrackInfo tags) {
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PROGRESS);
								// An empty tag title falls back to the playlist item's title.
								trackInfoTitle = tags.title.length() > 0 ? tags.title : item.title;
								trackInfoAlbum = tags.album;
								trackInfoArtist = tags.artist;
								trackInfoYear = tags.year;
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}

							@Override
							public void onTrackInfoFailed() {
								showTrackInfo(item, ShoutcastInfo.empty());
							}
						};
						// Bundled assets are read from the APK's assets, and any other item from
						// its URL.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String itemUrl = item.url;
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && (!"".equals(folder))) {
									// A non-empty playlist folder is prefixed to the asset path;
									// for example, folder "audio" and item "a.mp3" open
									// "audio/a.mp3".
									itemUrl = folder + "/" + itemUrl;
								}
								task.execute(getAssets().openFd(itemUrl));
							} catch (IOException e) {
								// The fetch is over at this point, so the pending state is cleared
								// before the fallback dialog is posted.
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											// the asset can't be read; show what the playlist knows
											showTrackInfo(item, ShoutcastInfo.empty());
										}
									});
								}

							}
						} else {
							UrlInfoTask task = new UrlInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.url);
						}
					}
				} else {
					if (handler != null) {
						// Posting delays the removal until the showDialog call that prepared this
						// dialog has returned.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// nothing to look up
								removeDialog(DIALOG_PROGRESS);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem;
		SubMenu shuffleModeMenu;
		MenuItem repeatModeItem;
		SubMenu repeatModeMenu;
		shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			shuffleModeMenu = shuffleModeItem.getSubMenu();
			if (shuffleModeMenu != null) {
				MenuItem item;
				// check the correct shuffle radio button
				Playlist.ShuffleMode shuffle = getShuffleMode();
				switch (shuffle) {
					case SEQUENTIAL: {
						item = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
						break;
					}
					default: {
						item = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
						break;
					}
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			repeatModeMenu = repeatModeItem.getSubMenu();
			if (repeatModeMenu != null) {
				MenuItem item;
				// check the correct repeat radio button
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
					case OFF: {
						item = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;
					}
					case ONE_TRACK: {
						item = repeatModeMenu.findItem(R.id.repeat_mode_single);
						break;
					}
					case ALL_TRACKS: {
						item = repeatModeMenu.findItem(R.id.repeat_mode_all);
						break;
					}
					default: {
						item = repeatModeMenu.findItem(R.id.repeat_mode_off);
						break;
					}
				}
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_STORAGE_FOR_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_STORAGE_FOR_NOTIFICATIONTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_STORAGE_FOR_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every result, including codes passed to the superclass.
		pendingPermRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio190689_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(Audio190689.DEFAULT_CUSTOM_PLAYLIST_REFRESH_MS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// mark again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingItem != null) {
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the dialog shows; otherwise it
		// is not written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressRunning);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {

		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			// Binding with the START action makes the service run before the first track is
			// chosen.
			if (!bindRequested) {
				bindRequested = true;
				Intent i = new Intent(Audio190689.this, AudioService.class);
				i.setAction("com.mivorio.dev640835.app634405.audio.action.START");
				i.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
				bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when null, and onStop nulls it after
		// unregistering, so every start registers exactly one of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634405.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs before the service connects too, in which case it only disables the seek bar.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio190689_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync task is cancelled before the cache service is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached views makes updateSeekBar look them up and refresh the title on the
		// next start.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int foreground) {
		if (background != 0xffffffff) {
			toolbarColor = background;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foreground);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev640835.app634405.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean playlistIsService = true;
				// Checked before the list is replaced, so the comparison is with the old list:
				// true when the service has no list or plays a match, false when it is unbound or
				// plays another.
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService
						.getPlaylist().matches(
								playlist))) {
					playlistIsService = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				// The new list comes from the manager's shared slot, and the stored modes are
				// applied to it before it reaches the service.
				Playlist tempList = Audio190689_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylist(playlist);
					setupList();
					refreshIndicators();
					// The loaded list is written back at once through savePlaylist.
					savePlaylist();
					// A service that was playing the old list receives the new one directly.
					if (playlistIsService) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					shouldRefreshSeekBar();
					updateSeekBar();
					checkSeekBarState();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					refreshCacheState();
				}
			} else if ("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playlistIsService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null && !audioService
						.getPlaylist().matches(
								playlist))) {
					playlistIsService = false;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist tempList = Audio190689_PlaylistManager.getCurrentPlaylist();
				if (tempList != null) {
					playlist = tempList;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlaylist(playlist);
					setupList();
					refreshIndicators();
					// No save here, since expandPlaylist already asked the manager to save after
					// expanding.
					if (playlistIsService) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					refreshCacheState();
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws when the status is not a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshCacheState();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState name; a missing extra makes
					// valueOf throw.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					switch (playbackState) {
						// Preparing shows the pause button and a rewound bar with the new title;
						// Stopped rewinds and shows play; Playing restarts the seek updates;
						// Paused shows play and blinks the time.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							resetPlaybackViews();
							updatePlayPauseButtons(false);
							stopBlinking();
							// A stop blanks the title unless it already shows the no_track text.
							if (statusText != null
									&& !statusText.equals(getString(
									R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							shouldRefreshSeekBar();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Every state change redraws the list so each row can show the new state of
					// its track.
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekTime = intent.getIntExtra("com.mivorio.dev640835.app634405.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekTime);
						setCurrentTimeText(TimeFormatter.format(seekTime));
					} else {
						checkSeekBarState();
					}
				} else if ("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					shouldShowNowPlaying();
					String text = intent.getStringExtra(
							"com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT");
					// An empty now playing text shows no_track; a real text is blanked when the
					// service is stopped and the title shows a track.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(
								R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev640835.app634405.broadcast.ERROR".equals(action)) {
					String error = intent.getStringExtra(
							"com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
					// Service errors are shown on the title line.
					if (error != null) {
						setTrackTitle(error);
					}
				}
			}
		}
	}

	// syncs the cache item states with the playlist; returns true if the list needs redrawing
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by cacheServiceConnection before execute; every field read in doInBackground goes
		 * through it.
		 */
		Audio190689 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			final Playlist list = activity.playlist;
			final AudioCacheService cacheService = activity.audioCacheService;
			if (list != null && cacheService != null) {
				boolean cacheFiles = CacheSettings.isKeepingCache();
				boolean downloadAhead = CacheSettings.isAutoDownloading();
				boolean playlistIsService = false;
				if (activity.audioService != null) {
					// only the list that is playing changes the playing state of its cache items
					playlistIsService = list.matches(activity.audioService.getPlaylist());
					AudioItem mediaItem;
					if (playlistIsService) {
						mediaItem = activity.audioService.getCurrentItem();
					} else {
						// When the service plays another list, isSameAs is checked against
						// AudioItem.empty() instead.
						mediaItem = AudioItem.empty();
					}
					int len = list.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = list.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean isCurrent = item.isSameAs(mediaItem);
							if (cacheService.containsItem(key)) {
								CacheItem cacheItem = cacheService.getCacheItem(key);
								if (cacheItem.downloaded) {
									// a downloaded item is only kept if caching is on and the file exists
									boolean isCached = cacheFiles;
									if (isCached) {
										isCached = activity.hasCachedFile(key);
									}
									if (!isCached) {
										cacheService.setItemDownloaded(key, false);
										result = true;
									}
								}
								CacheItem.CacheState status = cacheItem.state;
								// A queued entry with auto-download on is started instead of
								// having its play state checked.
								if (downloadAhead && status == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.stream.isLiveStream()) {
										cacheService.startDownload(item.url, false, false);
									}
								} else {
									if (status == CacheItem.CacheState.PLAYING
											|| status == CacheItem.CacheState.STREAMING) {
										// Only the service's current track of this very list may
										// stay playing or streaming.
										if (!playlistIsService
												|| !isCurrent) {
											cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
											result = true;
										}
									}
								}
							}
							// mark the item the service is on with the service's state
							if (playlistIsService) {
								if (isCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
											result = true;
										} else {
											cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
											result = true;
										}
									} else if (activity.audioService.isPaused()) {
										cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				} else {
					// With no playback service, only the downloaded flags are checked.
					int len = list.size();
					for (int i = 0; i < len; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = list.getItem(i);
						if (item != null) {
							String key = item.url;
							if (cacheService.containsItem(key)) {
								CacheItem cacheItem = cacheService.getCacheItem(key);
								if (cacheItem.downloaded) {
									boolean isCached = cacheFiles;
									if (isCached) {
										isCached = activity.hasCachedFile(key);
									}
									if (!isCached) {
										cacheService.setItemDownloaded(key, isCached);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			// The raw AsyncTask passes its result as an Object, so the flag is boxed.
			return new Boolean(result);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object objResult) {
			final Boolean result = (Boolean) objResult;
			if (!isCancelled()) {
				boolean needsReset = result.booleanValue();
				if (needsReset) {
					RecyclerView list;
					{
						list = activity.trackList;
					}
					if (list != null) {
						RecyclerView.Adapter adapter = list.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
