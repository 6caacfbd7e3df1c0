/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome by
 * broadcast, and writes a status string to SharedPreferences so other components can poll it
 * through the static is* helpers. The loaded or expanded playlist lives in a static field shared
 * across service instances. ACTION_EXPAND and ACTION_SAVE act on that field, so a successful load
 * or a setCurrentPlaylist call must come first. Cancel intents are handled in onStartCommand on
 * the main thread while onHandleIntent runs on the worker, which is why the fields touched by both
 * are volatile.
 */
package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio190689_PlaylistManager extends IntentService {

    /**
     * Preferences file holding only the STATUS key; setStatus writes it and readStatus reads it
     * back, so the status outlives this service instance and also survives process death.
     */
    private static final String PREFS_FILE = "com.mivorio.dev640835.app634405.Audio190689.PlaylistManager";
    private static final String STATUS = "STATUS";
    public static final String ACTION_LOAD = "com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.action.CANCEL";
    public static final String ACTION_ERROR = "com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.ERROR";
    public static final String ACTION_LOADED = "com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED = "com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPANDED = "com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_SAVED = "com.mivorio.dev640835.app634405.Audio190689.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_STATUS = "com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static holder of the playlist data. If a playlist is loaded or created, it is stored here for
     * later access.
     */
    private static Playlist currentPlaylist = null;

    /** Provide getter access to the static playlist data. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Provide setter access to the static playlist data. */
    static void setCurrentPlaylist(final Playlist playlist) {
        // ACTION_EXPAND and ACTION_SAVE read this field rather than any intent extra, so callers
        // can supply a playlist here before starting either action.
        currentPlaylist = playlist;
    }

    // These variables are volatile because more than one thread accesses them.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent reader or writer, whichever was created last, so onStartCommand and
     * onDestroy can mark it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only in onStartCommand and never reset here, so once it is true every later load or
     * expand handled by this instance reports a cancellation.
     */
    private volatile boolean cancelRequested;


    public Audio190689_PlaylistManager() {
        super("Audio190689_PlaylistManager");
    }

    /**
     * Read the current status of the PlaylistManager.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        // Returns UNKNOWN when the key was never written; setStatus stores only enum names, so
        // valueOf receives a valid constant.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            s = PlaylistStatus.valueOf(
                    prefs.getString(
                            STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    /** Load a playlist file; returns null if it is missing, stale or could not be read. */
    private Playlist loadPlaylistFile(final String filename,
                                      final long maxAgeMs) {
        // Returns null when loading is cancelled or failed, when the file is stale or missing, or
        // on an IO error. Failed sets ERROR_LOADING. Cancelled leaves the status as the caller set
        // it, normally LOADING.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is sampled before reading, so the time the read takes is not counted in
                // the file's age.
                final long currentTimeMs = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // The file was not loaded, so there is nothing to read.
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Check the age of the playlist file.
                    final long age = currentTimeMs - playlistFile.lastModified;
                    // A maxAgeMs of zero or less turns the age check off. With the default of
                    // 86,400,000 ms, a file last modified 25 hours ago has an age of 90,000,000
                    // ms, which exceeds the limit, so it is STALE. A negative age, meaning a
                    // modification time in the future, is also treated as STALE.
                    if (maxAgeMs > 0L
                            && (age < 0L || age > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Save a playlist to file. */
    private void savePlaylist(final Playlist pl,
                              final String filename) {
        // A null playlist, for example an ACTION_SAVE with nothing loaded, and a null or empty
        // filename all end in ERROR_SAVING plus an error broadcast, and nothing is written.
        if (pl == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            // Setting SAVING here also covers the save-after-expand path. It also makes onDestroy
            // leave the writer alone, so a save in progress is not cancelled when the service is
            // destroyed.
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(pl);
            if (playlistFile != null) {
                // Attempt to save the playlist file.
                try {
                    playlistFile.write(this, filename);

                    // Indicate that the playlist was saved.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent brIntent = new Intent();
                    brIntent.setAction(ACTION_SAVED);
                    brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    brIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(brIntent);
                } catch (final IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * See if the current playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // Reads the persisted status, not the field, so any context can call this without a
        // service instance. If the process died mid-operation, the status stays at its last value
        // until the next setStatus.
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * See if the current playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        // Reads the persisted status once, so both comparisons test the same value.
        PlaylistStatus _status = readStatus(ctx);
        return _status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * See if the current playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        // Like isLoadingOrExpanding, but matches SAVING instead of LOADING.
        PlaylistStatus _status = readStatus(ctx);
        return _status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING;
    }

    /**
     * Store the current status of the PlaylistManager.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field is updated before the preferences write. commit writes synchronously, so
        // readStatus sees the new value once this method returns.
        status = newStatus;
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Send a broadcast that an operation failed.
     */
    private void sendErrorBroadcast(final String filename,
                                    final String playlistId) {
        // EXTRA_STATUS carries the status field as it is at send time, so each call site runs
        // setStatus first and the broadcast carries the failure reason.
        Intent brIntent = new Intent();
        brIntent.setAction(ACTION_ERROR);
        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            brIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            brIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(brIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A reader that is still pending or running is marked cancelled, but not while SAVING, so
        // a write is not interrupted.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            // Cancel the PlaylistFile.
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService delivers intents here one at a time on its worker thread, so a load, an
        // expand and a save never overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();

            /* ---- ACTION_LOAD ---- */
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true
                // during the read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 × 3,600 × 1,000 = 86,400,000 ms, which is one day.
                long maxAgeMs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MS, 24 * 3600L * 1000L);

                Playlist pl = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    // Check for a stale playlist.
                    pl = loadPlaylistFile(filename, maxAgeMs);
                    // Cancellation is checked before the result, so a cancel that lands during the
                    // read reports CANCELLED_LOADING even if a playlist was produced. The expander
                    // test also catches an expander left over from an earlier expand in this
                    // instance.
                    if (cancelRequested
                            || ((playlistFile != null) && playlistFile.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (pl != null) {
                        // Send a message that a playlist is available.
                        if (pl != null) {
                            final Intent brIntent = new Intent();
                            brIntent.setAction(ACTION_LOADED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed, stale or
                            // missing load keeps the previous playlist. It is set before the
                            // broadcast, so receivers calling getCurrentPlaylist already see the
                            // new one.
                            currentPlaylist = pl;
                            brIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(brIntent);
                        }
                    } else {
                        Intent brIntent = new Intent();
                        brIntent.setAction(ACTION_NOT_LOADED);
                        brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the file reported cancelled.
                        brIntent.putExtra(EXTRA_STATUS, status.name());
                        brIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(brIntent);
                    }
                }
                /* ---- ACTION_EXPAND ---- */
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied to a local, so a concurrent setCurrentPlaylist cannot
                // change the source playlist partway through the expansion.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    final String playlistId = playlistToExpand.id;
                    // All four resource IDs are passed to getStringArray, so the caller must
                    // supply each extra; a missing one reads as 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test. For example, with no
                    // EXTRA_FILENAME and save requested, savePlaylist later receives null and
                    // reports ERROR_SAVING after the EXPANDED broadcast.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename))
                                    && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist pl = null;
                    if (cancelRequested) {
                        // Nothing is expanded. The cancel is reported below.
                    } else if (playlistToExpand != null) {
                        // Expand a playlist to memory.
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the id and title from the source playlist and
                            // copies its creator, annotation, info and image. expand builds the
                            // tracks from the four string arrays, and toPlaylist produces a new
                            // Playlist object.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlistToExpand.id,
                                            playlistToExpand.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypeStrings =
                                        resources.getStringArray(trackTypesResId);
                                playlistExpander.creator =
                                        playlistToExpand.creator;
                                playlistExpander.annotation =
                                        playlistToExpand.annotation;
                                playlistExpander.info =
                                        playlistToExpand.info;
                                playlistExpander.image =
                                        playlistToExpand.image;
                                pl = playlistExpander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypeStrings).toPlaylist();
                            }
                        }
                    }
                    // Check for an indicator that the playlist was cancelled.
                    if (cancelRequested
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (pl == null) {
                        // The playlist could not be expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        // The playlist was expanded successfully.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Broadcast that the expanded playlist is available.
                        if (pl != null) {
                            final Intent brIntent = new Intent();
                            brIntent.setAction(ACTION_EXPANDED);
                            brIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source in the static field before
                            // the broadcast, so receivers and a following ACTION_SAVE see the
                            // expanded version.
                            currentPlaylist = pl;
                            brIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    pl.id);
                            sendBroadcast(brIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status moves
                        // EXPANDED, then SAVING, then SAVED or ERROR_SAVING, and receivers get a
                        // separate saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(pl, filename);
                        }
                    }
                }
                /* ---- ACTION_SAVE ---- */
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again for valid input. With a null currentPlaylist or a
                // missing filename, it switches to ERROR_SAVING instead.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));

                /* ---- ACTION_CANCEL ---- */
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is still busy with an earlier intent. stopSelf leads to onDestroy, and the
        // intent is still passed to super, where it reaches the empty ACTION_CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistFile != null) {
                // Cancel the attached PlaylistFile instance.
                playlistFile.state =
                        Playlist.PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null) {
                // Cancel the attached PlaylistExpander instance.
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
