/*
 * Robolectric test that MainActivity, once created, started and resumed, loads the www/index.html
 * asset into its web view and has the notification plugin loaded, so LocalNotification.fireEvent
 * reaches that web view.
 */
package com.lorroren.iMurshid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import de.garderel.cordova.plugin.localnotification.LocalNotification;
import de.garderel.cordova.plugin.notification.Builder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsThePageAndTheNotificationPlugin() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());

        // the plugin, loaded at start, hands its events to this page
        LocalNotification.fireEvent("trigger", new Builder(activity, new JSONObject("{\"id\":1}")).build());
        // fireEvent posts loadUrl to the view; idling the main looper runs it, else the last URL
        // would still be index.html.
        shadowOf(Looper.getMainLooper()).idle();
        // JSONObject.quote yields "trigger" with its quotes, and the options print as {"id":1}.
        assertEquals("javascript:cordova.fireDocumentEvent(\"trigger\",{\"id\":1})", shadowOf(view).getLastLoadedUrl());
    }
}
