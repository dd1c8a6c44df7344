package com.miritix.kennyg;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override: this fragment adds no behaviour of its own here.
     */
    @Override
    public final void a() {
    }
}
