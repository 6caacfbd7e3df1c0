/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, reporting each outcome by broadcast. Each step stores a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll it through the
 * static read helpers. The loaded or expanded playlist lives in a static field that EXPAND and
 * SAVE read, so a loaded or set playlist must exist before them. A CANCEL intent is handled on the
 * main thread in onStartCommand, where it flags the running file operation or expander, which the
 * worker checks once that call returns.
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

public class Audio163258_PlaylistManager
    extends IntentService
{
    /**
     * Mirrors the last value written by updateStatus; broadcasts read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; these fields carry a cancel to the worker.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and never cleared, so each later LOAD or EXPAND handled by this same
     * instance reports a cancel.
     */
    private volatile boolean cancelRequested;
    /**
     * Static, so it outlives the service instance; LOAD and EXPAND replace it only on success.
     */
    private static Playlist currentPlaylist;
    
    public Audio163258_PlaylistManager()
    {
        super("Audio163258_PlaylistManager");
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus ps = readStatus(cw);
        return (ps == PlaylistStatus.LOADING) || (ps == PlaylistStatus.EXPANDING);

    }
    
    static boolean isExpanding(ContextWrapper cw)
    {
        PlaylistStatus ps = readStatus(cw);
        return ps == PlaylistStatus.EXPANDING;
    }
    
    static PlaylistStatus readStatus(ContextWrapper cw)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // Same preferences file and key that updateStatus writes; with no stored key the result
        // stays UNKNOWN. valueOf throws IllegalArgumentException if the stored string is not a
        // constant name.
        SharedPreferences minhasPreferencias = cw.getSharedPreferences("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager", Context.MODE_PRIVATE);
        if ((minhasPreferencias != null) && (minhasPreferencias.contains("STATUS"))) {
            playlistStatus = PlaylistStatus.valueOf(minhasPreferencias.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        PlaylistStatus ps = readStatus(cw);
        return (ps == PlaylistStatus.SAVING) || (ps == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // Handled on arrival rather than in onHandleIntent, where it would wait behind the
            // running intent and could not interrupt it.
            if ("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelRequested = true;
                // Signal the running file operation to stop.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The intent is still passed to super below, but onHandleIntent has no CANCEL
                // branch, so it does nothing there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // Only pending or running operations are flagged; a finished one keeps its state.
            if ((playlistFile != null) && ((playlistFile.isPending() || playlistFile.isRunning()))) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if ((playlistExpander != null) && ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager.action.LOAD".equals(action))
            {
                updateStatus(PlaylistStatus.LOADING);

				final String playlistFiles = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86400000 ms, that is 24 hours; zero or less disables the
                // age check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((playlistFiles != null) && (!"".equals(playlistFiles))) {
                    Playlist playlist = loadPlaylist(playlistFiles, maxAge);
                    // Reported as CANCELLED_LOADING even when the read itself finished.
                    if (cancelRequested == true)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFiles, null);
                    }
                    else if (((playlistFile == null) || (!playlistFile.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled())))
                    {
                        // The STATUS extra tells the receiver why nothing loaded, for example
                        // STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        if (playlist == null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", playlistFiles);
                            sendBroadcast(broadcast);
                        }
                        else {
                            if (playlist != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // Status stays FRESH as set by loadPlaylist; the playlist is not
                                // put in the broadcast, receivers fetch it with
                                // getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", playlistFiles);
                                sendBroadcast(broadcast);
                            }
                        }
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFiles, null);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFiles, null);
                }
            }
            else if ("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager.action.EXPAND".equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // With no current playlist this reports ERROR_EXPANDING with neither filename nor
                // ID.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null)
                {
                    String playlistID = originalPlaylist.id;
                    int filesResID = 0;
                    int titlesResID = 0;
                    int descriptionsResID = 0;
                    int typesResID = 0;
                    String filenameToSave = null;
                    boolean saveAfterExpanding = false;
                    // All four IDs must name string arrays; 0, the default for a missing extra, is
                    // not a valid resource ID.
                    filesResID = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResID = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResID = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    typesResID = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filenameToSave = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, since null is not equal to an empty
                    // string; savePlaylist then reports ERROR_SAVING.
                    if ((!"".equals(filenameToSave)) && (intent.getBooleanExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
                        saveAfterExpanding = true;
                    }
                    Playlist playlist = null;
                    if (cancelRequested == true)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }
                    else if (originalPlaylist != null)
                    {
                        Context ctx = this;
                        Resources res = ctx.getResources();
                        if (res != null)
                        {
                            // Stored in the field before expanding so a CANCEL or onDestroy during
                            // expand can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descriptions = res.getStringArray(descriptionsResID);
                                String[] types = res.getStringArray(typesResID);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Metadata is copied from the original onto the expander before
                                // expand runs.
                                expander.creator = originalPlaylist.creator;
                                expander.image = originalPlaylist.image;
                                expander.annotation = originalPlaylist.annotation;
                                expander.info = originalPlaylist.info;
                                playlist = expander.expand(files, titles, descriptions, types).toPlaylist();
                            }
                        }
                    }
                    // Cancel is checked before the null result, so a cancelled expand reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else if (playlist == null)
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            updateStatus(PlaylistStatus.EXPANDED);
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            broadcast.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding == true) {
                            savePlaylist(playlist, filenameToSave);
                        }
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filenameToSave = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
                // The current playlist may be null, in which case savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filenameToSave);
            }
        }
    }
    
    private Playlist loadPlaylist(String filenameToLoad, long maxAge)
    {
        Playlist playlist = null;
        // Kept in the field so CANCEL and onDestroy can mark it cancelled while read runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before reading, so age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filenameToLoad);
                // Returns null; a failed read sets ERROR_LOADING, and the caller reports it as not loaded.
                if ((playlistFile.isCancelled()) || (playlistFile.hasFailed())) {
                    if (playlistFile.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // A cancelled read that did not fail leaves the status at LOADING; the caller
                    // then sees isCancelled and reports CANCELLED_LOADING.
                    return playlist;
                }
                long age = now - playlistFile.lastModified;
                // A negative age means lastModified lies in the future and counts as stale.
                // Example: maxAge 86400000 and a file written 25 hours ago gives age 90000000, so
                // STALE and null are returned.
                if ((maxAge > 0L) && ((age < 0L) || (age > maxAge))) {
                    updateStatus(PlaylistStatus.STALE);
                } else {
					playlist = playlistFile.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException fe)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filenameToSave)
    {
        // A null playlist, null filename or empty filename gives ERROR_SAVING plus an ERROR
        // broadcast, with the filename only when it is not null.
        if ((playlist == null) || (filenameToSave == null) || ("".equals(filenameToSave)))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameToSave, null);
        }
        else
        {
            updateStatus(PlaylistStatus.SAVING);
            // Stored in the field, but onDestroy leaves it alone while status is SAVING; only a
            // CANCEL flags it.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try
            {
                playlistFile.write(this, filenameToSave);
                updateStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filenameToSave);
                sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filenameToSave, null);
            }
        }
    }
    
    private void updateStatus(PlaylistStatus statusValue)
    {
        // The field is set first so a broadcast sent right after carries the new value.
        status = statusValue;
        SharedPreferences minhasPreferencias = getSharedPreferences("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager", Context.MODE_PRIVATE);
        if (minhasPreferencias != null)
        {
            SharedPreferences.Editor editor = minhasPreferencias.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filenameToSave, String playlistID)
    {
        // Callers set the status before calling, since the STATUS extra is read from the field
        // here.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev640835.app634405.Audio163258.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", status.name());
        if (filenameToSave != null) {
            broadcast.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filenameToSave);
        }
        if (playlistID != null) {
            broadcast.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        sendBroadcast(broadcast);
    }
}
