/*
 * Stand-in for Google Maps' GoogleMap. No map is rendered here: each marker added shows as one
 * line of a plain list, with its icon, title, snippet and position, and clear() empties the list.
 * A tap on a line is a marker click and a long press is a long press on its info window.
 */
package com.google.android.gms.maps;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowLongClickListener {
        void onInfoWindowLongClick(Marker marker);
    }

    private final LinearLayout list;
    private final UiSettings uiSettings = new UiSettings();
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowLongClickListener infoWindowLongClickListener;
    private int nextId;

    GoogleMap(LinearLayout list) {
        this.list = list;
    }

    public void clear() {
        list.removeAllViews();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker("m" + nextId++);
        TextView line = new TextView(list.getContext());
        line.setText(options.getTitle() + "\n" + options.getSnippet() + "\n" + options.getPosition());
        // An icon set to null throws here, unlike Google Maps, which draws its default marker
        // instead.
        line.setCompoundDrawablesWithIntrinsicBounds(
                new BitmapDrawable(list.getResources(), options.getIcon().getBitmap()), null, null, null);
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener's result is ignored here, unlike Google Maps, which centres the
                // camera and opens the info window when it returns false.
                if (markerClickListener != null)
                    markerClickListener.onMarkerClick(marker);
            }
        });
        line.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (infoWindowLongClickListener != null)
                    infoWindowLongClickListener.onInfoWindowLongClick(marker);
                return true;
            }
        });
        list.addView(line);
        return marker;
    }

    /**
     * Does nothing in this stub, unlike Google Maps, which turns on the my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * The update is ignored here, unlike Google Maps, which animates the camera to it.
     */
    public void animateCamera(CameraUpdate update) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowLongClickListener(OnInfoWindowLongClickListener listener) {
        infoWindowLongClickListener = listener;
    }
}
