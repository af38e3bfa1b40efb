/*
 * Shows each first-use dialog a single time, recording in preferences that it has been shown.
 */
package com.briterix.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briterix.R;

/**
 * First-use guides, each shown once.
 */
public class Guide {

    /**
     * Called after every list layout; only the first call shows the guide.
     */
    public static void showStreamGuide(Activity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        String key = activity.getString(R.string.guide_stream);

        // A finishing activity returns before the flag is set, so the guide still appears at the
        // next call.
        if (activity.isFinishing() || settings.getBoolean(key, false)) {
            return;
        }

        // The flag is saved before the dialog is shown, so later calls skip the guide however this
        // dialog ends.
        settings.edit().putBoolean(key, true).apply();

        new AlertDialog.Builder(activity)
            .setTitle(R.string.guide_stream_title)
            .setMessage(R.string.guide_stream_text)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }
}
