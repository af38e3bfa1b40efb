/*
 * Builds and posts status-bar notifications whose text is either a resource chosen at random from
 * a small numbered set or a string passed in. stories and streams pick one of five string
 * resources by index, and text takes a literal string. All three build the notification through
 * notificationBuilder and hand it to sendNotification. That method posts only if the user's
 * notification setting is on, and it spaces posts apart using a single last-posted timestamp kept
 * in the default SharedPreferences.
 */
package com.briterix.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.briterix.R;
import com.briterix.main.MainActivity;

import java.util.Random;

public class Notifications {

    /**
     * Fixed ids, so posting again with the same id replaces the notification already shown instead
     * of adding a second one.
     */
    private static final Integer NOTIFICATION_UPDATES = 1;
    private static final Integer NOTIFICATION_STREAMS = 2;

    public static void stories(Context context, Integer updates) {
        // nextInt(5) gives 0 to 4, so the text is looked up by name as notifications_updates_0
        // through notifications_updates_4, and notificationBuilder resolves the returned id with
        // getString.
        int i = new Random().nextInt(5);

        // "stream" becomes the action on the intent that opens MainActivity on tap, and updates
        // becomes the badge number.
        Notification notification = notificationBuilder(context, "stream",
                context.getResources().getIdentifier("notifications_updates_" + String.valueOf(i),
                "string", context.getPackageName()), updates);

        sendNotification(context, NOTIFICATION_UPDATES, notification, false);
    }

    public static void streams(Context context, Integer streams) {
        int i = new Random().nextInt(5);

        Notification notification = notificationBuilder(context, "discover",
                context.getResources().getIdentifier("notifications_streams_" + String.valueOf(i),
                "string", context.getPackageName()), streams);

        sendNotification(context, NOTIFICATION_STREAMS, notification, false);
    }

    public static void text(Context context, String text) {
        Notification notification = notificationBuilder(context, null, text, null);

        // A random id keeps each text notification separate rather than replacing an earlier one,
        // and force lets it skip the time spacing, though not the on/off setting.
        int notificationId = new Random().nextInt();

        sendNotification(context, notificationId, notification, true);
    }

    /**
     * All senders share one timestamp, so a stories notification also holds back a streams one.
     * Example: last=1000, dispersion=3600, now=4000 gives 3000 < 3600, so nothing is posted.
     */
    private static void sendNotification(Context context, Integer id, Notification notification, Boolean force) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        boolean notify_default = context.getResources().getBoolean(R.bool.settings_notify_default);
        boolean notify = settings.getBoolean(context.getString(R.string.settings_notifications), notify_default);

        Resources resources = context.getResources();
        String lastNotification = resources.getString(R.string.last_notification);
        int notificationDispersion = resources.getInteger(R.integer.notifications_dispersion);

        // The default 0 lets the very first notification through, since now minus 0 exceeds any
        // normal dispersion.
        long last = settings.getLong(lastNotification, 0);
        long now = System.currentTimeMillis() / 1000;

        if (notify && (force || now - last >= notificationDispersion)) {
            NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(id, notification);

            // The timestamp is written only when something is posted, so dropped notifications do
            // not restart the waiting window.
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(lastNotification, now);
            editor.apply();
        }
    }

    /**
     * content must be a String used as is or an Integer string resource id; any other type fails
     * the cast.
     */
    private static Notification notificationBuilder(Context context, String action, Object content, Integer number) {
        String title = context.getString(R.string.stream_title);
        String s = (content instanceof String ? (String) content : context.getString((Integer) content));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(s);

        if (number != null) {
            builder.setNumber(number);
        }

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, MainActivity.class);
        if (action != null) {
            resultIntent.setAction(action);
        }

        // FLAG_UPDATE_CURRENT makes Android reuse a matching pending intent for the same request
        // code and intent, updating its extras rather than creating another.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

}
