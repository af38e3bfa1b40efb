// Stand-in for Google Analytics' GoogleAnalytics entry point, written for this project because the real analytics library is not available here.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    // The configuration resource is ignored; the stand-in has nothing to configure.
    public Tracker newTracker(int configXmlResId) {
        return new Tracker();
    }
}
