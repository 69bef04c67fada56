package com.pelrivia.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferences of the SDK
 */
public abstract class SdkPreferences {

    /**
     * isForegroundServiceEnabled
     *
     * @param context used for current context
     * @return boolean true is foreground service is enabled, otherwise false
     */
    public static boolean isForegroundServiceEnabled(final Context context) {
        // Every accessor here opens the same private "sweepin_prefs" file. Renaming the file or a
        // key orphans stored values, and readers fall back to their defaults.
        SharedPreferences prefs =
                context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // False until setForegroundServiceEnabled has been called at least once.
        return prefs.getBoolean("foreground_service_enabled", false);
    }

    /**
     * setForegroundServiceEnabled
     *
     * @param context        used for current context
     * @param fServiceStatus status to set for the foreground service
     */
    public static void setForegroundServiceEnabled(final Context context,
                                                   boolean fServiceStatus) {
        SharedPreferences prefs =
                context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("foreground_service_enabled", fServiceStatus);
        // apply() updates the in-memory values at once and writes to disk in the background. A
        // read straight after sees the new value even before it is persisted.
        editor.apply();
    }

    /**
     * isStartBeaconManager
     *
     * @param context used for current context
     * @return boolean true if the beacon manager is flagged as started, otherwise false
     */
    public static boolean isStartBeaconManager(final Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("start_beacon_manager", false);
    }

    /**
     * setStartBeaconManager
     *
     * @param context used for current context
     * @param state   status to set for the beacon manager (start / pause)
     */
    public static void setStartBeaconManager(final Context context, boolean state) {
        SharedPreferences prefs =
                context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("start_beacon_manager", state);
        // Only records the flag; nothing in this method starts or pauses a manager.
        editor.apply();
    }

    /**
     * isStartLocationManager
     *
     * @param context used for current context
     * @return boolean true if the location manager is flagged as started, otherwise false
     */
    public static boolean isStartLocationManager(final Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("start_location_manager", false);
    }

    /**
     * setStartLocationManager
     *
     * @param context used for current context
     * @param state   status to set for the location manager (start / pause)
     */
    public static void setStartLocationManager(final Context context, boolean state) {
        SharedPreferences prefs =
                context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("start_location_manager", state);
        // Like the beacon flag, this only stores the state for later reads.
        editor.apply();
    }

    /**
     * setAppFirstLaunch
     *
     * @param context used for current context
     * @param state   status to set for the first launch
     */
    public  static void setAppFirstLaunch(final Context context, String state) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The first-launch marker is stored as a string, not a boolean, so callers must agree on
        // its values.
        editor.putString("app_first_launch", state);
        editor.apply();
    }

    /**
     * getAppFirstLaunch
     *
     * @param context used for current context
     */
    public static String getAppFirstLaunch(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // Returns "" when never set, which reads the same as a stored empty string.
        return prefs.getString("app_first_launch", "");
    }

    /**
     * setUserEmail used to save or update the user email
     *
     * @param context used for current context
     * @param email   the user email to store locally
     */
    public static void setUserEmail(final Context context, String email) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_email", email);
        editor.apply();
    }

    /**
     * getUserEmail
     *
     * @param context used for current context object
     * @return the stored email of the user
     */
    public static String getUserEmail(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // Falls back to "" when no email has been saved.
        return prefs.getString("user_email", "");
    }
    /**
     * setAnonymousId used to save or update the user's anonymous Id
     *
     * @param context used for current context
     * @param anonymousId   the user anonymousId to store locally
     */
    public static void setAnonymousId(final Context context, String anonymousId) {
        SharedPreferences prefs =
                context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("anonymous_id", anonymousId);
        editor.apply();
    }

    /**
     * getAnonymousId
     *
     * @param context used for current context object
     * @return the stored anonymousId of the user
     */
    public static String getAnonymousId(final Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // Falls back to "" until an anonymous id is stored.
        return prefs.getString("anonymous_id", "");
    }

    /**
     * isSqliteEnabled to save data in local sqlite database otherwise not storage
     *
     * @param context used for current context object
     * @return boolean if sqlite database is enabled
     */
    public static boolean isSqliteEnabled(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // Unlike the other flags in this file, this one defaults to true, so storage stays enabled
        // until explicitly turned off.
        return prefs.getBoolean("enable_sqlite", true);

    }

    /**
     * setSqliteEnabled set ot save data to local sqlite database
     *
     * @param state defined the enable to storage locally data
     * @param context used for current context object
     */
    public static void setSqliteEnabled(final Context context, boolean state){
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("enable_sqlite", state);
        editor.apply();
    }

    /**
     * isDetectOnlyClosestBeacon used to detect only the closest beacon
     *
     * @param context used for current context
     * @return return an boolean to notify if the closest mode is enabled, by default false
     */
    public static boolean isDetectOnlyClosestBeacon(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // Defaults to false, so every detected beacon counts until this is switched on.
        return prefs.getBoolean("detect_only_closest_beacon", false);
    }

    /**
     * setDetectOnlyClosestBeacon used to detect only the closest beacon
     *
     * @param state defined the closest state to storage locally data
     * @param context used for current context object
     */
    public static void setDetectOnlyClosestBeacon(final Context context, boolean state) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("detect_only_closest_beacon", state);
        editor.apply();
    }

    /**
     * getCurrentLatitude return the current latitude position
     *
     * @param context used for current context object
     * @return float of latitude position
     */
    public static float getCurrentLatitude(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // Returns 0 both when no location was stored and for a real latitude of 0.
        return prefs.getFloat("curr_lat", 0);

    }

    /**
     * getCurrentLongitude return the current longitude position
     *
     * @param context used for current context object
     * @return float of longitude position
     */
    public static float getCurrentLongitude(final Context context){
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getFloat("curr_lng", 0);
    }

    public static void setCurrentLocation(final Context context, float currentLat, float currentLng) {
        // Only this accessor tolerates a null context, and it silently drops the update. The
        // others throw NullPointerException at getSharedPreferences.
        if (context == null) {
            return;
        }
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        // Coordinates are kept as float. Between 32 and 64 degrees adjacent floats are 2^-18,
        // about 0.0000038 degrees, apart, so finer digits of a double are lost.
        editor.putFloat("curr_lat", currentLat);
        editor.putFloat("curr_lng", currentLng);
        // Both coordinates go through one editor, so readers never see a new latitude paired with
        // an old longitude.
        editor.apply();
    }

    /**
     * getMainActivity return the current activity registered
     *
     * @param context used for current context object
     * @return the current target activity
     */
    public static String getMainActivity(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // Returns "" when nothing was stored. The text is not checked against any real activity.
        return prefs.getString("main_activity", "");
    }

    /**
     * setMainActivity set the Main Activity
     *
     * @param context used for current context object
     * @param mainActivity the activity to store
     */
    public static void setMainActivity(final Context context, String mainActivity) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("main_activity", mainActivity);
        editor.apply();
    }

    /**
     * getShareFragment return the current fragment registered
     *
     * @param context used for current context object
     * @return the current target fragment
     */
    public static String getShareFragment(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // Returns "" when no fragment name was stored.
        return prefs.getString("share_fragment", "");
    }

    /**
     * setShareFragment set the Share Fragment
     *
     * @param context used for current context object
     * @param shareFragment the fragment to store
     */
    public static void setShareFragment(final Context context, String shareFragment) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("share_fragment", shareFragment);
        editor.apply();
    }

    /**
     * isAnimationDisabled return the current visual state of animation layer
     *
     * @param context used for current context object
     * @return disableAnim state
     */
    public static boolean isAnimationDisabled(final Context context){
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // False by default, so animations stay on until disabled.
        return prefs.getBoolean("disable_anim", false);
    }

    /**
     * setAnimationDisabled set the visual state of animation layer
     *
     * @param context used for current context object
     * @param disableAnim the current state to storage
     */
    public static void setAnimationDisabled(final Context context, boolean disableAnim){
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("disable_anim", disableAnim);
        editor.apply();
    }

    /**
     * getForegroundScanPeriod global scan period while app activity is enabled, by default 1100
     *
     * @param context used for current context object
     * @return scanPeriod the current global scan period
     */
    public static int getForegroundScanPeriod(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);

        // Defaults to 1100 when unset. getInt throws ClassCastException if this key was ever
        // written with another type.
        return prefs.getInt("foreground_scan_period", 1100);
    }

    /**
     * getForegroundBetweenScanPeriod between scan period while app activity is enabled,
     * by default 0
     *
     * @param context used for current context
     * @return betweenScanPeriod the current global between scan period
     */
    public static int getForegroundBetweenScanPeriod(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // Defaults to 0, so an unset foreground cycle is just the 1100 scan period.
        return prefs.getInt("foreground_between_scan_period", 0);
    }

    /**
     * setForegroundScanPeriods global scan period and between scan period while
     * app activity is enabled
     *
     * @param context used for current context
     * @param scanPeriod the current global scan period
     * @param forgdBtwnScanPeriod the between scan period when foreground running
     */
    public static void setForegroundScanPeriods(final Context context, int scanPeriod,
                                                int forgdBtwnScanPeriod) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("foreground_scan_period", scanPeriod);
        editor.putInt("foreground_between_scan_period", forgdBtwnScanPeriod);
        // Both values are committed in one apply, so the scan period and its gap always change
        // together.
        editor.apply();
    }

    /**
     * getBackgroundScanPeriod retrieved the save value of background scan period set it by default
     * to 5000
     *
     * @param context used for current context object
     * @return bgScanPeriod the current global background scan period
     */
    public static int getBackgroundScanPeriod(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        // Unset background values are 5000 scanning plus 25000 between scans, a cycle of 30000.
        // The unset foreground cycle is 1100 + 0.
        return prefs.getInt("background_scan_period", 5000);
    }

    /**
     * getBackgroundBetweenScanPeriod retrieved the save value of background between scan period
     * set it by default to 25000
     *
     * @param context used for current context object
     * @return bgBtwnScanPeriod the current global background between scan period
     */
    public static int getBackgroundBetweenScanPeriod(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getInt("background_between_scan_period", 25000);
    }

    /**
     * setBackgroundScanPeriods global scan period and between scan period while
     * the application run in background
     *
     * @param context used for current context
     * @param bgScanPeriod the current global background scan period to storage
     * @param bgBtwnScanPeriod the current background between scan period to storage
     */
    public static void setBackgroundScanPeriods(final Context context, int bgScanPeriod,
                                                int bgBtwnScanPeriod) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("background_scan_period", bgScanPeriod);
        // Written together with the scan period so readers get a matching pair.
        editor.putInt("background_between_scan_period", bgBtwnScanPeriod);
        editor.apply();
    }

    /**
     * getLastTransmitterDetected used to retrieved the last transmitter detected
     *
     * @param context used for current context object
     * @return lastTransmitter the last transmitter detected
     */
    public static Transmitter getLastTransmitterDetected(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);

        Transmitter lastTransmitter;
        Gson gson = new Gson();
        // An unset key yields "", which Gson parses to null. Callers get null until a transmitter
        // has been saved.
        String json = prefs.getString("last_transmitter_detected", "");
        // Malformed stored text makes fromJson throw JsonSyntaxException. JSON fields that no
        // longer match Transmitter are ignored, and missing ones keep their defaults.
        lastTransmitter = gson.fromJson(json, Transmitter.class);

        return lastTransmitter;
    }

    /**
     * setLastTransmitterDetected set the last saw transmitter into the prefs
     *
     * @param context used for current context object
     * @param lastTransmitter the last seen transmitter detected
     */
    public static void setLastTransmitterDetected(final Context context,
                                                  Transmitter lastTransmitter) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        // A null transmitter is written as the JSON text "null", which reads back as null.
        String json = gson.toJson(lastTransmitter);
        editor.putString("last_transmitter_detected", json);
        editor.apply();
    }

    /**
     * Stores the UUIDs as one JSON array string, keeping order and duplicates. A null list throws
     * NullPointerException at addAll.
     */
    public static void setListUuids(final Context context, List<String> uuids) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        List<String> listUuids = new ArrayList<String>();
        // The copy is what gets serialised, so the caller's list is only read, never kept.
        listUuids.addAll(uuids);
        String json = gson.toJson(listUuids);
        editor.putString("list_uuids", json);
        editor.apply();
    }

    /**
     * Reads back the array written by setListUuids, in the same order and with any duplicates.
     */
    public static String[] getListUuids(final Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences("sweepin_prefs", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The default is null rather than "". Gson maps a null input to null, so callers get null
        // until a list has been stored.
        String json = prefs.getString("list_uuids", null);
        return gson.fromJson(json, String[].class);
    }

}
