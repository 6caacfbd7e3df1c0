/*
 * Preference fragment whose only override, a(), does nothing.
 */
package com.mivorio.dev640835.app634405;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    // Intentionally empty.
    @Override
    public final void a() {

        }
}
