/*
 * Drives MainActivity under Robolectric to check the stream list, its options-menu actions and the
 * navigation drawer against the stories stored through ActiveAndroid. Each test starts a fresh
 * activity with main(), acts through menu items or drawer taps, and checks visible rows, the
 * content fragment, toasts, started intents and the stored flags. Story rows are changed straight
 * in the database with mark and Update, and title() reads a stored title back so expectations
 * follow the data. After each action the helpers advance the main looper with idle so posted work
 * has run before the asserts.
 */
package com.briterix;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.activeandroid.Cache;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.briterix.discover.DiscoverFragment;
import com.briterix.helpers.Reader;
import com.briterix.main.LoadingFragment;
import com.briterix.main.MainActivity;
import com.briterix.menu.MenuFragment;
import com.briterix.models.Story;
import com.briterix.rate.RateActivity;
import com.briterix.settings.SettingsActivity;
import com.briterix.story.StoriesActivity;
import com.briterix.stream.StreamFragment;
import com.briterix.upgrade.UpgradeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The stream list's actions and the drawer (J4-J10), on MainActivity synced from the server stand-in. */
public class StreamTest extends Harness {
    /**
     * Kept so a test can pause and resume the same activity; each main() call replaces both this
     * and main with a new activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void main() {
        // setup() takes the activity through create, start, resume and visible before any row is
        // read.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        main = controller.get();
        // Every row helper reads this list, so main() only returns once the list exists, is shown
        // and has at least one child view.
        await(() -> list() != null && list().isShown() && list().getChildCount() > 0);
    }

    private ListView list() { return main.findViewById(R.id.stream_list); }
    private ListView drawer() { return main.findViewById(R.id.menu_items); }
    private Fragment content() { return main.getFragmentManager().findFragmentById(R.id.content_frame); }
    private String text(int id) { return ((TextView) main.findViewById(id)).getText().toString(); }
    /**
     * Reads the menu the shadow recorded when the activity last built its options menu, so an item
     * belongs to the current activity only.
     */
    private MenuItem item(int id) { return shadowOf(main).getOptionsMenu().findItem(id); }
    /**
     * idleFor moves the main looper clock forward by ms and runs the tasks due by then; idle(0)
     * runs only tasks already due.
     */
    private static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    private void select(MenuItem item) {
        // Calls the activity's menu handler directly, as a tap on an options or home item would,
        // then runs whatever it posted.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        idle(0);
    }

    /** Opens the drawer with the action bar toggle and taps a row: the content shows loading until it closes. */
    private void pick(int position) {
        // Opens only when closed, because the home item toggles: the test that closes the drawer
        // does so with the same home item.
        if (!drawerOpen()) openDrawer();
        drawer().performItemClick(drawer().getChildAt(position), position, position);
        idle(0);
        // Rows up to DISCOVER swap the content through LoadingFragment; later rows start
        // activities and leave the content as it was.
        if (position <= MenuFragment.DISCOVER) {
            assertTrue(content() instanceof LoadingFragment);
        }
        slide();
        assertFalse(drawerOpen());
    }

    private boolean drawerOpen() {
        return ((DrawerLayout) main.findViewById(R.id.viewport)).isDrawerOpen(GravityCompat.START);
    }

    private void openDrawer() {
        select(new RoboMenuItem(android.R.id.home));
        slide();
        assertTrue(drawerOpen());
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped as its frames would do it. */
    private void slide() {
        // Twenty 50 ms steps advance one second in all; computeScroll after each lets the
        // DrawerLayout move the drawer by the elapsed time, so a slide longer than that second
        // would fail the open or closed asserts.
        for (int i = 0; i < 20; i++) {
            idle(50);
            main.findViewById(R.id.viewport).computeScroll();
        }
    }

    /**
     * Reads one TextView per laid-out child, so only rows the drawer has created are listed; id
     * picks the label column or the info column.
     */
    private List<String> drawerRows(int id) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < drawer().getChildCount(); i++) {
            rows.add(((TextView) drawer().getChildAt(i).findViewById(id)).getText().toString());
        }
        return rows;
    }

    /** Story titles of the list rows, "stream" for stream rows. */
    private List<String> rows() {
        // Builds each row from the adapter with no convertView instead of reading children, so
        // rows off screen are listed too; a row without a stream_title view is recorded as
        // "stream".
        ListView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.stream_title);
            rows.add(title != null ? title.getText().toString() : "stream");
        }
        return rows;
    }

    private static String title(int id) {
        // executeSingle gives null for an id with no row, so reading title then throws
        // NullPointerException.
        return new Select().from(Story.class).where("id = ?", id).<Story>executeSingle().title;
    }

    private static void mark(String column, Integer... ids) {
        // The column name is pasted into the SQL and each id is bound; mark("bookmark", 2, 4) runs
        // two updates that set bookmark = 1 on stories 2 and 4.
        for (Integer id : ids) new Update(Story.class).set(column + " = 1").where("id = ?", id).execute();
    }

    private static List<Integer> ids(Cursor cursor) {
        List<Integer> ids = new ArrayList<>();
        while (cursor.moveToNext()) ids.add(cursor.getInt(cursor.getColumnIndex("id")));
        // The cursor is closed here, so the caller must not use it again.
        cursor.close();
        return ids;
    }

    @Test
    public void drawerListsSectionsWithCountsAndSwitchesContent() {
        main();
        assertEquals(asList("Home", "Bookmarks", "Random", "Discover", "Settings", "Rate", "Upgrade"), drawerRows(R.id.menu_text));
        openDrawer();
        // At the start Home shows 6 and Bookmarks 0; after story 6 is read and stories 2 and 4
        // bookmarked, the drawer is closed and reopened and shows 5 and 2.
        assertEquals(asList("6", "0"), drawerRows(R.id.menu_info).subList(0, 2));
        assertEquals(app.getString(R.string.upgrade_free), drawerRows(R.id.menu_info).get(6));
        mark("read", 6);
        mark("bookmark", 2, 4);
        select(new RoboMenuItem(android.R.id.home));
        slide();
        openDrawer();
        assertEquals(asList("5", "2"), drawerRows(R.id.menu_info).subList(0, 2));
        pick(MenuFragment.HOME);
        assertTrue(content() instanceof StreamFragment);
        pick(MenuFragment.DISCOVER);
        assertTrue(content() instanceof DiscoverFragment);
        Class<?>[] started = {SettingsActivity.class, RateActivity.class, UpgradeActivity.class};
        for (int i = 0; i < 3; i++) {
            // Assumes the Settings, Rate and Upgrade rows follow one another, as the labels
            // checked above list them.
            pick(MenuFragment.SETTINGS + i);
            assertEquals(started[i].getName(), nextStarted().getComponent().getClassName());
            assertTrue(content() instanceof DiscoverFragment);
        }
        // After the upgrade a new activity drops the Upgrade row, leaving six.
        Reader.upgrade(app);
        main();
        assertEquals(asList("Home", "Bookmarks", "Random", "Discover", "Settings", "Rate"), drawerRows(R.id.menu_text));
    }

    @Test
    public void searchFindsWordPrefixesAndRestoresTheList() {
        main();
        MenuItem search = item(R.id.action_search);
        search.expandActionView();
        assertTrue(search.isActionViewExpanded());
        SearchView view = (SearchView) search.getActionView();
        // The upper-case prefix "SHIEL" matches story 2 alone.
        view.setQuery("SHIEL", false);
        // The search runs only after SEARCH_DELAY, so the looper is advanced by that much before
        // rows are read.
        idle(StreamFragment.SEARCH_DELAY);
        assertEquals(asList(title(2)), rows());
        view.setQuery("zzz", false);
        idle(StreamFragment.SEARCH_DELAY);
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(app.getString(R.string.empty_search), text(R.id.empty_title));
        // An empty query brings back all 8 rows with idle(0), without the search delay.
        view.setQuery("", false);
        idle(0);
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(8, rows().size());
    }

    @Test
    public void filterSwitchesBetweenAllAndUnread() {
        main();
        mark("read", 6);
        MenuItem filter = item(R.id.action_filter);
        assertEquals(app.getString(R.string.action_updates), filter.getTitle().toString());
        String key = app.getString(R.string.settings_all);
        // The first pass taps from all to unread: 6 rows, story 6 being read, newest title(5); the
        // second taps back to all: 8 rows, newest title(6).
        for (boolean all : new boolean[]{false, true}) {
            select(filter);
            // The default !all makes this fail unless the preference was actually stored.
            assertEquals(all, PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, !all));
            assertEquals(app.getString(all ? R.string.action_updates : R.string.action_all), filter.getTitle().toString());
            assertEquals(app.getString(all ? R.string.announce_all_stories : R.string.announce_updates), ShadowToast.getTextOfLatestToast());
            assertEquals(all ? 8 : 6, rows().size());
            assertEquals(title(all ? 6 : 5), rows().get(0));
            // A new activity must show the same rows and title, proving the choice persists.
            main();
            assertEquals(all ? 8 : 6, rows().size());
            assertEquals(app.getString(all ? R.string.action_updates : R.string.action_all), item(R.id.action_filter).getTitle().toString());
            // The old item belonged to the previous activity, so the next tap must use the new
            // one.
            filter = item(R.id.action_filter);
        }
    }

    @Test
    public void allReadMarksEveryStoryOrEveryBookmark() {
        main();
        select(item(R.id.action_all_read));
        assertEquals(0, (int) Story.count("", false, false));
        assertEquals(app.getString(R.string.announce_all_read), ShadowToast.getTextOfLatestToast());
        // Read rows are drawn at 0.7 alpha.
        assertEquals(0.7f, list().getChildAt(0).getAlpha(), 0.01f);
        new Update(Story.class).set("read = 0").execute();
        mark("bookmark", 2, 4);
        pick(MenuFragment.BOOKMARKS);
        Menu menu = shadowOf(main).getOptionsMenu();
        boolean shown = false;
        // Checks that all_read stays visible in the Bookmarks view.
        for (int i = 0; i < menu.size(); i++) {
            shown |= menu.getItem(i).getItemId() == R.id.action_all_read && menu.getItem(i).isVisible();
        }
        assertTrue(shown);
        select(item(R.id.action_all_read));
        // In Bookmarks the action marks only the two bookmarks, so 4 of the 6 stories stay unread.
        assertEquals(0, (int) Story.count("", true, false));
        assertEquals(4, (int) Story.count("", false, false));
    }

    @Test
    public void syncFetchesStoriesNewerThanTheNewestStored() {
        main();
        // Stories 1, 5 and 6 are removed; a sync fetching only ids above the newest stored one, 4,
        // brings back 5 and 6 but not 1.
        Cache.openDatabase().delete("stories", "id = ? OR id = ? OR id = ?", new String[]{"1", "5", "6"});
        MenuItem sync = item(R.id.action_sync);
        // Not followed by idle, so the updating state can be checked before the sync ends.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, sync);
        assertEquals(View.VISIBLE, main.findViewById(R.id.updating).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.stream).getVisibility());
        await(() -> main.findViewById(R.id.updating).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.stream).getVisibility());
        assertTrue(sync.isEnabled());
        assertEquals(asList(6, 5, 4, 3, 2), ids(Story.find("", false, true)));
        // A stream row appears between stories 4 and 3.
        assertEquals(asList(title(6), title(5), title(4), "stream", title(3), title(2)), rows());
    }

    @Test
    public void bookmarksListOnlyBookmarkedStories() {
        main();
        pick(MenuFragment.BOOKMARKS);
        assertEquals(app.getString(R.string.title_bookmarks), main.getTitle().toString());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(app.getString(R.string.empty_bookmarks), text(R.id.empty_title));
        mark("bookmark", 2, 4);
        pick(MenuFragment.BOOKMARKS);
        assertEquals(asList(title(4), title(2)), rows());
    }

    @Test
    public void randomOpensOneStoryOnce() {
        main();
        pick(MenuFragment.RANDOM);
        Intent intent = nextStarted();
        assertEquals(StoriesActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("position", false));
        int story = intent.getIntExtra("story", -1);
        // The random story id must be one of the six, 0 to 5.
        assertTrue(story >= 0 && story < 6);
        // Pausing and resuming must not start a second story.
        controller.pause().resume();
        idle(0);
        assertNull(nextStarted());
    }

    @Test
    public void streamGuideShowsOnce() {
        main();
        idle(0);
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.guide_stream_title), shadowOf(guide).getTitle().toString());
        select(item(R.id.action_filter));
        select(item(R.id.action_filter));
        // Two filter taps leave exactly one dialog, the guide.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void findAndCountCombineTermsAndFilters() {
        main();
        assertEquals(asList(5, 2), ids(Story.find("quant", false, true)));
        assertEquals(asList(6, 4), ids(Story.find("gazet", false, true)));
        assertEquals(asList(1), ids(Story.find("smartph", false, true)));
        // Each extra term narrows the match: "quant" gives 5 and 2, "quant lib" only 5, newest
        // first.
        assertEquals(asList(5), ids(Story.find("quant lib", false, true)));
        assertEquals(asList(2), ids(Story.find("proc quant", false, true)));
        mark("bookmark", 2, 5);
        mark("read", 5);
        // With bookmarks 2 and 5 and story 5 read, bookmarked unread stories give only 2, while
        // counting read ones too gives 2.
        assertEquals(asList(2), ids(Story.find("quant", true, false)));
        assertEquals(2, (int) Story.count("quant", true, true));
        assertEquals(1, (int) Story.count("", true, false));
        // One read story of six leaves 5 unread.
        assertEquals(5, (int) Story.count("", false, false));
    }
}
