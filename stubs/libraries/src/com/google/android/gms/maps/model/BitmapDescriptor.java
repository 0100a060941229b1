// Stand-in for Google Play services' BitmapDescriptor: Play services needs a host these machines lack.
package com.google.android.gms.maps.model;

/** The image of a marker: a drawable resource id, or 0 for the default marker. */
public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
