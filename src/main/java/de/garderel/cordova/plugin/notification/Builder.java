/*
 * Collects a context, the page's option object and the classes that a notification's intents name,
 * then passes them to Notification's package-private constructor. Setters return the builder for
 * chaining and may come in any order before build. Classes left unset stay null: schedule uses
 * only the trigger receiver, show the click activity and clear receiver.
 */
package de.garderel.cordova.plugin.notification;

import android.content.Context;

import org.json.JSONObject;

/**
 * Builds a local notification from its options and the components that receive its events.
 */
public class Builder {

    private final Context context;

    private final Options options;

    private Class<?> triggerReceiver;

    private Class<?> clickActivity;

    private Class<?> clearReceiver;

    public Builder (Context context, JSONObject options) {
        this.context = context;
        // Options keeps this JSONObject itself, so later edits to it show in the built
        // notification.
        this.options = new Options(context, options);
    }

    public Builder setTriggerReceiver (Class<?> receiver) {
        triggerReceiver = receiver;
        return this;
    }

    public Builder setClickActivity (Class<?> activity) {
        clickActivity = activity;
        return this;
    }

    public Builder setClearReceiver (Class<?> receiver) {
        clearReceiver = receiver;
        return this;
    }

    public Notification build () {
        return new Notification(context, options, triggerReceiver, clickActivity, clearReceiver);
    }
}
