package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** A service that runs in the background in order to load, expand and save
 * playlists. */
public class Audio190705_PlaylistManager extends IntentService
{
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the IntentService worker thread.
	 */
	private volatile Playlist.PlaylistFile loader=null;
	private volatile Playlist.PlaylistExpander expander=null;
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The current loaded or expanded playlist. */
	private static Playlist currentPlaylist = null;
	/** The default constructor is required, and calls the super
	 * class {@link IntentService} constructor with a name for the 
	 * worker thread. */
	public Audio190705_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio190705_PlaylistManager");
	}

	/** Returns the current loaded or expanded playlist. This method
	 * allows other classes to access the current playlist of this class.
	 * @return The current playlist. */
	static Playlist getCurrentPlaylist() { 
		return currentPlaylist;		
	}
	
	/** Loads a playlist from the given filename.
	 * The maximum age of the file may be set to zero or a negative value to 
	 * indicate that the age does not matter, in which case it will not be 
	 * checked.
	 * @return The loaded playlist, or null if the playlist could not be loaded. */
	private Playlist loadPlaylist(String filename, long maxPeriod) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistFile();
		if (loader!=null) {
			try {
				long timestamp = System.currentTimeMillis();
				this.loader.read(this, filename);
				// If open leaves the loader finished, nothing is read, null is returned, and the
				// status stays as it was. If it leaves the loader failed, the status is ERROR_LOADING.
				if (	(!loader.isCancelled()) && (!loader.hasFailed()) ) {
					long dt = timestamp-loader.lastModified;
					// A positive maxPeriod rejects files that are too old or dated in the future,
					// leaving the playlist null. With the one-day default of 86400000 ms, a file
					// modified 25 hours ago gives dt = 90000000, which is STALE.
					if ( (maxPeriod>0L) && (dt<0L || dt>maxPeriod) ) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/** Reads the status of this manager from its shared preferences file, so
	 * that any component can tell what the manager is doing or has done. */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = 
		contextWrapper.getSharedPreferences(
				"com.mivorio.dev640835.app634405.Audio190705.PlaylistManager", Context.MODE_PRIVATE);
		if ( (sharedPrefs!=null) && (sharedPrefs.contains("STATUS")) ) {
			// The stored text must be the name of an existing PlaylistStatus constant, because
			// valueOf throws for any other name. Renaming a constant breaks statuses already
			// stored.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The field is static, so the playlist outlives each service instance and is shared with other
	 * classes in the process.
	 */
	static void setCurrentPlaylist(Playlist p) { 
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if ( (playlist!=null) && (filename!=null) && (!"".equals(filename)) ) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistFile(playlist);
			if (loader!=null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(intent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// This is reached for a null playlist, a null or empty filename, or a failed write. In
		// every case the error broadcast carries ERROR_SAVING.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.mivorio.dev640835.app634405.Audio190705.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs!=null) {
			SharedPreferences.Editor editr = sharedPrefs.edit();
			if (editr!=null) {
				editr.putString("STATUS", newStatus.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status as soon as this returns.
				editr.commit();
			}
		}
	}	
	
	/** Broadcasts an error intent with the current status */
	private void broadcastError(String filename, String currentPlaylistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read when the intent is built, so callers set the error status
		// before calling this.
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", status.name());
		if (filename!=null) {
			intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
		}
		if (currentPlaylistId!=null) {
			intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", currentPlaylistId);
		}
		this.sendBroadcast(intent);
	}

	/** Checks if the playlist is currently being expanded. 
	 * @return True if the playlist is currently being expanded. */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// This reads the persisted status rather than the instance field, so it works without a
		// reference to the running service.
		return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}
	
	/** Checks if the playlist is currently loading or expanding. 
	 * @return True if the playlist is currently loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.LOADING || 
				status==PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status==PlaylistStatus.SAVING || 
				status==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading and expansions if possible.
		if (status!=PlaylistStatus.SAVING) {
			// Have an active loader, perhaps with a partial read, then cancel:
			if ( (loader!=null) && (loader.isRunning() || loader.isCancelled()) ) {
				// Setting loadMode to CANCELLED marks the loader as cancelled when the service is
				// destroyed.
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (expander!=null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// This service implementation is single-threaded so no need to 
		// synchronize any of the following code in relation to calls to
		// this onHandleIntent(intent) method.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
				// Maximum age of the file, one day by default.
				long lastModifiedMillisec = intent.getLongExtra(
						"com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// Playlist file handling:
				Playlist p;
				if ( (filename==null) || ("".equals(filename)) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// On failure, loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING.
					// PLAYLIST_NOT_LOADED carries that status.
					p = loadPlaylist(filename, lastModifiedMillisec);
					// Loaded, cancelled, or error:
					// Check cancellation or error states after loading
					if ( 	(cancelled) || 
							(loader!=null && loader.isCancelled()) ||
							(expander!=null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p!=null) {
						if (p!=null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Audio190705_PlaylistManager.setCurrentPlaylist(p);
							intent2.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(intent2);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						intent2.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(intent2);
					}
				}
			} else if ("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand the current (loaded) playlist
				setStatus(PlaylistStatus.EXPANDING);
				// This local variable hides the static field of the same name and holds the
				// playlist as it was when expansion began.
				Playlist currentPlaylist = Audio190705_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (currentPlaylist!=null) {
					String currentPlaylistId = currentPlaylist.id;
					// All four ids default to 0. getStringArray throws Resources.NotFoundException
					// for an id that is not an array resource, so callers must supply every one.
					int filesResId = intent.getIntExtra(
							"com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Saving is only requested for a non-empty filename. A null filename passes
					// this check, and savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(
								"com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
					}
					// Check for cancellation before expanding; the expander
					// takes its fields from the current playlist before building:
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist!=null) {
						Resources resources = getResources();
						if (resources!=null) {
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, 
									currentPlaylist.title);
							if (expander!=null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.creator = currentPlaylist.creator;
								expander.image = currentPlaylist.image;
								expander.annotation = currentPlaylist.annotation;
								expander.info = currentPlaylist.info;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist!=null) {
							Intent intent2 = new Intent();
							intent2.setAction("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							Audio190705_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							intent2.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.sendBroadcast(intent2);
						}
						// The save runs after PLAYLIST_EXPANDED has been sent, so the status moves
						// from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio190705_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	/** Handles the cancel action as soon as the intent is delivered, rather
	 * than after the queued load, expand and save actions. Any loader and
	 * expander are cancelled and the service is stopped. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so the cancel flags reach a
		// load or expansion already running on the worker thread.
		if (intent!=null && "com.mivorio.dev640835.app634405.Audio190705.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			if (loader!=null) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander!=null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The super call still queues every intent, CANCEL included. onHandleIntent matches no
		// branch for CANCEL and does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
