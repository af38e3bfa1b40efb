/*
 * Shows the preference screen from R.xml.settings, disables the ads setting for readers who have
 * not upgraded, and lets the Up button close the screen.
 */
package com.briterix.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.briterix.R;
import com.briterix.helpers.Reader;
import com.briterix.helpers.Utils;

/**
 * The preferences: sync on start, notifications, saving images and ads.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_settings);
        // The settings XML must define a preference keyed by settings_ads. Otherwise
        // findPreference returns null and the next line throws.
        addPreferencesFromResource(R.xml.settings);

        // Ads can be turned off only by upgrading
        findPreference(getString(R.string.settings_ads)).setEnabled(Reader.isUpgraded(this));

        getActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.sendTracker(this, R.string.track_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen and goes back to whatever opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
