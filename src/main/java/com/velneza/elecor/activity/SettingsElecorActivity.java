package com.velneza.elecor.activity;

import android.os.Bundle;

import com.velneza.elecor.R;

/**
 * The Elecor build's settings: those of SettingsActivity and the choice of pult.
 */
public class SettingsElecorActivity extends SettingsActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_elecor);
    }
}
