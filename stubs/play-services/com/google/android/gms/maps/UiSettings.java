/* Stand-in for Google Maps' UiSettings: the plain marker list has no zoom controls to show. */
package com.google.android.gms.maps;

public class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }
}
