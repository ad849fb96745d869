/*
 * Robolectric tests of the whole notification path: a notification is scheduled through Manager
 * for the TriggerReceiver of this package, its alarm is fired through the shadow AlarmManager, and
 * results are read back from the shadow NotificationManager, the stored options, the alarm intents
 * and the page's last loaded URL. Prayer notifications carry settings and strings in a data field,
 * and the tests compare the next scheduled alarm with times PrayTime computes for the same place.
 * All helpers read the shared shadow services of the test application.
 */
package de.garderel.cordova.plugin.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.lorroren.iMurshid.MainActivity;

import de.garderel.cordova.plugin.notification.Manager;
import de.garderel.cordova.plugin.notification.Notification;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class TriggerReceiverTest {

    // a place whose time zone is the JVM's, so that its times read right on this clock
    private static final double TZ = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
    /**
     * Far below 48.5 degrees, so the sun reaches 18 degrees below the horizon every night and
     * times never meets "-----".
     */
    private static final double LAT = 21.4;
    /**
     * Settings with no early or iqamah keys; JSONObject accepts the unquoted keys.
     */
    private static final String PLAIN = "{silent:false, duaa:false}";

    private final Application app = RuntimeEnvironment.getApplication();

    private static long now() {
        // Seconds, the unit of "at".
        return System.currentTimeMillis() / 1000L;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ShadowNotificationManager shown() {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    private ScheduledAlarm alarm(int id) throws JSONException {
        // Matches by the id inside each alarm's options extra; null when no alarm carries it.
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (options(alarm).getInt("id") == id)
                return alarm;
        return null;
    }

    private static JSONObject options(ScheduledAlarm alarm) throws JSONException {
        return new JSONObject(shadowOf(alarm.operation).getSavedIntent().getStringExtra(Notification.EXTRA_OPTIONS));
    }

    // the options of the alarm set for this id, at its "at"
    private JSONObject next(int id) throws JSONException {
        ScheduledAlarm alarm = alarm(id);
        assertNotNull("no alarm for " + id, alarm);
        JSONObject options = options(alarm);
        // The alarm time must equal at * 1000, as Options.getTriggerTime gives it.
        assertEquals(options.getLong("at") * 1000L, alarm.triggerAtTime);
        return options;
    }

    // schedules the notification as the page does, and fires its alarm as Android does
    private void fire(JSONObject options) throws JSONException {
        // Schedules for this package's receiver and fires its alarm; idling the main looper
        // delivers the broadcast and runs whatever it posted, such as the page's event.
        Manager.getInstance(app).schedule(options, TriggerReceiver.class);
        alarms().fireAlarm(alarm(options.getInt("id")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Set<Integer> storedIds() throws JSONException {
        Set<Integer> ids = new HashSet<Integer>();
        // Ids of every options entry left in the preference file.
        for (JSONObject options : Manager.getInstance(app).getOptionsByType(Notification.Type.ALL))
            ids.add(options.getInt("id"));
        return ids;
    }

    // a prayer notification: the imsak entry alone, or the seven times, active with these settings
    private static JSONObject prayer(int id, long at, boolean imsakOnly, int imsakCorrection, String settings)
            throws JSONException {
        JSONArray prayers = new JSONArray();
        JSONArray strings = new JSONArray();
        // Nine entries each in prayers and strings: entry 0 is imsak; imsakOnly activates it
        // alone, otherwise entries 1 to 7, and only entry 0 gets the correction.
        for (int i = 0; i < 9; i++) {
            prayers.put(new JSONObject(settings).put("active", imsakOnly ? i == 0 : i > 0 && i < 8)
                    .put("correction", i == 0 ? imsakCorrection : 0));
            strings.put(new JSONObject().put("title", "title" + i).put("subTitle", "sub" + i)
                    .put("earlyNotification", "early" + i).put("IqamahNotification", "iqamah" + i));
        }
        // Nested settings go in as JSON text; lng is TZ * 15, so PrayTime's shift timeZone - lng /
        // 15 is 0 and its times read directly on the JVM clock, e.g. TZ 3 gives lng 45.
        JSONObject data = new JSONObject().put("isPrayer", true).put("method", "MWL")
                .put("adjust", "{\"asr\":\"Shafii\",\"highLats\":\"None\",\"midnight\":\"Standard\"}")
                .put("prayers", prayers.toString()).put("strings", strings.toString())
                .put("lat", LAT).put("lng", TZ * 15).put("timeZone", TZ)
                .put("iqamahSound", "file://sounds/iqamah.mp3");
        // data itself is a string of JSON, as the page passes it.
        return new JSONObject().put("id", id).put("at", at).put("title", "prayer").put("data", data.toString());
    }

    // the seven times of today (0) or tomorrow (1) on this clock, in seconds
    private static List<Long> times(int day) {
        // One Calendar: the date is set once and each pass overwrites only hour, minute, second
        // and millisecond.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, day);
        List<Long> times = new ArrayList<Long>();
        for (String time : new PrayTime().getPrayerTimes(c, LAT, TZ * 15, TZ)) {
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
            c.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            times.add(c.getTimeInMillis() / 1000L);
        }
        return times;
    }

    @Test
    public void notificationFiresIsShownAndReachesThePage() throws Exception {
        // Starting MainActivity loads the plugin, so fireEvent has a page to reach.
        WebView page = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(100);
        fire(new JSONObject().put("id", 1).put("at", now()).put("title", "Fajr").put("text", "Time to pray"));

        android.app.Notification shown = shown().getNotification(1);
        assertEquals("Fajr", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Time to pray", shown.extras.getString(android.app.Notification.EXTRA_TEXT));
        // Only the prefix is fixed, since the options continue after id with at, title and text.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:cordova.fireDocumentEvent(\"trigger\",{\"id\":1,"));
    }

    @Test
    public void clickOpensTheApp() throws Exception {
        fire(new JSONObject().put("id", 2).put("at", now()));
        // Starts ClickActivity with the intent saved in the notification's content PendingIntent.
        ClickActivity click = Robolectric.buildActivity(ClickActivity.class,
                shadowOf(shown().getNotification(2).contentIntent).getSavedIntent()).setup().get();

        // The launch intent names MainActivity, and the activity is finishing right after.
        assertEquals(MainActivity.class.getName(), shadowOf(click).getNextStartedActivity().getComponent().getClassName());
        assertTrue(click.isFinishing());
    }

    @Test
    public void dismissalForgetsTheNotification() throws Exception {
        fire(new JSONObject().put("id", 3).put("at", now()));
        // Sending the delete intent stands for a swipe; the test expects no stored options to
        // remain afterwards.
        shown().getNotification(3).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(storedIds().isEmpty());
    }

    @Test
    public void soundIsItsAssetOrTheDefault() throws Exception {
        fire(new JSONObject().put("id", 4).put("at", now()).put("sound", "file://sounds/adhan.mp3"));
        fire(new JSONObject().put("id", 5).put("at", now()).put("sound", ""));

        assertEquals(Uri.parse("file:///android_asset/www/sounds/adhan.mp3"), shown().getNotification(4).sound);
        // An empty sound falls to RingtoneManager's default notification URI, which equals
        // Settings.System.DEFAULT_NOTIFICATION_URI.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, shown().getNotification(5).sound);
    }

    @Test
    public void prayerMoreThan90MinutesLateIsNotShownYetTheNextIsScheduled() throws Exception {
        // Due 91 minutes ago, one past the 90 the test name gives.
        fire(prayer(10, now() - 91 * 60, false, 0, PLAIN));

        assertNull(shown().getNotification(10));
        // Even unshown, the next prayer must be scheduled under id + 1.
        next(11);
    }

    @Test
    public void otherPrayerNotificationsAreCancelledAndOthersStay() throws Exception {
        // 20 is a pending prayer notification and 21 a plain one, both an hour out.
        Manager.getInstance(app).schedule(prayer(20, now() + 3600, false, 0, PLAIN), TriggerReceiver.class);
        Manager.getInstance(app).schedule(new JSONObject().put("id", 21).put("at", now() + 3600), TriggerReceiver.class);
        fire(prayer(22, now(), false, 0, PLAIN));

        assertNotNull(shown().getNotification(22));
        assertNull(alarm(20));
        // 20's options are gone too, 21 stays, and 23 is the next prayer scheduled by 22.
        assertEquals(Set.of(21, 22, 23), storedIds());
    }

    @Test
    public void nextPrayerIsTheFirstComingTimeAsIdPlusOne() throws Exception {
        fire(prayer(30, now(), false, 0, PLAIN));

        List<Long> times = new ArrayList<Long>(times(0));
        times.addAll(times(1));
        int k = 0;
        // Today's and tomorrow's times in one list; the first more than 120 seconds from now is
        // expected next. k % 7 is its place in the day and + 1 skips imsak entry 0, so k = 9,
        // tomorrow's Dhuhr, expects title3.
        while (times.get(k) <= now() + 120)
            k++;
        JSONObject next = next(31);
        assertEquals((long) times.get(k), next.getLong("at"));
        assertEquals("title" + (k % 7 + 1), next.getString("title"));
        // The text is the subtitle, a space and the time formatted in the JVM zone.
        String clock = new SimpleDateFormat("HH:mm").format(new Date(times.get(k) * 1000L));
        assertEquals("sub" + (k % 7 + 1) + " " + clock, next.getString("text"));
    }

    @Test
    public void earlyBeforeThePrayerSilentSkipsOnlyThePrayerThenIqamah() throws Exception {
        // the imsak correction sets imsak, the first entry of the day, three hours from now
        long fajr = times(0).get(0);
        // The test expects imsak at Fajr - 10 minutes + correction, chosen to land about three
        // hours ahead: now = Fajr + 1 h gives (3600 + 10800 + 600) / 60 = 250 and imsak = Fajr -
        // 600 + 15000 = now + 3 h; integer division can put it up to a minute earlier.
        int correction = (int) ((now() + 3 * 3600 - fajr + 600) / 60);
        long imsak = fajr - 600 + correction * 60;

        fire(prayer(40, now(), true, correction, "{early:30, iqamah:20, silent:false, duaa:false}"));
        JSONObject next = next(41);
        // With early 30 the next alarm comes 30 minutes before imsak, titled with the early
        // string.
        assertEquals(imsak - 30 * 60, next.getLong("at"));
        assertEquals("early0", next.getString("title"));

        fire(prayer(50, now(), true, correction, "{iqamah:20, silent:true, duaa:false}"));
        next = next(51);
        // Silent skips the prayer alarm but not the iqamah one 20 minutes later, which takes
        // data's iqamahSound.
        assertEquals(imsak + 20 * 60, next.getLong("at"));
        assertEquals("iqamah0", next.getString("title"));
        assertEquals("file://sounds/iqamah.mp3", next.getString("sound"));

        fire(prayer(60, now(), true, correction, "{iqamah:20, silent:false, duaa:true, sound:'Adhan'}"));
        next = next(61);
        assertEquals(imsak, next.getLong("at"));
        assertEquals("title0", next.getString("title"));
        assertEquals("file://sounds/Adhan-Duaa.mp3", next.getString("sound"));
    }
}
