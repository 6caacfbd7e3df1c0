/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static playlist shared with the rest of the process. Each step records
 * its progress through setStatus, which copies the status into private shared preferences so
 * getStatus and the is... helpers can read it from any context. The outcome is then announced by
 * broadcast: loaded, not loaded, expanded, saved, or an error carrying the status name. A CANCEL
 * intent is acted on in onStartCommand on the main thread. It flags the service and the active
 * file or expander so the running request can notice and report a cancelled status.
 */
package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio190700_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance of the service and by callers through the static accessors. It
	 * keeps the last loaded or expanded playlist for as long as the process lives, and SAVE
	 * requests write whatever it holds.
	 */
	private static Playlist				currentPlaylist		= null;
	/**
	 * Last status this instance set. The broadcasts read it, so setStatus must run before any
	 * broadcast that reports it.
	 */
	private volatile PlaylistStatus		status				= PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
	 * Nothing resets it, so it stays set for the rest of this instance.
	 */
	private volatile boolean			cancelled;
	/**
	 * File helper of the current load or save, kept so that a cancel and onDestroy can mark it
	 * CANCELLED while it runs.
	 */
	private volatile Playlist.PlaylistFile			storage;
	/**
	 * Expander of the current EXPAND request, kept so that a cancel and onDestroy can stop it
	 * mid-expansion.
	 */
	private volatile Playlist.PlaylistExpander		expander;

	public Audio190700_PlaylistManager()
	{
		super("Audio190700_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static boolean isLoadingOrExpanding(ContextWrapper ctx) { PlaylistStatus s = getStatus(ctx); return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING; }
	static boolean isExpanding(ContextWrapper ctx) { return getStatus(ctx) == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper ctx) { PlaylistStatus s = getStatus(ctx); return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING; }
		
	/**
	 * Reads the status persisted by setStatus, so it works without a running service, and gives
	 * UNKNOWN when nothing has been stored yet. The stored text is always an enum name written by
	 * setStatus, which valueOf needs in order to match.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// IntentService runs intents one by one on its worker thread, so a queued CANCEL would
		// only run after the current request finishes; it is acted on here instead, at once.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
	    // The superclass still queues the CANCEL intent, and onHandleIntent then does nothing with
	    // it.
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while a running or pending load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isRunning() || storage.isPending()) {
				storage.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the caller gives no max age.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist read before the
					// cancel took effect is not published.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (p == null) {
						Intent ntfyIntent = new Intent();
						ntfyIntent.setAction("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						ntfyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						ntfyIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", status.name());
						ntfyIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(ntfyIntent);
					}
					else {
						p = handleLoadedPlaylist(p, filename);
					}
				}
			}
			else if ("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getCurrentPlaylist();
				String cachedPlaylistId = null;
				if (p != null) {
					cachedPlaylistId = p.id;
					// Each id must name a string-array resource; 0 is what an absent extra yields.
					int filesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFilename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
					// Saves only when asked and the filename is not empty. A missing filename
					// still passes here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					p = expandPlaylist(p, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					
					// Checked first, so a cancelled expansion is reported as cancelled even if it
					// produced a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, cachedPlaylistId);
					}
					else if (p != null) {
						p = handleExpandedPlaylist(p, saveFilename, saveAfterExpanding);
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, cachedPlaylistId);
					}
				}
				else {
					// No playlist is loaded, so the error carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, cachedPlaylistId);
				}				
			}
			else if ("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
				// Saves the shared playlist. With none loaded or no filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the stored playlist only when the read succeeds and the file is fresh enough. Every
	 * other outcome returns null and leaves its reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		storage = new Playlist.PlaylistFile();
		Playlist p = null;
		if (storage != null) {
			try {
				// Taken before reading, so the read's own duration is not added to the age.
				final long now = System.currentTimeMillis();
				storage.read(this, filename);
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Example: with the one-day default of 86,400,000 ms, a file written 25 hours
					// ago has an age of 90,000,000 and is STALE. A modification time in the future
					// gives a negative age and is also STALE.
					final long ageMillis = now - storage.lastModified;
					// a non-positive max age accepts any cached playlist
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						p = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Makes the playlist the shared one before broadcasting, so receivers of PLAYLIST_LOADED can
	 * fetch it through getCurrentPlaylist. The status stays FRESH.
	 */
	private Playlist handleLoadedPlaylist(Playlist p, String filename)
	{
		if (p != null) {
			Intent ntfyIntent = new Intent();
			ntfyIntent.setAction("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_LOADED");
			ntfyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio190700_PlaylistManager.setCurrentPlaylist(p);
			
			ntfyIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(ntfyIntent);
		}
		
		return p;
	}

	/**
	 * Builds a new playlist from four string-array resources and copies creator, info, annotation
	 * and image over from the current one. It returns null when cancelled beforehand or when no
	 * resources are available.
	 */
	private Playlist expandPlaylist(Playlist p, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		String[] files;
		String[] titles;
		String[] descriptions;
		String[] trackTypes;

		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, p.id);
			return null;
		}

		Resources res = getResources();
		if (res == null) {
			return null;
		}
		
		// Stored in the field before expanding, so a cancel or onDestroy can reach it while expand
		// runs.
		expander = new Playlist.PlaylistExpander(p.id, p.title);
		if (expander != null) {
			files = res.getStringArray(filesResId);
			titles = res.getStringArray(titlesResId);
			descriptions = res.getStringArray(descriptionsResId);
			trackTypes = res.getStringArray(trackTypesResId);
			expander.creator = p.creator;
			expander.info = p.info;
			expander.annotation = p.annotation;
			expander.image = p.image;
			p = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
			return p;
		}

		return null;
	}
	
	/**
	 * Sets the status to EXPANDED and makes the result the shared playlist before the broadcast. A
	 * requested save then moves the status on through SAVING to SAVED or ERROR_SAVING.
	 */
	private Playlist handleExpandedPlaylist(Playlist p, String filename, boolean saveAfterExpanding)
	{
		if (p != null) {
			setStatus(PlaylistStatus.EXPANDED);
		}
		
		if (p != null) {
			Intent ntfyIntent = new Intent();
			ntfyIntent.setAction("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			ntfyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio190700_PlaylistManager.setCurrentPlaylist(p);
			ntfyIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", p.id);
			sendBroadcast(ntfyIntent);
		}

		if (saveAfterExpanding) {
			savePlaylist(p, filename);
		}
		
		return p;
	}
	private void savePlaylist(Playlist p, String filename)
	{
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the storage field so a cancel targets this write; onDestroy leaves it alone
			// while the status is SAVING.
			storage = new Playlist.PlaylistFile(p);
			if (storage != null) {
				try {
					storage.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent ntfyIntent = new Intent();
					ntfyIntent.setAction("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.PLAYLIST_SAVED");
					ntfyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					ntfyIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(ntfyIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Reports the current status field by name, adding the filename or playlist id only when one
	 * is given.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent ntfyIntent = new Intent();
		ntfyIntent.setAction("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager.broadcast.ERROR");
		ntfyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		ntfyIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			ntfyIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			ntfyIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(ntfyIntent);
	}
	
	/**
	 * commit writes synchronously, so getStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.Audio190700.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

}
