/*
 * Checks both launch steps against the local NewsServer. SplashActivity must pass a link's data
 * and ref extra on to MainActivity, finish, and record the install time and version. MainActivity,
 * started directly, must store the server's stories and streams and list them newest first, with
 * stream rows mixed in.
 */
package com.briterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.briterix.helpers.Reader;
import com.briterix.main.MainActivity;
import com.briterix.main.SplashActivity;
import com.briterix.models.Story;
import com.briterix.models.Stream;

import org.junit.Test;

public class LaunchTest extends Harness {

    @Test
    public void splashRecordsTheInstallAndOpensMainWithTheLaunchData() {
        Uri data = Uri.parse("https://example.com/technology/stories/3");
        // A VIEW intent with data and an extra, as a link would send; both must reach MainActivity
        // unchanged.
        Activity splash = launch(SplashActivity.class, new Intent(Intent.ACTION_VIEW, data).putExtra("ref", "mail"));
        Intent[] main = new Intent[1];
        // Polled rather than read once, because the start may only happen on a later pass of the
        // main looper.
        await(() -> (main[0] = nextStarted()) != null);

        assertEquals(MainActivity.class.getName(), main[0].getComponent().getClassName());
        assertEquals(data, main[0].getData());
        assertEquals("mail", main[0].getStringExtra("ref"));
        assertTrue(splash.isFinishing());
        // Only checks that some timestamp was stored, not its unit or exact value.
        assertTrue(Reader.getInstalledTimestamp(app) > 0);
        assertEquals("1.0", Reader.getInstalledVersion(app));
    }

    @Test
    public void mainSyncsFromTheServerAndListsStoriesNewestFirst() {
        Activity main = launch(MainActivity.class, new Intent());
        await(() -> main.findViewById(R.id.stream_list) != null && main.findViewById(R.id.stream_list).isShown());
        ListView list = main.findViewById(R.id.stream_list);

        // These counts come from the data files the server serves, so changing that data changes
        // them.
        assertEquals(6, (int) Story.count());
        assertEquals(3, (int) Stream.count());
        assertEquals(main.getString(R.string.title_stream), main.getTitle());
        // 6 stories and a stream row after every three
        assertEquals(8, list.getAdapter().getCount());
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals(Story.getLast().title, text(newest, R.id.stream_title));
        assertTrue(text(newest, R.id.stream_source).startsWith(Story.getLast().source + " / "));
        // Position 3 is the first stream row: stories fill positions 0 to 2 and 4 to 6, and stream
        // rows sit at 3 and 7.
        View stream = list.getAdapter().getView(3, null, list);
        assertTrue(stream.findViewById(R.id.stream_name) != null);
        // Newest first puts story ids 6, 5 and 4 in rows 0 to 2, so row 4, the first story after
        // the stream row, holds id 3.
        Story fourth = new Select().from(Story.class).where("id = ?", 3).executeSingle();
        assertEquals(fourth.title, text(list.getAdapter().getView(4, null, list), R.id.stream_title));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
