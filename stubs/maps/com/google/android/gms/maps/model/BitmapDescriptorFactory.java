/* Stand-in for Google Maps (a renderer and Google's service, not served): it keeps what the app sets so a run can read it, and draws nothing. */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
