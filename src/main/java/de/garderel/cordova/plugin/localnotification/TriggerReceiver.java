/*
 * Runs when a scheduled local notification fires, and for notifications whose data carries an
 * isPrayer flag it keeps one self-renewing chain of prayer reminders going. onTrigger first drops
 * a prayer alert that is more than 90 minutes late and cancels every other prayer notification. It
 * then lets the base receiver show the alert and fire the trigger event. Next it calls
 * setNextPrayTime, which recomputes today's and tomorrow's times with PrayTime from settings
 * stored in that same data. That method schedules at most one follow-up with id+1, routed back to
 * this class, so each firing schedules the next and the chain stops whenever a step throws.
 */
package de.garderel.cordova.plugin.localnotification;

import android.content.Context;
import android.util.Log;

import de.garderel.cordova.plugin.notification.Builder;
import de.garderel.cordova.plugin.notification.Manager;
import de.garderel.cordova.plugin.notification.Notification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The alarm manager implicitly calls onReceive() if the alarm is fired.
 */
public class TriggerReceiver
    extends  de.garderel.cordova.plugin.notification.TriggerReceiver
{
    public static Context myContext;    

    /**
     * Called when a local notification was triggered.
     *
     * @param notification Wrapper around the local notification.
     * @param updated      Notification was updated instead of schedule.
     */
    @Override
    public void onTrigger (Notification notification, boolean updated) {

        // The options dict is read once and reused after super.onTrigger; its data entry is itself
        // a JSON string, so each block below parses it again.
        JSONObject options = notification.getOptions().getDict() ;
        boolean doNotification = true;
        // check if a prayer notification, skip if so and more than 90 min have passed ( 3600 * 1.5 = 5400 sec = 90 min)
        if(options.has("data")){
            try{
                JSONObject data = new JSONObject(options.optString("data", ""));
                if(data.has("isPrayer")){
                    Date now = new Date();
                    // The at option is compared in seconds, so the current time is divided down
                    // from milliseconds; with at = 10000, a trigger at 15401 or later is
                    // suppressed, while the chain below still continues.
                    long nowTimeStamp = now.getTime()/1000L;
                    long notificationTime = options.getLong("at");
                    if (nowTimeStamp > notificationTime + 5400 ) doNotification = false; 
                    // remove any other prayer notification (toggling prayer notification)
                    List<JSONObject> optionsOthers = Manager.getInstance(notification.getContext()).getOptionsByType(Notification.Type.ALL);
                    JSONArray myOptions = new JSONArray(optionsOthers);
                    for(int i=0; i< myOptions.length(); i++){
                        JSONObject myOption = myOptions.getJSONObject(i);
                        if(myOption.has("data")){
                            JSONObject dataOthers = new JSONObject(myOption.optString("data", ""));
                            if(dataOthers.has("isPrayer")){
                                int id = myOption.getInt("id");
                                // delete all but the current notification
                                if(id != options.getInt("id")){
                                    Manager.getInstance(notification.getContext()).clear(id);
                                    Manager.getInstance(notification.getContext()).cancel(id);
                                }
                            }
                        }}
                }
            } catch (Exception ex) {
                // An exception only ends this block; doNotification keeps whatever value it
                // already had, so a payload that fails to parse is still shown.
                Log.w("Sample.info", "bad json, " + ex.getMessage());
            }   
        }


        // Suppression skips only the display and the trigger event; the next prayer is still
        // scheduled below, so a late alert does not break the chain.
        if(doNotification){
            super.onTrigger(notification, updated);
            // Updates go through the base handling but fire no trigger event; only first
            // deliveries do.
            if (!updated) {
                LocalNotification.fireEvent("trigger", notification);
            }
        }

        // check if a prayer notification, set next time if so
        if(options.has("data")){
            try{
                JSONObject data = new JSONObject(options.optString("data", ""));
                if(data.has("isPrayer")){
                    setNextPrayTime(notification, updated);
                }
            } catch (Exception ex) {
                Log.w("Sample.info", "bad json, " + ex.getMessage());
            }   
        }
    }

     /**
     * Build notification specified by options.
     *
     * @param builder
     *          Notification builder
     */
    @Override
    public Notification buildNotification (Builder builder) {
        // Notifications built here route trigger, click and clear back to this package's classes,
        // so follow-ups scheduled below come back through onTrigger.
        return builder
               .setTriggerReceiver(TriggerReceiver.class)
                .setClickActivity(ClickActivity.class)
                .setClearReceiver(ClearReceiver.class)
                .build();
    }

    // reads the prayer settings from the notification's data,
    // finds the next prayer event that should be notified and schedules it (id+1)
    private void setNextPrayTime (Notification notification, boolean updated) {
        
        // get the input preferances
        JSONObject options = notification.getOptions().getDict() ;
        if(options.has("data")){
            try{
                 JSONObject data = new JSONObject(options.optString("data", ""));
                 if(data.has("isPrayer")){
                    // get calc method
                    String method = data.optString("method", "");
                   
                    // get adjust options
                    JSONObject adjust = new JSONObject(data.optString("adjust","")); 
                    String asr = adjust.optString("asr", ""); 
                    String highLats = adjust.optString("highLats", ""); 
                    String midnight = adjust.optString("midnight", ""); 

                    // get prayer times
                    JSONArray prayersData = new JSONArray(data.optString("prayers",""));

                    // get lat, lng & zone
                    double latitude = data.getDouble("lat");
                    double longitude = data.getDouble("lng");
                    double timezone = data.getDouble("timeZone");


                    PrayTime prayers = new PrayTime();  
                    // Defaults are set first and replaced only on an exact, case-sensitive match,
                    // so an unknown or empty setting falls back to MWL, Shafii Asr and no
                    // high-latitude adjustment.
                    prayers.setCalcMethod(prayers.MWL);
                   if ("ISNA".equals(method))
                        prayers.setCalcMethod(prayers.ISNA);
                    else if ("Egypt".equals(method))
                        prayers.setCalcMethod(prayers.Egypt);
                    else if ("Makkah".equals(method))
                        prayers.setCalcMethod(prayers.Makkah);
                    else if ("Karachi".equals(method))
                        prayers.setCalcMethod(prayers.Karachi);
                    else if ("Tehran".equals(method))
                        prayers.setCalcMethod(prayers.Tehran);
                    else if ("Jafari".equals(method))
                        prayers.setCalcMethod(prayers.Jafari);

                    prayers.setAsrJuristic(prayers.Shafii);
                    if ("Hanafi".equals(asr)){
                        prayers.setAsrJuristic(prayers.Hanafi);
                    }

                    prayers.setAdjustHighLats(prayers.None);
                    if ("NightMiddle".equals(highLats))
                        prayers.setAdjustHighLats(prayers.MidNight);
                    else if ("OneSeventh".equals(highLats))
                        prayers.setAdjustHighLats(prayers.OneSeventh);
                    else if ("AngleBased".equals(highLats))
                        prayers.setAdjustHighLats(prayers.AngleBased);

                    // times are parsed below as "HH:mm"
                    prayers.setTimeFormat(prayers.Time24); 
                 
                    int[] offsets = {0, 0, 0, 0, 0, 0, 0} ; // {Fajr,Shuruk,Dhuhr,Asr,Maghrib,Isha, Midnight}
                    // Entry 0 serves imsak and entry 8 serves midnight; their corrections are
                    // multiplied by 60 into seconds and applied directly to the computed times
                    // rather than through tune.
                    int imsakCorrection = prayersData.getJSONObject(0).getInt("correction") *60;      
                    int midNightCorrection = prayersData.getJSONObject(8).getInt("correction") *60;     

                    // The loop skips the first and last entries; with nine entries i runs from 1
                    // to 7 and fills offsets[0..6], while more than nine overflows offsets and
                    // throws.
                    for(int i=1; i < prayersData.length() -1 ; i++){
                        offsets[i-1] = prayersData.getJSONObject(i).getInt("correction");
                    }
                    prayers.tune(offsets);

                    Date now = new Date();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(now);
                    
                    //retuns an ArrayList 
                    ArrayList<String> prayerTimes = prayers.getPrayerTimes(cal, latitude, longitude, timezone);


                    // cal is moved one day ahead after the first call so the second call yields
                    // tomorrow's times.
                    cal.add(Calendar.DATE, 1 );
                    ArrayList<String> prayerTimes2 = prayers.getPrayerTimes(cal, latitude, longitude, timezone);


                     // prayerTimesLong holds epoch seconds for two days in nine slots each (imsak,
                     // the seven PrayTime strings, midnight), giving 18 entries; the fixed indices
                     // below and the i % 9 lookups rely on getPrayerTimes returning seven strings.
                     ArrayList <Long> prayerTimesLong = new ArrayList<Long>();
                    
                    Calendar c;

                    // fill today's + tomorrow's prayer times in seconds
                    prayerTimesLong.add(0L);
                    for(int i=0; i< prayerTimes.size(); i++){
                        c = Calendar.getInstance();
                        // Each string is read as HH:mm at fixed positions and placed on the
                        // current date in the device's default time zone.
                        c.set(c.HOUR_OF_DAY, Integer.parseInt(prayerTimes.get(i).substring(0, 2)));
                        c.set(c.MINUTE, Integer.parseInt(prayerTimes.get(i).substring(3, 5)));
                        c.set(c.SECOND, 0);  c.set(c.MILLISECOND, 0); //fix to zero
                        prayerTimesLong.add(c.getTime().getTime()/1000);
                    }
                    // Example: fajr at 05:00 with an imsak correction of 3 minutes gives 05:00 -
                    // 600 s + 180 s = 04:53.
                    prayerTimesLong.set(0, prayerTimesLong.get(1) - 600 +imsakCorrection ); // imsak is 10 mins before fajr
                    if ("Jafari".equals(midnight)){
                        // Midnight is the midpoint between slot 5 and a next-day time, which is
                        // slot 1 here and slot 2 in the other branch. Example: slot 5 at 18:00 and
                        // slot 1 at 05:00 plus one day give (18:00 + 29:00) / 2 = 23:30, after
                        // which the correction in seconds is added.
                        prayerTimesLong.add(((prayerTimesLong.get(5) + (prayerTimesLong.get(1) + 24*60*60))/2)+midNightCorrection); // midNight based on Jafari: starting from sunset to fajr
                    }else{
                        prayerTimesLong.add(((prayerTimesLong.get(5) + (prayerTimesLong.get(2) + 24*60*60))/2)+midNightCorrection); // midNight based on shafi:  (sunset to sunrise)
                    }
                    prayerTimesLong.add(0L); // placeholder for tomorrow's imsak, set below
                  
                    for(int i=0; i< prayerTimes2.size(); i++){
                        c = Calendar.getInstance();
                        // The date is advanced before hour and minute are set, so tomorrow's
                        // strings land on tomorrow's date.
                        c.add(c.DATE, 1 );
                        c.set(c.HOUR_OF_DAY, Integer.parseInt(prayerTimes2.get(i).substring(0, 2)));
                        c.set(c.MINUTE, Integer.parseInt(prayerTimes2.get(i).substring(3, 5)));
                        c.set(c.SECOND, 0);  c.set(c.MILLISECOND, 0); //fix to zero
                        prayerTimesLong.add(c.getTime().getTime()/1000);
                    }
                    // Tomorrow reuses the same formulas shifted by nine: slots 10, 11 and 14
                    // correspond to today's 1, 2 and 5.
                    prayerTimesLong.set(9, prayerTimesLong.get(10) - 600 +imsakCorrection ); // imsak is 10 mins before fajr
                    if ("Jafari".equals(midnight)){
                        prayerTimesLong.add(((prayerTimesLong.get(14) + (prayerTimesLong.get(10) + 24*60*60))/2)+midNightCorrection); // midNight based on Jafari: starting from sunset to fajr
                    }else{
                        prayerTimesLong.add(((prayerTimesLong.get(14) + (prayerTimesLong.get(11) + 24*60*60))/2)+midNightCorrection); // midNight based on shafi:  (sunset to sunrise)
                    }

                    // keep times in ascending order, add 1 day where needed
                    long lastTime = 0;
                    // A time parsed onto the wrong day, such as an isha string of 00:30 placed at
                    // the start of today, is smaller than the slot before it and moves forward one
                    // day; lastTime takes the adjusted value, so later slots compare against that.
                    for(int i=0; i< prayerTimesLong.size(); i++){
                        // if earlier than the previous time, add one day 
                         if (prayerTimesLong.get(i) < lastTime) prayerTimesLong.set(i, prayerTimesLong.get(i) + (24*60*60));
                         lastTime = prayerTimesLong.get(i);
                    }


                    // now setting notification

                    options.getLong("at");
 
                    // Copying through toString lets the follow-up carry every existing option
                    // while the edits below leave the current notification's dict untouched.
                    JSONObject newOptions = new JSONObject(options.toString());

                    // set a 2 min buffer
                    long nowTimeStamp = now.getTime()/1000L + 120; 
                    int earlyMinutes, iqamahMinutes ; boolean isActive, isSilent, isDuaa ;
                    long earlyTime, iqamahTime;
                     // go through today's and tomorrow's prayers
                    for(int i=0; i < prayerTimesLong.size() ; i++) {
                        // i % 9 maps tomorrow's slots 9 to 17 onto the same settings and strings
                        // as today's 0 to 8; active and silent are required, while early and
                        // iqamah read as 0 when absent, which disables those reminders.
                        JSONObject prayerData = prayersData.getJSONObject(i % 9);
                        isActive = prayerData.getBoolean("active");
                        earlyMinutes = prayerData.optInt("early");
                        isSilent = prayerData.getBoolean("silent");
                        iqamahMinutes = prayerData.optInt("iqamah");

                        if(isActive){

                            JSONArray prayersStrings = new JSONArray(data.optString("strings",""));
                            JSONObject prayerStrings = prayersStrings.getJSONObject(i % 9);
                            

                            // Example: a slot at 12:30 with early 15 and iqamah 20 gives an early
                            // reminder at 12:15 and an iqamah reminder at 12:50, all in seconds.
                            earlyTime     = prayerTimesLong.get(i) - (earlyMinutes*60);
                            iqamahTime    = prayerTimesLong.get(i) + (iqamahMinutes*60);
                      
                            // check for early notification:
                            if (earlyTime  >  nowTimeStamp && earlyMinutes > 0){
                                // Removing sound keeps the early reminder from inheriting a sound
                                // copied from the current notification.
                                newOptions.remove("sound");
                                newOptions.put("title",prayerStrings.optString("earlyNotification", ""));
                                newOptions.put("text", prayerStrings.optString("earlyNotificationSubtitle", ""));
                                newOptions.put("at", earlyTime);
                                // Every follow-up takes the current id plus one, so ids grow by
                                // one along the chain.
                                newOptions.put("id",options.getLong("id") + 1 );
                                newOptions.put("icon",  "file://img/home-prayerTimes.png");
                                newOptions.put("smallIcon","file://img/icon.png");

                                // set the early notification
                                 Manager.getInstance(notification.getContext()).schedule(newOptions, TriggerReceiver.class) ;
                                 // Returning here ends the scan, so the next event is found only
                                 // when this reminder fires and calls the method again.
                                 return ;

                            // get the new prayer time
                            } else if(prayerTimesLong.get(i) > nowTimeStamp && !isSilent ){

                                isDuaa = prayerData.getBoolean("duaa");
                                String notificationSound = prayerData.optString("sound", "") ;
                                if( notificationSound.equals("") || notificationSound.equals("Default")){
                                    newOptions.remove("sound");
                                }else{
                                    if(isDuaa){
                                        notificationSound = "file://sounds/"+ notificationSound +"-Duaa.mp3"; 
                                    }else{
                                        notificationSound = "file://sounds/"+ notificationSound +".mp3"; 
                                    }
                                    newOptions.put("sound", notificationSound);
                                }
                                newOptions.put("title", prayerStrings.optString("title", ""));
                                newOptions.put("text", prayerStrings.optString("subTitle", ""));
                                newOptions.put("at", prayerTimesLong.get(i));
                                newOptions.put("id", options.getLong("id") + 1 );
                                // Slots 1 to 7 and 10 to 16 have a matching PrayTime string, which
                                // is appended to the subtitle; the imsak and midnight slots (0, 8,
                                // 9, 17) keep the plain subtitle.
                                if(i != 0 && i != 8 && i < 9)
                                    newOptions.put("text", prayerStrings.optString("subTitle", "") + " " + prayerTimes.get(i-1)); 
                                if(i != 9 && i != 17 && i >= 9) 
                                    newOptions.put("text", prayerStrings.optString("subTitle", "") + " " + prayerTimes2.get(i-9-1)); 
                                newOptions.put("icon",  "file://img/home-prayerTimes.png");
                                newOptions.put("smallIcon","file://img/icon.png");

                                // set the prayer notification
                                 Manager.getInstance(notification.getContext()).schedule(newOptions, TriggerReceiver.class) ;
                                 return ;

                            // check if iqamah notification is needed
                            } else if (iqamahTime >  nowTimeStamp && iqamahMinutes > 0){
                                // The iqamah sound comes from the top-level data rather than the
                                // per-slot settings, and it always replaces any copied sound.
                                newOptions.put("sound", data.optString("iqamahSound", ""));
                                newOptions.put("title",prayerStrings.optString("IqamahNotification", ""));
                                newOptions.put("text", prayerStrings.optString("IqamahNotificationSubtitle", ""));
                                newOptions.put("at", iqamahTime);
                                newOptions.put("id",options.getLong("id") + 1 );
                                newOptions.put("icon",  "file://img/home-prayerTimes.png");
                                newOptions.put("smallIcon","file://img/icon.png");

                                // set the iqamah notification
                                 Manager.getInstance(notification.getContext()).schedule(newOptions, TriggerReceiver.class) ;
                                 return ;
                            }   
                        }
                    }


                }
            } catch (Exception ex) {
                // A missing key, bad JSON or index error lands here, so no follow-up is scheduled
                // and the chain ends.
                Log.w("Sample.info", "bad json, " + ex.getMessage());
            }   
        }
    }





}
