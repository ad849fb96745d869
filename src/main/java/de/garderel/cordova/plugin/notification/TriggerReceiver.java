/*
 * Base receiver for the alarms that Notification.schedule sets: onReceive parses the options JSON
 * from the intent, lets the subclass's buildNotification set its components on a fresh Builder and
 * return the notification, then calls onTrigger, which by default shows it. Subclasses can
 * override onTrigger to add work around show.
 */
package de.garderel.cordova.plugin.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the alarm of a scheduled notification and shows it.
 */
public abstract class TriggerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
        try {
            // The options come from the intent alone; the stored copy is not read.
            JSONObject options = new JSONObject(intent.getStringExtra(Notification.EXTRA_OPTIONS));
            // updated is always false from this path.
            onTrigger(buildNotification(new Builder(context, options)), false);
        } catch (JSONException e) {
            // Malformed options are logged and the alarm shows nothing.
            Log.w("LocalNotification", "bad options, " + e.getMessage());
        }
    }

    /**
     * Called when a local notification was triggered.
     *
     * @param notification Wrapper around the local notification.
     * @param updated      Notification was updated instead of schedule.
     */
    public void onTrigger (Notification notification, boolean updated) {
        notification.show();
    }

    /**
     * Build notification specified by options.
     */
    public abstract Notification buildNotification (Builder builder);
}
