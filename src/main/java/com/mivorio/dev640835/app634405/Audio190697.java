/*
 * Shows a playlist of audio tracks with transport controls, and hands playback to a bound
 * AudioService and per-track download state to a bound AudioCacheService. The list is built at
 * once from resource arrays, or it is loaded and expanded by the Audio190697_PlaylistManager
 * service, whose broadcasts reach PlaylistManagerReceiver. Player broadcasts reach
 * AudioServiceReceiver and drive the title, seek bar, play/pause buttons and blinking elapsed
 * time. Shuffle and repeat modes live in a private SharedPreferences file and are copied onto both
 * the activity's list and the service's list. Services and receivers are bound and registered in
 * onStart and released in onStop, so the service references stay null until their connections
 * arrive. A row's context menu can hand a track to SetRingtoneService, manage its cached download,
 * or open a track info dialog filled by a background fetch.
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
import android.graphics.Color;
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
 * Acts as its own click listener for the transport buttons and mode indicators. It also acts as
 * the PlaylistAdapter's listener for row taps and row context menus, so each user action on the
 * screen ends up in onClick, onTrackClick, onCreateTrackContextMenu or onContextItemSelected.
 */
public class Audio190697 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean firstLaunch = true;

    // ---------------------------------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------------------------------

    private static final String PREFS_NAME = "com.mivorio.dev640835.app634405.AudioActivity";
    /**
     * Keys inside PREFS_NAME under which the shuffle and repeat modes are stored as enum constant
     * names. loadShuffleMode and loadRepeatMode read them back with valueOf, so renaming a
     * constant would make that call throw on a value stored earlier.
     */
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * The file name passed to the playlist manager on every load, save and expand, so all three
     * act on the same stored playlist.
     */
    private static final String CONTENT_FILENAME = "Audio190697_playlist.json";
    /**
     * The cache file the cache service is switched to as soon as it binds, before the cache-state
     * pass reads any item.
     */
    private static final String CACHE_FILENAME = "Audio190697_cache.dat";

    // Context menu group IDs
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * A context menu entry's group ID picks the action and its item ID carries the track's row
     * position; onContextItemSelected relies on both.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes a pending sound
     * assignment only for this code.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // ---------------------------------------------------------------------------------------------
    // Fields
    // ---------------------------------------------------------------------------------------------

    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int streamId = -1;
    /**
     * Which sound is waiting for a permission: 1 for ringtone, 2 for notification, 3 for alarm, or
     * -1 when nothing is pending. It is set before any dialog or permission request and reset to
     * -1 on every outcome.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist index of the track waiting to be assigned, which setTrackAsSound later
     * receives as its item index; -1 when nothing is pending.
     */
    private int pendingRequestType = -1;
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    private int colorPrimary;
    /**
     * Tints for active and inactive controls. These starting values are replaced by
     * applyThemeColors, which onCreate calls with -1 and onToolbarSwatchReady calls with the
     * toolbar's foreground colour.
     */
    private int colorOn = Color.argb(0xdf, 0xff, 0xff, 0xff);
    private int colorOff = Color.argb(0xdf, 0xff, 0xff, 0xff);
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested covers the gap
     * between bindService and that callback, so onStart doesn't bind twice and onStop still
     * unbinds a bind that hasn't connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Takes the return value of bindService in onStart and is then set again by the connection
     * callbacks; onStop unbinds only while it is true.
     */
    private boolean cacheBound;
    /**
     * These four flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on the chosen entry.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    /**
     * Created along with the activity, so its posts run on the main thread; fetch callbacks use it
     * to move dialog work there.
     */
    private final Handler handler = new Handler();
    /**
     * The running cache-state pass; onStop cancels and clears it.
     */
    private CacheStateTask cacheTask;
    private PendingTask cacheServiceLink;
    private AudioCacheService audioCacheService;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info the progress dialog (ID 3) is fetching. onPrepareDialog reads it,
     * onSaveInstanceState saves it, and it is cleared once the fetch finishes or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL before its metadata is fetched: when the two are equal the
     * fetch is skipped and the dialog opens without stream data. Being volatile makes a write on
     * one thread visible to reads on others.
     */
    volatile String lastBad7Html;
    private boolean playlistExpandable;
    /**
     * When set, the first track is started once the player connects or the list view refreshes,
     * and the flag is then cleared.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it then; it is saved and restored across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set for an expandable playlist; decides whether onCreateOptionsMenu keeps the Refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. Its OK and cancel handlers clear it,
     * and it is saved so that onCreate passes a zero age limit to the load while the dialog is
     * showing.
     */
    boolean showingTrackInfo;
    private int lastRotation = -1;

    /**
     * When the player binds, the seek bar and blinking state are brought up to date and the
     * activity's playlist is reconciled with whatever list the service already holds.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef; the cast expects the player to
            // hand back a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // The seek bar needs audioService, so it can show live progress only from this point
            // on.
            updateSeekBar();

            // A player that is already paused when the connection arrives starts the elapsed-time
            // blinking at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconcile any differences between the playlist we were started with and the one used
            // by the player service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this activity's list with the
                // queue index at 0 and play-on-load switched off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else {
                    // When matches reports the two lists as the same, the activity adopts the
                    // service's instance and points the adapter at it, so both sides share one
                    // object. A service list that doesn't match is left untouched.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.queueIndex = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh that was waiting for the service is carried out now by starting track
                // 0.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn from the stored preferences whether or not a playlist
            // exists yet.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On binding, the cache service is switched to this screen's cache file and a CacheStateTask
     * is started with a reference back to the activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache file must be switched before the task starts, because the task reads item
            // states from this same service.
            audioCacheService.switchCacheFile(CACHE_FILENAME);
            cacheTask = new CacheStateTask();
            cacheTask.activity = Audio190697.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheServiceLink = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each run flips the elapsed-time view between visible and invisible, so repeated
                // runs by the BlinkController make it blink; stopBlinking forces it back to
                // visible.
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
     * Updates the seek bar and elapsed time once, then reposts itself every 1000 ms only while the
     * service reports that it is playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none to report; the text then falls
                    // back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: the title Song, the album A, no artist and the
     * year 1999 give Song (A, 1999). Without a title the URL is used on its own, or an empty
     * string when the URL is empty too, and the album, artist and year part is skipped.
     */
    private String formatTrackText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            nowPlayingText = item.title;
            if (nowPlayingText == null || nowPlayingText.length() <= 0) {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.url;
                } else {
                    nowPlayingText = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean added = false;

                if ((album != null && album.length() > 0) ||
                        (artist != null && artist.length() > 0) ||
                        (year != null && year.length() > 0)) {

                    nowPlayingText += " (";

                    if (album != null && album.length() > 0) {
                        nowPlayingText += album;
                        added = true;
                    }
                    if (artist != null && artist.length() > 0) {
                        if (added) {
                            nowPlayingText += ", ";
                        }
                        nowPlayingText += artist;
                        added = true;
                    }
                    if (year != null && year.length() > 0) {
                        if (added) {
                            nowPlayingText += ", ";
                        }
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                }

                // When shouldShowUrl is true, a space and the URL are appended after the title and
                // any details.
                if (item.shouldShowUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
        }

        // The text is always wrapped in the listening_to string, even when the built text is
        // empty.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Stores the request code (1 ringtone, 2 notification, 3 alarm) and the track index, then
     * makes sure the storage write permission is held before setTrackAsSound runs. If the
     * permission is missing, a rationale dialog or the system request is shown and
     * onRequestPermissionsResult finishes the job; if it is held, the sound is set at once.
     */
    private void setSoundWithPermission(int permissionRequestCode, int type) {
        pendingRequestCode = permissionRequestCode;
        pendingRequestType = type;

        // The rationale dialog is shown when the platform reports that the user has turned the
        // request down before; otherwise the permission is requested straight away.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener positiveListener = null;
                DialogInterface.OnCancelListener cancelListener = null;

                // OK requests the permission with the stored code, and Cancel or any other button
                // drops the pending request. One listener serves both buttons because
                // showConfirmDialog passes it to each.
                positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio190697.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog by back or by an outside touch also drops the pending
                // request.
                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                this.showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        positiveListener,
                        cancelListener);


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // Permission has already been granted

            switch (permissionRequestCode) {
                // Maps the request codes to RingtoneManager types; pendingRequestType holds the
                // track index that was passed in as type.
                case 1: setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM); break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist, passing the largest age
     * allowed in milliseconds. PlaylistManagerReceiver handles the manager's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long ageFilterMsecs) {
        Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.action.LOAD",
                null,
                this,
                Audio190697_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME",
                CONTENT_FILENAME);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", ageFilterMsecs);

        startService(intent);
    }

    /**
     * True only for a non-null URL that differs from lastBad7Html; a null URL counts as not
     * different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null && !html.equals(lastBad7Html));
    }

    /**
     * Fills the fields that onPrepareDialog shows in the track info dialog. Without stream data
     * only the title and description are set. With stream data, the station name goes two line
     * breaks below the title, and the status, listener counts, peak, maximum and bitrate each take
     * one line.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        if (info == null || info == ShoutcastInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");

            if (info.getName().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getName();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero onlineStatus counts as online.
            trackInfoShoutcast = (info.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
                    separator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Artist, album and year are blanked, so onPrepareDialog hides those rows for info filled
        // here.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** The track info fetch is over. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** The track info opens at its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built anew, with its button, when it next shows. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Called with a stream's fetched metadata, or directly with empty info for a stream whose URL
     * equals lastBad7Html. The fetch state is cleared at once, and the dialog switch is posted to
     * the main thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // On the main thread the progress dialog is discarded before the info dialog is shown,
            // so the two never appear together.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Without an indicator view, nothing happens. Sequential mode and any other value reset the
     * icon and dim it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
                // Shuffle only changes the tint and keeps whatever drawable the view already has.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and the service's list, updates the indicator,
     * stores the mode and shows the toast when one is given. Choosing shuffle reorders the lists
     * at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or
                // isSameContent reports that it differs from the local one.
                if (playlist == null || !servicePlaylist.isSameContent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit writes before returning, and the next loadShuffleMode reads this stored value
        // back to decide the next toggle.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Off is dimmed, while one-track and all-tracks use colorOn, with a different icon for
     * one-track.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same order as setShuffleMode for the repeat mode: the service first, then the local list,
     * the indicator, the stored preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons, so it has to switch on the button code it receives;
     * dismissing by back or by an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one already shown rather than
     * waiting behind it. Null or empty messages are ignored.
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
     * True only when audioService is set and its current list matches this activity's. The
     * play/pause buttons, seek bar and player broadcasts follow the service only in that case.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The requested state is combined with isPlaylistPlaying, so the play button shows while
     * another list plays. When both views exist, exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlaylistPlaying();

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
     * A file counts as cached only when the cache service is bound, the URI is non-empty and the
     * cache's file for that URI exists on disk.
     */
    private boolean isCachedFileAvailable(String uri) {
        AudioCacheService cache = audioCacheService;
        return cache != null && uri != null && uri.length() > 0
                && new File(cache.getItemPath(uri)).exists();
    }

    // Hands the given playlist to the player service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds no list, the new
        // list is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // If the service is on a list other than the activity's previous one, and the new
                // list doesn't match it either, the service keeps its own list and nothing is
                // handed over.
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The index comes from the service list when that list's current entry is the
                    // track the service reports. Otherwise the reported track is looked up in the
                    // new list by item, then by URL. Example: the service list's index is -1 but
                    // the service is on item X, which sits at position 5 in the new list, so 5 is
                    // used.
                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistTrackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(servicePlaylistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem servicePlaylistTrack = audioService.getCurrentItem();
                        if (servicePlaylistTrack != null) {
                            servicePlaylistTrackIndex = newPlaylist.indexOf(servicePlaylistTrack);
                            if (servicePlaylistTrackIndex == -1) {
                                servicePlaylistTrackIndex = newPlaylist.indexOfUrl(servicePlaylistTrack.url);
                            }
                        } else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }
                    // An index that isn't valid for the new list, such as -1 for a track that
                    // wasn't found, leaves the new list's current index unchanged.
                    if (newPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }

                // Make sure the saved state of the playlist matches what is playing
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // queueIndex is reset to 0 on this hand-over, as on every other hand-over in this
            // class.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev640835.app634405.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Saves the playlist through the manager service. The list goes through the manager's static
     * setter, and the intent only names the file.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.action.SAVE",
                null,
                this,
                Audio190697_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME",
                CONTENT_FILENAME);

        Audio190697_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
        }
    }

    /**
     * Missing keys default to OFF. valueOf either returns a constant or throws, so the fallback
     * chain below runs only when no preferences object comes back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        }

        // The fallback prefers the local list's mode, then the player's, then OFF.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Works like loadRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String prefsStringValue = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(prefsStringValue);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Both indicators follow the stored preferences rather than the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Checks the storage, the index, the stream type and, for ringtones, telephony. It then hands
     * the item, its playlist folder and the RingtoneManager type to SetRingtoneService. Each
     * failed check shows a long toast instead.
     */
    private void setTrackAsSound(int itemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    // A live stream can't be assigned; the toast names the sound type through
                    // getSoundTypeName.
                    if (item.stream.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // A device that hasTelephony judges to have no phone radio can't take a
                        // ringtone, though the other two sound types are still allowed.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // SetRingtoneReceiver, registered in onStart, listens for the
                            // broadcasts of this service.
                            Intent intent = new Intent(
                                    this,
                                    SetRingtoneService.class);

                            intent.putExtra(
                                    "com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM",
                                    item);

                            intent.putExtra(
                                    "com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

                            intent.putExtra(
                                    "com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_TYPE",
                                    type);

                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws on any other value; every caller
     * here passes one of the three.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk and the player's state on a
     * worker thread, and returns whether anything changed. onPostExecute then redraws the list on
     * the main thread. Cancellation is checked once per track.
     */
    final class CacheStateTask extends AsyncTask {

        Audio190697 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Bring the cache states of the tracks in line with what the player is doing
            boolean somethingChanged;
            // onStop may clear the activity's field while this runs, so one reference is kept.
            final AudioCacheService cache = activity.audioCacheService;

            // Without a playlist or a bound cache, nothing is checked and false is returned.
            if (activity.playlist != null && cache != null) {
                boolean cacheEnabled = CacheSettings.isKeepingCache();
                boolean cachePlaylistAsap = CacheSettings.isAutoDownloading();

                if (activity.audioService != null) {
                    // When the service plays a different list, each track is compared with
                    // AudioItem.empty(), and the now-playing step at the bottom is skipped by
                    // thisListIsPlaying.
                    boolean thisListIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());

                    AudioItem nowPlayingItem = thisListIsPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    somethingChanged = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String remoteUri = item.url;
                            boolean isNowPlaying = item.isSameAs(nowPlayingItem);

                            if (cache.containsItem(remoteUri)) {
                                CacheItem cacheItem = cache.getCacheItem(remoteUri);
                                // A record marked downloaded is reset when caching is off or its
                                // file is missing from disk.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(remoteUri))) {
                                    cache.setItemDownloaded(remoteUri, false);
                                    somethingChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a queued track that is downloadable and
                                // not live is started. Otherwise a track still marked PLAYING or
                                // STREAMING that is no longer current is set to STOPPED.
                                if (cachePlaylistAsap && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLiveStream()) {
                                        cache.startDownload(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!thisListIsPlaying || !isNowPlaying)) {
                                    cache.setItemStatus(remoteUri, CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and unchanged in any
                            // other state. These writes always count as a change, so each pass
                            // redraws the list while something plays or is paused.
                            if (thisListIsPlaying && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(remoteUri, CacheItem.CacheState.STREAMING);
                                        somethingChanged = true;
                                    } else {
                                        cache.setItemStatus(remoteUri, CacheItem.CacheState.PLAYING);
                                        somethingChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(remoteUri, CacheItem.CacheState.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound, only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    somethingChanged = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String remoteUri = item.url;
                            if (cache.containsItem(remoteUri)
                                    && cache.getCacheItem(remoteUri).downloaded
                                    && !(cacheEnabled && activity.isCachedFileAvailable(remoteUri))) {
                                cache.setItemDownloaded(remoteUri, false);
                                somethingChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                somethingChanged = false;
            }
            // Every path returns a Boolean, so the unboxing in onPostExecute never meets null.
            return new Boolean(somethingChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; a cancelled task or a pass with no changes skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean publish = (Boolean) result;
            if (!isCancelled() && publish && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds a row's context menu. Each entry's item ID is the row position, which
     * onContextItemSelected reads back, and the group ID names the action. A row without an item
     * gets the generic title and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setTrackAsSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_SET_RINGTONE,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE,
                        position,
                        0,
                        R.string.audio_context_menu_share);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Back from the system write-settings screen: if writing is now allowed, the pending
     * assignment is retried through the storage permission step; otherwise it is dropped. Other
     * request codes go straight to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop are sent to the player service as intents. Previous and next go to the
     * service only while this list is playing, and otherwise just move the list's current track.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service first, which switches the player
                    // over from any other list; the list's current index, or 0 without a list,
                    // picks the track.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While this list is playing, the service moves the track itself and reports back
                // through broadcasts.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Without playback, previous only moves the local cursor and redraws the rows.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, starting from the stored preference.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = loadRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast naming
                // the new mode.
                switch (mode) {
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
     * Dispatches context actions by group ID, with the item ID as the track position. Any known
     * group returns true; unknown groups and an item ID of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean actionTaken;

        final int index = item.getItemId();

        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_SET_RINGTONE:
                    // On newer platforms, assigning a sound first needs the write-settings right.
                    // Without it, the settings screen flow runs and onActivityResult resumes
                    // later. Codes 1, 2 and 3 pick ringtone, notification and alarm.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;
                case MENU_GROUP_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // The share text is the formatted track text, with the stream name
                                // as a fallback if it comes out empty.
                                String nowPlayingText = formatTrackText(audioItem);

                                if (nowPlayingText.length() == 0) {
                                    String streamName = ColorResolver.resolveName(
                                            this,
                                            streamId);
                                    nowPlayingText = getString(R.string.listening_to, streamName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }


                        // The share chooser opens only when an item was found; the error toasts
                        // cover the other cases.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.stream.isLiveStream();
                            // The item is parked in pendingTrackItem and the progress dialog (ID
                            // 3) is shown; onPrepareDialog for that dialog starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 use the bound cache service directly, or start it with a
                // DOWNLOAD intent when it isn't bound. The flag sent as AUTOPLAY and as the third
                // argument of startDownload is the only difference between them. Live streams and
                // items that can't be downloaded are skipped.
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    // Download only
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track through playTrackAt.
                case 14:
                    playTrackAt(index);
                    break;
                case 15:
                    playTrackAt(index);
                    break;
                // Pause and stop act only when this list is the player's and canPlay accepts the
                // index.
                case 16:
                    // Pause, if this is the track being played
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                        audioService.queueIndex = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    // Stop, if this is the track being played
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                        audioService.queueIndex = 0;
                        audioService.setPlayOnLoad(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Rewind seeks the player to 0 when this list is playing and canPlay accepts the
                // index. The saved cache progress is also reset whenever the cache is bound. The
                // rows redraw after a seek or a cache reset.
                case 18:
                    // Rewind the track to its start
                    if (audioService != null && playlist != null) {
                        boolean cacheUpdated;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(index)) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            }
                            cacheUpdated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            cacheUpdated = true;
                        } else {
                            cacheUpdated = false;
                        }

                        if (cacheUpdated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deleting goes through the bound cache service, or through a DELETE intent when
                // the cache service isn't bound.
                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev640835.app634405.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            actionTaken = true;
        } else {
            // An item ID of -1 means no row position was attached, so the superclass decides.
            actionTaken = super.onContextItemSelected(item);
        }
        return actionTaken;
    }

    /**
     * Sets up the controls and the list, restores the saved dialog and refresh state, and then
     * obtains a playlist. The list comes straight from resources when nothing needs expanding, or
     * through the playlist manager otherwise.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio190697_activity_title);

        // Set up views
        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated view keeps the ID from its own layout instead of
            // taking the stub's.
            musicControlStub.setInflatedId(-1);

            View musicControls = musicControlStub.inflate();
            if (musicControls == null) {
                musicControlStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size doesn't depend on its items, so adapter changes don't force
        // it to measure itself again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore any saved information
        boolean trackInfoPending;
        // Restores the values onSaveInstanceState wrote, using the same keys.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The track info counts as pending when a fetch was in progress or the dialog was
            // open.
            trackInfoPending = pendingTrackItem != null ? true : wasShowingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status text is shown again at once, before any player broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        pendingRefresh = false;

        // When the manager is already loading or expanding, nothing is started here, and the list
        // arrives later through PlaylistManagerReceiver.
        if (!Audio190697_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if this playlist needs to be refreshed from a remote feed
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio190697_track_types,
                    R.array.Audio190697_track_files);

            if (playlistExpandable) {
                // The track list begins with a remote feed, so we need an activity action for this
                needRefreshAction = true;

                // The stored list may be up to 24*60*60*1000 = 86,400,000 ms old, which is one
                // day; while track info is open or pending, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                // No remote feed is required; load the playlist now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same file name is used in expandPlaylist, and the modes come from the
                // preferences, so the list starts in the stored shuffle and repeat state.
                expander.fileName = "Audio190697/playlist_634405_640835_190697";

                Playlist.PlaylistExpander loaded = expander.withResources(
                        this,
                        R.array.Audio190697_track_files,
                        R.array.Audio190697_track_titles,
                        R.array.Audio190697_track_descriptions,
                        R.array.Audio190697_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerName = getClass().getName();
                // The list is built synchronously here, so the view can be filled at once.
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are computed here; a recreated activity keeps
            // the ones it just restored.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio190697_track_types,
                        R.array.Audio190697_track_files);
            }

            // An expansion that is already running gets the spinner, which waits for the menu if
            // the menu doesn't exist yet.
            if (Audio190697_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // initialize rotation
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Takes colorOn from the given colour, or from the toolbar theme when -1 is passed, derives
     * colorOff from the theme as a secondary shade of colorOn, and then tints the controls. The
     * transport buttons and time texts get colorOn, and the two mode indicators get colorOff.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorOn = ThemeUtils.toColor(ThemeUtils.resolveValue(this, toolbarTheme));
            }
        } else {
            colorOn = color;
        }
        // Without a toolbar theme, colorOff stays equal to colorOn, so both indicator states share
        // one colour.
        colorOff = colorOn;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            colorOff = ThemeUtils.toSecondaryColor(ThemeUtils.resolveValue(this, toolbarTheme), colorOn);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }
    }

    /**
     * A background of -1 leaves the controls' background as it is; the foreground, -1 included,
     * goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            colorPrimary = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(colorPrimary);
            }
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 shows the track info and keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill. Dialog 3 is the indeterminate progress shown while the info is
     * fetched. The OK and cancel handlers on dialog 2 both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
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
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the running fetch and discards the
                        // dialog, so a fresh one is built next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * Keeps the share item only when shareMenuVisible is set, and the refresh item only when
     * needRefreshAction is set. A spinner requested before the menu existed starts now that
     * refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            // Configure share item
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

        // refreshMenuItem is what startRefreshSpinner and stopRefreshSpinner act on; null makes
        // them only record the request.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels an unfinished info fetch and drops the player reference as the activity goes away.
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
     * Shuffle items return false, so the superclass also handles them; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {

                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder isn't worth sharing, so the text falls through to
                    // the next source.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShowUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.url;
                    }
                } else {
                    // Without a playing track, the list's current item is shared, and the stream
                    // name is used when that also gives nothing.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = formatTrackText(playlist.getCurrentItem());
                    }
                }

                if (nowPlayingText.length() == 0) {
                    String streamName = ColorResolver.resolveName(
                            this,
                            streamId);
                    nowPlayingText = getString(R.string.listening_to, streamName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can scroll back to it.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // The repeat modes set here are stored and reach the service as well, the same as
                // the indicator's cycle.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and the current track each time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistPosition();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields each time it shows. For dialog 3 it starts the
     * fetch whose result replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section's heading, rule and text are shown only when its text is non-empty;
                // the title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = ((TextView) trackInfoView.findViewById(R.id.title_text));
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View line = trackInfoView.findViewById(R.id.artist_heading);
                    View lineTwo = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    line = trackInfoView.findViewById(R.id.album_heading);
                    lineTwo = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    line = trackInfoView.findViewById(R.id.year_heading);
                    lineTwo = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast info
                    line = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineTwo = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    line = trackInfoView.findViewById(R.id.description_heading);
                    lineTwo = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has been laid
                                // out. trackInfoScrollY is 0 after a fresh fetch and the saved
                                // offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (lineTwo != null) {
                            lineTwo.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Live streams get Shoutcast metadata unless their URL equals lastBad7Html, in
                // which case the dialog opens with empty stream info. Other tracks have their tags
                // read from the asset or the URL.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.stream.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.url)) {
                            pendingTrackItem = item;
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new ShoutcastListener() {
                                @Override
                                public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        // The tag callback stores the title, tags and description, then posts the
                        // dialog switch to the main thread.
                        TrackInfoListener trackInfoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo tags) {
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                trackInfoTitle = item.title;
                                trackInfoAlbum = tags.album;
                                trackInfoArtist = tags.artist;
                                trackInfoYear = tags.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.url;
                                String folderPath = (playlist != null) ? playlist.folder : null;
                                // Asset paths are taken relative to the playlist folder when that
                                // is set and non-empty. Example: the folder audio and the URL
                                // a.mp3 open audio/a.mp3.
                                String path = folderPath != null && !"".equals(folderPath)
                                        ? folderPath + "/" + assetPath
                                        : assetPath;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // An asset that can't be opened still gets an info dialog, only
                                // without its tags.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    // Show what is known about the track without the asset's tags
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            fillTrackInfo(item, ShoutcastInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Tracks that aren't assets have their tags read from the URL instead.
                            UrlInfoTask urlTask = new UrlInfoTask(trackInfoListener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // just removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem modeMenuItem = shuffleModeSubmenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                int modeId;
                Playlist.RepeatMode mode = loadRepeatMode();
                // Any mode other than the three known ones checks the off entry.
                switch (mode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        modeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeMenuItem = repeatModeSubmenu.findItem(modeId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Completes a storage permission request: codes 1 to 3 set the pending track as ringtone,
     * notification or alarm sound when the first result is granted. An empty result array means
     * the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }

        // The pending state is cleared whatever the outcome, including for codes this activity
        // didn't issue.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * For an expandable list, the manager's saved status decides what happens on return: an
     * expanded list is expanded again, and a saved one is reloaded with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio190697_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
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
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the dialog, refresh and status state under the keys onCreate reads. The scroll offset
     * is taken from the dialog only while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it isn't running.
            Intent intent = new Intent("com.mivorio.dev640835.app634405.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound takes the return value of bindService, so a failed bind leaves it false and
        // onStop doesn't unbind.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // the fields again, so each start registers each one once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services and unregisters all receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio190697_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind that is still waiting for its connection has to be unbound too, hence the check
        // on serviceBindRequested.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // The title and seek bar views are dropped so that they are looked up again after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, which are separate
     * from PREFS_NAME, and adds the playback state and current track when a playlist exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * From API 23, writing system settings needs Settings.System.canWrite; older versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    /**
     * Stores the pending code and track, then asks the user to open the system write-settings
     * screen. onActivityResult picks the flow up again with WRITE_SETTINGS_REQUEST_CODE.
     */
    private void requestWriteSettingsThenSet(int permissionRequestCode, int type) {
        pendingRequestCode = permissionRequestCode;
        pendingRequestType = type;

        DialogInterface.OnClickListener positiveListener = null;
        DialogInterface.OnCancelListener cancelListener = null;

        positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly.
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app634405"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        this.showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                positiveListener,
                cancelListener);
    }

    /**
     * Shows an indeterminate spinner in place of the refresh item. Before the menu exists, it only
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);

            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(
                    refreshMenuItem,
                    (View) null);
        }

        startProgressWhenReady = false;
    }

    /**
     * A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null) {
            int phoneType = tm.getPhoneType();

            if (phoneType == 0) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Does nothing until the elapsed-time view has been looked up.
     */
    private void stopBlinking() {
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Moves the list to the track, hands the list to the player with play-on-load off, and sends a
     * play intent for that index.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is sent when the adapter has no item at the index or no player is bound,
        // although the list's current index has already moved.
        if ((adapter != null ? adapter.getItemAt(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the title view makes updateSeekBar fetch the new track's title.
            trackTitleView = null;
            // If the player isn't bound yet, it is bound with the same play intent; otherwise the
            // seek bar is refreshed at once.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The seek bar is enabled only while this list is the one playing: its range is the track
     * duration, its progress and times come from the service, and the progress loop starts while
     * playing. Otherwise it is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the player only while this list is playing, but the elapsed
                // text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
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

                // The buttons follow the player's state once the seek bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded list replaces the activity's list, takes
     * the stored modes and is synced with the player. A list that couldn't be loaded is expanded
     * instead, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // reload stays true only when a player is bound and its list is missing or matches the
            // current one, so the hand-over below always has a service to call.
            boolean reload = true;
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the playlist to the service when it is not playing another list
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    reload = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The loaded list is taken from the manager's static holder, not from the
                // broadcast.
                Playlist loadedPlaylist = Audio190697_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylistFile();

                    if (reload) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    // The blinking resumes if the player was paused on this list.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored list could be loaded, so one is built by expanding instead.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    reload = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist expandedPlaylist = Audio190697_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (reload) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();

            } else if (!"com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf requires the extra to be the name of a PlaylistStatus constant.
                    PlaylistStatus expandStatus = PlaylistStatus.valueOf(statusName);
                    switch (expandStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from player broadcasts; every broadcast is ignored unless this list is
     * the one playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();

            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
                    // The state extra is parsed with valueOf, so it has to be a PlaybackState
                    // constant name. After any state change the rows are redrawn.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            // Preparing already counts as playing for the buttons, and the elapsed
                            // time restarts from 0:00.
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // Stopping clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Pausing makes the elapsed time blink until the next Preparing, Stopped
                        // or Playing state.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev640835.app634405.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackTitle =
                            intent.getStringExtra("com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT");

                    // An empty title becomes the no_track text. While the player is stopped, a
                    // real title is blanked unless the status already shows no_track.
                    if (trackTitle == null || trackTitle.length() == 0) {
                        trackTitle = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                                audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                    setTrackTitleText(trackTitle);
                } else if (!"com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev640835.app634405.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * statusText keeps the last text shown, so it can be saved and restored across recreation.
     */
    private void setTrackTitleText(String s) {
        statusText = s;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Starts the manager's EXPAND action. The intent carries the resource array IDs and the file
     * name, and the manager is told to save after expanding. The spinner runs until
     * PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio190697_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.fileName = "Audio190697/playlist_634405_640835_190697";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerName = getClass().getName();

        // The manager receives the list built here, with the stored modes, through its static
        // holder rather than through the intent.
        Audio190697_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra(
                "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio190697_track_files);
        intent.putExtra(
                "com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio190697_track_titles);
        intent.putExtra(
                "com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio190697_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio190697_track_types);

        intent.putExtra(
                "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME",
                CONTENT_FILENAME);

        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later hands it the new list, then scrolls back to the
     * saved position and carries out any pending refresh.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter trackAdapter
                        = new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio190697);

                recyclerView.setAdapter(trackAdapter);
            } else {
                // The adapter needs to notice that the list changed members, not just updated attributes
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex is the row savePlaylistPosition stored in the activity's own preferences,
            // 0 when none is stored.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.matches(audioService.getPlaylist());
                // Playback starts only when the player is stopped, or paused on a different list,
                // so a pause on this same list isn't overridden.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }
}
