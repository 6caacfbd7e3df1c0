/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, while onStartCommand handles cancel requests on the main thread as soon as they arrive.
 * Each step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * helpers can query progress from any component. Results go out as broadcasts carrying the
 * filename, playlist id or status name. The static currentPlaylist is the hand-off between steps:
 * a successful load or expand replaces it, and expand and save read it, so an expand or save needs
 * an earlier load or setCurrentPlaylist call.
 */
package com.mivorio.dev640835.app634405;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio190703_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds only the PREFS_STATUS key; setStatus writes it and
	 * readStoredStatus reads it.
	 */
	public static final String PREFS_NAME =
			"com.mivorio.dev640835.app634405.Audio190703.PlaylistManager";
	public static final String PREFS_STATUS = "STATUS";
	
	// Prefix of the actions and broadcasts; the extras use a shorter prefix.
	public static final String BROADCAST_CATEGORY =
			"com.mivorio.dev640835.app634405.Audio190703.PlaylistManager";
	public static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_CATEGORY + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_CATEGORY + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_CATEGORY + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_CATEGORY + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			BROADCAST_CATEGORY + ".broadcast.ERROR";

	public static final String ACTION_LOAD = BROADCAST_CATEGORY + ".action.LOAD";
	public static final String ACTION_EXPAND = BROADCAST_CATEGORY + ".action.EXPAND";
	public static final String ACTION_SAVE = BROADCAST_CATEGORY + ".action.SAVE";
	public static final String ACTION_CANCEL = BROADCAST_CATEGORY + ".action.CANCEL";

	public static final String EXTRA_FILENAME =
			"com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev640835.app634405.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			"com.mivorio.dev640835.app634405.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev640835.app634405.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev640835.app634405.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev640835.app634405.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev640835.app634405.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev640835.app634405.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev640835.app634405.PlaylistManager.extra.PLAYLIST_ID";

	
	/**
	 * Static, so it outlives any one service instance within the process; other classes in the
	 * package reach it through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread in onHandleIntent assigns them, while
	 * onStartCommand and onDestroy read them on the main thread to cancel work in progress.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel intent in onStartCommand; the worker checks it at the start of an
	 * expand and after a load.
	 */
	private volatile boolean cancelled;
	
	public Audio190703_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audio190703_PlaylistManager");
	}

	
	//--------------------------------------------------------------------------
	//
	//	Static methods
	//

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// Goes by the last stored status, not by whether a service is running; the stored value
		// stays as it is until the next setStatus call.
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStoredStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStoredStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStoredStatus(ContextWrapper context) {
		// With no stored key the result is UNKNOWN; stored values come from status.name(), so
		// valueOf maps them back to the same constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings =
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PREFS_STATUS))
			status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	//--------------------------------------------------------------------------
	//
	//	Private utilities
	//

    private void setStatus(PlaylistStatus status) {
		// The field is updated first so that broadcasts built on this thread carry the new name;
		// commit() writes synchronously, so the stored value is already in place before any
		// broadcast that follows.
		this.status = status;
	
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failure kinds apart by EXTRA_STATUS, e.g. CANCELLED_LOADING versus
	 * ERROR_SAVING; a null filename or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        // Every broadcast from this service carries CATEGORY_DEFAULT, so a receiver's IntentFilter
        // must list that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
	        intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
	}


    //--------------------------------------------------------------------------
    //
    //  Service callbacks
    //

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Unless a save is in progress, a running file object is marked CANCELLED; during SAVING
		// the file object is left untouched.
		if (status != PlaylistStatus.SAVING &&
			playlistFile != null &&
			(playlistFile.isRunning() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect even while onHandleIntent is busy with an earlier intent.
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if (playlistFile != null)
	    			playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
	    		if (playlistExpander != null)
	    			playlistExpander.cancel();
	    		// stopSelf() without a start id stops the service even if other intents are still
	    		// queued.
	    		stopSelf();
	        }
		}

		// The intent, a cancel included, is still passed on and queued; a queued cancel reaches
		// the empty branch in onHandleIntent.
		int ret = super.onStartCommand(intent, flags, startId);
		return ret;
	}

    
    //--------------------------------------------------------------------------
    //
    //  Internal methods
    //

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) {
	    		setStatus(PlaylistStatus.LOADING);
	        	final String filename =
	        			intent.getStringExtra(EXTRA_FILENAME);
	        	// Default maximum age is 86400000 ms (24 hours); zero or a negative value turns
	        	// off the age check in loadPlaylist.
	        	final long maxAgeMillisecs =
	        			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	        					86400000L);
	        	if (filename != null && !"".equals(filename)) {
	        		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		        	// Three sources of cancellation are checked: the flag, the file object's state
		        	// and any expander left on this instance; any of them turns the result into
		        	// CANCELLED_LOADING, whatever status loadPlaylist set.
		        	if (!cancelled &&
		        		(playlistFile == null || !playlistFile.isCancelled()) &&
		        		(playlistExpander == null || !playlistExpander.isCancelled())) {
			        	if (playlist != null) {
				        	if (playlist != null) {
						        Intent loadedIntent = new Intent();
						        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // The playlist is published before the broadcast, so a receiver
						        // that calls getCurrentPlaylist sees the new one.
						        currentPlaylist = playlist;
						        loadedIntent.putExtra(EXTRA_FILENAME, filename);
						        sendBroadcast(loadedIntent);
				        	}
			        	}
			        	else {
					        // EXTRA_STATUS gives the reason set by loadPlaylist, e.g. STALE for a
					        // file older than the maximum age or NOT_FOUND; a read that reports
					        // failure without throwing leaves LOADING.
					        Intent loadedIntent = new Intent();
					        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        loadedIntent.putExtra(EXTRA_STATUS, status.name());
					        loadedIntent.putExtra(EXTRA_FILENAME, filename);
					        sendBroadcast(loadedIntent);
			        	}
		        	}
		        	else {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	        	// Expanding works on the current playlist; with none, the result is
	        	// ERROR_EXPANDING and the error broadcast carries neither filename nor id.
	        	Playlist pl = currentPlaylist;
	        	if (pl != null) {
		        	String playlistId = pl.id;
		        	// Each of the four ids must name a string-array resource; with the default 0
		        	// or an unknown id, getStringArray throws Resources.NotFoundException, which
		        	// is not caught here.
		        	int filesResId =
		        			intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId =
		        			intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId =
		        			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId =
		        			intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	Playlist playlist = null;
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// True only when the flag extra is set and filename is not ""; a null filename
		        	// passes this test, and savePlaylist then reports ERROR_SAVING.
		        	boolean saveAfterExpanding = !"".equals(filename) &&
		        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	if (cancelled) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, pl.id);
		        		playlist = null;
		        		return;
		        	}
			        else {
			        	if (pl != null) {
							Resources res = getResources();
							if (res != null) {
								// Stored in the field so that a cancel or onDestroy can stop it
								// mid-expand; id and title go through the constructor, and the
								// other metadata is copied just below.
								playlistExpander = new Playlist.PlaylistExpander(pl.id,
										pl.title);
								if (playlistExpander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(
											descriptionsResId);
									String[] trackTypes = res.getStringArray(
											trackTypesResId);
									playlistExpander.creator = pl.creator;
									playlistExpander.image = pl.image;
									playlistExpander.annotation = pl.annotation;
									playlistExpander.info = pl.info;
									playlist = playlistExpander.expand(
											files, titles, descriptions, trackTypes).build();
								}
							}
			        	}
		        	}
		        	// Cancellation is checked before the null result, so a cancelled expand
		        	// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
		        	if (playlistExpander != null && playlistExpander.isCancelled()) {
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
		        	else if (playlist == null) {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
		        	else {
		        		// After EXPANDED is broadcast, an optional save moves the stored status on
		        		// to SAVED or ERROR_SAVING.
		        		setStatus(PlaylistStatus.EXPANDED);
			        	if (playlist != null) {
					        Intent expandedIntent = new Intent();
					        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = playlist;
					        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        sendBroadcast(expandedIntent);
		        		}
			        	if (saveAfterExpanding)
			        		savePlaylist(playlist, filename);
		        	}
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
		        // A null current playlist or a missing or empty filename ends in ERROR_SAVING
		        // inside savePlaylist.
		        final Playlist playlist = currentPlaylist;
		        final String filename =
		        		intent.getStringExtra(EXTRA_FILENAME);
		        savePlaylist(playlist, filename);
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	// cancelling is done in onStartCommand
	        }
		}
	}

	
	//--------------------------------------------------------------------------
	//
	//	Private methods
	//

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
		// Kept in a field so that onStartCommand and onDestroy can mark the read CANCELLED while
		// it runs.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Age is measured from before the read; e.g. with a maximum of 86400000 and
				// lastModified 3600000 ms before now, age 3600000 is in range, giving FRESH and a
				// playlist; a negative age, with lastModified after now, gives STALE unless the
				// check is turned off.
				final long now = System.currentTimeMillis();
				playlistFile.read(this, filename);
				// A cancelled or failed read returns null and leaves the status at LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.lastModified;
					if (maxAgeMillisecs <= 0 ||
						(age >= 0 && age <= maxAgeMillisecs)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
			    		setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
	    		setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Only the success path returns early; every other path, a thrown IOException included,
		// falls through to ERROR_SAVING and an error broadcast.
		if (playlist != null &&
			filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any file object left from a load, so a later cancel or onDestroy acts on
			// this write.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.write(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
    	        Intent intent = new Intent();
    	        intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	        intent.addCategory(Intent.CATEGORY_DEFAULT);
    	        intent.putExtra(EXTRA_FILENAME, filename);
    	        sendBroadcast(intent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

}
