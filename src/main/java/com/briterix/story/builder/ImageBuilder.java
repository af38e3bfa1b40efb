/*
 * Builds a story image view that fits inside the smaller side of the viewport and fills it
 * asynchronously through the shared image loader. A tap opens StoryFullscreenActivity with the url
 * and the IMAGE type. A long press saves the image only when the images setting is on, falling
 * back to the resource default when unset. In that case it requests the bitmap from the loader,
 * saves it with Device.savePicture and announces success or failure.
 */
package com.briterix.story.builder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.briterix.R;
import com.briterix.helpers.Device;
import com.briterix.helpers.Utils;
import com.briterix.story.StoryBuilder;
import com.briterix.story.StoryFullscreenActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageBuilder extends StoryBuilder.Builder {

    /**
     * Builds an image.
     *
     * @param context Application context.
     * @param url     Url of the image.
     * @return Image view.
     */
    public static ImageView build(final Context context, final String url) {
        // Create the image view
        ImageView view = new ImageView(context);

        // Set very important constraints
        int s = Math.min(Device.viewportWidth(context), Device.viewportHeight(context));
        // Capping both sides at the smaller viewport side keeps the image inside a square that
        // fits either orientation; a 1080x1920 viewport gives s = 1080.
        view.setMaxWidth(s);
        view.setMaxHeight(s);

        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        // Set other layout constraints
        layout.gravity = Gravity.CENTER;
        // These margins are raw pixels, not density-independent units.
        layout.setMargins(20, 0, 20, 20);
        view.setLayoutParams(layout);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // ImageView only honours the max width and height set above when adjustViewBounds is true.
        view.setAdjustViewBounds(true);

        // Fill the image view using the image loader
        final ImageLoader imageLoader = ImageLoader.getInstance();
        // Loading is asynchronous, so the view is returned before the image arrives.
        imageLoader.displayImage(
                url,
                view,
                Utils.getImageLoaderOptions(context, false)
        );

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, StoryFullscreenActivity.class);
                // The url and the IMAGE type travel as the CONTENT and TYPE extras.
                intent.putExtra("CONTENT", url);
                intent.putExtra("TYPE", StoryFullscreenActivity.IMAGE);
                context.startActivity(intent);
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Check if the user wants to download the image first
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean saveDefault = context
                        .getResources()
                        .getBoolean(R.bool.settings_images_default);
                boolean save = preferences
                        .getBoolean(context.getString(R.string.settings_images), saveDefault);

                // With the setting off, the long press does nothing but is still consumed.
                if (save) {
                    // Download the image first
                    imageLoader.loadImage(url, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {

                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String s, View view, FailReason failReason) {
                            // A failed load reports the same message as a failed save.
                            Utils.announce(context, context.getString(R.string.image_saved_error));
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            // The boolean from savePicture picks the success or error
                            // announcement.
                            if (Device.savePicture(context, bitmap, url)) {
                                Utils.announce(context, context.getString(R.string.image_saved));
                            } else {
                                Utils.announce(context, context.getString(R.string.image_saved_error));
                            }
                        }
                    });
                }

                // Returning true consumes the long press so the tap listener does not also fire.
                return true;
            }
        });

        return view;
    }

}
