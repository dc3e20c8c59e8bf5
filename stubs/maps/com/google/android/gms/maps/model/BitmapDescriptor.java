/* Stand-in for Google Maps (a renderer and Google's service, not served): it keeps what the app sets so a run can read it, and draws nothing. */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {

    /** The drawable resource the icon was made from. */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
