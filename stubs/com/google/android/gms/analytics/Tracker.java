// Stand-in for Google Analytics' Tracker, written for this project because the real analytics library is not available here.
// Hits are not sent anywhere; each one is written to the log with tag "GAv4" so tests can read it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private final Map<String, String> mFields = new LinkedHashMap<String, String>();

    Tracker() {
    }

    public void setAppId(String appId) {
        mFields.put("&aid", appId);
    }

    public void setAppName(String appName) {
        mFields.put("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        mFields.put("&av", appVersion);
    }

    public void setClientId(String clientId) {
        mFields.put("&cid", clientId);
    }

    public void setScreenName(String screenName) {
        mFields.put("&cd", screenName);
    }

    public void send(Map<String, String> hit) {
        Map<String, String> map = new LinkedHashMap<String, String>(mFields);
        if (hit != null) {
            map.putAll(hit);
        }
        Log.i("GAv4", "Hit: " + map);
    }
}
