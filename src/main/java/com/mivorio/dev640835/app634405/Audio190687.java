/*
 * Runs a playlist screen that shows tracks in a RecyclerView and controls playback through a bound
 * AudioService, which it drives by sending it action intents. A second bound service,
 * AudioCacheService, is brought in line with the player by a background CacheSyncTask each time it
 * connects. Audio190687_PlaylistManager loads, expands and saves the playlist in reply to intents.
 * Its answers return as broadcasts, and those broadcasts, like the player's state broadcasts,
 * reach receivers that exist only between onStart and onStop. Shuffle and repeat modes are stored
 * in shared preferences and pushed to both the local and the service playlist. Context-menu
 * actions share text, download or delete cached files, show a track-info dialog filled by async
 * tasks, or set a ringtone after a write-settings step followed by a storage-permission step.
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
import android.media.MediaMetadataRetriever;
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

public class Audio190687 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the item id
     * as the playlist index, so every group id must stay distinct.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD_TRACK = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_TRACK = 14;
    private static final int GROUP_ID_PLAY_FROM_TRACK = 15;
    private static final int GROUP_ID_PAUSE_TRACK = 16;
    private static final int GROUP_ID_STOP_TRACK = 17;
    private static final int GROUP_ID_RESTART_TRACK = 18;
    private static final int GROUP_ID_DELETE_TRACK = 19;
    /**
     * These values are also the request codes given to ActivityCompat.requestPermissions and
     * matched again in onRequestPermissionsResult. They must not clash with request codes the
     * superclass handles.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION = 2;
    private static final int ACTION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult to resume the
     * pending ringtone action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog. They are separate from
     * the context-menu group ids even though DIALOG_TRACK_INFO shares the value 2 with
     * GROUP_ID_NOTIFICATION.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Cache file selected on the cache service as soon as it connects, before the sync task reads
     * any entries.
     */
    private static final String AUDIO_CACHE_FILENAME = "Audio190687_cache.dat";
    /**
     * File name sent with every load, save and expand intent, so all three work on the same stored
     * playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio190687_playlist.json";
    /**
     * 24 * 1000 * 60 * 60 = 86,400,000 ms, one day.
     */
    private static final long ONE_DAY_IN_MILLISECONDS = 24L * 1000L * 60L * 60L;
    /**
     * Sent as the maximum age when a track-info dialog is showing or pending, so the stored
     * playlist is not reused.
     */
    private static final long FORCE_EXPAND_PLAYLIST_IMMEDIATELY = 0L;
    private static final long EXPAND_PLAYLIST_IF_SAVED_FILE_OLDER_THAN = ONE_DAY_IN_MILLISECONDS;
    private static final Playlist.ExpandMode PLAYLIST_EXPAND_MODE = Playlist.ExpandMode.AUTOMATIC;
    private static boolean initialized = true;
    /**
     * Shared by every instance of this screen and queried only in isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays -1 unless changed elsewhere; passed to ColorResolver.resolveName when the share text
     * has to fall back to a default.
     */
    int sourceId = -1;
    /**
     * Ringtone request waiting for permission. -1 means none. Every path that finishes a
     * permission flow, whether granted, denied or cancelled, resets both fields to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast kept and reused by showToast, so a new message replaces the text of the current
     * one instead of stacking another toast.
     */
    private Toast toast = null;
    private int textColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarSwatch;
    /**
     * serviceBound turns true only in onServiceConnected. serviceStarted turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is still pending.
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PendingTask cacheLoader;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on them. Ringtone, notification and alarm start off and share
     * starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareVisible = true;
    private View trackInfoView;
    /**
     * Track-info dialog state. It is written in onSaveInstanceState and read back in onCreate, so
     * the dialog reopens with the same text and scroll position after a configuration change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while the "getting info" progress dialog
     * is up and is saved under "GettingTrackInfo", so a restart knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared once results are shown.
     */
    TrackInfoTask getInfoTask;
    /**
     * Compared with a live stream's url in isNewHtml, and carried across restarts in the saved
     * instance state.
     */
    volatile String lastBad7Html;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Whether the playlist comes from the manager service (load or expand) rather than being built
     * directly from resource arrays in onCreate.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    /**
     * Phase of the blink cycle. Each blinkTimer tick shows the time when this is true and hides it
     * when false, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Set when the activity is retaining state for a configuration change and cleared in onPause.
     */
    private boolean configChanging;
    private int lastRotation = -1;
    /**
     * Flashes the elapsed-time label while playback is paused. startBlinking runs it when the
     * service reports Paused, and stopBlinking ends it on Preparing, Playing or Stopped.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView is looked up lazily by setCurrentTime, so it can still be null when
            // the first tick runs.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and elapsed time once a second. It reposts itself through
     * seekBar.postDelayed only while the service reports that it is playing. It stops when
     * playback stops or when onStop clears seekBar, because the next tick then finds the field
     * null and does not reschedule.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to give, so the label
                    // shows 0:00.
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
    private boolean progressRunning;
    private boolean needRefreshAction;

    /**
     * Receives the AudioService instance from its binder. It brings the controls up to date and
     * then settles which playlist object the activity and the service share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            // Set before updateSeekBar and the playlist checks, because several helpers test
            // audioService.
            serviceBound = true;

            // Update controls if the service was already running.
            updateSeekBar();

            // If the service is already paused when we attach, the time starts blinking at once
            // instead of waiting for the next state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Three cases. If the service has no tracks, it gets our playlist. If its playlist
            // matches ours, we adopt the service's object, so both sides then hold the same
            // Playlist and changes made through either are seen by both. Otherwise both playlists
            // are left alone. In the first two cases queueIndex is reset and play-on-load is
            // turned off, so playback does not start by itself.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Copy our existing playlist to the audio service.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                else if (playlist.matches(audioServicePlaylist)) {
                    // Copy audio service playlist to our playlist.
                    playlist = audioServicePlaylist;
                    audioService.queueIndex = 0;
                    audioService.setPlayOnLoad(false);
                    // The adapter still holds the old object, so it is pointed at the adopted
                    // playlist.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // The refresh-triggered start of track 0 waits for the service, because playTrack
                // needs a bound audioService. The flag is cleared so it happens only once.
                if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }

            // To make sure shuffle, repeat, etc. modes are the same.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it selects this screen's cache file and starts a new
     * CacheSyncTask. onStop cancels that task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCacheFile(AUDIO_CACHE_FILENAME);
            // A fresh task each time, because an AsyncTask can only be executed once. The activity
            // is handed over through a field, not a constructor argument.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio190687.this;
            cacheSyncTask.execute();
        }

        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Only the references are dropped here. cacheServiceBound is reset so that the next
            // onStart binds again.
            cacheLoader = null;
        }
    };

    /**
     * Builds the share line for one track. A title with metadata becomes "title (artist, album,
     * year)", with missing parts and their commas left out. For example, title "Song", no artist,
     * album "LP" and year "1999" gives "Song (LP, 1999)". If shouldShowUrl is true, the url is
     * added after a space. With no title, the url alone is used. The result is always passed
     * through the listening_to format, including an empty track text when audioItem is null.
     */
    private String listeningText(AudioItem audioItem) {

        String trackText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of the three parts exists, so a
                // title with no metadata stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String trackTitle = title + " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum)
                            trackTitle += ", " + album;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear)
                            trackTitle += ", " + year;
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                    title = trackTitle;
                }

                if (audioItem.shouldShowUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.url;
                }
                trackText = title;
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0)
                    trackText = audioItem.url;
            }
        }

        String resText = Audio190687.this.getString(R.string.listening_to, trackText);
        return resText;
    }

    /**
     * Each entry is added with the track index as its item id, which onContextItemSelected reads
     * back with getItemId. Nothing is added for an invalid index or a missing playlist. The info
     * entry needs a non-null item, and the ringtone entry also needs a device that can make phone
     * calls.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative indexes are ignored. Every other index goes straight to playTrack, which does its
     * own checks against the adapter.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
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

    /**
     * Asks the shared ParentChecker using this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the system write-settings screen. The result code is not used;
     * canWriteSettings is checked again instead. If the permission is now held and a ringtone
     * action is pending, the flow moves on to the storage-permission step. Otherwise the pending
     * request is dropped. super runs in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1)
                    checkStoragePermission(pendingPermissionType, pendingItemIndex);
            }
            else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons registered in onCreate, matching on the view id.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands our playlist to the service, resets its queue position and sends the play
            // action for the playlist's current index, or 0 if there is no playlist. Nothing
            // happens until the service is bound.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                            .putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", (playlist != null) ?
                                    playlist.getCurrentIndex() : 0)
                            .putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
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
            } else if (viewId == R.id.next) {
                // When the service is playing this playlist, skipping goes through the service.
                // Otherwise the local playlist only moves its current index and the list is
                // redrawn, and no audio starts. With no playlist, a toast is shown.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
            } else if (viewId == R.id.prev) {
                // Same three-way choice as next, using the service's previous action or
                // playlist.previous().
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference rather
                // than the playlist's own field. The toast text names the new state.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Each step persists the
                // mode and shows a toast.
                Playlist.RepeatMode mode = loadRepeatMode();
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
     * The item id carries the playlist index given in onCreateTrackContextMenu. An id of -1 and
     * unknown groups go to super. Every known group reports the item as handled, even when its
     * feature flag is off and nothing is done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;

        boolean handled;
        int id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                // Setting a sound needs two steps. First the system write-settings permission,
                // which may send the user to a settings screen, then storage permission, which
                // finally calls setRingtone.
                case GROUP_ID_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(ACTION_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_RINGTONE, id);
                        }
                    }
                    break;
                case GROUP_ID_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(ACTION_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_NOTIFICATION, id);
                        }
                    }
                    break;
                case GROUP_ID_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(ACTION_SET_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(ACTION_SET_ALARM, id);
                        }
                    }
                    break;
                // Shares the listeningText of the chosen track as plain text. If that text comes
                // back empty, it falls back to a line built from sourceId. A missing item or
                // playlist shows a toast and no share sheet.
                case GROUP_ID_SHARE:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String shareText = listeningText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ColorResolver.resolveName(Audio190687.this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Saves the track as pending and opens the progress dialog. The actual fetch
                // starts in onPrepareDialog, so it also starts again when the dialog is re-shown
                // after a restart.
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.stream.isLiveStream();

                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads a non-live, downloadable track and plays it when done. If the cache
                // service is bound it is called directly. Otherwise a DOWNLOAD intent with
                // AUTOPLAY set to true starts the service.
                case GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.url, false, true);
                            } else {
                                intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as download-and-play, but with autoplay turned off.
                case GROUP_ID_DOWNLOAD_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.url, false, false);
                            } else {
                                intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling works only while the cache service is bound. There is no intent
                // fallback as there is for starting a download.
                case GROUP_ID_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case GROUP_ID_PLAY_TRACK:
                    playTrack(id);
                    break;
                case GROUP_ID_PLAY_FROM_TRACK:
                    playTrack(id);
                    break;
                // Pause and stop act only when the service holds a playlist matching ours and
                // canPlay accepts the index. The intent carries no index, so the service pauses or
                // stops whatever it is currently playing.
                case GROUP_ID_PAUSE_TRACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(id)) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_ID_STOP_TRACK:
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(id)) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // If the service is playing this playlist, restarting seeks to 0 and also clears
                // the saved progress for the track's url. Otherwise only the saved progress is
                // cleared, which needs the cache service. The list is redrawn only if something
                // changed.
                case GROUP_ID_RESTART_TRACK:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.canPlay(id)) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                this.audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            this.audioCacheService.setItemProgress(playlist.getUrl(id), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy of the track's file. If the cache service is not bound,
                // this goes through a DELETE intent.
                case GROUP_ID_DELETE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Sets up the controls and the list and restores saved dialog and indicator state. It then
     * gets the playlist in one of three ways: from the manager service (load), directly from
     * resource arrays, or by waiting for a load that is already running. Services and receivers
     * are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio190687_activity_title);

        // The controls layout is inflated into the stub. NO_ID lets the inflated root keep its own
        // id, and the stub is hidden if inflation returns nothing.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsRoot = controlsStub.inflate();
            if (controlsRoot == null)
                controlsStub.setVisibility(View.GONE);
        }

        // The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
        // them often. The other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The list view is used without a null check here and in many later methods, so the layout
        // must contain R.id.recycler.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // These keys must match the ones written in onSaveInstanceState. A pending track item
        // means an info fetch was running, which affects how the playlist is loaded below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Remembers whether a progress spinner was requested before the menu existed, so
            // onCreateOptionsMenu can show it.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.needsRefresh = false;

        // If the manager is idle and the playlist is expandable, it is loaded from the stored
        // file, which may be up to one day old. If a track-info dialog is showing or pending, the
        // maximum age is 0 instead, so the stored file is not reused. A non-expandable playlist is
        // built synchronously from resource arrays and shown at once. If the manager is already
        // loading, its broadcast will deliver the playlist, so only the flags are set here.
        if (!Audio190687_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio190687_track_types, R.array.Audio190687_track_files);
            if (playlistExpandable) {
                // An expandable playlist needs the refresh action in the options menu.
                needRefreshAction = true;
                long expireTimeMillis = EXPAND_PLAYLIST_IF_SAVED_FILE_OLDER_THAN;
                if (showingTrackInfo || gettingTrackInfo) {
                    // Force reload playlist since may be waiting for it to get track info.
                    expireTimeMillis = FORCE_EXPAND_PLAYLIST_IMMEDIATELY;
                }
                loadPlaylist(expireTimeMillis);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.fileName = "Audio190687/playlist_634405_640835_190687";
                playlistExpander = playlistExpander.withResources(this, R.array.Audio190687_track_files,
                        R.array.Audio190687_track_titles, R.array.Audio190687_track_descriptions,
                        R.array.Audio190687_track_types);
                playlistExpander.expandMode = PLAYLIST_EXPAND_MODE;
                // Stored shuffle and repeat modes are applied at build time, so the first display
                // already reflects them.
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.ownerName = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // After a restart the flags came from the bundle. Only a fresh start has to work them
            // out here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio190687_track_types, R.array.Audio190687_track_files);
                needRefreshAction = playlistExpandable; // At least refreshAction will exist
            }

            // If the playlist is being expanded, make sure the progress indicator is showing.
            if (Audio190687_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Set the hardware volume keys to control the music stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Loads an ad into the content ad slot of the layout.
        AdHelper.loadAd(this, adLayout, AdSettings.Position.CONTENT);

        // Remember the initial display rotation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the text color from the toolbar theme.
        // onToolbarSwatchReady calls it again later with a real title color.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info view is kept in trackInfoView so that
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll position. OK and
     * cancel both clear showingTrackInfo, so the dialog is not reopened after a restart.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GET_TRACK_INFO:
                // An indeterminate spinner. Cancelling it stops the running fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // When a fetch is running, it is cancelled and the pending item dropped.
                        // The dialog is removed so the next showDialog builds a fresh one and
                        // onPrepareDialog starts a new fetch.
                        if (getInfoTask != null) {
                            getInfoTask.cancel(true);
                            getInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is either always shown with its icon or removed, depending on shareVisible. Refresh is
     * kept only when needRefreshAction is true. A spinner requested before the menu existed
     * (progressRunning) is attached now. super gets the inflater and false as extra arguments.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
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
            if (progressRunning) {
                showProgressIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled = super.onCreateOptionsMenu(menuInflater, menu, false);
        return handled;
    }

    /**
     * The fetch is cancelled after super.onDestroy, so its callbacks find getInfoTask already
     * cancelled or null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (getInfoTask != null) {
            getInfoTask.cancel(true);
            getInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text unless it is empty or equals the no_track
     * string, and adds the url when the current item asks for it. With no current service track,
     * it uses the local playlist's current item through listeningText, and then falls back to the
     * sourceId text. The shuffle cases leave handled false, so super.onOptionsItemSelected is also
     * called for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.share:
                String trackText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioServiceText = audioService.getNowPlayingText();
                    if (audioServiceText != null && audioServiceText.length() > 0 &&
                            !audioServiceText.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, audioServiceText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.shouldShowUrl()) {
                        if (trackText.length() > 0)
                            trackText += " ";
                        trackText += audioItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        trackText = listeningText(audioItem);
                    }
                }

                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, ColorResolver.resolveName(Audio190687.this, sourceId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // The list scroll and playback state are saved before expanding, so refreshList can
            // scroll back to the same row when the expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat choices count as handled only when a playlist exists. With no playlist,
            // the item goes on to super.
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Saves the list scroll position and the current track each time the screen loses focus. The
     * stored position is used by refreshList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs every time a managed dialog is shown, including re-shows after a restart. For track
     * info it fills the view from the trackInfo fields. For the spinner it starts the matching
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each optional section (artist, album, year, shoutcast, description) has a heading, a
            // divider line and a text view, which are shown or hidden together depending on
            // whether the value is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new description text is
                        // laid out. Otherwise trackInfoScrollY could exceed the content height and
                        // be lost.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Chooses how to fetch info for the pending track. For a live stream,
            // MetadataFetchTask runs when isNewHtml accepts the url; otherwise the dialog opens at
            // once with empty ShoutcastInfo. For a bundled asset, AssetInfoTask reads an opened
            // file descriptor. For anything else, UrlInfoTask reads the url. Each result reaches
            // showTrackInfo through a callback.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.stream.isLiveStream()) {
                    if (isNewHtml(trackItem.url)) {
                        pendingTrackItem = trackItem;
                        MetadataCallback callback = new MetadataCallback(this, trackItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        getInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.url});
                    }
                    else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    AssetCallback callback = new AssetCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        getInfoTask = assetInfoTask;
                        try {
                            String uri = trackItem.url;
                            String pathname = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is put in front of the asset name. For
                            // example, folder "music" and url "a.mp3" give "music/a.mp3".
                            if (pathname != null && !"".equals(pathname))
                                uri = pathname + "/" + uri;
                            AssetFileDescriptor descriptor = getAssets().openFd(uri);
                            assetInfoTask.execute(new AssetFileDescriptor[] {
                                    descriptor
                            });
                        } catch (IOException ex) {
                            // If the asset cannot be opened, basic info from the item is still
                            // shown. The call is posted because onPrepareDialog is still running.
                            ex.printStackTrace();
                            getInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        getInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{trackItem.url});
                    }
                }
            } else if (handler != null) {
                // No pending track, for example after the fetch was already cleared. The spinner
                // is removed in a later message rather than inside onPrepareDialog.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the radio item in the shuffle and repeat submenus that matches the stored
     * preferences, every time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                int itemId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleItem = shuffleSubmenu.findItem(itemId);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        Playlist.RepeatMode repeatMode = loadRepeatMode();

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = repeatSubmenu.findItem(itemId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ACTION_* value used when asking. If the first result is a grant, the
     * ringtone is set for pendingItemIndex. The pending state is cleared for every request code,
     * including the ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case ACTION_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ACTION_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the next step follows the manager's status.
     * EXPANDED triggers a new expansion, and SAVED loads the stored file if it is less than a day
     * old. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio190687_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(EXPAND_PLAYLIST_IF_SAVED_FILE_OLDER_THAN);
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
        // Set just before the activity is recreated for a configuration change. onPause resets it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live view only while the info dialog is showing.
     * Otherwise no value is stored, and onCreate reads back the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBad7Html);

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

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Attaches to both services and registers the three receivers. Each step is skipped if it is
     * already done, which matches the cleanup in onStop. updateSeekBar at the end disables the
     * seek bar until the player connection delivers a service.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {

            // Set before bindService, so a second onStart before the connection callback does not
            // bind again.
            serviceStarted = true;

            Intent serviceIntent = new Intent("com.mivorio.dev640835.app634405.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The result of bindService becomes the flag. A failed bind leaves it false, so the next
        // onStart tries again.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless a save is already running, the cache
     * sync is cancelled, both services are unbound, the receivers are unregistered and cached
     * views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio190687_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // Dropping seekBar stops progressUpdater from rescheduling. Dropping trackTitleView makes
        // updateSeekBar fill in the title again after the next start.
        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }

    /**
     * A swatch of -1 means no color was found, so the controls keep their background. The title
     * color is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int titleColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatch);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns true for a non-null url that differs from lastBad7Html. A null url returns false, so
     * its live-stream info opens without a metadata fetch.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(lastBad7Html))
            return true;
        return false;
    }

    /** The track info fetch is over. */
    void clearTrackInfoDialog() {
        getInfoTask = null;
        pendingTrackItem = null;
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
     * Clears the fetch state at once, then in a posted runnable closes the spinner and fills the
     * trackInfo fields. Only then does it open the info dialog, whose content onPrepareDialog
     * reads from those fields. The scroll is reset to 0, so a new track's info opens at the top.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo siob) {
        getInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String nl = System.getProperty("line.separator");

                    // Compared by reference, so only the shared empty instance or null counts as
                    // having no stream info.
                    if (siob == null || siob == ShoutcastInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty stream name is added below the track title after a blank
                        // line.
                        if (siob.getName().length() > 0)
                            trackInfoTitle = audioItem.title + nl + nl + siob.getName();
                        else
                            trackInfoTitle = audioItem.title;
                        // Builds one line each for online status (online when onlineStatus is not
                        // 0), current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = (siob.onlineStatus != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) +
                                nl +
                                getString(R.string.metadata_current_listeners, siob.currentListeners, siob.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, siob.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, siob.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, siob.bitrate);
                    }
                    trackInfoArtist = audioItem.artist;
                    trackInfoAlbum = audioItem.album;
                    trackInfoYear = audioItem.year;
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty and the file at the cache's
     * path for it exists. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String uri) {
        AudioCacheService cache = audioCacheService;
        return cache != null && uri != null && uri.length() > 0
                && new File(cache.getItemPath(uri)).exists();
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                if (!audioPlaylist.sameAs(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is used while it still points at the
                    // item the service is playing. Otherwise the item is looked up in the new
                    // playlist, first as an item and then by url. An index that remains invalid
                    // leaves the new playlist's current index unchanged.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(
                            audioPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied so the new playlist shows the same playing or
                // paused marks. This also happens when no index was found.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist, in which case the new one is handed
            // over without any checks.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * True only when the service is bound and its playlist matches ours. It says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        boolean playingTrack = (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
        return playingTrack;
    }

    /**
     * Asks the manager to load the stored playlist, rejecting it if it is older than
     * expireTimeMillis. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long expireTimeMillis) {
        final Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.LOAD", null,
                this, Audio190687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", expireTimeMillis);
        startService(intent);
    }

    /**
     * Remembers the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package, and the flow continues in onActivityResult. Cancel, back or any other
     * button drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;

        DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev640835.app634405"));
                        startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), requestPermissionListener, cancelListener);
    }

    /**
     * Before API 23 there is no runtime check for this permission, so it counts as held.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * If storage permission is missing, the user is asked, first through an explanation dialog
     * when the system suggests one. The action type is used as the request code, so
     * onRequestPermissionsResult can finish the job. If the permission is already held, the
     * ringtone is set now and the pending state is cleared.
     */
    private void checkStoragePermission(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio190687.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), requestPermissionListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case ACTION_SET_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_SET_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_SET_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One listener serves both OK and Cancel, so it must branch on the button it is given.
     * Dismissing with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Several checks, each with its own toast: external storage must be mounted, a playlist must
     * exist, the index must be valid, the track must not be a live stream, and a ringtone needs a
     * device that can make calls. The work itself goes to SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            if (this.playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.stream.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    /**
     * Updates the local current index, then looks the item up through the adapter rather than the
     * playlist. If the adapter has no item there, or no service is bound, nothing plays.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = (playlistAdapter != null) ? playlistAdapter.getItemAt(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setPlayOnLoad(false);

                // The service receives the whole playlist and plays from the index carried in the
                // intent. Play-on-load is turned off first so that setPlaylist itself does not
                // start playback.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                        .putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the title view makes updateSeekBar fill in the new track's title. If
                // the service is not bound yet, the play intent is also used to bind, and the
                // controls update in onServiceConnected.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The text is also kept in statusText, which is saved across restarts and compared with
     * no_track when playback stops.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Only the three RingtoneManager types used by setRingtone are accepted. Any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeText = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeText = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeText = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeText = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeText;
    }

    /**
     * With -1, the text color comes from the toolbar theme attribute. Otherwise titleColor is used
     * as given. tintColor is a secondary shade derived from the theme and the text color, or equal
     * to the text color if the attribute cannot be resolved. The transport buttons and time labels
     * use textColor, and the mode indicators start in tintColor.
     */
    private void applyThemeColors(int titleColor) {
        int themeId;
        if (titleColor == -1) {
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.textColor = ThemeUtils.toColor(ThemeUtils.resolveValue(this, themeId));
            }
        } else {
            this.textColor = titleColor;
        }

        this.tintColor = textColor;

        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveValue(this, themeId), this.textColor);
        }

        // In case we already have ImageView's set up, since this may be called during onToolbarSwatchReady()
        // before onStart() and binding of player views.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView) findViewById(R.id.pause);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }

        // The view is looked up as a TextView so its text color can be set.
        View playerContent = (TextView) findViewById(R.id.time_current);
        if (playerContent != null) {
            ((TextView) playerContent).setTextColor(textColor);
        }

        playView = (ImageView) findViewById(R.id.prev);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        playView = (ImageView) findViewById(R.id.next);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        playView = (ImageView) findViewById(R.id.indicator_repeat);
        if (playView != null) {
            playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(textColor);
        }

    }

    /**
     * The pause button replaces the play button only when the service is playing this playlist.
     * Exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldHidePlayButton = isPlaying && isPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (shouldHidePlayButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (shouldHidePlayButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the time view to exist. After stopping, it forces the view visible, because a stop can
     * fall on the hidden half of a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences. refreshList scrolls back to it. The playback state name and current track are
     * stored only when a playlist exists.
     */
    @SuppressWarnings("deprecation")
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Reads the stored shuffle mode, which defaults to SEQUENTIAL. Enum.valueOf throws on an
     * unknown name. The fallback to the playlist, then the service, then SEQUENTIAL is used only
     * if the preferences object is null.
     */
    @SuppressWarnings("deprecation")
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        String name = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.shuffleMode;
            else if (audioService != null)
                playlistMode = audioService.getShuffleMode();
            else
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Same pattern as loadShuffleMode, with OFF as the default repeat mode.
     */
    @SuppressWarnings("deprecation")
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        String name = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Sets the mode on the local playlist and shuffles it. The service's playlist also gets the
     * mode, but is shuffled only when isSameContent reports that it differs from the local one, so
     * one shared list is not shuffled twice. The mode is then stored and a toast shown when text
     * is given.
     */
    @SuppressWarnings("deprecation")
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist audioServicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioServicePlaylist.isSameContent(playlist))
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * The service gets the mode through its setter, while the local playlist gets it through the
     * field. It is stored under REPEAT_MODE so that loadRepeatMode and the menu checks reflect it.
     */
    @SuppressWarnings("deprecation")
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * When shuffle is on, the icon is drawn in the full text color. When it is off, the icon is
     * reset and drawn in the dimmer tint color.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in tintColor. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in textColor.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A device without a telephony service counts as capable. Only a reported PHONE_TYPE_NONE
     * turns the ringtone option off.
     */
    private boolean isPhoneCapable() {
        // Assume capable if we can't determine it.
        boolean capable = true;
        TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                capable = false;
            }
        }
        return capable;
    }

    /**
     * Gives the manager a base playlist with the file name and the current modes, then sends the
     * resource array ids it should expand from. SAVE_AFTER_EXPANDING asks the manager to write the
     * result too, which is why the EXPANDED handler does not save. A PLAYLIST_EXPANDED or ERROR
     * broadcast later hides the spinner.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio190687_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.fileName = "Audio190687/playlist_634405_640835_190687";
        playlistExpander.expandMode = PLAYLIST_EXPAND_MODE;
        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerName = getClass().getName();
        Audio190687_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190687_track_files);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190687_track_titles);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190687_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190687_track_types);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showProgressIndicator();
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.SAVE", null,
                this, Audio190687_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The playlist is placed in the manager's static slot before the SAVE intent starts, so
        // the service finds it when it runs.
        Audio190687_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the refresh item exists, the spinner is attached now and the flag cleared. Otherwise
     * progressRunning is set, and onCreateOptionsMenu attaches the spinner once the item exists.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                    R.layout.actionbar_indeterminate_progress);
            progressRunning = false; // No longer the one to turn off.
        } else {
            progressRunning = true;
        }
    }

    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressRunning = false;
    }

    /**
     * On first use it creates the adapter, with this activity as the click and context-menu
     * listener. After that it only swaps the playlist. It then scrolls to the row saved by
     * savePlaybackState. If a refresh is pending, track 0 starts when the service is stopped, or
     * when it is paused on a different playlist.
     */
    private void refreshList() {
        if (this.playlistView != null) {
            if (this.playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                        this.playlist, R.layout.audio_list_row_audio190687));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.playlistView.getAdapter();
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(this.playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            if (needsRefresh && playlist != null && audioService != null) {
                boolean needsTrack = !playlist.matches(audioService.getPlaylist());
                if ((audioService.isStopped() || (audioService.isPaused() && needsTrack)))
                    playTrack(0);
                needsRefresh = false;
            }
        }
    }

    /**
     * Looks up the seek bar again on each call. The bar is enabled only while the service plays
     * this playlist. It then shows position and duration, or 0:00 when either is -1, and starts
     * progressUpdater one second later if audio is playing. The title is filled in only when
     * trackTitleView is null.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only moves made by the user seek. The service is asked to seek only while it
                // plays this playlist, but the time label follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // We're not playing so disable progress indicator.
                seekBar.setEnabled(false);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev640835.app634405.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. For LOADED and EXPANDED it first notes whether the service
     * was on our old playlist, counting a service with no playlist as yes. It then adopts the
     * manager's playlist with the stored modes, syncs the service, redraws the list and
     * indicators, and hands the playlist over if the service was on the old one. NOT_LOADED starts
     * an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsPlaying = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistIsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio190687_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // Only the loaded case saves here. The expanded case was already saved by the
                    // manager through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    playlistIsPlaying = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedPlaylist = Audio190687_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager has no playlist to give.
                hideProgressIndicator();
            } else if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusText = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws on an unknown status string. Only
                    // ERROR_EXPANDING needs action, and it hides the spinner started by
                    // expandPlaylist.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from player broadcasts, but only while the service plays this playlist.
     * Broadcasts about other playlists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED".equals(action)) {
                    String playState = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or unknown, so the service must
                    // send a valid PlaybackState name.
                    AudioService.PlaybackState stateName = AudioService.PlaybackState.valueOf(playState);
                    switch (stateName) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeroes the position.
                        case Preparing:
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            resetSeekBar();

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // The title is blanked on stop unless it already shows no_track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar also schedules progressUpdater, which keeps the time
                            // moving while playback lasts.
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
                    // The list is redrawn after every state change, so row marks follow the
                    // player.
                    RecyclerView.Adapter listAdapter = playlistView.getAdapter();
                    if (listAdapter != null)
                        listAdapter.notifyDataSetChanged();
                } else if ("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra reads as 0.
                        int position = intent.getIntExtra("com.mivorio.dev640835.app634405.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a non-empty text
                    // clears the title, unless the title already shows no_track.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText
                                    .equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev640835.app634405.broadcast.ERROR".equals(action)) {
                    // Error messages from the player replace the title line.
                    String message = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs off the UI thread and reads the activity's fields directly. For each track it makes the
     * cache entry agree with the caching settings, the files on disk and the player's state. It
     * returns whether any entry changed, and onPostExecute then redraws the list. The cancel check
     * on each pass lets onStop end it early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio190687 activity;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean saveNeeded = false;
            final AudioCacheService cache = activity.audioCacheService;
            if (activity.playlist != null && cache != null) {
                boolean cachingEnabled = CacheSettings.isKeepingCache();
                boolean preloadingEnabled = CacheSettings.isAutoDownloading();

                if (activity.audioService != null) {
                    AudioItem serviceItem = null;
                    boolean sameTrack = false;
                    // isPlaying here means the service holds this playlist, not that audio is
                    // running. sameTrack is acted on only together with isPlaying, so the
                    // placeholder item used for another playlist never marks a track.
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    if (isPlaying) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            sameTrack = false;
                            String uri = audioItem.url;
                            if (audioItem.isSameAs(serviceItem)) {
                                sameTrack = true;
                            }

                            if (cache.containsItem(uri)) {
                                CacheItem cacheItem = cache.getCacheItem(uri);
                                // A track marked downloaded loses that mark when caching is off or
                                // its file is gone. For example, with caching on and the file
                                // deleted, isCachedFileAvailable is false and the entry is marked
                                // not downloaded.
                                if (cacheItem.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                    // Caching is off or the cached file is missing, so turn caching off for it.
                                    cache.setItemDownloaded(uri, false);
                                    saveNeeded = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when auto-download is on,
                                // and only for downloadable tracks that are not live streams.
                                if (preloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Only download items that can be cached and aren't live streams.
                                    if (audioItem.isDownloadable() && !audioItem.stream.isLiveStream()) {
                                        cache.startDownload(audioItem.url, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current track is marked STOPPED.
                                    if (!isPlaying || !sameTrack) {
                                        // Not playing so mark as stopped.
                                        cache.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        saveNeeded = true;
                                    }
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // audio runs, or PAUSED when paused. When the service is stopped, the
                            // entry keeps its state.
                            if (isPlaying && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cache.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        saveNeeded = true;
                                    } else {
                                        cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        saveNeeded = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    saveNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the downloaded marks are checked.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; i++) {
                        if (this.isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;

                            if (cache.containsItem(uri)
                                    && cache.getCacheItem(uri).downloaded
                                    && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
                                // Caching is off or the cached file is missing, so turn caching off for it.
                                cache.setItemDownloaded(uri, false);
                                saveNeeded = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    // Music controls only, no cache controls.
                }
                saveNeeded = false;
            }
            // The boxed result reaches onPostExecute as an Object and is unboxed there.
            return new Boolean(saveNeeded);
        }

        @Override
        protected final void onPostExecute(Object saveCache) {
            // A cancelled task does not touch the views, because onStop may already have run.
            if (!this.isCancelled()) {
                if (((Boolean) saveCache).booleanValue() && activity.playlistView != null) {
                    RecyclerView.Adapter playlistAdapter = activity.playlistView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives tag data read from an asset or url and copies it onto the track item on the UI
     * thread. Artist, album and year are always overwritten, with empty strings when no tags came
     * back. The title is replaced only by a non-empty tag, and a null description becomes empty.
     * It then clears the fetch and opens the info dialog.
     */
    private class AssetCallback implements TrackInfoListener {
        private AudioItem audioItem;

        AssetCallback(Audio190687 activity, AudioItem audioItem) {
            super();
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(final TrackInfo tags) {
            // The callback relies on getInfoTask still holding the task that produced it. A
            // cancelled task's results are dropped.
            if (!getInfoTask.isCancelled()) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {

                            String trackTitle = "";
                            String trackArtist = "";
                            String trackAlbum = "";
                            String trackYear = "";

                            if (tags != null) {
                                trackTitle = tags.title;
                                trackArtist = tags.artist;
                                trackAlbum = tags.album;
                                trackYear = tags.year;
                            }

                            if (trackTitle.length() > 0) {
                                audioItem.title = trackTitle;
                            }
                            audioItem.artist = trackArtist;
                            audioItem.album = trackAlbum;
                            audioItem.year = trackYear;
                            if (audioItem.description == null)
                                audioItem.description = "";

                            getInfoTask = null;
                            pendingTrackItem = null;

                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives stream metadata for a live track and, unless the fetch was cancelled, opens the
     * info dialog with it on the UI thread.
     */
    private class MetadataCallback implements ShoutcastListener {

        private AudioItem audioItem;

        MetadataCallback(Audio190687 activity, AudioItem audioItem) {
            super();
            this.audioItem = audioItem;
        }

        @Override
        public final void onShoutcastInfoLoaded(final ShoutcastInfo siob) {
            if (!getInfoTask.isCancelled()) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            getInfoTask = null;
                            pendingTrackItem = null;

                            showTrackInfo(audioItem, siob);
                        }
                    });
                }
            }
        }
    }
}
