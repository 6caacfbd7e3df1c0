/*
 * Shows a playlist of audio tracks taken from resource arrays and drives playback through a bound
 * playback service, with per-track actions for sharing, track info, caching and ringtones. The
 * activity keeps its own playlist and compares it with the service's list through matches(), so
 * controls only command the service when both describe the same list. An expandable playlist is
 * loaded, expanded and saved by a playlist manager service that answers through broadcasts;
 * otherwise the playlist is built directly in onCreate. Shuffle and repeat modes are stored in
 * shared preferences and read back whenever needed. onStart binds services and registers
 * receivers; onStop saves, cancels, unbinds and unregisters.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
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
 * Acts as its own click listener for the transport buttons and as the row click and row
 * context-menu listener for PlaylistAdapter, so every user action funnels into onClick,
 * onTrackClick, onCreateTrackContextMenu or onContextItemSelected. Shared state such as playlist,
 * audioService and cacheService is read and written from those handlers, from the broadcast
 * receivers and from the service connections, all of which check for null because the services can
 * be unbound at any moment.
 */
public class Audio190704 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Request code for the system write-settings screen started with startActivityForResult;
     * onActivityResult compares against it to resume a pending ringtone request once the user
     * returns.
     */
    private static final int NEED_WRITE_SETTINGS = 50;

    private static boolean active = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * True when the track resource arrays describe a playlist the manager service must expand. It
     * decides whether onCreate loads through the manager or builds the list in place, and whether
     * onStop saves and onRestart reloads. It survives recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or player-service connection starts the first track and
     * clears the flag, so playback starts at most once per request.
     */
    private boolean refreshPending;
    /**
     * The refresh action in the options menu, or null before the menu exists and when refresh is
     * removed from it; the progress spinner is shown by swapping this item's action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show the spinner that arrived before refreshItem existed;
     * onCreateOptionsMenu honours it once the item is found, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * The bound playback service, taken from the binder in playerConnection and dropped in
     * onDestroy. It stays null until the connection arrives, so every use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    private AudioCacheService cacheService;
    /**
     * Holds the result of bindService for the cache service, then true again on connection;
     * onStart skips rebinding while it is set and onStop unbinds only when it is set.
     */
    private boolean cacheConnected;
    private CacheRefreshTask cacheTask;

    /**
     * Passed to ColorResolver.resolveName when a share message would otherwise have no track text;
     * it starts at -1.
     */
    int sharePlatform = -1;

    private PendingTask cacheLoader;

    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or cancel,
     * and saved so the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info description, read from the live view in
     * onSaveInstanceState and reapplied when the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    /**
     * The item whose info is being fetched while the progress dialog is up. It is saved as a
     * parcelable so a recreated activity can restart the fetch, and both it and infoTask are
     * cleared together once the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last live stream whose metadata lookup gave nothing. isNewHtml compares against
     * it so the same stream is not queried again, and it is saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Each of these flags gates both adding a context menu entry and acting on it in
     * onContextItemSelected. With the values here, only the share entry appears among the four.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Starting colours, used until applyColors replaces them with theme or swatch colours.
     * accentColor marks active controls and modes; iconTintColor marks inactive mode icons.
     */
    private int accentColor = 0xdfffffff;
    private int iconTintColor = 0xdfffffff;

    /**
     * Carry a ringtone, notification or alarm request across the permission dialog and the
     * write-settings screen. -1 means nothing is pending, and both are reset together after every
     * outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * bindPending is set when bindService is called and serviceBound when the connection arrives.
     * onStop unbinds when either is set, so a bind that never connected is still released, and
     * onStart and playTrack check them to avoid binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Flipped on each blink tick; the tick applies the current value before flipping, so the
     * current-time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as showTrackInfo's dialog work, run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Counts the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a null manager
     * also counts as a phone. The result hides the ringtone menu entry and makes setRingtone
     * refuse the ringtone type on devices without telephony.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Handles results from the playlist manager service. It is registered in onStart and
     * unregistered in onStop, so results that arrive while the activity is stopped are not seen
     * here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because afterwards the
                // comparison would be against the new object. A service with no playlist counts as
                // playing this one, so it receives the loaded list.
                boolean isPlayingIt = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                // The stored modes are applied to the loaded list so the user's choice wins over
                // whatever the saved file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio190704_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist hands the new list to the service while keeping its
                    // current track; when isPlayingIt the service gets the list again with its
                    // queue index reset to zero.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded list back through the manager, which stores the
                    // object placed in its static slot by savePlaylist.
                    savePlaylist();

                    if (isPlayingIt) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();

                    // The current-time display blinks while paused, so the blink is restarted when
                    // the reloaded list is the one the service holds and it is paused.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is built from resources;
                // expandPlaylist shows the spinner and the outcome is handled by the
                // PLAYLIST_EXPANDED and ERROR branches.
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Mirrors the loaded branch but does not call savePlaylist, since expandPlaylist
                // already asks for SAVE_AFTER_EXPANDING, and it hides the spinner even when no
                // playlist came back.
                boolean isPlayingIt = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio190704_PlaylistManager.getPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingIt) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                hideProgressIndicator();
            } else if ("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved.
            } else if ("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name; valueOf throws
                // IllegalArgumentException for a name that is not a PlaylistStatus constant. Only
                // ERROR_EXPANDING hides the spinner, since that is the step that showed it.
                String extra = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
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
     * Registered in onStart and unregistered in onStop together with the other receivers; neither
     * of its two actions changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // We're not currently making use of the data from this broadcast.
            } else if ("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR".equals(action)) {
                // We're not currently making use of the data from this broadcast.
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Looks the button up on each call rather than caching it. SHUFFLE only changes the tint to
     * the accent colour and keeps the current drawable; SEQUENTIAL and any other value reset the
     * drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and, separately, to the service's playlist,
     * since they can be different objects. The local list is shuffled whenever SHUFFLE is chosen;
     * the service's list is shuffled on its own only when there is no local list or
     * isSameContent(playlist) is false. The mode is then stored under PLAYLIST_MODE, which
     * getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService == null ? null : audioService.getPlaylist());
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameContent(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences store = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null so the change is silent; the toolbar button passes a message so the
        // user sees the new state.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon in the inactive tint; ONE_TRACK switches to the repeat-one
     * icon and ALL_TRACKS to the plain icon, both ending with the accent tint. Unknown values fall
     * back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local playlist, the icon and the stored REPEAT_MODE
     * preference, so the next getRepeatMode call returns the new value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences store = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (store != null) {
            SharedPreferences.Editor editor = store.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The Toast is created once with empty text and then reused through setText, so quick
     * successive messages replace each other.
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
     * Builds "title (artist, album, year)" with only the present parts, then appends the URL when
     * shouldShowUrl allows it. Example: title "Song", artist "A", no album, year "1999" gives
     * "Song (A, 1999)". Without a title the URL alone is used, and with neither the part is empty.
     * The result is always the listening_to string formatted with that part, even when the part is
     * empty.
     */
    private String describeTrack(AudioItem trackInfo) {
        String result = "";
        if (trackInfo != null) {
            result = trackInfo.title;
            if (result != null && result.length() > 0) {
                String artist = trackInfo.artist;
                String album = trackInfo.album;
                String year = trackInfo.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                // The URL follows the title and details, separated by one space.
                if (trackInfo.shouldShowUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += trackInfo.url;
                }
            } else {
                String url = trackInfo.url;
                if (url != null && url.length() > 0) {
                    result = trackInfo.url;
                } else {
                    result = "";
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Both buttons report to confirmListener, which tells them apart by the button argument;
     * dismissing the dialog with back or an outside touch reaches rejectListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener rejectListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(rejectListener)
                .create()
                .show();
    }

    /**
     * BlinkController runs this repeatedly while started. Each run applies blinkVisible and then
     * flips it, so the current time alternates between visible and invisible; stopBlinking ends
     * the cycle and forces it visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
     * Refreshes the seek bar and the elapsed-time text from the service, then reschedules itself
     * one second later only while the service reports playing, so the loop ends on its own after
     * pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * The binder exposes the service through serviceRef. After connecting, the seek bar and blink
     * state are refreshed, then the service's playlist is reconciled with the activity's, and
     * finally the mode icons are redrawn from the stored preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // The service may already be running with some other playlist.
            if (playlist != null && audioService != null) {
                // An empty service gets this activity's list without starting playback. A matching
                // service list replaces the local object so both share one current index, and the
                // adapter is pointed at it. A different non-empty list is left alone.
                Playlist existingPlaylist = audioService.getPlaylist();
                if (existingPlaylist == null || existingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setPlayOnLoad(false);
                } else if (playlist.matches(existingPlaylist)) {
                    playlist = existingPlaylist;
                    audioService.queueIndex = 0;
                    audioService.setPlayOnLoad(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(existingPlaylist);
                    }
                }
                // A start request recorded before the service connected is carried out now,
                // playing the first track once.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to this activity's cache file and a
     * CacheRefreshTask reconciles cache records with the playlist in the background. onStop
     * cancels that task before unbinding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            ServiceBinder binder = (ServiceBinder)rawBinder;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheConnected = true;
            cacheService.switchCacheFile("Audio190704_cache.dat");
            cacheTask = new CacheRefreshTask();
            cacheTask.activity = Audio190704.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;
            cacheLoader = null;
        }
    };

    /**
     * The view is looked up lazily and cached; onStop and playTrack null some of these caches so
     * they are looked up again after the layout may have changed.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Besides updating the view, records the text in statusText so it survives recreation and can
     * be compared with the no_track string.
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
     * The pause button shows only when the service is playing this activity's own playlist;
     * otherwise the play button shows, so exactly one of the two is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingThisPlaylist());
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

    /**
     * Blinking may have left the time view invisible, so it is forced visible after the blink
     * stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps the three RingtoneManager types to user-facing names for error messages and throws
     * IllegalArgumentException for anything else; the default label is matched by value, so its
     * position first in the switch does not matter.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
        }
        return result;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and that a ringtone target has telephony. Only then is
     * SetRingtoneService started with the item, the playlist folder and the type. Each failed
     * check shows a long toast and stops.
     */
    private void setRingtone(int songIndex, int type) {
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mediaMounted) {
            if (playlist != null) {
                AudioItem trackInfo = (playlist.isValidIndex(songIndex) ? playlist.getItem(songIndex) : null);
                if (trackInfo != null) {
                    if (trackInfo.stream.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM", trackInfo);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These codes serve both as runtime-permission request codes and as selectors for which
     * ringtone type to set once storage access is granted.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Records the request first, because the permission result arrives later in
     * onRequestPermissionsResult, which only has the code and reads the track from
     * pendingTrackIndex. With permission already granted it acts at once; example: code
     * REQUEST_SET_RINGTONE for track 4 calls setRingtone(4, TYPE_RINGTONE) and clears both pending
     * values.
     */
    private void requestStorageThenSet(final int requestCode, final int songIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = songIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and the
            // permission is requested only after OK; declining or cancelling clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch(i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio190704.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No rationale needed, so the system prompt is shown directly with the caller's
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtone(songIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(songIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(songIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows an explanation and, on OK, opens the system screen that lets the user grant
     * write-settings access to this package. The pending values stay set so onActivityResult can
     * continue with the storage step.
     */
    private void requestWriteSettingsThenSet(int requestCode, int songIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = songIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch(i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev640835.app634405"));
                                startActivityForResult(intent, NEED_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android M there is no separate write-settings grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers pass the playlist field itself, so sameAs(playlist) compares the service list
        // against the new list. If the service holds a different list that also fails matches(),
        // nothing is handed over. Otherwise the service's current track is located: its current
        // index is used if it still points at the playing item, else the new list is searched by
        // item and then by URL; example: the playing item found at position 5 makes the new list's
        // current index 5. The playback state is copied before the list is handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.sameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * With the menu item present the spinner replaces its action view; otherwise the request is
     * remembered in startProgressPending for onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears any pending spinner request too, so a later menu creation does not show a stale
     * spinner.
     */
    private void hideProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * The manager reads its working playlist from a static slot, so the builder's result is placed
     * there before the service starts. The intent carries the resource ids of the track files,
     * titles, descriptions and types plus the JSON file name, and asks the manager to save after
     * expanding.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio190704_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio190704/playlist_634405_640835_190704";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio190704_PlaylistManager.setPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190704_track_files);
        expandIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190704_track_titles);
        expandIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190704_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190704_track_types);
        expandIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190704_playlist.json");
        expandIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showProgressIndicator();
    }

    /**
     * Asks the manager to load the saved JSON playlist with a maximum age in milliseconds chosen
     * by the caller; onCreate and onRestart pass one day, and onCreate passes zero when track info
     * is being restored.
     */
    private void loadPlaylist(long age) {
        Intent loadIntent = new Intent("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.action.LOAD", null, this, Audio190704_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190704_playlist.json");
        loadIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(loadIntent);
    }
    /**
     * The intent names only the file, so the playlist to save is put into the manager's static
     * slot before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.action.SAVE", null, this, Audio190704_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190704_playlist.json");
        Audio190704_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, with NO_POSITION mapped to 0, in this activity's own
     * preferences, together with the playback state and current track when a playlist exists.
     * refreshList reads listIndex back to restore the scroll.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences store = getPreferences(MODE_PRIVATE);
            if (store != null) {
                SharedPreferences.Editor editor = store.edit();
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
     * The first call creates the adapter with this activity as both row listeners; later calls
     * only swap in the current playlist. The saved scroll row is then restored, and a pending
     * start request plays the first track if the service is stopped, or paused on a different
     * list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio190704));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences store = getPreferences(MODE_PRIVATE);
            if (store != null) {
                int pos = store.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Proceeds only when the adapter has an item at the index and the service exists. The service
     * gets the activity's list without autoplay and is told to play that index through an intent;
     * trackTitleView is nulled so updateSeekBar fetches the new now-playing text. If the service
     * is not bound yet, the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItemAt(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setPlayOnLoad(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the preference file shared with setRepeatMode, with OFF as the
     * default name. The stored name is parsed with valueOf, which throws IllegalArgumentException
     * for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // The saved preference comes first
        SharedPreferences store = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (store != null) {
            repeatMode = Playlist.RepeatMode.valueOf(store.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Otherwise fall back to the playlist, the service or the default.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }  else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE from the same preference file as setShuffleMode, defaulting to
     * SEQUENTIAL, and parses it with valueOf, which throws IllegalArgumentException for an unknown
     * name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // The saved preference comes first
        SharedPreferences store = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (store != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(store.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // Otherwise fall back to the playlist, the service or the default.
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
     * The central test for whether the service is working on this activity's list; controls,
     * seeking and the service receiver all depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The seek bar is looked up again on each call because onStop drops the cached reference. It
     * is enabled only when the service holds this playlist; then its maximum is the track
     * duration, the title is filled in only if trackTitleView was reset, position and total time
     * are shown with "0:00" for -1, and the one-second updater starts while playing. A fresh
     * change listener is installed each time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromTouch) {
                        // Only user drags seek the service, and only when it plays this list;
                        // programmatic setProgress calls from the updater do not trigger seeks.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Does nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Does nothing
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Negative indices are ignored, so only real rows start playback.
     */
    @Override
    public void onTrackClick(int directoryEntryIndex) {
        if (directoryEntryIndex >= 0) {
            playTrack(directoryEntryIndex);
        }
    }

    /**
     * Each menu entry uses the track index as its item id and the action as its group id;
     * onContextItemSelected decodes them the same way. Group 6 is track info, 1 ringtone, 2
     * notification, 3 alarm and 4 share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int directoryEntryIndex) {
        if (playlist != null && playlist.isValidIndex(directoryEntryIndex)) {
            AudioItem currentTrackInfo = playlist.getItem(directoryEntryIndex);
            if (currentTrackInfo != null) {
                menu.setHeaderTitle(currentTrackInfo.title);
                menu.add(6, directoryEntryIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhone()) {
                menu.add(1, directoryEntryIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, directoryEntryIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, directoryEntryIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, directoryEntryIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns false for null and for the URL already recorded as having no metadata, so
     * onPrepareDialog shows the empty info directly instead of querying again.
     */
    private boolean isNewHtml(String thisHtml) {
        return (thisHtml != null && !thisHtml.equals(lastBadHtml));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Coming back from the write-settings screen: if access is now granted and a request is
        // still pending, the storage-permission step runs next; otherwise the pending request is
        // dropped.
        if (requestCode == NEED_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the activity's list to the service and starts at its current index, or 0 without
     * a list. Previous and next go to the service when it plays this list; otherwise they only
     * move the local cursor and redraw the rows. Shuffle toggles between its two modes and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
     * The item id carries the track index and the group id the action. Any recognised group counts
     * as handled even when its allow flag or a null check skipped the work; unknown groups and an
     * id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int pos = item.getItemId();
        boolean handled;
        if (pos != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Write-settings access is needed before storage access, so without it the
                    // settings step runs first and onActivityResult continues from there.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_SET_RINGTONE, pos);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_RINGTONE, pos);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_SET_NOTIFICATION, pos);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION, pos);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageThenSet(REQUEST_SET_ALARM, pos);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_ALARM, pos);
                        }
                    }
                    break;
                case 4: {
                    // The share text comes from describeTrack; an empty result is replaced by the
                    // listening_to string built from sharePlatform.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem trackInfo = playlist.getItem(pos);
                            if (trackInfo != null) {
                                String shareText = describeTrack(trackInfo);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorResolver.resolveName(this, sharePlatform));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                }
                break;

                case 6: {
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(pos);
                        if (trackInfo != null) {
                            trackInfo.stream.isLiveStream();
                            // The item is stored before showing the progress dialog because
                            // onPrepareDialog for that dialog starts the fetch from pendingItem.
                            pendingItem = trackInfo;
                            showDialog(3);
                        }
                    }
                }
                break;

                case 11: {
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(pos);
                        if (trackInfo != null) {
                            // Downloads are only started for downloadable items that are not live
                            // streams. A bound cache service is called directly; otherwise the
                            // download is requested by intent, here with autoplay on.
                            if (trackInfo.isDownloadable() && !trackInfo.stream.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(trackInfo.url, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", trackInfo.url);
                                    intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

                case 12: {
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(pos);
                        if (trackInfo != null) {
                            // Same as the previous group but with autoplay off.
                            if (trackInfo.isDownloadable() && !trackInfo.stream.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(trackInfo.url, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", trackInfo.url);
                                    intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;

                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem trackInfo = playlist.getItem(pos);
                        if (trackInfo != null) {
                            cacheService.cancelDownload(trackInfo.url);
                        }
                    }
                }
                break;

                case 14: {
                    playTrack(pos);
                }
                break;

                case 15: {
                    playTrack(pos);
                }
                break;

                case 16: {
                    // Pause and stop are sent only when the service holds this list and canPlay
                    // accepts the track.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(pos)) {
                        audioService.queueIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 17: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlay(pos)) {
                        audioService.queueIndex = 0;
                        audioService.setPlayOnLoad(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        // On the playing list the service seeks to 0 and the cached progress is
                        // zeroed; on another list only the cached progress is reset, which needs a
                        // bound cache service. Rows are redrawn only when something was reset.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(pos)) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(pos), 0);
                            }
                            reset = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(pos), 0);
                                reset = true;
                            }
                        }

                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

                case 19: {
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(pos);
                        if (trackInfo != null) {
                            // A bound cache service deletes the file directly; otherwise a delete
                            // request is sent by intent.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackInfo.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", trackInfo.url);
                                startService(intent);
                            }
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

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, the RecyclerView
     * and its layout manager exist before refreshList can run, and saved state is restored before
     * deciding how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean needTrackInfo;
        setToolbarTitle(R.string.Audio190704_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id declared on its own root.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info must be restored if a fetch was running or the dialog was showing; that
            // choice later sets the playlist load age to zero.
            needTrackInfo = (pendingItem != null ? true : showingTrackInfo);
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
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needTrackInfo = false;
        }

        refreshPending = false;

        // While the manager is already busy no new load is started; its result reaches
        // PlaylistManagerReceiver once onStart registers it.
        boolean isLoading = Audio190704_PlaylistManager.isLoading(this);

        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio190704_track_types,
                    R.array.Audio190704_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start with no track info to restore passes
                // DateUtils.DAY_IN_MILLIS as the maximum age; restoring track info passes 0.
                loadPlaylist((!showingTrackInfo && !needTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L));
            } else {
                // A plain playlist is built synchronously from the resource arrays and shown at
                // once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.fileName = "Audio190704/playlist_634405_640835_190704";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Audio190704_track_files,
                        R.array.Audio190704_track_titles,
                        R.array.Audio190704_track_descriptions,
                        R.array.Audio190704_track_types);
                resourceBuilder.expandMode =  Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh launch needs to work out expandability here; after recreation it was
            // restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio190704_track_types,
                        R.array.Audio190704_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already in progress gets its spinner back, which the receiver hides
            // when it finishes or fails.
            if (Audio190704_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdSettings.Position.CONTENT);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColors to use the toolbar theme colours until onToolbarSwatchReady
        // supplies a swatch.
        applyColors(-1);
    }

    /**
     * Dialog 2 is the track info view, inflated into trackInfoView so onPrepareDialog can fill it;
     * OK or cancel clears showingTrackInfo. Dialog 3 is the indeterminate progress shown during a
     * fetch; cancelling it cancels the task, clears pendingItem and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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

            }
            break;

            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
        }
        return dialog;
    }

    /**
     * The refresh item is kept only when refreshNeeded; a spinner requested before the menu
     * existed is shown as soon as the item is found.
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
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Only the info fetch is cancelled here; services and receivers were already released in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * Share builds its text from the service's now-playing text, ignoring the no_track
     * placeholder, plus the URL when allowed; without a current service track it uses the
     * playlist's current item, and otherwise the sharePlatform fallback. Refresh saves the scroll
     * row and re-expands. The shuffle items report unhandled, so the superclass also receives
     * them; repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch(item.getItemId()) {
            default:
                handled = false;
                break;

            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.shouldShowUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += info.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorResolver.resolveName(this, sharePlatform));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            case R.id.refresh: {
                savePosition();
                expandPlaylist();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Saves the scroll row on each pause so refreshList can restore it after a reload.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainedInstance = false;
    }

    /**
     * For dialog 2, each section is shown with its heading and separator line only when its value
     * is non-empty, and hidden entirely otherwise. For dialog 3 the fetch starts: live streams
     * query metadata unless the URL is known to have none, assets are read through a file
     * descriptor, and other items are fetched by URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            View view;
            TextView tv;

            if (showingTrackInfo && trackInfoView != null) {
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View view2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // text; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }


        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.stream.isLiveStream()) {
                    // A stream whose metadata already came back empty skips the network and shows
                    // the plain info straight away.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        MetadataLoadedListener metadataListener = new MetadataLoadedListener(this, item);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String fileName = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when one is set;
                            // example: folder "audio" and URL "a.mp3" give "audio/a.mp3", and an
                            // empty folder gives "a.mp3".
                            String filePath = (folder != null && !"".equals(folder) ? (folder + "/" + fileName) : fileName);
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(Audio190704.this, item));
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        infoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no item to fetch, a posted task simply closes the progress dialog.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(Audio190704.this));
                }
            }

        }
    }

    /**
     * Checks the radio entries that match the stored shuffle and repeat modes each time the menu
     * is about to show, so they reflect changes made through the toolbar buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, and the track comes from pendingTrackIndex recorded
     * by requestStorageThenSet. The pending values are cleared on every outcome, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here: a playlist left EXPANDED is expanded again and
     * a SAVED one is reloaded with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio190704_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED ) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance was handed over for a configuration change; onPause clears the
        // mark.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys match those onCreate reads. The description scroll is taken from the live view only
     * while the info dialog is showing; otherwise the last known value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem !=null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already waiting, so repeated starts do not stack
        // connections.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev640835.app634405.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService's return value is stored, so a failed bind leaves cacheConnected false and
        // onStop will not try to unbind it.
        if (!cacheConnected)
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, keeping registration balanced across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever service is already connected; a fresh connection
        // refreshes them again when it arrives.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves only expandable playlists, and skips it while the manager is already saving.
        if (playlistExpandable && !Audio190704_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache task reads cacheService, so it is cancelled before the cache connection is
        // torn down.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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

        // View caches are dropped so the next start looks the views up again and updateSeekBar
        // refetches the title.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    /**
     * -1 means no swatch was found; then the controls' background is left alone and applyColors
     * falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does not call super.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles the cache service's records with the playlist and the player in the background.
     * It returns true when any record changed so that onPostExecute redraws the rows, and it
     * checks isCancelled on each item so onStop can end it early.
     */
    private final class CacheRefreshTask extends AsyncTask<Void, Object, Boolean> {

        Audio190704 activity;

        @Override
        protected final Boolean doInBackground(Void[] args) {
            boolean result;
            AudioCacheService cache = activity.cacheService;
            if (activity.playlist != null && cache != null) {
                boolean doCleanup = CacheSettings.isKeepingCache();
                boolean autoDownload = CacheSettings.isAutoDownloading();
                result = false;
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Off the player's list, AudioItem.empty() stands in for the current item, so
                    // the current-item checks below only apply on the same list.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean itemIsCurrent = item.isSameAs(currentItem);
                            if (cache.containsItem(itemUrl)) {
                                CacheItem itemInfo = cache.getCacheItem(itemUrl);
                                if (itemInfo.downloaded) {
                                    // When isKeepingCache() is false this expression is false, so
                                    // every downloaded record is marked not downloaded; when true,
                                    // only records whose file is gone are.
                                    boolean fileExists = (
                                            doCleanup &&
                                                    itemUrl != null &&
                                                    itemUrl.length() > 0 &&
                                                    (new File(cache.getItemPath(itemUrl))).exists()
                                    );
                                    if (!fileExists) {
                                        // The cached file is missing, so the item no longer counts as downloaded.
                                        cache.setItemDownloaded(itemUrl, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = itemInfo.state;
                                // Queued items start downloading when auto-download is on; a
                                // PLAYING or STREAMING mark on anything other than the current
                                // track of the player's own list is reset to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLiveStream()) {
                                        cache.startDownload(item.url, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !itemIsCurrent) {
                                        cache.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record is updated from the live player:
                            // streaming or playing while it plays, paused while paused.
                            if (samePlaylist && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(itemUrl, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        cache.setItemStatus(itemUrl, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(itemUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded-file check runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (cache.containsItem(itemUrl)) {
                                CacheItem itemInfo = cache.getCacheItem(itemUrl);
                                if (itemInfo.downloaded) {
                                    boolean fileExists = (doCleanup &&
                                            itemUrl != null &&
                                            itemUrl.length() > 0 &&
                                            (new File(cache.getItemPath(itemUrl))).exists());
                                    if (!fileExists) {
                                        // The cached file is missing, so the item no longer counts as downloaded.
                                        cache.setItemDownloaded(itemUrl, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                result = false;
            }
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when a record changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean refresh) {
            boolean doRefresh = refresh.booleanValue();
            if (!isCancelled()) {
                if (doRefresh && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * another list's playback does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isPlayingIt = isPlayingThisPlaylist();
            if (isPlayingIt) {
                if ("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState constant name; valueOf throws for
                    // null or unknown names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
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
                            stopBlinking();
                            // A stopped player clears the title unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so the adapter can reflect the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED".equals(action)) {

                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev640835.app634405.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }

                } else if ("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text becomes no_track; a non-empty one arriving while
                    // stopped blanks the title, matching the Stopped branch above.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to update for a track change.
                } else if ("com.mivorio.dev640835.app634405.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /** The track info fetch is over. */
    void clearTrackInfo() {
        // Clearing pendingItem here stops onSaveInstanceState from saving a finished fetch.
        infoTask = null;
        pendingItem = null;
    }

    /** The track info opens at its top. */
    void fillTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built anew, with its button, when it next shows. */
    void refreshTrackInfo() {
        removeDialog(2);
    }

    /**
     * Clears the fetch state at once, then posts the dialog work to the main-thread handler. The
     * progress dialog is removed and the title, stream details and description fields are filled.
     * The artist, album and year sections are cleared, so onPrepareDialog hides them.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String CRLF = System.getProperty("line.separator");
                    ShoutcastInfo noInfo = ShoutcastInfo.empty();
                    // A null info, or the object ShoutcastInfo.empty() returned here, counts as no
                    // metadata. Example with metadata: title "Radio" and name "Jazz" give "Radio",
                    // two line breaks, then "Jazz".
                    if (info == null || info == noInfo) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (info.getName().length() > 0) {
                            trackInfoTitle = item.title + CRLF + CRLF + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The stream block has five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, each from a formatted string
                        // resource.
                        trackInfoShoutcast = (info.onlineStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)
                        ) +
                                CRLF + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                CRLF + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                CRLF + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                CRLF + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that produced no metadata is recorded so isNewHtml skips
                    // querying it again.
                    if ((info == null || info == noInfo) && item.stream.isLiveStream()) {
                        lastBadHtml = item.url;
                    }
                }
            });
        }
    }

    /**
     * Merges loaded tags with the item the menu selected: a new item is built from the tag title
     * and the original stream, tag artist, album and year are copied in, and any empty field falls
     * back to the original. Example: tags with an empty title and artist "X" keep the original
     * title and use "X". Null tags show the original item unchanged.
     */
    private final class TrackInfoLoadedListener implements TrackInfoListener {

        final Audio190704 activity;
        final AudioItem item;

        private TrackInfoLoadedListener(Audio190704 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfoLoaded(TrackInfo tags) {
            AudioItem item = (tags != null ? new AudioItem(tags.title, "", "", this.item.stream) : null);
            if (item == null) {
                item = this.item;
            } else {
                item.artist = tags.artist;
                item.album = tags.album;
                item.year = tags.year;
                if ((item.title == null || item.title.length() == 0) && this.item.title != null) {
                    item.title = this.item.title;
                }
                if ((item.artist == null || item.artist.length() == 0) && this.item.artist != null) {
                    item.artist = this.item.artist;
                }
                if ((item.album == null || item.album.length() == 0) && this.item.album != null) {
                    item.album = this.item.album;
                }
                if ((item.url == null || item.url.length() == 0) && this.item.url != null) {
                    item.url = this.item.url;
                }
                if ((item.year == null || item.year.length() == 0) && this.item.year != null) {
                    item.year = this.item.year;
                }
                if ((item.description == null || item.description.length() == 0) && this.item.description != null) {
                    item.description = this.item.description;
                }
            }

            activity.showTrackInfo(item, ShoutcastInfo.empty());
        }
    }

    /**
     * Closes the progress dialog when there was no item to fetch.
     */
    private final class TrackInfoErrorTask implements Runnable {

        final Audio190704 activity;

        private TrackInfoErrorTask(Audio190704 activity) { this.activity = activity; }

        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Closes the progress dialog after an asset could not be opened and drops the pending item.
     */
    private final class TrackInfoFallbackTask implements Runnable {

        final AudioItem item;
        final Audio190704 activity;

        private TrackInfoFallbackTask(Audio190704 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            if (activity != null) {
                activity.removeDialog(3);
                activity.pendingItem = null;
            }
        }
    }

    /**
     * Passes stream metadata, or its absence, straight on to showTrackInfo.
     */
    private final class MetadataLoadedListener implements ShoutcastListener {

        final Audio190704 activity;
        final AudioItem item;

        private MetadataLoadedListener(Audio190704 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onShoutcastInfoLoaded(ShoutcastInfo info) {
            activity.showTrackInfo(item, info);
        }
    }

    /**
     * -1 takes the accent from the toolbar theme attribute and any other value uses the swatch.
     * The inactive tint starts as the accent and becomes the theme's secondary colour when the
     * attribute resolves; if the attribute is missing, both colours stay as they were. Transport
     * buttons and time texts get the accent, and the shuffle and repeat icons the inactive tint.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                TypedValue context = ThemeUtils.resolveValue(this, resId);
                accentColor = ThemeUtils.toColor(context);
            }
        } else {
            accentColor = swatchColor;
        }

        iconTintColor = accentColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            TypedValue context = ThemeUtils.resolveValue(this, resId);
            iconTintColor = ThemeUtils.toSecondaryColor(context, accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view= (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

}
