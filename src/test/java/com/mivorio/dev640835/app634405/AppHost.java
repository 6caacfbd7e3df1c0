package com.mivorio.dev640835.app634405;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part under Robolectric. It starts the app at its launcher and prints
 * what the launcher shows; given -Dsection=NAME, it taps that section and prints what opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

	@Test
	public void start() throws Exception {
		Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
		show(launcher);
		String section = System.getProperty("section", "");
		if (section.isEmpty())
			return;
		String[] sections = launcher.getResources().getStringArray(R.array.activity_000_sections);
		int index = Arrays.asList(sections).indexOf(getClass().getPackage().getName() + "." + section);
		if (index < 0)
			throw new IllegalArgumentException("No section " + section);
		ListView list = (ListView) launcher.findViewById(R.id.list);
		shadowOf(list).performItemClick(index);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		if (started == null)
			System.out.println("Nothing opened");
		else if (started.getComponent() == null)
			System.out.println("Opened " + started.getData());
		else
			show(Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get());
	}

	private static void show(Activity activity) throws Exception {
		System.out.println("== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
		show(activity, activity.getWindow().getDecorView(), "  ");
	}

	private static void show(Activity activity, View view, String indent) throws Exception {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView) {
			String url = shadowOf((WebView) view).getLastLoadedUrl();
			System.out.println(indent + "[page " + url + "]");
			String asset = "file:///android_asset/";
			if ((url != null) && url.startsWith(asset)) {
				try (InputStream in = activity.getAssets().open(url.substring(asset.length()))) {
					String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
					System.out.println(indent + text.replaceAll("(?s)<head>.*</head>", "").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
				}
			}
		} else if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
			System.out.println(indent + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				show(activity, group.getChildAt(i), indent);
		}
	}
}
