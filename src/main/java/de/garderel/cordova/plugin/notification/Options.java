package de.garderel.cordova.plugin.notification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.media.RingtoneManager;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The options of one local notification, as the page gave them.
 * A "file://x" path names the web asset www/x.
 */
public class Options {

    private final Context context;

    private final JSONObject dict;

    public Options (Context context, JSONObject dict) {
        this.context = context;
        this.dict = dict;
    }

    /**
     * The options as given.
     */
    public JSONObject getDict () {
        // The same object, not a copy; it is stored, put on alarm intents and handed to the page
        // as its JSON text.
        return dict;
    }

    int getId () {
        // optInt gives 0 when id is absent or not a number, so such notifications share id 0.
        return dict.optInt("id");
    }

    /**
     * Trigger time in milliseconds; "at" is in seconds since the epoch.
     */
    long getTriggerTime () {
        // An at of 1700000000 gives 1700000000000; a missing at gives 0, the epoch, an alarm
        // already due.
        return dict.optLong("at") * 1000L;
    }

    String getTitle () {
        return dict.optString("title", "");
    }

    String getText () {
        return dict.optString("text", "");
    }

    /**
     * The sound's URI; no sound, or an empty one, gives the default sound.
     */
    Uri getSound () {
        String sound = dict.optString("sound", "");
        if (sound.isEmpty())
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (sound.startsWith("file://"))
            return Uri.parse("file:///android_asset/www/" + sound.substring(7));
        return Uri.parse(sound);
    }

    /**
     * The icon that the option names, or the app's icon where there is no such asset.
     */
    Icon getIcon (String key) {
        String path = dict.optString(key, "");
        if (path.startsWith("file://")) {
            // try-with-resources closes the asset stream whether or not decoding succeeds.
            try (InputStream in = context.getAssets().open("www/" + path.substring(7))) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream returns null for data that isn't an image, which also falls to the
                // app's icon.
                if (bitmap != null)
                    return Icon.createWithBitmap(bitmap);
            } catch (IOException e) {
                // no such asset: the app's icon stands
            }
        }
        return Icon.createWithResource(context, context.getApplicationInfo().icon);
    }
}
