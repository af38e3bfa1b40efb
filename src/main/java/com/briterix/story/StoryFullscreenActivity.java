/*
 * Fills the screen with an image or a YouTube embed, depending on the TYPE extra. CONTENT holds
 * the image url for an image and the video id for a video.
 */
package com.briterix.story;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ImageView;

import com.briterix.helpers.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows an image, or plays a YouTube video, over the whole screen. CONTENT holds the image url
 * or the video id, TYPE says which.
 */
public class StoryFullscreenActivity extends Activity {

    public static final int IMAGE = 0;
    public static final int YOUTUBE = 1;

    private static final String YOUTUBE_URL = "https://www.youtube.com/embed/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String content = getIntent().getStringExtra("CONTENT");

        // TYPE defaults to IMAGE, and any value other than YOUTUBE shows an image.
        if (getIntent().getIntExtra("TYPE", IMAGE) == YOUTUBE) {
            WebView view = new WebView(this);
            // The embedded player needs JavaScript.
            view.getSettings().setJavaScriptEnabled(true);
            view.loadUrl(YOUTUBE_URL + content + "?autoplay=1");
            setContentView(view);
        } else {
            ImageView view = new ImageView(this);
            view.setBackgroundColor(Color.BLACK);
            // FIT_CENTER shows the whole image, with the black background filling any unused
            // space.
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.getInstance().displayImage(content, view, Utils.getImageLoaderOptions(this, true));
            setContentView(view);
        }
    }
}
