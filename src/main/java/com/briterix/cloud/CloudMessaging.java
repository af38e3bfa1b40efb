/*
 * Registers the device for push messages and acts on each push broadcast. registerDevice reads the
 * stored id through getRegistrationId, asks GCM for one only when none is stored yet, saves it,
 * and then subscribes it with the server. onReceive reads the "type" extra and branches. For
 * stories it syncs them, raises a notification with the number added, and then reports reading
 * statistics. For streams it syncs and notifies in the same way. For text it shows the pushed
 * body. sendStats keeps in preferences the newest read and bookmark row ids it has reported, so
 * that the next report can start from them.
 */
package com.briterix.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.activeandroid.query.Select;
import com.briterix.R;
import com.briterix.helpers.Notifications;
import com.briterix.helpers.Utils;
import com.briterix.models.Bookmarked;
import com.briterix.models.Read;
import com.briterix.models.Story;
import com.briterix.models.Stream;
import com.briterix.server.Server;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Registers the device for push messages and handles the messages the server pushes: new
 * stories, new streams and plain text.
 */
public class CloudMessaging extends BroadcastReceiver {

    // Message extras
    public static final String TYPE = "type";
    public static final String TYPE_STORIES = "stories";
    public static final String TYPE_STREAMS = "streams";
    /**
     * Also used as the extra key that carries the body of a text message.
     */
    public static final String TYPE_TEXT = "text";

    /**
     * Blocking, so it runs off the main thread. Obtains a registration id once, keeps it and
     * subscribes it with the server.
     */
    public static void registerDevice(Context context) {
        // "" means no id has been stored yet, so the device still has to register.
        String id = getRegistrationId(context);

        try {
            if (id.isEmpty()) {
                // A network call that blocks the caller.
                id = GoogleCloudMessaging.getInstance(context).register(context.getString(R.string.cloud_sender));
                PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(context.getString(R.string.registration_id), id).apply();
            }
            // Runs on every call, so a device that already has a stored id is subscribed again
            // without registering again.
            Server.subscribeCloudService(context, id, null);
        } catch (Exception exception) {
            // If register throws, nothing is stored, and the next call tries again from scratch.
            Utils.error("cloud", "Registration failed: " + exception.getMessage());
        }
    }

    public static String getRegistrationId(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to "" when the device never registered.
        return settings.getString(context.getString(R.string.registration_id), "");
    }

    @Override
    public void onReceive(Context received, Intent intent) {
        // The application context outlives this broadcast, so the sync callbacks below can still
        // use it.
        final Context context = received.getApplicationContext();
        String type = intent.getStringExtra(TYPE);

        if (TYPE_STORIES.equals(type)) {
            // The count is taken before the sync so the callback can work out what was added. For
            // example, 40 before and 43 after gives a notification for 3, while no change gives
            // none.
            final int before = Story.count();
            Server.syncStories(context, new Runnable() {
                @Override
                public void run() {
                    int added = Story.count() - before;
                    if (added > 0) {
                        Notifications.stories(context, added);
                    }
                    // Runs after every stories sync, even one that added nothing.
                    sendStats(context);
                }
            });
        } else if (TYPE_STREAMS.equals(type)) {
            final int before = Stream.count();
            Server.syncStreams(context, new Runnable() {
                @Override
                public void run() {
                    int added = Stream.count() - before;
                    if (added > 0) {
                        Notifications.streams(context, added);
                    }
                }
            });
        } else if (TYPE_TEXT.equals(type)) {
            // A missing or unknown type is ignored.
            Notifications.text(context, intent.getStringExtra(TYPE_TEXT));
        }
    }

    /**
     * Reports, off the main thread, the stories read and bookmarked since the last report.
     */
    private static void sendStats(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                String readKey = context.getString(R.string.stats_read);
                String bookmarkedKey = context.getString(R.string.stats_bookmarked);

                // Takes the newest row by local _id. That row is the most recent read, whatever
                // story it points to.
                Read read = new Select().from(Read.class).orderBy("_id DESC").executeSingle();
                Bookmarked bookmarked = new Select().from(Bookmarked.class).orderBy("_id DESC").executeSingle();

                // Passes the row ids saved by the previous report, or 0 when none has been saved
                // yet.
                Server.sendStats(context, settings.getInt(readKey, 0), settings.getInt(bookmarkedKey, 0));

                SharedPreferences.Editor editor = settings.edit();
                // An empty table leaves the previously saved id in place.
                if (read != null) editor.putInt(readKey, read.getId().intValue());
                if (bookmarked != null) editor.putInt(bookmarkedKey, bookmarked.getId().intValue());
                editor.apply();
            }
        }).start();
    }
}
