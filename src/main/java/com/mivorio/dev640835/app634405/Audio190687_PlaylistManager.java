package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist. Each step's status is stored in
 * shared preferences for getStatus, and results are sent as broadcasts.
 */
public class Audio190687_PlaylistManager extends IntentService
{
  /**
   * Static so activities can read the result; it is replaced only after a successful load or
   * expand.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because CANCEL is handled in onStartCommand while onHandleIntent runs on the worker
   * thread. It is never reset, so intents still queued in this instance also end as cancelled.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile fileStore;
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
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only the first
   * three set a status; otherwise the caller's status stays.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.fileStore = new Playlist.PlaylistFile();
    if (this.fileStore != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.fileStore.read(this, paramString);
        if ((!this.fileStore.isCancelled()) && (!this.fileStore.hasFailed()))
        {
          // With the default max age of 86400000 ms, a file saved 90000000 ms ago is STALE and one
          // saved an hour ago is FRESH.
          long l2 = l1 - this.fileStore.lastModified;
          // A positive max age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.fileStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  /**
   * UNKNOWN when nothing is stored. A stored name matching no constant makes valueOf throw.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  /**
   * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast, the
   * same as an IOException.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.fileStore = new Playlist.PlaylistFile(paramPlaylist);
      if (this.fileStore == null)
        return;
      try
      {
        this.fileStore.write(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        // Receivers get the filename so they can tell which save finished.
        localIntent.setAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  /**
   * commit writes synchronously, so a getStatus call right after this sees the new value.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  /**
   * Sends whatever status is current, so callers must call setStatus before this.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    sendBroadcast(localIntent);
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING also counts as loading.
   */
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * EXPANDING also counts as saving, since an expand may end in a save.
   */
  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A file save in progress is left to finish; only a load or a non-SAVING state is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.fileStore != null) && ((this.fileStore.isPending()) || (this.fileStore.isRunning())))
      this.fileStore.state = Playlist.PlaylistFile.State.CANCELLED;
    if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    int i = 0;
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str3 = paramIntent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms, one day, when the caller passes no max age.
        long l = paramIntent.getLongExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str3 != null) && (!"".equals(str3)))
        {
          Playlist localPlaylist = loadPlaylist(str3, l);
          // Any of the three cancel flags turns the result into CANCELLED_LOADING, even if a
          // playlist was read.
          if ((!this.cancelled) && ((this.fileStore == null) || (!this.fileStore.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist != null)
            {
              if (localPlaylist != null)
              {
                Intent localIntent1 = new Intent();
                localIntent1.setAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_LOADED");
                localIntent1.addCategory("android.intent.category.DEFAULT");
                // Set before broadcasting so receivers reading getCurrentPlaylist see the new
                // playlist.
                currentPlaylist = localPlaylist;
                localIntent1.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", str3);
                sendBroadcast(localIntent1);
              }
            }
            else
            {
              Intent localIntent2 = new Intent();
              localIntent2.setAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              localIntent2.addCategory("android.intent.category.DEFAULT");
              // The status tells receivers why nothing loaded, such as STALE or NOT_FOUND.
              localIntent2.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", this.status.name());
              localIntent2.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", str3);
              sendBroadcast(localIntent2);
            }
          }
          else
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str3, null);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str3, null);
        }
      }
      else if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands the playlist currently loaded; with none, this ends as ERROR_EXPANDING without
        // ids.
        Playlist localPlaylist = currentPlaylist;
        if (localPlaylist != null)
        {
          String str2 = localPlaylist.id;
          // Resource ids default to 0 when the extras are absent.
          int j = paramIntent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int n = paramIntent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
          // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            i = 1;
          Playlist localExpanded;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist.id);
            localExpanded = null;
          }
          else if (localPlaylist != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.title);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(j);
                String[] arrayOfString2 = localResources.getStringArray(k);
                String[] arrayOfString3 = localResources.getStringArray(m);
                String[] arrayOfString4 = localResources.getStringArray(n);
                Playlist.PlaylistExpander localExpander = this.expander;
                localExpander.annotation = localPlaylist.annotation;
                localExpander.image = localPlaylist.image;
                localExpander.creator = localPlaylist.creator;
                localExpander.info = localPlaylist.info;
                localExpanded = localExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).toPlaylist();
              }
              else
              {
                localExpanded = null;
              }
            }
            else
            {
              localExpanded = null;
            }
          }
          else
          {
            localExpanded = null;
          }
          // A cancel during expand wins over any result and reports CANCELLED_EXPANDING.
          if (this.status == PlaylistStatus.CANCELLED_EXPANDING)
          {
            // The cancel was already reported above.
          }
          else if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str2);
          }
          else if (localExpanded != null)
          {
            // EXPANDED is set and broadcast before saving, so receivers may see SAVING right
            // after.
            setStatus(PlaylistStatus.EXPANDED);
            if (localExpanded != null)
            {
              Intent localIntent3 = new Intent();
              localIntent3.setAction("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent3.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localExpanded;
              localIntent3.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
              sendBroadcast(localIntent3);
            }
            if (i != 0)
              savePlaylist(localExpanded, str4);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str2);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        String str5 = paramIntent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
        // A null current playlist ends as ERROR_SAVING.
        savePlaylist(currentPlaylist, str5);
      }
      else if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.CANCEL".equals(str1))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so CANCEL can stop work already running
   * in onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.mivorio.dev640835.app634405.Audio190687.PlaylistManager.action.CANCEL".equals(str))
      {
        this.cancelled = true;
        if (this.fileStore != null)
          this.fileStore.state = Playlist.PlaylistFile.State.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    // CANCEL still goes to the queue, where onHandleIntent does nothing with it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
