package com.briterix.story;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.briterix.story.builder.ImageBuilder;
import com.briterix.story.builder.TextBuilder;
import com.briterix.story.builder.VideoBuilder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.util.ArrayList;

/**
 * Splits a story's HTML into views: runs of text blocks in web views, images and video frames in
 * their own views.
 */
public class StoryBuilder {

    private static final String MEDIA = "img, iframe, video";

    /**
     * Base class of the builders.
     */
    public static class Builder {
    }

    /**
     * Builds the views on the calling thread, hands them to the worker and runs it on the UI
     * thread.
     */
    public static void getFragments(Context context, String html, StoryPageFragment.ContentWorker worker) {
        ArrayList<View> fragments = new ArrayList<>();
        StringBuilder text = new StringBuilder();

        build(context, Jsoup.parseBodyFragment(html).body(), fragments, text);
        addText(context, fragments, text);

        worker.setFragments(fragments);
        new Handler(Looper.getMainLooper()).post(worker);
    }

    private static void build(Context context, Element parent, ArrayList<View> fragments, StringBuilder text) {
        for (Node node : parent.childNodes()) {
            if (node instanceof TextNode && ((TextNode) node).isBlank()) {
                continue;
            }

            Element element = node instanceof Element ? (Element) node : null;

            if (element != null && element.is(MEDIA)) {
                // Media breaks the text into a new web view
                addText(context, fragments, text);
                View view = element.is("img") ? ImageBuilder.build(context, element.attr("src")) : buildVideo(context, element);
                if (view != null) {
                    fragments.add(view);
                }
            } else if (element != null && !element.select(MEDIA).isEmpty()) {
                build(context, element, fragments, text);
            } else {
                text.append("<div class=\"block\">").append(node.outerHtml()).append("</div>");
            }
        }
    }

    private static View buildVideo(Context context, Element element) {
        Element source = element.selectFirst("source[src]");
        String url = element.hasAttr("src") || source == null ? element.attr("src") : source.attr("src");
        String type = element.hasAttr("type") || source == null ? element.attr("type") : source.attr("type");

        return VideoBuilder.build(context, Uri.parse(url), type, element.attr("poster"));
    }

    private static void addText(Context context, ArrayList<View> fragments, StringBuilder text) {
        if (text.length() > 0) {
            WebView view = TextBuilder.build(context);
            // Without an encoding the data is read %xx-escaped, so '%' and '#' are escaped here
            view.loadData(text.toString().replace("%", "%25").replace("#", "%23"), "text/html; charset=utf-8", null);
            fragments.add(view);
            text.setLength(0);
        }
    }
}
