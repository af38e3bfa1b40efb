package com.briterix.story.builder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.briterix.R;
import com.briterix.helpers.Device;
import com.briterix.helpers.Utils;
import com.briterix.story.StoryBuilder;
import com.briterix.story.StoryFullscreenActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Random;

public class VideoBuilder extends StoryBuilder.Builder {

    /**
     * Dispatches a proper video parsing handler.
     *
     * @param context Application context.
     * @param url     Url of the video.
     * @param type    Type of the video.
     * @param poster  Poster image of the video.
     * @return A video view.
     */
    public static View build(final Context context, Uri url, String type, String poster) {
        // Check the route
        String host = url.getHost();

        // A uri without a host, such as a relative path, yields null, so callers must handle a
        // missing view.
        if (host != null) {
            if (host.contains("youtube.com"))
                return setYoutubePlayerURL(context, url);

            if (host.contains("vimeo.com"))
                return setVimeoPlayerURL(context, url);

            return setNativePlayerURL(context, url, type, poster);
        }

        return null;
    }

    /**
     * Configures Youtube player.
     *
     * @param context Application context.
     * @param url     Url of the video.
     * @return RelativeLayout containing the thumbnail and play button.
     */
    private static View setYoutubePlayerURL(final Context context, final Uri url) {
        // Get the id of the video
        List<String> parts = url.getPathSegments();
        // The id is taken as the last path segment, so /embed/abc123 gives abc123. An empty path
        // makes get(-1) throw.
        final String videoId = parts.get(parts.size() - 1);

        // Image thumbnail
        ImageView imageView = new ImageView(context);
        // The random id gives the thumbnail its own id inside the RelativeLayout. Math.abs leaves
        // Integer.MIN_VALUE negative.
        imageView.setId(Math.abs((new Random()).nextInt()));

        // Set very important constraints
        int s = Math.min(Device.viewportWidth(context), Device.viewportHeight(context));
        // This uses the same square cap as images, so thumbnails and images size alike.
        imageView.setMaxWidth(s);
        imageView.setMaxHeight(s);

        RelativeLayout.LayoutParams imageLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        // Set other layout constraints
        imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Max width and height only apply with adjustViewBounds on.
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(imageLayout);

        // Load thumbnail using the image loader
        ImageLoader.getInstance().displayImage(
                "http://img.youtube.com/vi/" + videoId + "/0.jpg",
                imageView,
                Utils.getImageLoaderOptions(context, false, R.drawable.video)
        );

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the video id is passed, not the full url, together with the YOUTUBE type.
                Intent intent = new Intent(context, StoryFullscreenActivity.class);
                intent.putExtra("CONTENT", videoId);
                intent.putExtra("TYPE", StoryFullscreenActivity.YOUTUBE);
                context.startActivity(intent);
            }
        });

        // Play icon
        RelativeLayout.LayoutParams playIconLayout = new RelativeLayout.LayoutParams(50, 50);
        playIconLayout.addRule(RelativeLayout.CENTER_IN_PARENT);

        ImageView playIcon = new ImageView(context);
        playIcon.setImageResource(R.drawable.video_play);
        playIcon.setLayoutParams(playIconLayout);

        RelativeLayout layout = new RelativeLayout(context);
        layout.setGravity(Gravity.CENTER);

        // Set layout constraints
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        layoutParams.setMargins(15, 0, 15, 15);
        layout.setLayoutParams(layoutParams);

        // Add the views to the layout
        layout.addView(imageView);
        // Added after the thumbnail so it draws on top of it.
        layout.addView(playIcon);

        return layout;
    }

    /**
     * Plays the video in Vimeo's player page, whose path ends in the video id.
     */
    private static WebView setVimeoPlayerURL(final Context context, final Uri url) {
        WebView view = new WebView(context);
        view.getSettings().setJavaScriptEnabled(true);

        // A 16:9 frame as wide as the viewport
        int width = Device.viewportWidth(context);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, width * 9 / 16);
        layout.setMargins(15, 0, 15, 15);
        view.setLayoutParams(layout);

        view.loadUrl("https://player.vimeo.com/video/" + url.getLastPathSegment());

        return view;
    }

    /**
     * Plays any other video inline, with playback controls.
     */
    private static VideoView setNativePlayerURL(final Context context, final Uri url, final String type, final String poster) {
        VideoView view = new VideoView(context);

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.setMargins(15, 0, 15, 15);
        view.setLayoutParams(layout);

        MediaController controller = new MediaController(context);
        controller.setAnchorView(view);
        view.setMediaController(controller);
        view.setVideoURI(url);

        return view;
    }

}
