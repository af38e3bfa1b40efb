// Stand-in for the Google Mobile Ads AdRequest, written for this project because the real ads library is not available here.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
    private final Set<String> mKeywords;
    private final String mContentUrl;

    private AdRequest(Builder builder) {
        mKeywords = Collections.unmodifiableSet(new LinkedHashSet<String>(builder.mKeywords));
        mContentUrl = builder.mContentUrl;
    }

    public Set<String> getKeywords() {
        return mKeywords;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public static class Builder {
        private final Set<String> mKeywords = new LinkedHashSet<String>();
        private String mContentUrl;

        /**
         * This stub stores any URL, null or empty included, unlike the Mobile Ads library, which
         * throws for those.
         */
        public Builder setContentUrl(String url) {
            mContentUrl = url;
            return this;
        }

        public Builder addKeyword(String keyword) {
            mKeywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
