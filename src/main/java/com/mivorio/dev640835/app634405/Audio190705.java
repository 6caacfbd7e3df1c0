/*
 * Shows one playlist of audio tracks with transport controls, a seek bar, shuffle and repeat
 * indicators and a per-track context menu, and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist is either built straight from resource
 * arrays or loaded and expanded by the Audio190705_PlaylistManager service, which reports back by
 * broadcast to PlaylistManagerReceiver; that receiver swaps in the new playlist and reconciles it
 * with whatever the AudioService is playing. onStart binds both services and registers three
 * receivers, and onStop undoes all of it, so every method that touches audioService or
 * audioCacheService must cope with them being null. Shuffle and repeat choices persist in a named
 * preferences file and are reapplied whenever a playlist arrives. Setting a ringtone, notification
 * or alarm sound passes through a write-settings check and a storage permission request before
 * SetRingtoneService is started.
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

public class Audio190705 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady whenever the swatch result is not -1, and used as the background
     * of the music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and compared with the no_track string by the broadcast handlers.
     */
    private String statusText;
    private AudioService audioService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Non-null only between cacheConnection's onServiceConnected and onStop; download, cancel and
     * delete actions fall back to starting the service by intent when it is null.
     */
    private AudioCacheService audioCacheService;
    private Audio190705.CacheSyncTask cacheSyncTask;
    /**
     * Holds the return value of bindService as well as the connected state, so a failed bind
     * leaves it false and onStart tries again next time.
     */
    private boolean cacheBound;

    /**
     * Passed to ColorResolver.resolveName to build the fallback share text when no track
     * description can be produced.
     */
    int sourceId = -1;
    /**
     * Together with pendingRingtoneType this carries a sound request across permission dialogs,
     * the system settings screen and the permission callback; -1 in both means nothing is pending,
     * and every finishing or abandoning path resets both.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name this holds the playlist position taken from the context menu item id, and
     * is later passed to setRingtone as the track position.
     */
    private int pendingRingtoneType = -1;
    /**
     * Display rotation captured once in onCreate.
     */
    private int rotation = -1;

    /**
     * The inflated content of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved across recreation and reapplied by a
     * posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a restored non-null value marks onCreate as
     * restoringEarlier, and it is cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a stream URL; volatile so a write from one thread is seen by
     * reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the track list comes through the playlist manager; it decides whether onStop saves
     * the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection with a playlist starts track 0;
     * onCreate always clears it.
     */
    private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable and survives recreation through the bundle.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu item existed, so
     * onCreateOptionsMenu can show it once the item is created.
     */
    private boolean progressPending;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    /**
     * One Toast is reused by showToast so quick repeated taps replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * Accent colour for the play, pause, prev, next and time views; replaced by applyTheme.
     */
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators in their inactive state; applyTheme derives it
     * from the accent and the toolbar theme.
     */
    private int tintColor = -536870913;

    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop, so onStart does not bind a
     * second time while a connection is still pending.
     */
    private boolean serviceStarting = false;

    /**
     * These flags gate both the context menu entries and the matching actions in
     * onContextItemSelected; the three sound flags start false, so those entries and actions stay
     * off unless changed.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Current phase of the blinking time label; flipped on each blink tick while timeCurrentView
     * exists.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted by the track info code run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button and by
     * cancel, and saved in the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask serviceBinding;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog;
     * prepareTrackInfoDialog removes dialog 2, the same id as DLG_TRACK_INFO.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes double as permission request codes and as the selector of the ringtone type in
     * requestStoragePermission and onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Kept apart from the values 1 to 3 so onActivityResult can tell the write-settings screen's
     * return from the permission request codes.
     */
    private static final int MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * On connection, reconciles the activity's playlist with the service's: an empty service
     * receives ours without autoplay, a matching one is adopted as the activity's own instance,
     * and a different one is left alone.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder hands out the running AudioService.
            ServiceBinder castBinder = (ServiceBinder)binder;
            // All later service calls in this class go through this reference, which onDestroy
            // drops.
            audioService = (AudioService)castBinder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused service gets a still time label, since nothing else stops the blink timer
            // on reconnect.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // The playlist can still be null here when the manager has not delivered it yet;
            // PlaylistManagerReceiver does the same reconciliation later in that case.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service has nothing to play, so hand it the current playlist
                    // without starting it.
                    audioService.setPlaylist(playlist);
                    // queueIndex is reset to 0 every time a playlist is handed to or adopted from
                    // the service.
                    audioService.queueIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                else {
                    // Taking the service's instance makes the activity and the adapter show the
                    // service's live index and playback state rather than a separate copy.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending refresh can only start playback once the service exists, so it is
                // handled here as well as in refreshList.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    };

    /**
     * On connection, points the cache service at this activity's cache file and starts
     * CacheSyncTask to bring each item's cache record in line with the disk and with playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder castBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)castBinder.serviceRef.get();
            cacheBound = true;
            // Each playlist activity keeps its own cache record file, selected before the sync
            // task reads any record.
            audioCacheService.switchCacheFile("Audio190705_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads fields of the activity directly through this reference; onStop
            // cancels it.
            cacheSyncTask.activity = Audio190705.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            serviceBinding = null;
        }
    };

    // *************************************************************************
    // * CACHING *
    // *************************************************************************

    // --------------------------------------------------------------------------
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives nothing of interest: onReceive ignores every broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs on a background thread, walks the activity's playlist and corrects each item's cache
     * record, then returns a Boolean that tells onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio190705 activity;

        @Override
        protected final Object doInBackground(Object[] objArr) {

            // Set whenever any cache record is changed, so the adapter is only refreshed when
            // something it shows may differ.
            boolean needsNotifyDataChanged = false;
            final AudioCacheService cacheService = activity.audioCacheService;
            if ((activity.playlist != null) && (cacheService != null)) {

                // If the audio service is running, it may or may not be playing the same
                // playlist as the activity. If it is not running, it cannot be playing anything.

                boolean doCleanup = CacheSettings.isKeepingCache();
                boolean doDownloads = CacheSettings.isAutoDownloading();

                // With the service connected the task also fixes playing and streaming states;
                // without it only the downloaded flags are checked.
                if (activity.audioService != null) {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean isPlayingOurPlaylist = activity.playlist.matches(servicePlaylist);
                    // When the service plays another playlist, AudioItem.empty() is used, so
                    // isSameAs compares each item against the empty item.
                    AudioItem nowPlayingItem = isPlayingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        // Checked on every item so that cancel(true) from onStop ends the walk
                        // early.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean nowPlaying = item.isSameAs(nowPlayingItem);

                            // Clear the downloaded flag of files that are no longer there, queue
                            // pending downloads, and stop items the audio service is not playing.
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    // The file only counts as present when the check is enabled.
                                    boolean fileExists = false;
                                    // With the keep-cache setting off, fileExists stays false, so
                                    // any record marked downloaded is reset to not downloaded,
                                    // whether or not the file is on disk.
                                    if (doCleanup) {
                                        fileExists = (uri != null) && (uri.length() > 0) &&
                                                (new File(cacheService.getItemPath(uri)).exists());
                                    }

                                    if (!fileExists) {
                                        cacheService.setItemDownloaded(uri, false);
                                        needsNotifyDataChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is handed to the downloader only when
                                // auto-download is on and the item is downloadable and not a live
                                // stream.
                                if (doDownloads && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.stream.isLiveStream()) {
                                        cacheService.startDownload(item.url, false, false);
                                    }
                                }

                                // If we're not playing the item, or we're not playing this playlist...
                                else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                         (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // Example: item 2 shows STREAMING but the service is playing
                                    // item 5 of this list, so item 2 is set to STOPPED.
                                    if (!isPlayingOurPlaylist || !nowPlaying) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        needsNotifyDataChanged = true;
                                    }
                                }
                            }

                            // Now we're going to make sure that the service related states
                            // are set properly.
                            if (isPlayingOurPlaylist && nowPlaying) {
                                // The current item's state is rewritten on every pass, so
                                // needsNotifyDataChanged is set whenever our playlist's current
                                // item is playing, streaming or paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        needsNotifyDataChanged = true;
                                    }
                                    else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        needsNotifyDataChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    needsNotifyDataChanged = true;
                                }
                            }
                        }
                    }
                }

                else {
                    // No service means nothing can be playing, so only the downloaded flags are
                    // checked here.
                    for (int i = 0, n = activity.playlist.size(); i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (cacheService.containsItem(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    // The file only counts as present when the check is enabled.
                                    boolean fileExists = false;
                                    if (doCleanup) {
                                        fileExists = (uri != null) && (uri.length() > 0) &&
                                                (new File(cacheService.getItemPath(uri)).exists());
                                    }

                                    if (!fileExists) {
                                        cacheService.setItemDownloaded(uri, false);
                                        needsNotifyDataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                needsNotifyDataChanged = false;
            }

            // Boxed because the raw AsyncTask returns an Object; onPostExecute casts it back.
            return new Boolean(needsNotifyDataChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            Boolean needsNotifyDataChanged = (Boolean)objResult;
            // The adapter is redrawn only when a record changed, the task was not cancelled and
            // the list view exists.
            if (!isCancelled() && needsNotifyDataChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // *************************************************************************

    // Toggles the current time label on every tick.
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Until the current-time view has been looked up, each tick does nothing and blinkOn
            // keeps its phase.
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and the elapsed time, then reschedules itself one second later for as
     * long as the service reports it is playing; updateSeekBar starts the first run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int cp = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the label shows 0:00.
                    if (cp != -1) {
                        seekBar.setProgress(cp);
                        setTimeCurrent(TimeFormatter.format(cp));
                    } else {
                        seekBar.setProgress(cp);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, (long) 1 * 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", followed by a space and the URL when shouldShowUrl is true;
     * an empty title gives the URL alone with no parenthesis, and no title or URL gives "". The
     * result is always passed through the listening_to format.
     */
    private String describeItem(AudioItem item) {
        String myItem = "";
        if (item != null) {
            myItem = item.title;
            if ((myItem == null) || (myItem.length() <= 0)) {
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    myItem = item.url;
                }
                else {
                    myItem = "";
                }
            }
            else {
                String author = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasAuthor = (author != null) && (author.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAuthor || hasAlbum || hasYear) {
                    myItem += " (";
                    if (hasAuthor) {
                        myItem += author;
                        if (hasAlbum) {
                            myItem += ", " + album;
                        }
                        if (hasYear) {
                            myItem += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        myItem += album;
                        if (hasYear) {
                            myItem += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        myItem += year;
                    }
                    myItem += ")";
                }

                if (item.shouldShowUrl()) {
                    if (myItem.length() > 0) {
                        myItem += " ";
                    }
                    myItem += item.url;
                }
            }
        }

        return getString(R.string.listening_to, myItem);
    }

    /**
     * Records the request, then either asks for the storage permission, with a rationale dialog
     * first when the system says one should be shown, or sets the sound at once when it is already
     * granted; the answer to a request arrives in onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermission(int requestCode, final int typeId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = typeId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int width) {
                        switch (width) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The field is read rather than the parameter because the listener
                                // runs later, after the dialog is answered.
                                ActivityCompat.requestPermissions(Audio190705.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A negative answer or any other button abandons the request and
                                // clears both pending values.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                };


                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // We already have permission, so set the sound right away.
            switch (pendingRequestCode) {
                // pendingRequestCode still equals requestCode here, and typeId is the track
                // position; any code other than 1, 2 or 3 sets nothing but still clears the
                // pending values.
                case RINGTONE_REQUEST:
                    setRingtone(typeId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST:
                    setRingtone(typeId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST:
                    setRingtone(typeId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * True for any non-null string that differs from lastBadHtml; with lastBadHtml null every
     * non-null string counts as new. onPrepareDialog uses it to decide whether to fetch stream
     * metadata for a URL.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist no older than cacheTime
     * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long cacheTime) {

        Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.action.LOAD", null, this, Audio190705_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190705_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        startService(intent);
    }

    /**
     * Shows a confirmation; OK opens the system screen that lets this package modify system
     * settings, whose return is handled in onActivityResult under MANAGE_WRITE_SETTINGS_REQUEST,
     * and cancelling clears the pending request.
     */
    private void requestSettingsPermission(int requestCode, final int typeId) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = typeId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int width) {
                switch (width) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app634405"));
                        startActivityForResult(intent, MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Looks the view up lazily and caches it; if the layout has no such view the text is silently
     * dropped.
     */
    private void setTimeCurrent(String _playTime) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(_playTime);
        }
    }

    /**
     * SEQUENTIAL and any other mode restore the shuffle icon with the inactive tint, while SHUFFLE
     * only recolours the current icon with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS restores the plain icon, and its first
     * colour filter is replaced at once by the accent filter on the next line.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Returns the playlist repeat mode. The user's preference comes first.
    // There's also a service version, but it might not be running.
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the stored enum name, defaulting to OFF; valueOf throws IllegalArgumentException
        // if the stored string is not a RepeatMode name.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        // The fallback chain only applies when no preferences object was returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, stores the
     * name under REPEAT_MODE, and shows text only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    /**
     * Keeps exactly one of the play and pause buttons visible.
     */
    private void setPlayPauseVisible(boolean isPlaying) {
        // Only show the pause button when the service is playing our playlist.

        isPlaying = isPlaying && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // Returns the playlist shuffle mode. The user's preference comes first.
    // There's also a service version, but it might not be running.
    private Playlist.ShuffleMode getShuffleMode() {
        // Same pattern as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
        // default; an unknown stored name makes valueOf throw.
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shufflemode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shufflemode == null) {
            if (playlist != null) {
                shufflemode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shufflemode = audioService.getShuffleMode();
            }
            else {
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shufflemode;
    }

    // Applies the mode to our local playlist and to the service's playlist if there is one,
    // and saves it as the user's preference.
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The local playlist is reshuffled on every switch to SHUFFLE, even if it was already
            // shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else { servicePlaylist = null; }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A service playlist that matches ours is not reshuffled here; only a different
                // one, or any one when we have no playlist, is.
                if ((playlist == null) || !servicePlaylist.matches(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the same file and key that getShuffleMode reads, so the next
                // getShuffleMode sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((text != null) && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void setTimeTotal(String _playTime) {

        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(_playTime);
        }
    }

    /**
     * The same listener handles both buttons and tells them apart by the button constant;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder ad = new android.support.v7.app.AlertDialog.Builder(this);
        ad.setMessage(message);
        ad.setPositiveButton(android.R.string.ok, listener);
        ad.setNegativeButton(android.R.string.cancel, listener);
        ad.setOnCancelListener(cancelListener);
        Dialog alert = ad.create();
        alert.show();
    }

    /**
     * A colour of -1 means the accent is taken from the toolbar theme, keeping the previous accent
     * if the theme attribute is missing; any other value is used as is. The tint starts as the
     * accent and becomes the theme's secondary colour when the theme exists; transport buttons and
     * times get the accent, while the shuffle and repeat indicators get the tint.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.toColor(ThemeUtils.resolveValue(this, toolbarTheme));
            }
        }
        else {
            accentColor = color;
        }

        // The tint must be derived after the accent is settled, because toSecondaryColor takes the
        // accent as input.
        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveValue(this, toolbarTheme), accentColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }



    /**
     * Play hands our playlist to the service and starts it at the current index; pause and stop
     * just send the service's action; prev and next go through the service when it plays our list
     * and otherwise move the local index and redraw; the indicators toggle shuffle and cycle
     * repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Pressing play replaces whatever playlist the service had, even one from
                    // another screen.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the track index sent is 0.
                    intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }

            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }

            else if (id == R.id.prev) {
                // isPlayingOurPlaylist is only true when audioService is non-null, so the service
                // calls here are guarded.
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    // Moving the local index without the service only redraws the list; nothing
                    // starts playing.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }

            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
                // a toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * A result of -1 keeps the current controls background; applyTheme runs either way with the
     * text colour, where -1 again means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int result, int textColor) {
        if (result != -1) {
            toolbarColor = result;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) { controlsView.setBackgroundColor(toolbarColor); }
        }

        applyTheme(textColor);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and save it; an
     * empty playlist carrying the current modes is handed to the manager first, and the refresh
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio190705_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio190705/playlist_634405_640835_190705";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        // The shell playlist is stored in the manager's static slot before the intent is sent.
        Audio190705_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190705_track_files);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190705_track_titles);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190705_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190705_track_types);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190705_playlist.json");
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Stores the text first so it is kept even when the title view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * pos is a playlist position. The request is refused with a toast when external storage is not
     * mounted, there is no playlist, the position is invalid, or the item is a live stream; a
     * ringtone also needs a phone radio, while notification and alarm sounds do not. Otherwise
     * SetRingtoneService does the work.
     */
    private void setRingtone(int pos, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
                if (item != null) {
                    if (item.stream.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasCellularService() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent rtService = new Intent(this, SetRingtoneService.class);
                        rtService.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM", item);
                        rtService.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        rtService.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(rtService);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the write-settings screen continues to the storage permission only when
        // the permission was granted and a request is still pending; otherwise the request is
        // dropped.
        if (requestCode == MANAGE_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                // All right, we can continue on.
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Moves the local index, then, when the adapter has an item at pos and the service exists,
     * gives the service our playlist and starts playback at pos; without a service only the local
     * index changes.
     */
    private void playTrack(int pos) {
        if (playlist != null) { playlist.setCurrentIndex(pos); }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist, so a missing adapter means
        // nothing plays.
        AudioItem item = adapter != null ? adapter.getItemAt(pos) : null;

        if ((item != null) && (audioService != null)) {
            // If we're currently playing a different playlist, we're going to stop that playlist
            // and start playing this one.

            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", pos);
            startService(intent);

            // Clearing the cached view makes updateSeekBar fetch the new now-playing title from
            // the service.
            trackTitleView = null;    // We're selecting a new one

            if (!serviceBound) {
                serviceStarting = true;
                // Binds with the play intent; serviceStarting keeps onStart from binding a second
                // time.
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Inflates the controls, wires click listeners and the list, restores saved state, then takes
     * one of three playlist paths: the manager is idle and the list is expandable, so load the
     * saved file; the manager is idle and the list is fixed, so build it from resources and show
     * it at once; or the manager is busy, so wait for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // *************************************************************************************
        // Base Initialization

        setToolbarTitle(R.string.Audio190705_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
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

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Each row is laid out in a list whose size does not depend on its contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // *************************************************************************************
        // Restore the saved state, if any.
        boolean restoringEarlier = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A track info dialog that was open or loading counts as a restore, which changes the
            // cache age used below.
            restoringEarlier = (pendingTrackItem != null) || showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) { setTrackTitle(statusText); }

            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        if (!Audio190705_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio190705_track_types, R.array.Audio190705_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to 86400000 ms old, the same value as
                // onRestart's 24*60*60*1000; when restoring or showing track info 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !restoringEarlier ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio190705/playlist_634405_640835_190705";
                expander = expander.withResources(this,
                        R.array.Audio190705_track_files,
                        R.array.Audio190705_track_titles,
                        R.array.Audio190705_track_descriptions,
                        R.array.Audio190705_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerName = getClass().getName();
                playlist = expander.build();
                // A fixed playlist is shown immediately, with no manager round trip.
                refreshList();
            }
        }
        else {
            if (bundle == null) {
                // On a fresh start, decide whether the refresh button is needed.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio190705_track_types, R.array.Audio190705_track_files);
                // On a restart the values restored from the bundle are kept; only a fresh start
                // recomputes them.
                needRefreshAction = playlistExpandable;
            }

            if (Audio190705_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdSettings.Position.CONTENT);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyTheme take the accent from the toolbar theme until onToolbarSwatchReady
        // supplies a colour.
        applyTheme(-1);
    }

    /**
     * The share item is forced into the action bar; the refresh item is kept only when
     * needRefreshAction is set, and is remembered so the spinner can be attached to it, replaying
     * any request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload also receives the inflater and a false flag.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Only the track info fetch is cancelled here; services and receivers are released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Share uses the service's now-playing text and URL when it has a current track, otherwise
     * describes the local current item, and falls back to the source name when both give nothing;
     * other items stop playback, refresh, or change shuffle and repeat modes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.share: {
                String trackDescription = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder text is not shared.
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.shouldShowUrl()) {
                            if (trackDescription.length() > 0) {
                                trackDescription += " ";
                            }
                            trackDescription += item1.url;
                        }
                    }
                }
                else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        trackDescription = describeItem(playlist.getCurrentItem());
                    }
                }

                if (trackDescription.length() == 0) {
                    trackDescription =
                            getString(R.string.listening_to, ColorResolver.resolveName(this, sourceId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so refreshList can scroll back to it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }

        if (intent != null) {
            startActivity(intent);
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The item id carries the playlist position and the group id chooses the action, matching how
     * onCreateTrackContextMenu adds entries; an id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int menuInfo = menuItem.getItemId();
        boolean handled = false;
        Intent intent = null;

        if (menuInfo != -1) {
            handled = true;

            // Let's handle it...
            switch (menuItem.getGroupId()) {
                // Sound requests need the write-settings permission first; once it is held, the
                // storage permission step follows.
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_REQUEST, menuInfo);
                        }
                        else {
                            requestSettingsPermission(RINGTONE_REQUEST, menuInfo);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_REQUEST, menuInfo);
                        }
                        else {
                            requestSettingsPermission(NOTIFICATION_REQUEST, menuInfo);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_REQUEST, menuInfo);
                        }
                        else {
                            requestSettingsPermission(ALARM_REQUEST, menuInfo);
                        }
                    }
                    break;
                }

                case 4: {
                    if (shareEnabled) {
                        String shareString = "";
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(menuInfo);
                            if (item != null) {
                                shareString = describeItem(item);
                                if (shareString.length() == 0) {
                                    shareString =
                                            getString(R.string.listening_to, ColorResolver.resolveName(this, sourceId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else { Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
                    }
                    break;
                }

                // Storing the item and showing the progress dialog is enough: onPrepareDialog
                // starts the fetch for pendingTrackItem.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuInfo);
                        if (item != null) {
                            item.stream.isLiveStream();
                            pendingTrackItem = item;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Groups 11 and 12 both download the item, with autoplay true and false
                // respectively; when the cache service is not bound it is started with a DOWNLOAD
                // intent carrying the URL and the autoplay flag.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuInfo);
                        if ((item != null) && item.isDownloadable() && !item.stream.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.url, false, true);
                            }
                            else {
                                // service not running, we need to start it and download the file.
                                Intent cacheIntent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }

                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuInfo);
                        if ((item != null) && item.isDownloadable() && !item.stream.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.url, false, false);
                            }
                            else {
                                // service not running, we need to start it and download the file.
                                Intent cacheIntent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem item = playlist.getItem(menuInfo);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                }

                case 14: {
                    playTrack(menuInfo);
                    break;
                }

                case 15: {
                    playTrack(menuInfo);
                    break;
                }

                case 16: {
                    // Pause, stop and restart act on the service only when its playlist matches
                    // ours and the position can be played.
                    if (audioService != null && playlist != null) {
                        Playlist serverPlaylist = audioService.getPlaylist();
                        boolean playingExact = playlist.matches(serverPlaylist) && playlist.canPlay(menuInfo);
                        if (playingExact) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist serverPlaylist = audioService.getPlaylist();
                        boolean playingExact = playlist.matches(serverPlaylist) && playlist.canPlay(menuInfo);
                        if (playingExact) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }

                case 18: {
                    if (audioService != null && playlist != null) {
                        Playlist serverPlaylist = audioService.getPlaylist();
                        boolean playingExact = playlist.matches(serverPlaylist) && playlist.canPlay(menuInfo);
                        if (playingExact) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            // Restarting rewinds playback and resets the stored progress; when the
                            // service plays something else only the stored progress is reset and
                            // the list redrawn.
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(menuInfo), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        } else if (audioCacheService != null) {
                            // We just want to reset the stored progress and re-draw.
                            audioCacheService.setItemProgress(playlist.getUrl(menuInfo), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) { adapter.notifyDataSetChanged(); }
                        }
                    }

                    break;
                }

                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuInfo);
                        if (item != null) {
                            // Deleting works through the bound service or, without one, through a
                            // DELETE intent that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.url);
                            } else {
                                // the service isn't running, so we launch it to delete the cached file
                                Intent cacheIntent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", item.url);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                default: {
                    handled = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        }
        else {
            // Not one of our menu items.
            handled = super.onContextItemSelected(menuItem);
        }

        if (intent != null) {
            startActivity(intent);
        }

        return handled;
    }

    /**
     * The info dialog keeps its inflated content in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and both of its dismiss paths clear showingTrackInfo; cancelling the
     * progress dialog stops the fetch and removes the dialog so the next showDialog builds a new
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DLG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder ad = new android.support.v7.app.AlertDialog.Builder(this);
                ad.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = ad.create();
                break;

            case DLG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ProgressDialog pd = (ProgressDialog)dialog;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is cleared when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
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

    /**
     * Runs on each showDialog. For the info dialog it fills every section and hides the heading,
     * rule and text of any empty one; for the progress dialog it starts the fetch: live streams
     * use MetadataFetchTask unless the URL equals lastBadHtml, assets use AssetInfoTask on an
     * opened file descriptor, and anything else uses UrlInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView;
                    View headerView, lineView;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            // An empty title shows the track_has_no_title string rather than
                            // hiding the title row.
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) { headerView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) { headerView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) { headerView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) { headerView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
                        if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the text; scrolling earlier would have no height to scroll
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headerView != null) { headerView.setVisibility(View.GONE); }
                        if (lineView != null) { lineView.setVisibility(View.GONE); }
                        if (textView != null) { textView.setVisibility(View.GONE); }
                    }
                }
            }
        }
        else if (id == DLG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // A URL equal to lastBadHtml skips the network fetch and shows the dialog with
                // ShoutcastInfo.empty().
                if (item.stream.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackItem = item;
                        TrackInfoResultListener callback = new TrackInfoResultListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoReadyListener callback = new TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String url = item.url;
                            String path;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            // Asset path example: folder "audio" and url "a.mp3" give
                            // "audio/a.mp3". A null or empty folder, or a playlist not loaded yet,
                            // uses the url alone.
                            if ((folderName == null) || "".equals(folderName)) {
                                path = url;
                            } else {
                                path = folderName + "/" + url;
                            }
                            // openFd throws IOException when the asset is missing or cannot be
                            // opened as a descriptor; the catch then clears the fetch state and
                            // posts an empty info result instead.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // No pending item means the error runnable is posted instead of a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Without the menu item yet, the request is remembered in progressPending for
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    // Saves the list position and the playlist state to the activity preferences.
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * True only when the service exists and its playlist matches ours; any null leaves it false.
     */
    private boolean isPlayingOurPlaylist() {
        boolean playingOurPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                playingOurPlaylist = true;
            }
        }
        return playingOurPlaylist;
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        // Cleared on each pause, while onRetainCustomNonConfigurationInstance sets it.
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Creates the adapter the first time, with this activity as both click and context-menu
     * listener, and only swaps the playlist afterwards; then scrolls to the saved row.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio190705));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }

            if (refreshPending && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameTracks = playlist.matches(servicePlaylist);
                // Example: the service is paused on a different list, so sameTracks is false and
                // track 0 of ours starts; paused on our own list, nothing restarts.
                boolean playerIsStopped =
                        (audioService.isStopped() || (audioService.isPaused() && !sameTracks));

                if (playerIsStopped) {
                    // The service is free for this list, so start from the first track.
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog's scroll offset is read from the live view only while it is showing; otherwise
     * the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service unless a bind is already in place or pending, binds the cache
     * service, registers the receivers if they are not registered yet, and refreshes the seek bar,
     * which stays disabled until the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            // We're not bound, and we're not trying to bind.
            serviceStarting = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev640835.app634405.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Called before the service connects as well; with no service the seek bar is disabled.
        updateSeekBar();
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getTypeName(int type) {
        String name = null;
        switch (type) {
            case (RingtoneManager.TYPE_RINGTONE):
                name = getString(R.string.ringtone);
                break;
            case (RingtoneManager.TYPE_NOTIFICATION):
                name = getString(R.string.notification_sound);
                break;
            case (RingtoneManager.TYPE_ALARM):
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Before Android M no runtime check is done and writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean success = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            success = Settings.System.canWrite(this);
        }

        return success;
    }

    /**
     * A missing TelephonyManager counts as having service; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean hasCellularService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((tm == null) ? true : (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views so they
     * are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        boolean savePlaylist = playlistExpandable && !Audio190705_PlaylistManager.isSavingOrExpanding(this);
        if (savePlaylist) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind that was requested but not yet connected is unbound too, since bindService
        // already registered the connection.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Nulling the title view makes updateSeekBar restore the title from the service after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }



    /** The track info fetch is over. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The track info opens at its top. */
    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built anew, with its button, when it next shows. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Clears the fetch state at once, then on the handler removes the progress dialog, fills the
     * info fields and shows the info dialog. Example: title "Morning" with a stream name "Radio"
     * gives "Morning", two line separators, then "Radio".
     */
    void showTrackInfo(final AudioItem _item, final ShoutcastInfo _shoutcastInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);

                    String sep = System.getProperty("line.separator");

                    // ShoutcastInfo.empty() is compared by reference, so only that exact instance
                    // counts as no stream data.
                    if ((_shoutcastInfo != null) && (_shoutcastInfo != ShoutcastInfo.empty())) {

                        if (_shoutcastInfo.getName().length() > 0) {
                            trackInfoTitle = _item.title + sep + sep + _shoutcastInfo.getName();
                        } else {
                            trackInfoTitle = _item.title;
                        }

                        // A non-zero onlineStatus shows the online string; then listener counts,
                        // peak, maximum and bitrate each go on their own line.
                        trackInfoShoutcast = (_shoutcastInfo.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep + getString(R.string.metadata_current_listeners, _shoutcastInfo.currentListeners, _shoutcastInfo.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners, _shoutcastInfo.peakListeners) + sep + getString(R.string.metadata_max_listeners, _shoutcastInfo.maxListeners) + sep + getString(R.string.metadata_bitrate, _shoutcastInfo.bitrate);

                    } else {
                        trackInfoTitle = _item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = _item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isNewHtml(_item.url);
                }
            });
        }
    }

    /**
     * Checks the submenu entry matching the current shuffle and repeat preferences each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = (MenuItem)menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem nextMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (nextMenuItem != null) {
                    nextMenuItem.setChecked(true);
                }
            }
        }

        menuItem = (MenuItem)menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem nextMenuItem = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        nextMenuItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    case ONE_TRACK:
                        nextMenuItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case OFF:
                    default:
                        nextMenuItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (nextMenuItem != null) {
                    nextMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted request sets the sound for the pending track position; a denial, or an empty
     * result array from an interrupted request, sets nothing. Either way the pending values are
     * cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent; the
     * PLAYLIST_SAVED broadcast is ignored.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.action.SAVE", null, this, Audio190705_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190705_playlist.json");
        Audio190705_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Looks the seek bar up on every call and enables it only while the service plays our
     * playlist; max is the duration, and the drag listener seeks the service only for user changes
     * while our list still plays.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // Example: a 200000 ms track sets max 200000, and a position of 65000 shows as
                    // TimeFormatter.format(65000).
                    seekBar.setMax(audioService.getDuration());

                    // A null trackTitleView means the views were released in onStop(),
                    // so show the title again.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int cp = audioService.getCurrentPosition();
                    if (cp != -1) {
                        seekBar.setProgress(cp);
                        setTimeCurrent(TimeFormatter.format(cp));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTimeTotal(TimeFormatter.format(dur));
                    } else {
                        setTimeTotal("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, (long) 1 * 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {  // the user dragged it
                            if (audioService != null) {
                                if (isPlayingOurPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's playing state on every update.
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Each entry uses its action group as the group id and the playlist position as the item id,
     * which onContextItemSelected decodes; the track info entry appears only when an item exists
     * at that position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtone.
            if (ringtoneEnabled && hasCellularService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Broadcasts are ignored unless the service is playing our playlist. State changes set the
     * buttons, blink timer, seek bar and title and then redraw the list; position changes move the
     * seek bar; text changes set the title; errors show the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only react to broadcasts while the service is playing our playlist.
            if (isPlayingOurPlaylist()) {

                if ("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED".equals(action)) {

                    String stateString = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);

                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    // Preparing, Stopped and Playing start the blink timer and make the label
                    // visible; only Paused stops it.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            setPlayPauseVisible(true);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;

                        case Stopped:
                            // Nothing is playing, so reset the position display.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");

                            setPlayPauseVisible(false);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Clear the title unless it already shows "no track".
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Paused:
                            setPlayPauseVisible(false);
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            setPlayPauseVisible(true);
                            if ((blinkTimer != null) && (timeCurrentView != null)) {
                                blinkTimer.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                    }

                    // The list is redrawn after every state change so rows can show the new
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                else if ("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos1 = intent.getIntExtra("com.mivorio.dev640835.app634405.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos1);
                        setTimeCurrent(TimeFormatter.format(pos1));
                    }
                }

                else if ("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track string; while stopped, any other text is
                    // replaced by "" unless the title already shows no_track.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }

                else if ("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED".equals(action)) {
                }

                else if ("com.mivorio.dev640835.app634405.broadcast.ERROR".equals(action)) {
                    String errorString = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
                    if (errorString != null)
                        setTrackTitle(errorString);
                }
            }
        }
    }

    /**
     * Both ringtone outcomes are recognised but no action is taken.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist with the stored modes and reconcile it with
     * the service; NOT_LOADED falls back to expanding from resources; EXPANDED and an
     * ERROR_EXPANDING status stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingOurPlaylist = false;

            if ("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: true when the service has no playlist or its
                // playlist matches the old local one.
                isPlayingOurPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audio190705_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null) {
                        boolean applyToService = true;
                        Playlist origPlaylist = audioService.getPlaylist();
                        if (origPlaylist != null) {
                            Playlist.checkState();
                            // The same instance needs no index fix-up; a matching but different
                            // instance gets the index of the service's current track; a different
                            // playlist leaves the service untouched.
                            if (!origPlaylist.sameAs(playlist)) {
                                if (origPlaylist.matches(servicePlaylist)) {
                                    int origIndex = origPlaylist.getCurrentIndex();
                                    int currIndex = -1;

                                    // Example: the service is on index 3 and the old list's item 3
                                    // is the same track, so 3 is kept; if the tracks moved, the
                                    // new list is searched by item and then by URL.
                                    if ((origIndex != -1) &&
                                            AudioItem.isSameTrack(origPlaylist.getItem(origIndex), audioService.getCurrentItem())) {
                                        currIndex = origIndex;
                                    }
                                    else {
                                        AudioItem origItem = audioService.getCurrentItem();
                                        if (origItem != null) {
                                            currIndex = servicePlaylist.indexOf(origItem);
                                            if (currIndex == -1) {
                                                currIndex = servicePlaylist.indexOfUrl(origItem.url);
                                            }
                                        }
                                    }

                                    // When no match is found the index stays at -1 and the new
                                    // list keeps its own current index.
                                    if (servicePlaylist.isValidIndex(currIndex)) {
                                        servicePlaylist.setCurrentIndex(currIndex);
                                    }
                                }
                                else {
                                    // The service is playing something else; leave it alone.
                                    applyToService = false;
                                }
                            }
                            if (applyToService) {
                                servicePlaylist.playbackState = audioService.getPlaybackState();
                            }
                        }
                        // A service with no playlist at all also receives the new one.
                        if (applyToService) {
                            audioService.setPlaylist(servicePlaylist);
                            audioService.queueIndex = 0;
                        }
                    }

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                    // Uses the value worked out before the swap, and playlist is now the manager's
                    // instance.
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updateSeekBar();
                    if ((audioService != null) && isPlayingOurPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingOurPlaylist =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist servicePlaylist = Audio190705_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if (audioService != null) {
                        boolean applyToService = true;
                        Playlist origPlaylist = audioService.getPlaylist();
                        if (origPlaylist != null) {
                            Playlist.checkState();
                            if (!origPlaylist.sameAs(playlist)) {
                                if (origPlaylist.matches(servicePlaylist)) {
                                    int origIndex = origPlaylist.getCurrentIndex();
                                    int currIndex = -1;

                                    if ((origIndex != -1) &&
                                            AudioItem.isSameTrack(origPlaylist.getItem(origIndex), audioService.getCurrentItem())) {
                                        currIndex = origIndex;
                                    }
                                    else {
                                        AudioItem origItem = audioService.getCurrentItem();
                                        if (origItem != null) {
                                            currIndex = servicePlaylist.indexOf(origItem);
                                            if (currIndex == -1) {
                                                currIndex = servicePlaylist.indexOfUrl(origItem.url);
                                            }
                                        }
                                    }

                                    if (servicePlaylist.isValidIndex(currIndex)) {
                                        servicePlaylist.setCurrentIndex(currIndex);
                                    }
                                }
                                else {
                                    // The service is playing something else; leave it alone.
                                    applyToService = false;
                                }
                            }
                            if (applyToService) {
                                servicePlaylist.playbackState = audioService.getPlaybackState();
                            }
                        }
                        if (applyToService) {
                            audioService.setPlaylist(servicePlaylist);
                            audioService.queueIndex = 0;
                        }
                    }

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the status string is not a
                    // PlaylistStatus name; statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart: an EXPANDED status expands again
        // from resources, while SAVED reloads the file with a one-day age limit.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio190705_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }
}
