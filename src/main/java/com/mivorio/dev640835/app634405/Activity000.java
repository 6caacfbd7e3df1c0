/*
 * Builds the launcher list from one title array and, on a tap, opens the class named at the same
 * position in a parallel sections array. The section opens only when the interstitial helper runs
 * the runnable it was given.
 */
package com.mivorio.dev640835.app634405;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/** The launcher: lists every section under its title and opens the one tapped. */
public class Activity000 extends ActionBarListDashboardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.activity_000_title);
		setItems(getResources().getTextArray(R.array.activity_000_titles), this);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The titles and sections arrays must match in order and length, or a tap opens the wrong
		// section or throws.
		final String name = getResources().getStringArray(R.array.activity_000_sections)[position];
		AdHelper.interstitial.show(this, new Runnable() {
			@Override
			public void run() {
				open(name);
			}
		});
	}

	/** Starts a screen, or runs a link section's intent. */
	private void open(String name) {
		try {
			Class<?> section = Class.forName(name);
			// Anything that is not an Activity needs a public no-argument constructor and a
			// runIntent(Context) method, and a new instance is made on each tap.
			if (Activity.class.isAssignableFrom(section))
				startActivity(new Intent(this, section));
			else
				section.getMethod("runIntent", Context.class).invoke(section.newInstance(), this);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure, such as a misspelled class name, becomes an unchecked
			// exception on the main thread.
			throw new IllegalStateException("Section " + name + " cannot be opened", e);
		}
	}
}
