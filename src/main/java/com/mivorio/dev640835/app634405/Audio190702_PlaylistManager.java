/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a broadcast carrying the filename, playlist ID or
 * status name. The last loaded or expanded playlist is held in a static field shared across the
 * process; expand and save both read it, so they need a prior successful load, expand or
 * setCurrentPlaylist call. Each step of progress is written to a private SharedPreferences file
 * under the key "STATUS", so the static status checks can be called from any ContextWrapper
 * without a reference to the service. A cancel is acted on in onStartCommand on the main thread,
 * because onHandleIntent only sees it after the running request has finished.
 */
package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev640835.app634405.Playlist.PlaylistExpander;
import com.mivorio.dev640835.app634405.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager service - handles load, expand, save and cancel requests.
 *
 * It extends the standard IntentService to run intent requests in a background thread
 *
 * It also retains the currently loaded playlist in a static variable
 * providing it is only ever called in the scope of a single instance of the app within the
 * same process
 *
 */
public class Audio190702_PlaylistManager extends IntentService {

    //------------------------------------------------------
    // static vars
    //------------------------------------------------------
    private static Playlist currentPlaylist;

    //------------------------------------------------------
    // scope vars
    //------------------------------------------------------
    private volatile PlaylistFile playlistLoader;
    /**
     * Set by each expand request and read by onStartCommand and onDestroy on the main thread, so
     * it is volatile to make the current expander visible there.
     */
    private volatile PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError, the not-loaded
     * broadcast and onDestroy read this field, not the preferences file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel and never cleared, so once this instance has been cancelled every later
     * load and expand it handles reports a cancelled status; save requests do not check it.
     */
    private volatile boolean cancelled;



    //======================================================
    // constructor
    //------------------------------------------------------
    public Audio190702_PlaylistManager() {
        // Names the worker thread on which IntentService runs onHandleIntent.
        super("Audio190702_PlaylistManager");
    }



    //======================================================
    // accessor methods
    //------------------------------------------------------
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Replaces the shared playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio190702_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * Reads the preferences file that setStatus writes, so it reflects the worker's latest step
     * even from another component. It returns UNKNOWN when the file or key is missing. valueOf
     * needs the stored text to be a PlaylistStatus constant name, which holds because setStatus
     * only stores name() values.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefsFile = context.
                getSharedPreferences(
                        "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager",
                        Context.MODE_PRIVATE
                );
        if (prefsFile != null && prefsFile.contains("STATUS")) {
            status = PlaylistStatus.
                    valueOf(prefsFile.
                            getString("STATUS", PlaylistStatus.UNKNOWN.
                                    name()));
        }
        return status;
    }


    /**
     * True while a load or expand request is running, for example when status is EXPANDING during
     * an ACTION_EXPAND request.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if ( status == PlaylistStatus.LOADING
             || status == PlaylistStatus.EXPANDING) {
            isLoadingOrExpanding = true;
        }
        return isLoadingOrExpanding;
    }


    /**
     * An expand with save-after-expanding passes through EXPANDING, then EXPANDED, then SAVING, so
     * this returns false during the short moment when the status is EXPANDED.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(context);
        if ( status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }
        return isSavingOrExpanding;
    }


    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);
        if ( status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }
        return isExpanding;
    }



    //======================================================
    // instance methods
    //------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
    }



    /**
     * Runs on the main thread before the intent is queued. For a cancel, it stops the running
     * loader through its state field and the expander through cancel(). It then still passes the
     * intent to super, so the cancel also reaches onHandleIntent, where that branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state =
                        PlaylistFile.State.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless status is SAVING. During a save,
        // playlistLoader holds the PlaylistFile being written, and it is left alone.
        if ( status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }



    //===========================================
    // Private Methods
    //-------------------------------------------
    private void setStatus(PlaylistStatus status) {
        // commit() writes synchronously on the worker thread. The new value is therefore in the
        // file before the handler moves to its next step or sends its broadcast.
        this.status = status;
        final SharedPreferences prefsFile =
                getSharedPreferences(
                    "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager",
                    Context.MODE_PRIVATE
                );
        if (prefsFile != null){
            SharedPreferences.Editor edit = prefsFile.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }



    /**
     * Returns the playlist only when the read finished uncancelled and unfailed and the file is
     * fresh enough. It sets STALE, FRESH, NOT_FOUND or ERROR_LOADING itself. If the read was
     * cancelled or failed, it returns null and changes neither the status nor currentPlaylist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new PlaylistFile();
        if (playlistLoader != null) {
            try {
                // now is taken before the read, so a file's age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);

                // only process if loading was not cancelled or aborted
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // With maxAge 86400000, a file last modified 25 hours ago has age 90000000,
                    // which is STALE. A modification time in the future gives a negative age,
                    // which is also STALE. A maxAge of 0 or less turns the check off.
                    long age = now - playlistLoader.lastModified;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {

                        // convert file data to playlist
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }



    /**
     * A null playlist or a null or empty filename goes straight to the ERROR_SAVING path. Success
     * sets SAVED and broadcasts PLAYLIST_SAVED with the filename. An IOException falls through to
     * the error path below.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);

            // convert playlist to playlistFile
            playlistLoader = new PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(
                        BROADCAST_PLAYLIST_SAVED);
                intent.
                        addCategory(Intent.CATEGORY_DEFAULT);
                intent.
                        putExtra(EXTRA_FILENAME,
                                filename);
                sendBroadcast(intent);
                // Leaves before the error path below, which every other outcome reaches.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // save failed
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves out the filename extra.
        broadcastError(filename, null);
    }



    /**
     * The status extra comes from the status field, so callers call setStatus before this. The
     * filename and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        sendBroadcast(intent);
    }



    //===============================================================================
    // Overridden Service Methods
    //-------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent) {

        // Each branch first records a status such as LOADING, EXPANDING or SAVING, so the static
        // checks see the request as running for its whole duration.
        if (intent != null) {

            final String action = intent.getAction();

            // -----------------------------------------------------------------------
            // ACTION LOAD ...
            // -----------------------------------------------------------------------
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist;
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // When the extra is absent, the one-day default applies; passing 0 loads the file
                // regardless of its age.
                long expiry = intent.
                        getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                86400000  // one day in millisecs
                        );

                // A missing or empty filename reports ERROR_LOADING without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    playlist = loadPlaylist(filename, expiry);

                    // A cancel can arrive while the read is in progress, so the service flag and
                    // the worker flags are all checked after the read returns. Any of them leads
                    // to CANCELLED_LOADING.
                    if (!cancelled &&
                            (playlistLoader == null ||
                                    !playlistLoader.isCancelled()) &&
                            (playlistExpander == null ||
                                    !playlistExpander.isCancelled())) {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only on success, so a stale,
                                // missing or failed load keeps the previous one for later expand
                                // and save requests.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME,
                                        filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason the load produced no playlist, for
                            // example STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.
                                    putExtra(EXTRA_FILENAME,
                                            filename);

                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

                // -----------------------------------------------------------------------
                // ACTION EXPAND ...
                // -----------------------------------------------------------------------
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Expand works on the shared current playlist. With none set, the request ends
                // with ERROR_EXPANDING and a broadcast that has no filename or ID.
                Playlist playlistToExpand = currentPlaylist;

                if (playlistToExpand != null) {

                    // get params as input from intent
                    final String playlistID = playlistToExpand.id;
                    // Each resource ID defaults to 0 when absent. Resources.getStringArray throws
                    // Resources.NotFoundException for an unknown ID, so callers supply all four
                    // arrays.
                    int filesResId = intent.
                            getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.
                            getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.
                            getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.
                            getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, because "".equals(null) is false.
                    // Saving may then be requested, and savePlaylist reports ERROR_SAVING for the
                    // null name.
                    if (!"".equals(filename)) {
                        saveAfterExpanding =
                                intent.
                                        getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                false);
                    }

                    // A cancel that arrived before expansion began ends the request here,
                    // reporting the source playlist's ID.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {

                        Resources res = this.getResources();
                        if (res != null) {

                            // The expander starts with the source playlist's ID and title. The
                            // creator, image, annotation and info fields are copied onto it below,
                            // before expand runs.
                            playlistExpander = new
                                    PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title
                            );

                            if (playlistExpander != null) {

                                String[] files = res.
                                        getStringArray(filesResId);

                                String[] titles = res.
                                        getStringArray(titlesResId);

                                String[] descriptions = res.
                                        getStringArray(descriptionsResId);

                                String[] trackTypes = res.
                                        getStringArray(trackTypesResId);

                                // transfer preprocessing options
                                playlistExpander.creator = playlistToExpand.creator;
                                playlistExpander.image = playlistToExpand.image;
                                playlistExpander.annotation = playlistToExpand.annotation;
                                playlistExpander.info = playlistToExpand.info;

                                // expand
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes
                                ).toPlaylist();
                            }
                        }
                    }

                    // A cancel during expansion is reported with the source playlist's ID. Any
                    // playlist built before the cancel is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes the shared current playlist, and the
                            // broadcast carries its own ID.
                            currentPlaylist = playlist;
                            broadcast.
                                    putExtra(EXTRA_PLAYLIST_ID,
                                            playlist.id);
                            sendBroadcast(broadcast);
                        }

                        // save it also?
                        if (saveAfterExpanding) {
                            // Runs in the same handler call after the EXPANDED broadcast. The save
                            // then sends its own SAVED or ERROR broadcast and moves the status
                            // through SAVING.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

                // -----------------------------------------------------------------------
                // ACTION SAVE ...
                // -----------------------------------------------------------------------
            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again. If no current playlist exists, it reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                // get the filename parameter
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);


                // -----------------------------------------------------------------------
                // ACTION CANCEL ...
                // -----------------------------------------------------------------------
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }



    //===============================================================================
    // public constants
    //-------------------------------------------------------------------------------
    // playlist manager service intent actions
    public static final String ACTION_LOAD = "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.action.CANCEL";


    // string extras
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Holds a PlaylistStatus name() value in NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS";


    // long extras
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS";


    // boolean extras
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Broadcast Intent actions
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load finished without being cancelled but produced no playlist; EXTRA_STATUS
     * gives the reason.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Sent for every failure or cancel, with EXTRA_STATUS, plus the filename or playlist ID when
     * one is known.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app634405.Audio190702.PlaylistManager.broadcast.ERROR";

}
