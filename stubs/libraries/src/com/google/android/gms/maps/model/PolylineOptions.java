// Stand-in for Google Play services' PolylineOptions: Play services needs a host these machines lack.
package com.google.android.gms.maps.model;

public final class PolylineOptions {

    float width = 10;
    int color = 0xff000000;
    boolean geodesic;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions geodesic(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }
}
