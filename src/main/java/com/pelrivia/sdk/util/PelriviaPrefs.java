/*
 * Keeps the SDK's settings and state as key-value pairs in one private SharedPreferences file,
 * opened by the same name in every method. Each setter gets an Editor, puts one value or a related
 * pair, and calls apply. apply updates the in-memory copy at once and writes to disk in the
 * background, so a getter called right after sees the new value. Each getter returns a fixed
 * default when its key is absent. The class holds no fields, so all shared state lives in that
 * file and is reached only through these static calls, each taking a Context.
 */
package com.pelrivia.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelrivia.sdk.R;

public abstract class PelriviaPrefs {

    public static void setVideoTime(Context context, long value) {
        // getSharedPreferences hands back the same instance for a given name within the process,
        // so opening it on each call does not reload the file from disk.
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        editor.putLong("time_video", value);
        editor.apply();
    }

    /**
     * Returns 0 until setVideoTime has stored a value, so a stored 0 and an unset key read the
     * same.
     */
    public static long getVideoTime(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getLong("time_video", 0);
    }

    /**
     * The first-launch marker is kept as a String rather than a boolean, and getAppFirstLaunch
     * returns an empty string while it is unset.
     */
    public static void setAppFirstLaunch(Context context, String value) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("app_first_launch", value);
        editor.apply();
    }

    public static String getAppFirstLaunch(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getString("app_first_launch", "");
    }

    /**
     * Passing null makes putString remove the key, so getUserEmail then falls back to its empty
     * default instead of returning null.
     */
    public static void writeUserEmail(Context context, String userEmail) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("user_email", userEmail);
        editor.apply();
    }

    public static String getUserEmail(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getString("user_email", "");
    }

    /**
     * As with the other string setters, a null value clears the key rather than storing null.
     */
    public static void setAnonymousId(Context context, String value) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("anonymous_id", value);
        editor.apply();
    }

    public static String getAnonymousId(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getString("anonymous_id", "");
    }

    /**
     * Reads 0 until setCurrLocation has run, so an unset location and a real coordinate of 0 look
     * the same to callers.
     */
    public static float getCurrLat(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getFloat("curr_lat", 0);
    }

    public static float getCurrLng(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getFloat("curr_lng", 0);
    }

    /**
     * Only this method checks for a null context, and it then writes nothing instead of throwing.
     * Both coordinates go into one editor and one apply, so the in-memory copy takes them together
     * and a reader never gets a new latitude with an old longitude.
     */
    public static void setCurrLocation(Context context, float currLat, float currLng) {
        if(context != null) {
            final Editor editor = context.getSharedPreferences(
                    "sweepin_prefs", Context.MODE_PRIVATE).edit();
            editor.putFloat("curr_lat", currLat);
            editor.putFloat("curr_lng", currLng);
            editor.apply();
        }
    }

    /**
     * Defaults to true, so this reads true until false has been stored with setAskBle.
     */
    public static boolean getAskBle(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("ask_ble", true);
    }

    public static void setAskBle(Context context, boolean value) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("ask_ble", value);
        editor.apply();
    }

    /**
     * The flag picks one of two separate keys, one for ids and one for names; each defaults to an
     * empty string, and nothing here keeps the two in step.
     */
    public static String getCategoriesFiltered(Context context, boolean isForId) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        if(isForId) {
            return prefs.getString("categories_filtered_id", "");
        } else {
            return prefs.getString("categories_filtered_name", "");
        }

    }

    /**
     * The String is returned as stored, with no check that it names anything; it is empty while
     * unset.
     */
    public static String getMainActivity(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getString("main_activity", "");
    }

    public static void setMainActivity(Context context, String mainActivity) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("main_activity", mainActivity);
        editor.apply();
    }

    /**
     * Same pattern as getMainActivity: the stored String comes back unchanged, or an empty string
     * if none was written.
     */
    public static String getShareFragment(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getString("share_fragment", "");
    }

    public static void setShareFragment(Context context, String shareFragment) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        editor.putString("share_fragment", shareFragment);
        editor.apply();
    }

    /**
     * These four flags share one pattern: each reads its own boolean key and returns false when
     * that key has never been written.
     */
    public static boolean getHungry(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("hungry", false);
    }

    public static boolean getShopping(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("shopping", false);
    }

    public static boolean getTourist(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("tourist", false);
    }

    public static boolean getThirsty(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("thirsty", false);
    }

    /**
     * Whether animation is disabled
     *
     * @param context application context
     */
    public static boolean getDisableAnim(Context context) {
        // Returns false when unset, so animation counts as enabled by default.
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("disable_anim", false);
    }

    /**
     * Set whether animation is disabled
     *
     * @param context application context
     * @param disable true for disable animation and false for enable it
     */
    public static void setDisableAnim(Context context, boolean disable) {
        // Stored under the same key that getDisableAnim reads, so the two stay paired.
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("disable_anim", disable);
        editor.apply();
    }

    /**
     * Read the Notification icon
     *
     * @param context application context
     */
    public static int getNotificationIcon(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        // The stored int is returned as-is, with no check that it still refers to a drawable;
        // R.drawable.ic_launcher is used only when the key is absent. If the key holds a non-int
        // value, getInt throws ClassCastException instead of returning the default.
        return prefs.getInt("notification_icon", R.drawable.ic_launcher);
    }

    /**
     * Write the Notification icon
     *
     * @param context   application context
     * @param iconResId to set chosen resource as Notification icon
     */
    public static void setNotificationIcon(Context context, int iconResId) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        // Any int is accepted, including 0, which getNotificationIcon would then return in place
        // of the launcher default.
        editor.putInt("notification_icon", iconResId);
        editor.apply();
    }

    /**
     * Read the Notification content
     *
     * @param context application context
     */
    public static int getNotificationContent(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        // The default is a string resource id, not text, so callers must resolve it through
        // Resources before showing it.
        return prefs.getInt("notification_content", R.string.multiple_anim_title);
    }

    /**
     * Write the Notification content
     *
     * @param context   application context
     * @param contentId to set chosen resource as Notification content
     */
    public static void setNotificationContent(Context context, int contentId) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        // The id replaces any earlier one; no check is made that it names a string resource.
        editor.putInt("notification_content", contentId);
        editor.apply();
    }

    /**
     * Read the Notification light
     *
     * @param context application context
     */
    public static int getNotificationLight(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        // default is a framework color resource id
        return prefs.getInt("notification_light", android.R.color.white);
    }

    /**
     * Write the Notification light
     *
     * @param context application context
     * @param lightId to set chosen resource as Notification light
     */
    public static void setNotificationLight(Context context, int lightId) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        // Overwrites the light id that getNotificationLight returns; a framework color id and an
        // app color id are stored alike.
        editor.putInt("notification_light", lightId);
        editor.apply();
    }

    /**
     * Get foreground scan period
     *
     * @param context application context
     */
    public static int getForegroundScanPeriod(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        // With nothing stored this reads 1100, while getForegroundBetweenScanPeriod reads 0.
        return prefs.getInt("foreground_scan_period", 1100);
    }

    /**
     * Get foreground between scan period
     *
     * @param context application context
     */
    public static int getForegroundBetweenScanPeriod(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        return prefs.getInt("foreground_between_scan_period", 0);
    }

    /**
     * Set foreground scan period
     *
     * @param context            application context
     * @param scanPeriod         scan period value
     * @param betweenScanPeriod  scan between period value
     */
    public static void setForegroundScanPeriods(Context context, int scanPeriod, int betweenScanPeriod) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        // Both periods go into one editor and one apply, so readers see the pair change together.
        // The values are stored unchecked, so zero or negative numbers pass straight through to
        // the getters.
        editor.putInt("foreground_scan_period", scanPeriod);
        editor.putInt("foreground_between_scan_period", betweenScanPeriod);
        editor.apply();
    }

    /**
     * Get background scan period
     *
     * @param context application context
     */
    public static int getBackgroundScanPeriod(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        // With nothing stored, this reads 5000 and the between period reads 25000, so one scan
        // plus one gap sums to 30000 in whatever unit the caller uses.
        return prefs.getInt("background_scan_period", 5000);
    }

    /**
     * Get background between scan period
     *
     * @param context application context
     */
    public static int getBackgroundBetweenScanPeriod(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        // This default is five times the default background scan period, 25000 against 5000.
        return prefs.getInt("background_between_scan_period", 25000);
    }

    /**
     * Set background scan period
     *
     * @param context            application context
     * @param scanPeriod         scan period value
     * @param betweenScanPeriod  scan between period value
     */
    public static void setBackgroundScanPeriods(Context context, int scanPeriod, int betweenScanPeriod) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        // Written as a pair like the foreground setter; calling it replaces both defaults at once,
        // even if only one value was meant to change.
        editor.putInt("background_scan_period", scanPeriod);
        editor.putInt("background_between_scan_period", betweenScanPeriod);
        editor.apply();
    }

    /**
     * Get last beacon detected
     *
     * @param context application context
     */
    public static String getLastBeaconDetected(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE);
        // Returns an empty string until setLastBeaconDetected has stored a value.
        return prefs.getString("last_beacon_detected", "");
    }

    /**
     * Set last beacon detected
     *
     * @param context            application context
     * @param hashBeaconDetected string for the last beacon detected
     */
    public static void setLastBeaconDetected(Context context, String hashBeaconDetected) {
        final Editor editor = context.getSharedPreferences(
                "sweepin_prefs", Context.MODE_PRIVATE).edit();
        // Each call overwrites the previous entry, so only the latest string is kept and no
        // history builds up.
        editor.putString("last_beacon_detected", hashBeaconDetected);
        editor.apply();
    }

}
