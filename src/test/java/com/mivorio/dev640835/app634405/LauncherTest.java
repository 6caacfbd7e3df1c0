/*
 * Drives the launcher activity under Robolectric by clicking list rows found through their section
 * class names, then inspects the intent that the click started. Those intents are used to check
 * the HTML page, its up navigation, web-link interception, and store links for each value of the
 * shared static LinkHelper.store. Tests that change that field depend on resetStore to put back
 * "google" afterwards.
 */
package com.mivorio.dev640835.app634405;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets a launcher that has already
	 * been created, started and resumed.
	 */
	private final Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();

	@After
	public void resetStore() {
		// The field is static, so without this reset an "amazon" or "alternate" value would carry
		// into later tests.
		LinkHelper.store = "google";
	}

	/** Taps the section at index and returns what the launcher started. */
	private Intent open(String section) {
		ListView list = (ListView) launcher.findViewById(R.id.list);
		String[] sections = launcher.getResources().getStringArray(R.array.activity_000_sections);
		// The array holds qualified class names, so the section is looked up as package plus
		// simple name, and a name that is absent gives -1.
		int index = java.util.Arrays.asList(sections).indexOf("com.mivorio.dev640835.app634405." + section);
		shadowOf(list).performItemClick(index);
		// This yields null when the click started nothing, which the no-app store tests rely on.
		return shadowOf(launcher).getNextStartedActivity();
	}

	@Test
	public void listsEverySectionUnderItsTitle() {
		ListView list = (ListView) launcher.findViewById(R.id.list);
		assertEquals("Music", list.getAdapter().getItem(0).toString());
		// The adapter has one row per entry in the sections array.
		assertEquals(launcher.getResources().getStringArray(R.array.activity_000_sections).length, list.getAdapter().getCount());
		assertEquals("Mivorio", launcher.getTitle().toString());
	}

	@Test
	public void opensHtmlPageWithItsContent() {
		Intent intent = open("Html59070");
		// The intent from the click is passed along so the page is built as if it had been
		// launched from the list.
		Html59070 page = Robolectric.buildActivity(Html59070.class, intent).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.webView1);
		assertEquals("file:///android_asset/Html59070/index.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals("About", page.getTitle().toString());
	}

	@Test
	public void htmlPageGoesUpToTheLauncher() {
		Html59070 page = Robolectric.buildActivity(Html59070.class).setup().get();
		// android.R.id.home stands for the action bar's up button, and the page is expected to
		// start the launcher and finish itself.
		page.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		Intent up = shadowOf(page).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void htmlPageOpensStoreWebLinksInTheStore() {
		Html59070 page = Robolectric.buildActivity(Html59070.class).setup().get();
		WebView webView = (WebView) page.findViewById(R.id.webView1);
		String link = "https://play.google.com/store/apps/details?id=com.example";
		// Returning true means the WebView does not load the link itself; instead the page starts
		// a market: URI that keeps the id query.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
		assertEquals("market://details?id=com.example", shadowOf(page).getNextStartedActivity().getDataString());
	}

	@Test
	public void storeLinksOpenPlayByDefault() {
		// According to the expected URIs, Market115720 opens the developer page and Market131812
		// opens this app's details page.
		assertEquals("market://developer?id=Mivorio", open("Market115720").getDataString());
		assertEquals("market://details?id=com.mivorio.dev640835.app634405", open("Market131812").getDataString());
	}

	@Test
	public void storeLinksFollowTheStoreSetting() {
		LinkHelper.store = "amazon";
		// The same row gives a different URI for each store setting.
		assertEquals("amzn://apps/android?p=com.mivorio.dev640835.app634405", open("Market131812").getDataString());
		LinkHelper.store = "alternate";
		assertEquals("https://store.example.com/apps/com.mivorio.dev640835.app634405", open("Market131812").getDataString());
	}

	@Test
	public void storeLinksWithoutAnAppOpenNothingOutsidePlay() {
		LinkHelper.store = "amazon";
		// A developer link has no app id to carry into Amazon, so nothing starts and the
		// unable_to_open_market_link toast is shown.
		assertNull(open("Market115720"));
		assertEquals(launcher.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
		LinkHelper.store = "alternate";
		assertNull(open("Market115720"));
	}
}
