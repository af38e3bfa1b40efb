/*
 * Robolectric tests built on Harness that drive the app the way pushes, app links and launches
 * reach it. push broadcasts the GCM receive intent and then idles the main looper so the receiver
 * runs. The tests then wait for the server syncs and check the notifications through shown, which
 * matches them by the action of the MainActivity intent they open. Other tests check the
 * statistics reported after a stories push, app links opening a story, analytics hits and ad words
 * after the grace period, re-registration after the server refuses a reader, and migration in
 * Reader.init. settle queues a stream sync and waits for it, so earlier queued work has finished
 * before assertions that expect nothing to happen.
 */
package com.briterix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.briterix.cloud.CloudMessaging;
import com.briterix.helpers.Application;
import com.briterix.helpers.Reader;
import com.briterix.main.MainActivity;
import com.briterix.main.SplashActivity;
import com.briterix.models.Bookmarked;
import com.briterix.models.Read;
import com.briterix.models.Story;
import com.briterix.server.Server;
import com.briterix.story.StoriesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class CloudTest extends Harness {

    @Test
    public void pushMessagesShowNotificationsOpeningMain() {
        launch(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // Waits until the splash screen starts its next activity.
        await(() -> nextStarted() != null);
        String gcm = CloudMessaging.getRegistrationId(app);
        assertFalse(gcm.isEmpty());
        // The id stored by registration must reach the server's subscriptions.
        await(() -> server.subscriptions().contains(gcm));

        push("stories", null);
        await(() -> shown("stream") != null);
        assertTrue(Story.count() > 0);
        // The shown number equals the full story count, which holds when the table was empty
        // before this push.
        assertEquals((int) Story.count(), shown("stream").number);

        // last_notification is zeroed before the streams push, whose notification the next wait
        // requires.
        prefs().edit().putLong(app.getString(R.string.last_notification), 0).commit();
        push("streams", null);
        await(() -> shown("discover") != null);

        push("text", "Hello readers");
        // A text notification opens MainActivity with no action, so shown(null) finds it.
        assertEquals("Hello readers", shown(null).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void notificationRules() {
        prefs().edit().putBoolean(app.getString(R.string.settings_notifications), false).commit();
        // With the notifications setting off, even a text push shows nothing.
        push("text", "Off");
        assertTrue(notifications().isEmpty());

        prefs().edit().putBoolean(app.getString(R.string.settings_notifications), true).commit();
        push("streams", null);
        await(() -> shown("discover") != null);
        push("stories", null);
        // settle makes sure the stories sync has finished before the test checks that it raised no
        // notification.
        settle();
        assertTrue(Story.count() > 0);
        // Stories were added, yet no stories notification appears right after the streams one.
        assertNull(shown("stream"));
        push("text", "Forced");
        // Text notifications are still shown in this state.
        assertEquals("Forced", shown(null).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushedStoriesSendStatistics() {
        // A one-element array lets the lambda set the flag.
        boolean[] synced = {false};
        Server.syncStories(app, () -> synced[0] = true);
        await(() -> synced[0]);
        Story first = Story.getFirst(), last = Story.getLast();
        Read.add(first);
        // The first story is marked read and the last one bookmarked.
        Bookmarked.add(last);

        // Baseline of reports received, so the wait counts only the one this push triggers.
        int reports = server.statistics().size();
        push("stories", null);
        await(() -> server.statistics().size() == reports + 1);
        // The report lists the read story's id first and the bookmarked story's id second.
        assertArrayEquals(new String[] {"" + first.id, "" + last.id}, server.statistics().get(reports));
        // Waits for the saved bookmark id before the second round, so the next report starts from
        // it.
        await(() -> prefs().getInt(app.getString(R.string.stats_bookmarked), 0) > 0);

        // Reported by when they were read or bookmarked, whatever the story's id
        Read.add(last);
        Bookmarked.add(first);
        push("stories", null);
        await(() -> server.statistics().size() == reports + 2);
        assertArrayEquals(new String[] {"" + last.id, "" + first.id}, server.statistics().get(reports + 1));
    }

    @Test
    public void appLinkOpensItsStory() {
        Bundle link = new Bundle();
        // Builds the long story-link form, server_url/name/stories/3.
        link.putString("target_url", app.getString(R.string.server_url) + "/" + Application.getName(app) + "/stories/3");
        launch(MainActivity.class, new Intent().putExtra("al_applink_data", link));
        Intent[] started = new Intent[1];
        await(() -> (started[0] = nextStarted()) != null);

        assertEquals(StoriesActivity.class.getName(), started[0].getComponent().getClassName());
        // The story extra is a server id here, not a row position.
        assertFalse(started[0].getBooleanExtra("position", true));
        assertEquals(3, started[0].getIntExtra("story", 0));
        // Story 3 is in the database once the link has been handled.
        assertTrue(Story.exists(3));

        // A link with no story number, or with no target, opens the stream alone
        for (String target : new String[] {app.getString(R.string.server_url) + "/stories/latest", null}) {
            link.putString("target_url", target);
            Activity main = launch(MainActivity.class, new Intent().putExtra("al_applink_data", link));
            // The stream list appears and no other activity is started.
            await(() -> main.findViewById(R.id.stream_list) != null && main.findViewById(R.id.stream_list).isShown());
            assertNull(nextStarted());
        }
    }

    @Test
    public void analyticsHitsAndAdsAfterGrace() {
        // Install timestamps are stored in seconds.
        long now = System.currentTimeMillis() / 1000;
        // Installed just now, so the grace period is still running and the ad stays hidden.
        prefs().edit().putLong(app.getString(R.string.installed_timestamp), now).commit();
        TextView ad = streamAd();
        // The analytics log must hold a hit whose &cd= value is the stream screen name.
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream()
                .anyMatch(log -> log.msg.contains("&cd=" + app.getString(R.string.track_stream))));
        assertNotEquals(View.VISIBLE, ad.getVisibility());

        Story read = story(2), bookmarked = story(4);
        Read.add(read);
        Bookmarked.add(read);
        Bookmarked.add(bookmarked);
        // Story 2 is read and bookmarked, and story 4 is bookmarked. Both get the bookmark flag
        // saved.
        read.bookmark = bookmarked.bookmark = true;
        read.save();
        bookmarked.save();
        int grace = app.getResources().getInteger(R.integer.ads_grace);
        // Moving the install time back by the grace period ends it, so the next launch shows the
        // ad.
        prefs().edit().putLong(app.getString(R.string.installed_timestamp), now - grace).commit();

        ad = streamAd();
        assertEquals(View.VISIBLE, ad.getVisibility());
        // The ad reads "Ad: w1, w2, ...", so the prefix is dropped and the rest split on ", ".
        List<String> words = Arrays.asList(ad.getText().toString().replaceFirst("^Ad: ", "").split(", "));
        // The first three words must be the read story's tags, in any order.
        assertEquals(new HashSet<>(Arrays.asList(read.getTags())), new HashSet<>(words.subList(0, 3)));
        LinkedHashSet<String> rest = new LinkedHashSet<>(Arrays.asList(bookmarked.getTags()));
        rest.addAll(Arrays.asList(app.getResources().getStringArray(R.array.keywords)));
        // The remaining words are the bookmarked story's tags followed by the configured keywords,
        // in first-seen order with repeats removed.
        assertEquals(new ArrayList<>(rest), words.subList(3, words.size()));
    }

    @Test
    public void refusedReaderRegistersAgain() throws Exception {
        boolean[] done = new boolean[3];
        Server.subscribeCloudService(app, "first", () -> done[0] = true);
        await(() -> done[0]);
        // The reader id given for the first subscription.
        String old = Reader.getId(app);

        restartServer();
        Server.subscribeCloudService(app, "refused", () -> done[1] = true);
        // After the restart, subscribing "refused" clears the stored reader id.
        await(() -> Reader.getId(app).isEmpty());

        Server.subscribeCloudService(app, "again", () -> done[2] = true);
        await(() -> done[2]);
        // The refused subscription never runs its callback.
        assertFalse(done[1]);
        assertFalse(Reader.getId(app).isEmpty());
        // Subscribing again gets a new reader id, different from the first, and "again" is
        // subscribed.
        assertNotEquals(old, Reader.getId(app));
        assertTrue(server.subscriptions().contains("again"));
    }

    @Test
    public void initMigratesOnlyOnNewVersion() throws Exception {
        // A stored version of "0.9" with install time 1000 makes init treat this as an upgrade.
        prefs().edit().putString(app.getString(R.string.installed_version), "0.9")
                .putLong(app.getString(R.string.installed_timestamp), 1000L).commit();
        boolean[] called = {false, false};
        init(() -> called[0] = true);
        assertTrue(called[0]);
        assertEquals(Reader.getVersion(app), Reader.getInstalledVersion(app));
        // The upgrade runs the callback and records the current version, while keeping the
        // original install time.
        assertEquals(1000L, (long) Reader.getInstalledTimestamp(app));

        init(() -> called[1] = true);
        // A second init with the version unchanged skips the callback.
        assertFalse(called[1]);
        settle();
    }

    private void init(Runnable callback) throws InterruptedException {
        // Runs init on a worker thread and joins it. The main looper is then idled so callbacks
        // posted there run.
        Thread thread = new Thread(() -> Reader.init(app, callback));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until earlier AsyncTasks are done: they run one after another, callbacks in order. */
    private void settle() {
        boolean[] done = {false};
        Server.syncStreams(app, () -> done[0] = true);
        await(() -> done[0]);
    }

    private TextView streamAd() {
        // Each call launches a new MainActivity, so the ad reflects the preferences as they stand
        // now.
        MainActivity activity = launch(MainActivity.class, new Intent());
        await(() -> {
            ListView list = activity.findViewById(R.id.stream_list);
            return list != null && list.isShown();
        });
        return activity.findViewById(R.id.ads_stream);
    }

    private static Story story(int id) {
        // Looks a story up by its server id column.
        return new Select().from(Story.class).where("id = ?", id).executeSingle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void push(String type, String text) {
        // Sends the action and package category that GCM delivers with. The text extra is null for
        // non-text types.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName()).putExtra("type", type).putExtra("text", text));
        // Lets the receiver and its posted work run before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The notification whose content intent opens MainActivity with this action. */
    private Notification shown(String action) {
        for (Notification notification : notifications()) {
            Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
            // Every posted notification must open MainActivity, or the test fails here.
            assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
            // A null action matches only intents that carry no action.
            if (action == null ? intent.getAction() == null : action.equals(intent.getAction())) {
                return notification;
            }
        }
        return null;
    }
}
