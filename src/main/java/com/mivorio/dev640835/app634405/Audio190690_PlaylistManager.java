package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 * <p/>
 * IntentService that loads, expands and saves playlists. The outcome of each
 * request is stored as a status in the shared preferences and reported
 * through broadcast intents.
 */
public class Audio190690_PlaylistManager extends IntentService {
	
    // *********************************************************************
	// ****************            SAVED STATE             *****************
	// *********************************************************************

    private static Playlist currentPlaylist;
    
    // *********************************************************************
	// *****************     PRIVATE MEMBER VARIABLES     ******************
	// *********************************************************************

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and set or read these
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    
    // *********************************************************************
	// ***************     PLAYLISTMANAGER CONSTRUCTORS     ****************
	// *********************************************************************

    public Audio190690_PlaylistManager() {
        // IntentService uses this name for its worker thread, which runs onHandleIntent one
        // request at a time.
        super("Audio190690_PlaylistManager");
    }
	
	// *********************************************************************
	// *************     PUBLIC AND INTERNAL MUTATORS      *****************
	// *********************************************************************

    /**
     * @return The currently loaded {@link Playlist}.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives this service instance and is shared with any code in
        // the same process.
        return currentPlaylist;
    }
    
    /**
     * The last status stored in the shared preferences, or PlaylistStatus.UNKNOWN if none was stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences data = context.getSharedPreferences("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager", MODE_PRIVATE);
        if (data != null && data.contains("STATUS")) {
			// The stored string must be a PlaylistStatus name; valueOf throws
			// IllegalArgumentException for any other value.
			status = PlaylistStatus.valueOf(data.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
        return status;
    }
    
    /**
     * Replaces the currently loaded playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	// *********************************************************************
	// ********************     LOADING AND SAVING      ********************
    // *********************************************************************

    /**
     * Loads the playlist from disk, returns the created Playlist or null if it could not be loaded.
     * @param filename The filename to load the playlist from.
     * @param maxAge The maximum age of a playlist file to be accepted, or 0 or less to accept any age.
     * @return The created Playlist or null. The status tells whether the file was fresh, stale,
     * not found or could not be loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Kept in the field so a CANCEL request or onDestroy can mark this load as cancelled while
        // it runs.
        loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
        if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				// The status becomes CANCELLED_LOADING or ERROR_LOADING, and null is returned.
				if (loader.isCancelled() || loader.hasFailed()) {
                    // Nothing is returned in this case.
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, age exceeds maxAge and the result is STALE.
                    long age = now - loader.lastModified;
                    // A negative age, from a timestamp later than now, counts as stale unless
                    // maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// The playlist on disk is older than allowed.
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
        return playlist;
	}
	
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
                    // Returning here skips the error report below; every other path reaches it.
                    return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        // If we get here, we didn't save the playlist and need to report an error.
		setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here; broadcastError then leaves out the FILENAME extra.
        broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, so broadcastError and the NOT_LOADED broadcast send this same value
	 * as their STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor data = prefs.edit();
            if (data != null) {
				data.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is in place before any
				// broadcast that follows is sent.
				data.commit();
			}
		}
	}
	
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
		intent.setAction("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
			intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
		}
        if (playlistId != null) {
			intent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        sendBroadcast(intent);
	}
	
	// *********************************************************************
	// **************     PUBLIC STATIC HELPER METHODS      ****************
	// *********************************************************************

    /**
     * @param context The context whose shared preferences hold the status.
     * @return True if we're expanding a playlist, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, so this is true during an expansion even if no save was
        // asked for.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// *********************************************************************
	// ********************     SERVICE HOOKS      *************************
	// *********************************************************************

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
    public void onDestroy() {
        // A running save is not marked cancelled, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	// *********************************************************************
	// ****************     CANCELING THE LOAD REQUEST     *****************
	// *********************************************************************

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed on unchanged.
        if (intent != null) {
			String action = intent.getAction();
            // Handled here on the main thread, so it reaches a request already running on the
            // worker thread; the intent is still passed on and arrives in onHandleIntent, where
            // CANCEL does nothing.
            if ("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing in this class resets this flag, so once set it stays set for this
				// service instance.
				cancelled = true;
                if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
                if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	// *********************************************************************
	// ****************     HANDLING THE REQUESTS     **********************
	// *********************************************************************

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			String action = intent.getAction();
            if ("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Extract the necessary parameters from the intent.
				String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long cacheAge = intent.getLongExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);
                if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, cacheAge);
                    // A cancel from any source is reported as CANCELLED_LOADING, even if a
                    // playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							// Report that we have loaded the playlist from disk.
                            if (playlist != null) {
								Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers find the new playlist
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Report that we could not load the playlist.
							Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Report that loading the playlist was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					}
				} else {
					// The filename was empty (or not set at all), which is an error.
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
            } else if ("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;	// in case it's replaced by a load while we're working;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Find out which string array resources to expand the playlist from.
                    int filesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Save the expanded playlist afterwards only if asked to
                    // and the filename isn't empty.
                    String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
					// A missing filename still passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist newPlaylist = null;
					// Expand the playlist based on the given resources, unless we were cancelled.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// Kept in the field so a CANCEL request or onDestroy can cancel
								// this expansion while it runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.annotation = playlist.annotation;
									expander.info = playlist.info;
									expander.creator = playlist.creator;
                                    expander.image = playlist.image;
                                    Playlist.PlaylistExpander expander2 = expander.expand(files, titles, descriptions, trackTypes);
                                    newPlaylist = expander2.build();
                                }
							}
						}
					}
					// Report that the playlist was expanded, cancelled, or an error.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the playlist that a load may have installed meanwhile.
							currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Save the newly expanded playlist if that was requested.
						if (save) {
							// Saving overwrites the EXPANDED status with SAVING, then SAVED or
							// ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
					}
				} else	{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Extract the necessary parameters from the intent.
                String filename = intent.getStringExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME");
				// A null current playlist gives ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev640835.app634405.Audio190690.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
}
