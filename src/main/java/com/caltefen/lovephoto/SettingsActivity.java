package com.caltefen.lovephoto;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.caltefen.sharlibs.Const;

/** The launcher's settings: res/xml/preferences.xml, kept in "default_pref" where the app reads them. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(Const.DEFAULT_PREF_NAME);
        addPreferencesFromResource(R.xml.preferences);
    }
}
