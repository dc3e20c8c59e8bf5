/* Stand-in for Google Maps (a renderer and Google's service, not served): it keeps what the app sets so a run can read it, and draws nothing. */
package com.google.android.gms.maps.model;

public class Marker {

    private final String id;
    private final MarkerOptions options;

    public Marker(String id, MarkerOptions options) {
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }
}
