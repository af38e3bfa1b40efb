package com.briterix.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.activeandroid.ActiveAndroid;
import com.briterix.R;
import com.briterix.models.Story;

/**
 * The application: starts the database, and answers what this stream is called and where it
 * lives.
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    /**
     * The stream name, sent in every API path and as the analytics app id.
     */
    public static String getName(Context context) {
        return context.getString(R.string.stream_name);
    }

    public static String getTitle(Context context) {
        return context.getString(R.string.stream_title);
    }

    /**
     * The store id, which is the package name.
     */
    public static String getId(Context context) {
        return context.getPackageName();
    }

    public static String getEmail(Context context) {
        return context.getString(R.string.feedback_email);
    }

    public static Boolean isRated(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getBoolean(context.getString(R.string.rated), false);
    }

    public static void rate(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(context.getString(R.string.rated), true);
        editor.apply();
    }

    /**
     * Timeless streams hide the elapsed time beside each source.
     */
    public static Boolean isTimeless(Context context) {
        return context.getResources().getBoolean(R.bool.timeless);
    }

    /**
     * The story's web address; its last path segment is the story id, as App Links are read.
     */
    public static String getStoryUrl(Context context, Story story, Boolean isShort) {
        return context.getString(R.string.server_url) + "/" + getName(context)
            + (isShort ? "/s/" : "/stories/") + story.id;
    }
}
