package com.velneza.elecor.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velneza.elecor.R;

/**
 * The settings over the default shared preferences: modes, tracker and pult servers, GPS,
 * vibration and the lock screen.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
