/*
 * Keeps per-device state in the default SharedPreferences: the installed version and first-install
 * time, the device id and a referral code derived from it, the referral count, the upgrade flag
 * and the timing of rating prompts. init is meant for start-up. It registers the device for cloud
 * messaging and, when the stored version differs from the running one, either runs Migrations for
 * an existing install or records the install time. It then saves the new version and posts the
 * callback. Points remaining are derived from resource values, the rated state and the referral
 * count.
 */
package com.briterix.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.briterix.R;
import com.briterix.cloud.CloudMessaging;
import com.briterix.rate.RateActivity;
import com.briterix.server.Migrations;

import java.security.MessageDigest;

public class Reader {

    /**
     * The callback runs only when the stored version differs from the current one, as on a first
     * launch or after an update. With an unchanged version nothing is written and the callback is
     * not posted.
     */
    public static void init(Context context, Runnable callback) {
        CloudMessaging.registerDevice(context);
        String installed = getInstalledVersion(context);
        String current = getVersion(context);

        if (!current.equals(installed)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();

            // A nonzero install timestamp marks an existing install, so stored data is migrated
            // from the old version. A zero timestamp means a first run, so the install time is
            // recorded and no migration runs.
            if (getInstalledTimestamp(context) != 0) {
                Migrations.run(installed, current);
            } else {
                long now = System.currentTimeMillis() / 1000;
                editor.putLong(context.getString(R.string.installed_timestamp), now);
            }

            // Saving the current version is what makes the next init with the same version skip
            // this whole block.
            editor.putString(context.getString(R.string.installed_version), current);
            editor.apply();

            if (callback != null) {
                // Posting to the main looper runs the callback on the UI thread whatever thread
                // called init.
                new Handler(context.getMainLooper()).post(callback);
            }
        }
    }

    public static Boolean isRegistered(Context context) {
        // True once setId has stored a non-empty id.
        return !getId(context).isEmpty();
    }

    public static void setId(Context context, String id) {
        // Keep preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settingsEditor = settings.edit();

        settingsEditor.putString(context.getString(R.string.device_id), id);
        settingsEditor.apply();

        // The referral code is rederived here each time the id changes, so getReferer follows the
        // latest id.
        updateReferer(context, id);
    }

    public static String getId(Context context) {
        // Keep preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getString(context.getString(R.string.device_id), "");
    }

    public static String getPlatform(Context context) {
        return "android";
    }

    /**
     * Returns the package's versionName, or the empty string if the lookup throws.
     */
    public static String getVersion(Context context) {
        String version = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception exception) {
            // Ignore
        }

        return version;
    }

    public static String getInstalledVersion(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(context.getString(R.string.installed_version), "");
    }

    public static Long getInstalledTimestamp(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getLong(context.getString(R.string.installed_timestamp), 0L);
    }

    /**
     * Takes the MD5 digest of the id's bytes in the platform default charset, hex-encodes it and
     * keeps the first 10 characters. Adding 0x100 and dropping the first digit pads each byte to
     * two hex digits: 0x0a becomes "10a" and then "0a". Any exception leaves the stored code
     * unchanged.
     */
    private static void updateReferer(Context context, String id) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");

            byte[] digestBytes = digest.digest(id.getBytes());

            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < digestBytes.length; i++) {
                stringBuffer.append(Integer.toString((digestBytes[i] & 0xff) + 0x100, 16).substring(1));
            }

            // MD5 yields 16 bytes, that is 32 hex characters, so taking 10 is always in range.
            String referer = stringBuffer.toString().substring(0, 10);

            // Keep preferences
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor settingsEditor = settings.edit();

            settingsEditor.putString(context.getString(R.string.referer_id), referer);
            settingsEditor.apply();
        } catch (Exception exception) {
            // Ignore
        }
    }

    public static String getReferer(Context context) {
        // Keep preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getString(context.getString(R.string.referer_id), "");
    }

    public static Integer getStoriesDensity(Context context) {
        return context.getResources().getInteger(R.integer.stories_density);
    }

    /**
     * Example: target 100, rated with rate_points 20, and 3 referrals at 10 each gives 100 - 20 -
     * 30 = 50. Enough referrals to go below zero clamp the result to 0.
     */
    public static Long getRemainingPoints(Context context) {
        long remaining = getTargetPoints(context);
        remaining -= getRatePoints(context);
        remaining -= getReferralPoints(context);

        return Math.max(0, remaining);
    }

    public static Integer getTargetPoints(Context context) {
        return context.getResources().getInteger(R.integer.target_points);
    }

    public static Integer getRatePoints(Context context) {
        return Application.isRated(context) ? context.getResources().getInteger(R.integer.rate_points) : 0;
    }

    public static Long getReferralPoints(Context context) {
        int factor = context.getResources().getInteger(R.integer.referral_points);
        // getReferrals unboxes to long, so the product is computed in long arithmetic.
        return factor * getReferrals(context);
    }

    public static Long getReferrals(Context context) {
        // Keep preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getLong(context.getString(R.string.referrals), 0L);
    }

    public static void setReferrals(Context context, Long referrals) {
        // Keep preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settingsEditor = settings.edit();

        settingsEditor.putLong(context.getString(R.string.referrals), referrals);
        settingsEditor.apply();
    }

    /**
     * Upgrading also turns the ads setting off, and that setting is what Utils.showAds reads.
     */
    public static void upgrade(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor settingsEditor = settings.edit();

        settingsEditor.putBoolean(context.getString(R.string.upgraded), true);
        settingsEditor.putBoolean(context.getString(R.string.settings_ads), false);
        settingsEditor.apply();
    }

    public static Boolean isUpgraded(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.upgraded), false);
    }

    /**
     * Does nothing once the app is rated. The first call only records the time. Later calls show
     * the prompt when rate_delay seconds have passed since the last recorded attempt. Example:
     * stored 1000, delay 86400, now 90000 gives 89000 ≥ 86400, so the dialog shows.
     */
    public static void attemptRate(Context context) {
        if (!Application.isRated(context)) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settings.edit();

            long now = System.currentTimeMillis() / 1000;
            // -1 marks that no attempt has been recorded; any value not above 0 takes the else
            // branch and records now.
            long last = settings.getLong(context.getString(R.string.rate_attempt), -1);

            if (last > 0) {
                int delay = context.getResources().getInteger(R.integer.rate_delay);
                if (now - last >= delay) {
                    // The time is saved before the dialog shows, so tapping cancel still waits the
                    // full delay before the next prompt.
                    editor.putLong(context.getString(R.string.rate_attempt), now);
                    editor.apply();

                    // The context has to be able to host a dialog window, such as an Activity.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.rate_attempt_title, Application.getTitle(context)));
                    builder.setMessage(R.string.rate_attempt_message);
                    builder.setPositiveButton(R.string.rate_attempt_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(context, RateActivity.class);
                            context.startActivity(intent);
                        }
                    });
                    builder.setNegativeButton(R.string.rate_attempt_cancel, null);
                    builder.show();
                }
            } else {
                editor.putLong(context.getString(R.string.rate_attempt), now);
                editor.apply();
            }
        }
    }

}
