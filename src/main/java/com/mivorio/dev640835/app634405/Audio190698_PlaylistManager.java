/*
 * Runs playlist work as a background queue: loading a stored playlist file, expanding the current
 * playlist from string-array resources, and saving it back to a file, with each outcome reported
 * as a broadcast. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can poll progress through the static readStatus helpers. The
 * loaded or expanded playlist is kept in a static field, so a LOAD (or setCurrentPlaylist) must
 * come before EXPAND or SAVE has anything to work on. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, while the queued work keeps running on the worker thread;
 * the volatile fields carry that signal between the two.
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

public class Audio190698_PlaylistManager extends IntentService {

	/* package */ static final String ACTION_LOAD		= "com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.action.LOAD";
	/* package */ static final String ACTION_EXPAND	= "com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.action.EXPAND";
	/* package */ static final String ACTION_SAVE		= "com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.action.SAVE";
	/* package */ static final String ACTION_CANCEL		= "com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.action.CANCEL";

	/* package */ static final String BROADCAST_PREFIX				= "com.mivorio.dev640835.app634405.Audio190698.PlaylistManager.broadcast.";
	/* package */ static final String BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/* package */ static final String BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/* package */ static final String BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/* package */ static final String BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/* package */ static final String BROADCAST_ERROR				= BROADCAST_PREFIX + "ERROR";

	/* package */ static final String EXTRA_FILENAME 				= "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME";
	/* package */ static final String EXTRA_MAX_AGE_MILLISECS 		= "com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/* package */ static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/* package */ static final String EXTRA_PLAYLIST_ID				= "com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID";
	/* package */ static final String EXTRA_FILES_RES_ID			= "com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID";
	/* package */ static final String EXTRA_TITLES_RES_ID			= "com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID";
	/* package */ static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/* package */ static final String EXTRA_TRACK_TYPES_RES_ID		= "com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/* package */ static final String EXTRA_STATUS					= "com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS";
	
	/**
	 * Name of the private preferences file that holds the status, shared by the instance writer
	 * updateStatus and the static reader readStatus.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES_FILENAME = "com.mivorio.dev640835.app634405.Audio190698.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	
	/**
	 * Shared by every service instance and by callers; holds the last successfully loaded or
	 * expanded playlist and stays set after the service stops.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL in onStartCommand and never reset, so any LOAD or EXPAND still queued
	 * in the same service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	private volatile Playlist.PlaylistFile playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Static convenience method.
	 * @return The currentPlaylist 
	 */
	/* package */ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Static convenience method.
	 * @param value The value to set currentPlaylist to.
	 */
	/* package */ static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Static convenience method.
	 * Reads the status from the shared preferences. 
	 */
	/* package */ static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			if(sharedPreferences.contains(PREFERENCE_KEY_STATUS)) {
				// The stored string must be a PlaylistStatus name, as written by updateStatus;
				// valueOf throws for any other text.
				result = PlaylistStatus.valueOf(sharedPreferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Static convenience method.
	 * @param contextWrapper
	 * @return status == PlaylistStatus.EXPANDING
	 */
	/* package */ static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		result = readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * Static convenience method.
	 * @return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	 */
	/* package */ static boolean isLoading(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper); 
		// EXPANDING counts as loading here and as saving in isSaving, so during an expand both
		// report true.
		result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * Static convenience method.
	 * @return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	 */
	/* package */ static boolean isSaving(ContextWrapper contextWrapper) {
		boolean result = false;
		PlaylistStatus status = readStatus(contextWrapper); 
		result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return result;
	}

	/**
	 * Returns a playlist only when the read succeeds and the file is young enough; every other
	 * path returns null with status left as LOADING (read cancelled or failed), STALE, NOT_FOUND
	 * or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		// Stored in the field before reading so a CANCEL or onDestroy can mark this read as
		// cancelled while it runs.
		playlistStore = new Playlist.PlaylistFile();
		if(playlistStore != null) {
			try {
				long currentTime = System.currentTimeMillis();
				playlistStore.read(this, fileName);
				if(!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long fileAge = currentTime - playlistStore.lastModified; 
					// A maxAge of zero or less disables the age check. With the default 86,400,000
					// ms and a file modified 25 hours ago, fileAge is 90,000,000, which exceeds
					// maxAge, so the result is STALE; a modification time later than now gives a
					// negative age and is also STALE.
					if(maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						result = playlistStore.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// Starts as true so every early exit (null playlist, null or empty name, write failure)
		// falls through to ERROR_SAVING and an error broadcast.
		boolean error = true;
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			updateStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if(playlistStore != null) {
				try {
					playlistStore.write(this, fileName);
					error = false;
					updateStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio190698_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(Audio190698_PlaylistManager.EXTRA_FILENAME, fileName);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}		
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns already sees the
	 * new value.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(PREFERENCE_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String expandedPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio190698_PlaylistManager.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status as it stands now, which is why each caller sets the failure status
		// before calling this.
		broadcastIntent.putExtra(Audio190698_PlaylistManager.EXTRA_STATUS, status.name());
		if(fileName != null)
			broadcastIntent.putExtra(Audio190698_PlaylistManager.EXTRA_FILENAME, fileName);
		if(expandedPlaylistId != null)
			broadcastIntent.putExtra(Audio190698_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylistId);
		sendBroadcast(broadcastIntent);
	}
	
	public Audio190698_PlaylistManager() {
		// The name is passed to IntentService for its worker thread, which handles queued intents
		// one at a time.
		super("Audio190698_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL can reach a read or expand
		// already running on the worker thread; super still queues the intent, and onHandleIntent
		// ignores CANCEL.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(this.playlistStore != null)
					this.playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
				if(this.playlistExpander != null)
					this.playlistExpander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A store that is writing is left alone so a save in progress is not cancelled when the
		// service is destroyed.
		if(this.status != PlaylistStatus.SAVING) {
			if(this.playlistStore != null) {
				if(this.playlistStore.isPending() || this.playlistStore.isRunning())
					this.playlistStore.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if(this.playlistExpander != null) {
			if(this.playlistExpander.isRunning() || this.playlistExpander.isPending())
				this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms, which
				// fits in an int before widening to long.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				Playlist playlist = null;
				if(filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation takes priority over the load result, so even a loaded playlist
					// is discarded and reported as CANCELLED_LOADING.
					if(cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);					
						broadcastError(filename, null);
						return;
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if(playlist != null) {
					if(playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio190698_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast so receivers can fetch
						// it through getCurrentPlaylist.
						Audio190698_PlaylistManager.setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(Audio190698_PlaylistManager.EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio190698_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
					// ERROR_LOADING, or LOADING when the read ended cancelled or failed without
					// throwing.
					broadcastIntent.putExtra(Audio190698_PlaylistManager.EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(Audio190698_PlaylistManager.EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio190698_PlaylistManager.getCurrentPlaylist();
				Playlist expandedList = null;
				if(playlist != null) {
					// All four resource ids are required; a missing extra defaults to 0, and
					// getStringArray throws Resources.NotFoundException for an id that names no
					// array.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off here; a null filename passes this check
					// and is then rejected inside savePlaylist, which ends in ERROR_SAVING.
					boolean save = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						expandedList = null;
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if(playlist != null) {
						Resources resources = getResources();
						if(resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Metadata is copied from the current playlist so the expanded
								// list keeps the same creator, folder, annotation and info.
								playlistExpander.creator = playlist.creator;
								playlistExpander.folder = playlist.folder;
								playlistExpander.annotation = playlist.annotation;
								playlistExpander.info = playlist.info;
								expandedList = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander wins over any list it built, so a partial result is
					// never published.
					if(playlistExpander != null && playlistExpander.isCancelled()) {						
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, playlist.id);
					} else if(expandedList != null) {
						updateStatus(PlaylistStatus.EXPANDED);					
						if(expandedList != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio190698_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded list replaces the current playlist before the
							// broadcast, so receivers reading it get the new list.
							Audio190698_PlaylistManager.setCurrentPlaylist(expandedList);
							broadcastIntent.putExtra(Audio190698_PlaylistManager.EXTRA_PLAYLIST_ID, expandedList.id);
							sendBroadcast(broadcastIntent);
						}
						
						// Saving comes after the EXPANDED broadcast, so listeners see EXPANDED
						// first and then SAVED or an error.
						if(save)
							savePlaylist(expandedList, filename);						
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, playlist.id);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist was loaded, so the error carries neither a file name nor a
					// playlist id.
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; savePlaylist sets SAVING again and turns a
				// null playlist or file name into ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

}
