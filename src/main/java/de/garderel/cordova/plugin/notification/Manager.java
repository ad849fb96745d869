/*
 * Entry point for the app's local notifications: each getInstance returns a fresh Manager holding
 * only the context, and every method passes through to Notification, whose preference files hold
 * all state, so instances can be created per call.
 */
package de.garderel.cordova.plugin.notification;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schedules, lists, clears and cancels the app's local notifications.
 */
public class Manager {

    private final Context context;

    private Manager (Context context) {
        this.context = context;
    }

    public static Manager getInstance (Context context) {
        return new Manager(context);
    }

    /**
     * Schedules the notification that these options describe, to reach the given trigger receiver.
     */
    public Notification schedule (JSONObject options, Class<?> receiver) {
        // Only the trigger receiver is set here; when the alarm fires, the receiver's
        // buildNotification gets a new Builder to set the rest.
        Notification notification = new Builder(context, options).setTriggerReceiver(receiver).build();
        notification.schedule();
        return notification;
    }

    /**
     * The options of every stored notification.
     */
    public List<JSONObject> getOptionsByType (Notification.Type type) {
        List<JSONObject> options = new ArrayList<JSONObject>();
        // The options file maps each id to its options JSON; receivers sit in a separate file and
        // are not listed. The type is not read: every entry is returned.
        for (Object json : Notification.prefs(context, "").getAll().values()) {
            try {
                // Values are strings, as schedule stores them.
                options.add(new JSONObject((String) json));
            } catch (JSONException e) {
                // A bad entry is logged and skipped, so the list can be shorter than the stored
                // count.
                Log.w("LocalNotification", "bad options, " + e.getMessage());
            }
        }
        return options;
    }

    /**
     * Dismisses the status-bar entry only; the alarm and the options stay.
     */
    public void clear (int id) {
        Notification.clear(context, id);
    }

    /**
     * Unlike clear, also drops the alarm and the stored options.
     */
    public void cancel (int id) {
        Notification.cancel(context, id);
    }
}
