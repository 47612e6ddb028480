/*
 * Converts the backend's UTC time strings into epoch milliseconds or local display text, always
 * through parseDbTime. Also renders a drawable resource into a bitmap of a chosen size. A null or
 * unparseable time gives 0 or an empty string, never an exception.
 */
package com.mobile.pokesite.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/* Helpers for the sightings' times and icons. */
public class GFunctions {

    /* The backend's times are "yyyy-MM-dd HH:mm:ss" in UTC. */
    private static Date parseDbTime(String time) {
        if (time == null)
            return null;
        // Builds a new formatter on each call because SimpleDateFormat is not thread-safe;
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /* Epoch milliseconds of a sighting's time; 0 when it is null or does not parse. */
    public static long getTimeStamp(String time) {
        Date date = parseDbTime(time);
        return date == null ? 0 : date.getTime();
    }

    /* Epoch milliseconds of the server's clock sent with a sighting; 0 when it does not parse. */
    public static long getDbTimeStamp(String now) {
        // Parses with the same format and zone as getTimeStamp, so both return comparable epoch
        // milliseconds; null also gives 0.
        return getTimeStamp(now);
    }

    /* The sighting's time in the given zone, or in the device's zone while that is null. */
    public static String convertDatetoViewType(String time, String timeZoneId) {
        Date date = parseDbTime(time);
        if (date == null)
            return "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // For example, a stored time of 12:30:00 UTC shown with "Etc/GMT-9" reads 21:30 on the
        // same day, with the seconds dropped. An unknown id yields GMT, as TimeZone.getTimeZone
        // does.
        format.setTimeZone(timeZoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId));
        return format.format(date);
    }

    public static Bitmap drawableToBitmap(Context context, int drawableId, int width, int height) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds stretch the drawable to fill the whole bitmap, whatever its intrinsic size.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
