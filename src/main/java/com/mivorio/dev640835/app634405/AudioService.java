/*
 * Takes START, PLAY, PAUSE, STOP, NEXT and PREVIOUS intents and drives one MediaPlayer at a time
 * through Stopped, Preparing, Playing and Paused. startTrack builds a player for the playlist's
 * current track and prepares it asynchronously; onPrepared starts it, onCompletion moves to the
 * next track, and any failure goes through fail. Each state change is copied into the playlist's
 * playbackState and broadcast. A receiver also starts a track once a cache download finishes with
 * autoplay.
 */
package com.mivorio.dev640835.app634405;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: each track from its asset, its cached file or the web. Takes
 * its commands as intents and tells its state by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Stopped becomes Preparing in startTrack, then Playing in onPrepared, and Paused only by
	 * PAUSE. Stop, errors and the end of the playlist all lead back to Stopped.
	 */
	public enum PlaybackState {
		Stopped,
		Preparing,
		Playing,
		Paused
	}

	private static final String PREFIX = "com.mivorio.dev640835.app634405.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	/**
	 * Every broadcast adds CATEGORY_DEFAULT, so a receiver's filter must list that category to
	 * match.
	 */
	static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String CACHE_DOWNLOADED = PREFIX + "AudioCache.broadcast.DOWNLOADED";
	private static final String CACHE_ALREADY_IN_CACHE = PREFIX + "AudioCache.broadcast.ALREADY_IN_CACHE";

	/** Where the queue starts when a playlist plays on load. */
	public int queueIndex;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private boolean streaming;
	private String nowPlayingText = "";

	/** Plays a track that was downloaded with autoplay. */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The index is -1 when there is no playlist or the downloaded address is not in it.
			// The autoplay extra defaults to false, so a plain download notice starts nothing.
			int index = (playlist != null) ? playlist.indexOfUrl(intent.getStringExtra(PREFIX + "extra.FROM_URI")) : -1;
			if (intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false) && (index != -1)) {
				playlist.setCurrentIndex(index);
				startTrack();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(CACHE_DOWNLOADED);
		filter.addAction(CACHE_ALREADY_IN_CACHE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// From API 33 the receiver can be registered as not exported, so it hears only this app
		// and the system.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(cacheReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(cacheReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(cacheReceiver);
		release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action changes nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			if (playlist != null)
				playlist.setCurrentIndex(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
			if ((playlist != null) && (getPlaylistItem() == null))
				playlist.advance(Playlist.AdvanceReason.MANUAL);
			// It resumes only when paused on the same track, meaning the same stream type and
			// address. For example, paused on track A with a PLAY for track B calls startTrack for
			// B.
			if ((state == PlaybackState.Paused) && AudioItem.isSameTrack(currentItem, getPlaylistItem())) {
				player.start();
				setState(PlaybackState.Playing);
			} else
				startTrack();
		} else if (ACTION_PAUSE.equals(action)) {
			// A PAUSE while Preparing is ignored, and playback then starts when preparation ends.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			release();
			setState(PlaybackState.Stopped);
		} else if (ACTION_NEXT.equals(action)) {
			// advance and previous return false at the list's bounds, and the current track then
			// keeps playing.
			if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL))
				startTrack();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if ((playlist != null) && playlist.previous())
				startTrack();
		}
		return START_NOT_STICKY;
	}

	private AudioItem getPlaylistItem() {
		return (playlist != null) ? playlist.getCurrentItem() : null;
	}

	/** Plays the playlist's current track from the start. */
	private void startTrack() {
		// The old player is released first, so two players never play at once.
		release();
		currentItem = getPlaylistItem();
		if (currentItem == null) {
			setState(PlaybackState.Stopped);
			return;
		}
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		File cached = AudioCacheMap.cachedFile(currentItem.url);
		try {
			// streaming is true only for a web track with no cached file; a cached copy is played
			// in place of the web address.
			streaming = false;
			if (currentItem.isAsset()) {
				// Asset paths are relative to the playlist folder; folder "music" and url "a.mp3"
				// give "music/a.mp3", and an empty folder uses the url as it stands.
				String path = playlist.folder.isEmpty() ? currentItem.url : playlist.folder + "/" + currentItem.url;
				try (AssetFileDescriptor asset = getAssets().openFd(path)) {
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			} else if (cached.exists()) {
				player.setDataSource(cached.getPath());
			} else {
				streaming = true;
				player.setDataSource(currentItem.url);
			}
			// TRACK_CHANGED goes out before prepareAsync, so listeners learn of the new item
			// before onPrepared can report Playing.
			setNowPlayingText(currentItem.title);
			setState(PlaybackState.Preparing);
			sendBroadcast(new Intent(TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_CURRENT_ITEM, currentItem));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Covers a missing asset, a bad address or a player in the wrong state; the message
			// may be null, which fail turns into empty text.
			fail(e.getMessage());
		}
	}

	/**
	 * Clearing the field makes getDuration, getCurrentPosition and seekTo see no player; a second
	 * call does nothing.
	 */
	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		sendBroadcast(new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, (message != null) ? message : "")));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;
		// The player type is always 0 here, and the current item goes with every state, including
		// Stopped.
		sendBroadcast(new Intent(STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0)
				.putExtra(EXTRA_CURRENT_ITEM, currentItem));
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		sendBroadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// The playlist decides, using the COMPLETED reason, whether there is a next track; when it
		// returns false playback ends and the player is freed.
		if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED))
			startTrack();
		else {
			release();
			setState(PlaybackState.Stopped);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The message is "what/extra", such as "1/-1004". Returning true marks the error handled,
		// so MediaPlayer does not also call onCompletion.
		fail(what + "/" + extra);
		return true;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes the playlist to play; its queue starts over. */
	public void setPlaylist(Playlist playlist) {
		// A new playlist takes the current state but does not stop a player that is already
		// running.
		this.playlist = playlist;
		queueIndex = 0;
		if (playlist != null)
			playlist.playbackState = state;
	}

	/** With true, the playlist's queue plays at once from queueIndex. */
	public void setPlayOnLoad(boolean playOnLoad) {
		// setPlaylist resets queueIndex to 0, so this starts at the first track unless queueIndex
		// was set in between. An index outside the playlist starts nothing.
		if (playOnLoad && (playlist != null) && playlist.isValidIndex(queueIndex)) {
			playlist.setCurrentIndex(queueIndex);
			startTrack();
		}
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the track plays from the web rather than from the app or the cache. */
	public boolean isStreaming() {
		// The flag survives a stop, so the state check hides it once playback has ended.
		return streaming && (state != PlaybackState.Stopped);
	}

	public boolean hasCurrentTrack() {
		return (currentItem != null) && (state != PlaybackState.Stopped);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The track's length in milliseconds, or -1 while it is not known. */
	public int getDuration() {
		// The length is -1 while Preparing, because the player has no duration until it is
		// prepared.
		return ((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))) ? player.getDuration() : -1;
	}

	/** The playback position in milliseconds, or -1 with no track. */
	public int getCurrentPosition() {
		return ((player != null) && (state != PlaybackState.Preparing)) ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int millis) {
		// Seeks are ignored while Preparing or with no player. The broadcast carries the requested
		// position, not the position the player reached.
		if ((player != null) && ((state == PlaybackState.Playing) || (state == PlaybackState.Paused))) {
			player.seekTo(millis);
			sendBroadcast(new Intent(POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_SEEK_POSITION, millis));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// With no playlist the mode is dropped, and getRepeatMode then reports OFF.
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
