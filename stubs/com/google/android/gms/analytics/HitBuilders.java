// Stand-in for Google Analytics' HitBuilders, written for this project because the real analytics library is not available here.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<String, String>();
            hit.put("&t", "appview");
            return hit;
        }
    }
}
