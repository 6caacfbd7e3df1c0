/*
 * Lists audio tracks and controls their playback through a bound AudioService, while a bound
 * AudioCacheService keeps a download state for each track and a playlist manager service loads,
 * expands and saves the list. The activity holds its own Playlist and hands it to the audio
 * service when a track is played. Broadcast receivers update the seek bar, play and pause buttons,
 * blinking time text and title from the service's state, position and text broadcasts, and swap in
 * any list the manager has loaded or expanded. onStart binds both services and registers the
 * receivers, and onStop saves the list, cancels the cache sync task, unbinds and unregisters, so
 * bindings and receivers live only between those two callbacks. Shuffle and repeat modes are kept
 * in shared preferences and copied into both playlist copies, and the track info dialog and the
 * ringtone flow each pass through several callbacks that share the trackInfo and pendingStorage
 * fields.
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

public class Audio190698 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    private static boolean debugFlag = true;

    /**
     * Private preferences file that holds the REPEAT_MODE and PLAYLIST_MODE enum names. listIndex,
     * playerState and currentTrack are written instead to the activity's own getPreferences file,
     * so read each key from the same file that wrote it.
     */
    static final String SHARED_PREFS_NAME = "com.mivorio.dev640835.app634405.AudioActivity";

    /**
     * Registered in onStart for the audio service's state, position, text, track and error
     * broadcasts, and unregistered in onStop. Each broadcast is ignored unless the service's
     * playlist is sameAs this activity's playlist, so a service playing another screen's list
     * leaves this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only react while the service is playing this activity's playlist
            if (isPlayingCurrentPlaylist()) {
                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws when the
                // name is null or matches no constant.
                if ("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED".equals(action)) {
                    String stateValue = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateValue)) {

                        // A track is loading. The title is taken from the service, the pause
                        // button is shown, the time text starts blinking and the position resets
                        // to 0:00 before any POSITION_CHANGED arrives.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlVisibility(true);

                            // Start blinker
                            if ((blinkHelper != null) && (timeCurrentView != null)) {
                                blinkHelper.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            // Reset the SeekBar
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // After a stop the position is reset and the play button shown, but the
                        // time text keeps blinking.
                        case Stopped:

                            // Set the SeekBar to the beginning, and set the current time text to 0.
                            if (seekBar == null) {
                                // onStop sets seekBar to null, so it is looked up again here
                                // before use.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControlVisibility(false);

                            // Start blinker
                            if ((blinkHelper != null) && (timeCurrentView != null)) {
                                blinkHelper.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared only when it currently shows something other
                            // than the no_track text, so that placeholder stays in place after a
                            // stop.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;

                        // updateSeekBar reads the duration and position again and, while the
                        // service plays, posts seekUpdater to poll the position every 1000 ms.
                        case Playing:
                            updateSeekBar();
                            updateControlVisibility(true);
                            if ((blinkHelper != null) && (timeCurrentView != null)) {
                                blinkHelper.start();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused is the only state that stops the blinker instead of starting it.
                        case Paused:
                            updateControlVisibility(false);
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                            break;

                        default:
                            break;
                    }

                    // Update the list view for position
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
                    // An empty or missing text shows the no_track string. Non-empty text is
                    // blanked when the service is stopped and the title already shows something
                    // other than no_track, so a late text update does not bring back a stopped
                    // track's title.
                    String text = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.NOW_PLAYING_TEXT");

                    if ((text == null) || (text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        // If we just stopped and we had a previous status text, clear the incoming text.
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    setTrackTitle(text);

                } else if (!"com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev640835.app634405.broadcast.ERROR".equals(action)) {

                    // Only ERROR broadcasts reach this branch. A message, when present, replaces
                    // the track title.
                    String msg = intent.getStringExtra("com.mivorio.dev640835.app634405.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }

    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev640835.app634405.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Receives the AudioService binding requested in onStart or playTrackAt. On connect it syncs
     * the activity's playlist with the service's playlist and draws the seek bar and mode
     * indicators from the service state.
     */
    class AudioServiceConnection implements
            ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {

            // The service runs in our own process, so the binder gives direct access to it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // playTrackAt checks serviceBound to decide whether it must bind, and onStop checks it
            // before unbinding.
            serviceBound = true;

            // The seek bar is refreshed as soon as the service exists, since progress, duration
            // and enabled state all come from it.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.stop();
                }
            }

            // When the service already holds a non-empty list sameAs ours, the activity adopts the
            // service's instance so both work on one object. When the service holds no list or an
            // empty one, ours is handed over. A different non-empty service list is left in place.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Every hand-over in this activity resets queueIndex to 0 and clears
                        // play-on-load, so giving the service a list does not start playback by
                        // itself.
                        audioService.queueIndex = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service receives the activity's list without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    audioService.setPlayOnLoad(false);
                }
                // A refresh that was waiting for the service plays the first track now that the
                // service is bound, and the flag is cleared so it runs once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Only the flag is cleared. The audioService reference stays set until onDestroy.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    }

    /**
     * Receives the AudioCacheService binding made in onStart. Each connection selects this
     * activity's cache file and starts a new CacheStatusTask to sync cache states with the
     * playlist.
     */
    class AudioCacheServiceConnection implements
            ServiceConnection {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switch back to the activity's cache file
            cacheService.switchCacheFile("Audio190698_cache.dat");
            // The task reads the playlist and both services through this activity reference.
            // onStop cancels it and drops the field.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio190698.this;
            cacheStatusTask.execute();
        }

        /**
         * Disconnection clears the bound flag and the pending loader, but leaves cacheService for
         * onStop to clear.
         */
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;

            // Release any loader
            pendingCacheLoader = null;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Background sync of the cache service's item states with the playlist and the audio service's
     * current track. doInBackground returns whether any entry was changed, and onPostExecute then
     * rebinds the list once instead of after each change.
     */
    final class CacheStatusTask extends AsyncTask<Void, Integer, Boolean> {

        Audio190698 activity;

        /**
         * Runs off the main thread and reads activity fields directly. The loops check isCancelled
         * after each item, so cancelling in onStop ends the sync within one item.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean foundOne;
            // Held locally because onStop clears the activity's field on the main thread.
            final AudioCacheService service = activity.cacheService;

            if ((activity.playlist != null) && (service != null)) {

                // Both settings are read once per run, so a change made during a sync takes effect
                // only on the next run.
                boolean keepCachedFiles = CacheSettings.isKeepingCache();
                boolean enabled = CacheSettings.isAutoDownloading();

                // With the audio service present, the current item only counts when the service's
                // list is sameAs ours. Otherwise AudioItem.empty() stands in, so no item of this
                // list matches it.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    // A playlist is attached to the audio service. Go through and sync up.
                    int size = activity.playlist.size();
                    foundOne = false;
                    // Items are visited in list order. A null item is skipped and does not change
                    // foundOne.
                    for (int index = 0; ((index < size) && (!isCancelled())); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {

                            String key = item.url;

                            // isSameAs compares the item with the service's current track, or with
                            // the empty item when the service plays another list.
                            boolean sameAsCurrent = item.isSameAs(currentItem);

                            // Only URLs the cache service already knows are checked against files
                            // and queued for download. Items without an entry can still get a
                            // playback status below.
                            if (service.containsItem(key)) {
                                CacheItem cacheItem = service.getCacheItem(key);

                                // Mark as not downloaded unless the file is kept and still present
                                if (cacheItem.downloaded && !(keepCachedFiles && activity.isCachedFilePresent(key))) {
                                    // A downloaded flag is kept only when cached files are kept
                                    // and the file exists on disk. For example, with keeping
                                    // turned off every downloaded entry is reset to not downloaded
                                    // on each run.
                                    service.setItemDownloaded(key, false);
                                    foundOne = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download enabled, a QUEUED entry starts downloading,
                                // without autoplay, unless the item is not downloadable or is a
                                // live stream.
                                if ((enabled) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.stream.isLiveStream())) {
                                        service.startDownload(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // These should now be stopped if the service has moved to another list or track,
                                    // or is stopped.
                                    if ((!samePlaylist) || (!sameAsCurrent)) {
                                        // A PLAYING or STREAMING mark is moved to STOPPED once the
                                        // service plays another list or another track in this one.
                                        service.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        foundOne = true;
                                    }
                                }
                            }
                            // The current track in the service's list gets its status from the
                            // live service state: STREAMING or PLAYING while playing, PAUSED while
                            // paused. When stopped, this block leaves its status unchanged.
                            if (samePlaylist) {
                                if (sameAsCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            service.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                            foundOne = true;
                                        } else {
                                            service.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                            foundOne = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        service.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                        foundOne = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Audio service is not running. Check whether downloaded files are actually there.
                    int size = activity.playlist.size();
                    // Without the audio service only the downloaded flags are checked, using the
                    // same keep-and-present rule as above.
                    foundOne = false;
                    for (int index = 0; ((index < size) && (!isCancelled())); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String key = item.url;

                            if (service.containsItem(key)
                                    && service.getCacheItem(key).downloaded
                                    && !(keepCachedFiles && activity.isCachedFilePresent(key))) {
                                service.setItemDownloaded(key, false);
                                foundOne = true;
                            }
                        }
                    }

                }
            } else {
                // Without a playlist or a bound cache service there is nothing to sync and the
                // list is not redrawn.
                foundOne = false;
            }

            return foundOne;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground. The adapter is notified only when
         * something changed, the task was not cancelled and the list view still exists.
         */
        @Override
        protected void onPostExecute(Boolean foundOne) {
            if (!isCancelled() && foundOne && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
        Locations for track info
     */

    private View trackInfoView;
    /**
     * Track info dialog contents. onPrepareDialog reads these strings, and onSaveInstanceState and
     * onCreate save and restore them so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's ScrollView. It is captured in onSaveInstanceState and applied
     * again in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved as GettingTrackInfo so that after recreation
     * onPrepareDialog can start the fetch again, and it is cleared once results or an error
     * arrive.
     */
    AudioItem trackInfoItem;
    /**
     * True while the info dialog is open. The OK button and cancel clear it, and onCreate uses it
     * to choose the maximum age passed to the loader.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata, asset or URL info task. The progress dialog's cancel and onDestroy
     * cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL whose stream metadata fetch last failed. isNewBadHtml compares against it, so that URL
     * is not fetched again while it stays recorded.
     */
    volatile String lastBadHtml;

    /**
     * Whether the track list comes from the playlist manager service, loaded or expanded, rather
     * than being built directly from resource arrays. onRestart and onStop act only when it is
     * true.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshPlaylistView or service connection plays track 0, and the flag is
     * then cleared.
     */
    private boolean refreshPending;
    /**
     * Set while the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item, present only while needRefreshAction is true. The progress indicator
     * replaces its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can show it
     * later. It is also saved across recreation.
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh item. It is true for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * The activity's copy of the track list. It is replaced when the manager delivers a list or
     * when the service connection adopts the service's equal list.
     */
    private Playlist playlist;

    private PendingTask pendingCacheLoader;

    /**
     * Shared by every instance of this activity and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Colour value passed to ColorResolver.resolveName to build the share text when no track
     * description is available.
     */
    int listeningToFallbackColor = -1;

    /**
     * Builds share text for one item and passes it as the argument of the listening_to string.
     * Parts are joined as title, then album, artist and year in brackets separated by commas, then
     * the URL when the item asks for it.
     */
    private String describeTrack(AudioItem item) {
        String description;
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Example: title Song, album empty, artist Band, year 1999 gives Song (Band,
                // 1999). A title alone gives just Song, without brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                } else {
                    description = title;
                }
                // The URL follows after a space when shouldShowUrl is set, so Song (Band, 1999)
                // becomes Song (Band, 1999) followed by a space and the item's URL.
                if (item.shouldShowUrl()) {
                    // Append the track URL
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.url;
                }
            } else {
                // Use the URL or nothing, but not "No track"
                String url = item.url;
                // Untitled items fall back to their URL, or to an empty description, which still
                // goes through the listening_to format.
                if ((url != null) && (url.length() > 0)) {
                    description = item.url;
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }

        // Every path ends here, so the returned text is always built from the listening_to
        // resource.
        return getString(R.string.listening_to, description);
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED replace the activity's list with
     * the manager's static current playlist, NOT_LOADED starts an expansion, and an ERROR status
     * of ERROR_EXPANDING hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // See if the player is playing this playlist
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().sameAs(playlist)));
                // isPlaying is worked out before the list is replaced: it is true when the service
                // has no list or one sameAs the old list. The modes are read from preferences
                // first, so a loaded list does not override the user's saved shuffle and repeat
                // settings.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A playlist was received from a playlist manager service.
                Playlist managerList = Audio190698_PlaylistManager.getCurrentPlaylist();
                // A null current playlist in the manager leaves the activity's list and the view
                // unchanged.
                if (managerList != null) {

                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service receives the new list through the index-preserving path, and
                    // then again directly below when it was on this list.
                    setPlaylistToService(playlist);

                    // Refresh the view
                    refreshPlaylistView();

                    // Set indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Call the manager again to have the new playlist saved under the activity's playlist file
                    savePlaylist();

                    // Update the audio service only if it is currently playing this list
                    if (isPlaying) {
                        // Setting the list here also resets queueIndex, which setPlaylistToService
                        // already did when it handed the list over.
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }

                    // Reset the SeekBar
                    updateSeekBar();

                    // When the service is paused on this list, the blinker that updateSeekBar may
                    // have restarted is stopped again.
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.stop();
                            }
                        }
                    }
                }

            } else if ("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the track list is built again from the
                // resource arrays through the manager.
                startPlaylistExpand();

            } else if ("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // See if the player is playing this playlist
                boolean isPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().sameAs(playlist)));
                // Same steps as for LOADED, but without saving. The manager was asked to save
                // after expanding when startPlaylistExpand sent the request.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // A playlist was received from a playlist manager service.
                Playlist managerList = Audio190698_PlaylistManager.getCurrentPlaylist();
                // The progress indicator is hidden below whether or not a list arrived.
                if (managerList != null) {

                    playlist = managerList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistToService(playlist);

                    // Refresh the view
                    refreshPlaylistView();

                    // Set indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the audio service only if it is currently playing this list
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.queueIndex = 0;
                    }
                }
                // Matches the showProgressIndicator call made in startPlaylistExpand.
                hideProgressIndicator();

            } else if (!"com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and set to null in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set on service connection and cleared only in onDestroy, so it can still refer to the
     * service after onStop has unbound it. Most callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * Sync task started on each cache-service connection and cancelled in onStop.
     */
    private CacheStatusTask cacheStatusTask;

    /**
     * Cleared in onStop after unbinding. Context-menu cache actions fall back to startService
     * intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * onStart stores the result of bindService here, so a failed bind leaves it false and the bind
     * is tried again on the next start.
     */
    private boolean cacheServiceBound;
    /**
     * Set to the context-menu group, 1 to 3, of a ringtone request awaiting a permission, or -1
     * when none is pending.
     */
    private int pendingStorageAction = -1; // No pending storage action
    /**
     * Holds the track index for that pending request, even though it is passed through parameters
     * named ringtoneType, and -1 when none is pending.
     */
    private int pendingStorageType = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType connectionType = PlayerType.STREAM;

    /**
     * One shared Toast, so a new message replaces the one already showing instead of queueing
     * behind it.
     */
    private Toast toast = null;

    // Colors
    private int primaryColor = -536870913;
    /**
     * Both colours keep this initial value until applyToolbarColors runs from onCreate or
     * onToolbarSwatchReady.
     */
    private int secondaryColor = -536870913;

    // Settings
    private boolean ringtoneAllowed = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds and whether
     * onContextItemSelected acts on ringtone, notification, alarm and share choices.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read by onCreateOptionsMenu to keep the share item as an always-shown action, or to remove
     * it.
     */
    private boolean showShareAction = true;

    /**
     * serviceStarted stops onStart from binding twice before the connection callback sets
     * serviceBound. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;

    /**
     * Next visibility that the blinker will apply to the current time text. Each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Last title passed to setTrackTitle. It is compared with the no_track text by the receivers
     * and saved across recreation.
     */
    private String statusText;

    /**
     * Posts track info results and error handling onto the main thread, where dialogs can be shown
     * and removed.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Each connection object is created once per activity and passed to both bindService and
     * unbindService, as the framework requires the same instance for both.
     */
    private AudioServiceConnection audioServiceConnection = new AudioServiceConnection();

    private AudioCacheServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();

    /**
     * Cached views are looked up lazily, and onStop sets seekBar and trackTitleView to null so
     * they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background colour applied to the music controls once a toolbar swatch arrives.
     */
    private int accentColor;

    /**
     * Last step before writing a ringtone. Write-settings access must already be granted. With
     * storage permission granted it sets the sound at once, otherwise it requests the permission
     * using mode as the request code, and onRequestPermissionsResult finishes the request.
     * ringtoneType here carries the track index passed to setTrackAsRingtone.
     */
    private void checkStoragePermissionAndSet(int mode, final int ringtoneType) {

        pendingStorageAction = mode;
        pendingStorageType = ringtoneType;

        // Check if permission has been given
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale is due, the app's own message comes first, and
            // the permission is requested only after the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show our own message first, then request the permission if the user agrees
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The pending fields are read back as the request code, so mode 1, 2
                            // or 3 reaches onRequestPermissionsResult as the matching UI_MODE
                            // group.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio190698.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingStorageAction);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The user declines
                                pendingStorageAction = -1;
                                pendingStorageType = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The user canceled
                                pendingStorageAction = -1;
                                pendingStorageType = -1;
                            }
                        }
                );
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);

            }
        } else {
            // Permission has already been granted - Set the ringtone

            switch (mode) {

                // Modes 1 to 3 match UI_MODE_RINGTONE, UI_MODE_NOTIFICATION and UI_MODE_ALARM. Any
                // other mode sets nothing.
                case 1:
                    setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request has been completed, so nothing is left pending.
            pendingStorageAction = -1;
            pendingStorageType = -1;
        }
    }


    /**
     * Translates a RingtoneManager type into a display name for toasts. Any value other than
     * ringtone, notification or alarm throws IllegalArgumentException.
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
     * Asks the playlist manager service to load the saved JSON list for this activity. The reply
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent =
                new Intent("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.action.LOAD", // Intent action
                        null, // URI
                        Audio190698.this,
                        Audio190698_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190698_playlist.json");
        // Maximum age in milliseconds of a saved list that the loader may use. Callers pass one
        // day, that is 24 × 60 × 60 × 1000 = 86,400,000, or 0.
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /** Playback times and the fetch start over for the track info. */
    void resetPlaybackTimes() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** The track info opens at its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** The track info dialog is built anew, with its button, when it next shows. */
    void refreshTrackInfoDisplay() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called with fetch results, possibly off the main thread. It drops the task and item
     * references at once, then on the main thread swaps the progress dialog for the track info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            // Dialog calls and field updates read by onPrepareDialog must run on the main thread,
            // so they are posted.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // a new one for the next fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Put up the track data

                    String newLine = System.getProperty("line.separator");
                    // info is compared by reference with ShoutcastInfo.empty(). When real stream
                    // data is present, the station name goes under the title after a blank line,
                    // if it has one.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getName().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline from onlineStatus being non-zero, current
                        // and unique listeners, peak, maximum, and bitrate, each set through its
                        // format string.
                        trackInfoShoutcast =
                                ((info.onlineStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                        + newLine
                                        + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate, info.bitrate)
                                );
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream results carry no artist, album or year, so those dialog sections are
                    // hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from the URL whose stream fetch last failed. A null
     * url always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    /**
     * True only with a bound cache service, a non-empty URL and an existing file at the cache
     * service's path for that URL.
     */
    private boolean isCachedFilePresent(String url) {
        AudioCacheService service = cacheService;
        return (service != null) && (url != null) && (url.length() > 0)
                && new File(service.getItemPath(url)).exists();
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or a tap
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clicker, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clicker)
                .setNegativeButton(android.R.string.cancel, clicker)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shuffle only tints the current drawable with primaryColor. Sequential also sets the plain
     * shuffle icon and tints it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list, to the service's list and to preferences,
     * then updates the indicator. Choosing SHUFFLE shuffles each copy once at the time it is
     * chosen.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // Set it in the activity copy of the playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // If the audio service has a playlist, set it in that copy too
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        // When the service holds a list with the same content as ours, it is not shuffled a second
        // time. When the content differs, or we have no list, it is shuffled itself.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!audioServicePlaylist.isSameContent(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save it as a preference
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        // commit writes synchronously, so getShuffleMode, which reads this preference first, sees
        // the new value at once.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // A null or empty message changes the mode without a toast, as the menu choices do.
        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * Icon and tint follow the mode: the repeat-one icon for ONE_TRACK, the repeat icon tinted
     * with primaryColor for ALL_TRACKS, and tinted with secondaryColor for OFF and anything else.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {

        ImageView repeatView;

        repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service, which may hold its own copy, then to the activity's list,
     * then to the indicator and preferences, so every reader agrees afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // If the audio service is running, set it there
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set it in the activity copy of the playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save it as a preference
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null) {
            if (msg.length() > 0) {
                showToast(msg);
            }
        }
    }

    /**
     * The pause button shows only when isPlaying is true and the service is on this activity's
     * list. Otherwise play shows, so a service playing another list leaves play visible here.
     */
    private void updateControlVisibility(boolean isPlaying) {
        // Play/Pause
        boolean uiPlay = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (uiPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (uiPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On API 23 and later, writing ringtone settings needs a grant made in system settings. This
     * stores the pending request and, if the user agrees, opens the system settings screen, and
     * onActivityResult picks the request up again.
     */
    private void requestWriteSettingsPermission(int action, int ringtoneType) {

        pendingStorageAction = action;
        pendingStorageType = ringtoneType;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // Bring the user to the screen where system settings access can be granted
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI makes the settings screen open on this package's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev640835.app634405"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // The user declines
                        pendingStorageAction = -1;
                        pendingStorageType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The user declines
                pendingStorageAction = -1;
                pendingStorageType = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the audio service while keeping the service's current track where
     * possible. Nothing happens unless both the service and the list exist.
     */
    private void setPlaylistToService(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list does not match the activity's list and is not sameAs the
                // new one, the service is playing something else and the method returns without
                // handing the list over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is kept only when it points at the track the
                    // service is playing. Otherwise that track is looked up in the new list, first
                    // by item and then by URL. For example, index -1 with current URL u leads to
                    // newPlaylist.indexOfUrl(u).
                    if ((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found in the new list leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the list adapter shows
                // the right state at once.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service without a list receives newPlaylist directly, with queueIndex reset.
            audioService.setPlaylist(newPlaylist);
            audioService.queueIndex = 0;
        }
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean haveWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            haveWriteSettings = Settings.System.canWrite(this);
        } else {
            haveWriteSettings = true;
        }
        return haveWriteSettings;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    // A color of -1 means the toolbar theme decides the color
    private void applyToolbarColors(int color) {
        // -1 means use the colour from the toolbar theme attribute. If that attribute cannot be
        // resolved, primaryColor keeps its previous value.
        if (color == -1) {
            int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                primaryColor = ThemeUtils.toColor(ThemeUtils.resolveValue(this, attrId));
            }
        } else {
            primaryColor = color;
        }

        // secondaryColor is derived from the theme value and the primary colour. Without the theme
        // attribute it equals primaryColor.
        secondaryColor = primaryColor;
        int attrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            secondaryColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveValue(this, attrId), primaryColor);
        }

        // Transport buttons and time texts use primaryColor. The shuffle and repeat indicators use
        // secondaryColor until their update methods tint them again.
        ImageView iv;

        // Play
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title view
        TextView tv;
        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        // Time
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }

        // Prev
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Next
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * index is a playlist position and ringtoneType a RingtoneManager type. It checks in order:
     * external storage mounted, a valid item, not a live stream, and a phone capable of calls when
     * a ringtone is requested. Each failed check shows a long toast, and success hands the item to
     * SetRingtoneService.
     */
    private void setTrackAsRingtone(int index, int ringtoneType) {
        // The storage state must equal the string mounted, which is the value of
        // Environment.MEDIA_MOUNTED.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                // A live stream has no fixed file to copy, so it cannot be set as any kind of
                // sound.
                if (item.stream.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasCellularPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    // Without a phone type the device has no use for a call ringtone. Notification
                    // and alarm sounds are still allowed.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, its folder and the type travel in the intent, and the service
                    // reports back through the set-ringtone broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looked up lazily because onCreate and receivers may run before the view has been found.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Starts playback of one row. The activity list's current index moves first, then the list
     * goes to the service with a play intent carrying the index. recyclerView must already be set
     * up by onCreate.
     */
    private void playTrackAt(int index) {
        // Update the current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter. With no adapter, or no item at that index, nothing
        // is played, though the current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItemAt(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.queueIndex = 0;
                audioService.setPlayOnLoad(false);
                // The play intent targets the service's own class with its play action, so the
                // service handles it in onStartCommand with TRACK_INDEX set.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio190698.this, audioService.getClass());

                intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes updateSeekBar set the title again from the
                // service's now-playing text.
                trackTitleView = null;

                // Bind the service if it isn't already bound.
                if (!serviceBound) {
                    // Binding with the play intent covers a service that has not connected yet.
                    // serviceStarted stops onStart from binding a second time.
                    serviceStarted = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the list from this activity's resource arrays and save it. A
     * placeholder list built from the current modes is stored as the manager's current playlist
     * first. PLAYLIST_EXPANDED or ERROR ends the progress indicator started here.
     */
    private void startPlaylistExpand() {
        Intent intent =
                new Intent("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.action.EXPAND", // Intent action
                        null, // URI
                        getApplicationContext(), Audio190698_PlaylistManager.class);

        // Create an initial playlist for the expander
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Resource path under which the expander names this playlist, and the same value onCreate
        // uses for lists that cannot be expanded.
        expander.fileName = "Audio190698/playlist_634405_640835_190698";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerName = getClass().getName();

        // Store persistent
        Audio190698_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager receives the resource array ids, not their contents, and reads the files,
        // titles, descriptions and types itself.
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", R.array.Audio190698_track_files);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio190698_track_titles);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio190698_track_descriptions);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio190698_track_types);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190698_playlist.json");
        // Saving after expanding writes the result to the same JSON file that
        // loadPlaylistWithMaxAge reads.
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showProgressIndicator();
    }

    /**
     * statusText is updated even when the title view cannot be found, so the receivers' no_track
     * comparisons and saved state stay correct.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Creates the adapter on the first call and later only gives it the new list. Afterwards the
     * saved scroll position is restored and any pending refresh is played.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio190698));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore position in the list
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex comes from savePlaybackState in the activity's own preferences file
                // and defaults to the top row.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If a refresh was pending, play the first track
            if (refreshPending && (playlist != null) && (audioService != null)) {
                // A pending refresh starts track 0 only when the service is stopped, or is paused
                // on another list. It is cleared even when nothing was played.
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The saved preference decides first, with OFF as the default. Enum.valueOf throws if the
     * stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;

        // Try the cached value
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // The list, the service and then OFF are consulted only when the preferences object is
        // null.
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
     * Same order as getRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;

        // Try the cached value
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state and current index, in the activity's own preferences. Nothing is saved before
     * layoutManager exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {
            // Save the current list index in preferences
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // If no view is completely visible, use top one
            listIndex = (listIndex == -1) ? 0 : listIndex;

            // commit writes synchronously, as onPause calls this and the values must be stored
            // before the activity may be stopped.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState and currentTrack are written only when a list exists, so
                        // earlier values stay otherwise.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }

    }

    /**
     * The manager takes the list from its static holder, and the intent names only the file, so
     * the list must be stored there before the service is started.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.action.SAVE", // Intent action
                        null, // URI
                        Audio190698.this,
                        Audio190698_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", "Audio190698_playlist.json");

        // Store for the manager service
        Audio190698_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True only with a bound service and a list that is sameAs the service's list. Most playback
     * UI updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.sameAs(audioService.getPlaylist())));
    }

    /**
     * Treats a missing TelephonyManager as a phone and reports false only for PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * When the refresh item exists, its action view becomes the spinner and the request is
     * finished. Otherwise progressActive records it for onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * progressActive is cleared in both cases, so a spinner requested before the menu existed is
     * dropped as well.
     */
    private void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    /**
     * Runs when the options menu is built. It also collects the refresh item reference that the
     * progress indicator methods need.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Setup the share action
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
            // Remove the share item
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed is applied now that the refresh item can be
        // found.
        if (needRefreshAction) {
            // Get a reference to the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Is an indeterminate progress indicator currently active?
            if (progressActive) {
                showProgressIndicator();
            }
        } else {
            // No refresh or progress indicator
            refreshMenuItem = null;

            // Remove the button from the menu
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Looks the seek bar up again and syncs it with the service. It is enabled only while the
     * service plays this activity's list, with the maximum set to the duration, and the progress
     * and time texts set from the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // getDuration may return -1, which becomes the maximum here while the total
                    // time text shows 0:00.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 is shown as progress 0 and 0:00.
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // While playing, this starts the 1000 ms position poll run by seekUpdater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call, which replaces the previous one. Seeks
                // are sent only for user drags while the service is on this list, and otherwise
                // only the time text follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only react to changes made by the user
                        if (fromUser && (audioService != null)) {

                            // Jump to the position
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update UI even if not playing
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
                // audioService is non-null here because isPlayingCurrentPlaylist required it
                // above.
                updateControlVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once per second while it plays and stops re-posting once playback
     * ends. A position of -1 shows 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Re-posting only while playing lets the poll end by itself after a pause or
                    // stop. STATE_CHANGED starts it again through updateSeekBar.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick shows or hides the current time text and flips blinkVisible, so the text
     * alternates visible and invisible. The receivers decide when ticking starts and stops.
     */
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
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
     * Returning from the write-settings screen resumes a stored ringtone request only if access
     * was granted and both pending fields are set. A refusal clears them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // If the user just allowed write settings, make the ringtone request again
            if (canWriteSettings()) {
                // checkStoragePermissionAndSet then asks for storage permission or sets the sound
                // directly.
                if ((pendingStorageAction != -1) && (pendingStorageType != -1)) {
                    checkStoragePermissionAndSet(pendingStorageAction, pendingStorageType);
                }
            } else {
                pendingStorageAction = -1;
                pendingStorageType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A running info task is cancelled with interruption and the service reference dropped.
     * Unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Dialog ids must differ from each other: 2 is the info dialog and 3 the progress dialog shown
     * during a fetch.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Managed dialogs are created once per id until removeDialog. Both info dialogs are removed
     * after use, so they are built again with fresh contents each time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog pd;
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so it is not restored
                                // after the dialog has been closed.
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

            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate progress shown while a task fetches info. Showing it starts the
                // fetch in onPrepareDialog.
                pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling during a fetch cancels the task and removes this dialog so a later
                // request builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Handles the options menu. Shuffle choices report false and the default reports false, so
     * those go on to the superclass. Every other branch, except a repeat choice without a list,
     * reports true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                String msg = "";
                // The service's now-playing text becomes the share text unless it is empty or
                // equals no_track, and the current item's URL follows after a space when
                // shouldShowUrl is set.
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.shouldShowUrl()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.url;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's current item is described through
                    // describeTrack.
                    msg = describeTrack(playlist.getCurrentItem());
                }
                // An empty message falls back to the listening_to text built with the fallback
                // colour name.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ColorResolver.resolveName(this, listeningToFallbackColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio190698.this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll position before expanding, so refreshPlaylistView can restore it
            // when the new list arrives.
            case R.id.refresh:
                savePlaybackState();
                startPlaylistExpand();
                handled = true;
                break;
            // Shuffle is changed without a toast and returns false, so the superclass also sees
            // the selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices apply only while a list exists. Without one they are passed on as
                // unhandled.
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
            // Always shows the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, including the shuffle choices, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Coming back from stopped, an expandable list is rebuilt when the manager status is EXPANDED,
     * or reloaded with a one-day maximum age when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio190698_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, that is one day.
                loadPlaylistWithMaxAge(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler for the transport controls and the shuffle and repeat indicators wired in
     * onCreate. Every service action is sent as an intent to the service's own class.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            // Play hands over the activity's list and starts at its current index, or 0 without a
            // list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.queueIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio190698.this, audioService.getClass());
                    // playlist.getCurrentIndex() may be -1 before any track has been chosen, and
                    // is passed unchanged.
                    intent.putExtra("com.mivorio.dev640835.app634405.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio190698.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio190698.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // With the service on this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the rows are rebound, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio190698.this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio190698.this, audioService.getClass()));
                } else if (playlist != null) {
                    // A manual advance also follows the list's shuffle and repeat rules.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // The indicator toggles between the two modes, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each
                // step.
                Playlist.RepeatMode mode = getRepeatMode();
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

    // Context menu groups; the first three double as permission request codes
    private static final int UI_MODE_RINGTONE = 1;
    private static final int UI_MODE_NOTIFICATION = 2;
    private static final int UI_MODE_ALARM = 3;
    private static final int UI_MODE_SHARE = 4;
    private static final int UI_MODE_TRACK_INFO = 6;
    /**
     * Request code used with startActivityForResult for the write-settings screen. It must differ
     * from the permission request codes 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final int UI_MODE_CACHE_AND_PLAY = 11;
    private static final int UI_MODE_CACHE_ONLY = 12;
    private static final int UI_MODE_STOP_CACHING = 13;
    private static final int UI_MODE_PLAY = 14;
    private static final int UI_MODE_STREAM = 15;
    private static final int UI_MODE_PAUSE = 16;
    private static final int UI_MODE_STOP = 17;
    private static final int UI_MODE_SEEK_TO_START = 18;
    private static final int UI_MODE_DELETE_FROM_CACHE = 19;

    /**
     * Id of the track info dialog. It is package visible, and refreshTrackInfoDisplay removes it.
     */
    static final int DIALOG_TRACK_INFO = 2;

    /**
     * Sets up views and listeners, restores saved fields, then starts the list. An expandable list
     * goes to the manager's loader, another list is built directly from the resource arrays, and
     * while the manager is already loading only the flags and spinner are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio190698_activity_title);

        // The controls layout is inflated into the stub. The inflated view keeps the stub's id
        // because NO_ID is passed as its inflated id, so findViewById(R.id.music_controls) finds
        // the controls afterwards.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) {
                // Hide the view
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Listeners are wired only for buttons present in the inflated layout.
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
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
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

        // View adapter
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not resize the view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;

        // Restore instance and settings
        if (savedInstanceState != null) {

            // The keys must match those written in onSaveInstanceState exactly, including
            // LastBad7Html.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch was underway, or the info dialog was open, when the activity was destroyed.
            trackInfoPending = (trackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Progress & action
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // needRefreshAction and the spinner request are restored before the options menu is
            // built.
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Any refresh request from the previous instance is dropped.
        refreshPending = false;

        // When the manager is not busy, this instance decides how to get the list. Otherwise it
        // waits for the manager's broadcasts.
        if (!Audio190698_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio190698_track_types, R.array.Audio190698_track_files);
            if (playlistExpandable) {
                // An expandable list gets the refresh action. The loader accepts a saved list up
                // to one day old, but is passed 0 when track info was open or pending.
                needRefreshAction = true;

                // Start the loader; a saved list older than a day is reloaded
                loadPlaylistWithMaxAge((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            } else {
                // A list that cannot be expanded is built directly from the four resource arrays
                // and shown at once, with no broadcast round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.fileName = "Audio190698/playlist_634405_640835_190698";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio190698_track_files,
                        R.array.Audio190698_track_titles,
                        R.array.Audio190698_track_descriptions,
                        R.array.Audio190698_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // Only on a fresh start. After recreation both flags were already restored from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio190698_track_types, R.array.Audio190698_track_files);
            }
            // Is the loader actually expanding?
            if (Audio190698_PlaylistManager.isExpanding(this)) {
                // The spinner waits in progressActive until the menu exists.
                showProgressIndicator();
            }
        }

        // Hardware volume keys control the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

        // getDefaultDisplay is called on the result of getSystemService without a null check, and
        // only the Display is checked.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // colour.
        applyToolbarColors(-1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here keeps the scroll position and current track even if the process is ended after
     * the pause.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Runs on every show of a managed dialog, and also when the framework restores one after
     * recreation. For the info dialog it fills the sections, and for the progress dialog it starts
     * the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Sections are filled only while showingTrackInfo is set and the view exists, so a
            // dialog shown after its state was cleared keeps its old contents.
            if (showingTrackInfo && (trackInfoView != null)) {
                View infoView = trackInfoView;

                TextView tv;

                tv = (TextView) infoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeadingView = infoView.findViewById(R.id.artist_heading);
                View artistLineView = infoView.findViewById(R.id.artist_line);
                tv = (TextView) infoView.findViewById(R.id.artist_text);

                // Each section, made of a heading, a line and a text, is shown only for a
                // non-empty value and hidden otherwise. Artist, album and year stay hidden for
                // stream and fallback results, which set them to empty.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeadingView = infoView.findViewById(R.id.album_heading);
                View albumLineView = infoView.findViewById(R.id.album_line);
                tv = (TextView) infoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeadingView = infoView.findViewById(R.id.year_heading);
                View yearLineView = infoView.findViewById(R.id.year_line);
                tv = (TextView) infoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Shoutcast data
                View shoutcastHeadingView = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = infoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) infoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeadingView = infoView.findViewById(R.id.description_heading);
                View descriptionLineView = infoView.findViewById(R.id.description_line);
                tv = (TextView) infoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the new text has been laid out.
                        // Otherwise the ScrollView could clamp the saved offset to the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Restore the scroll position, e.g. after the device was rotated
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // trackInfoItem is set by the context menu or restored from the bundle, and the fetch
            // is chosen by type: stream metadata for live streams, an asset task for packaged
            // files, or a URL task for others.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.stream.isLiveStream()) {
                    // Streaming - only try a fetch if this URL has not failed before
                    if (isNewBadHtml(item.url)) {
                        // The item is kept while the fetch runs, so a recreation during the fetch
                        // can restart it.
                        trackInfoItem = item;
                        ShoutcastListener listener = new ShoutcastListener() {
                            @Override
                            public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                    showTrackInfo(item, info);
                            }

                            // A failed fetch still shows the dialog with empty stream data and
                            // records the URL, so the next request for it skips the network.
                            @Override
                            public void onShoutcastInfoFailed(String response) {
                                    showTrackInfo(item, ShoutcastInfo.empty());

                                    lastBadHtml = item.url;
                            }
                        };
                        // The task is kept in trackInfoTask, so the progress dialog's cancel and
                        // onDestroy can cancel it.
                        MetadataFetchTask streamTask = new MetadataFetchTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    } else {
                        // We tried this URL earlier with no luck.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {

                    // Non-stream items use a listener with only a loaded callback, so any failure
                    // handling is left to the listener's own defaults.
                    trackInfoItem = item;
                    ShoutcastListener listener = new ShoutcastListener() {
                        @Override
                        public void onShoutcastInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                        }
                    };

                    // Assets are opened relative to the playlist folder.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.url;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // With folder music and url a.mp3 the path is music/a.mp3. An empty or
                            // null folder leaves a.mp3.
                            String path = ((folder != null) && (!"".equals(folder))) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the dialog still shows the title
                            // and description that the item already carries.
                            e.printStackTrace();

                            // Handle the error in the main thread
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // Put up the track data

                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";

                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are fetched by URL with the same result path through
                        // showTrackInfo.
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.url});
                    }

                }
            } else if (mainHandler != null) {
                // Handle the error in the main thread
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // With no item to fetch, the progress dialog is removed right after it is
                        // shown.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;

        // Check the current shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                switch (getShuffleMode()) {
                    case SEQUENTIAL:
                        item = submenu.findItem(R.id.shuffle_mode_off);
                        break;
                    case SHUFFLE:
                    default:
                        item = submenu.findItem(R.id.shuffle_mode_on);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        item = submenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = submenu.findItem(R.id.repeat_mode_all);
                        break;
                    case OFF:
                    default:
                        item = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The group id picks the action and the item id carries the track index, as set by
     * onCreateTrackContextMenu. Known groups return true even when a guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        // An item id of -1 is passed straight to the superclass.
        if (index != -1) {
            switch (item.getGroupId()) {
                case UI_MODE_RINGTONE:
                    if (ringtoneAllowed) {
                        // Do we have write settings permission?
                        if (canWriteSettings()) {
                            // With write-settings access the storage check comes next. Otherwise
                            // that access is requested first, and onActivityResult continues from
                            // there.
                            checkStoragePermissionAndSet(UI_MODE_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(UI_MODE_RINGTONE, index);
                        }
                    }
                    break;
                case UI_MODE_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(UI_MODE_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(UI_MODE_NOTIFICATION, index);
                        }
                    }
                    break;
                case UI_MODE_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            checkStoragePermissionAndSet(UI_MODE_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(UI_MODE_ALARM, index);
                        }
                    }
                    break;
                case UI_MODE_SHARE:
                    if (shareAllowed) {
                        String msg;
                        Intent intent;
                        // The selected item is shared as plain text through the system chooser, or
                        // a toast explains why nothing was sent.
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                msg = describeTrack(item1);
                                // describeTrack wraps its result in listening_to, so this fallback
                                // applies only when that text comes out empty.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, ColorResolver.resolveName(this, listeningToFallbackColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case UI_MODE_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.stream.isLiveStream();
                            // The asynchronous handler decides how to fetch the info
                            trackInfoItem = item1;
                            // Showing the progress dialog triggers onPrepareDialog, which starts
                            // the fetch for trackInfoItem.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case UI_MODE_CACHE_AND_PLAY:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Downloads are offered only for downloadable, non-live items. The bound
                        // cache service is called directly, and otherwise an intent starts it with
                        // AUTOPLAY.
                        if ((item1 != null) && item1.isDownloadable() && !item1.stream.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.url, false, true);
                            } else {
                                // The intent goes through the application context to the cache
                                // service's DOWNLOAD action, with the item URL as FROM_URI.
                                Intent intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", item1.url);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }
                    break;
                case UI_MODE_CACHE_ONLY:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if ((item1 != null) && item1.isDownloadable() && !item1.stream.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.url, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", item1.url);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }
                    break;
                case UI_MODE_STOP_CACHING:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                // Cancelling a download needs the bound cache service. Without it,
                                // this choice does nothing.
                                cacheService.cancelDownload(item1.url);
                            }
                        }
                    }
                    break;
                case UI_MODE_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                // Deletion goes to the bound service, or else is sent to the cache
                                // service as a DELETE intent.
                                cacheService.deleteCachedFile(item1.url);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev640835.app634405.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev640835.app634405.extra.FROM_URI", item1.url);

                                startService(intent);
                            }
                        }
                    }
                    break;
                // Play and stream both play the row through playTrackAt, which the service handles
                // the same way for both.
                case UI_MODE_PLAY:
                    playTrackAt(index);
                    break;
                case UI_MODE_STREAM:
                    playTrackAt(index);
                    break;
                case UI_MODE_PAUSE:
                    if ((audioService != null) && (playlist != null)) {
                        // Pause and stop are sent only when the service holds a list sameAs ours
                        // and canPlay accepts the index. queueIndex is reset and play-on-load
                        // cleared first.
                        boolean samePlaylist = playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(index);
                        if (samePlaylist) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio190698.this, audioService.getClass()));
                        }
                    }
                    break;
                case UI_MODE_STOP:
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylist = playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(index);
                        if (samePlaylist) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio190698.this, audioService.getClass()));
                        }
                    }
                    break;
                case UI_MODE_SEEK_TO_START:
                    if ((audioService != null) && (playlist != null)) {
                        boolean needUpdate;
                        // When the service plays this list, it seeks to 0 and the cached progress
                        // is reset. Otherwise only the cached progress is reset. Rows are rebound
                        // only if something changed.
                        boolean samePlaylist = playlist.sameAs(audioService.getPlaylist()) && playlist.canPlay(index);
                        if (samePlaylist) {
                            audioService.queueIndex = 0;
                            audioService.setPlayOnLoad(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(index), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(index), 0);
                            needUpdate = true;
                        } else {
                            needUpdate = false;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly, bypassing the handled
                    // flag.
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Results for storage requests made with codes 1 to 3. A grant sets the sound for the stored
     * track index, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case UI_MODE_RINGTONE:
                // An empty grantResults array, which the platform delivers when the request was
                // interrupted, counts as a refusal.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // We have permission to write files. Go ahead and do the ringtone task.
                    setTrackAsRingtone(pendingStorageType, RingtoneManager.TYPE_RINGTONE);

                }
                break;

            case UI_MODE_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsRingtone(pendingStorageType, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            case UI_MODE_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsRingtone(pendingStorageType, RingtoneManager.TYPE_ALARM);

                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clearing at the end, not earlier, keeps pendingStorageType available for
        // setTrackAsRingtone above.
        pendingStorageAction = -1;
        pendingStorageType = -1;
    }

    /**
     * Saves the track info state, the bad URL, the spinner and refresh flags and the title for
     * onCreate to restore. The keys must match those read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Last track info
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The last failed stream URL is kept across recreation, so it is not fetched again.
        outState.putString("LastBad7Html", lastBadHtml);

        // Showing track info?
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Progress & action
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        // needRefreshAction and playlistExpandable are restored so the new instance need not ask
        // the manager again.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers when they are not already active, then
     * syncs the seek bar. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Ask preferences for the current connection type
        connectionType = PodcastPreferences.getPlayerType(this);

        // Bind this activity to the audio service
        if (!serviceBound && !serviceStarted) {
            // The service is created by the bind itself, through BIND_AUTO_CREATE with a START
            // action intent. serviceStarted blocks a second bind until onStop.
            serviceStarted = true;
            Intent startingServiceIntent =
                    new Intent("com.mivorio.dev640835.app634405.audio.action.START", // Intent action
                            null, // URI
                            Audio190698.this,
                            AudioService.class);

            startingServiceIntent.putExtra("com.mivorio.dev640835.app634405.extra.PLAYER_TYPE", 0);
            // The connection callback arrives later on the main thread, so audioService may still
            // be null when updateSeekBar runs below.
            bindService(startingServiceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound, leaving the flag clear.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // The filter lists every action AudioServiceReceiver handles. TRACK_CHANGED is received
        // but causes no change in the receiver.
        if (audioServiceReceiver == null) {
            // Receive our own broadcasts from the service
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.broadcast.STATE_CHANGED"); // Provides play/pause updates
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.NOW_PLAYING_TEXT_CHANGED");  // Provides updated notification text
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.POSITION_CHANGED");  // Provides updated position
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev640835.app634405.broadcast.ERROR"); // Provides error messages
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.SetRingtoneService.RINGTONE_SET"); // Success
            filter.addAction("com.mivorio.dev640835.app634405.SetRingtoneService.ERROR"); // Failure
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The manager's results arrive here while the activity is started. A broadcast sent while
        // stopped is not received, and onRestart handles reloading instead.
        if (playlistManagerReceiver == null) {
            // Receive status from the playlist manager service
            IntentFilter filter = new IntentFilter("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.PLAYLIST_LOADED"); // Success
            filter.addAction("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); // Expand the list
            filter.addAction("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.PLAYLIST_SAVED"); // Success
            filter.addAction("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.ERROR"); // Failure
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update for the seek bar
        updateSeekBar();
    }

    /**
     * Undoes onStart in order: final save, cancelling the sync task, unbinding both services,
     * unregistering receivers, dropping cached views and hiding the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Final save
        if (playlistExpandable) {
            // Saving is skipped while the manager is already saving, so two saves do not write the
            // same file at once.
            if (!Audio190698_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // If a cache status task is running, stop it.
        if (cacheStatusTask != null) {
            // Cancelling before unbinding stops the task from reaching the cache service after it
            // is released. The task also holds its own reference to it.
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinding is done when either flag is set, since serviceStarted is set as soon as a bind
        // has been requested.
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        // cacheService is cleared so context-menu actions use intents until the next connection.
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheService = null;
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

        // Activity-specific fields
        trackTitleView = null;
        // Views are looked up again after restart, because the lazy getters check only for null.
        seekBar = null;

        // Hide progress
        hideProgressIndicator();

    }

    /**
     * Class names read from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared parentChecker with the material key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Marks that a configuration change is retaining state. onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A tap on a row plays it, and negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
        }
    }

    /**
     * A swatch colour other than -1 becomes the controls background. fg is then passed on as the
     * tint, and -1 keeps the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int argb, int fg) {
        if (argb != -1) {
            accentColor = argb;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(accentColor);
            }
        }

        applyToolbarColors(fg);
    }

    /**
     * Builds the long-press menu for one row. Each entry uses a UI_MODE group and the row index as
     * item id, which onContextItemSelected decodes. Invalid indexes produce no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    // View info
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only for rows with an item. A null item still gets the
                    // generic header and the other entries.
                    menu.add(UI_MODE_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires a phone, matching the check in
                // setTrackAsRingtone.
                if (ringtoneAllowed && hasCellularPhone()) {
                    menu.add(UI_MODE_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(UI_MODE_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(UI_MODE_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(UI_MODE_SHARE, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Layout containing the recycler, the controls stub and the ad area that onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }
}
