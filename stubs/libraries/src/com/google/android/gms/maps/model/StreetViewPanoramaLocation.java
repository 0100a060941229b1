// Stand-in for Google Play services' StreetViewPanoramaLocation: Play services needs a host these machines lack.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {

    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}
