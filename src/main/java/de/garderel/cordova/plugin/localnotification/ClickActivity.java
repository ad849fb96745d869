/*
 * Activity that a notification's content intent starts: it launches the app's own launch activity
 * and finishes at once, so it never stays on screen.
 */
package de.garderel.cordova.plugin.localnotification;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by a click on a notification: opens the app and finishes.
 */
public class ClickActivity extends Activity {

    @Override
    protected void onCreate (Bundle state) {
        super.onCreate(state);
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        finish();
    }
}
