/*
 * Drives the app from a JUnit test as a person would and prints what each screen shows. The test
 * opens the launcher, can open one section, and runs the listed actions on it; the shared Host
 * hands services their commands and lets time pass between steps. The show methods turn the
 * window's view tree, any dialog, toast, started intent, cache entry and the player's state into
 * printed lines. The host and player fields are set at the start of the test and used by act and
 * show.
 */
package com.mivorio.dev640835.app634405;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part under Robolectric. It starts the app at its launcher and prints
 * what the launcher shows; given -Dsection=NAME, it taps that section and prints what opens; given
 * -Dactions=A,B,..., it does each action on the opened screen and prints the screen after it:
 * click:ID, menu:ID, track:N (tap row N), trackmenu:N:TITLE (the item of row N's menu),
 * seek:SECONDS, wait:SECONDS (the services work and the screen's time passes).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class AppHost {
	/**
	 * Set at the start of the test; act uses it for waits, and show uses it to reach the cache
	 * service.
	 */
	private Host host;
	/**
	 * The player instance that Host created, so show reports the state of the same service that
	 * the screens bind to.
	 */
	private AudioService player;

	@Test
	public void start() throws Exception {
		host = new Host();
		player = host.service(AudioService.class);
		// setup() runs the activity through create, start and resume, so its views exist before
		// they are printed.
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		show(launcher);
		// With no section property, only the launcher is printed.
		String section = System.getProperty("section", "");
		if (section.isEmpty())
			return;
		String[] sections = launcher.getResources().getStringArray(R.array.activity_000_sections);
		// The array holds full class names, so the section name is prefixed with this package:
		// section=Audio163258 matches "com.mivorio.dev640835.app634405.Audio163258". indexOf gives
		// -1 when nothing matches.
		int index = Arrays.asList(sections).indexOf(getClass().getPackage().getName() + "." + section);
		if (index < 0)
			throw new IllegalArgumentException("No section " + section);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		shadowOf(list).performItemClick(index);
		// Robolectric records the started intent instead of opening a screen; the test builds that
		// screen itself below.
		Intent started = shadowOf(launcher).getNextStartedActivity();
		// An intent with no component, such as one that only views an address, is printed by its
		// data and nothing more runs.
		if ((started == null) || (started.getComponent() == null)) {
			System.out.println((started == null) ? "Nothing opened" : "Opened " + started.getData());
			return;
		}
		// The started intent is passed in, so the screen sees the same action and extras.
		Activity screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
		// Gives the services' threads real time to load the playlist before the first print.
		host.settle(1500);
		show(screen);
		// An unset property splits into one empty string, which is skipped.
		for (String action : System.getProperty("actions", "").split(",")) {
			if (action.isEmpty())
				continue;
			System.out.println("> " + action);
			// The limit of 3 keeps colons in a menu title: "trackmenu:2:Set as: Alarm" gives
			// "trackmenu", "2" and "Set as: Alarm".
			act(screen, action.split(":", 3));
			host.settle(500);
			show(screen);
		}
	}

	/**
	 * A missing part, such as "click" with no ID, throws ArrayIndexOutOfBoundsException; an
	 * unknown action name throws IllegalArgumentException.
	 */
	private void act(Activity screen, String[] action) throws Exception {
		switch (action[0]) {
			case "click":
				screen.findViewById(id(screen, action[1])).performClick();
				break;
			case "menu":
				// The fake item carries only the ID, with no title or group.
				screen.onOptionsItemSelected(new RoboMenuItem(id(screen, action[1])));
				break;
			case "track":
				row(screen, Integer.parseInt(action[1])).performClick();
				break;
			case "trackmenu":
				// The row's own context-menu listener fills this builder, so the items and titles
				// are the ones a long press would show; the first title that matches, ignoring
				// case, is chosen.
				ContextMenuBuilder menu = new ContextMenuBuilder(screen);
				row(screen, Integer.parseInt(action[1])).createContextMenu(menu);
				for (int i = 0; i < menu.size(); i++) {
					MenuItem item = menu.getItem(i);
					if (item.getTitle().toString().equalsIgnoreCase(action[2])) {
						screen.onContextItemSelected(item);
						return;
					}
				}
				throw new IllegalArgumentException("No item " + action[2]);
			case "seek":
				SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
				// The listener is called as if the user dragged (fromUser is true); progress is in
				// milliseconds, so seek:12 gives 12000.
				shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, Integer.parseInt(action[1]) * 1000, true);
				break;
			case "wait":
				// settle also moves the clock in 10 ms steps while it waits; idleFor then moves
				// the main thread's clock by the full N seconds, so the screen's timers see the
				// time pass.
				host.settle(Integer.parseInt(action[1]) * 1000L);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Integer.parseInt(action[1])));
				break;
			default:
				throw new IllegalArgumentException("No action " + action[0]);
		}
	}

	private static int id(Activity screen, String name) {
		// Resolves a name such as "next" to its R.id value at run time; getIdentifier returns 0
		// when no such ID exists.
		return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
	}

	private static View row(Activity screen, int index) {
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, so N must
		// be a row inside the window.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
	}

	private void show(Activity activity) throws Exception {
		System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
		show(activity, activity.getWindow().getDecorView(), "  ");
		// Only dialogs shown through the activity's own dialog IDs are found this way.
		Integer dialogId = shadowOf(activity).getLastShownDialogId();
		Dialog dialog = (dialogId != null) ? shadowOf(activity).getDialogById(dialogId) : null;
		if ((dialog != null) && dialog.isShowing()) {
			System.out.println("  -- dialog");
			show(activity, dialog.getWindow().getDecorView(), "    ");
		}
		// The latest toast is kept across actions, so a toast is printed again after each later
		// action until a new one replaces it.
		if (ShadowToast.getLatestToast() != null)
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
		// Draining the recorded intents prints each one only once.
		for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity())
			System.out.println("  [started] " + intent.getAction() + " " + ((intent.getDataString() != null) ? intent.getDataString() : intent.getStringExtra(Intent.EXTRA_TEXT)));
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The loop does nothing when the screen has no list or the list has no adapter.
		for (int i = 0; (list != null) && (list.getAdapter() != null) && (i < list.getAdapter().getItemCount()); i++) {
			String url = ((PlaylistAdapter) list.getAdapter()).getItemAt(i).url;
			// Only tracks that the cache holds an entry for are printed.
			if (cache.containsItem(url))
				System.out.println("  [cache] " + url + " " + cache.getItemStatus(url) + (cache.isCached(url) ? ", downloaded" : ""));
		}
		if (player.getCurrentItem() != null)
			System.out.println("  [player] " + player.getPlaybackState() + " " + player.getCurrentItem().title
					+ (player.isStreaming() ? " from the web" : ""));
	}

	/**
	 * Walks the tree depth first; an invisible or gone view hides its whole subtree.
	 */
	private static void show(Activity activity, View view, String indent) throws Exception {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			System.out.println(indent + "[page " + url + "]");
			String asset = "file:///android_asset/";
			if ((url != null) && url.startsWith(asset)) {
				try (InputStream in = activity.getAssets().open(url.substring(asset.length()))) {
					// The "\A" delimiter reads the whole stream as one token; an empty file makes
					// next() throw NoSuchElementException.
					String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					// Drops the head, replaces each tag with a space and collapses whitespace, so
					// only the page's visible text is printed on one line.
					System.out.println(indent + text.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
				}
			}
		} else if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
			// Buttons are TextViews too, so they are printed by their label; an empty TextView
			// prints nothing.
			System.out.println(indent + ((TextView) view).getText());
		} else if ((view instanceof ImageButton) && (view.getContentDescription() != null)) {
			System.out.println(indent + "[" + view.getContentDescription() + "]");
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Children keep the parent's indent, so the output is a flat list in layout order.
			for (int i = 0; i < group.getChildCount(); i++)
				show(activity, group.getChildAt(i), indent);
		}
	}
}
