/*
 * Hosts a support-library preference screen but builds no preferences, so it stays empty.
 */
package com.miritix.kennyg;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
