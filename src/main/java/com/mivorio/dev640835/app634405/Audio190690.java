/*
 * Drives an audio player screen: it shows a track list, transport controls and a seek bar, and
 * forwards user actions to a bound AudioService while an AudioCacheService tracks downloaded
 * copies. The playlist is loaded, built or expanded by Audio190690_PlaylistManager, which hands
 * results back through a static current-playlist slot plus broadcasts that PlaylistManagerReceiver
 * turns into adoption, a merge with the service's playlist and a list refresh. onStart binds both
 * services and registers three receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so service calls are guarded against a null audioService. Shuffle and repeat modes live in
 * shared preferences and are copied onto the activity's and the service's playlists. Setting a
 * track as a sound walks a chain of write-settings and storage permission prompts, with
 * pendingGroup and pendingId carrying the request across callbacks.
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The main activity for the audio player
 */
public class Audio190690 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

	/**
	 * Ids for the managed-dialog API: onCreateDialog builds each dialog once per id, and
	 * onPrepareDialog refills it every time showDialog is called with that id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * View references looked up lazily through findViewById and cached; onStop clears
	 * trackTitleView and seekBar so the next start finds them again.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * This screen's playlist; after onServiceConnected or a merge it may be the very same object
	 * the service holds.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Passed to ColorResolver.resolveName to build the fallback share text when no track text can
	 * be built.
	 */
	int colorIndex = -1;
	/**
	 * Group and track index of a context-menu sound request waiting on a permission prompt; -1 in
	 * both means nothing is pending. Groups 1, 2 and 3 double as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type to set.
	 */
	private int pendingGroup = -1;
	private int pendingId = -1;

	private PendingTask cacheView;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Alpha-0xDF white until applyThemeColors replaces them from the toolbar theme or an album
	 * swatch; primaryColor tints the play controls and active indicators, accentColor the inactive
	 * shuffle and repeat indicators.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called and serviceBound once onServiceConnected
	 * runs; onStart checks both so a bind already in flight is not repeated, and onStop unbinds if
	 * either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set from bindService's return value in onStart, so it becomes true as soon as the bind is
	 * accepted, before cacheConnection has delivered the service.
	 */
	private boolean cacheBound;
	/**
	 * These flags gate which entries onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on; the three sound flags start false and sharing starts true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInMenu = true;
	/**
	 * When true, the next service connection or list refresh may start track 0; each of those
	 * places checks the flag and clears it after acting.
	 */
	private boolean refreshPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Last text put in the title view, kept so onSaveInstanceState can store it and so the state
	 * handlers can tell whether the no_track text is showing.
	 */
	private String statusText;

	/**
	 * Receives the AudioService through ServiceBinder's serviceRef and reconciles playlists. If
	 * the service already holds a non-empty playlist matching ours, the activity adopts the
	 * service's instance so both share one object; if the service holds none or an empty one, ours
	 * is handed over. A non-empty service playlist that does not match is left untouched.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// updateSeekBar needs audioService, so the bar can only be enabled once the connection
			// has arrived.
			updateSeekBar();

			// Restarts the blinking time label for a track that is already paused when the screen
			// connects.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) titleBlinker.start();
			}

			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.matches(svcPlaylist)) {
						// From here on the activity and the service share one Playlist object,
						// which is why setShuffleMode checks isSameContent before shuffling the
						// service's copy.
						playlist = svcPlaylist;
						audioService.queueIndex = 0;
						audioService.setPlayOnLoad(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(svcPlaylist);
					}
				} else {
					// Same handover as playTrackAt: set the playlist, reset queueIndex to 0 and
					// turn play-on-load off.
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setPlayOnLoad(false);
				}

				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}

			// Indicators come from the saved preferences; the playlist and service modes are only
			// fallbacks inside getSavedShuffleMode and getSavedRepeatMode.
			updateShuffleIndicator(getSavedShuffleMode());
			updateRepeatIndicator(getSavedRepeatMode());

		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// audioService itself is not cleared here; onDestroy is where it is set to null.
			serviceBound = false;
		}

	};
	
	/**
	 * On connect it points the cache service at this screen's cache file and starts a
	 * CacheSyncTask that reconciles cache entries with the playlist in the background. The file is
	 * switched before the task is started, so the sync runs against Audio190690_cache.dat.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCacheFile("Audio190690_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity's playlist and service fields from its background thread
			// through this reference.
			cacheSyncTask.activity = Audio190690.this;
			cacheSyncTask.execute();
			
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheView = null;
		}

	};

	/**
	 * Formats an item as its title followed by any non-empty artist, album and year in
	 * parentheses, comma-separated in that order, then the URL when shouldShowUrl allows it, and
	 * wraps the result in the listening_to string. An item without a title falls back to its URL
	 * alone. For title T, album B and year Y with no artist the inner text is T (B, Y); with only
	 * a title it is just T. A null item passes an empty argument to listening_to.
	 */
	String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean bArtist = (artist != null && artist.length() > 0);
				boolean bAlbum = (album != null && album.length() > 0);
				boolean bYear = (year != null && year.length() > 0);
				if (bArtist || bAlbum || bYear) {
					text = item.title + " (";
					if (bArtist) {
						text = text + artist;
						if (bAlbum) text = text + ", " + album;
						if (bYear) text = text + ", " + year;
					} else if (bAlbum) {
						text = text + album;
						if (bYear) text = text + ", " + year;
					} else if (bYear) {
						text = text + year;
					}
					text = text + ")";
				} else {
					text = item.title;
				}
				// Only titled items reach this check; untitled ones show the URL through the else
				// branch regardless of shouldShowUrl.
				if (item.shouldShowUrl()) {
					if (text.length() > 0) text = text + " ";
					text = text + item.url;
				}
			} else {
				if (item.url != null && item.url.length() > 0) {
					text = item.url;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Created while the activity is constructed, so it posts to the main thread; background
	 * callbacks use it to touch dialogs and fields.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the service position into the seek bar and the current-time label, then reschedules
	 * itself one second later for as long as the service reports playing, so it stops on its own
	 * after a pause or stop. updateSeekBar starts it. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Negative indices are ignored; anything else is played through playTrackAt.
	 */
	@Override
	public final void onTrackClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	/**
	 * Encodes the action in the menu group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and the track index in the item id, which onContextItemSelected decodes. The info
	 * entry is offered only when the item exists; otherwise the header falls back to a generic
	 * title. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires isPhoneIdle, the same check setAsRingtone applies
			// to ringtones.
			if (ringtoneAllowed && isPhoneIdle()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Records the request, then either runs it at once when WRITE_EXTERNAL_STORAGE is already
	 * granted or asks for the permission, first through an explanation dialog when the platform
	 * says a rationale should be shown. The request code is the group (1 ringtone, 2 notification,
	 * 3 alarm), read back in onRequestPermissionsResult, which calls setAsRingtone with pendingId.
	 * Any refusal in the dialog clears the pending pair.
	 */
	private void requestStoragePermission(int group, int id) {
		pendingGroup = group;
		pendingId = id;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingGroup is read here rather than the group argument because
								// the listener runs later; it holds the value set above unless
								// another request has replaced it.
								ActivityCompat.requestPermissions(Audio190690.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingGroup);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroup = -1;
								pendingId = -1;
								break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), okListener,
						new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingGroup = -1;
						pendingId = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						group);
			}
		} else {
			// already have permission, so re-call the method we wanted to
			switch (group) {
				case 1:
					setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(id, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after running the request, so onActivityResult cannot replay a completed
			// pair.
			pendingGroup = -1;
			pendingId = -1;
		}
	}

	/**
	 * One listener handles both buttons and tells them apart by its which argument; back or
	 * outside-touch dismissal goes to cancelListener instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing how old a saved copy may
	 * be in milliseconds. The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
	 * second makes PlaylistManagerReceiver expand the playlist from resources instead.
	 */
	private void startPlaylistExpand(long maxPlaylistAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.action.LOAD", null,
				this, Audio190690_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190690_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
		startService(intent);
	}

	/**
	 * Content view of the track-info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Text and scroll state backing the track-info dialog; saved in onSaveInstanceState and read
	 * back in onCreate so the dialog can be refilled after a configuration change without fetching
	 * again.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before the progress dialog is shown, cleared when a
	 * result arrives or the fetch is cancelled, and parcelled across restarts.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata fetch returned ShoutcastInfo.empty();
	 * isNewCacheItem compares against it so the next request for that stream skips the network.
	 * Saved under LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is meant to be open; its buttons clear it, and onCreate uses it
	 * to pass a zero age limit for the playlist load after a restart.
	 */
	boolean showingTrackInfo;

	/**
	 * Called when a live-stream metadata fetch finishes; it clears the fetch state at once, then
	 * on the main thread swaps the progress dialog for the info dialog. Without metadata only the
	 * item title shows; otherwise the station name follows the title after a blank line, and the
	 * stream section lists online status, listener counts, peak, maximum and bitrate, one per
	 * line. Artist, album and year are blanked so those sections are hidden.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				String lineSep = System.getProperty("line.separator");
				// A null result and the empty() marker are treated alike: title only and no stream
				// section.
				if (result == null || result == ShoutcastInfo.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					if (result.getName().length() > 0) {
						trackInfoTitle = item.title + lineSep + lineSep + result.getName();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = (result.onlineStatus != 0 ?
							getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) +
							lineSep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
							lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners) +
							lineSep + getString(R.string.metadata_max_listeners, result.maxListeners) +
							lineSep + getString(R.string.metadata_bitrate, result.bitrate);
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
				isNewCacheItem(item.url);
			}
		});
	}

	/**
	 * True for any non-null URL other than lastBadHtml, so only the one stream whose last fetch
	 * came back empty is skipped.
	 */
	private boolean isNewCacheItem(String itemURI) {
		boolean isNew = itemURI != null;
		if (itemURI != null) {
			if (itemURI.equals(lastBadHtml)) isNew = false;
		}
		return isNew;
	}

	/**
	 * True when the service holds a playlist matching this screen's; most controls drive the
	 * service only when this holds and otherwise just move the local playlist.
	 */
	private boolean isPlaylistPlaying() {
		if (audioService == null || playlist == null) return false;
		return playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A view that cannot be found is skipped silently.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Flips the current-time label between visible and hidden on each tick to mark a paused track.
	 * Every caller that stops it also sets the label visible, since it may stop in the hidden
	 * phase.
	 */
	private BlinkController titleBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Starts false, so the first tick hides the label.
	 */
	private boolean blinkVisible = false;

	/**
	 * Shows one of play and pause: pause only when the caller says playing and the service is
	 * playing this screen's playlist, so playback of another playlist leaves the play button up.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playing && isPlaylistPlaying()) {
			playing = true;
		} else {
			playing = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rotation read from the default display in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Re-finds the seek bar and, when the service plays this playlist, enables it, sets its range
	 * to getDuration(), fills both time labels and starts progressUpdater if playback is running;
	 * otherwise the bar is disabled. It also installs the drag listener and syncs the play and
	 * pause buttons. It runs after binding, after playTrackAt, in onStart and on Playing
	 * broadcasts.
	 */
	void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// A null title view means the title was reset, as playTrackAt does, so the
					// title is refilled from the service.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int total = audioService.getDuration();
					if (total != -1) {
						setTotalTimeText(TimeFormatter.format(total));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Each call posts one more updater run; the updater keeps reposting only
						// while the service is playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// only changes made by the user are passed on to the player
						if (fromTouch && audioService != null) {
							// Seeking reaches the service only when it plays this playlist, but
							// the label follows the thumb either way.
							if (isPlaylistPlaying()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found, so it still reaches the
	 * saved state.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. The
	 * fallbacks to the playlist, the service and then OFF apply only when getSharedPreferences
	 * returns null; a stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getSavedRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL,
	 * with the same fallbacks and the same throw on an unknown name.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to both the activity's and the service's playlist and saves it under
	 * PLAYLIST_MODE, the key getSavedShuffleMode reads. Both fields may hold the same instance, as
	 * after onServiceConnected adopts the service's playlist. In that case the first shuffle has
	 * already reordered it, and isSameContent prevents a second shuffle.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
		}
		Playlist svcPlaylist = null;
		if (audioService != null) svcPlaylist = audioService.getPlaylist();
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !svcPlaylist.isSameContent(playlist)) svcPlaylist.shuffle();
			}
		}
		updateShuffleIndicator(newMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes before returning, so a getSavedShuffleMode call right after sees
				// the new mode.
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
	}

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it;
	 * null or empty messages are dropped.
	 */
	private void showToast(String message) {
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
	 * Shuffle on tints the current icon with primaryColor; sequential, or any other value,
	 * restores the plain shuffle drawable and tints it with accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffleMode) {
				case SHUFFLE: {
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				default:
					//noinspection deprecation
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Unlike shuffle, repeat is set on the service through setRepeatMode rather than on its
	 * playlist object, then copied to the local playlist and saved under REPEAT_MODE for
	 * getSavedRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) showToast(toastMsg);
	}

	/**
	 * Repeat-one shows its own icon; repeat-all and off share the repeat icon and differ only by
	 * tint, primary for all tracks and accent for off.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case ONE_TRACK: {
					//noinspection deprecation
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					//noinspection deprecation
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The SRC_IN filter set next replaces this one, so primaryColor is what shows.
					indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				default:
					//noinspection deprecation
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Moves the local playlist to the index, then, if the adapter has a track there and the
	 * service is known, hands the playlist to the service and starts it with the play action and
	 * TRACK_INDEX. trackTitleView is cleared so updateSeekBar refetches the title. If the service
	 * is not bound yet, the same intent is used to bind, and onServiceConnected refreshes the bar
	 * instead.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = (adapter == null) ? null : adapter.getItemAt(trackIndex);
		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent playServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playServiceIntent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", trackIndex);
			startService(playServiceIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Validates before handing off to SetRingtoneService: external storage must be mounted, the
	 * index must name an item, live streams are refused, and a ringtone additionally needs
	 * isPhoneIdle. The service receives the item, the playlist folder and the RingtoneManager
	 * type, and reports through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver
	 * listens for. Each refusal is a long toast.
	 */
	private void setAsRingtone(final int index, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.stream.isLiveStream()) {
						Toast.makeText(Audio190690.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio190690.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(Audio190690.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(Audio190690.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
			} else {
				Toast.makeText(Audio190690.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(Audio190690.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names for the refusal toasts; any other
	 * value throws, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String name;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}

	/**
	 * Below VERSION_CODES.M there is no runtime check for writing system settings, so this returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		boolean can = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Records the pending request and explains why write-settings access is needed; OK opens the
	 * system settings screen for this package with request code 50, and onActivityResult resumes
	 * the chain by moving on to the storage permission. Cancel, back or dismissal clear the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int group, int id) {
		pendingGroup = group;
		pendingId = id;
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev640835.app634405"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingGroup = -1;
						pendingId = -1;
						break;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), okListener,
				new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingGroup = -1;
				pendingId = -1;
			}
		});
	}
	
	/**
	 * Returns true when there is no TelephonyManager or the device reports any phone type other
	 * than none; this gates the ringtone entry and the ringtone case of setAsRingtone.
	 */
	private boolean isPhoneIdle() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE means the device has no telephony
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * The refresh action's menu item while the menu shows it, or null; startRefreshProgress swaps
	 * its view for a spinner.
	 */
	private MenuItem refreshMenuItem;

	/** The menu is built again, with the refresh item in its current state. */
	void refreshMenuItem() {
		supportInvalidateOptionsMenu();
	}
	/**
	 * Set when a spinner was requested before the menu existed; onCreateOptionsMenu applies it and
	 * startRefreshProgress clears it once shown. Saved as StartProgressWhenActionReady.
	 */
	private boolean progressVisible;
	/**
	 * needRefreshAction decides whether the refresh item stays in the menu; playlistExpandable
	 * records whether the track resources describe a playlist that the manager must expand.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	
	/**
	 * With a menu item present the spinner replaces its icon now; otherwise the request is parked
	 * in progressVisible until onCreateOptionsMenu runs.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressVisible = false;
		} else {
			// call this when menu is ready
			progressVisible = true;
		}
	}

	/**
	 * Restores the item's icon, if any, and drops a parked request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressVisible = false;
	}

	/**
	 * Creates the adapter the first time and afterwards swaps in the current playlist, then
	 * scrolls to the listIndex row that savePlaylistPosition stored in the activity's own
	 * preferences. With refreshPending set and a service available, track 0 starts only if the
	 * service is stopped or is paused on a different playlist; a playing service is left alone.
	 */
	private void refreshTrackList() {
		if (recyclerView != null) {
			PlaylistAdapter adapter = null;
			RecyclerView.Adapter adp = recyclerView.getAdapter();
			if (adp == null) {
				adapter = new PlaylistAdapter(Audio190690.this, Audio190690.this, Audio190690.this,
						playlist, R.layout.audio_list_row_audio190690);
				recyclerView.setAdapter(adapter);
			} else {
				adapter = (PlaylistAdapter) adp;
				if (adapter != null) adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) layoutManager.scrollToPosition(index);
			}

			if (refreshPending && playlist != null && audioService != null) {
				boolean sameAudioFolder = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAudioFolder)) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible, for refreshTrackList
	 * to restore, along with the playlist's playback state name and current index.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION) pos = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * Builds an empty AUTOMATIC playlist with the saved modes, places it in the manager's static
	 * current-playlist slot, and asks the manager to expand it from the four resource arrays and
	 * save it as JSON afterwards. The slot is filled before the service is started. The finished
	 * playlist comes back in the same slot with a PLAYLIST_EXPANDED broadcast, and the refresh
	 * spinner runs until that broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio190690_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.fileName = "Audio190690/playlist_634405_640835_190690";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerName = this.getClass().getName();
		Audio190690_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190690_track_files);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190690_track_titles);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190690_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190690_track_types);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190690_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Same slot handover as expandPlaylist, this time with the activity's live playlist, followed
	 * by the SAVE action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.action.SAVE", null,
				this, Audio190690_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190690_playlist.json");
		Audio190690_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Moves the service to newPlaylist while keeping its current track selected. If the service's
	 * playlist matches neither the old nor the new one, nothing changes. Otherwise the service's
	 * index is kept when it still points at the service's current item; if not, that item is
	 * looked up in newPlaylist by item, then by URL. With service index -1 and the current URL at
	 * row 5 of the new list, row 5 becomes current. With no service playlist, newPlaylist is
	 * handed over as is.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.checkState();
				if (svcPlaylist.matches(playlist) || svcPlaylist.matches(newPlaylist)) {
					int trackIndex = svcPlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(svcPlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				} else {
					return;
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabled = true;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Builds the controls and list, restores track-info and menu state after a restart, then
	 * chooses how the playlist arrives. When the manager is idle, an expandable playlist is
	 * requested from the saved JSON and any other playlist is built at once from the resource
	 * arrays and shown. When the manager is already busy, its broadcast will deliver the playlist,
	 * so only the menu state and spinner are restored. Services are bound later, in onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio190690_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// Inflating with View.NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady
		// looks up as R.id.music_controls.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls); // set the layout
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView its own size does not change with adapter contents.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// true when track info was showing or being fetched before the restart
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// LastBad7Html must match the key written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = gettingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);
			progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;

		// A load or expand the manager is already running will broadcast its result, so no second
		// one is started.
		if (!Audio190690_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio190690_track_types,
					R.array.Audio190690_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Saved copies up to a day old (86400000 ms) are accepted; 0 is passed when the
				// track-info dialog was open or loading before the restart.
				startPlaylistExpand(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = "Audio190690/playlist_634405_640835_190690";
				// Non-expandable playlists are built straight from the file, title, description
				// and type arrays, so they appear without the manager.
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio190690_track_files,
						R.array.Audio190690_track_titles,
						R.array.Audio190690_track_descriptions,
						R.array.Audio190690_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getSavedShuffleMode();
				loaded.repeatMode = getSavedRepeatMode();
				loaded.ownerName = this.getClass().getName();
				playlist = loaded.build();
				refreshTrackList();
			}
		} else {
			// On a fresh start the expandable flag is recomputed; after a restart the value from
			// the bundle is kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio190690_track_types,
						R.array.Audio190690_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Brings the spinner back while an expand is still running.
			if (Audio190690_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adContentLayout, AdSettings.Position.CONTENT);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

		// -1 takes the colors from the toolbar theme until a swatch arrives through
		// onToolbarSwatchReady.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState,
	 * and both its OK button and cancel clear showingTrackInfo. Cancelling the progress dialog
	 * cancels the running fetch and removes the dialog, so the next request builds it fresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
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
			}
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it copies the trackInfo fields into the view,
	 * hiding each section's heading, divider and text when the value is empty, and restores the
	 * description scroll offset. For the progress dialog it starts the fetch itself, so showing
	 * DIALOG_GETTING_TRACK_INFO with gettingTrackItem set is what triggers loading.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView txt;
					TextView txt2;
					View line;
					View head;
					txt = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (txt != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							txt.setText(trackInfoTitle);
						} else {
							txt.setText(getString(R.string.track_has_no_title));
						}
					}
					head = trackInfoView.findViewById(R.id.artist_heading);
					line = trackInfoView.findViewById(R.id.artist_line);
					txt2 = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (head != null) head.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (txt2 != null) {
							txt2.setText(trackInfoArtist);
							txt2.setVisibility(View.VISIBLE);
						}
					} else {
						if (head != null) head.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (txt2 != null) txt2.setVisibility(View.GONE);
					}
					head = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					txt2 = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (head != null) head.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (txt2 != null) {
							txt2.setText(trackInfoAlbum);
							txt2.setVisibility(View.VISIBLE);
						}
					} else {
						if (head != null) head.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (txt2 != null) txt2.setVisibility(View.GONE);
					}
					head = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					txt2 = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (head != null) head.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (txt2 != null) {
							txt2.setText(trackInfoYear);
							txt2.setVisibility(View.VISIBLE);
						}
					} else {
						if (head != null) head.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (txt2 != null) txt2.setVisibility(View.GONE);
					}
					head = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					txt2 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (head != null) head.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (txt2 != null) {
							txt2.setText(trackInfoShoutcast);
							txt2.setVisibility(View.VISIBLE);
						}
					} else {
						if (head != null) head.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (txt2 != null) txt2.setVisibility(View.GONE);
					}
					head = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					txt2 = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (head != null) head.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (txt2 != null) {
							txt2.setText(trackInfoDescription);
							txt2.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the text has been laid out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (head != null) head.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (txt2 != null) txt2.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO: {
				if (gettingTrackItem != null) {
					final AudioItem item = gettingTrackItem;
					// Live streams get station metadata; all other items get file tags.
					if (item.stream.isLiveStream()) {
						// A stream whose last fetch came back empty skips the network and shows
						// the empty result at once.
						if (isNewCacheItem(item.url)) {
							gettingTrackItem = item;
							MetadataFetchTask streamInfoTask = new MetadataFetchTask(new ShoutcastListener() {
								@Override
								public void onShoutcastInfoLoaded(ShoutcastInfo result) {
									trackInfoTask = null;
									// Remembering the URL makes the next request for this stream
									// skip the fetch.
									if (result == ShoutcastInfo.empty()) {
										lastBadHtml = item.url;
									}
									showTrackInfo(item, result);
								}
							});
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(item.url);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						gettingTrackItem = item;
						final TrackInfoListener resultHandler = new TrackInfoListener() {
							@Override
							public void onTrackInfoLoaded(final TrackInfo tags) {
								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null) handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										trackInfoTitle = item.title;
										trackInfoAlbum = tags.album;
										trackInfoArtist = tags.artist;
										trackInfoYear = tags.year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask;
							trackInfoTask = assetInfoTask = new AssetInfoTask(resultHandler);
							String assetPath = item.url;
							// Asset URLs are relative to the playlist folder when one is set:
							// folder a and URL b.mp3 open a/b.mp3.
							if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
								assetPath = playlist.folder + "/" + assetPath;
							}
							AssetFileDescriptor assetFd;
							try {
								assetFd = getAssets().openFd(assetPath);
								assetInfoTask.execute(assetFd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;
								if (handler != null) handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						} else {
							UrlInfoTask urlInfoTask = new UrlInfoTask(resultHandler);
							trackInfoTask = urlInfoTask;
							urlInfoTask.execute(item.url);
						}
					}
				} else {
					// With no item there is nothing to fetch, so the progress dialog is removed on
					// a later pass of the main loop.
					if (handler != null) handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
			}
		}
	}

	/**
	 * Sets primaryColor from an album swatch or, for -1, from the toolbar theme, derives
	 * accentColor from the theme and the primary, then repaints the transport controls and time
	 * labels with primary and the two indicators with accent. Since -1 is also opaque white as an
	 * ARGB int, a swatch of exactly that color counts as no swatch. When the theme attribute does
	 * not resolve, the previous primary stays and accent equals it.
	 */
	private void applyThemeColors(int albumColor) {
		if (albumColor == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				primaryColor = ThemeUtils.toColor(ThemeUtils.resolveValue(this, resId));
			}
		} else {
			primaryColor = albumColor;
		}
		// Accent starts equal to primary and is only derived when the theme attribute resolves.
		accentColor = primaryColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveValue(this, resId), primaryColor);
		}
		ImageView playImg = (ImageView) findViewById(R.id.play);
		if (playImg != null) {
			playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		playImg = (ImageView) findViewById(R.id.pause);
		if (playImg != null) {
			playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView txtView = (TextView) findViewById(R.id.track_title);
		if (txtView != null) {
			txtView.setTextColor(primaryColor);
		}
		txtView = (TextView) findViewById(R.id.time_current);
		if (txtView != null) {
			txtView.setTextColor(primaryColor);
		}
		playImg = (ImageView) findViewById(R.id.prev);
		if (playImg != null) {
			playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		playImg = (ImageView) findViewById(R.id.next);
		if (playImg != null) {
			playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		playImg = (ImageView) findViewById(R.id.indicator_shuffle);
		if (playImg != null) {
			playImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		playImg = (ImageView) findViewById(R.id.indicator_repeat);
		if (playImg != null) {
			playImg.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		txtView = (TextView) findViewById(R.id.time_total);
		if (txtView != null) {
			txtView.setTextColor(primaryColor);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Share is pinned to the action bar when shareInMenu is set and removed otherwise. The refresh
	 * item is kept only when needRefreshAction is set, and a spinner parked before the menu
	 * existed is attached now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressVisible) startRefreshProgress();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the saved shuffle and repeat modes, so the radio groups
	 * follow the preferences.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				int mnuId;
				switch (repeatMode) {
					case ONE_TRACK:
						mnuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						mnuId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						mnuId = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(mnuId);
				if (item != null) item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share prefers the service's now-playing text plus URL when it has a track, else the text
	 * built from the local playlist's current item, else a fallback naming the color. Refresh
	 * saves the list position before expanding, so the later refreshTrackList returns to the same
	 * row. The repeat entries act only once a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String trackText = "";
				if (audioService == null || !audioService.hasCurrentTrack()) {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						trackText = buildNowPlayingText(playlist.getCurrentItem());
					}
				} else {
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackText = getString(R.string.listening_to, title);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.shouldShowUrl()) {
						if (trackText.length() > 0) trackText += " ";
						trackText += current.url;
					}
				}
				// Used when neither the service nor the playlist produced any text.
				if (trackText.length() == 0) {
					trackText = getString(R.string.listening_to, ColorResolver.resolveName(this, colorIndex));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");

				intent.putExtra(Intent.EXTRA_TEXT, trackText);

				startActivity(intent);
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Play hands the local playlist to the service and starts it at the playlist's current index,
	 * or 0 without a playlist. Previous and next go through the service only while it plays this
	 * playlist; otherwise they move the local cursor and redraw the list, so the next play starts
	 * there. The shuffle button toggles, and the repeat button cycles off, one track, all tracks,
	 * off, each with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adp = recyclerView.getAdapter();
					if (adp != null) adp.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adp = recyclerView.getAdapter();
					if (adp != null) adp.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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
	 * Reverses the encoding from onCreateTrackContextMenu: the group id names the action and the item id
	 * is the track index. An item id of -1 and unknown groups go to the superclass. The three
	 * sound groups go through the write-settings step first only when canWriteSettings reports
	 * that the app cannot change system settings yet.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		final int index = item.getItemId();
		AudioItem audioItem;
		if (index != -1) {
			switch (item.getGroupId()) {
				case 2:
					// When settings are writable the storage step runs now; otherwise
					// onActivityResult continues to it after the settings screen returns.
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 1:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						if (playlist != null) {
							// Share uses the same text as the now-playing line, falling back to
							// the color name when it is empty.
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to,
										ColorResolver.resolveName(this, colorIndex));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) startActivity(shareIntent);
					}
					break;
				case 6:
					if (playlist != null) {
						final AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							item2.stream.isLiveStream();
							// Showing the progress dialog starts the fetch inside onPrepareDialog.
							gettingTrackItem = item2;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// Only downloadable items that are not live streams are fetched; group
							// 11 asks for autoplay after the download and group 12 does not.
							// Without a bound cache service the request goes out as a DOWNLOAD
							// intent instead.
							if (item2.isDownloadable() && !item2.stream.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item2.url, false, true);
								} else {
									Intent download = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", item2.url);
									download.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", true);
									startService(download);
								}
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (item2.isDownloadable() && !item2.stream.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(item2.url, false, false);
								} else {
									Intent download = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									download.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", item2.url);
									download.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);
									startService(download);
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							audioCacheService.cancelDownload(item2.url);
						}
					}
					break;
				// Groups 14 and 15 both play the selected track.
				case 14:
					playTrackAt(index);
					break;
				case 15:
					playTrackAt(index);
					break;
				case 16:
					// Groups 16 and 17 pause or stop only when the service plays this playlist and
					// the row can be played; the menu item counts as handled either way.
					if (audioService == null || playlist == null) break;
					if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
						audioService.queueIndex = 0;
						audioService.setPlayOnLoad(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService == null || playlist == null) break;
					if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
						audioService.queueIndex = 0;
						audioService.setPlayOnLoad(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Rewind: on the playing playlist it seeks to 0 and clears the row's cached
					// progress; on any other playlist only the cached progress is cleared. The
					// list is redrawn when anything changed.
					if (audioService == null || playlist == null) break;
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
						changed = true;
						audioService.queueIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUrl(index), 0);
						}
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUrl(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adp = recyclerView.getAdapter();
						if (adp != null) adp.notifyDataSetChanged();
					}
					break;
				case 19:
					// Delete falls back to a DELETE intent when the cache service is not bound.
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(item2.url);
							} else {
								Intent delete = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delete.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", item2.url);
								startService(delete);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Cancels any running info fetch and drops its item; the services and receivers are released
	 * earlier, in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track-info state that onCreate reads back. The scroll offset is taken from the
	 * live dialog view only while the dialog is showing; otherwise no offset is written and
	 * onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressVisible);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * A toolbar color of -1 leaves the controls background alone; the play button color goes to
	 * applyThemeColors, where -1 means theme colors.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int playButtonColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonLayout != null) {
				buttonLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(playButtonColor);
	}

	/**
	 * Last toolbar swatch color, painted behind the music controls.
	 */
	private int toolbarColor;

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
	 * canWriteSettings, not the result code, decides: if access is now granted the pending request
	 * moves on to the storage permission, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Both parts must still be set; a cleared pair means the request was abandoned
				// meanwhile.
				if (pendingGroup != -1 && pendingId != -1) {
					requestStoragePermission(pendingGroup, pendingId);
				}
			} else {
				pendingGroup = -1;
				pendingId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound groups from requestStoragePermission; on a grant the
	 * pending track is set as that sound type. An empty result array, which the platform delivers
	 * when the request is interrupted, counts as a denial. The pending pair is cleared afterwards
	 * in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingGroup = -1;
		pendingId = -1;
	}

	/**
	 * Only for expandable playlists: if the manager's last status is EXPANDED the playlist is
	 * expanded again, if SAVED it is reloaded with a day's age limit, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus playlistStatus = Audio190690_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 86400000; // 24 hours
				startPlaylistExpand(maxAge);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Pairs with onStop: binds the audio service unless a bind is live or pending, binds the cache
	 * service, and registers the three receivers, each behind a null check so a repeated onStart
	 * does not register twice. updateSeekBar runs now and again once the audio service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("com.mivorio.dev640835.app634405.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
			// Binding alone does not call the service's onStartCommand, so playback starts only
			// through the startService calls elsewhere.
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev640835.app634405.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, ringtoneFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, playlistFilter);
		}

		updateSeekBar();
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache sync, unbinds both services,
	 * unregisters the receivers and drops cached views so onStart finds them again. The spinner is
	 * removed from the menu item.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// isSaving keeps a second save from being queued while one is still running.
		if (playlistExpandable && !Audio190690_PlaylistManager.isSaving(this)) savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind still pending is unbound too, since bindService has already registered
		// serviceConnection.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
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

		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Background pass over the playlist that brings cache entries in line with the files and the
	 * player. Downloaded marks are cleared when the device is offline or the file is gone; queued
	 * entries start downloading when Wi-Fi is available; playing or streaming marks become STOPPED
	 * on rows other than the service's current one; and the current row is marked STREAMING,
	 * PLAYING or PAUSED from the service. It returns whether anything changed, so the list is
	 * redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio190690 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
				if (cacheService != null) {
					boolean internetOK = NetworkChecker.isOnline();
					boolean wifiOK = NetworkChecker.isWifiAvailable();
					boolean playlistStopped;
					CacheItem item;
					CacheItem.CacheState state;
					if (activity.audioService != null) {
						// When the service plays another playlist, playlistStopped alone decides:
						// every playing or streaming mark is stopped and no row is marked as
						// current.
						playlistStopped = !activity.playlist.matches(activity.audioService.getPlaylist());
						AudioItem currentItem = playlistStopped ? AudioItem.empty() :
								activity.audioService.getCurrentItem();
						int trackCount = activity.playlist.size();
						for (int i = 0; i < trackCount; i++) {
							// Checked on each row so a cancel from onStop ends the pass early.
							if (isCancelled()) break;
							AudioItem item2 = activity.playlist.getItem(i);
							if (item2 != null) {
								String uri = item2.url;
								boolean isCurrent = item2.isSameAs(currentItem);
								if (cacheService.containsItem(uri)) {
									item = cacheService.getCacheItem(uri);
									if (item.downloaded) {
										// Being offline clears the downloaded mark, just as a null
										// or empty URL or a missing file does.
										if (!internetOK ||
												(uri == null || uri.length() == 0 ||
														!(new File(cacheService.getItemPath(uri))).exists())) {
											// item marked cached, but there is no file
											cacheService.setItemDownloaded(uri, false);
											changed = true;
										}
									}
									state = item.state;
									if (wifiOK && state == CacheItem.CacheState.QUEUED) {
										if (item2.isDownloadable() && !item2.stream.isLiveStream()) {
											cacheService.startDownload(item2.url, false, false);
										}
									} else {
										if ((state == CacheItem.CacheState.PLAYING ||
												state == CacheItem.CacheState.STREAMING) &&
												(playlistStopped || !isCurrent)) {
											cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
								if (!playlistStopped && isCurrent) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
											changed = true;
										} else {
											cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
											changed = true;
										}
									} else if (activity.audioService.isPaused()) {
										cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					} else {
						// Service not bound
						int trackCount = activity.playlist.size();
						// Without the service only the downloaded marks are checked.
						for (int i = 0; i < trackCount; i++) {
							if (isCancelled()) break;
							AudioItem item2 = activity.playlist.getItem(i);
							if (item2 != null) {
								String uri = item2.url;
								if (cacheService.containsItem(uri)) {
									if (cacheService.getCacheItem(uri).downloaded) {
										if (!internetOK ||
												(uri == null || uri.length() == 0 ||
														!(new File(cacheService.getItemPath(uri))).exists())) {
											// item marked cached, but there is no file
											cacheService.setItemDownloaded(uri, false);
											changed = true;
										}
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			// A cancelled task leaves the list alone.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Applies player broadcasts to the controls, but only while the service plays this screen's
	 * playlist; broadcasts about any other playlist are dropped. State changes map Preparing,
	 * Playing, Stopped and Paused to button, seek bar, title and blink updates and then redraw the
	 * list; position, now-playing text and error broadcasts update the bar or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlaylistPlaying()) {
				if ("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState audioState = null;
					if (stateName != null) {
						try {
							audioState = AudioService.PlaybackState.valueOf(stateName);
						} catch (IllegalArgumentException e) {
							audioState = null;
						}
					}
					// A missing or unknown state name ends handling without touching the views.
					if (audioState == null) return;
					switch (audioState) {
						case Preparing: {
							if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
							updatePlayPauseButtons(true);
							// The blinker may stop in its hidden phase, so the label is forced
							// visible.
							if (titleBlinker != null && timeCurrentView != null) {
								titleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						}
						case Playing: {
							// updateSeekBar reads the new duration and restarts progressUpdater.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (titleBlinker != null && timeCurrentView != null) {
								titleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							break;
						}
						case Stopped: {
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (titleBlinker != null && timeCurrentView != null) {
								titleBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
							// The no_track placeholder stays; any track title is blanked.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						}
						case Paused: {
							updatePlayPauseButtons(false);
							if (titleBlinker != null) titleBlinker.start();
							break;
						}
					}
					// Redrawn after every recognised state so the rows reflect the new playback
					// state.
					RecyclerView.Adapter adp = recyclerView.getAdapter();
					if (adp != null) adp.notifyDataSetChanged();
				} else if ("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev640835.app634405.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT");
					// Empty text shows the no_track placeholder; while stopped, a new title is
					// blanked unless the placeholder is already showing.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED".equals(action)) {
					// nothing to do
				} else if ("com.mivorio.dev640835.app634405.broadcast.ERROR".equals(action)) {
					String msg = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
					if (msg != null) {
						setTrackTitle(msg);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Adopts playlists the manager publishes through its static current-playlist slot. LOADED and
	 * EXPANDED both take that playlist, apply the saved modes, merge it into the service, refresh
	 * the list and indicators, and give it to the service when the service had no playlist or was
	 * on this screen's old one; LOADED also saves it and refreshes the seek bar and blink state.
	 * NOT_LOADED falls back to expanding from resources, and EXPANDED or an ERROR_EXPANDING status
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service against the old
				// playlist.
				boolean updateService = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist existingPlaylist = null;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				existingPlaylist = Audio190690_PlaylistManager.getCurrentPlaylist();
				if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					// Refreshes the bar and restarts blinking when the service is paused on this
					// playlist.
					updateSeekBar();
					if (audioService != null && isPlaylistPlaying() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) titleBlinker.start();
					}
				}
			} else if ("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = (audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist existingPlaylist = null;
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				existingPlaylist = Audio190690_PlaylistManager.getCurrentPlaylist();
				if (existingPlaylist != null) {
					playlist = existingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(getSavedShuffleMode());
					updateRepeatIndicator(getSavedRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				// Runs even when no playlist was published, so the spinner ends with every
				// EXPANDED broadcast.
				stopRefreshProgress();
			} else if ("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus;
					try {
						// An unknown status name is ignored.
						playlistStatus = PlaylistStatus.valueOf(status);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshProgress();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
}
