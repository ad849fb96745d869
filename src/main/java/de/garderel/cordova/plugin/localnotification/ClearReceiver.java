/*
 * Broadcast receiver reached through a notification's delete intent: it reads the notification's
 * id from the intent and has Manager cancel it, which drops the alarm, the status-bar entry and
 * the stored options.
 */
package de.garderel.cordova.plugin.localnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.garderel.cordova.plugin.notification.Manager;
import de.garderel.cordova.plugin.notification.Notification;

/**
 * Reached when a notification is dismissed: forgets it.
 */
public class ClearReceiver extends BroadcastReceiver {

    @Override
    public void onReceive (Context context, Intent intent) {
        Manager.getInstance(context).cancel(intent.getIntExtra(Notification.EXTRA_ID, 0));
    }
}
