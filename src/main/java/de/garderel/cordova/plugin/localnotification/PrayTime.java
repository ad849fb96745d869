/*
 * Computes seven daily prayer times from an approximate solar position. getPrayerTimes stores the
 * latitude and a Julian date in fields, then finds each time with sunAngleTime, midDay or asrTime,
 * which evaluate sunPosition at a rough hour of the day. Times stay in local mean hours and are
 * shifted to the time zone and tuned only when formatted. The setters must come before
 * getPrayerTimes, and since lat and jDate are overwritten on every call, one instance serves one
 * computation at a time.
 */
package de.garderel.cordova.plugin.localnotification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Prayer times of a day from the sun's position: Dhuhr at solar noon, sunrise and sunset with the
 * sun 0.833 degrees below the horizon, Fajr and Isha at the method's angles, Asr by the shadow's
 * length.
 */
public class PrayTime {

    // calculation methods
    public static final int MWL = 0, ISNA = 1, Egypt = 2, Makkah = 3, Karachi = 4, Tehran = 5, Jafari = 6;

    // asr: a thing's shadow is its noon shadow plus once (Shafii) or twice (Hanafi) its length
    public static final int Shafii = 0, Hanafi = 1;

    // high latitudes: the part of the night that bounds Fajr and Isha
    public static final int None = 0, MidNight = 1, OneSeventh = 2, AngleBased = 3;

    // time formats
    public static final int Time24 = 0;

    // per method: Fajr angle, Maghrib angle (0: at sunset), Isha angle or minutes after Maghrib,
    // 1 where Isha is in minutes
    private static final double[][] METHODS = {
        {18, 0, 17, 0}, {15, 0, 15, 0}, {19.5, 0, 17.5, 0}, {18.5, 0, 90, 1},
        {18, 0, 18, 0}, {17.7, 4.5, 14, 0}, {16, 4, 14, 0}};

    /**
     * Index into METHODS; a value outside 0 to 6 makes getPrayerTimes throw
     * ArrayIndexOutOfBoundsException.
     */
    private int calcMethod = MWL;
    /**
     * Added to 1 to give asrTime's shadow factor: Shafii 1, Hanafi 2.
     */
    private int asrJuristic = Shafii;
    /**
     * None leaves NaN times as they are; any other value bounds Fajr and Isha by nightPortion.
     */
    private int adjustHighLats = None;
    /**
     * Minutes per time, in the order of the result; tune must give at least seven, or
     * getPrayerTimes throws while formatting.
     */
    private int[] offsets = new int[7];

    /**
     * Shared by the helpers during one getPrayerTimes call: the latitude in degrees and the Julian
     * date of local mean midnight.
     */
    private double lat;
    private double jDate;

    public void setCalcMethod (int method) {
        calcMethod = method;
    }

    public void setAsrJuristic (int method) {
        asrJuristic = method;
    }

    public void setAdjustHighLats (int method) {
        adjustHighLats = method;
    }

    // Time24, zero-padded "HH:mm", is the one format
    public void setTimeFormat (int format) {
    }

    // minutes added to Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib and Isha
    public void tune (int[] minutes) {
        // Cloned, so later writes to the caller's array don't change the offsets.
        offsets = minutes.clone();
    }

    /**
     * The seven times of the date, as "HH:mm" in the given time zone (hours from UTC);
     * "-----" where the sun does not reach the angle.
     */
    public ArrayList<String> getPrayerTimes (Calendar date, double latitude, double longitude, double timeZone) {
        lat = latitude;
        // Julian date of 0h UT on the calendar date, moved by the longitude in days at 15 degrees
        // an hour: longitude 45 subtracts 45/360 = 0.125 day, so jDate + h/24 is local mean hour
        // h.
        jDate = julianDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH))
                - longitude / (15 * 24);
        double[] method = METHODS[calcMethod];
        // Each time evaluates the sun at a rough hour (5 Fajr, 6 sunrise, 12 noon, 13 Asr, 18
        // evening) in a single pass with no refining; sunrise and sunset use 0.833 degrees, and
        // NaN marks an angle the sun never reaches.
        double[] times = {
            sunAngleTime(method[0], 5, true),
            sunAngleTime(0.833, 6, true),
            midDay(12),
            asrTime(asrJuristic + 1, 13),
            sunAngleTime(0.833, 18, false), 0, 0};
        // A Maghrib angle of 0 means Maghrib is sunset; Tehran and Jafari use 4.5 and 4 degrees
        // instead.
        times[5] = method[1] == 0 ? times[4] : sunAngleTime(method[1], 18, false);
        // Makkah's Isha is in minutes: 90 / 60 adds 1.5 hours to Maghrib.
        times[6] = method[3] == 1 ? times[5] + method[2] / 60 : sunAngleTime(method[2], 18, false);

        if (adjustHighLats != None) {
            // fixHour wraps the night across midnight: sunset 22.83 and sunrise 3.9 give 3.9 -
            // 22.83 = -18.93, fixed to 5.07 hours.
            double night = fixHour(times[1] - times[4]);
            double fajr = nightPortion(method[0]) * night;
            // Fajr moves to the bound when the sun never reaches the angle or when it comes
            // earlier than the allowed part of the night before sunrise; in Helsinki at midsummer
            // 5 h 4 min / 7 = 43 minutes before 03:54 gives 03:11.
            if (Double.isNaN(times[0]) || fixHour(times[1] - times[0]) > fajr)
                times[0] = times[1] - fajr;
            double isha = nightPortion(method[2]) * night;
            // Isha is bounded only when it is angle-based; minutes after Maghrib stay as computed.
            if (method[3] == 0 && (Double.isNaN(times[6]) || fixHour(times[6] - times[4]) > isha))
                times[6] = times[4] + isha;
        }

        ArrayList<String> result = new ArrayList<String>();
        for (int i = 0; i < times.length; i++)
            result.add(format(times[i] + timeZone - longitude / 15 + offsets[i] / 60.0));
        return result;
    }

    /**
     * Part of the night used as the bound: half for MidNight, a seventh for OneSeventh, and angle
     * / 60 otherwise, so AngleBased with 18 degrees gives 0.3 of the night.
     */
    private double nightPortion (double angle) {
        if (adjustHighLats == MidNight)
            return 1 / 2.0;
        if (adjustHighLats == OneSeventh)
            return 1 / 7.0;
        return angle / 60;
    }

    // solar noon in UTC hours at longitude 0, from the guessed hour of the day
    private double midDay (double hour) {
        // sunPosition's second value is the equation of time in hours, by which noon shifts from
        // 12; fixHour also absorbs a jump of 24 when its two wrapped terms straddle midnight.
        return fixHour(12 - sunPosition(jDate + hour / 24)[1]);
    }

    // when the sun stands the angle below the horizon, before or after noon
    private double sunAngleTime (double angle, double hour, boolean beforeNoon) {
        double decl = sunPosition(jDate + hour / 24)[0];
        // Hour angle in hours from the cosine rule for an altitude of -angle; when the argument
        // leaves -1..1, acos gives NaN, which flows through to "-----".
        double t = Math.toDegrees(Math.acos((-dsin(angle) - dsin(decl) * dsin(lat)) / (dcos(decl) * dcos(lat)))) / 15;
        return midDay(hour) + (beforeNoon ? -t : t);
    }

    // when a thing's shadow is its noon shadow plus factor times its length
    private double asrTime (int factor, double hour) {
        double decl = sunPosition(jDate + hour / 24)[0];
        // Altitude at which the shadow is factor plus the noon shadow tan(|lat - decl|): at the
        // equator on the equinox, atan(1/1) = 45 degrees for Shafii and atan(1/2) = 26.6 for
        // Hanafi.
        double altitude = Math.toDegrees(Math.atan(1 / (factor + Math.tan(Math.toRadians(Math.abs(lat - decl))))));
        // Negated because sunAngleTime takes degrees below the horizon; Asr is after noon.
        return sunAngleTime(-altitude, hour, false);
    }

    // the sun's declination (degrees) and the equation of time (hours) on a Julian day
    private static double[] sunPosition (double jd) {
        // Days since the Julian date 2451545.0; g, q and l are anomaly, mean longitude and
        // ecliptic longitude in degrees, e the obliquity.
        double d = jd - 2451545.0;
        double g = 357.529 + 0.98560028 * d;
        double q = 280.459 + 0.98564736 * d;
        double l = q + 1.915 * dsin(g) + 0.020 * dsin(2 * g);
        double e = 23.439 - 0.00000036 * d;
        // Right ascension via atan2, in hours between -12 and 12 before fixHour.
        double ra = Math.toDegrees(Math.atan2(dcos(e) * dsin(l), dcos(l))) / 15;
        // Declination in degrees, and mean longitude minus right ascension in hours as the
        // equation of time; both terms are wrapped to 0..24, so the difference can be off by 24.
        return new double[] {Math.toDegrees(Math.asin(dsin(e) * dsin(l))), fixHour(q / 15) - fixHour(ra)};
    }

    private static double julianDate (int year, int month, int day) {
        // January and February count as months 13 and 14 of the year before, so the leap day falls
        // at the end of the counted year.
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        double a = Math.floor(year / 100.0);
        // Gregorian correction from the century: for 1999, a = 19 and b = 2 - 19 + 4 = -13.
        double b = 2 - a + Math.floor(a / 4);
        // The result is at 0h UT, hence the .5: 2000-01-01 gives 2452653 + 428 + 1 - 13 - 1524.5 =
        // 2451544.5.
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    private static String format (double time) {
        if (Double.isNaN(time))
            return "-----";
        // Rounding to minutes can reach 1440 from 23:59.6, and % 1440 turns that into 00:00.
        int minutes = (int) Math.round(fixHour(time) * 60) % (24 * 60);
        // Locale.US keeps ASCII digits, which callers read back with substring and
        // Integer.parseInt.
        return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
    }

    private static double fixHour (double hour) {
        // Wraps into 0..24 for negatives too: -1.5 becomes 22.5 and 25 becomes 1.
        return hour - 24 * Math.floor(hour / 24);
    }

    private static double dsin (double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double dcos (double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }
}
