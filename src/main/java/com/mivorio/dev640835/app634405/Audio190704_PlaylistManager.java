/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a broadcast intent. A load reads a Playlist.PlaylistFile and accepts it
 * only if its age is within the requested maximum. An expand rebuilds the current static playlist
 * from four string-array resources through Playlist.PlaylistExpander and can save it afterwards. A
 * save writes the static playlist to a named file. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, where the static getStatus helpers read it. A cancel
 * intent is handled in onStartCommand on the main thread; it flags the running store or expander,
 * and the worker checks that flag after its current step returns.
 */
package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio190704_PlaylistManager extends IntentService {

    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.broadcast.ERROR";

    static final String ACTION_LOAD =
            "com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND =
            "com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE =
            "com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
            "com.mivorio.dev640835.app634405.Audio190704.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_IN_MILLISEC =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_STATUS =
            "com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS";

    /**
     * Holds the current playlist for the process. A successful load or expansion replaces it,
     * expand and save read it, and getPlaylist and setPlaylist expose it to other classes.
     */
    private static Playlist playlist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A cancel intent sets this flag and no shown code clears it. Later load and expand requests
     * handled by the same instance then report cancellation. Saves do not check it.
     */
    private volatile boolean cancelled;

    {
        // Only the field starts at UNKNOWN. The preference is not written until the first
        // setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    public Audio190704_PlaylistManager() {
        super("Audio190704_PlaylistManager");
    }
    static Playlist getPlaylist() {
        return playlist;
    }
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both return true while
     * an expansion runs.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    /**
     * Reads the status from the shared preference, so it works from any context even when the
     * service is not running. It returns UNKNOWN when the key is absent. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus sts = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String st = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                sts = PlaylistStatus.valueOf(st);
            }
        }

        return sts;
    }

    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /**
     * Returns the playlist only when the read succeeds and the file is fresh. It returns null for
     * a stale, missing, failed or cancelled read and for an I/O error. A failed or cancelled read
     * sets no status, so the status stays at the LOADING set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist pub = null;
        // The reader is kept in the field so onStartCommand and onDestroy can mark it cancelled
        // while it reads.
        store = new Playlist.PlaylistFile();
        if (store != null) {
            try {
                // The time is taken before the read, so the read's own duration is not counted in
                // the age.
                long now = System.currentTimeMillis();
                store.read(this, filename);
                if (!store.hasFailed() && !store.isCancelled()) {
                    // For example, with the default maxAge of 86400000, a file modified 90000000
                    // ms ago is STALE and null is returned. A last-modified time in the future
                    // gives a negative age, which is also STALE when maxAge is positive.
                    long age = now - store.lastModified;
                    // A non-positive max age accepts a playlist of any age
                    if (maxAge <= 0  || (age >= 0 && age <= maxAge)) {
                        pub = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pub;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
     * broadcast. On success it broadcasts the filename and returns early. An IOException falls
     * through to the same error path.
     */
    private void savePlaylist(Playlist pub, String filename) {
        if (pub != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistFile(pub);
            if (store == null) {
                return;
            }
            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously, so the stored status is in place before any broadcast that
     * follows. Receivers that call getStatus therefore see the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.Audio190704.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Includes the current status name so receivers can tell which operation failed. The filename
     * and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A write in progress is left to finish. The reader is cancelled only when the status is
        // not SAVING.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When no maximum age is given, it defaults to 86400000 ms, which is one day.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISEC, 86400000L);
                // A null or empty filename reports ERROR_LOADING without reading anything.
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, maxAge);

                    // Cancellation is checked first, so a playlist read before a cancel is
                    // discarded. A cancelled store is also reported as cancelled.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loaded != null) {
                        if (loaded != null) {
                            Intent resp = new Intent();
                            resp.setAction(BROADCAST_PLAYLIST_LOADED);
                            resp.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = loaded;
                            resp.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(resp);
                        }
                    } else {
                        // At this point the status is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING after a failed read, and receivers get it in EXTRA_STATUS.
                        Intent resp = new Intent();
                        resp.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        resp.addCategory(Intent.CATEGORY_DEFAULT);
                        resp.putExtra(EXTRA_STATUS, status.name());
                        resp.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(resp);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Works on a local copy of the static reference, so a concurrent setPlaylist
                // cannot change the playlist partway through the expansion.
                Playlist pub = playlist;
                if (pub != null) {
                    final String playlistId = pub.id;
                    // Missing ids default to 0, so callers must supply all four resource ids for
                    // getStringArray to find the arrays.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pub.id);
                        return;
                    } else if (pub != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field so a cancel intent can reach it.
                            // Metadata the constructor does not take is copied onto it below.
                            expander = new Playlist.PlaylistExpander(pub.id, pub.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.annotation = pub.annotation;
                                expander.creator = pub.creator;
                                expander.folder = pub.folder;
                                expander.info = pub.info;
                                expanded = expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a cancelled expansion is
                    // reported as cancelled even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expanded != null) {
                            Intent resp = new Intent();
                            resp.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            resp.addCategory(Intent.CATEGORY_DEFAULT);
                            playlist = expanded;
                            resp.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(resp);
                        }

                        // The save reuses the normal save path, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no current playlist, so the error broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the running request. The intent is still passed to super, and
     * onHandleIntent ignores ACTION_CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
