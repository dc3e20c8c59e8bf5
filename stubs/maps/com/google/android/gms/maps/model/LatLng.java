/* Stand-in for Google Maps (a renderer and Google's service, not served): it keeps what the app sets so a run can read it, and draws nothing. */
package com.google.android.gms.maps.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
