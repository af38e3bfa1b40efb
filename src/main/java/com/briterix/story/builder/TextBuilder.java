/*
 * Creates the WebView that renders story text, overriding loadData to prepend a fixed stylesheet
 * that wraps long words, resets spacing, shrinks headings and spaces blocks.
 */
package com.briterix.story.builder;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.briterix.story.StoryBuilder;

public class TextBuilder extends StoryBuilder.Builder {

    public static WebView build(Context context) {
        // Define the web view
        WebView view = new WebView(context) {
            @Override
            public void loadData(String data, String mimeType, String encoding) {
                String styles = "<style>" +
                        "* { word-wrap: break-word; margin: 0; padding: 0; }" +
                        "h1, h2, h3, h4, h5, h6 { font-size: 1.5em; }" +
                        ".block:not(:last-child) { margin-bottom: 15px; }" +
                        "</style>\n\n";

                // Only loadData is overridden, so content loaded any other way gets none of these
                // styles.
                super.loadData(styles + data, mimeType, encoding);
            }
        };

        view.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Each load skips the web cache.
        view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.setLayerType(WebView.LAYER_TYPE_NONE, null);

        // A weight of 1 with wrap_content height lets a LinearLayout parent hand this view any
        // spare space.
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );

        // Set other layout constraints
        layout.setMargins(0, 0, 0, 15);
        view.setLayoutParams(layout);

        return view;
    }

}
