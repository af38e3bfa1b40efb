/*
 * Tests the story pager and its pages against the stories MainActivity syncs from the local
 * NewsServer, and the rule by which StreamAdapter mixes stream rows into stories. Most tests call
 * syncedList first so the Story table is filled before StoriesActivity opens a story. The open
 * helper takes a database id and waits for the story body; pages are found by the fragment tag
 * page:<position>. Results are read back through ActiveAndroid queries on Story, Read, Interest
 * and Bookmarked, and through Robolectric shadows for toasts, menus, web views and started
 * intents.
 */
package com.briterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.briterix.main.MainActivity;
import com.briterix.models.Bookmarked;
import com.briterix.models.Interest;
import com.briterix.models.Read;
import com.briterix.models.Story;
import com.briterix.story.StoriesActivity;
import com.briterix.story.StoryFullscreenActivity;
import com.briterix.story.StoryPageFragment;
import com.briterix.story.StreamPageFragment;
import com.briterix.stream.StreamAdapter;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StoriesTest extends Harness {

    /** MainActivity syncs stories and streams from the server stand-in and lists them. */
    private ListView syncedList() {
        Activity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        await(() -> main.findViewById(R.id.stream_list) != null
                && ((ListView) main.findViewById(R.id.stream_list)).getChildCount() > 0);
        return main.findViewById(R.id.stream_list);
    }

    private Activity open(int id) {
        Activity stories = launch(StoriesActivity.class,
                new Intent(app, StoriesActivity.class).putExtra("position", false).putExtra("story", id));
        // Any child in story_content means the story body has been built.
        await(() -> content(stories.getWindow().getDecorView()).getChildCount() > 0);
        return stories;
    }

    private static ViewGroup content(View page) {
        return page.findViewById(R.id.story_content);
    }

    private static Fragment page(Activity stories, int position) {
        // Returns null until the pager has created the page at that position.
        return stories.getFragmentManager().findFragmentByTag("page:" + position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static Story story(int id) {
        return new Select().from(Story.class).where("id = ?", id).executeSingle();
    }

    private static int score(String tag) {
        // Throws a NullPointerException when no Interest row exists for the tag.
        return ((Interest) new Select().from(Interest.class).where("tag = ?", tag).executeSingle()).score;
    }

    private static void select(Activity activity, MenuItem item) {
        // Unlike calling onOptionsItemSelected, this route also offers the item to the activity's
        // fragments, as a real menu tap would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
    }

    private void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private static void assertStarted(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void j11_tappedRowOpensPagerOverTheSameRows() {
        ListView list = syncedList();
        // Row 2 is the third newest story. The started intent must carry the list's filter so the
        // pager can rebuild the same rows.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent intent = nextStarted();
        assertStarted(StoriesActivity.class, intent);
        assertTrue(intent.getBooleanExtra("position", false));
        assertEquals(2, intent.getIntExtra("story", -1));
        assertEquals("", intent.getStringExtra("query"));
        assertFalse(intent.getBooleanExtra("bookmarks", true));
        assertTrue(intent.getBooleanExtra("show_all", false));

        StoriesActivity stories = launch(StoriesActivity.class, intent);
        ViewPager pager = stories.findViewById(R.id.pager);
        // Waits for page 3, a neighbour the pager builds ahead of time, and for the body of the
        // current page 2.
        await(() -> page(stories, 3) != null && content(page(stories, 2).getView()).getChildCount() > 0);
        // Stream rows are counted too, so the pager and the list have the same length.
        assertEquals(list.getAdapter().getCount(), pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        // Story rows page to stories, the stream row (same seed as the list) to its stream
        for (int row = 1; row <= 2; row++) {
            assertTrue(page(stories, row) instanceof StoryPageFragment);
            assertEquals(text(list.getAdapter().getView(row, null, list), R.id.stream_title),
                    text(page(stories, row).getView(), R.id.story_title));
        }
        assertTrue(page(stories, 3) instanceof StreamPageFragment);
        assertEquals(text(list.getAdapter().getView(3, null, list), R.id.stream_name),
                text(page(stories, 3).getView(), R.id.stream_name));

        // Only the visible page (story 4) is read and shows its menu
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(app.getResources().getInteger(R.integer.interesting_delay)));
        List<Read> reads = new Select().from(Read.class).execute();
        assertEquals(1, reads.size());
        assertEquals(4, (int) reads.get(0).story.id);
        // Reading story 4 raises the interest score of its tag to 1.
        assertEquals(1, score("drones"));
        Menu menu = shadowOf(stories).getOptionsMenu();
        int bookmarkItems = 0;
        // Counting items, rather than just finding one, catches preloaded neighbour pages adding
        // bookmark items of their own.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == R.id.action_bookmark) bookmarkItems++;
        }
        assertEquals(1, bookmarkItems);

        // Story 5 (row 1) relates story 2, which opens by its server id
        pager.setCurrentItem(1);
        // Lets the page change settle so that page 1 is current and its related block is filled.
        shadowOf(Looper.getMainLooper()).idle();
        View related = page(stories, 1).getView().findViewById(R.id.related);
        assertEquals(story(2).title, text(related, R.id.stream_title));
        // The related block starts a new StoriesActivity with position false, so story 2 is looked
        // up by id, not by list row.
        related.findViewById(R.id.story_related).performClick();
        Intent similar = nextStarted();
        assertStarted(StoriesActivity.class, similar);
        assertFalse(similar.getBooleanExtra("position", true));
        assertEquals(2, similar.getIntExtra("story", -1));
        View second = launch(StoriesActivity.class, similar).getWindow().getDecorView();
        await(() -> content(second).getChildCount() > 0);
        assertEquals(story(2).title, text(second, R.id.story_title));
        // StoryBuilder: text, image, text
        ViewGroup content = content(second);
        assertEquals(3, content.getChildCount());
        // A web view cuts its data at '#' and takes '%' as the start of an escape
        assertTrue(URLDecoder.decode(shadowOf((WebView) content.getChildAt(0)).getLastLoadData().data.split("#")[0], StandardCharsets.UTF_8)
                .contains("kept qubits stable ten times longer than last year's design, the #1 result at 99% fidelity."));
        assertTrue(content.getChildAt(1) instanceof ImageView);
        assertTrue(shadowOf((WebView) content.getChildAt(2)).getLastLoadData().data.contains("shielding layer"));

        // Paging on: story page 2 is destroyed and leaves no scroll listener on the window
        pager.setCurrentItem(0);
        // Waiting for page 0's body lets the pager finish moving and drop the pages beyond its
        // reach.
        await(() -> content(page(stories, 0).getView()).getChildCount() > 0);
        Object listeners = ReflectionHelpers.getField(pager.getViewTreeObserver(), "mOnScrollChangedListeners");
        // Reads the observer's private listener list; a listener left behind by the destroyed page
        // would push the count above 2.
        assertEquals(2, (int) ReflectionHelpers.callInstanceMethod(listeners, "size"));

        // A RoboMenuItem carrying only the home id is enough to trigger the Up action, which
        // finishes the pager.
        stories.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(stories.isFinishing());
    }

    @Test
    public void j12_storyMenuActions() {
        // Synced first so that story 5 exists before it is opened.
        syncedList();
        Activity stories = open(5);
        Menu menu = shadowOf(stories).getOptionsMenu();

        MenuItem bookmark = menu.findItem(R.id.action_bookmark);
        // Bookmarking sets the flag, adds a Bookmarked row, raises the encryption interest to 1,
        // shows a toast and swaps the item title. The second selection clears the flag and
        // restores the title.
        select(stories, bookmark);
        assertTrue(story(5).bookmark);
        assertEquals(5, (int) ((Bookmarked) new Select().from(Bookmarked.class).executeSingle()).story.id);
        assertEquals(1, score("encryption"));
        assertToast(R.string.announce_bookmark);
        assertEquals(app.getString(R.string.action_unbookmark), bookmark.getTitle().toString());
        select(stories, bookmark);
        assertFalse(story(5).bookmark);
        assertToast(R.string.announce_unbookmark);
        assertEquals(app.getString(R.string.action_bookmark), bookmark.getTitle().toString());

        MenuItem unread = menu.findItem(R.id.action_unread);
        // The item with id action_unread is titled action_read while the story is unread, so its
        // title follows the story state, not its id.
        assertEquals(app.getString(R.string.action_read), unread.getTitle().toString());
        select(stories, unread);
        assertTrue(story(5).read);
        assertToast(R.string.announce_read);
        select(stories, unread);
        assertFalse(story(5).read);
        assertToast(R.string.announce_unread);
        assertEquals(app.getString(R.string.action_read), unread.getTitle().toString());

        select(stories, menu.findItem(R.id.action_navigate));
        Intent navigate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        assertEquals(story(5).url, navigate.getDataString());

        MenuItem facebook = menu.findItem(R.id.action_share_facebook);
        // The share item is hidden, yet selecting it still reaches the handler, which shows the
        // error toast.
        assertFalse(facebook.isVisible());
        select(stories, facebook);
        assertToast(R.string.action_share_facebook_error);

        // Marking story 6 read in the table before opening it shows that the menu title is built
        // from the stored state.
        new Update(Story.class).set("read = 1").where("id = ?", 6).execute();
        MenuItem read = shadowOf(open(6)).getOptionsMenu().findItem(R.id.action_unread);
        assertEquals(app.getString(R.string.action_unread), read.getTitle().toString());
    }

    @Test
    public void j13_mediaInStories() {
        syncedList();
        // Turned on before any story opens, so every page below is built with the images setting
        // on.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_images), true).commit();

        // Child 1 of story 2 is its image, between the two text blocks.
        ImageView image = (ImageView) content(open(2).getWindow().getDecorView()).getChildAt(1);
        image.performClick();
        Intent full = nextStarted();
        assertStarted(StoryFullscreenActivity.class, full);
        assertTrue(full.getStringExtra("CONTENT").endsWith("/images/photo1.png"));
        assertEquals(StoryFullscreenActivity.IMAGE, full.getIntExtra("TYPE", -1));
        // Saving finishes after the long click returns, so the test waits for the toast before
        // looking for the file in the public Pictures folder.
        assertTrue(image.performLongClick());
        await(() -> app.getString(R.string.image_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo1.png").exists());

        // Story 3's video is a group: child 0 is the clickable preview and child 1 is the play
        // overlay drawn from video_play.
        ViewGroup youtube = (ViewGroup) content(open(3).getWindow().getDecorView()).getChildAt(1);
        assertEquals(R.drawable.video_play, shadowOf(((ImageView) youtube.getChildAt(1)).getDrawable()).getCreatedFromResId());
        youtube.getChildAt(0).performClick();
        Intent play = nextStarted();
        assertStarted(StoryFullscreenActivity.class, play);
        // Only the video id travels in CONTENT; the fullscreen screen builds the embed address
        // with autoplay added.
        assertEquals("abc123XYZ", play.getStringExtra("CONTENT"));
        assertEquals(StoryFullscreenActivity.YOUTUBE, play.getIntExtra("TYPE", -1));
        ViewGroup screen = launch(StoryFullscreenActivity.class, play).findViewById(android.R.id.content);
        assertEquals("https://www.youtube.com/embed/abc123XYZ?autoplay=1",
                shadowOf((WebView) screen.getChildAt(0)).getLastLoadedUrl());

        // Stories 4 and 6 cover the other video kinds: an embedded player in a WebView and a file
        // address played by a VideoView.
        WebView vimeo = (WebView) content(open(4).getWindow().getDecorView()).getChildAt(1);
        assertEquals("https://player.vimeo.com/video/76979871", shadowOf(vimeo).getLastLoadedUrl());
        VideoView video = (VideoView) content(open(6).getWindow().getDecorView()).getChildAt(1);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("/images/clip.mp4"));

        // A frame the builders cannot place (no host) gives no view; the text around it still shows
        Story local = new Story();
        local.id = 99;
        local.title = "Local";
        local.published = new Date();
        local.tags = "local";
        local.content = "<p>Before</p><iframe src=\"/clip\"></iframe><p>After</p>";
        // Saved with id 99, which the server does not send, so this story exists only in the local
        // table.
        local.save();
        ViewGroup content = content(open(99).getWindow().getDecorView());
        // Two children remain, the text before and the text after, with child 1 a WebView; the
        // frame with a relative src adds nothing.
        assertEquals(2, content.getChildCount());
        assertTrue(content.getChildAt(1) instanceof WebView);
    }

    @Test
    public void j14_streamPageInstallsFromStore() {
        syncedList();
        // With position true, story 3 targets list row 3, the first stream row, and stream_seed 0
        // fixes which stream that row shows.
        Activity stories = launch(StoriesActivity.class, new Intent(app, StoriesActivity.class)
                .putExtra("position", true).putExtra("story", 3).putExtra("query", "")
                .putExtra("show_all", true).putExtra("stream_seed", 0));
        // Waits for both the fragment and its view, since the page can exist before its view is
        // created.
        await(() -> page(stories, 3) != null && page(stories, 3).getView() != null);
        View page = page(stories, 3).getView();
        // Seed 0, first stream row: the best rated stream
        assertEquals("Sports Now", text(page, R.id.stream_name));
        assertEquals("Scores, transfers and match reports from the main leagues.", text(page, R.id.stream_description));
        // The rating is a float, so it is compared within 0.01.
        assertEquals(4.5f, ((RatingBar) page.findViewById(R.id.stream_rating)).getRating(), 0.01f);
        ImageView icon = page.findViewById(R.id.stream_icon);
        // Waits until the icon drawable is no longer the one created from R.drawable.image.
        await(() -> icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.image);

        page.findViewById(R.id.stream_install).performClick();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.sports", store.getDataString());
    }

    @Test
    public void rule_streamAdapterShowsEveryStoryOnceWithSeedZero() {
        // A cursor with only an _id column, holding ids 0 to 9, is enough because the test reads
        // nothing else from it.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        for (int i = 0; i < 10; i++) cursor.addRow(new Object[]{i});
        StreamAdapter adapter = new StreamAdapter(app, false, 0);
        adapter.loadStories(cursor);

        // Ten stories plus a stream row after every three gives 13 rows. Stories fill positions
        // 0-2, 4-6, 8-10 and 12, and stream rows take 3, 7 and 11. The row at 11 is added even
        // though only one story follows it.
        assertEquals(13, adapter.getCount());
        List<Integer> shown = new ArrayList<>();
        List<Integer> streamRows = new ArrayList<>();
        for (int row = 0; row < adapter.getCount(); row++) {
            // getItem returns a row whose column 0 is the story's _id; stream rows are recorded by
            // position instead.
            if (adapter.isStory(row)) shown.add(adapter.getItem(row).getInt(0));
            else streamRows.add(row);
        }
        // Every id appears once and in cursor order, so the stream rows neither skip nor repeat a
        // story.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), shown);
        assertEquals(List.of(3, 7, 11), streamRows);
    }
}
