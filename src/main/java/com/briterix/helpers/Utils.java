/*
 * Collects static helpers used across the app. They cover tagged logging, toasts, ad requests and
 * the user's ads preference, along with analytics screen views sent through one lazily created
 * tracker. Short elapsed-time labels, image-loader set-up with display options, and opening the
 * store listing for an app id round them out. getAd builds nothing until the ads_grace period
 * after Reader's recorded install time has passed. Its keywords come from the arguments, the top
 * stored interests, the newest bookmarked story's tags and the app's keyword array.
 */
package com.briterix.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.briterix.R;
import com.briterix.cloud.CloudMessaging;
import com.briterix.models.Interest;
import com.briterix.models.Story;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Date;
import java.util.List;

public class Utils {

    private static final String TAG = "BRITERIX";
    /**
     * Web listing used as the fallback when no app handles the market: scheme.
     */
    private static final String BROWSER_URL = "http://play.google.com/store/apps/details?id=";
    private static final String MARKET_URL = "market://details?id=";

    /**
     * Share of app memory given to the image memory cache, and the maximum number of files kept in
     * the disk cache.
     */
    private static final Integer MEMORY_CACHE_PERCENTAGE = 20;
    private static final Integer DISK_CACHE_COUNT = 100;

    public static void info(String title, String message) {
        // The tag is "BRITERIX_" plus the uppercased title with spaces turned into underscores, so
        // "cloud sync" becomes BRITERIX_CLOUD_SYNC.
        Log.i(TAG + "_" + title.toUpperCase().replace(' ', '_'), message);
    }

    public static void error(String title, String message) {
        Log.e(TAG + "_" + title.toUpperCase().replace(' ', '_'), message);
    }

    /**
     * content is literal text or an Integer string resource id; other types fail the cast.
     */
    public static void announce(Context context, Object content) {
        if (content instanceof String) {
            Toast.makeText(context, (String) content, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, (Integer) content, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null while still within ads_grace seconds of install, and a negative grace removes
     * the wait. Example: grace 86400, installed 1000, now 50000 gives 49000 < 86400, so null. An
     * install timestamp of 0 makes the gap large, so a request is built.
     */
    public static AdRequest getAd(Context context, String[] keywords, String url) {
        AdRequest request = null;
        int grace = context.getResources().getInteger(R.integer.ads_grace);
        long now = System.currentTimeMillis() / 1000;
        long install = Reader.getInstalledTimestamp(context);

        if (now - install >= grace || grace < 0) {
            AdRequest.Builder requestBuilder = new AdRequest.Builder();

            if (url != null) {
                requestBuilder.setContentUrl(url);
            }

            if (keywords != null) {
                for (String keyword: keywords) {
                    requestBuilder.addKeyword(keyword);
                }
            }

            // Adds tags from at most three interests, highest score first.
            List<Interest> interests = new Select().from(Interest.class).orderBy("score DESC").limit(3).execute();
            if (interests != null) {
                for (Interest i: interests) {
                    requestBuilder.addKeyword(i.tag);
                }
            }

            // Adds the tags of only the most recently published bookmarked story. Keywords are
            // appended in order and are not deduplicated.
            Story story = new Select().from(Story.class).where("bookmark = ?", true).orderBy("published DESC").executeSingle();
            if (story != null) {
                for(String tag: story.getTags()) {
                    requestBuilder.addKeyword(tag);
                }
            }

            String[] appKeywords = context.getResources().getStringArray(R.array.keywords);
            if (appKeywords != null) {
                for (String keyword: appKeywords) {
                    requestBuilder.addKeyword(keyword);
                }
            }

            request = requestBuilder.build();
        }

        return request;
    }

    public static Boolean showAds(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        boolean ads_default = context.getResources().getBoolean(R.bool.settings_ads_default);
        return settings.getBoolean(context.getString(R.string.settings_ads), ads_default);
    }

    private static Tracker tracker;

    /**
     * Synchronized so the shared tracker is created once. The app id, name, version and client id
     * set on the first call stay for the life of the process. section is a string resource id used
     * as the screen name.
     */
    public synchronized static void sendTracker(Context context, Integer section) {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics);
            tracker.setAppId(Application.getName(context));
            tracker.setAppName(Application.getTitle(context));
            tracker.setAppVersion(Reader.getVersion(context));
            tracker.setClientId(CloudMessaging.getRegistrationId(context));
        }

        String screenName = context.getString(section);

        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());

        Utils.info("ANALYTICS", screenName);
    }

    /**
     * The timestamp is in seconds, so it is scaled to milliseconds for Date.
     */
    public static String timeElapsed(Long timestamp) {
        return timeElapsed(new Date(timestamp * 1000));
    }

    /**
     * Reports the largest whole unit: days if at least one, else hours if at least one, else
     * minutes. The divisions are on whole numbers and truncate, so 7500 s gives hours 2 and "2h",
     * and 90 s gives "1m".
     */
    public static String timeElapsed(Date date) {
        Long now = System.currentTimeMillis() / 1000;
        Long elapsed = now - (date.getTime() / 1000);

        int days = (int) Math.floor(elapsed / 86400);
        int hours = (int) Math.floor(elapsed / 3600);
        int minutes = (int) Math.ceil(elapsed / 60);

        return (days >= 1 ? String.valueOf(days) + "d" :
            (hours >= 1 ? String.valueOf(hours) + "h" :
            String.valueOf(minutes) + "m"));
    }

    public static DisplayImageOptions getImageLoaderOptions(Context context, Boolean cache) {
        return getImageLoaderOptions(context, cache, R.drawable.image);
    }

    /**
     * Initialises the global ImageLoader on the first call only. The options always cache in
     * memory, cache on disk as cache says, and show defaultImage while loading, for an empty URI
     * and on failure.
     */
    public static DisplayImageOptions getImageLoaderOptions(Context context, Boolean cache, int defaultImage) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context)
                .memoryCacheSizePercentage(MEMORY_CACHE_PERCENTAGE)
                .diskCacheFileCount(DISK_CACHE_COUNT);

            ImageLoader.getInstance().init(builder.build());
        }

        DisplayImageOptions config = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(cache)
            .imageScaleType(ImageScaleType.EXACTLY)
            .showImageOnLoading(defaultImage)
            .showImageForEmptyUri(defaultImage)
            .showImageOnFail(defaultImage)
            .build();

        return config;
    }

    /**
     * startActivity throws when no app handles the market: link, and the catch then opens the web
     * listing for the same id instead.
     */
    public static void launchMarket(Context context, String streamId) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            intent.setData(Uri.parse(MARKET_URL + streamId));
            context.startActivity(intent);
        } catch (Exception error) {
            intent.setData(Uri.parse(BROWSER_URL + streamId));
            context.startActivity(intent);
        }
    }

}
