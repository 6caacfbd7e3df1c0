/*
 * Shows one fixed playlist of audio tracks with playback controls, and keeps it in step with a
 * bound AudioService that does the playing and an AudioCacheService that tracks downloaded copies.
 * The playlist is either built at once from resource arrays or requested from the
 * Audio190700_PlaylistManager service. That service hands the result back through its static
 * current playlist and a broadcast, which PlaylistManagerReceiver adopts. onStart binds both
 * services and registers the three broadcast receivers, and onStop undoes all of that, so service
 * and receiver fields are only live between those calls. Shuffle and repeat modes live in shared
 * preferences and are copied into both the activity's and the service's playlist. Track info goes
 * through two dialogs: a progress dialog with id 3 starts a background fetch, and a details dialog
 * with id 2 shows the fields it fills.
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
 * Serves as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so PlaylistAdapter routes taps and long presses on rows back into
 * onTrackClick and onCreateTrackContextMenu.
 */
public class Audio190700 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
				   PlaylistAdapter.OnTrackContextMenuListener
{
	/**
	 * Passed to ColorResolver.resolveName to build the fallback share text "listening to ..." when
	 * neither the service nor the playlist gives any text.
	 */
	int themeIndex = -1;

	/**
	 * Set by onToolbarSwatchReady when it is given a real swatch (not -1) and painted as the
	 * background of the music controls bar.
	 */
	private int swatchColor;

	private static boolean enabledFlag = true;

	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker =
			new MivorioActivity.ParentChecker();

	/**
	 * Taken from the binder in onServiceConnected and dropped in onDestroy; it stays null until
	 * the bind completes, which is why nearly every use checks it first.
	 */
	private AudioService audioService;
	/**
	 * Set from bindService's return value in onStart and again on connect; a false return leaves
	 * it false so the bind is retried on the next start.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	/**
	 * The three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop, so a non-null field means "currently registered".
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Started each time the cache service connects and cancelled in onStop, so at most one cleanup
	 * pass is tracked per started period.
	 */
	private CacheCleanupTask cacheCleanupTask;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated in onCreateDialog(2) and filled in onPrepareDialog(2); it is null until the details
	 * dialog has been created once.
	 */
	private View trackInfoView;
	/**
	 * Contents of the details dialog, written in onSaveInstanceState and read back in onCreate, so
	 * the open dialog shows the same data after the activity is recreated. An empty or null field
	 * hides its heading, divider and text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null from the context-menu choice until the fetch
	 * ends or is cancelled, and saved so a recreated activity resumes the fetch.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running fetch task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against an item's url by differsFromLastBadHtml; when they are equal, the Shoutcast
	 * fetch is skipped and an empty info is shown instead. It is volatile and survives recreation
	 * under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the details dialog is up; cleared by its OK button or by cancelling it, and saved
	 * so onCreate can choose the zero max age.
	 */
	boolean showingTrackInfo;

	/**
	 * The activity's playlist. After onServiceConnected it may be the very same object the service
	 * plays, so changes to it can reach the service directly.
	 */
	private Playlist playlist;

	private PendingTask pendingSession;

	/**
	 * Request code for the system write-settings screen. It differs from the permission request
	 * codes 1 to 3, which reuse the ringtone type numbers.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm, the context-menu group ids) and row
	 * position kept while a permission prompt or the settings screen is open; -1 in either means
	 * nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingPosition = -1;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created once by showToast and reused, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Placeholder colours; applyThemeColors overwrites both before any icon uses them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Last text given to setTrackTitle, saved across recreation so the title can be restored
	 * before the service reconnects.
	 */
	private String statusText;

	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
	 * bindService is called. Together they stop onStart or playTrackAt from binding twice while a
	 * connection is in flight, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * Feature switches for the context menu; a false switch means its entry is never added, and
	 * onContextItemSelected checks the same switch again before acting.
	 */
	private boolean ringtoneMenuEnabled = false;

	private boolean notificationMenuEnabled = false;

	private boolean alarmMenuEnabled = false;

	private boolean shareMenuEnabled = true;

	private boolean shareActionVisible = true;

	/**
	 * needRefresh decides whether the refresh menu item is kept. progressPending records a spinner
	 * request that came before the menu existed, so onCreateOptionsMenu can show it later.
	 */
	private boolean needRefresh;
	private boolean progressPending;
	private MenuItem refreshItem;
	private boolean playlistExpandable;

	private boolean blinkOn = false;

	/**
	 * When true, the next service connection or playlist refresh starts track 0; onCreate resets
	 * it to false.
	 */
	private boolean refreshPending;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Created on the main thread and used to post dialog changes from background-task callbacks
	 * back to it.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Runs on the main thread once AudioService is bound, and reconciles the activity's playlist
	 * with the service's.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a ServiceBinder whose serviceRef holds the service instance, which
			// lets the activity call the service directly instead of only sending intents.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// Until now updateSeekBar had no service and left the bar disabled; rerun it so it
			// picks up the current track, position and duration.
			updateSeekBar();
			// A service reconnected while paused should blink the elapsed time, just as a Paused
			// broadcast would.
			if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if(blinkController != null) {
					blinkController.start();
				}
			}
			// If the service already holds a non-empty playlist that matches ours, the activity
			// adopts the service's object so both share one current index. With no or an empty
			// service playlist, ours is handed over. A non-empty one that doesn't match is left as
			// it is. In both handover cases queueIndex 0 and setPlayOnLoad(false) keep the service
			// from starting on its own.
			if(playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				if(p != null && p.size() != 0) {
					if(playlist.matches(p)) {
						playlist = p;
						audioService.queueIndex = 0;
						audioService.setPlayOnLoad(false);
						// The adapter must point at the adopted object too, or rows would show the
						// old list's current track.
						PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null ) {
							adapter.setPlaylist(p);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					audioService.setPlayOnLoad(false);
				}
				// A start request that was recorded before the service existed is served now,
				// once, by playing the first track.
				if(refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			// The icons follow the stored preferences, not the service's own modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Only the flag is cleared; audioService keeps its last reference until onDestroy.
		@Override public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Binds the download cache; on connect it points the service at this activity's cache file and
	 * then runs a cleanup pass over the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName c, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// The cache file must be switched before the cleanup task starts, because the task
			// reads entries through the same service.
			cacheService.switchCacheFile("Audio190700_cache.dat");
			// The task reads the activity's playlist and services through this back reference, so
			// it is set before execute.
			cacheCleanupTask = new CacheCleanupTask();
			cacheCleanupTask.activity = Audio190700.this;
			cacheCleanupTask.execute();
		}

		@Override public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			// pendingSession is also dropped whenever the cache service goes away.
			pendingSession = null;
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible, so running it repeatedly
	 * makes the time blink; it is started on Paused and stopped on Preparing, Playing and Stopped.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override public void run()
		{
			if(currentTimeView != null) {
				if(blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Posted on the seek bar, so it runs on the main thread. It copies the service's position into
	 * the bar and the elapsed time, and reposts itself every 1000 ms only while the service
	 * reports playing, so the loop ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override public void run()
		{
			if(audioService != null) {
				if(seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none yet; the time then reads 0:00.
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio190700_activity_title);

		// The controls come from a ViewStub. setInflatedId(-1) asks the stub to leave the inflated
		// root with the id from its own layout, and if nothing is inflated the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if(v == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The fields may already be set, so each lookup happens only once; every button is
		// optional, and a layout without one just has no listener for it.
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if(b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.next);
		if(b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(b != null) {
			b.setOnClickListener(this);
		}
		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if(b != null) {
			b.setOnClickListener(this);
		}

		// The recycler view is required: there is no null check here, and later code calls
		// getAdapter on it directly.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// These locals remember whether the details dialog was open or a fetch was pending before
		// recreation, which decides the max age below.
		boolean isShowingTrackInfo = false;
		boolean getTrackInfoPending = false;
		// Restores the track info, the title and the menu-spinner state saved by
		// onSaveInstanceState.
		if(savedInstanceState != null) {
			isShowingTrackInfo = showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null) {
				getTrackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Shows the saved title at once, so it is visible before the service reconnects.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		refreshPending = false;
		// If the manager is still loading or expanding from an earlier instance, no second request
		// is sent; its broadcast will deliver the playlist to PlaylistManagerReceiver.
		boolean expanding = Audio190700_PlaylistManager.isLoadingOrExpanding(this);
		if(!expanding) {
			// An expandable playlist goes through the manager service, which answers with a
			// broadcast; otherwise it is built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio190700_track_types,
					R.array.Audio190700_track_files);
			if(playlistExpandable) {
				needRefresh = true;
				// 86,400,000 ms is 24 hours, sent to the manager as the maximum age for the saved
				// playlist file. When the details dialog was open or its fetch pending, 0 is sent
				// instead.
				long maxAge = 86400000L;
				if(isShowingTrackInfo || getTrackInfoPending) {
					maxAge = 0;
				}
				loadPlaylistWithMaxAge(maxAge);
			}
			else {
				// The local path builds the playlist synchronously with the stored shuffle and
				// repeat modes, and the class name as its owner.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.fileName = "Audio190700/playlist_634405_640835_190700";
				expander = expander.withResources(this, R.array.Audio190700_track_files,
						R.array.Audio190700_track_titles,
						R.array.Audio190700_track_descriptions,
						R.array.Audio190700_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// On a fresh start while the manager is busy, the expandable state is worked out here;
			// after recreation the saved values are kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio190700_track_types,
						R.array.Audio190700_track_files);
				needRefresh = playlistExpandable;
			}
			if(Audio190700_PlaylistManager.isExpanding(this)) {
				// The spinner only appears if the menu already exists; otherwise
				// showProgressIndicator records it in progressPending.
				showProgressIndicator();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

		Display d = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(d != null) {
			lastRotation = d.getRotation();
		}

		// -1 tells applyThemeColors to take the colour from the toolbar theme;
		// onToolbarSwatchReady calls it again with a resolved colour.
		applyThemeColors(-1);
	}

	/**
	 * Binds both services and registers all receivers; onStop reverses each step, so they stay
	 * paired across every start and stop.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested is set before bindService so that a second onStart, or playTrackAt, does
		// not bind again before the connection arrives.
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev640835.app634405.audio.action.START",
					null, this, AudioService.class);
			// The START action and player type 0 go with the bind intent; AUTO_CREATE creates the
			// service if it isn't running.
			intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound)
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Playback broadcasts: state, now-playing text, position, track change and errors, all
		// handled by AudioServiceReceiver.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev640835.app634405.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Results from SetRingtoneService; the receiver reads them without changing the screen.
		if(setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Load, save, expand and error results from the playlist manager, which drive how this
		// activity's playlist is replaced.
		if(playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// onStop nulled seekBar, so it is looked up again here and refilled if the service is
		// already bound.
		updateSeekBar();
	}

	/**
	 * Runs only after a stop, when the receivers were unregistered and any manager broadcast from
	 * that time was missed. A playlist the manager finished expanding is requested again, and a
	 * saved one is reloaded with the 24-hour max age.
	 */
	@Override protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio190700_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Stores the scroll position and current track on every pause, so refreshPlaylistView can
	 * scroll back to it.
	 */
	@Override protected void onPause()
	{
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;
	}

	@Override protected void onStop()
	{
		super.onStop();

		// The current playlist is only handed to the manager for saving when the manager is not
		// already saving or expanding.
		if(playlistExpandable) {
			if(!Audio190700_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistState();
			}
		}

		// The cleanup task is cancelled before the cache service is unbound below, since it works
		// through that service.
		if(cacheCleanupTask != null) {
			cacheCleanupTask.cancel(true);
			cacheCleanupTask = null;
		}

		// Unbinds even when only a bind was requested, so a connection still in flight is not left
		// behind.
		if(serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheService = null;
		}

		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing the cached views makes updateSeekBar and setTrackTitle look them up again, and
		// makes updateSeekBar refresh the title from the service.
		trackTitleView = null;
		seekBar = null;

		// Removes any spinner and clears progressPending, since no expansion result can arrive
		// while stopped.
		hideProgressIndicator();
	}

	@Override protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		// -1 means no swatch was found; the bar keeps its background, but the toolbar colour still
		// goes to applyThemeColors.
		if(swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout l = (LinearLayout)findViewById(R.id.music_controls);
			if(l != null) {
				l.setBackgroundColor(this.swatchColor);
			}
		}
		applyThemeColors(toolbarColor);
	}

	/**
	 * Reachability of the parent screen is decided by the shared static checker under the
	 * "material" key.
	 */
	@Override protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Keeps the share item as an always-visible action with its own icon, or removes it. The
	 * refresh item is kept only when needRefresh, and its reference is saved so the spinner can be
	 * swapped into it.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareActionVisible) {
			MenuItem mi = menu.findItem(R.id.share);
			if(mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if(needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is shown now that refreshItem is known.
			if(progressPending) {
				showProgressIndicator();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Saves the track-info state, the title and the menu flags that onCreate reads back.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only a non-null pending item is written; onCreate treats a missing entry as no fetch in
		// progress.
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown. Otherwise the key
		// is left out and onCreate's default of 0 applies.
		if(showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if(v != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears it
	 * again.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Ticks the submenu entries that match the stored shuffle and repeat modes every time the menu
	 * is about to show.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
			SubMenu sub = shuffleItem.getSubMenu();
			if(sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem mi = sub.findItem(id);
				if(mi != null) {
					mi.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
			SubMenu sub = repeatItem.getSubMenu();
			if(sub != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				// Any mode other than the three known ones ticks "off".
				switch(repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem mi = sub.findItem(id);
				if(mi != null) {
					mi.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch(item.getItemId()) {
			// Share text comes from the service's now-playing text when it has a current track,
			// unless that text is empty or equals the "no track" string. The item's url is
			// appended after a space when the item asks for it. Without a service track it comes
			// from the playlist's current item, and the last fallback uses the themed name.
			case R.id.share: {
				String nowPlaying = "";
				if(audioService != null && audioService.hasCurrentTrack()) {
					String s = audioService.getNowPlayingText();
					// For example, now-playing text "Song A" becomes the listening_to string
					// filled with "Song A", followed by " " and the url if shouldShowUrl is true.
					if(s != null && s.length() > 0 &&
							!s.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, s);
					}
					AudioItem i = audioService.getCurrentItem();
					if(i != null && i.shouldShowUrl()) {
						if(nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += i.url;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if(nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							ColorResolver.resolveName(this, themeIndex));
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(i);
				handled = true;
			}
			break;

			// Stop goes through startService with the service's own stop action, so the service
			// handles it as a command even after this screen unbinds.
			case R.id.stop: {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			}
			break;

			// The position is saved first, so the list can scroll back to it once the expanded
			// playlist arrives.
			case R.id.refresh: {
				savePlaylistPosition();
				expandPlaylist();
				handled = true;
			}
			break;

			// The shuffle entries leave handled false, so these items still go on to
			// super.onOptionsItemSelected after the mode is stored.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

			// Repeat entries are acted on only once a playlist exists; otherwise the item falls
			// through to super.
			case R.id.repeat_mode_off: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			// This entry only ever shows the "no current track" message.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;
		}

		if(handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode) {
			// After the system write-settings screen, a granted permission resumes the stored
			// ringtone request; a refusal clears it.
			case REQUEST_WRITE_SETTINGS: {
				if(canWriteSettings()) {
					if(pendingType != -1 && pendingPosition != -1) {
						handleSetRingtoneRequest(pendingType, pendingPosition);
					}
				}
				else {
					pendingType = pendingPosition = -1;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Fills the dialogs just before they show. For id 2 the fields are copied into the views; for
	 * id 3 the fetch that will close it is started.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView tv;

				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(tv != null) {
					// An empty title shows a placeholder, while every other section is hidden
					// entirely when its text is empty.
					if(trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					}
					else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied in a posted runnable, so it runs
						// after the dialog has laid out its text and the scroll range is known.
						final ScrollView scrollview =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollview != null) {
							scrollview.post(new Runnable()
							{
								@Override public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		}
		else if(id == 3) {
			// Live streams get Shoutcast station data, unless their url equals lastBadHtml, in
			// which case an empty info is shown at once. Other items get tags read either from an
			// asset file or from their url.
			if(this.pendingTrackItem != null) {
				final AudioItem item = this.pendingTrackItem;
				if(item.stream.isLiveStream()) {
					if(this.differsFromLastBadHtml(item.url)) {
						this.pendingTrackItem = item;
						ShoutcastListener resultListener =
								new ShoutcastListener()
						{
							@Override public void onShoutcastInfoLoaded(ShoutcastInfo shoutcastInfo)
							{
								// Live-stream results go through showTrackInfo, which posts the
								// dialog switch to the main thread.
								showTrackInfo(item, shoutcastInfo);
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(resultListener);
						this.trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{item.url});
					}
					else {
						this.showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else {
					this.pendingTrackItem = item;
					TrackInfoListener listener = new TrackInfoListener()
					{
						@Override public void onTrackInfoLoaded(TrackInfo tags)
						{
							// On tag results the fetch state is cleared, the progress dialog
							// removed and the details dialog filled and shown. A tag title of
							// length 0 falls back to the item's title.
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							trackInfoTitle = (tags.title.length() > 0) ? tags.title : item.title;
							trackInfoAlbum = tags.album;
							trackInfoArtist = tags.artist;
							trackInfoYear = tags.year;
							// An empty Shoutcast text hides that section for ordinary tracks.
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if(item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						this.trackInfoTask = assetTask;
						try {
							String s = item.url;
							// Asset urls are relative to the playlist folder when there is one;
							// folder "music" and url "a.mp3" open "music/a.mp3".
							String dir = (this.playlist != null) ? this.playlist.folder : null;
							if(dir != null && !"".equals(dir)) {
								s = dir + "/" + s;
							}
							assetTask.execute(new AssetFileDescriptor[]{
									this.getAssets().openFd(s)});
						}
						catch(IOException e) {
							// If the asset can't be opened, the fetch state is cleared and a
							// posted runnable removes the progress dialog and shows the basic info
							// without station data.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingTrackItem = null;
							if(this.handler != null) {
								this.handler.post(new Runnable()
								{
									@Override public void run()
									{
										Audio190700.this.removeDialog(3);
										Audio190700.this.showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else {
						UrlInfoTask urlTask = new UrlInfoTask(listener);
						this.trackInfoTask = urlTask;
						urlTask.execute(new String[]{item.url});
					}
				}
			}
			else {
				// Without a pending item there is nothing to fetch; the removal is posted so it
				// runs after this prepare call has returned.
				if(this.handler != null) {
					this.handler.post(new Runnable()
					{
						@Override public void run()
						{
							Audio190700.this.removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override public void onTrackClick(int position)
	{
		// Negative positions, such as a row that has no adapter position, are ignored.
		if(position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * The group id picks the action and the item id carries the row position;
	 * onContextItemSelected reads both back. Group 6 is track info, 1 ringtone, 2 notification
	 * sound, 3 alarm sound and 4 share.
	 */
	@Override public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, so devices without a phone never see it.
			if(ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override public void onClick(View v)
	{
		if(v != null) {
			int id = v.getId();
			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or 0 when there is no playlist.
			if(id == R.id.play) {
				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.queueIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop) {
				if(audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev) {
				// When the service is playing this playlist, previous goes to the service.
				// Otherwise only the local selection moves and the list is redrawn, without
				// starting playback.
				if(isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next) {
				if(isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes and shows a message saying
				// which is now on.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing
				// a message at each step.
				switch(repeatMode) {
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
			}
		}
	}

	/**
	 * The item id is the row position set in onCreateTrackContextMenu, and the group id picks the
	 * action. Every known group reports the item as handled even when its guard skips the work.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int position = item.getItemId();
		if(position != -1) {
			switch(item.getGroupId()) {
				case 1: {
					// Changing system sounds first needs WRITE_SETTINGS on Android 6 and later;
					// without it the settings screen is offered, and onActivityResult resumes the
					// request.
					if(ringtoneMenuEnabled) {
						if(canWriteSettings()) {
							handleSetRingtoneRequest(1, position);
						}
						else {
							handleWriteSettingsRequest(1, position);
						}
					}
					handled = true;
				}
				break;

				case 2: {
					if(notificationMenuEnabled) {
						if(canWriteSettings()) {
							handleSetRingtoneRequest(2, position);
						}
						else {
							handleWriteSettingsRequest(2, position);
						}
					}
					handled = true;
				}
				break;

				case 3: {
					if(alarmMenuEnabled) {
						if(canWriteSettings()) {
							handleSetRingtoneRequest(3, position);
						}
						else {
							handleWriteSettingsRequest(3, position);
						}
					}
					handled = true;
				}
				break;

				// Shares the selected row's text rather than the playing track's; a missing item
				// or playlist shows an error toast and nothing is sent.
				case 4: {
					if(shareMenuEnabled) {
						Intent i = null;
						if(playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null) {
								String nowPlaying = buildNowPlayingText(audioItem);
								if(nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											ColorResolver.resolveName(this, themeIndex));
								}
								i = new Intent(Intent.ACTION_SEND);
								i.setType("text/plain");
								i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(i != null) {
							startActivity(i);
						}
					}
					handled = true;
				}
				break;

				case 6: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							audioItem.stream.isLiveStream();
							// The item is stored before showDialog(3), because onPrepareDialog(3)
							// reads it to start the fetch.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					handled = true;
				}
				break;

				// Groups 11 and 12 queue a download of a non-live, downloadable track, with and
				// without autoplay. A bound cache service is called directly; otherwise the
				// request goes as an intent that starts the service.
				case 11: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							if(audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
								if(cacheService != null) {
									cacheService.startDownload(audioItem.url, false, true);
								}
								else {
									Intent intent = new Intent(
											"com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI",
											audioItem.url);
									intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY",
											true);
									startService(intent);
								}
							}
						}
					}
					handled = true;
				}
				break;

				case 12: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							if(audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
								if(cacheService != null) {
									cacheService.startDownload(audioItem.url, false, false);
								}
								else {
									Intent intent = new Intent(
											"com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI",
											audioItem.url);
									intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
					}
					handled = true;
				}
				break;

				// Cancelling needs a bound cache service; there is no intent fallback for this
				// one.
				case 13: {
					if(playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					handled = true;
				}
				break;

				case 14: {
					playTrackAt(position);
					handled = true;
				}
				break;

				case 15: {
					playTrackAt(position);
					handled = true;
				}
				break;

				// Pause (16) and stop (17) act only when the service is playing this playlist and
				// the row is playable; both also reset queueIndex and play-on-load first.
				case 16: {
					if(audioService != null && playlist != null) {
						if(playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position)) {
							audioService.queueIndex = 0;
							audioService.setPlayOnLoad(false);
							Intent intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
				}
				break;

				case 17: {
					if(audioService != null && playlist != null) {
						if(playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position)) {
							audioService.queueIndex = 0;
							audioService.setPlayOnLoad(false);
							Intent intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
					}
					handled = true;
				}
				break;

				// Rewind seeks the service to 0 when it plays this playlist, and resets the saved
				// progress for the row. For another playlist only the saved progress is reset, and
				// only when the cache service is bound. The list is redrawn only if something
				// changed.
				case 18: {
					if(audioService != null && playlist != null) {
						boolean update = false;
						if(playlist.matches(audioService.getPlaylist()) && playlist.canPlay(position)) {
							audioService.queueIndex = 0;
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);
							update = true;
							if(cacheService != null) {
								cacheService.setItemProgress(playlist.getUrl(position), 0);
							}
						}
						else if(cacheService != null) {
							cacheService.setItemProgress(playlist.getUrl(position), 0);
							update = true;
						}
						if(update) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
				}
				break;

				// Deleting a cached file also falls back to an intent when the cache service is
				// not bound.
				case 19: {
					if(playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null) {
							if(cacheService != null) {
								cacheService.deleteCachedFile(audioItem.url);
							}
							else {
								Intent intent = new Intent(
										"com.mivorio.dev640835.app634405.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI",
										audioItem.url);
								startService(intent);
							}
						}
					}
					handled = true;
				}
				break;
			}
		}
		if(handled) {
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Cancels a running fetch and drops the service reference; the bind itself was already
	 * released in onStop.
	 */
	@Override protected void onDestroy()
	{
		super.onDestroy();

		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}

	/**
	 * Creates dialog 2 (details) and dialog 3 (progress); removeDialog on either forces a fresh
	 * creation the next time it is shown.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog d = null;
		switch(id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				d = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Both OK and cancel clear showingTrackInfo, so a recreated
								// activity won't reopen the dialog.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
				break;

			case 3: {
				ProgressDialog pd = new ProgressDialog(this);
				d = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next showDialog(3) builds it anew and onPrepareDialog starts a fresh
					// fetch. Without a running task, cancelling only dismisses it.
					public void onCancel(DialogInterface arg0)
					{
						if(Audio190700.this.trackInfoTask != null) {
							Audio190700.this.trackInfoTask.cancel(true);
							Audio190700.this.trackInfoTask = null;
							Audio190700.this.pendingTrackItem = null;
							Audio190700.this.removeDialog(3);
						}
					}
				});
			}
				break;

			default: {
				d = super.onCreateDialog(id);
			}
		}
		return d;
	}

	/**
	 * The request code is the ringtone type (1 to 3) passed by handleSetRingtoneRequest, mapped
	 * here to the RingtoneManager type. Pending state is cleared whatever the outcome.
	 */
	@Override public void onRequestPermissionsResult(int requestCode,
	                                                 String[] permissions, int[] grantResults)
	{
		switch(requestCode) {
			case 1: {
				if(grantResults.length > 0 &&
				   grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 2: {
				if(grantResults.length > 0 &&
				   grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case 3: {
				if(grantResults.length > 0 &&
				   grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingType = -1;
		pendingPosition = -1;
	}

	private boolean differsFromLastBadHtml(String url)
	{
		// A null url counts as not different, so no Shoutcast fetch is started for it.
		return url != null && !url.equals(this.lastBadHtml);
	}

	/**
	 * Asks the manager to load the saved playlist file no older than ageMillis; the answer arrives
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistWithMaxAge(long ageMillis)
	{
		Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190700" +
				".PlaylistManager.action.LOAD", null, this, Audio190700_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME",
				"Audio190700_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS",
				ageMillis);
		startService(intent);
	}

	/**
	 * True when the service's playlist matches the activity's, whether or not audio is actually
	 * playing; it decides whether controls and broadcasts apply to this screen.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		if(audioService != null && playlist != null) {
			if(playlist.matches(audioService.getPlaylist())) {
				return true;
			}
		}
		return false;
	}

	private boolean canWriteSettings()
	{
		boolean b;
		// System settings became a separate permission in Android 6 (API 23); earlier versions
		// always allow writing them.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			b = Settings.System.canWrite(this);
		}
		else {
			b = true;
		}
		return b;
	}

	private boolean hasTelephony()
	{
		final TelephonyManager telephony =
				(TelephonyManager)Audio190700.this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE marks a
		// device without a phone.
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Needs external storage write permission. With permission, the sound is set at once and the
	 * pending state cleared. Without it, the request goes to the system, after a rationale dialog
	 * when the system asks for one, and onRequestPermissionsResult finishes it using the stored
	 * position.
	 */
	private void handleSetRingtoneRequest(final int type, final int position)
	{
		pendingType = type;
		pendingPosition = position;
		boolean granted = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		if(!granted) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showChoiceDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override public void onClick(DialogInterface dialog, int which)
							{
								switch(which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Audio190700.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
									}
									break;

									default: {
										pendingType = pendingPosition = -1;
									}
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override public void onCancel(DialogInterface dialogInterface)
							{
								pendingType = pendingPosition = -1;
							}
						});
			}
			else {
				ActivityCompat.requestPermissions(
						this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			switch(type) {
				case 1: {
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;

				case 2: {
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

				case 3: {
					setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			pendingType = pendingPosition = -1;
		}
	}

	/**
	 * Offers the system screen where the user grants this app permission to write system settings;
	 * declining or cancelling clears the pending request.
	 */
	private void handleWriteSettingsRequest(int type, int position)
	{
		pendingType = type;
		pendingPosition = position;
		showChoiceDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override public void onClick(DialogInterface dialog, int which)
					{
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The "package:" uri opens the screen for this app only, and the
								// result comes back under REQUEST_WRITE_SETTINGS.
								intent.setData(Uri.parse(
										"package:com.mivorio.dev640835.app634405"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
							}
							break;

							default: {
								pendingType = pendingPosition = -1;
							}
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialogInterface)
					{
						pendingType = pendingPosition = -1;
					}
				});
	}

	/**
	 * Builds "title (artist, album, year)" using only the non-empty parts, plus the url after a
	 * space when the item asks for it. An item without a title yields its url alone. The result is
	 * always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artists = item.artist;
				String album = item.album;
				String genre = item.year;
				boolean haveArtists = artists != null && artists.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;
				nowPlaying = title;
				// For example, title "Rain" with empty artist, album "Blue" and year "1999" gives
				// "Rain (Blue, 1999)"; with all three empty, no parentheses are added.
				if(haveArtists || haveAlbum || haveGenre) {
					nowPlaying += " (";
					if(haveArtists) {
						nowPlaying += artists;
						if(haveAlbum) {
							nowPlaying += ", " + album;
						}
						if(haveGenre) {
							nowPlaying += ", " + genre;
						}
					}
					else if(haveAlbum) {
						nowPlaying += album;
						if(haveGenre) {
							nowPlaying += ", " + genre;
						}
					}
					else if(haveGenre) {
						nowPlaying += genre;
					}
					nowPlaying += ")";
				}
				if(item.shouldShowUrl()) {
					if(nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.url;
				}
			}
			else {
				String uri = item.url;
				if(uri != null && uri.length() > 0) {
					nowPlaying = item.url;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Gives the display name used in the storage and live-stream error messages; any type other
	 * than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;
		if(type == RingtoneManager.TYPE_RINGTONE) {
			name = getString(R.string.ringtone);
		}
		else if(type == RingtoneManager.TYPE_NOTIFICATION) {
			name = getString(R.string.notification_sound);
		}
		else if(type == RingtoneManager.TYPE_ALARM) {
			name = getString(R.string.alarm_sound);
		}
		else {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only when the service is playing and it is playing this playlist; in
		// every other case the play button is shown.
		boolean playing = isPlaying && isCurrentPlaylistPlaying();

		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Puts an indeterminate progress view into the refresh item. If the menu isn't built yet, the
	 * request is remembered and onCreateOptionsMenu applies it.
	 */
	private void showProgressIndicator()
	{
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else {
			progressPending = true;
		}
	}

	/**
	 * Clears any spinner and any spinner still waiting for the menu.
	 */
	private void hideProgressIndicator()
	{
		if(refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, (View)null);
		}
		progressPending = false;
	}

	/**
	 * The same click handler serves OK and Cancel; the handlers tell them apart by the which
	 * argument, treating anything but BUTTON_POSITIVE as a refusal.
	 */
	private void showChoiceDialog(String msg,
	                              DialogInterface.OnClickListener handler,
	                              DialogInterface.OnCancelListener cancelHandler)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, handler)
				.setNegativeButton(android.R.string.cancel, handler)
				.setOnCancelListener(cancelHandler)
				.create()
				.show();
	}

	/**
	 * Looks the bar up again each time, since onStop clears it. The bar is disabled unless the
	 * service is playing this playlist. With a current track, the maximum is the duration and the
	 * elapsed and total times are filled, with 0:00 for -1. The progress loop starts only while
	 * playing.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null) {
			if(audioService == null || !isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(false);
			}
			else {
				seekBar.setEnabled(true);
				if(audioService.hasCurrentTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only after the cached view was
					// cleared by onStop or playTrackAt.
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}

					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only user drags seek the service, and only while it plays this playlist;
				// progress set by code is ignored here.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress,
							                              boolean fromUser)
							{
								if(fromUser && audioService != null) {
									if(isCurrentPlaylistPlaying()) {
										audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}

							@Override public void onStartTrackingTouch(SeekBar seekBar)
							{
							}

							@Override public void onStopTrackingTouch(SeekBar seekBar)
							{
							}
						});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void setTotalTimeText(String s)
	{
		if(totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(s);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the title can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	private void setCurrentTimeText(String s)
	{
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Marks the row as current and, if the adapter has an item there, hands the playlist to the
	 * service and starts that position. If the service is not bound yet, the same intent is used
	 * to bind, and the seek bar is refreshed once the connection arrives.
	 */
	private void playTrackAt(int position)
	{
		if(playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItemAt(position) : null;
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.queueIndex = 0;
				audioService.setPlayOnLoad(false);
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX",
						position);
				startService(intent);
				// Clearing the cached title view makes updateSeekBar take the new track's title
				// from the service.
				trackTitleView = null;
				if(!serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/** The track info fetch is over. */
	void clearTrackInfoDialog()
	{
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/** The track info opens at its top. */
	void prepareTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	/** The track info dialog is built anew, with its button, when it next shows. */
	void refreshTrackInfoViews()
	{
		removeDialog(2);
	}

	/**
	 * Clears the fetch state at once, then posts the dialog switch to the main thread, because it
	 * is called from task callbacks. With station data, the title becomes the item title, a blank
	 * line and the station name, and the Shoutcast section lists status, listeners, peak, maximum
	 * and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;

		if(this.handler != null) {
			this.handler.post(new Runnable()
			{
				@Override public void run()
				{
					Audio190700.this.removeDialog(3);
					String separator = System.getProperty("line.separator");
					// The empty info is compared by reference, so only the shared instance
					// returned by ShoutcastInfo.empty() counts as "no station data".
					if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
						String title = shoutcastInfo.getName();
						if(title.length() > 0) {
							Audio190700.this.trackInfoTitle = item.title + separator + separator + title;
						}
						else {
							Audio190700.this.trackInfoTitle = item.title;
						}
						StringBuilder sb = new StringBuilder();
						sb.append(shoutcastInfo.onlineStatus != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline));
						sb.append(separator);
						sb.append(getString(R.string.metadata_current_listeners,
								shoutcastInfo.currentListeners,
								shoutcastInfo.uniqueListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_peak_listeners,
								shoutcastInfo.peakListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_max_listeners,
								shoutcastInfo.maxListeners));
						sb.append(separator);
						sb.append(getString(R.string.metadata_bitrate,
								shoutcastInfo.bitrate));
						Audio190700.this.trackInfoShoutcast = sb.toString();
					}
					else {
						Audio190700.this.trackInfoTitle = item.title;
						Audio190700.this.trackInfoShoutcast = "";
					}
					Audio190700.this.trackInfoArtist = "";
					Audio190700.this.trackInfoAlbum = "";
					Audio190700.this.trackInfoYear = "";
					Audio190700.this.trackInfoDescription = item.description;
					Audio190700.this.trackInfoScrollY = 0;
					Audio190700.this.showingTrackInfo = true;
					Audio190700.this.showDialog(2);

					Audio190700.this.differsFromLastBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Refuses when external storage isn't mounted, when the item is a live stream, or when a
	 * ringtone is asked for on a device without telephony. Otherwise it starts SetRingtoneService
	 * with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtoneOrSound(final int position, final int type)
	{
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem audioItem =
						playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if(audioItem != null) {
					if(audioItem.stream.isLiveStream()) {
						Toast.makeText(Audio190700.this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)), Toast.LENGTH_LONG)
								.show();
					}
					else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio190700.this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}
					else {
						Intent intent = new Intent(Audio190700.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(Audio190700.this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			}
			else {
				Toast.makeText(Audio190700.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		}
		else {
			Toast.makeText(Audio190700.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, updates the icon and stores
	 * it, so getRepeatMode returns it from then on; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev640835.app634405.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored name with OFF as the default; Enum.valueOf throws IllegalArgumentException
	 * for a stored name that is not a RepeatMode.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev640835.app634405.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode;
			}
			else if(audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in the inactive colour; ONE_TRACK switches
	 * to the repeat-one icon and ALL_TRACKS to the plain icon, both in the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeat != null) {
			switch(mode) {
				case OFF:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist and reshuffles them when it
	 * is turned on. It then updates the icon and stores the mode under "PLAYLIST_MODE".
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist p = null;
		if(audioService != null) {
			p = audioService.getPlaylist();
		}
		if(p != null) {
			p.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				// After onServiceConnected the activity and the service may share one Playlist
				// object, which was just shuffled above. isSameContent then holds and the list is
				// not shuffled a second time; a separate service list is reshuffled only when its
				// tracks differ.
				if(playlist != null ? !p.isSameContent(playlist) : true) {
					p.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev640835.app634405.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Reads the stored name with SEQUENTIAL as the default; Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev640835.app634405.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * SHUFFLE only recolours the button and keeps whatever drawable it already has.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffle != null) {
			switch(mode) {
				case SEQUENTIAL:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffle.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffle.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Hands the manager a freshly built playlist through its static setter, then sends the EXPAND
	 * intent with the resource array ids. The manager saves after expanding and answers with
	 * PLAYLIST_EXPANDED or an ERROR; the spinner runs until one arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
				"com.mivorio.dev640835.app634405.Audio190700" +
						".PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio190700_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.fileName = "Audio190700/playlist_634405_640835_190700";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerName = getClass().getName();
		Audio190700_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio190700_track_files);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio190700_track_titles);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio190700_track_descriptions);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio190700_track_types);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME",
				"Audio190700_playlist.json");
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(intent);

		showProgressIndicator();
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) taken as 0, plus the
	 * playlist's state and current track in this activity's private preferences.
	 */
	private void savePlaylistPosition()
	{
		if(layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if(edit != null) {
					edit.putInt("listIndex", index);

					if(playlist != null) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * intent is sent, since the intent carries only the file name.
	 */
	private void savePlaylistState()
	{
		Intent intent = new Intent(
				"com.mivorio.dev640835.app634405.Audio190700" +
						".PlaylistManager.action.SAVE", null, this,
				Audio190700_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME",
				"Audio190700_playlist.json");
		Audio190700_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if(current != null) {
				Playlist.checkState();
				// If the service plays some other playlist that doesn't match the new one, nothing
				// is handed over. A matching one passes on its current track.
				if(!current.sameAs(playlist)) {
					if(!current.matches(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// If the service list's index no longer points at the item the service is
					// playing, the item is searched for in the new list, first as an item and then
					// by url. For example, index -1 while a track is loaded falls back to indexOf
					// on that track.
					if(index == -1 ||
							!AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if(item != null) {
							index = newPlaylist.indexOf(item);
							if(index == -1) {
								index = newPlaylist.indexOfUrl(item.url);
							}
						}
						else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.queueIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as its three listeners, or swaps in the
	 * current playlist. It then scrolls to the saved listIndex and serves a pending start request.
	 */
	private void refreshPlaylistView()
	{
		if(recyclerView != null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio190700));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			if(refreshPending && playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();
				boolean match = playlist.matches(p);

				// && binds tighter than ||, so this plays track 0 when the service is stopped, or
				// when it is paused on a playlist that doesn't match this one.
				if(audioService.isStopped() || audioService.isPaused() && !match) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown.
	 */
	private void showToast(String message)
	{
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int resolvedColor)
	{
		// With -1 the active colour comes from the toolbar theme when that attribute resolves to a
		// non-zero id; otherwise the given colour is used. The inactive colour is derived from the
		// theme as a secondary colour of the active one.
		if(resolvedColor == -1) {
			int toolbarThemeId = ThemeUtils
					.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbarThemeId != 0) {
				activeColor = ThemeUtils
						.toColor(ThemeUtils.resolveValue(this, toolbarThemeId));
			}
		}
		else {
			activeColor = resolvedColor;
		}
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils
				.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbarThemeId != 0) {
			inactiveColor = ThemeUtils
					.toSecondaryColor(ThemeUtils.resolveValue(this, toolbarThemeId),
							activeColor);
		}
		// Playback buttons and texts take the active colour, while shuffle and repeat start in the
		// inactive colour until their icon update recolours them.
		ImageView playImg =
				(ImageView)findViewById(R.id.play);
		if(playImg != null) {
			playImg.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImg =
				(ImageView)findViewById(R.id.pause);
		if(pauseImg != null) {
			pauseImg.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentTimeView =
				(TextView)findViewById(R.id.time_current);
		if(currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevImg =
				(ImageView)findViewById(R.id.prev);
		if(prevImg != null) {
			prevImg.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImg =
				(ImageView)findViewById(R.id.next);
		if(nextImg != null) {
			nextImg.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImg =
				(ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleImg != null) {
			shuffleImg.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImg =
				(ImageView)findViewById(R.id.indicator_repeat);
		if(repeatImg != null) {
			repeatImg.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView =
				(TextView)findViewById(R.id.time_total);
		if(totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Turns the manager's broadcasts into playlist changes. A loaded or expanded playlist is taken
	 * from the manager's static current playlist, given the stored modes and passed to the
	 * service, and the list is redrawn.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// doUpdate is worked out before the playlist field is replaced, so it compares the
				// service's list with the old one.
				boolean doUpdate = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio190700_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved back right away, and the seek bar and blinking
					// are refreshed in case the service is already playing it paused.
					savePlaylistState();
					if(doUpdate) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
					updateSeekBar();
					if(audioService != null && isCurrentPlaylistPlaying()) {
						if(audioService.getPlaybackState() ==
								AudioService.PlaybackState.Paused) {
							if(blinkController != null) {
								blinkController.start();
							}
						}
					}
				}
			}
			else if("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When nothing could be loaded, the playlist is expanded from resources instead.
				expandPlaylist();
			}
			else if("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean doUpdate = (audioService != null) &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio190700_PlaylistManager.getCurrentPlaylist();
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(doUpdate) {
						audioService.setPlaylist(playlist);
						audioService.queueIndex = 0;
					}
				}
				hideProgressIndicator();
			}
			else if("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			}
			else if("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// The status extra is a PlaylistStatus name; only ERROR_EXPANDING clears the
				// spinner, and an unknown name makes valueOf throw.
				String value = intent
						.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS");
				if(value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					switch(status) {
						case ERROR_EXPANDING:
							hideProgressIndicator();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives both results from SetRingtoneService and changes nothing on screen for either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores every playback broadcast unless the service is playing this playlist, so another
	 * playlist's events never change this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(isCurrentPlaylistPlaying()) {
				if("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
					intent.getIntExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
					// Preparing resets the time and shows pause; Playing refreshes the seek bar.
					// Paused starts the blinking, and Stopped resets the bar and time and clears
					// the title unless it already reads "no track". After each state the list is
					// redrawn to show the row states.
					switch(AudioService.PlaybackState.valueOf(state)) {
						case Preparing:
							if(audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if(blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if(blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;

						case Paused:
							updatePlayPauseButtons(false);
							if(blinkController != null) {
								blinkController.start();
							}
							break;

						case Stopped:
							if(seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if(seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if(blinkController != null && currentTimeView != null) {
								blinkController.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if(statusText != null && !statusText.equals(
									getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						default:
							break;
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED".equals(action)) {
					if(seekBar != null) {
						int position = intent.getIntExtra(
								"com.mivorio.dev640835.app634405.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Empty or missing text becomes the "no track" string. While stopped, other
					// text is blanked unless the title already reads "no track".
					String text = intent.getStringExtra(
							"com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT");
					if(text != null && text.length() != 0) {
						if(audioService != null &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(
								getString(R.string.no_track))) {
							text = "";
						}
					}
					else {
						text = getString(R.string.no_track);
					}
					setTrackTitle(text);
				}
				else if("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED".equals(action)) {
				}
				else if("com.mivorio.dev640835.app634405.broadcast.ERROR".equals(action)) {
					String text = intent.getStringExtra(
							"com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
					if(text != null) {
						setTrackTitle(text);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Brings the cache entries of the playlist in line with the files on disk and the player state.
	final class CacheCleanupTask extends AsyncTask
	{
		/**
		 * Set before execute. doInBackground then reads the activity's playlist and both services
		 * from the worker thread.
		 */
		Audio190700 activity;

		/**
		 * Runs off the main thread and returns whether any cache entry changed.
		 */
		@Override protected final Object doInBackground(Object[] params)
		{
			boolean didChanges = false;
			AudioCacheService cacheService = activity.cacheService;
			if(activity.playlist != null && cacheService != null) {
				boolean keepCache = CacheSettings.isKeepingCache();
				boolean autoDownload = CacheSettings.isAutoDownloading();
				if(activity.audioService != null) {
					boolean isPlaylistPlaying =
							activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in as the
					// current one.
					AudioItem currentItem = isPlaylistPlaying ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty();
					int count = activity.playlist.size();
					for(int i = 0; i < count; ++i) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if(cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if(cacheItem.downloaded) {
									// A downloaded entry is marked not downloaded when the cache
									// isn't being kept, or when its url is empty or its file is
									// missing on disk.
									boolean purge = !keepCache;
									if(!purge) {
										if(!(uri != null &&
												uri.length() > 0 &&
												(new File(cacheService.getItemPath(
														uri)).exists()))) {
											purge = true;
										}
									}
									if(purge) {
										cacheService.setItemDownloaded(uri, false);
										didChanges = true;
									}
								}
								CacheItem.CacheState cached = cacheItem.state;
								// With auto-download on, queued entries for downloadable, non-live
								// tracks are started again.
								if(autoDownload && cached == CacheItem.CacheState.QUEUED) {
									if(item.isDownloadable() && !item.stream.isLiveStream()) {
										cacheService.startDownload(item.url, false, false);
									}
								}
								else if(cached == CacheItem.CacheState.PLAYING ||
										cached == CacheItem.CacheState.STREAMING) {
									// An entry left marked playing or streaming is reset to
									// STOPPED unless it is the track the service is actually
									// playing from this playlist.
									if(!isPlaylistPlaying || !isCurrentItem) {
										cacheService.setItemStatus(uri,
												CacheItem.CacheState.STOPPED);
										didChanges = true;
									}
								}
							}
							// The current track's entry is then set from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused.
							if(isPlaylistPlaying && isCurrentItem) {
								if(activity.audioService.isPlaying()) {
									if(activity.audioService.isStreaming()) {
										cacheService.setItemStatus(uri,
												CacheItem.CacheState.STREAMING);
										didChanges = true;
									}
									else {
										cacheService.setItemStatus(uri,
												CacheItem.CacheState.PLAYING);
										didChanges = true;
									}
								}
								else if(activity.audioService.isPaused()) {
									cacheService.setItemStatus(uri,
											CacheItem.CacheState.PAUSED);
									didChanges = true;
								}
							}
						}
					}
				}
				else {
					// Without a playback service only the purge step runs, since no track can be
					// current.
					int count = activity.playlist.size();
					for(int i = 0; i < count; ++i) {
						if(isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if(item != null) {
							String uri = item.url;
							if(cacheService.containsItem(uri)) {
								CacheItem cacheItem = cacheService.getCacheItem(uri);
								if(cacheItem.downloaded) {
									boolean purge = !keepCache;
									if(!purge) {
										if(!(uri != null &&
												uri.length() > 0 &&
												(new File(cacheService.getItemPath(
														uri)).exists()))) {
											purge = true;
										}
									}
									if(purge) {
										cacheService.setItemDownloaded(uri, false);
										didChanges = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(didChanges);
		}

		@Override protected final void onCancelled()
		{
		}

		/**
		 * The list is redrawn only when the pass changed something and was not cancelled.
		 */
		@Override protected final void onPostExecute(Object result)
		{
			Boolean didChanges = (Boolean)result;
			if(!isCancelled() && didChanges) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
