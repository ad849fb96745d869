/*
 * Cordova plugin that only keeps the web view: pluginInitialize stores it in a static field and
 * onDestroy clears it. The static fireEvent, callable from receivers without a plugin instance,
 * turns an event name and a notification's options into a cordova.fireDocumentEvent call run on
 * that view.
 */
package de.garderel.cordova.plugin.localnotification;

import de.garderel.cordova.plugin.notification.Notification;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

/**
 * The plugin's part in the app: loaded at start, it holds the web view
 * to which the notifications' events are handed.
 */
public class LocalNotification extends CordovaPlugin {

    /**
     * Static so receivers reach the page without an instance; null before start and after destroy.
     */
    private static CordovaWebView page;

    @Override
    protected void pluginInitialize () {
        page = webView;
    }

    @Override
    public void onDestroy () {
        page = null;
    }

    /**
     * Hands an event and the notification's options to the page; while no page is up, it is dropped.
     */
    public static void fireEvent (String event, Notification notification) {
        // Read once into a local, so a page cleared between the check and the post is still the
        // one used.
        CordovaWebView view = page;
        if (view == null)
            return;
        String js = "javascript:cordova.fireDocumentEvent(" + JSONObject.quote(event) + ","
                + notification.getOptions().getDict() + ")";
        // Posting puts loadUrl on the view's thread; fireEvent returns before the page sees the
        // event.
        view.getView().post(() -> view.loadUrl(js));
    }
}
