/*
 * Schedules, shows and cancels one local notification through AlarmManager and
 * NotificationManager. schedule stores the options JSON and the trigger receiver's class name
 * under the id in two preference files and sets an alarm whose intent carries the options; the
 * receiver rebuilds the notification from that JSON and calls show, whose click and delete intents
 * carry the id; cancel uses the stored receiver name to rebuild the alarm's intent. The id serves
 * as preference key, request code and notification id, so reusing an id replaces the earlier
 * notification.
 */
package de.garderel.cordova.plugin.notification;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * A local notification: its options, scheduled by an alarm and shown in the status bar.
 * Scheduled options are kept under their id until the notification is cancelled.
 */
public class Notification {

    public enum Type { ALL }

    /**
     * Base name of the two preference files: options under the bare name, receiver class names
     * under ".receivers".
     */
    static final String PREF_KEY = "LocalNotification";

    /**
     * Alarm intents carry the whole options JSON, so the receiver needs no preference lookup.
     */
    public static final String EXTRA_OPTIONS = "NOTIFICATION_OPTIONS";

    /**
     * Click and delete intents carry only the id.
     */
    public static final String EXTRA_ID = "NOTIFICATION_ID";

    private final Context context;

    private final Options options;

    private final Class<?> triggerReceiver;

    private final Class<?> clickActivity;

    private final Class<?> clearReceiver;

    Notification (Context context, Options options, Class<?> triggerReceiver,
                  Class<?> clickActivity, Class<?> clearReceiver) {
        this.context = context;
        this.options = options;
        this.triggerReceiver = triggerReceiver;
        this.clickActivity = clickActivity;
        this.clearReceiver = clearReceiver;
    }

    public Context getContext () {
        return context;
    }

    public Options getOptions () {
        return options;
    }

    /**
     * Keeps the options and sets the alarm that reaches the trigger receiver at "at".
     */
    void schedule () {
        String id = String.valueOf(options.getId());
        String json = options.getDict().toString();
        // Both files are written before the alarm is set; the receivers file lets cancel rebuild
        // the alarm's intent later.
        prefs(context, "").edit().putString(id, json).apply();
        prefs(context, ".receivers").edit().putString(id, triggerReceiver.getName()).apply();
        // An explicit component by class name, built the same way in cancel so the two intents
        // match.
        Intent intent = new Intent().setClassName(context, triggerReceiver.getName())
                .putExtra(EXTRA_OPTIONS, json);
        // RTC_WAKEUP counts wall-clock milliseconds and wakes the device; with request code id and
        // FLAG_UPDATE_CURRENT, rescheduling an id with the same receiver updates the existing
        // PendingIntent's extras and replaces its alarm.
        getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, options.getTriggerTime(),
                PendingIntent.getBroadcast(context, options.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Posts the notification in the status bar.
     */
    void show () {
        int id = options.getId();
        // The id as request code keeps each notification's PendingIntents apart, since extras
        // don't count when intents are compared.
        Intent click = new Intent(context, clickActivity).putExtra(EXTRA_ID, id);
        Intent clear = new Intent(context, clearReceiver).putExtra(EXTRA_ID, id);
        android.app.Notification notification = new android.app.Notification.Builder(context)
                .setContentTitle(options.getTitle())
                .setContentText(options.getText())
                .setWhen(options.getTriggerTime())
                .setSound(options.getSound())
                .setSmallIcon(options.getIcon("smallIcon"))
                .setLargeIcon(options.getIcon("icon"))
                .setContentIntent(PendingIntent.getActivity(context, id, click, PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(context, id, clear, PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        // Notifying with an id already shown replaces that entry.
        getNotificationManager(context).notify(id, notification);
    }

    /**
     * Dismisses the notification with this id.
     */
    static void clear (Context context, int id) {
        getNotificationManager(context).cancel(id);
    }

    /**
     * Cancels the alarm of the notification with this id, dismisses it and forgets its options.
     */
    static void cancel (Context context, int id) {
        String key = String.valueOf(id);
        String receiver = prefs(context, ".receivers").getString(key, null);
        // A null receiver means nothing was scheduled under this id or it was already cancelled;
        // then no alarm is touched.
        if (receiver != null) {
            // Without extras this still matches the scheduled intent, as intent matching ignores
            // extras; component and request code are what count.
            Intent intent = new Intent().setClassName(context, receiver);
            getAlarmManager(context).cancel(
                    PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Dismissed and forgotten even when no alarm exists, so cancel also serves a notification
        // that already fired.
        clear(context, id);
        prefs(context, "").edit().remove(key).apply();
        prefs(context, ".receivers").edit().remove(key).apply();
    }

    static SharedPreferences prefs (Context context, String suffix) {
        // MODE_PRIVATE files, one per suffix: "" for options, ".receivers" for class names.
        return context.getSharedPreferences(PREF_KEY + suffix, Context.MODE_PRIVATE);
    }

    private static AlarmManager getAlarmManager (Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager getNotificationManager (Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
