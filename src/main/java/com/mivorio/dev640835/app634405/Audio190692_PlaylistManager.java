/*
 * Runs playlist jobs on a background worker: loading a playlist from a file, expanding the current
 * playlist from string-array resources, and saving a playlist, reporting each outcome as a
 * broadcast. Callers send intents carrying an ACTION_* and EXTRA_* values. onHandleIntent takes
 * them one at a time on the worker thread, while onStartCommand, on the main thread, sees
 * ACTION_CANCEL first and marks the running file job and expander as cancelled. Progress lives in
 * the volatile status field and is copied into SharedPreferences by setStatus, so readStatus and
 * the is* helpers can check it from other components. The playlist sits in a static field that
 * expand and save read, so a load or setCurrentPlaylist must come first.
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

public class Audio190692_PlaylistManager extends IntentService {

    // Broadcast message sent when the playlist is loaded.
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev640835.app634405.Audio190692.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast message sent when the playlist cannot be loaded.
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev640835.app634405.Audio190692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast message sent when the playlist is saved.
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev640835.app634405.Audio190692.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast message sent when loading, expanding or saving the playlist
    // fails or is cancelled.
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev640835.app634405.Audio190692.PlaylistManager.broadcast.ERROR";

    // Broadcast message sent when the playlist is expanded.
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev640835.app634405.Audio190692.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Actions handled in onHandleIntent; ACTION_CANCEL does its work in onStartCommand and is
     * ignored once it reaches the worker.
     */
    public static final String ACTION_LOAD =
            "com.mivorio.dev640835.app634405.Audio190692.PlaylistManager.action.LOAD";
    public static final String ACTION_CANCEL =
            "com.mivorio.dev640835.app634405.Audio190692.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE =
            "com.mivorio.dev640835.app634405.Audio190692.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.mivorio.dev640835.app634405.Audio190692.PlaylistManager.action.EXPAND";

    /**
     * Extra keys read from incoming intents or written to broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name, and EXTRA_MAX_AGE is a long in milliseconds.
     */
    public static final String EXTRA_FILENAME =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Preference file and key where setStatus stores the status name for readStatus.
     */
    private static final String PREF_NAME = "com.mivorio.dev640835.app634405.Audio190692.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a service instance and is shared with callers; it is replaced only by
     * a successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the main thread (onStartCommand, onDestroy) cancels these while the worker
     * thread assigns and uses them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL; the load path checks it after reading and the expand path checks it
     * before building the expander.
     */
    private volatile boolean cancelRequested;

    public Audio190692_PlaylistManager() {
        super("Audio190692_PlaylistManager");
    }

    /**
     * Returns the playlist only when the read completes and the file is fresh enough, otherwise
     * null. A read that ends cancelled or failed through its own flags returns null and leaves
     * status unchanged. Example: with pMaxAgeMillisecs 86400000 and a file modified 90000000 ms
     * before the read began, diff exceeds the limit, so status becomes STALE and null is returned;
     * a zero or negative max age turns the age check off.
     */
    private Playlist loadPlaylist(String pPlaylistFilename, long pMaxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the read, so the time the read takes does not count towards the
                // file's age.
                long currentTime = System.currentTimeMillis();
                playlistFile.read(this, pPlaylistFilename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long diff = currentTime - playlistFile.lastModified;
                    // A negative diff, a modification time in the future, also counts as stale.
                    if (pMaxAgeMillisecs > 0 && (diff < 0 || diff > pMaxAgeMillisecs)) {
                        // Treat the file as having expired
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is a subclass; reversing
                // the order would report NOT_FOUND as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes the file and ends at SAVED with BROADCAST_PLAYLIST_SAVED, or
     * at ERROR_SAVING if the write throws.
     */
    private void savePlaylist(Playlist pPlaylist, String pPlaylistFilename) {
        if (pPlaylist == null || pPlaylistFilename == null || "".equals(pPlaylistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pPlaylistFilename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it; onDestroy leaves the file job running
            // while status is SAVING.
            playlistFile = new Playlist.PlaylistFile(pPlaylist);
            if (playlistFile == null) {
                return;
            }
        }
        try {
            playlistFile.write(this, pPlaylistFilename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, pPlaylistFilename);
            sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(pPlaylistFilename, null);
        }
    }

    /**
     * Sends the current status field as EXTRA_STATUS, so callers must call setStatus before this.
     * Filename and ID are added only when non-null.
     */
    private void broadcastError(String pPlaylistFilename, String pPlaylistId) {
        // Broadcast what happened
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (pPlaylistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, pPlaylistFilename);
        }
        if (pPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes to disk synchronously, so a readStatus call made after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus pNewStatus) {
        status = pNewStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString(PREF_STATUS, pNewStatus.name());
                prefsEdit.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper pCw) {
        PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = pCw.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            pStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return pStatus;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist pPlaylist) {
        currentPlaylist = pPlaylist;
    }

    static boolean isExpanding(ContextWrapper pCw) {
        PlaylistStatus s = Audio190692_PlaylistManager.readStatus(pCw);
        return (s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper pCw) {
        PlaylistStatus s = Audio190692_PlaylistManager.readStatus(pCw);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, since an expand may finish with a save.
     */
    static boolean isSaving(ContextWrapper pCw) {
        PlaylistStatus s = Audio190692_PlaylistManager.readStatus(pCw);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Stops unfinished work when the service is torn down, except a file job while status is
     * SAVING, which is left to complete.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
            (playlistFile.isPending() || playlistFile.isRunning())) {
            // Cancel the file operation still in progress, unless the status is SAVING
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // Cancel the expansion still running or pending
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Cancel has to act here because onHandleIntent runs queued intents in order, so a CANCEL
     * would reach it only after the job it meant to stop. The intent is still passed to super,
     * which queues it for the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String pAction = intent.getAction();
            if (ACTION_CANCEL.equals(pAction)) {
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86400000 ms) when the extra is absent.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (playlistFilename == null || "".equals(playlistFilename)) {

                    // We haven't been given a playlist filename to load
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                // Load the playlist from the given file
                newPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);

                // Broadcast whether the playlist load was successful or not
                if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {

                    // Load was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);

                } else if (newPlaylist != null) {

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast goes out, so receivers that call
                        // getCurrentPlaylist see the new playlist; status stays FRESH as
                        // loadPlaylist set it.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        sendBroadcast(broadcastIntent);
                    }

                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
                    // read stopped on its failed flag.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                    sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the static field, so a setCurrentPlaylist during the
                // expansion does not change what is expanded.
                final Playlist playlistToExpand = currentPlaylist;
                String playlistId = null;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                boolean savePlaylist = false;
                String playlistFilename;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Each resource ID falls back to 0 when its extra is missing; getStringArray
                    // throws Resources.NotFoundException for an ID that does not exist.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // The save flag is read only for a non-empty filename; savePlaylist later
                    // turns a null filename into ERROR_SAVING.
                    if (!"".equals(playlistFilename)) {
                        savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    // There is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Expand the playlist
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    // Get the string array resources to expand the playlist from
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(
                                playlistToExpand.id, playlistToExpand.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Copy the playlist's settings into the expander
                            playlistExpander.creator = playlistToExpand.creator;
                            playlistExpander.image = playlistToExpand.image;
                            playlistExpander.annotation = playlistToExpand.annotation;
                            playlistExpander.info = playlistToExpand.info;
                            newPlaylist = playlistExpander.
                                    expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Broadcast whether the playlist expansion was successful or not
                if (playlistExpander != null && playlistExpander.isCancelled()) {

                    // Expansion was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (newPlaylist != null) {

                    // EXPANDED is set before the broadcast; a later save moves status on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        sendBroadcast(broadcastIntent);
                    }

                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                    if (savePlaylist) {
                        savePlaylist(newPlaylist, playlistFilename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist may overwrite this SAVING with ERROR_SAVING when there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, playlistFilename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, onStartCommand() will have taken care of it
            }
        }
    }

}
