/*
 * Static fields shared by the whole process: the user id, cached location lists, the timezone, and
 * the flags and action names passed between components.
 */
package com.mobile.pokesite.util;

import com.mobile.pokesite.model.LocationInfo;

import java.util.ArrayList;

/* Global data shared across the app. */
public class GlobalData {
    public static int user_id;
    public static ArrayList<LocationInfo> arrMyLocation;
    public static ArrayList<LocationInfo> arrFriendLocation;
    public static ArrayList<LocationInfo> arrWorldLocation;
    public static LocationInfo friendInfo;
    public static String timeZoneId;
    public static final String NOTIFICATION_RECEIVED = "notificationReceived";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Read by MyGcmListenerService to choose between broadcasting a sighting and posting a
     * notification.
     */
    public static boolean isActive;
}
