/*
 * Static helpers that read device state and save a picture. They report connectivity, the first
 * account name, the Android ID and the display size, and they write a bitmap as a PNG to the
 * shared Pictures folder.
 */
package com.briterix.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;

public class Device {

    public static Boolean isConnected(Context context) {
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, and the check then gives false.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * The first account's name, or "" when there is none.
     */
    public static String getEmail(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        return accounts.length > 0 ? accounts[0].name : "";
    }

    public static String getId(Context context) {
        // The per-device ANDROID_ID from secure settings.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static int viewportWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int viewportHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Writes the picture to the pictures folder under the url's file name. True on success.
     */
    public static Boolean savePicture(Context context, Bitmap bitmap, String url) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String name = Uri.parse(url).getLastPathSegment();
        // Replaces the url's extension with .png. For example, ".../cat.jpg" becomes "cat.png" and
        // "a.b.jpg" becomes "a.b.png". A url with no path segment becomes "picture.png", and an
        // existing file of that name is overwritten.
        File file = new File(folder, (name != null ? name.replaceAll("\\.[^.]*$", "") : "picture") + ".png");

        // The result of mkdirs is ignored. A missing folder then shows up as an exception when the
        // file is opened.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect. compress itself returns false
            // when it fails.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception exception) {
            // Any I/O or permission failure is reported as false.
            return false;
        }
    }
}
