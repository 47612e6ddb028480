/*
 * Stand-in for Google Maps' BitmapDescriptorFactory. The default marker of a hue is a plain square
 * of that colour.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        Bitmap bitmap = Bitmap.createBitmap(25, 25, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.HSVToColor(new float[]{hue, 1, 1}));
        return new BitmapDescriptor(bitmap);
    }
}
