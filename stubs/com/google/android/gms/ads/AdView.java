// Stand-in for the Google Mobile Ads AdView, written for this project because the real ads library is not available here.
// It never contacts a network: loading shows a plain placeholder text and reports success at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    private AdListener mListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    public void loadAd(AdRequest request) {
        String keywords = request != null ? String.join(", ", request.getKeywords()) : "";
        setText("Ad: " + keywords);
        if (mListener != null) {
            mListener.onAdLoaded();
        }
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
