/*
 * Runs the same checks of playback, playlist loading, track menus, sharing, ringtones and the
 * download cache against each of twelve audio screens. JUnit builds a new instance for each screen
 * and test, and open() gives it a fresh Host, the player and cache services, and the screen, then
 * waits until the manager's three tracks are listed and the cache has loaded. Each test acts on
 * the screen through clicks, menu items or calls to its listeners. It then steps the host with
 * runUntil until the services' threads and the main thread reach the expected state, and checks
 * the views, the services, the broadcasts or the files.
 */
package com.mivorio.dev640835.app634405;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the audio screens, each run over every screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {
	/**
	 * Row 1's address; the cache tests download and look up this address.
	 */
	private static final String CHIME = Playlist.server + "/audio/chime.wav";

	/**
	 * "{0}" names each run after its screen, so a failure shows which screen broke.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] { { "Audio163258" }, { "Audio190687" }, { "Audio190689" }, { "Audio190690" }, { "Audio190697" }, { "Audio190698" }, { "Audio190700" }, { "Audio190702" }, { "Audio190703" }, { "Audio190704" }, { "Audio190705" }, { "Audio190692" } });
	}

	private final String name;
	/**
	 * Names both the manager's SharedPreferences file and the prefix of its broadcast actions.
	 */
	private final String manager;
	private Host host;
	private Activity screen;
	private AudioService player;
	private AudioCacheService cache;

	public AudioScreenTest(String name) {
		this.name = name;
		// For Audio163258 this gives
		// "com.mivorio.dev640835.app634405.Audio163258.PlaylistManager".
		this.manager = "com.mivorio.dev640835.app634405." + name + ".PlaylistManager";
	}

	@Before
	public void open() throws Exception {
		host = new Host();
		player = host.service(AudioService.class);
		cache = host.service(AudioCacheService.class);
		screen = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class)).setup().get();
		// The adapter is null until the screen attaches one, and the cache's LOADED broadcast may
		// come from another thread, so both are polled rather than checked once.
		host.runUntil(() -> (adapter() != null) && (adapter().getItemCount() == 3) && sent("AudioCache.broadcast.LOADED"));
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/**
	 * Matches by suffix, so any action ending in the given text counts; countSent below needs an
	 * exact match.
	 */
	private static boolean sent(String action) {
		List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The managers broadcast from their own threads; the list is synchronized on itself.
		synchronized (intents) {
			for (Intent intent : intents) {
				if (intent.getAction().endsWith(action))
					return true;
			}
		}
		return false;
	}

	private PlaylistStatus managerStatus() {
		// A missing STATUS reads as "UNKNOWN"; valueOf throws IllegalArgumentException for any
		// name that PlaylistStatus lacks.
		return PlaylistStatus.valueOf(screen.getSharedPreferences(manager, Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	/**
	 * The fake item's group picks the action and its ID carries the row index: trackMenu(6, 1)
	 * asks for the info of row 1, Chime.
	 */
	private boolean trackMenu(int group, int index) {
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		return screen.onContextItemSelected(item);
	}

	private void play(int index) throws Exception {
		((PlaylistAdapter.OnTrackClickListener) screen).onTrackClick(index);
		// Compares by identity, so playback must have started on the adapter's own item.
		host.runUntil(() -> player.isPlaying() && (player.getCurrentItem() == adapter().getItemAt(index)));
	}

	private String dialogText(int id) throws Exception {
		// Waits for the latest dialog to show the info layout; a progress dialog without
		// title_text does not satisfy it.
		host.runUntil(() -> (ShadowDialog.getLatestDialog() != null) && ShadowDialog.getLatestDialog().isShowing()
				&& (ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog.findViewById(id);
		// A hidden field reads as "", as if it had no text.
		return (view.getVisibility() == View.VISIBLE) ? ((TextView) view).getText().toString() : "";
	}

	@Test
	public void showsThePlaylistExpandedByItsManager() {
		assertEquals("Tone", adapter().getItemAt(0).title);
		assertEquals("Chime", adapter().getItemAt(1).title);
		assertEquals(CHIME, adapter().getItemAt(1).url);
		assertEquals("Live radio", adapter().getItemAt(2).title);
		// The manager records SAVED once the expanded playlist is stored.
		assertEquals(PlaylistStatus.SAVED, managerStatus());
	}

	@Test
	public void playsPausesAndResumesATrack() throws Exception {
		play(0);
		assertEquals("Tone", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		click(R.id.pause);
		host.runUntil(() -> player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		host.runUntil(() -> player.isPlaying());
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void stopEndsPlaybackAndClearsTheTitle() throws Exception {
		play(0);
		click(R.id.stop);
		// One step hands AudioService the stop command and runs the screen's update.
		host.step(100);
		assertTrue(player.isStopped());
		assertEquals("", text(R.id.track_title));
		// TimeFormatter shows 0 ms as "0:00".
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() throws Exception {
		play(0);
		click(R.id.next);
		host.step(100);
		// The current item changes when the command is handled, before the new track is prepared.
		assertEquals("Chime", player.getCurrentItem().title);
		host.runUntil(() -> player.isPlaying() && "Chime".equals(player.getCurrentItem().title));
		// Chime is a web address, so it streams while it has not been downloaded.
		assertTrue(player.isStreaming());
		assertEquals("Chime", text(R.id.track_title));
		click(R.id.prev);
		host.runUntil(() -> player.isPlaying() && "Tone".equals(player.getCurrentItem().title));
	}

	@Test
	public void seekMovesPlaybackAndTheTime() throws Exception {
		play(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Progress is in milliseconds: 12000 is 12 seconds, shown as "0:12"; the total is
		// Host.DURATION_MILLIS, 30000, shown as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
		host.runUntil(() -> player.getCurrentPosition() >= 12000);
		assertEquals("0:12", text(R.id.time_current));
		assertEquals("0:30", text(R.id.time_total));
	}

	@Test
	public void shuffleAndRepeatComeFromTheMenu() throws Exception {
		play(0);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
	}

	@Test
	public void repeatOnePlaysAFinishedTrackAgain() throws Exception {
		// The repeat mode is set before playback so that it applies when the first track ends.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
		play(0);
		AudioItem first = player.getCurrentItem();
		// First waits until the track is in its last second (from 29000 ms), then until it is
		// playing again from under 1000 ms; the same item means the track restarted.
		host.runUntil(() -> player.getCurrentPosition() >= Host.DURATION_MILLIS - 1000);
		host.runUntil(() -> player.isPlaying() && (player.getCurrentPosition() < 1000));
		assertEquals(first, player.getCurrentItem());
	}

	@Test
	public void goToCurrentTrackSaysNoneIsPlaying() {
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		// No track has been played, so the screen can only report that none is current.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsThePlaylistAgainAndTheNextStartLoadsIt() throws Exception {
		// Counts the expand broadcasts sent so far, so only one caused by the refresh passes the
		// wait below.
		int expanded = countSent(manager + ".broadcast.PLAYLIST_EXPANDED");
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		host.runUntil(() -> (countSent(manager + ".broadcast.PLAYLIST_EXPANDED") > expanded) && (managerStatus() == PlaylistStatus.SAVED));
		// A second instance of the same screen has to find the saved playlist and load it.
		Activity next = Robolectric.buildActivity(screen.getClass()).setup().get();
		host.runUntil(() -> sent(manager + ".broadcast.PLAYLIST_LOADED"));
		RecyclerView list = (RecyclerView) next.findViewById(R.id.recycler);
		host.runUntil(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() == 3));
	}

	/**
	 * Counts exact matches only, unlike sent().
	 */
	private static int countSent(String action) {
		int count = 0;
		List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		synchronized (intents) {
			for (Intent intent : intents) {
				if (intent.getAction().equals(action))
					count++;
			}
		}
		return count;
	}

	@Test
	public void cancelledManagerReportsItsNextLoadAndExpandAsCancelled() throws Exception {
		// The manager service class is the screen's class name plus "_PlaylistManager", built here
		// directly and handed commands with start IDs 1 to 3, without going through Host.
		Service service = Robolectric.buildService(Class.forName(screen.getClass().getName() + "_PlaylistManager").asSubclass(Service.class)).create().get();
		// Cancelling first makes the load that follows end as cancelled.
		service.onStartCommand(new Intent(manager + ".action.CANCEL"), 0, 1);
		service.onStartCommand(new Intent(manager + ".action.LOAD").putExtra("com.mivorio.dev640835.app634405.PlaylistManager.extra.FILENAME", name + "_playlist.json"), 0, 2);
		host.runUntil(() -> managerStatus() == PlaylistStatus.CANCELLED_LOADING);
		host.runUntil(() -> sent(manager + ".broadcast.ERROR"));
		// The error count after the load is the baseline; the expand must add exactly one.
		int errors = countSent(manager + ".broadcast.ERROR");
		service.onStartCommand(new Intent(manager + ".action.EXPAND"), 0, 3);
		host.runUntil(() -> countSent(manager + ".broadcast.ERROR") > errors);
		// Extra real time lets any further error broadcast arrive, so the count below would catch
		// a second one.
		host.settle(300);
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, managerStatus());
		assertEquals(errors + 1, countSent(manager + ".broadcast.ERROR"));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTitle() throws Exception {
		// Group 6 opens the track info for the row whose index is the item ID.
		trackMenu(6, 0);
		assertEquals("Tone", dialogText(R.id.title_text));
		// A local asset has no stream status, so that field is hidden or empty.
		assertEquals("", dialogText(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfAWebTrackShowsItsTitle() throws Exception {
		trackMenu(6, 1);
		assertEquals("Chime", dialogText(R.id.title_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsTheStreamsStatus() throws Exception {
		trackMenu(6, 2);
		// Only the end of the title is checked.
		assertTrue(dialogText(R.id.title_text).endsWith("Mivorio Live"));
		String status = dialogText(R.id.shoutcast_text);
		// The status text is the failure message, so a mismatch shows what the screen printed.
		assertTrue(status, status.startsWith("On the air"));
		assertTrue(status, status.contains("Bitrate: 64 kbit/s"));
	}

	/**
	 * The progress dialog (3) goes or a toast tells of the failure; a screen that shows the info
	 * dialog (2) anyway shows the track.
	 */
	@Test
	public void trackInfoOfAMissingAssetEndsTheLookup() throws Exception {
		// Points the first row at an asset that does not exist, so reading its info fails.
		adapter().getItemAt(0).url = "missing.wav";
		trackMenu(6, 0);
		// Waits until progress dialog 3 is gone or a toast has been shown.
		host.runUntil(() -> (shadowOf(screen).getDialogById(3) == null) || (ShadowToast.getLatestToast() != null));
		if (shadowOf(screen).getDialogById(2) != null)
			assertEquals("Tone", dialogText(R.id.title_text));
	}

	@Test
	public void shareSendsTheTrackAndItsAddress() {
		// Group 4 shares the track in row 1.
		trackMenu(4, 1);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Chime " + CHIME, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void setsATrackAsTheRingtone() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The command is queued; runUntil lets Host hand it to SetRingtoneService.
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, adapter().getItemAt(0))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, name)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
		host.runUntil(() -> sent(SetRingtoneService.RINGTONE_SET));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// The first insert into the content resolver is the ringtone's MediaStore row.
		ContentValues added = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Tone", added.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(added.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
	}

	@Test
	public void downloadedTrackPlaysFromTheCache() throws Exception {
		trackMenu(PlaylistAdapter.GROUP_DOWNLOAD, 1);
		host.runUntil(() -> cache.isCached(CHIME));
		assertTrue(AudioCacheMap.cachedFile(CHIME).exists());
		play(1);
		// A downloaded track plays from its file, not from the web.
		assertFalse(player.isStreaming());
	}

	@Test
	public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
		trackMenu(PlaylistAdapter.GROUP_DOWNLOAD_AND_PLAY, 1);
		host.runUntil(() -> player.isPlaying());
		assertEquals(CHIME, player.getCurrentItem().url);
		assertFalse(player.isStreaming());
	}

	@Test
	public void cancelledDownloadLeavesNoFile() throws Exception {
		trackMenu(PlaylistAdapter.GROUP_DOWNLOAD, 1);
		// Waits until the download is running, so the cancel stops a transfer in progress.
		host.runUntil(() -> cache.getItemStatus(CHIME) == CacheItem.CacheState.DOWNLOADING);
		trackMenu(PlaylistAdapter.GROUP_CANCEL_DOWNLOAD, 1);
		// The temporary download file must be gone too, not only the final file.
		host.runUntil(() -> (cache.getItemStatus(CHIME) == CacheItem.CacheState.CANCELLED)
				&& !HttpDownloads.tempFile(AudioCacheMap.cachedFile(CHIME)).exists());
		assertFalse(AudioCacheMap.cachedFile(CHIME).exists());
	}

	@Test
	public void deletingTheDownloadEmptiesTheCache() throws Exception {
		trackMenu(PlaylistAdapter.GROUP_DOWNLOAD, 1);
		host.runUntil(() -> cache.isCached(CHIME));
		trackMenu(PlaylistAdapter.GROUP_DELETE_CACHED_FILE, 1);
		host.runUntil(() -> !cache.isCached(CHIME));
		assertFalse(AudioCacheMap.cachedFile(CHIME).exists());
	}
}
