/*
 * Checks PrayTime against cases whose answers follow from geometry or a method's rules: Dhuhr from
 * the equation of time, Asr shadows at the equator, Makkah's fixed Isha interval, tune offsets and
 * the high-latitude bounds. Each case uses a fresh PrayTime or changes one setting between calls,
 * and compares the formatted "HH:mm" strings or their minute differences.
 */
package de.garderel.cordova.plugin.localnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class PrayTimeTest {

    private static Calendar date(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        // clear() zeros the time of day and other fields so only the date counts; Calendar months
        // start at 0, hence month - 1.
        date.clear();
        date.set(year, month - 1, day);
        return date;
    }

    private static int minutes(String time) {
        // "HH:mm" to minutes since midnight; "-----" would throw NumberFormatException.
        return Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3, 5));
    }

    @Test
    public void dhuhrIsSolarNoonByTheEquationOfTime() {
        // the equation of time is -14:14 on February 11
        assertEquals("12:14", new PrayTime().getPrayerTimes(date(2024, 2, 11), 51.5, 0, 0).get(2));
    }

    @Test
    public void asrByTheShadowAtTheEquatorOnTheEquinox() {
        // the sun at 45 degrees (Shafii) is 3 hours past noon; at 26.6 degrees (Hanafi) 4 h 14 min
        PrayTime prayTime = new PrayTime();
        List<String> shafii = prayTime.getPrayerTimes(date(2024, 3, 20), 0, 0, 0);
        prayTime.setAsrJuristic(PrayTime.Hanafi);
        List<String> hanafi = prayTime.getPrayerTimes(date(2024, 3, 20), 0, 0, 0);
        // A tolerance of one minute covers the rounding of both times; at longitude 0 and zone 0
        // the times are local mean times.
        assertEquals(180, minutes(shafii.get(3)) - minutes(shafii.get(2)), 1);
        assertEquals(254, minutes(hanafi.get(3)) - minutes(hanafi.get(2)), 1);
    }

    @Test
    public void makkahIshaIs90MinutesAfterMaghrib() {
        PrayTime prayTime = new PrayTime();
        prayTime.setCalcMethod(PrayTime.Makkah);
        List<String> times = prayTime.getPrayerTimes(date(2024, 3, 20), 21.4225, 39.8262, 3);
        // Maghrib is sunset under Makkah and Isha is that value plus exactly 1.5 hours, so
        // rounding leaves the difference at 90.
        assertEquals(90, minutes(times.get(6)) - minutes(times.get(5)));
    }

    @Test
    public void tuneAddsItsMinutesToTheSevenTimes() {
        PrayTime prayTime = new PrayTime();
        // New York in summer, zone -4; the check assumes no tuned time crosses midnight.
        List<String> plain = prayTime.getPrayerTimes(date(2024, 6, 21), 40.7128, -74.006, -4);
        prayTime.tune(new int[] {1, 2, 3, 4, 5, 6, 7});
        List<String> tuned = prayTime.getPrayerTimes(date(2024, 6, 21), 40.7128, -74.006, -4);
        for (int i = 0; i < 7; i++)
            assertEquals(i + 1, minutes(tuned.get(i)) - minutes(plain.get(i)));
    }

    @Test
    public void highLatitudeSummerNightBoundsFajrAndIsha() {
        // in Helsinki at midsummer the sun stays above 18 degrees below the horizon all night
        PrayTime prayTime = new PrayTime();
        // With None the NaN from acos stays, so Fajr and Isha print as "-----".
        List<String> none = prayTime.getPrayerTimes(date(2024, 6, 21), 60.17, 24.94, 3);
        assertEquals("-----", none.get(0));
        assertEquals("-----", none.get(6));

        // sunrise 03:54, sunset 22:50: a seventh of the 5 h 4 min night is 43 minutes
        prayTime.setAdjustHighLats(PrayTime.OneSeventh);
        // OneSeventh replaces both NaN times; Isha at 22:50 plus 43.4 minutes rounds to 23:34.
        List<String> seventh = prayTime.getPrayerTimes(date(2024, 6, 21), 60.17, 24.94, 3);
        assertEquals("03:11", seventh.get(0));
        assertEquals("23:34", seventh.get(6));
    }
}
