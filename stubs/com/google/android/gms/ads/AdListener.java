// Stand-in for the Google Mobile Ads AdListener, written for this project because the real ads library is not available here.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }
}
