package com.mivorio.dev640835.app634405;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * The base of every screen: it sets the screen's layout, switches on its toolbar and leads Up to
 * the screen's parent.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Finds the parent screen that Up leads to. */
	public static class ParentChecker {

		/**
		 * True when the toolbar style has an Up button ("material" has one) and one of the
		 * activity's parent classes is in the app.
		 */
		public boolean isReachable(MivorioActivity activity, String style) {
			return "material".equals(style) && (findParent(activity) != null);
		}

		static Class<?> findParent(MivorioActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					try {
						return Class.forName(name);
					} catch (ClassNotFoundException e) {
					}
				}
			}
			return null;
		}
	}

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected String getActivityTypeForAnalytics() { return null; }

	/** The class names of the screens that Up may lead to, the first found being used. */
	public String[] getParentClassNamesArray() { return null; }

	protected boolean isParentReachable() { return false; }

	/** True where the screen colours the status bar itself from the theme. */
	protected boolean getHandleCustomWindowColor() { return true; }

	protected boolean isToolbarEnabled() { return false; }

	/** True for a screen that shows one item of a list. */
	protected boolean isDetailActivity() { return false; }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			if (isToolbarEnabled())
				setSupportActionBar(toolbar);
			else
				toolbar.setVisibility(View.GONE);
		}
		ActionBar bar = getSupportActionBar();
		if ((bar != null) && isParentReachable())
			bar.setDisplayHomeAsUpEnabled(true);
		if (getHandleCustomWindowColor() && (Build.VERSION.SDK_INT >= 21))
			getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), -1);
	}

	/**
	 * The toolbar's colour is known: the screen may colour its own bars with it. -1 for the text
	 * colour leaves it to the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) { }

	/** Ends a screen's menu set-up; a detail screen's menu is the same. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
		return super.onCreateOptionsMenu(menu);
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if ((item.getItemId() == android.R.id.home) && isParentReachable()) {
			Class<?> parent = ParentChecker.findParent(this);
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
