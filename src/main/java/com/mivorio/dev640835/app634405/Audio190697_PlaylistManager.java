/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome by broadcast. The playlist in use sits in a static field that
 * other classes in the package read and replace through the accessors. Every status change is also
 * written to private SharedPreferences, so other components can poll progress through readStatus
 * and the is… helpers. A CANCEL intent is handled at once in onStartCommand: it sets volatile
 * flags and cancels the running file operation or expander. onHandleIntent checks those flags
 * after loading or expanding.
 */
package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio190697_PlaylistManager extends IntentService {
    /**
     * Name of the private preferences file that holds the last status under the key "STATUS".
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev640835.app634405.Audio190697.PlaylistManager";
    /**
     * Static, so the playlist outlives a single service instance within the process; this class
     * replaces it only after a successful load or expansion.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel the operation.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    /**
     * Set by a CANCEL intent and never reset within this instance; LOAD and EXPAND check it to
     * report a cancel instead of a result.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast send its
     * name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio190697_PlaylistManager() {
        super("Audio190697_PlaylistManager");
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously, so readStatus sees the new value as soon as this returns.
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    /**
     * Returns UNKNOWN until a status has been stored; otherwise it gives the last persisted value,
     * which may be left over from an earlier service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = wrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            String strStatus = preferences.getString("STATUS", status.name());
            status = PlaylistStatus.valueOf(strStatus);
        }
        return status;
    }
    /**
     * Returns null if the read was cancelled or failed, the file was missing, or the playlist was
     * stale. On a cancel without an exception, the status stays at whatever the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new reader for each load, published in the field so a CANCEL arriving on the main
        // thread can mark it cancelled while read() runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Time taken before reading, so the age is measured from the request rather than
                // from when the read finished.
                long requestTime = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
                    //  loading completed normally (not cancelled or errors)
                    long ageMillisecs = requestTime - playlistFile.lastModified;
                    // A max age of zero or less turns the check off. Example: with the 86,400,000
                    // ms default and a file modified 90,000,000 ms before the request, the age
                    // exceeds the limit, giving STALE and a null result. A negative age (modified
                    // after the request) also counts as stale.
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs))
                    {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * The STATUS extra comes from the current status, so each caller sets the failure status
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the write and falls through
        // to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                //  broadcast the successful saving of the playlist
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or when write() throws.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    /**
     * Like the two helpers below, this reads the persisted status, so any component holding a
     * context can call it whether or not the service is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    //  cancel the running playlist file operation
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    //  cancel the expansion of the current playlist
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        // A save in progress is left to finish rather than being cut off when the service is
        // destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            //  stop a playlist file operation that is still pending or running
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            //  stop an expansion that is still pending or running
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    @Override
    /** @noinspection deprecation*/
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
                // The default max age is 24 hours, or 86,400,000 ms.
                final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel from any source wins over the load result, even if a playlist was
                    // read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                //  broadcast the acquisition of the playlist
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is set before the broadcast, so receivers
                                // calling getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                playlistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(playlistIntent);
                            }
                        } else {
                            //  error loading the playlist
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as left by
                            // loadPlaylist.
                            playlistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", this.status.name());
                            playlistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(playlistIntent);
                        }
                    }
                } else {
                    //  no filename was specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // The id is kept before expansion because the playlist variable is replaced by
                    // the result, which may be null.
                    final String playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypeResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
                    // "".equals(null) is false, so a missing filename still lets this be true when
                    // the extra is set; savePlaylist then rejects the null and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpansion = (!"".equals(filename)) &&
                            intent.getBooleanExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before expansion began stops here, without touching
                    // the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else {
                        playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypeResId);
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                //  broadcast the acquisition of the playlist
                                Intent playlistIntent = new Intent();
                                playlistIntent.setAction("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                playlistIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                sendBroadcast(playlistIntent);
                            }
                            // Saving follows the EXPANDED broadcast, so the status moves on to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpansion) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            //  error expanding the playlist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    //  current playlist cannot be found
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at this moment; savePlaylist handles a null
                // one as a save error.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev640835.app634405.Audio190697.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }
    /**
     * Builds a new playlist from four parallel string-array resources. The expander takes its id
     * and title from the source, which also supplies creator, annotation, info and image. The
     * expander is stored in the field so a CANCEL can call cancel() during expand(). Returns null
     * when there is no playlist or no resources.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypeResId) {
        Playlist expandedPlaylist = null;
        if (playlist != null) {
            Resources resources = this.getResources();
            if (resources != null) {
                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (playlistExpander != null) {
                    String[] files = resources.getStringArray(filesResId);
                    String[] titles = resources.getStringArray(titlesResId);
                    String[] descriptions = resources.getStringArray(descriptionsResId);
                    String[] trackTypes = resources.getStringArray(trackTypeResId);
                    playlistExpander.creator = playlist.creator;
                    playlistExpander.annotation = playlist.annotation;
                    playlistExpander.info = playlist.info;
                    playlistExpander.image = playlist.image;
                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
                }
            }
        }
        return expandedPlaylist;
    }
}
