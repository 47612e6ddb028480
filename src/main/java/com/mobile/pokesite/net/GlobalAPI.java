/*
 * Holds the backend endpoint, the timezone lookup address and the action names that requests put
 * in their action field, as GCMRegistrationReceiver does with put_gcmtoken.
 */
package com.mobile.pokesite.net;

/* These are the global string values required for the API transaction. */
public class GlobalAPI {

    public static String get_timezone_from_gps = "https://maps.googleapis.com/maps/api/timezone/json?";
    public static String global_URL = "https://backend.example/pokesite_api/api.php";
    /**
     * These fields are public and not final, so any code may reassign them at runtime.
     */
    public static String put_user = "add_user";
    public static String put_location = "drop_location";
    public static String put_friend = "add_friend";
    public static String put_gcmtoken = "gcm_register";
    public static String update_friend = "share_friends";
    public static String update_world = "share_world";
    public static String update_name = "change_name";
    public static String get_user_sights = "get_user";
    public static String get_friend_sights = "get_friends";
    public static String get_world_sights = "get_world";
    public static String delete_location = "remove_location";
}
