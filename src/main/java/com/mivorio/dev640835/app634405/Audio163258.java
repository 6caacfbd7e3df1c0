package com.mivorio.dev640835.app634405;

import android.Manifest;
import android.app.Dialog;
import android.app.IntentService;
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
import java.util.EnumSet;

/**
 * Acts as the click listener for the control buttons and as both listeners that PlaylistAdapter
 * calls, for row taps and for row context menus; refreshList builds the adapter with this instance
 * in both roles.
 */
public class Audio163258 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	/**
	 * Saved-state key under which lastBadHtml is kept across recreation; the text of the key only
	 * has to match between onSaveInstanceState and onCreate.
	 */
	private static final String LAST_TRACK_HTML = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYER_TYPE_STREAM = "com.mivorio.dev640835.app634405.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev640835.app634405.extra.TRACK_INDEX";
	public static final String LIST_INDEX = "listIndex";
	public static final String CURRENT_TRACK = "currentTrack";
	public static final String PLAYER_STATE = "playerState";
	/**
	 * Maximum playlist age passed to the manager on normal loads: 86,400,000 ms is 24 hours (24 ×
	 * 60 × 60 × 1000). onCreate passes 0 instead while the track info dialog is showing or being
	 * resumed, and onRestart passes this value.
	 */
	private static final long REFRESH_PLAYLIST_MILLISECS = 86400000L;
	private static final String STATUS_TEXT = "StatusText";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	/**
	 * With the default screen name this is Audio163258/playlist_634405_640835_163258, since
	 * substring(5) drops the first five characters. It is computed during construction, so the
	 * name returned by screenName() must be at least five characters long or substring throws.
	 */
	private final String PLAYLIST_STEM_NAME = screenName() + "/playlist_634405_640835_" + screenName().substring(5);
	private static final String PREFERENCES_NAME = "com.mivorio.dev640835.app634405.AudioActivity";
	private static final String AUDIO_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String AUDIO_REPEAT_MODE = "REPEAT_MODE";

	// Audio service actions and broadcasts
	private static final String AUDIO_ACTION_START = "com.mivorio.dev640835.app634405.audio.action.START";
	/**
	 * The five broadcast actions below are what AudioServiceReceiver listens for; onStart adds
	 * them all to one IntentFilter, and the receiver ignores each of them unless the service is
	 * playing this screen's playlist.
	 */
	private static final String STATE_CHANGED = "com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED = "com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED = "com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED";
	private static final String AUDIO_ERROR = "com.mivorio.dev640835.app634405.broadcast.ERROR";
	private static final String EXTRA_STATE = "com.mivorio.dev640835.app634405.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "com.mivorio.dev640835.app634405.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE";

	// Ringtone service broadcasts and extras
	private static final String RINGTONE_SET = "com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "com.mivorio.dev640835.app634405.SetRingtoneService.ERROR";
	/**
	 * Extras that startSetRingtone puts on the SetRingtoneService intent: the chosen AudioItem,
	 * the playlist folder, and the RingtoneManager type constant.
	 */
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_TYPE";

	// Playlist manager actions, broadcasts and extras
	private final String PLAYLIST_ACTION_LOAD = "com.mivorio.dev640835.app634405." + screenName() + ".PlaylistManager.action.LOAD";
	/**
	 * The manager actions and broadcasts embed screenName(), so with the default name the load
	 * action reads com.mivorio.dev640835.app634405.Audio163258.PlaylistManager.action.LOAD. The
	 * receiver registered in onStart therefore matches only broadcasts carrying this screen's
	 * name, while the extra keys below are the same for every screen.
	 */
	private final String PLAYLIST_ACTION_EXPAND = "com.mivorio.dev640835.app634405." + screenName() + ".PlaylistManager.action.EXPAND";
	private final String PLAYLIST_ACTION_SAVE = "com.mivorio.dev640835.app634405." + screenName() + ".PlaylistManager.action.SAVE";
	private final String PLAYLIST_LOADED = "com.mivorio.dev640835.app634405." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final String PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app634405." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final String PLAYLIST_SAVED = "com.mivorio.dev640835.app634405." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final String PLAYLIST_EXPANDED = "com.mivorio.dev640835.app634405." + screenName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final String PLAYLIST_ERROR = "com.mivorio.dev640835.app634405." + screenName() + ".PlaylistManager.broadcast.ERROR";
	/**
	 * FILENAME_EXTRA names the JSON file the manager loads, saves or writes after expanding; every
	 * request sent from this class uses KEEP_PLAYLIST_NAME for it.
	 */
	private static final String FILENAME_EXTRA = "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_EXTRA = "com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Set to true by expandPlaylist so the expand request itself asks for a save; the
	 * PLAYLIST_EXPANDED branch of the receiver does not call savePlaylist, unlike the
	 * PLAYLIST_LOADED branch.
	 */
	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_EXTRA = "com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS";

	// Audio cache actions and extras
	private static final String CACHE_START_DOWNLOAD = "com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD";
	/**
	 * Cache actions used only when cacheService is not bound: the context-menu handlers then start
	 * AudioCacheService with the track url in EXTRA_FROM_URI instead of calling the bound service
	 * directly.
	 */
	private static final String CACHE_DELETE_CACHED_FILE = "com.mivorio.dev640835.app634405.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.mivorio.dev640835.app634405.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.mivorio.dev640835.app634405.extra.AUTOPLAY";

	// Permission request codes for the ringtone types
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * Request codes passed to requestPermissions and returned to onRequestPermissionsResult; each
	 * maps to one RingtoneManager type there and in requestWritePermission. They share the numbers
	 * 1 to 3 with the context groups below, but the two sets are switched on in different places.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	// Context menu groups
	private static final int CONTEXT_RINGTONE = 1;
	/**
	 * Context-menu group ids: onContextItemSelected switches on the group to pick the action,
	 * while the item id of every entry carries the playlist index of the long-pressed row.
	 */
	private static final int CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_ALARM_SOUND = 3;
	private static final int CONTEXT_SHARE = 4;
	private static final int CONTEXT_TRACK_INFO = 6;
	private static final int CONTEXT_STREAM = 11;
	private static final int CONTEXT_PAUSE_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_PLAY = 14;
	private static final int CONTEXT_RESUME = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_RESET = 18;
	private static final int CONTEXT_REMOVE_FROM_CACHE = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it before
	 * resuming the ringtone flow.
	 */
	private static final int REQ_WRITE_SETTINGS = 50;

	/**
	 * Dialog ids for showDialog and removeDialog: TRACK_INFO_DIALOG shows the gathered info, and
	 * GET_TRACK_INFO is the progress dialog whose onPrepareDialog starts the fetch.
	 */
	protected static final int TRACK_INFO_DIALOG = 2;
	
	protected static final int GET_TRACK_INFO = 3;
	
	/**
	 * -1 means not yet resolved; onCreate replaces it with ColorResolver.resolveDefault, and both
	 * share paths pass it to ColorResolver.resolveName when their text comes out empty.
	 */
	int themeColor = -1;
	private static boolean firstRun = true;

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable asks
	 * it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Starting tint for the controls until applyThemeColor runs at the end of onCreate and again
	 * from onToolbarSwatchReady.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle; kept so it can be saved and restored, and compared with
	 * the no_track string when playback stops.
	 */
	private String statusText;

	/**
	 * With the default screen name these are Audio163258_playlist.json, the file the manager loads
	 * and saves, and Audio163258_cache.dat, the cache file chosen when the cache service connects.
	 */
	protected final String KEEP_PLAYLIST_NAME = screenName() + "_playlist.json";
	protected final String CACHE_NAME = screenName() + "_cache.dat";

	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set from the return value of bindService in onStart and again on connection; onStop unbinds
	 * only when it is true.
	 */
	private boolean cacheBound;
	/**
	 * The running sync task, kept so onStop can cancel it.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService cacheService;
	private PendingTask pendingTask;
	private PlayerType playerType = PlayerType.STREAM;	// Type of player to use for audio (used by audio service)
	private View trackInfoView;
	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind
	 * request already made; onStart and playTrack check them so bindService is not called twice,
	 * and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private AudioService audioService;
	private ImageButton pauseButton;
	private ImageButton playButton;

	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Cached view lookups; titleView is set to null in playTrack and onStop, so the next
	 * updateSeekBar looks it up again and re-reads the title from the service.
	 */
	private TextView titleView;

	private int lastRotation = -1;

	/**
	 * Created in onCreate; refreshList attaches the adapter and restores the scroll position
	 * through layoutManager.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	// Our current track list
	Playlist playlist;

	// The toast we display when a user clicks on a play button
	private Toast toast = null;

	/**
	 * True while the track info dialog should be visible; saved across recreation so that onCreate
	 * passes 0 as the load age and onPrepareDialog knows to fill the views.
	 */
	boolean showingTrackInfo;
	// The title to show in the track info dialog
	String trackInfoTitle;	
	String trackInfoArtist;
	String trackInfoAlbum;
	// The year to show in the track info dialog
	String trackInfoYear;	
	// The shoutcast info to show in the track info dialog
	String trackInfoShoutcast;	
	// The description to show in the track info dialog
	String trackInfoDescription;	
	// The vertical scroll position of the description
	int trackInfoScrollY;

	/**
	 * Track whose info is being fetched; non-null from the context-menu request until
	 * showTrackInfo, and saved as a Parcelable so the fetch restarts after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	// Last html we got for the track info
	volatile String lastBadHtml;

	/**
	 * -1 means no request is pending. pendingRequestCode holds one of the REQUEST_ constants and
	 * pendingRequestType holds the playlist position of the track; both survive the round trip
	 * through the permission dialog or the settings screen and are reset to -1 once the flow ends.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestType = -1;

	private boolean serviceBinding = false;
	/**
	 * When true, the next point where both the playlist and the service are available,
	 * onServiceConnected or refreshList, may start track 0 and then clears the flag; onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;

	/**
	 * Switches for the ringtone, notification and alarm context entries; the same flags are
	 * checked again when an entry is selected, and the ringtone entry also needs telephony.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	// Show the share item in the context menu
	private boolean shareAllowed = true;
	// Show the share menu button
	private boolean shareVisible = true;
	
	// Used for blinking the current time while a track is being loaded
	private boolean blinkVisible = false;
	
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from task
	 * callbacks such as showTrackInfo run on the UI thread.
	 */
	final Handler handler = new Handler();

	// When true this indicates that we need to expand the playlist 
	// before we can display a progress bar.  This flag indicates
	// that we need to show progress as soon as onCreateOptionsMenu() is called.
	private boolean progressPending;

	// When true this indicates that we need to setup the refresh action
	// in the action bar after the playlist is expanded.
	private boolean refreshNeeded;

	// This is the saved menu item we got for the refresh spinner
	private MenuItem refreshItem;
	/**
	 * True when the track arrays need the playlist manager, as Playlist.isExpandable decides; the
	 * list is then loaded, saved and expanded through the manager service, otherwise onCreate
	 * builds it directly from the resources.
	 */
	private boolean playlistExpandable;

	private boolean retainingInstance;

	/**
	 * Audio service connection: on connect it exchanges playlists with the service and refreshes
	 * the seek bar and indicators; on an unexpected disconnect it only clears serviceBound.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		
		// Called when the connection is made.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder; serviceRef.get() yields the service
			// instance that all later calls go through.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// updateSeekBar runs before the playlist exchange below, so here
			// isPlayingCurrentPlaylist compares against whatever playlist the service already had.
			updateSeekBar();
			
			// See if we need to turn off the blink effect...
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null)
					blinkController.stop();
			}
			
			// If the service already holds a non-empty playlist that matches ours, ours is
			// replaced by the service's instance so its current index and state show in the list;
			// otherwise ours is handed to the service. In both cases the queue index is reset to 0
			// and play-on-load is turned off.
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					// If the service's playlist is a different version of ours update the view
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.queueIndex = 0;
						audioService.setPlayOnLoad(false);					
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						// Refresh the view
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);							
					}
				} else {
					// Set our playlist to audio service. This makes it reset the contents of its queue as well.
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setPlayOnLoad(false);					
				}
				// If a refresh is pending, play track 0 now
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			// The indicators are redrawn from the stored preferences after the playlists have been
			// exchanged.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		//  Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}  
	};

	/**
	 * Cache service connection: once bound it switches the service to this screen's cache file and
	 * starts a CacheSyncTask; owner is set before execute because doInBackground reads the
	 * activity's playlist and services through it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Called when the connection is made.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Switching the file comes before the sync task, which queries the cache for each
			// track url.
			cacheService.switchCacheFile(CACHE_NAME);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.owner = Audio163258.this;
			cacheSyncTask.execute();
		}

		//  Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// On an unexpected disconnect only the flag and pendingTask are cleared; cacheService
			// itself is set to null in onStop.
			cacheBound = false;
			pendingTask = null;
		}  
	};

	// Controller for the blink effect
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the current-time label between visible and invisible; blinkVisible
			// holds the state to apply next, so two runs return the label to where it started.
			// Nothing happens while the label has not been looked up yet.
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

	// Used for progress bar controls
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			// Make sure the service is alive
			if (audioService != null) {
				// Update the seekbar with the current audio position
				if (seekBar != null) {
					// getCurrentPosition() returns -1 when there is no position; the time then shows
					// "0:00". The updater runs again every 1000 ms only while the service is
					// playing, so it ends by itself on pause or stop.
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					// If the audio service is still playing, keep running this update periodically
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000 /* Milliseconds */);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for a track: the title followed by the non-empty artist, album and
	 * year in parentheses, then the url if the item asks for it; without a title only the url is
	 * used. For title Song, artist Band and year 1999 with no album the text is Song (Band, 1999),
	 * which then goes into the listening_to string.
	 */
	private String buildTrackLabel(final AudioItem track) {
		String activeText = "";
		
		if (track != null) {
			String title = track.title;
			if ((title != null) && (title.length() > 0)) {
				activeText = title;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// The nested branches put commas only between parts that exist: artist and year
				// give (Band, 1999), album alone gives (Album), and year alone gives (1999).
				if (hasArtist || hasAlbum || hasYear) {
					activeText += " (";
					if (hasArtist) {
						activeText += artist;
						if (hasAlbum) {
							activeText += ", " + album;
						}
						if (hasYear) {
							activeText += ", " + year;
						}
					} else if (hasAlbum) {
						activeText += album;
						if (hasYear) {
							activeText += ", " + year;
						}
					} else if (hasYear) {
						activeText += year;
					}
					
					activeText += ")";
				}
				// The url is appended after a space only in the titled case; the untitled branch
				// uses the url as the whole text.
				if (track.shouldShowUrl()) {
					if (activeText.length() > 0)
						 activeText += " ";
					activeText += track.url;
				}
			} else {
				String url = track.url;
				if ((url != null) && (url.length() > 0)) {
					activeText = track.url;
				}
			}
		}
		// A null track, or one with neither title nor url, still yields the listening_to string,
		// formatted with an empty argument.
		return getString(R.string.listening_to, activeText);
	}

	/**
	 * Starts or finishes the ringtone flow for one track. The request code and position are stored
	 * first, because the answer comes back in onRequestPermissionsResult, which reads the position
	 * from pendingRequestType. If storage write permission is already granted the ringtone service
	 * starts at once and the pending pair is cleared.
	 */
	private void requestWritePermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		if (ContextCompat.checkSelfPermission(this,
			    Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
		        // When the system says a rationale is due, a confirm dialog explains the need
		        // first; OK sends the real request with the stored code, while Cancel, any other
		        // button or backing out clears the pending pair so a later result cannot act on
		        // it.
		        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					// Show an explanation to the user before requesting the permission again
		            showConfirmDialog(getString(R.string.file_save_permission_request), 
		            		new DialogInterface.OnClickListener() {

								@Override
								public final void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
							            ActivityCompat.requestPermissions(Audio163258.this,
							                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							                    pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingRequestType = -1;
										break;
									}
								}
		            				
		            		}, new DialogInterface.OnCancelListener() {

								@Override
								public final void onCancel(DialogInterface dialog) {
									pendingRequestCode = -1;
									pendingRequestType = -1;
								}
							});
		        } else {
		            // No explanation needed, we can request the permission.
		            ActivityCompat.requestPermissions(this,
		                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                    requestCode);
		        }
		    } else {
			    // Permission already held: the request code maps to its RingtoneManager type; an
			    // unknown code starts nothing but still clears the pending pair.
			    switch (requestCode) {
				case REQUEST_RINGTONE:
			    	startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);						
					break;
				case REQUEST_NOTIFICATION:
			    	startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);						
					break;
				case REQUEST_ALARM:
			    	startSetRingtone(position, RingtoneManager.TYPE_ALARM);						
					break;
				default:
					break;
			    }
			    pendingRequestCode = -1;
				pendingRequestType = -1;
		    }
	}

    /**
     * Use the Playlist Manager to load a playlist into the activity
     * @param maxLoadAgeMillisecs
     */
    private void loadPlaylist(long maxLoadAgeMillisecs) {
    	// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, both handled in
    	// PlaylistManagerReceiver; a not-loaded answer leads to expandPlaylist.
    	final Intent intent = 
    			new Intent(PLAYLIST_ACTION_LOAD, null, this, playlistManager());
    	intent.putExtra(FILENAME_EXTRA, KEEP_PLAYLIST_NAME);
    	// Max age is milliseconds since last load/update
    	intent.putExtra(MAX_AGE_EXTRA, maxLoadAgeMillisecs);
    	startService(intent);
	}

	// Fill the track info dialog fields from the track and its shoutcast info
	private void fillTrackInfo(final AudioItem track, final ShoutcastInfo info) {
		// Without shoutcast data, meaning null or the shared empty instance compared by reference,
		// the title is just the track title and the shoutcast section is empty. With data, the
		// title gets a blank line and the station name below it, and the shoutcast text has five
		// lines: online or offline status, current and unique listeners, peak, maximum and
		// bitrate.
		if ((info != null) && (info != ShoutcastInfo.empty())) {
			String sep = System.getProperty("line.separator");
			// Put the title on the first line
			if (info.getName().length() > 0) {
				// For a track titled Jazz and a station named Radio, the title is Jazz, two line
				// separators, then Radio; an empty station name leaves just Jazz.
				trackInfoTitle = track.title + sep + sep + info.getName();
			} else {
				trackInfoTitle = track.title;
			}
			// Put the shoutcast data in the next one
			trackInfoShoutcast = 
				(info.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
				getString(R.string.metadata_current_listeners, 
				Integer.valueOf(info.currentListeners), 
				Integer.valueOf(info.uniqueListeners)) + sep + 
				getString(R.string.metadata_peak_listeners, 
				Integer.valueOf(info.peakListeners)) + sep +
				getString(R.string.metadata_max_listeners, 
				Integer.valueOf(info.maxListeners)) + sep +
				getString(R.string.metadata_bitrate, 
				Integer.valueOf(info.bitrate));
		} else {
			trackInfoTitle = track.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked, so onPrepareDialog hides those three
		// sections; only the title, shoutcast and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";				    	
		trackInfoDescription = track.description;
	}

	/**
	 * Called by the fetch listeners and by onPrepareDialog. The task and pending item are cleared
	 * at once, before the post, so a state saved in a recreation no longer asks for a fetch; the
	 * dialog work is posted to the handler so it runs on the UI thread after the current callback
	 * returns.
	 */
	void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed, not only dismissed, so the next
					// GET_TRACK_INFO request passes through onCreateDialog and onPrepareDialog
					// again and starts a new fetch; the scroll position is reset so the new info
					// opens at its top.
					removeDialog(GET_TRACK_INFO);
					fillTrackInfo(track, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(track.url);
				}
			});
		}
	}

	/** This screen's name, which its files and its playlist manager's actions take. */
	protected String screenName() {
		// Every per-screen name derives from this value: the playlist and cache file names, the
		// stem name and the manager action strings. It is read during field initialization, so it
		// must return a constant that needs no instance state, at least five characters long
		// because PLAYLIST_STEM_NAME takes substring(5).
		return "Audio163258";
	}

	/** This screen's playlist manager, and the status and playlist that it hands over. */
	protected Class<? extends IntentService> playlistManager() {
		// Class started by loadPlaylist, expandPlaylist and savePlaylist; the methods below go to
		// its static members, so the manager and this activity share the current playlist through
		// that static slot rather than through intent extras.
		return Audio163258_PlaylistManager.class;
	}

	protected PlaylistStatus readManagerStatus() {
		return Audio163258_PlaylistManager.readStatus(this);
	}

	protected Playlist getManagerPlaylist() {
		return Audio163258_PlaylistManager.getCurrentPlaylist();
	}

	protected void setManagerPlaylist(Playlist playlist) {
		Audio163258_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/** This screen's track files, titles, descriptions and types. */
	protected int[] trackArrays() {
		// The order matters: callers read index 0 as track files, 1 as titles, 2 as descriptions
		// and 3 as track types, for example Playlist.isExpandable receives index 3 and then index
		// 0.
		return new int[] { R.array.Audio163258_track_files, R.array.Audio163258_track_titles,
				R.array.Audio163258_track_descriptions, R.array.Audio163258_track_types };
	}

	/** The track info fetch is over. */
	void clearTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** The track info opens at its top. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** The track info dialog is built anew, with its button, when it next shows. */
	void updateTrackInfoButtons() {
		removeDialog(TRACK_INFO_DIALOG);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL and unknown modes reset the shuffle drawable and use the secondary tint;
		// SHUFFLE keeps whatever drawable is shown and only switches to the primary tint.
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to both playlists, redraws the indicator, stores the mode name and
	 * toasts a non-empty message. Turning shuffle on reorders the local playlist; the service's
	 * playlist is reordered only when its content differs from ours or we have none. The name is
	 * written with commit, which writes synchronously, and getShuffleMode reads it back.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			
			// If we just turned on shuffle and the playlists are different, then
			// shuffle the service playlist
			if ((mode == Playlist.ShuffleMode.SHUFFLE) 
				&& (playlist != null ? !servicePlaylist.isSameContent(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString(AUDIO_PLAYLIST_MODE, mode.name());
				ed.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the secondary tint, ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in the primary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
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
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode: service first, then the local playlist, the indicator, the
	 * stored name under AUDIO_REPEAT_MODE, and a toast only for a non-empty message; the menu
	 * handlers pass null, so no toast appears from there.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor ed = preferences.edit();
			if (ed != null) {
				ed.putString(AUDIO_REPEAT_MODE, mode.name());
				ed.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	/**
	 * The same listener serves both buttons, so callers tell them apart by the which value; the
	 * cancel listener covers the back key and taps outside.
	 */
	private void showConfirmDialog(String msg, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
	    new android.support.v7.app.AlertDialog.Builder(this)
	    	.setMessage(msg)
	    	.setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
	}

	// Show the pause button while our playlist is playing, otherwise the play button
	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while playback runs on this screen's playlist; if the service plays a
		// different list this screen still offers Play.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the cached file for the url exists on disk
	private boolean isCachedFileOnDisk(String url) {
		// Also called from the background thread of CacheSyncTask; the field is copied into a
		// local once, so the null check and the getItemPath call use the same reference. A null or
		// empty url yields false without touching the cache.
		AudioCacheService cache = cacheService;
		return (cache != null) && (url != null) && (url.length() > 0)
				&& new File(cache.getItemPath(url)).exists();
	}

	private boolean isNewHtml(String html) {
		// Compares the track url with lastBadHtml: false for null and for the url stored there,
		// and then onPrepareDialog skips the metadata fetch and shows empty shoutcast info.
		return (html != null) && (!html.equals(lastBadHtml));
	}

	/**
	 * Used when canWriteSettings is false: after confirmation it opens the system write-settings
	 * screen for this package, and onActivityResult continues with requestWritePermission once
	 * writing is allowed. Cancel clears the pending pair.
	 */
	private void requestSettingsPermission(final int requestCode, final int position) {
		pendingRequestCode = requestCode;
		pendingRequestType = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
				    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				    intent.setData(Uri.parse("package:com.mivorio.dev640835.app634405"));
				    startActivityForResult(intent, REQ_WRITE_SETTINGS);
					break;
				default:
					pendingRequestCode = -1;
					pendingRequestType = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		});
	}

	// Transfer the current track of the service playlist to the new playlist and hand it to the service
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. When the service holds a list that
		// is not the same as our current one, it must match the new one, otherwise the method
		// returns and the service keeps its own list. In the matching case the service's current
		// track is carried over: its index is kept if it still points at the item being played,
		// else the item is looked up in the new list by identity and then by url.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.sameAs(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int resultIndex = servicePlaylist.getCurrentIndex();
					if ((resultIndex == -1) 
						|| (!AudioItem.isSameTrack(servicePlaylist.getItem(resultIndex), 
								audioService.getCurrentItem()))) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							resultIndex = newPlaylist.indexOf(track);
							if (resultIndex == -1) {
								resultIndex = newPlaylist.indexOfUrl(track.url);
							}
						} else {
							resultIndex = -1;
						}
					}
					// An index that stayed -1 or falls outside the new list leaves the new list's
					// own current index. The playback state is copied even when the lists are the
					// same, so the rows show the real state.
					if (newPlaylist.isValidIndex(resultIndex)) {
						newPlaylist.setCurrentIndex(resultIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// The new list replaces the service's list whenever the early return above was not
			// taken, including when the service had no list at all.
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Display a toast message popup
	 *
	 * @param msg message to display
	 */
	private void showToast(String msg) {
		// One Toast object is reused and its text replaced, so repeated calls update a single
		// popup; null or empty messages are ignored.
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * -1 asks for the theme's toolbar color: the toolbar_theme attribute is resolved and
	 * converted, and when that attribute is missing primaryColor keeps its previous value. The
	 * secondary tint starts equal to the primary and, when the attribute exists, is derived from
	 * the theme and the primary. Play, pause, previous, next and the texts get the primary tint;
	 * shuffle and repeat get the secondary one.
	 */
	private void applyThemeColor(int aColor) {
		if (aColor == -1) {
			int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				primaryColor = ThemeUtils.toColor(ThemeUtils.resolveValue(this, themeAttr));
			}
		} else {
			primaryColor = aColor;
		}
		secondaryColor = primaryColor;
		int themeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			secondaryColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveValue(this, themeAttr), primaryColor);
		}

		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        
		final TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		final TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(primaryColor);

		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		final TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(primaryColor);
	}

	// Start the service to set the input item as the ringtone
	private void startSetRingtone(int position, int type) {
		// Checks in this order: external storage mounted, a playlist, a valid track index, not a
		// live stream, and telephony when the type is TYPE_RINGTONE; the first failed check shows
		// a long toast and stops. Only when every check passes is SetRingtoneService started.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem track = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (track != null) {
					if (track.stream.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra(EXTRA_AUDIO_ITEM, track);
						intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
						intent.putExtra(EXTRA_RINGTONE_TYPE, type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	// Method to set the total time for a selected track
	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Choose and play the indexed track
	 *
	 * @param index index of the track to play
	 */
	private void playTrack(final int index) {
		// The index is set on our playlist and the track is taken from the adapter at the same
		// index, so both must reflect the same list; a missing track or an unbound service means
		// nothing is sent. Otherwise the service receives our playlist and a play intent carrying
		// the index.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter tracks = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem track = tracks != null ? tracks.getItemAt(index) : null;
		if ((track != null) && (audioService != null)) {
			// Set the Audio service with this track list so it can handle the play operation
			audioService.setPlaylist(playlist);
			audioService.queueIndex = 0;
			audioService.setPlayOnLoad(false);					

			// Create the new intent to issue the play command
			Intent newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			newIntent.putExtra(EXTRA_TRACK_INDEX, index);
			
			startService(newIntent);
			// Clearing titleView makes the next updateSeekBar look the view up again and re-read
			// the now-playing text. If the service is not bound yet, the play intent itself is
			// used to bind, and serviceBinding keeps onStart from binding a second time.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(newIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	//	Method to set the current time for a selected track
	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private String getRingtoneTypeName(int type) {
		String description;
		
		// Only the three RingtoneManager types used by this screen have names; any other value
		// throws IllegalArgumentException, so callers must pass one of them.
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			description = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			description = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			description = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return description;
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays. A PlaylistExpander with
	 * the stem file name, the stored shuffle and repeat modes and this class name as owner is
	 * built and placed in the manager's static slot before the intent is sent; the intent carries
	 * the four array ids, the file to save and the save flag. The answer arrives as
	 * PLAYLIST_EXPANDED or as an error broadcast.
	 */
	private void expandPlaylist() {
    	final Intent intent = 
    			new Intent(PLAYLIST_ACTION_EXPAND, null, getApplicationContext(), playlistManager());
    	final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	builder.fileName = PLAYLIST_STEM_NAME;
    	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = getRepeatMode();
    	builder.ownerName = getClass().getName();
        setManagerPlaylist(builder.build());

    	// Set the exact resource ids as extras
    	intent.putExtra(FILES_RES_ID_EXTRA, trackArrays()[0]);
    	intent.putExtra(TITLES_RES_ID_EXTRA, trackArrays()[1]);
    	intent.putExtra(DESCRIPTIONS_RES_ID_EXTRA, trackArrays()[2]);
    	intent.putExtra(TRACK_TYPES_RES_ID_EXTRA, trackArrays()[3]);
    	intent.putExtra(FILENAME_EXTRA, KEEP_PLAYLIST_NAME);
    	// After expanding we should always save the expanded playlist
    	intent.putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
    	startService(intent);
    	// Show the progress wheel until we are done
    	showRefreshProgress();
	}

	/**
	 * Set the track title
	 * @param trackTitle title
	 **/
	private void setTrackTitle(String trackTitle) {
		// statusText is stored even when the view is not found, so onSaveInstanceState still keeps
		// the latest text.
		statusText = trackTitle;
		
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(trackTitle);
	}

	/**
	 * Refresh the playlist view with the current track list
	 **/
	private void refreshList() {
		// The adapter is created once with this activity as tap and context listener; later calls
		// only swap its playlist. The scroll position saved by savePlaylistState is then restored
		// from the activity's own preferences, defaulting to row 0.
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				playlistView.setAdapter(new PlaylistAdapter(this, this, 
						this, playlist, R.layout.audio_list_row_audio163258));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			
			final SharedPreferences list = getPreferences(MODE_PRIVATE);
			if (list != null) {
				int oldIndex = list.getInt(LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(oldIndex);
			}

			// If there is a pending play we should start playing now
			if (refreshPending && (playlist != null) && (audioService != null)) {
				// A pending refresh plays track 0 only when the service is stopped, or paused on a
				// different playlist; a playing service, or one paused on a matching list, is left
				// alone. The flag is cleared either way.
				boolean sameService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameService)) {
		    		playTrack(0);
		    	}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF when nothing is stored; a stored string that
	 * is not an enum name makes valueOf throw. Since valueOf never returns null, the fallback to
	 * the playlist, the service or OFF applies only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString(AUDIO_REPEAT_MODE, 
					Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString(AUDIO_PLAYLIST_MODE, 
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	// Save specific parts of the playlist to preferences
    private void savePlaylistState() {
		// Writes to the activity's private preferences, a different store from the
		// PREFERENCES_NAME file that holds the modes. NO_POSITION, returned when no row is fully
		// visible, is stored as 0. The playback state and current index are added only when a
		// playlist exists, and nothing is saved before the layout manager exists.
		if (layoutManager != null) { 
			int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstPos == RecyclerView.NO_POSITION) {
				firstPos = 0;
			}
			SharedPreferences list = getPreferences(MODE_PRIVATE);
			if (list != null) {
				SharedPreferences.Editor ed = list.edit();
				if (ed != null) {
					// Save the scrolled position
					ed.putInt(LIST_INDEX, firstPos);
					if (playlist != null) {
						// Save the play state
						ed.putString(PLAYER_STATE, playlist.playbackState.name());
						// Save the current item index
						ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only when the service is known and its playlist matches ours; the seek bar,
		// previous and next, the pause and stop entries and every AudioServiceReceiver update
		// depend on it.
		return (audioService != null) && (playlist != null)
				&& (playlist.matches(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) writing system settings needs no runtime grant, so the check
		// passes there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		        ? Settings.System.canWrite(this)
		        : true;
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE,
		// as on a device without a phone radio, returns false and hides the ringtone entry.
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showRefreshProgress() {
		// Without a refresh item the spinner cannot be shown yet, so progressPending records the
		// request and onCreateOptionsMenu calls back here once the item exists. With the item, its
		// action view is replaced by an indeterminate progress layout.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		// A null action view restores the item's normal look; progressPending is cleared even
		// without an item, so a later menu creation does not start the spinner.
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	private void updateSeekBar() {
		// The seek bar is looked up on every call because onStop clears the field. It is enabled
		// only while the service plays our playlist; otherwise it is just disabled. With a current
		// track the maximum is the duration, in the same units as getCurrentPosition, and -1 from
		// either call shows 0:00.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enable the seekbar to be moved if we have a current selection
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				// If we have a current track, update the seekbar data
				if (audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
	     				seekBar.setProgress(currentPosition);
	    	    		setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
     					seekBar.setProgress(0);
	    	    		setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration != -1) {
						setTotalTime(TimeFormatter.format(totalDuration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Start our progress update callbacks
						seekBar.postDelayed(progressUpdater, 1000 /* Milliseconds */);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// Listen for when the user drags the slider
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						// Only user drags act: the service seeks only when it plays our playlist,
						// but the time label follows the drag either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}							
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
					
				});
				
				// Set the play/pause buttons to match the current playing state
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void savePlaylist() {
    	// Saves our playlist to KEEP_PLAYLIST_NAME; the PLAYLIST_SAVED answer causes no action in
    	// the receiver.
    	final Intent intent = 
    			new Intent(PLAYLIST_ACTION_SAVE, null, this, playlistManager());
    	intent.putExtra(FILENAME_EXTRA, KEEP_PLAYLIST_NAME);
    	// Set transient playlist in the Playlist Manager before we send the intent
    	setManagerPlaylist(playlist);
    	startService(intent);
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrack(index);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		// Each entry stores the row index as its item id, which onContextItemSelected reads back.
		// A null item gets a generic header and no track info entry, but still the other entries
		// its flags allow.
		if ((playlist != null) && (playlist.isValidIndex(itemIndex))) {
			final AudioItem track = playlist.getItem(itemIndex);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(CONTEXT_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    @Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean request = false;
		
		// Only the write-settings round trip is handled here. If writing settings is now allowed,
		// the stored request code and position resume the flow in requestWritePermission; if not,
		// the pending pair is cleared. super runs for every request code.
		if (requestCode == REQ_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				request = true;
			} else {
				pendingRequestCode = -1;
				pendingRequestType = -1;
			}
		}
		
		if (request) {
			if ((pendingRequestCode != -1) && (pendingRequestType != -1)) {
				requestWritePermission(pendingRequestCode, pendingRequestType);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Method called when a button in the main layout is clicked
	@Override
	public void onClick(View v) {
		Intent newIntent;
		
		if (v != null) {
			// Dispatches on the view id of the buttons wired in onCreate; a null view is ignored.
			switch (v.getId()) {
			case R.id.play:
				// Play hands our playlist to the service, replacing its own, then asks it to play
				// our current index, or 0 without a playlist; nothing happens before the service
				// is bound.
				if (audioService != null) {
					// Set audio service to our current playlist. This replaces any previous playlist.
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
	
					// Create the new intent to issue the play command
					newIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Add the track id extra to the new command
					newIntent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					newIntent.putExtra(PLAYER_TYPE_STREAM, 0);

					startService(newIntent);
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					// Send intent to pause the track
					newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// Send intent to stop the track
					newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
				break;
			case R.id.prev:
				// When the service plays our list, previous and next go to the service; otherwise
				// only our playlist's current index moves and the rows redraw, without starting
				// playback.
				if (isPlayingCurrentPlaylist()) {
			    	newIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			    	startService(newIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter tracks = playlistView.getAdapter();
					// Notify view of the change so it will re-display
					if (tracks != null)
						tracks.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					newIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(newIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter tracks = playlistView.getAdapter();
					// Notify view of the change so it will re-display
					if (tracks != null)
						tracks.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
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
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row index and the group id picks the action. The ringtone,
		// notification and alarm actions check canWriteSettings first and go through
		// requestSettingsPermission when it fails, otherwise straight to requestWritePermission.
		int itemIndex = item.getItemId();
		boolean result = itemIndex != -1;
		if (result) {
			switch (item.getGroupId()) {
			case CONTEXT_RINGTONE:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestWritePermission(REQUEST_RINGTONE, itemIndex);
					} else {
						requestSettingsPermission(REQUEST_RINGTONE, itemIndex);
					}
				}
				break;
			case CONTEXT_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestWritePermission(REQUEST_NOTIFICATION, itemIndex);
					} else {
						requestSettingsPermission(REQUEST_NOTIFICATION, itemIndex);
					}
				}
				break;
			case CONTEXT_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestWritePermission(REQUEST_ALARM, itemIndex);
					} else {
						requestSettingsPermission(REQUEST_ALARM, itemIndex);
					}
				}
				break;
			case CONTEXT_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					
					if (playlist != null) {
						final AudioItem track = playlist.getItem(itemIndex);
						if (track != null) {
							// The share text comes from buildTrackLabel; an empty result would be
							// replaced by the listening_to string formatted with the name
							// ColorResolver gives for themeColor.
							String activeText = buildTrackLabel(track);
							if (activeText.length() == 0) {
								activeText = getString(R.string.listening_to, ColorResolver.resolveName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, activeText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_TRACK_INFO:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null) {
						track.stream.isLiveStream();
						// Storing the track and showing GET_TRACK_INFO is all that happens here;
						// onPrepareDialog for that dialog starts the fetch suited to the track
						// type.
						pendingTrackItem = track;
						showDialog(GET_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_STREAM:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if ((track != null) && track.isDownloadable() && !track.stream.isLiveStream()) {
						// Stream and pause-download apply only to downloadable, non-live tracks
						// and differ in one flag: true for stream, false for pause, passed as the
						// third argument to a bound cache service or as EXTRA_AUTOPLAY when
						// AudioCacheService is started instead.
						if (cacheService != null) {
							cacheService.startDownload(track.url, false, true);
						} else {
							Intent intent = new Intent(CACHE_START_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, track.url);
							intent.putExtra(EXTRA_AUTOPLAY, true);
							startService(intent);							
						}
					}
				}
				break;
			case CONTEXT_PAUSE_DOWNLOAD:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if ((track != null) && track.isDownloadable() && !track.stream.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(track.url, false, false);
						} else {
							Intent intent = new Intent(CACHE_START_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, track.url);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);							
						}
					}
				}
				break;
			case CONTEXT_CANCEL_DOWNLOAD:
				// Cancelling a download needs a bound cache service; without one nothing happens.
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem track = playlist.getItem(itemIndex);
					if (track != null) {
						cacheService.cancelDownload(track.url);
					}
				}
				break;
			case CONTEXT_PLAY:
				playTrack(itemIndex);
				break;
			case CONTEXT_RESUME:
				playTrack(itemIndex);
				break;
			case CONTEXT_PAUSE:
				// Pause and stop act only when the service plays our list and the row is playable;
				// the queue index and play-on-load are reset before the intent is sent.
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.canPlay(itemIndex)) {
					audioService.queueIndex = 0;
					audioService.setPlayOnLoad(false);					
					Intent newIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
				break;
			case CONTEXT_STOP:
				if ((audioService != null) && (playlist != null)
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.canPlay(itemIndex)) {
					audioService.queueIndex = 0;
					audioService.setPlayOnLoad(false);					
					Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(newIntent);
				}
				break;
			case CONTEXT_RESET:
				if ((audioService != null) && (playlist != null)) {
					// Reset rewinds playback to 0 when the row belongs to the playing list and
					// records progress 0 in the cache; for other rows only the cache progress is
					// reset, which needs a bound cache. The rows redraw only after one of these
					// happened.
					boolean trackMatches = playlist.matches(audioService.getPlaylist())
							&& playlist.canPlay(itemIndex);
					boolean didReset = false;
					if (trackMatches) {
						audioService.queueIndex = 0;
						audioService.setPlayOnLoad(false);					
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
						}
						didReset = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUrl(itemIndex), 0);
						didReset = true;
					}
					if (didReset) {
						// Tell the view that the current item changed
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_REMOVE_FROM_CACHE:
				if (playlist != null) {
					AudioItem track = playlist.getItem(itemIndex);
					if (track != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(track.url);
						} else {
							Intent intent = new Intent(CACHE_DELETE_CACHED_FILE, null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, track.url);
							startService(intent);							
						}
					}
				}
				break;
			default:
				result = false;
				break;
			}
		}
		
		// Anything not handled, including an id of -1 or an unknown group, falls through to the
		// superclass.
		if (!result)
			result = super.onContextItemSelected(item);
		
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean resumeTrackInfo;

		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio163258_activity_title);

		// If the view stub is still in the layout, that means we have to inflate the music controls view
		ViewStub controlViewStub = (ViewStub) findViewById(R.id.music_controls);
		// The controls come from a ViewStub: it inflates music_controls, and View.NO_ID lets the
		// inflated root keep the id from its own layout. Once inflated the stub leaves the
		// hierarchy, so when the layout has no stub the lookup returns null and this step is
		// skipped.
		if (controlViewStub != null) {
			controlViewStub.setLayoutResource(R.layout.music_controls);
			controlViewStub.setInflatedId(View.NO_ID);
			if (controlViewStub.inflate() == null) {
				controlViewStub.setVisibility(View.GONE);
			}
		}
	
		// Each control button that is found is wired to onClick; missing buttons are skipped.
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
		
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must contain the recycler view, because setHasFixedSize is called on it
		// without a null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColor == -1)
			themeColor = ColorResolver.resolveDefault(this);
		
		// see if the activity is being restored
		if (savedInstanceState != null) {
			// resumeTrackInfo is true when a fetch was under way, with pendingTrackItem restored,
			// or when the dialog was showing; the saved texts are read back so the dialog can be
			// rebuilt from them.
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			// Get last bad html so we don't fetch the same page over and over
			lastBadHtml = savedInstanceState.getString(LAST_TRACK_HTML);
			// Get the track we were getting track info for, if any
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			resumeTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			// Get the track info data back before we show the track info again
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			// Get the scroll Y for the track info if it was showing
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			// Get the status text
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// A restored status text goes to the title view right away.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else {
			resumeTrackInfo = false;
		}
				
		refreshPending = false;

		// While the manager is already loading or expanding no new request is made and the result
		// is left to PlaylistManagerReceiver. Otherwise an expandable playlist is requested with
		// the 24-hour maximum age, or 0 while track info is showing or being resumed, and a plain
		// one is built from the resource arrays and shown at once.
		if (!EnumSet.of(PlaylistStatus.LOADING, PlaylistStatus.EXPANDING).contains(readManagerStatus())) {
			playlistExpandable = Playlist.isExpandable(this, trackArrays()[3], trackArrays()[0]);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !resumeTrackInfo ? REFRESH_PLAYLIST_MILLISECS : 0L);
			} else {
				// Create the playlist content from our values in its arrays.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = PLAYLIST_STEM_NAME;
				final Playlist.PlaylistExpander resourceExpander = expander.withResources(this, 
						trackArrays()[0], 
						trackArrays()[1], 
						trackArrays()[2], 
						trackArrays()[3]);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerName = getClass().getName();
				// Built here without the manager, so refreshList can show it immediately; the
				// service receives it when it connects.
				playlist = resourceExpander.build();
				// Update the view, but don't play until we get the queue
				refreshList();
			}
		} else {
			// If we are expanding from assets, save the fact that we need the refresh action
			if (savedInstanceState == null) {
				// On a fresh start while the manager is busy, the expandable flag is computed and
				// also marks the refresh action as needed; after recreation both come from the
				// saved state instead.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, trackArrays()[3], trackArrays()[0]);
			}
			// Show progress for expanding
			if ((readManagerStatus() == PlaylistStatus.EXPANDING)) {				
				// The spinner is requested only during expansion; before the menu exists
				// showRefreshProgress only sets progressPending.
				showRefreshProgress();
			}
		}
		
		// Set this activity to work with the volume buttons.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
		
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 asks applyThemeColor for the theme's toolbar color; onToolbarSwatchReady may later
		// tint again with the swatch text color.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case TRACK_INFO_DIALOG:
			// The inflated view is kept in trackInfoView because onPrepareDialog fills its
			// sections and onSaveInstanceState reads its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// OK and cancel both clear showingTrackInfo, so a recreation afterwards does not treat
			// the dialog as showing.
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).
		               setView(trackInfoView).
		               setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int whichButton) {
						showingTrackInfo = false;
		           	}
		       	}).
		       	setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}}
		       	).create();
			break;
		case GET_TRACK_INFO:
			// Cancelling the progress dialog cancels the running fetch with interruption and
			// removes the dialog so it is built anew next time; without a task nothing is cleared.
			final ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(GET_TRACK_INFO);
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
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is forced onto the action bar when visible, or removed otherwise.
		if (shareVisible) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// We have to remove items instead of suppressing them if we don't want them dimmed out
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for manager playlists. Holding it in refreshItem lets
		// showRefreshProgress swap in the spinner, and a progress request made before the menu
		// existed is applied here through progressPending.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // A running fetch is cancelled with interruption and the service reference dropped;
	    // unbinding happens in onStop.
	    if (trackInfoTask != null) {
	    	trackInfoTask.cancel(true);
	    	trackInfoTask = null;
	    }
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		
		switch (item.getItemId()) {
		// Respond to the action bar's Share button
		case R.id.share:
			// The text prefers the service: its now-playing text unless it equals no_track, plus
			// the url when the current item asks for it. Without a current service track the
			// playlist's current item is labelled through buildTrackLabel, and an empty result
			// falls back to the themeColor name.
			String activeText = "";
			if ((audioService != null) && (audioService.hasCurrentTrack())) {
				String title = audioService.getNowPlayingText();
				if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
					activeText = getString(R.string.listening_to, title);
				}
				
				AudioItem track = audioService.getCurrentItem();
				if ((track != null) && track.shouldShowUrl()) {
					if (activeText.length() > 0)
						 activeText += " ";
					activeText += track.url;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				activeText = buildTrackLabel(playlist.getCurrentItem());
			}
			if (activeText.length() == 0) {
				activeText = getString(R.string.listening_to, ColorResolver.resolveName(this, themeColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, activeText);
			startActivity(shareIntent);
			result = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				// Create the new intent to issue the stop command
				Intent newIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(newIntent);
			}
			result = true;
			break;
		case R.id.refresh:
			// The scroll position and current track are saved before expandPlaylist replaces the
			// list, so refreshList can scroll back afterwards.
			savePlaylistState();
			expandPlaylist();
			result = true;
			break;
		case R.id.shuffle_mode_on:
			// The shuffle items leave result false, so they also reach the superclass; the repeat
			// items claim the event only when a playlist exists.
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		default:
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// List state is saved on every pause so refreshList can restore the scroll position later.
		savePlaylistState();	
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case TRACK_INFO_DIALOG:
			// Runs before each display of the dialog. Each of the five sections shows only with
			// non-empty text, and an empty title falls back to track_has_no_title. The
			// description's scroll position is applied in a posted runnable so it runs after the
			// text has been laid out.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
	
				// Add the artist information if there is any
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				TextView bodyText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (bodyText != null) {
						bodyText.setText(trackInfoArtist);
						bodyText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (bodyText != null) bodyText.setVisibility(View.GONE);
				}

				// Add the album information if there is any
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				bodyText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (bodyText != null) {
						bodyText.setText(trackInfoAlbum);
						bodyText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (bodyText != null) bodyText.setVisibility(View.GONE);
				}

				// Add the year information if there is any
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				bodyText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (bodyText != null) {
						bodyText.setText(trackInfoYear);
						bodyText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (bodyText != null) bodyText.setVisibility(View.GONE);
				}

				// Add the shoutcast information if there is any
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				bodyText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (bodyText != null) {
						bodyText.setText(trackInfoShoutcast);
						bodyText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (bodyText != null) bodyText.setVisibility(View.GONE);
				}

				// Add the description information if there is any
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				bodyText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (bodyText != null) {
						bodyText.setText(trackInfoDescription);
						bodyText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (bodyText != null) bodyText.setVisibility(View.GONE);
				}
			}
			break;
		case GET_TRACK_INFO:
			// The fetch starts each time the progress dialog is prepared. Live streams fetch
			// shoutcast metadata unless their url equals lastBadHtml; other tracks read asset
			// details or url details. Each path ends in showTrackInfo, which removes this dialog.
			final AudioItem track = pendingTrackItem;
			if (track != null) {
				if (track.stream.isLiveStream()) {
					if (isNewHtml(track.url)) {
						pendingTrackItem = track;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new ShoutcastListener() {
							@Override
							public void onShoutcastInfoLoaded(ShoutcastInfo info) {
								showTrackInfo(track, info);
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{track.url});
					} else {
						showTrackInfo(track, ShoutcastInfo.empty());
					}
				} else {
					pendingTrackItem = track;
					final ShoutcastListener listener = new ShoutcastListener() {
						@Override
						public void onShoutcastInfoLoaded(ShoutcastInfo info) {
							showTrackInfo(track, info);
						}
					};
					// Allow asset items to provide details
					if (track.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
						try {
						    String url = track.url;
						    String folder = (playlist != null) ? playlist.folder : null;
						    // An asset path joins the playlist folder and the track url: folder
						    // music and url a.mp3 give music/a.mp3, while a null or empty folder
						    // leaves the url alone.
						    String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(track, ShoutcastInfo.empty());
									}
								});
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{track.url});
					}
				}
			} else if (handler != null) {
				// Handle the case where we don't have a track
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(GET_TRACK_INFO);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the stored mode before each display; an unknown repeat
		// mode checks OFF.
		final MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			final SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				// Show shuffle setting in menu as a check button
				MenuItem checkMode = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkMode != null)
					checkMode.setChecked(true);
			}
		}
		
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// Show repeat setting in menu as a check button
				int itemIdToCheck;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					itemIdToCheck = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemIdToCheck = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemIdToCheck = R.id.repeat_mode_all;
					break;
				default:
					itemIdToCheck = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkMode = subMenu.findItem(itemIdToCheck);
				if (checkMode != null)
					checkMode.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			// Each granted code starts the ringtone service for the stored position; an empty
			// grantResults, as on cancellation, or a denial does nothing. The pending pair is
			// cleared afterwards for every request code.
			case REQUEST_RINGTONE:
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION:
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM:
				if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					startSetRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestType = -1;		
	}

	// Method is called when the activity is stopped and being restarted 
	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager playlists refresh on restart: an EXPANDED status leads to a new expansion
		// and a SAVED status to a reload with the 24-hour age; other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.resume();
			
			PlaylistStatus status = readManagerStatus();
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(REFRESH_PLAYLIST_MILLISECS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle saveState) {
		// Everything onCreate reads back is written here: the pending track, lastBadHtml, the
		// dialog flag and texts, the menu flags and the status text. The scroll position is taken
		// from the live dialog view only while it is showing; otherwise none is saved and onCreate
		// falls back to 0.
		super.onSaveInstanceState(saveState);
		
		// Save the get track info object if there is one 
		if (pendingTrackItem != null)
			saveState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		// Save the bad html so we don't fetch it over and over
		saveState.putString(LAST_TRACK_HTML, lastBadHtml);
		
		saveState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// Save the current track info scroll position if it's showing
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				saveState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		// Save the track info data so if we get interrupted while showing the track info, 
		// we can still show the track info.
		saveState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		saveState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		saveState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		saveState.putString(TRACK_INFO_YEAR, trackInfoYear);
		saveState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		saveState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		
		saveState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		saveState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
		saveState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		saveState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);  

		// The audio service is only bound here, with AUDIO_ACTION_START as the intent action, and
		// BIND_AUTO_CREATE creates it if needed. serviceBinding stays true until onStop, which
		// keeps a second bind from being made while the first is pending.
		if (!serviceBound && !serviceBinding) {
			// Start the service if it was not started already, and bind it too.
		  	serviceBinding = true;
		  	
		  	final Intent newIntent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
			newIntent.putExtra(PLAYER_TYPE_STREAM, 0);
			bindService(newIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes the result of bindService, so a failed bind leaves it false and onStop
		// will not unbind.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register audio service receiver
		if (audioServiceReceiver == null) {
			// Each receiver is created and registered once per start; onStop unregisters it and
			// sets the field to null, so the next onStart registers a new one.
			IntentFilter filter = new IntentFilter(STATE_CHANGED);
			filter.addAction(NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(POSITION_CHANGED);
			filter.addAction(TRACK_CHANGED);
			filter.addAction(AUDIO_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
		    	registerReceiver(audioServiceReceiver, filter);
		    }
		}

		// Register ringtone receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET);
			filter.addAction(RINGTONE_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
		    	registerReceiver(ringtoneReceiver, filter);
		    }
		}

		// Register playlist manager receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
		    	registerReceiver(playlistReceiver, filter);
		    }
		}

		// Runs before the service connects as well; without the service the seek bar stays
		// disabled until onServiceConnected calls this again.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// If we are using playlist manager and we are not in the middle of saving or expanding the playlist, 
		// save it when we are not visible anymore.
		if ((playlistExpandable) 
			&& (!EnumSet.of(PlaylistStatus.SAVING, PlaylistStatus.EXPANDING).contains(readManagerStatus()))) { 
			// Saving is skipped while the manager is already saving or expanding, because the
			// expand request already asks for a save; playlists built from resources are not saved
			// here.
			savePlaylist();
		}
		
		// The sync task is cancelled before the cache is unbound; it checks isCancelled between
		// tracks, so it stops at the next one.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// When finishing, unbind from the service so everything can be cleaned up
		if (serviceBound || serviceBinding) {
		    unbindService(serviceConnection);
		    serviceBound = false;
		    serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		
		if (audioServiceReceiver != null) {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
		
		if (ringtoneReceiver != null) {
	    	unregisterReceiver(ringtoneReceiver);
	    	ringtoneReceiver = null;
	    }
		
		if (playlistReceiver != null) {
	    	unregisterReceiver(playlistReceiver);
	    	playlistReceiver = null;
	    }
		
		// Cached views are cleared so the next start looks them up again, and the spinner is
		// removed.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// -1 means no swatch color: the controls bar keeps its background, but the controls are
		// still tinted with the swatch text color.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
			if (bar != null) {
				bar.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(swatchTextColor);
	}

	// Method is called when the user leaves the application by clicking Home, Recent apps or 
	// receives a call etc
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Method to set the content view of the activity
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Method called by SetRingtone service broadcasts
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Nothing is done yet for the ringtone set or error broadcasts
			if (!RINGTONE_SET.equals(action)) {
				RINGTONE_ERROR.equals(action);
			}
		}
	}

	// Method called by PlaylistManager service broadcasts
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// samePlaylist is computed against the old playlist before it is replaced, and is true
			// when the service has no list or a matching one. The stored modes override whatever
			// the loaded list carries; then the service's current track is merged in, the view
			// refreshed, the list saved back and, when samePlaylist holds, handed to the service
			// again; samePlaylist also implies audioService is non-null.
			if (PLAYLIST_LOADED.equals(action)) {
				boolean samePlaylist = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Stash the current shuffle and repeat so we don't lose them
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Update current playlist
				Playlist localPlaylist = getManagerPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					// Set the repeat/shuffle properties to what they were before using our cached values
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// Merge in the current track so the updated playlist contains what was playing 
					mergeServicePlaylist(playlist);
					
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;					
					}
					
					updateSeekBar();

					// After the exchange, a service paused on our list stops the blinking time.
					if ((audioService != null) && isPlayingCurrentPlaylist()
							&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinkController != null)
							blinkController.stop();
					}
				}
			} else if (PLAYLIST_NOT_LOADED.equals(action)) {
				// Try to expand it
				expandPlaylist();				
			} else if (PLAYLIST_EXPANDED.equals(action)) {
				// See if the service is playing our current playlist or not
				boolean samePlaylist = (audioService != null)
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Stash the current shuffle and repeat so we don't lose them
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Update current playlist
				Playlist localPlaylist = getManagerPlaylist();
				if (localPlaylist != null) {
					playlist = localPlaylist;
					// Set the repeat/shuffle properties to what they were before using our cached values
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Merge in the current track so the updated playlist contains what was playing 
					mergeServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;					
					}
				}
				// The spinner is hidden after expansion whether or not a playlist arrived; unlike
				// a load, no save follows.
				hideRefreshProgress();
			} else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
				// Only errors during expansion are acted on, by hiding the spinner; a status
				// string that is not a PlaylistStatus name makes valueOf throw.
				String status = intent.getStringExtra(STATUS_EXTRA);
				if (status != null) {
					PlaylistStatus source = PlaylistStatus.valueOf(status);
					switch (source) {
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

	// Method called by audio cache service broadcasts
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// Method called by audio service broadcasts
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist, so
			// playback of another list leaves these controls untouched.
			if (isPlayingCurrentPlaylist()) {
				if (STATE_CHANGED.equals(action)) {
					String state = intent.getStringExtra(EXTRA_STATE);
					intent.getIntExtra(PLAYER_TYPE_STREAM, 0);
					// Preparing and Playing show Pause and start the blinking time; Stopped shows
					// Play, resets progress to 0:00 and also starts blinking; Paused shows Play
					// and stops the blink. Stopped blanks the title unless it already reads
					// no_track. The rows redraw after each state change.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Stopped:
						// Set default values for progress bar and time display
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if ((blinkController != null) && (currentTimeView != null)) {
							blinkController.start();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null)
							blinkController.stop();
						break;
					default:
						break;
					}
					
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					// Notify view of the change so it will re-display
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if (POSITION_CHANGED.equals(action)) {
					// Update the seekbar with the current audio position
					if (seekBar != null) {
						// The position from the broadcast, 0 when absent, drives both the bar and
						// the label.
						int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
					// An empty text becomes no_track; a non-empty text arriving while the service
					// is stopped is blanked when the title holds something other than no_track.
					String message = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					if ((message == null) || (message.length() == 0)) {
						message = getString(R.string.no_track);
					} else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
						message = "";
					}
					setTrackTitle(message);
				} else if (!TRACK_CHANGED.equals(action) && AUDIO_ERROR.equals(action)) {
					// Error messages replace the title; TRACK_CHANGED broadcasts cause no action
					// here.
					String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}		
	}

	// Synchronizes the cache states of the playlist items with the audio service
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
		/**
		 * Set by cacheConnection before execute; doInBackground reads the activity's fields
		 * through it from the background thread.
		 */
		Audio163258 owner;

		@Override
		protected final Boolean doInBackground(Object[] params) {
			boolean needsSync;
			// Runs off the UI thread and returns whether any cache entry was written, so
			// onPostExecute knows to redraw. Without a playlist or a bound cache it returns false
			// at once.
			final AudioCacheService cache = owner.cacheService;
			
			if ((owner.playlist != null) && (cache != null)) {
				boolean keepCachedMedia = CacheSettings.isKeepingCache();
				boolean autoDownloading = CacheSettings.isAutoDownloading();
				if (owner.audioService != null) {
					boolean samePlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// The service's current item is used only when the service plays our list;
					// otherwise each track is compared with AudioItem.empty().
					AudioItem currentItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
						
            		int trackCount = owner.playlist.size();
					needsSync = false;
            		for (int ix = 0; (ix < trackCount) && (!isCancelled()); ix++) {
						AudioItem track = owner.playlist.getItem(ix);
						if (track != null) {
							String url = track.url;								
							boolean isCurrent = track.isSameAs(currentItem);
							if (cache.containsItem(url)) {
								CacheItem cacheItem = cache.getCacheItem(url);
								// A downloaded flag is cleared unless media is kept and the file
								// exists: with keepCachedMedia false the flag is cleared even when
								// the file is on disk, with it true only a missing file clears it.
								if (cacheItem.downloaded && !(keepCachedMedia && owner.isCachedFileOnDisk(url))) {
									cache.setItemDownloaded(url, false);
									needsSync = true;
								}
								
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading when auto-download is on and the
								// track is downloadable and not live; otherwise a PLAYING or
								// STREAMING mark on a track that is not the service's current one
								// is reset to STOPPED.
								if (autoDownloading && (status == CacheItem.CacheState.QUEUED)) {
									if (track.isDownloadable() && (!track.stream.isLiveStream())) {
										cache.startDownload(track.url, false, false);
									}
								} else if (((status == CacheItem.CacheState.PLAYING)
											|| (status == CacheItem.CacheState.STREAMING))
											&& ((!samePlaylist) || (!isCurrent))) {
									cache.setItemStatus(url, CacheItem.CacheState.STOPPED);
									needsSync = true;
								}
							}

							// The current track of a matching service is marked STREAMING or
							// PLAYING while playing, PAUSED while paused, and left as is when
							// stopped; needsSync turns true on these marks even if the value was
							// already set.
							if (samePlaylist && isCurrent) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										cache.setItemStatus(url, CacheItem.CacheState.STREAMING);
										needsSync = true;
									} else {
										cache.setItemStatus(url, CacheItem.CacheState.PLAYING);
										needsSync = true;
									}
								} else if (owner.audioService.isPaused()) {
									cache.setItemStatus(url, CacheItem.CacheState.PAUSED);
									needsSync = true;
								}
							}
						}
					}
				} else {
            		// Without the audio service only the downloaded flags are checked, with the
            		// same rule as above.
            		int trackCount = owner.playlist.size();
					needsSync = false;
            		for (int ix = 0; (ix < trackCount) && (!isCancelled()); ix++) {
						AudioItem track = owner.playlist.getItem(ix);
						if (track != null) {
							String url = track.url;								
							if (cache.containsItem(url)
									&& cache.getCacheItem(url).downloaded
									&& !(keepCachedMedia && owner.isCachedFileOnDisk(url))) {
								cache.setItemDownloaded(url, false);
								needsSync = true;
							}
						}
					}
				}
			} else {
				needsSync = false;
			}
			
			return new Boolean(needsSync);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// The adapter redraws only when the task was not cancelled, something was written and
			// the list view still exists.
			if (!isCancelled() && result && (owner.playlistView != null)) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
