package android.support.v7.preference;

import android.support.v4.app.Fragment;

/** Stand-in for the preference library's fragment under the renamed member the app overrides. */
public abstract class PreferenceFragmentCompat extends Fragment {

	/** Called to build the preference screen. */
	public abstract void a();
}
