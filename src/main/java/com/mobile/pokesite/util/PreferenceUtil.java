/*
 * Reads and writes the app's settings in the default SharedPreferences, with one static setter and
 * getter per key. Every setter opens its own editor and calls apply, which updates the in-memory
 * values at once and writes to disk in the background. A getter called right after a setter
 * therefore already sees the new value. Getters supply a default when a key has never been
 * written.
 */
package com.mobile.pokesite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;

/* Shared Preferences for this app. */
public class PreferenceUtil {
    /**
     * Coordinates are kept as strings under lat and lng. A null location, or one with either
     * coordinate exactly 0, leaves the previous values untouched, though apply still runs on the
     * empty editor.
     */
    public static void putLocation(Context context, Location location) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            if (latitude != 0 && longitude != 0) {
                editor.putString("lat", String.valueOf(latitude));
                editor.putString("lng", String.valueOf(longitude));
            }
        }

        editor.apply();
    }

    /**
     * GCMRegistrationReceiver reads this id and registers the token only when it is positive.
     */
    public static void putId(Context context, int id) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putInt("id", id);
        editor.apply();
    }

    public static void putName(Context context, String name) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putString("name", name);
        editor.apply();
    }

    public static void putFloatingX(Context context, int x) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putInt("floating_window_x", x);
        editor.apply();
    }

    public static void putFloatingY(Context context, int y) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putInt("floating_window_y", y);
        editor.apply();
    }

    public static void putGCMToken(Context context, String token) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putString("token", token);
        editor.apply();
    }

    public static void enableShareFriends(Context context, boolean enable) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putBoolean("friends", enable);
        editor.apply();
    }

    public static void enableShareWorld(Context context, boolean enable) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putBoolean("world", enable);
        editor.apply();
    }

    public static void enableFloating(Context context, boolean enable) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putBoolean("floating", enable);
        editor.apply();
    }

    public static void enableFirstRun(Context context, boolean enable) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putBoolean("first_run", enable);
        editor.apply();
    }

    public static void enableNotification(Context context, boolean enable) {
        SharedPreferences.Editor editor = getSharedPreference(context).edit();
        editor.putBoolean("notification", enable);
        editor.apply();
    }


    /**
     * Returns an empty string until putLocation has stored a fix, so callers must check it before
     * parsing it as a number.
     */
    public static String getLat(Context context) {
        return getSharedPreference(context).getString("lat", "");
    }

    public static String getLng(Context context) {
        return getSharedPreference(context).getString("lng", "");
    }

    /**
     * 0 means no id has been stored yet.
     */
    public static int getId(Context context) {
        return getSharedPreference(context).getInt("id", 0);
    }

    public static String getName(Context context) {
        return getSharedPreference(context).getString("name", "");
    }

    /**
     * With nothing stored, the floating window starts at x 300, y 0.
     */
    public static int getFloatingX(Context context) {
        return getSharedPreference(context).getInt("floating_window_x", 300);
    }

    public static int getFloatingY(Context context) {
        return getSharedPreference(context).getInt("floating_window_y", 0);
    }

    /**
     * Both sharing options are on until disabled.
     */
    public static boolean isShareFriends(Context context) {
        return getSharedPreference(context).getBoolean("friends", true);
    }

    public static boolean isShareWorld(Context context) {
        return getSharedPreference(context).getBoolean("world", true);
    }

    /**
     * Floating is off by default, while first run and notifications default to on.
     */
    public static boolean isFloatingEnabled(Context context) {
        return getSharedPreference(context).getBoolean("floating", false);
    }

    public static boolean isFirstRun(Context context) {
        return getSharedPreference(context).getBoolean("first_run", true);
    }

    /**
     * Empty until putGCMToken runs; the receiver still sends it in that case if an id exists.
     */
    public static String getGCMToken(Context context) {
        return getSharedPreference(context).getString("token", "");
    }

    public static boolean isNotificationEnabled(Context context) {
        return getSharedPreference(context).getBoolean("notification", true);
    }

    /**
     * Every method goes through this, so all keys share the app's default preferences file;
     * changing it would hide values already saved there.
     */
    public static SharedPreferences getSharedPreference(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
