/*
 * Shows a playlist of audio tracks and lets the user play, pause, seek, skip, shuffle and repeat
 * them through a bound AudioService, while a bound AudioCacheService supplies per-track cache and
 * download records. onStart binds both services and registers three broadcast receivers. The
 * player's state, position and title broadcasts then drive the seek bar, the time labels, the
 * play/pause buttons and a current-time label that blinks while paused. The playlist is built
 * straight from resource arrays or, when expandable, loaded or expanded by
 * Audio190702_PlaylistManager, whose broadcasts replace the shared playlist field and hand it to
 * the player. Shuffle and repeat modes persist in shared preferences, which are read back on every
 * toggle and menu display. Row context items set sounds after two permission stages, share text,
 * open track-info dialogs and drive downloads, and onStop undoes the binding and registration that
 * onStart did.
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
import android.graphics.drawable.Drawable;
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
 * One instance takes all user input on the screen. It is the click listener for the transport and
 * indicator buttons wired in onCreate, and also the row-click and row-context-menu listener handed
 * to PlaylistAdapter in refreshList.
 */
public class Audio190702 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
        }
    }
    /**
     * Turns the player service's broadcasts into screen updates. onStart registers it for state,
     * now-playing text, position, track-change and error actions, and onStop unregisters it, so it
     * only runs while the activity is started.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service currently holds a list matching this
            // activity's playlist. This way playback started from another playlist never moves
            // this seek bar or rewrites this title.
            if (!isPlaylistPlaying())
            {
                return;
            }

            if ("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
                intent.getIntExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException when the extra names no PlaybackState
                // constant, and NullPointerException when the extra is missing. The sender must
                // always include a valid state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState)
                {
                    // A new track is loading. The title comes from the service, the buttons switch
                    // to pause, any blink stops with the label forced visible, and both the seek
                    // bar and the current-time label go back to zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        // Stopping the timer alone could freeze the label in its hidden phase.
                        // Visibility is therefore set back to VISIBLE each time the blink ends.
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;
                    }
                    // updateSeekBar re-reads duration and position from the service. While the
                    // service plays, it posts progressUpdater, which then refreshes the bar once a
                    // second.
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    // The button flips to play. The blink timer toggles the current-time label on
                    // each tick until a later state stops it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }

                        break;
                    }
                    // onStop clears seekBar, so a Stopped broadcast can arrive after a restart
                    // before any other lookup has run. The view is found again before being reset.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A title that is already the no-track placeholder is kept. Any other
                        // title is blanked, so a stopped player does not keep showing the last
                        // track's name.
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }

                        break;
                    }
                }

                // Every state change redraws the whole list, so the rows are rebuilt from the
                // playlist after each transition rather than one row at a time.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra counts as position 0. The value feeds both the bar and the
                    // label, so it uses the same units as the maximum that updateSeekBar sets from
                    // getDuration.
                    int pos = intent.getIntExtra("com.mivorio.dev640835.app634405.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A real text is blanked
                // instead when the service is stopped and a title other than the placeholder is
                // showing. Example: stopped service, title "Song A" shown, broadcast "Song B": the
                // title becomes "".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if (!"com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED".equals(action) &&
                     "com.mivorio.dev640835.app634405.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * the player's current track. The cache connection starts it and onStop cancels it. It returns
     * a Boolean that is true when any record changed, and onPostExecute then redraws the list.
     */
    final class CacheStatusTask
            extends AsyncTask
    {
        /**
         * Set by the creator before execute. The worker thread reads the playlist and both
         * services through this reference, so it must not be null when the task starts.
         */
        Audio190702 activity;

        @Override
        protected final void onCancelled()
        {
        }
        @Override
        protected final void onPostExecute(final Object result)
        {
            // doInBackground returns a new Boolean on every path, so the unboxing in the test
            // below never meets null.
            Boolean updated = (Boolean)result;

            if (isCancelled())
            {
                return;
            }

            if (updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        @Override
        protected final Object doInBackground(final Object[] params)
        {
            Audio190702 activity = this.activity;
            // onStop may null the activity's field while this pass runs, so the pass keeps its own.
            AudioCacheService cacheService = activity.cacheService;
            boolean updated = false;

            if (activity.playlist != null && cacheService != null)
            {
                // Both settings are read once per pass. A change made while the pass runs only
                // takes effect on the next pass.
                boolean cache = CacheSettings.isKeepingCache();
                boolean download = CacheSettings.isAutoDownloading();

                if (activity.audioService != null)
                {
                    // When the player holds another playlist, ourTrack is false. Every status
                    // change below that needs the current track is then skipped, whatever isSameAs
                    // returns for the empty item.
                    boolean ourTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentTrack = ourTrack
                                             ? activity.audioService.getCurrentItem()
                                             : AudioItem.empty();

                    int size = activity.playlist.size();

                    // isCancelled is checked on every iteration. A cancel from onStop therefore
                    // ends a long playlist walk after the current track instead of at the end.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null)
                        {
                            String itemUri = track.url;
                            boolean isCurrent = track.isSameAs(currentTrack);

                            if (cacheService.containsItem(itemUri))
                            {
                                CacheItem item;

                                item = cacheService.getCacheItem(itemUri);

                                // A record marked downloaded stays so only when keep-cache is on
                                // and a file exists at getItemPath. With keep-cache off, every
                                // downloaded record is reset. Example: cache on, file removed
                                // outside the app, exists stays false, so setItemDownloaded(uri,
                                // false) runs and updated becomes true.
                                if (item.downloaded)
                                {
                                    boolean exists = false;

                                    if (cache)
                                    {
                                        // Verify that the file actually exists
                                        if (itemUri != null && itemUri.length() > 0)
                                        {
                                            File f =
                                            new File(cacheService.getItemPath(itemUri));
                                            if (f.exists())
                                            {
                                                exists = true;
                                            }
                                        }
                                    }

                                    if (!exists)
                                    {

                                        cacheService.setItemDownloaded(itemUri,
                                                                                false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = item.state;

                                // A queued record starts downloading only with auto-download on,
                                // and only for a downloadable track that is not a live stream. The
                                // two false arguments are the same pair that the plain download
                                // context action uses.
                                if (download && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() && !track.stream.isLiveStream())
                                    {
                                        cacheService.startDownload(track.url,
                                                                            false,
                                                                            false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                         cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!ourTrack || !isCurrent)
                                    {
                                        cacheService.setItemStatus(itemUri,
                                                                            CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's record is set from the live service state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. This step
                            // runs even when the cache had no record for the URL, and a stopped
                            // service leaves the record as the earlier steps set it.
                            if (ourTrack && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService.setItemStatus(itemUri,
                                                                            CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        cacheService.setItemStatus(itemUri,
                                                                            CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheService.setItemStatus(itemUri,
                                                                        CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no audio service; only check that downloaded files still exist

                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            String itemUri = track.url;

                            if (cacheService.containsItem(itemUri))
                            {
                                CacheItem item;

                                item = cacheService.getCacheItem(itemUri);

                                if (item.downloaded)
                                {
                                    boolean exists = false;

                                    if (cache)
                                    {
                                        // Verify that the file actually exists
                                        if (itemUri != null && itemUri.length() > 0)
                                        {
                                            File f =
                                            new File(cacheService.getItemPath(itemUri));
                                            if (f.exists())
                                            {
                                                exists = true;
                                            }
                                        }
                                    }

                                    if (!exists)
                                    {

                                        cacheService.setItemDownloaded(itemUri,
                                                                                false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Boxed for the untyped AsyncTask signature. onPostExecute casts it back and unboxes
            // it.
            return new Boolean(updated);
        }
    }

    /**
     * Handles broadcasts from Audio190702_PlaylistManager. A loaded or expanded playlist replaces
     * the activity's list and goes to the player. A failed load starts an expansion. An expansion
     * error hides the progress spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // needsSync is decided before the field is replaced. It is true when the service
                // has no list or holds one matching the activity's previous list, so the service
                // only gets the new list if it was not playing another screen's tracks.
                boolean needsSync = false;
                if (audioService != null)
                {
                    Playlist other = audioService.getPlaylist();

                    if (other == null || other.matches(playlist))
                    {
                        needsSync = true;
                    }
                }
                // The modes are read from preferences before the swap and written onto the new
                // object. A playlist loaded from file therefore cannot override the user's last
                // shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio190702_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field is reassigned, so inside syncServicePlaylist the
                    // field and the argument are the same object. Its sameAs test then compares
                    // the service's list against this new list.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded path saves here. The expanded path below relies on the
                    // save-after-expanding flag that expandPlaylist put in its intent.
                    savePlaylist();

                    if (needsSync)
                    {
                        // audioService cannot be null here, because needsSync is only set inside
                        // the null check above.
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    updateSeekBar();

                    // A player that is already paused on this playlist restarts the blinking
                    // label. Otherwise the paused state would show a steady label after the list
                    // was replaced.
                    if (audioService != null &&
                        isPlaylistPlaying())
                    {
                        if (audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist was found, so one is built by expansion from the
                // resource arrays. expandPlaylist also shows the spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same replacement as the loaded case, without saving or seek-bar work. The
                // spinner started by expandPlaylist is hidden even when the manager hands back no
                // playlist.
                boolean needsSync = false;
                if (audioService != null)
                {
                    Playlist other = audioService.getPlaylist();

                    if (other == null || other.matches(playlist))
                    {
                        needsSync = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio190702_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (needsSync)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }

                hideProgressIndicator();
            }
            else if (!"com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                     "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus =
                    PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        // Only an expansion failure needs the spinner hidden. Any other error
                        // status falls through the switch with no effect.
                        case ERROR_EXPANDING:
                        {
                            hideProgressIndicator();

                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context,
                              final Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev640835.app634405.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Static, so a single checker serves every instance of this activity. isParentReachable asks
     * it under the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The list and its layout manager are created in onCreate. savePosition reads the first fully
     * visible row through layoutManager, and refreshList scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * serviceBinding is set when bindService is called, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Passed to ColorResolver.resolveName to build the fallback share text. Nothing in this class
     * assigns it after this initializer.
     */
    int sourceType = -1;
    /**
     * The activity's own playlist. After onServiceConnected or syncServicePlaylist it can be the
     * very object the player service holds, so changes through one reference show in the other. It
     * is null until onCreate builds it or the manager delivers one.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and nulled only in onDestroy, not on disconnect.
     * A non-null value therefore does not prove that the binding is still live.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A service that is already paused when the activity binds gets the blinking label at
            // once.
            if (audioService.getPlaybackState() ==
                AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // Reconciles lists on bind. An empty or missing service list receives ours without
            // autoplay. A matching service list replaces ours, so the activity, the service and
            // the adapter share one object. A different, non-empty list keeps playing, and ours is
            // left as it is.
            if (playlist != null && audioService != null)
            {
                Playlist svcList = audioService.getPlaylist();
                if (svcList == null || svcList.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                else if (playlist.matches(svcList))
                {
                    playlist = svcList;
                    audioService.queueIndex = 0;
                    audioService.setPlayOnLoad(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(svcList);
                    }
                }

                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators read preferences first, so they show the saved modes even before any
            // playlist exists.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            // Only the bound flag drops; audioService keeps its last value. serviceBinding stays
            // set, so onStart will not bind again until onStop has reset both flags.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, it switches the cache service to this activity's own cache file and then starts
     * a fresh CacheStatusTask, setting the task's activity reference before execute as the task
     * requires.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(final ComponentName name,
                                             final IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCacheFile("Audio190702_cache.dat");
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio190702.this;
            cacheStatusTask.execute();
        }
        @Override
        public final void onServiceDisconnected(final ComponentName name)
        {
            cacheBound = false;
            statusHandle = null;
        }
    };
    /**
     * Each receiver is created and registered in onStart only while null, then unregistered and
     * nulled in onStop. Registrations therefore never double up across start and stop cycles.
     */
    private AudioServiceReceiver audioReceiver;
    private Audio190702.SetRingtoneReceiver ringtoneReceiver;
    private Audio190702.PlaylistManagerReceiver playlistReceiver;
    private Audio190702.CacheStatusTask cacheStatusTask;
    /**
     * Feature switches that nothing in this class reassigns. They decide which menu entries
     * appear. With ringtone, notification and alarm off, onCreateTrackContextMenu adds only the
     * track-info and share entries.
     */
    private boolean showShareItem = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Content of the track-info dialog, kept in fields so onPrepareDialog can fill dialog 2 and
     * onSaveInstanceState can carry it through a recreation. showingTrackInfo is true from
     * showDialog(2) until the dialog's OK button or a cancel.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched and the task fetching it. Both are cleared when a
     * result arrives, when the progress dialog is cancelled, or in onDestroy. A saved pendingTrack
     * makes onCreate pass 0 instead of one day as the load age.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * volatile makes a write from any thread visible to the UI thread's reads in isNewHtml. It is
     * also restored and saved with the instance state.
     */
    volatile String lastBadHtml;
    private boolean pendingRefresh;
    /**
     * Phase of the blink: on the next tick the label shows when this is true and hides when it is
     * false, and then the flag flips.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so every runnable posted
     * through it runs on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int toolbarColor;
    /**
     * Mirror of the last title passed to setTrackTitle. It is compared against the no-track string
     * and saved in the instance state, so it stays current even while the title view has not been
     * found.
     */
    private String statusText;
    /**
     * refreshItem is the refresh menu item and exists only when needsRefresh is set for an
     * expandable playlist. showingProgress records a spinner request made before the menu existed,
     * and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshItem;
    private boolean needsRefresh;
    private boolean showingProgress;
    /**
     * Found lazily and cleared in onStop. updateSeekBar looks it up again on every call instead of
     * trusting this cache.
     */
    private SeekBar seekBar;
    private boolean retainingInstance;
    private boolean playlistExpandable;
    /**
     * Runs this runnable repeatedly between start and stop to flash the current-time label while
     * the player is paused. The tick interval belongs to BlinkController.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            // Ticks that come before the label view has been found do nothing and leave the phase
            // unchanged.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Cached view lookups, each found on first use by its setter. playTrack and onStop drop
     * trackTitleView, and onStop drops seekBar, so both are found again later.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private PendingTask statusHandle;
    /**
     * The sound request in flight across the permission prompts. The first field holds request
     * code 1, 2 or 3 (ringtone, notification, alarm), the second the row position. Both go back to
     * -1 when the request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Polls the service once a second while it plays. It sets the bar and the label, then posts
     * itself again on the seek bar only while the service is still playing, so a pause ends the
     * loop. A -1 position sets progress -1 and shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getCurrentPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * The preference always wins when it can be read: REPEAT_MODE defaults to OFF, so the
     * fallbacks below run only if getSharedPreferences returns null. valueOf throws when the
     * stored name is no longer a RepeatMode constant.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity",
                             MODE_PRIVATE);
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE",
                                              Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    /**
     * Same order as getRepeatMode. PLAYLIST_MODE defaults to SEQUENTIAL, and the playlist or
     * service fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity",
                             MODE_PRIVATE);
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE",
                                              Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Both colours are replaced in applyToolbarTheme, which onCreate calls and
     * onToolbarSwatchReady calls again. The indicator methods then tint with whatever values these
     * fields hold at that moment.
     */
    private int accentColor = 0xdfffffff;
    private int defaultIconColor = 0xdfffffff;
    /**
     * Builds "title (artist, album, year)" from only the parts that are present, adds the URL
     * after a space when the item asks for it, and wraps the result in the listening_to format.
     * Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP, 1999)". With no
     * title the bare URL is used, and a null item formats an empty argument.
     */
    private String buildNowPlayingText(final AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            String title = audioItem.title;

            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying = title + " (";

                    if (hasArtist)
                    {
                        nowPlaying = nowPlaying + artist;

                        if (hasAlbum)
                        {
                            nowPlaying = nowPlaying + ", " + album;
                        }

                        if (hasYear)
                        {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying = nowPlaying + album;

                        if (hasYear)
                        {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }
                else
                {
                    nowPlaying = title;
                }

                // Reached only when a title exists. The no-title branch below already uses the URL
                // on its own, so the URL never appears twice.
                if (audioItem.shouldShowUrl())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying +
                                     audioItem.url;
                }
            }
            else
            {
                String uri = audioItem.url;

                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = audioItem.url;
                }
            }
        }

        String playingString = getString(R.string.listening_to,
                                         nowPlaying);

        return playingString;
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parents = getResources().getStringArray(R.array.activity_000_classes);

        return parents;
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    /**
     * Negative positions are ignored. RecyclerView reports -1 for a row that has already left the
     * adapter.
     */
    @Override
    public void onTrackClick(int clickedPosition)
    {
        if (clickedPosition >= 0)
        {
            playTrack(clickedPosition);
        }
    }
    /**
     * Second stage of setting a sound, reached once system settings can be written. It records the
     * request, then asks for storage write permission, showing a rationale first when the platform
     * suggests one. If the permission is already held, it sets the sound at once and clears the
     * record. requestCode doubles as the permission request code, which onRequestPermissionsResult
     * maps back.
     */
    private void checkPermissionAndSetRingtone(final int requestCode,
                                               final int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public final void onClick(final DialogInterface dialog,
                                                                final int which)
                                      {
                                          // The confirm dialog wires this one listener to both
                                          // buttons, so which tells them apart. Only OK goes on to
                                          // the system prompt, with the recorded code; every other
                                          // outcome clears the request.
                                          switch (which)
                                          {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              {
                                                  pendingRequestCode = -1;
                                                  pendingRingtoneType = -1;
                                                  break;
                                              }
                                              case DialogInterface.BUTTON_POSITIVE:
                                              {
                                                  ActivityCompat.requestPermissions(Audio190702.this,
                                                                                    new String[]
                                                                                    {
                                                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                                                    },
                                                                                    pendingRequestCode);
                                                  break;
                                              }
                                              default:
                                              {
                                                  pendingRequestCode = -1;
                                                  pendingRingtoneType = -1;
                                                  break;
                                              }
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                      @Override
                                      public final void onCancel(final DialogInterface dialog)
                                      {
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                      }
                                  });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                                                  new String[]
                                                  {
                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                  },
                                                  requestCode);
            }
        }
        else
        {
            // Codes other than 1, 2 and 3 set nothing, but the request is still cleared below.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    /**
     * Asks the manager service to load the saved playlist file, passing maxAgeMillis through
     * unchanged. onCreate and onRestart pass 86400000, one day, and onCreate passes 0 while track
     * info is shown or being fetched. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        Intent loadPlaylistIntent =
        new Intent("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.action.LOAD",
                   null,
                   this,
                   Audio190702_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME",
                                    "Audio190702_playlist.json");

        loadPlaylistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                    maxAgeMillis);


        startService(loadPlaylistIntent);
    }
    /** The track info fetch is over. */
    void setupFooter()
    {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** The track info opens at its top. */
    void pauseForTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built anew, with its button, when it next shows. */
    void updateTrackInfoDialog()
    {
        removeDialog(2);
    }

    /**
     * Completion callback for a track-info fetch. It clears the task state at once, then on the UI
     * thread swaps progress dialog 3 for info dialog 2. Without metadata only the title is shown.
     * With metadata a non-empty name is appended under the title, and trackInfoShoutcast gets
     * status, listener, peak, maximum and bitrate lines. Artist, album and year are blanked on
     * both paths.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                @SuppressWarnings("deprecation")
                public final void run()
                {
                    removeDialog(3);

                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // The platform line separator. Two in a row leave a blank line between the
                        // track title and the name.
                        String eol = System.getProperty("line.separator");

                        if (info.getName().length() > 0)
                        {
                            trackInfoTitle = item.title + eol +
                                             eol + info.getName();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // onlineStatus is read as a flag, so any nonzero value shows the online
                        // string.
                        trackInfoShoutcast =
                          (info.onlineStatus != 0
                             ? getString(R.string.metadata_status_online)
                             : getString(R.string.metadata_status_offline)) + eol +
                                  getString(R.string.metadata_current_listeners,
                                            info.currentListeners,
                                            info.uniqueListeners) +
                                  eol +
                                  getString(R.string.metadata_peak_listeners,
                                            info.peakListeners) +
                                  eol +
                                  getString(R.string.metadata_max_listeners,
                                            info.maxListeners) +
                                  eol +
                                  getString(R.string.metadata_bitrate,
                                            info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.url);
                }
            });
        }
    }
    /**
     * SHUFFLE only re-tints the current drawable with the accent colour. SEQUENTIAL and any other
     * mode reload the shuffle icon and tint it with the default colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    Drawable d =
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(d);
                    shuffleIndicator.setColorFilter(defaultIconColor,
                                                    PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(accentColor,
                                                    PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    Drawable d =
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(d);
                    shuffleIndicator.setColorFilter(defaultIconColor,
                                                    PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Applies the mode to the activity's list and to the service's list. The service list is
     * shuffled only when isSameContent reports a difference from the activity's list, or when no
     * activity list exists. The mode is then saved with commit, a synchronous write, before the
     * optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist svcList = null;
        if (audioService != null)
        {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null)
        {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!svcList.isSameContent(playlist))
                    {
                        svcList.shuffle();
                    }
                }
                else
                {
                    svcList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity",
                             MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE",
                                 mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain icon and differ
     * only in tint, default versus accent. In ALL_TRACKS the primary-colour filter is replaced at
     * once by the accent filter, so the accent is what shows.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    Drawable d =
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(d);
                    repeatIndicator.setColorFilter(defaultIconColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    Drawable d =
                    getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(d);
                    repeatIndicator.setColorFilter(accentColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    Drawable d =
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(d);
                    int primaryColor =
                    ThemeUtils.getColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(primaryColor);
                    repeatIndicator.setColorFilter(accentColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    Drawable d =
                    getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(d);
                    repeatIndicator.setColorFilter(defaultIconColor,
                                                   PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
     * playlist. The choice is also stored under REPEAT_MODE, which getRepeatMode reads first.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode,
                               final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev640835.app634405.AudioActivity",
                             MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE",
                                 mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }
    /**
     * One listener serves both buttons, so callers switch on the button id. The cancel listener
     * covers dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                     .setPositiveButton(android.R.string.ok, listener)
                     .setNegativeButton(android.R.string.cancel, listener)
                     .setOnCancelListener(cancelListener)
                     .create()
                     .show();
    }
    /**
     * Pause shows instead of play only when the caller reports playing and the service holds this
     * playlist; otherwise play shows. Once both views are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        boolean show = isPlaying && isPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * True for a non-null string that differs from lastBadHtml, so every non-null string counts as
     * new while lastBadHtml is null. A null string never does, which sends a live track straight
     * to showTrackInfo with empty metadata.
     */
    private boolean isNewHtml(final String html)
    {
        if (html == null)
        {
            return false;
        }

        return (!html.equals(lastBadHtml));
    }
    /**
     * First stage of setting a sound when system settings cannot be written. On OK it opens this
     * package's write-settings screen with request code 50, and onActivityResult resumes from the
     * recorded fields.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int position)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                          new DialogInterface.OnClickListener()
                          {
                              @Override
                              public final void onClick(final DialogInterface dialog,
                                                        final int which)
                              {
                                  switch (which)
                                  {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                      {
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                          break;
                                      }
                                      case DialogInterface.BUTTON_POSITIVE:
                                      {
                                          Intent intent =
                                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          intent.setData(Uri.parse("package:com.mivorio.dev640835.app634405"));
                                          startActivityForResult(intent,
                                                                 50);
                                          break;
                                      }
                                      default:
                                      {
                                          pendingRequestCode = -1;
                                          pendingRingtoneType = -1;
                                          break;
                                      }
                                  }
                              }
                          },
                          new DialogInterface.OnCancelListener()
                          {
                              @Override
                              public final void onCancel(final DialogInterface dialog)
                              {
                                  pendingRequestCode = -1;
                                  pendingRingtoneType = -1;
                              }
                          });
    }
    /**
     * One Toast is reused, so a new message replaces the text of the one already showing instead
     * of queueing behind it. Null or empty messages show nothing.
     */
    private void showToast(final String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast =
                Toast.makeText(this,
                               "",
                               Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * -1 means no colour was supplied: the accent then comes from the theme's toolbar_theme
     * attribute, or the previous accent is kept when that attribute is missing. An opaque white,
     * also -1 as an int, cannot be passed as an accent. defaultIconColor starts equal to the
     * accent and becomes the theme's secondary colour when the attribute resolves.
     */
    private void applyToolbarTheme(final int accentColor)
    {
        if (accentColor == -1)
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                this.accentColor = ThemeUtils.toColor(ThemeUtils.resolveValue(this, resId));
            }
        }
        else
        {
            this.accentColor = accentColor;
        }

        this.defaultIconColor = this.accentColor;

        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            this.defaultIconColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveValue(this, resId),
                                                                   this.accentColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(this.accentColor,
                                PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(this.accentColor,
                                PorterDuff.Mode.SRC_IN);
        }

        TextView status = (TextView)findViewById(R.id.track_title);
        if (status != null)
        {
            status.setTextColor(this.accentColor);
        }

        TextView current = (TextView)findViewById(R.id.time_current);
        if (current != null)
        {
            current.setTextColor(this.accentColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null)
        {
            view.setColorFilter(this.accentColor,
                                PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null)
        {
            view.setColorFilter(this.accentColor,
                                PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat tints set here are overwritten whenever updateShuffleIndicator or
        // updateRepeatIndicator next applies a mode.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null)
        {
            view.setColorFilter(this.defaultIconColor,
                                PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            view.setColorFilter(this.defaultIconColor,
                                PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null)
        {
            total.setTextColor(this.accentColor);
        }
    }
    /**
     * Checks, in order: external storage mounted, a playlist present, a valid position, a track
     * that is not live, and for the ringtone type only, a phone radio. Each failure shows a long
     * toast. On success SetRingtoneService does the work from the item, the playlist folder and
     * the type.
     */
    private void setRingtone(final int position,
                             final int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeName(ringtoneType)),
                           Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(position))
            {
                item = playlist.getItem(position);
            }

            if (item != null)
            {
                if (item.stream.isLiveStream())
                {
                    Toast.makeText(this,
                                   getString(R.string.unable_to_set_live_stream,
                                             getTypeName(ringtoneType)),
                                   Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() &&
                         ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                                   R.string.unable_to_set_ringtone_on_wifi,
                                   Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM",
                               item);
                    i.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_FOLDER",
                               playlist.folder);
                    i.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_TYPE",
                               ringtoneType);
                    startService(i);
                }
            }
            else
            {
                Toast.makeText(this,
                               R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
    }
    private void setTotalTimeText(final String formattedTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView =
            (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(formattedTime);
        }
    }
    /**
     * Marks the position current, gives the whole playlist to the service without autoplay, then
     * starts the service's play action with the index. The track comes from the adapter, so a
     * position the adapter cannot resolve only moves the current index. An unbound activity binds
     * with the same play intent; a bound one refreshes the seek bar at once.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem track = null;
        PlaylistAdapter adapter =
          (PlaylistAdapter)recyclerView.getAdapter();

        if (adapter != null)
        {
            track = adapter.getItemAt(position);
        }

        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.queueIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent serviceIntent =
            new Intent(audioService.getPlayAction(),
                       null,
                       this,
                       audioService.getClass());

            serviceIntent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX",
                                   position);
            startService(serviceIntent);

            // Dropping the cached title view makes the next updateSeekBar look it up again and
            // fill it from the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
    private void setCurrentTimeText(final String formattedTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView =
              (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(formattedTime);
        }
    }
    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException.
     * Callers must pass one of them, including to the error toasts in setRingtone.
     */
    private String getTypeName(final int type)
    {
        String name = "";

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                name = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                name = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                name = getString(R.string.ringtone);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return name;
    }
    /**
     * Builds a playlist object with the current modes and registers it with the manager as current
     * before the EXPAND action starts. The intent names the four resource arrays and the JSON file
     * that loadPlaylist reads, and asks for a save afterwards. The spinner shown here is hidden by
     * a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent =
        new Intent("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.action.EXPAND",
                   null,
                   getApplicationContext(),
                   Audio190702_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.fileName = "Audio190702/playlist_634405_640835_190702";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerName = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio190702_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandPlaylistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID",
                                      R.array.Audio190702_track_files);
        expandPlaylistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID",
                                      R.array.Audio190702_track_titles);
        expandPlaylistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                      R.array.Audio190702_track_descriptions);
        expandPlaylistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                      R.array.Audio190702_track_types);

        expandPlaylistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME",
                                      "Audio190702_playlist.json");
        expandPlaylistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                      true);

        startService(expandPlaylistIntent);

        showProgressIndicator();
    }
    /**
     * statusText is updated even when the view is missing. Instance state and the stopped-state
     * checks therefore always see the latest title.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView =
            (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }
    /**
     * Creates the adapter on first use and afterwards hands it the current playlist. It then
     * scrolls to the row that savePosition stored, defaulting to row 0. While pendingRefresh is
     * set, it starts the first track when the service is stopped, or paused on a different
     * playlist.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                                                            this,
                                                            this,
                                                            playlist,
                                                            R.layout.audio_list_row_audio190702));
            }
            else
            {
                PlaylistAdapter adapter =
                  (PlaylistAdapter)recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null &&
                audioService != null)
            {
                boolean sync = false;
                Playlist svcList = audioService.getPlaylist();

                if (playlist.matches(svcList))
                {
                    sync = true;
                }

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !sync))
                {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
        }
    }
    /**
     * Hands newPlaylist to the service while keeping the playing track current. Nothing happens
     * without a service or a new list. If the service's list differs from the field and does not
     * match newPlaylist, the method returns without touching the service.
     */
    private void syncServicePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist svcList = audioService.getPlaylist();

            if (svcList != null)
            {
                Playlist.checkState();

                // sameAs is tested against the field, not the argument. When the field already is
                // the argument, as when the manager receiver calls this, the test compares the
                // service's list with the new list.
                if (!svcList.sameAs(playlist))
                {
                    if (!svcList.matches(newPlaylist))
                    {
                        return;
                    }

                    // The service list's own index is trusted only while it points at the item the
                    // service reports as current; otherwise the item is searched for in the new
                    // list, by item and then by URL. Example: index 4, but the service is playing
                    // the track stored at 2, so indexOf finds 2 in newPlaylist.
                    int index = svcList.getCurrentIndex();

                    if (index == -1 ||
                        !AudioItem.isSameTrack(svcList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index that isValidIndex rejects leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // newPlaylist takes the playback state only when the service already had a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The service receives newPlaylist even when it held none before, and queueIndex goes
            // back to 0 each time.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }
    /**
     * Stores the first fully visible row, or 0 when none is fully visible, for refreshList to
     * scroll back to. It also stores the playlist's playback state and current index. Nothing is
     * saved without a layout manager.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex",
                                  index);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                         playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }
    /**
     * True whenever both exist and the service's list matches ours, in any playback state, paused
     * and stopped included.
     */
    private boolean isPlaylistPlaying()
    {
        if (audioService != null && playlist != null)
        {
            Playlist svcList = audioService.getPlaylist();

            if (playlist.matches(svcList))
            {
                return true;
            }
        }

        return false;
    }
    /**
     * Before API 23 writing system settings needs no runtime grant, so the result is true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }
    /**
     * A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE, a device with
     * no phone radio, reports false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager manager =
          (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
        {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return true;
    }
    /**
     * Without the menu item yet, the request is kept in showingProgress for onCreateOptionsMenu to
     * replay. Once shown, the flag is cleared, so the instance state only carries a request that
     * has not yet been shown.
     */
    private void showProgressIndicator()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            showingProgress = false;
        }
        else
        {
            showingProgress = true;
        }
    }
    private void hideProgressIndicator()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, (View)null);
        }
        showingProgress = false;
    }
    /**
     * Looks the bar up again on every call and enables it only while the service holds this
     * playlist. It sets maximum, position, both labels and the buttons from the service, and a -1
     * position or duration shows 0:00. While playing it posts progressUpdater. A new listener is
     * installed each call, and only drags by the user seek.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    // setMax takes the raw duration, so a -1 duration gives a maximum of -1 while
                    // the total label shows 0:00.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();

                    if (dur != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                                                   {
                                                       @Override
                                                       public void onProgressChanged(final SeekBar seekBar,
                                                                                     final int progress,
                                                                                     final boolean fromUser)
                                                       {
                                                           if (fromUser)
                                                           {
                                                               if (audioService != null)
                                                               {
                                                                   if (isPlaylistPlaying())
                                                                   {
                                                                       audioService.seekTo(progress);
                                                                   }
                                                                   // The label follows the drag even when the service
                                                                   // holds another playlist and no seek happens.
                                                                   setCurrentTimeText(TimeFormatter.format(progress));
                                                               }
                                                           }
                                                       }
                                                       @Override
                                                       public void onStartTrackingTouch(final SeekBar seekBar)
                                                       {
                                                       }
                                                       @Override
                                                       public void onStopTrackingTouch(final SeekBar seekBar)
                                                       {
                                                       }
                                                   });

                // audioService cannot be null here, because the enclosing branch required it.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }
    /**
     * Publishes the current playlist to the manager, then starts its SAVE action for the shared
     * JSON file. The result arrives as PLAYLIST_SAVED, which the receiver consumes without further
     * action.
     */
    private void savePlaylist()
    {
        Intent loadPlaylistIntent =
        new Intent("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.action.SAVE",
                   null,
                   this,
                   Audio190702_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME",
                                    "Audio190702_playlist.json");

        Audio190702_PlaylistManager.setCurrentPlaylist(playlist);

        startService(loadPlaylistIntent);
    }
    /**
     * Group ids become actions in onContextItemSelected: 6 track info, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. The item id carries the row position. An invalid position gets no header
     * and no items.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu,
                                         final int contextPosition)
    {
        if (playlist != null && playlist.isValidIndex(contextPosition))
        {
            AudioItem item = playlist.getItem(contextPosition);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6,
                         contextPosition,
                         0,
                         R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1,
                         contextPosition,
                         0,
                         R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled)
            {
                menu.add(2,
                         contextPosition,
                         0,
                         R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled)
            {
                menu.add(3,
                         contextPosition,
                         0,
                         R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(4,
                         contextPosition,
                         0,
                         R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * 50 matches the code that requestWriteSettingsPermission uses. canWriteSettings is asked
     * again instead of reading resultCode, and only a recorded request resumes. A refusal clears
     * the record.
     */
    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data)
    {
        if (requestCode == 50) // result of requesting write_settings
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 &&
                    pendingRingtoneType != -1)
                {
                    checkPermissionAndSetRingtone(pendingRequestCode,
                                                  pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode,
                               resultCode,
                               data);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * Play hands the service the whole playlist and starts it at the playlist's current index, or
     * 0 without a playlist. Prev and next go through the service only while it holds this
     * playlist; otherwise they just move the local index and redraw. Shuffle toggles; repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(final View buttonClicked)
    {
        if (buttonClicked == null)
        {
            return;
        }

        int buttonId = buttonClicked.getId();

        if (buttonId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;

                Intent serviceIntent =
                new Intent(audioService.getPlayAction(),
                           null,
                           this,
                           audioService.getClass());

                int trackIndex = 0;

                if (playlist != null)
                {
                    trackIndex = playlist.getCurrentIndex();
                }

                serviceIntent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX",
                                       trackIndex);
                serviceIntent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE",
                                       0);
                startService(serviceIntent);
            }
        }
        else if (buttonId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
        }
        else if (buttonId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
        }
        else if (buttonId == R.id.prev)
        {
            // isPlaylistPlaying returns true only with a non-null audioService, which the service
            // call below relies on.
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter =
                      recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (buttonId == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                startService(new Intent(audioService.getNextAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter =
                      recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this,
                                   R.string.error_no_playlist,
                                   Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (buttonId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (buttonId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }
    /**
     * Dispatches on the group id, with the row position taken from the item id. An item with id -1
     * goes straight to the superclass. Sound groups 1 to 3 need write-settings permission first,
     * then storage permission, before setRingtone runs. Unknown groups fall through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = true;
        int contextPosition = item.getItemId();

        if (contextPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 3: // alarm sound
            {
                if (alarmSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(3,
                                                      contextPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3,
                                                       contextPosition);
                    }
                }
                break;
            }
            case 2: // notification sound
            {
                if (notificationSoundEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(2,
                                                      contextPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2,
                                                       contextPosition);
                    }
                }
                break;
            }
            case 1: // ringtone
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        checkPermissionAndSetRingtone(1,
                                                      contextPosition);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1,
                                                       contextPosition);
                    }
                }
                break;
            }
            case 14:
            {
                playTrack(contextPosition);
                break;
            }
            case 15:
            {
                playTrack(contextPosition);
                break;
            }
            case 16: // pause
            {
                // Pause and stop act only while this playlist is in the player and canPlay accepts
                // the row. The position is not sent, so the service pauses or stops whatever it is
                // playing.
                if (audioService != null && playlist != null)
                {
                    Playlist svcList = audioService.getPlaylist();
                    boolean ourList = playlist.matches(svcList);

                    if (ourList && playlist.canPlay(contextPosition))
                    {
                        audioService.queueIndex = 0;
                        audioService.setPlayOnLoad(false);

                        Intent serviceIntent =
                        new Intent(audioService.getPauseAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                        startService(serviceIntent);
                    }
                }

                break;
            }
            case 17: // stop
            {
                if (audioService != null && playlist != null)
                {
                    Playlist svcList = audioService.getPlaylist();
                    boolean ourList = playlist.matches(svcList);

                    if (ourList && playlist.canPlay(contextPosition))
                    {
                        audioService.queueIndex = 0;
                        audioService.setPlayOnLoad(false);

                        Intent serviceIntent =
                        new Intent(audioService.getStopAction(),
                                   null,
                                   this,
                                   audioService.getClass());

                        startService(serviceIntent);
                    }
                }

                break;
            }
            // Resets the stored progress in the cache record; when this playlist is in the player,
            // the service also seeks to 0. Without a cache service, and with our list not in the
            // player, nothing is erased and the list is not redrawn.
            case 18: // erase bookmark
            {
                boolean erased = false;

                if (audioService != null && playlist != null)
                {
                    Playlist svcList = audioService.getPlaylist();

                    boolean ourList = playlist.matches(svcList);

                    if (ourList && playlist.canPlay(contextPosition))
                    {
                        audioService.queueIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setItemProgress(playlist.getUrl(contextPosition), 0);
                        }

                        erased = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setItemProgress(playlist.getUrl(contextPosition), 0);
                        erased = true;
                    }

                    if (erased)
                    {
                        RecyclerView.Adapter adapter =
                          recyclerView.getAdapter();
                        if (adapter != null)
                        {
                             adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // buildNowPlayingText is non-empty whenever listening_to formats to something. The
            // resolved-name fallback applies only when it comes back empty.
            case 4: // share
            {
                if (shareEnabled)
                {
                    Intent i = null;

                    if (playlist != null)
                    {
                        AudioItem selectedItem =
                        playlist.getItem(contextPosition);

                        if (selectedItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(selectedItem);

                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying =
                                getString(R.string.listening_to,
                                    ColorResolver.resolveName(this, sourceType));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT,
                                       nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this,
                                           R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                    }

                    if (i != null)
                    {
                        startActivity(i);
                    }
                }
                break;
            }
            // Only records the track and opens progress dialog 3. onPrepareDialog for dialog 3
            // then chooses and starts the fetch.
            case 6: // track info
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(contextPosition);

                    if (track != null)
                    {
                        track.stream.isLiveStream();

                        pendingTrack = track;
                        showDialog(3);
                    }
                }

                break;
            }
            // Prefers the bound cache service. Without one, the same request goes to the service
            // by intent, with autoplay true here and false for a plain download.
            case 11: // download and play
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(contextPosition);

                    if (track != null && track.isDownloadable() && !track.stream.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.startDownload(track.url, false, true);
                        }
                        else
                        {
                            Intent downloadIntent =
                            new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI",
                                                    track.url);
                            downloadIntent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY",
                                                    true);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }
            case 12: // download
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(contextPosition);

                    if (track != null && track.isDownloadable() && !track.stream.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.startDownload(track.url, false, false);
                        }
                        else
                        {
                            Intent downloadIntent =
                            new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD",
                                       null,
                                       getApplicationContext(),
                                       AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI",
                                                    track.url);
                            downloadIntent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY",
                                                    false);
                            startService(downloadIntent);
                        }
                    }
                }

                break;
            }
            // Needs a bound cache service. Unlike download and delete, cancel has no intent
            // fallback.
            case 13: // cancel download
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem track = playlist.getItem(contextPosition);

                    if (track != null)
                    {
                        cacheService.cancelDownload(track.url);
                    }
                }

                break;
            }
            // Deletes through the bound cache service, or, when none is bound, through a DELETE
            // intent carrying the track URL.
            case 19: // delete cached file
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(contextPosition);

                    if (track != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(track.url);
                        }
                        else
                        {
                            Intent localIntent =
                            new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DELETE",
                                           null,
                                           getApplicationContext(),
                                           AudioCacheService.class);
                            localIntent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI",
                                                 track.url);
                            startService(localIntent);
                        }
                    }
                }
                break;
            }
            default:
            {
                handled = false;
            }
        }

        if (handled)
        {
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }
    /**
     * Wires up the controls and the list, restores the dialog and menu state, then obtains the
     * playlist. With the manager idle, an expandable playlist is loaded asynchronously (and
     * expanded if the load fails), while a static one is built from the resource arrays at once.
     * With the manager busy, only the flags are set, and the result arrives by broadcast.
     */
    @Override
    public void onCreate(final Bundle state)
    {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio190702_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button =
          (ImageButton)findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button =
          (ImageButton)findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button =
          (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button =
          (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView =
          (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // A restored pendingTrack means a fetch was interrupted by the recreation. It changes the
        // load age below and lets onPrepareDialog restart the fetch.
        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadHtml = state.getString("LastBad7Html");

            pendingTrack = state.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                gettingTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            showingProgress = state.getBoolean("StartProgressWhenActionReady");
            needsRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        if (!Audio190702_PlaylistManager.isLoadingOrExpanding(this))
        {
            // See if expandable
            playlistExpandable =
            Playlist.isExpandable(this,
                                  R.array.Audio190702_track_types,
                                  R.array.Audio190702_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                // load playlist if possible, then expand if necessary
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L
                                                                      : 0L);
            }
            else
            {
                // static playlist
                Playlist.PlaylistExpander exp =
                new Playlist.PlaylistExpander(this);

                exp.fileName = "Audio190702/playlist_634405_640835_190702";

                exp = exp.withResources(this,
                                    R.array.Audio190702_track_files,
                                    R.array.Audio190702_track_titles,
                                    R.array.Audio190702_track_descriptions,
                                    R.array.Audio190702_track_types);

                exp.expandMode =
                Playlist.ExpandMode.AUTOMATIC;

                exp.shuffleMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();

                exp.ownerName = getClass().getName();

                playlist = exp.build();
                refreshList();
            }
        }
        else
        {
            // Without saved state the flags are computed again; with saved state the restored
            // values are kept.
            if (state == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio190702_track_types,
                                                           R.array.Audio190702_track_files);
                needsRefresh = playlistExpandable;
            }
            // Shows the spinner again for an expansion that began before the recreation.
            if (Audio190702_PlaylistManager.isExpanding(this))
            {
                showProgressIndicator();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout, AdSettings.Position.CONTENT);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            lastRotation = d.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the theme until onToolbarSwatchReady
        // supplies a colour.
        applyToolbarTheme(-1);
    }
    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView for onPrepareDialog to
     * fill; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress shown
     * during a fetch. Cancelling it cancels the task and removes the dialog, so the next
     * showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId)
    {
        Dialog dlg = null;

        switch (dialogId)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dlg =
                new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                                             .setView(trackInfoView)
                                             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(final DialogInterface dialog,
                                                                        final int which)
                                                    {
                                                        showingTrackInfo = false;
                                                    }
                                                })
                                             .setOnCancelListener(new DialogInterface.OnCancelListener()
                                                {
                                                    @Override
                                                    public void onCancel(final DialogInterface dialog)
                                                    {
                                                        showingTrackInfo = false;
                                                    }
                                                })
                                             .create();
                break;
            }
            case 3:
            {
                ProgressDialog pd = new ProgressDialog(this);
                dlg = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                                       {
                                           @Override
                                           public void onCancel(final DialogInterface dialog)
                                           {
                                               if (trackInfoTask != null)
                                               {
                                                   trackInfoTask.cancel(true);
                                                   trackInfoTask = null;
                                                   pendingTrack = null;

                                                   removeDialog(3);
                                               }
                                           }
                                       });
                break;
            }
            default:
            {
                dlg = super.onCreateDialog(dialogId);
            }
        }

        return dlg;
    }
    /**
     * The refresh item exists only for an expandable playlist. A spinner request recorded before
     * the menu existed is applied as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (showingProgress)
            {
                showProgressIndicator();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean handled =
          super.onCreateOptionsMenu(menuInflater, menu, false);

        return handled;
    }
    /**
     * Cancels any track-info fetch and drops the service reference. Unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;
    }
    /**
     * Refresh saves the scroll position before expanding again. Share prefers the service's
     * now-playing text, skipping the no-track placeholder, and adds the URL when the item asks for
     * it. With no current service track, it builds the text from the playlist's current item.
     * Shuffle items and repeat items without a playlist also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = true;

        Intent i = null;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                savePosition();
                expandPlaylist();
                break;
            }
            case R.id.share:
            {
                String nowPlaying = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to,
                                               title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.shouldShowUrl())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying +
                                         item2.url;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        nowPlaying =
                        buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying =
                    getString(R.string.listening_to,
                              ColorResolver.resolveName(this, sourceType));
                }

                i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(i);

                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass()));
                }

                break;
            }
            // handled is false, so the superclass also receives this item after the mode has been
            // set.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  null);
                }
                else
                {
                    handled = false;
                }
                break;
            }
            case R.id.goto_current_track:
            {
                Toast.makeText(this,
                               R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                break;
            }
            default:
            {
                handled = false;
            }
        }

        if (handled)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Saves the scroll position and the playback snapshot every time the activity leaves the
     * foreground, before any stop or recreation.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainingInstance = false;
    }
    /**
     * For dialog 2, fills the title or a no-title string, and shows artist, album, year, metadata
     * and description, each with its heading and separator, only when non-empty. For dialog 3,
     * starts the fetch: stream metadata for a live track with a new URL, asset info for an asset,
     * URL info otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id,
                                   final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView v =
                  (TextView)trackInfoView.findViewById(R.id.title_text);

                if (v != null)
                {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        v.setText(trackInfoTitle);
                    }
                    else
                    {
                        v.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading =
                    trackInfoView.findViewById(R.id.artist_heading);
                View separator =
                    trackInfoView.findViewById(R.id.artist_line);

                TextView textView =
                    (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading =
                  trackInfoView.findViewById(R.id.album_heading);
                separator =
                  trackInfoView.findViewById(R.id.album_line);

                textView =
                  (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading =
                  trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading =
                  trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading =
                  trackInfoView.findViewById(R.id.description_heading);
                separator =
                  trackInfoView.findViewById(R.id.description_line);

                textView =
                  (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                          (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text is laid out. Scrolling
                            // at once would be limited by the old content height.
                            scrollView.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    scrollView.scrollTo(0,
                                                        trackInfoScrollY);
                                                }
                                            });
                        }
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrack;
            if (item != null)
            {
                if (item.stream.isLiveStream())
                {
                    if (isNewHtml(item.url))
                    {

                        pendingTrack = item;

                        TrackInfoCallbackAdapter cb =
                          new TrackInfoCallbackAdapter(this,
                                                       item);

                        MetadataFetchTask task =
                          new MetadataFetchTask(cb);
                        trackInfoTask = task;

                        task.execute(new String[] {item.url});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    MetadataCallbackAdapter cb;

                    pendingTrack = item;

                    cb = new MetadataCallbackAdapter(this,
                                                     item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        trackInfoTask = task;

                        String uri = item.url;

                        // Example: folder "audio" and url "a.mp3" open "audio/a.mp3". A null or
                        // empty folder opens the URL as given.
                        String prefix = (playlist != null) ? playlist.folder : null;

                        if (prefix != null && !"".equals(prefix))
                        {
                            uri = prefix + "/" + item.url;
                        }

                        // If the asset cannot be opened, the info dialog appears at once with only
                        // the title and the description.
                        try
                        {
                            AssetFileDescriptor fd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] {fd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    @SuppressWarnings("deprecation")
                                    public final void run()
                                    {
                                        removeDialog(3);

                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask task = new UrlInfoTask(cb);
                        trackInfoTask = task;

                        task.execute(new String[] {item.url});
                    }
                }
            }
            else
            {
                // Posted rather than called directly, so the removal happens after the current
                // showDialog call has returned.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        @SuppressWarnings("deprecation")
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }
    /**
     * Checks the submenu item matching the saved shuffle and repeat modes each time the menu is
     * about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                int resId = R.id.shuffle_mode_on;

                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    resId = R.id.shuffle_mode_off;
                }

                MenuItem item = submenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                int resId = 0;

                switch (mode)
                {
                    case ALL_TRACKS:
                    {
                        resId = R.id.repeat_mode_all;
                        break;
                    }
                    case OFF:
                    {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        resId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                    {
                        resId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem item = submenu.findItem(resId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Codes 1 to 3 come from checkPermissionAndSetRingtone, and on a grant the recorded row
     * position is used. The pending fields are cleared for every code, including ones passed to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode,
                                                 permissions,
                                                 grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    /**
     * For an expandable playlist, returning to the screen repeats the manager's last finished
     * step: an expanded status expands again, and a saved one reloads with the one-day age limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio190702_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

    }
    @Override
    protected void onResume()
    {
        super.onResume();

    }
    /**
     * retainingInstance is set here and reset in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Keys must match those read in onCreate. The scroll offset is captured only while the info
     * dialog is showing; otherwise none is saved, and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", showingProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }
    /**
     * Binds the player service with a START intent unless it is bound or binding, and binds the
     * cache service unless it is bound. Then it registers the three receivers and refreshes the
     * seek bar. cacheBound takes bindService's result, so a failed bind is tried again on the next
     * start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent serviceIntent =
            new Intent("com.mivorio.dev640835.app634405.audio.action.START",
                       null,
                       this,
                       AudioService.class);

            serviceIntent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE",
                                       0);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            IntentFilter intentFilter =
              new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter =
              new IntentFilter("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter =
              new IntentFilter("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }
    /**
     * Saves the playlist, cancels the cache pass, and only then unbinds and nulls the cache
     * service. Receivers are unregistered so no broadcast reaches a stopped screen. The cached
     * title view and seek bar are dropped so they are found again after the next start.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable &&
            !Audio190702_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheStatusTask != null)
        {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();
    }
    /**
     * A swatch of -1 leaves the controls' background alone. The contrasting colour, -1 included,
     * goes to applyToolbarTheme, where -1 means take the colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor,
                                        final int contrastingColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls =
              (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(contrastingColor);
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
}
