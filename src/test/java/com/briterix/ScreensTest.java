/*
 * Tests the Discover list and the Settings, Rate and Upgrade screens. The discover helper opens
 * MainActivity on its Discover section and waits for the stream rows. The drawer helper taps a
 * menu row there, checks which activity the tap starts and launches it. Assertions cover the
 * listed streams and their cached icons, the store links, preference defaults and the ads box that
 * unlocks after an upgrade. They also cover what a good or bad rating produces, when the rate
 * prompt appears, and how points from rating and server referrals lead to an upgrade.
 */
package com.briterix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briterix.helpers.Application;
import com.briterix.helpers.Reader;
import com.briterix.helpers.Utils;
import com.briterix.main.MainActivity;
import com.briterix.menu.MenuFragment;
import com.briterix.models.Stream;
import com.briterix.rate.RateActivity;
import com.briterix.settings.SettingsActivity;
import com.briterix.upgrade.UpgradeActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Discover, Settings, Rate and Upgrade (J15-J18). */
public class ScreensTest extends Harness {

    /** MainActivity as the streams notification opens it, once its stream list is filled. */
    private MainActivity discover() {
        MainActivity main = launch(MainActivity.class,
            new Intent(app, MainActivity.class).setAction(MainActivity.SECTION_DISCOVER));
        ListView list = main.findViewById(R.id.stream_list);
        // Waits for exactly three children, the streams the server offers; any other number times
        // out.
        await(() -> list.getChildCount() == 3);
        return main;
    }

    /** Taps a drawer row and starts the screen it asks for. */
    private <T extends Activity> T drawer(int row, Class<T> type) {
        ListView menu = discover().findViewById(R.id.menu_items);
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, row);
        // Read without await, so the tap must start the activity synchronously; otherwise started
        // is null and getComponent throws.
        Intent started = nextStarted();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return launch(type, started);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void discoverListsStreamsAndOpensTheirListing() {
        // Confirms the Stream table is empty before Discover opens.
        assertEquals(0, (int) Stream.count());
        MainActivity main = discover();
        assertEquals(app.getString(R.string.title_discover), main.getTitle().toString());
        ListView list = main.findViewById(R.id.stream_list);
        String[][] shown = {
            {"Sports Now", "Scores, transfers and match reports from the main leagues."},
            {"Science Brief", "Short daily summaries of new research and discoveries."},
            {"Gaming Digest", "Game releases, reviews and industry news."}};
        for (int i = 0; i < shown.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.stream_name)).getText().toString());
            assertEquals(shown[i][1], ((TextView) row.findViewById(R.id.stream_description)).getText().toString());
        }
        // The first row shows the icon loaded from its stream's address
        ImageView icon = list.getChildAt(0).findViewById(R.id.stream_icon);
        String url = app.getString(R.string.server_url) + "/images/stream1.png";
        // The icon must be a BitmapDrawable holding a bitmap that the loader cached for that
        // address. findCachedBitmapsForImageUri matches the cache keys that start with the URI.
        await(() -> icon.getDrawable() instanceof BitmapDrawable && MemoryCacheUtils.findCachedBitmapsForImageUri(
            url, ImageLoader.getInstance().getMemoryCache()).contains(((BitmapDrawable) icon.getDrawable()).getBitmap()));

        // Row 1 is the second stream, and tapping it opens the store page of that stream's
        // package.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.science", market.getDataString());
    }

    @Test
    public void settingsShowDefaultsAndAdsNeedAnUpgrade() {
        SettingsActivity settings = drawer(MenuFragment.SETTINGS, SettingsActivity.class);
        // Pairs of preference key and default resource. Nothing has been stored yet, so each box
        // must show its default.
        int[][] prefs = {{R.string.settings_sync, R.bool.settings_sync_default},
            {R.string.settings_notifications, R.bool.settings_notify_default},
            {R.string.settings_images, R.bool.settings_images_default},
            {R.string.settings_ads, R.bool.settings_ads_default}};
        for (int[] pref : prefs) {
            CheckBoxPreference box = (CheckBoxPreference) settings.findPreference(app.getString(pref[0]));
            assertEquals(app.getResources().getBoolean(pref[1]), box.isChecked());
        }
        ListView list = settings.getListView();
        CheckBoxPreference ads = (CheckBoxPreference) settings.findPreference(app.getString(R.string.settings_ads));
        assertFalse(ads.isEnabled());
        // Row 3 of the preference list is the ads box, in the same place as in prefs. While it is
        // disabled, tapping it leaves showAds true.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertTrue(Utils.showAds(app));

        // Relaunching after the upgrade makes the screen read the new state when it builds its
        // preferences.
        Reader.upgrade(app);
        settings = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        list = settings.getListView();
        ads = (CheckBoxPreference) settings.findPreference(app.getString(R.string.settings_ads));
        assertTrue(ads.isEnabled());
        assertFalse(ads.isChecked());
        // Now that the box is enabled, the tap checks it and ads stay on.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        assertTrue(ads.isChecked());
        assertTrue(Utils.showAds(app));
    }

    @Test
    public void rateGoodBadAndUp() {
        RateActivity rate = drawer(MenuFragment.RATE, RateActivity.class);
        // A bad rating opens a prefilled feedback mail, finishes the screen and gives no points.
        rate.findViewById(R.id.rate_bad).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback on Tech Stream 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi, I'm using Tech Stream 1.0 and I would like to suggest:",
            mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(rate.isFinishing());
        assertEquals(0, (int) Reader.getRatePoints(app));

        // A fresh screen is launched for each case, because the previous one is finishing.
        rate = launch(RateActivity.class, new Intent(app, RateActivity.class));
        rate.findViewById(R.id.rate_good).performClick();
        assertEquals("market://details?id=com.briterix", nextStarted().getDataString());
        // A good rating opens the app's own store page and credits 30 points.
        assertEquals(30, (int) Reader.getRatePoints(app));
        assertTrue(rate.isFinishing());

        rate = launch(RateActivity.class, new Intent(app, RateActivity.class));
        shadowOf(rate).clickMenuItem(android.R.id.home);
        assertTrue(rate.isFinishing());
    }

    @Test
    public void rateIsAskedAfterTheDelayUntilRated() {
        Activity activity = discover();
        String key = app.getString(R.string.rate_attempt);
        long delay = app.getResources().getInteger(R.integer.rate_delay);
        // The first call only records the attempt time, in seconds as the check on first shows.
        // The second call comes right after, still within the delay, so neither call shows a
        // dialog.
        Reader.attemptRate(activity);
        long first = PreferenceManager.getDefaultSharedPreferences(app).getLong(key, -1);
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - first) < 5);
        Reader.attemptRate(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Moving the stored time back by rate_delay makes the next call see that the whole delay
        // has passed. For example, storing T minus the delay when the time is about T gives an
        // elapsed time equal to the delay.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(key, first - delay).commit();
        Reader.attemptRate(activity);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Dialog buttons deliver their click through a handler message, so the looper must run
        // before the intent is queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RateActivity.class.getName(), nextStarted().getComponent().getClassName());

        Application.rate(app);
        // Rewinding again removes the delay as a reason, so only the rated state can keep the
        // prompt away. Getting the same dialog back shows that no new one was built.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(key, first - delay).commit();
        Reader.attemptRate(activity);
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void upgradeNeedsAllPointsThenUpgrades() {
        // Rating first credits its 30 points before the upgrade screen loads.
        Application.rate(app);
        UpgradeActivity upgrade = drawer(MenuFragment.UPGRADE, UpgradeActivity.class);
        View panel = upgrade.findViewById(R.id.upgrade_panel);
        View button = upgrade.findViewById(R.id.upgrade_button);
        await(panel::isShown);
        // Rating alone leaves 100 - 30 points
        assertEquals("70 points left", text(upgrade, R.id.upgrade_remaining));
        assertFalse(button.isEnabled());

        // The sync action refetches referrals behind the updating view
        View updating = upgrade.findViewById(R.id.updating);
        MenuItem sync = shadowOf(upgrade).getOptionsMenu().findItem(R.id.action_sync);
        // The expected texts fit 20 points per referral. Two referrals give 70 - 40 = 30 points
        // left. Four give 80, more than the 70 needed, which shows as 0 and enables the button.
        for (int referrals : new int[]{2, 4}) {
            server.setReferrals(referrals);
            // Called directly on the activity. The updating view is already shown, and the upgrade
            // view hidden, before the fetch finishes.
            upgrade.onOptionsItemSelected(sync);
            assertTrue(updating.isShown());
            assertFalse(upgrade.findViewById(R.id.upgrade).isShown());
            await(() -> !updating.isShown());
            assertTrue(upgrade.findViewById(R.id.upgrade).isShown());
            assertEquals(referrals == 2, text(upgrade, R.id.upgrade_remaining).equals("30 points left"));
            assertEquals(referrals == 4, button.isEnabled());
        }
        assertEquals("0 points left", text(upgrade, R.id.upgrade_remaining));

        // Upgrading sets the flag, turns ads off, replaces the points text with the thanks message
        // and hides the button.
        button.performClick();
        assertTrue(Reader.isUpgraded(app));
        assertFalse(Utils.showAds(app));
        assertEquals("Tech Stream is upgraded. Thank you!", text(upgrade, R.id.upgrade_remaining));
        assertFalse(button.isShown());

        // A relaunch shows that the upgraded state was stored, not only held by the screen.
        upgrade = launch(UpgradeActivity.class, new Intent(app, UpgradeActivity.class));
        assertEquals("Tech Stream is upgraded. Thank you!", text(upgrade, R.id.upgrade_remaining));
        assertFalse(upgrade.findViewById(R.id.upgrade_button).isShown());
    }
}
