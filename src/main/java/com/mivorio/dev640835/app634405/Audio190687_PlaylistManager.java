/*
 * Background IntentService that loads, expands and saves a playlist in response to the LOAD,
 * EXPAND, SAVE and CANCEL intent actions, and reports each outcome as a broadcast. Each status
 * change goes through setStatus, which keeps it in a field and also commits it to private
 * SharedPreferences, so other components can poll it through the static getStatus, isLoading,
 * isExpanding and isSaving helpers. A loaded or expanded playlist is stored in a static field that
 * callers reach through getCurrentPlaylist and setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand on the main thread: it sets a volatile flag and cancels whichever file store or
 * expander is in progress. onHandleIntent checks those afterwards and reports a cancellation in
 * place of a result.
 */
package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio190687_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by callers. It is replaced after a successful uncancelled load or
   * expansion, and it is the playlist that SAVE writes and EXPAND expands.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
   * Nothing in this class resets it, so once set it stays set for this service instance.
   */
  private volatile boolean cancelled;
  /**
   * The expander and the file store in progress are kept in fields so that onStartCommand and
   * onDestroy, running on the main thread, can cancel them while the worker is still using them.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile fileStore;
  /**
   * Last status set by this instance; broadcastError sends its name. The static queries read the
   * copy persisted in preferences, not this field.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio190687_PlaylistManager()
  {
    super("Audio190687_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Reads filename into a new file store and returns its playlist only if the read was neither
   * cancelled nor failed and the file is young enough. Otherwise it returns null and records why
   * as STALE, NOT_FOUND or ERROR_LOADING. A cancelled or failed read returns null without changing
   * the status, so the status stays as the caller set it (LOADING). A maxAgeMillis of zero or less
   * turns the age check off.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.fileStore = new Playlist.PlaylistFile();
    if (this.fileStore != null)
    {
      try
      {
        // Taken before the read, so the age is measured from when the load started.
        long now = System.currentTimeMillis();
        this.fileStore.read(this, filename);
        if ((!this.fileStore.isCancelled()) && (!this.fileStore.hasFailed()))
        {
          // Example with the default max age of 86400000 ms: a file modified 90000000 ms before
          // now is STALE. A file stamped 5000 ms in the future gives an age of -5000 and is STALE
          // too.
          long age = now - this.fileStore.lastModified;
          // A positive max age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.fileStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status last committed by setStatus and can be called from any context. Returns
   * UNKNOWN when nothing has been stored. Enum.valueOf throws if the stored string is not a
   * constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus stored = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      stored = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return stored;
  }

  /**
   * Replaces the playlist that a later SAVE or EXPAND will act on.
   */
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Writes playlist to filename and, on success, broadcasts PLAYLIST_SAVED with the filename. A
   * null playlist, a null or empty filename, or an IOException from write each end in ERROR_SAVING
   * and an ERROR broadcast that carries the filename when there is one.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.fileStore = new Playlist.PlaylistFile(playlist);
      if (this.fileStore == null)
        return;
      try
      {
        this.fileStore.write(this, filename);
        // SAVED is committed before the broadcast, so a receiver that calls getStatus sees the
        // final state.
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Because commit is synchronous, the new value is on disk before this returns. This blocks the
   * worker thread on preferences I/O.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager", ContextWrapper.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Callers set the failure status first, because the broadcast carries this.status. The filename
   * and playlist-id extras are added only when non-null, so receivers must check for them.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Both isLoading and isSaving treat EXPANDING as in progress, so during an expansion each of
   * them returns true.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus stored = getStatus(context);
    return (stored == PlaylistStatus.LOADING) || (stored == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus stored = getStatus(context);
    return (stored == PlaylistStatus.SAVING) || (stored == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  /**
   * A file store that is pending or running is marked cancelled unless the status is SAVING, so a
   * write in progress is not marked cancelled. A running or pending expander is cancelled in every
   * case.
   */
  @Override
  public void onDestroy()
  {
    if ((this.status != PlaylistStatus.SAVING) && (this.fileStore != null) && ((this.fileStore.isPending()) || (this.fileStore.isRunning())))
      this.fileStore.state = Playlist.PlaylistFile.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  /**
   * Runs on the IntentService worker thread, one queued intent at a time, and branches on the
   * action.
   */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Set to 1 only when EXPAND asks to save and saveFilename is not the empty string. A null
    // filename passes this test and is then rejected by savePlaylist as ERROR_SAVING.
    int saveAfterExpanding = 0;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
        // When the caller sends no max age, the default is one day (86400000 ms). Passing zero or
        // less accepts a file of any age.
        long maxAge = intent.getLongExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // A cancel during the read shows up in the flag, in the file store's state, or in an
          // expander left cancelled by an earlier job. In any of these cases the result is dropped
          // and CANCELLED_LOADING is reported.
          if ((!this.cancelled) && ((this.fileStore == null) || (!this.fileStore.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              if (playlist != null)
              {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory("android.intent.category.DEFAULT");
                // The loaded playlist becomes the shared current playlist before receivers are
                // told about it.
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(loadedIntent);
              }
            }
            else
            {
              // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING, or a still-LOADING
              // status after a failed or cancelled read. That status is sent with the broadcast.
              Intent notLoadedIntent = new Intent();
              notLoadedIntent.setAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              notLoadedIntent.addCategory("android.intent.category.DEFAULT");
              notLoadedIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", this.status.name());
              notLoadedIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(notLoadedIntent);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else
        {
          // A missing or empty filename fails before any read is attempted.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on the shared current playlist, so a LOAD or setCurrentPlaylist must have
        // set it first. Without one, the job ends in ERROR_EXPANDING with neither a filename nor
        // an id.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // The four ids name string-array resources, which are read below and passed to the
          // expander.
          int filesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFilename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
          if ((!"".equals(saveFilename)) && (intent.getBooleanExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = 1;
          Playlist expanded;
          // A CANCEL that arrived before this point is reported here, and expansion is skipped.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            expanded = null;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = this.expander;
                // Only the id and title go through the constructor, so the annotation, image,
                // creator and info of the source are copied across here.
                playlistExpander.annotation = playlist.annotation;
                playlistExpander.image = playlist.image;
                playlistExpander.creator = playlist.creator;
                playlistExpander.info = playlist.info;
                expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).toPlaylist();
              }
              else
              {
                expanded = null;
              }
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
          if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
          {
            // The cancel was already reported above.
          }
          else if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              // The expanded playlist replaces the current one, so a later SAVE writes it.
              currentPlaylist = expanded;
              expandedIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
              sendBroadcast(expandedIntent);
            }
            // Saving happens only after a successful, uncancelled expansion. savePlaylist
            // broadcasts its own success or error separately.
            if (saveAfterExpanding != 0)
              savePlaylist(expanded, saveFilename);
          }
          else
          {
            // A null result without a cancel, for example when getResources returned null, reports
            // ERROR_EXPANDING with the source id.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.SAVE".equals(action))
      {
        // SAVE writes whichever playlist is current. When there is none, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
      }
      else if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.CANCEL".equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before super queues the intent, so CANCEL takes effect at once instead
   * of waiting behind the job that is running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (this.fileStore != null)
          this.fileStore.state = Playlist.PlaylistFile.State.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        // stopSelf asks the system to destroy the service, which leads to onDestroy and its
        // cancellation of work in progress.
        stopSelf();
      }
    }
    // The CANCEL intent is still queued here and later reaches onHandleIntent, where it does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
