/*
 * Drives the launch path and reports the result without asserting anything. SplashActivity gets
 * ACTION_MAIN, and the intent it starts is handed to MainActivity. Once the stream list has rows,
 * the run prints the title, the action bar state and each row's visible text, then draws the
 * window into a PNG. NATIVE graphics mode makes that drawing produce real pixels.
 */
package com.briterix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.briterix.main.MainActivity;
import com.briterix.main.SplashActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The launch run (not a test): starts the app as a launcher would, lets MainActivity sync from
 * the server stand-in, prints what the screen shows and saves target/launch.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchRun extends Harness {

    @Test
    public void launch() throws Exception {
        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // A one-element array lets the lambda keep the intent it pulls, since a plain local would
        // have to be effectively final. It must be kept because nextStarted consumes the intent.
        Intent[] main = new Intent[1];
        await(() -> (main[0] = nextStarted()) != null);
        Activity activity = launch(MainActivity.class, main[0]);
        ListView list = activity.findViewById(R.id.stream_list);
        await(() -> list != null && list.isShown() && list.getChildCount() > 0);

        System.out.println("Title: " + activity.getTitle() + " (action bar shown: " + activity.getActionBar().isShowing() + ")");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a new row for every position, so rows
            // that are off screen are printed too, not only the list's children.
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder("Row " + i + ":");
            collectText(row, line);
            System.out.println(line);
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // FileOutputStream throws FileNotFoundException if the target directory does not exist.
        // PNG is lossless, so the quality value of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/launch.png");
    }

    /**
     * Walks the tree depth first, adding each visible TextView's text after " | ". Visibility is
     * checked only on TextViews, so a hidden ViewGroup's VISIBLE TextViews are still printed.
     * Subclasses such as Button count as TextViews.
     */
    private static void collectText(View view, StringBuilder line) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            line.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), line);
            }
        }
    }
}
