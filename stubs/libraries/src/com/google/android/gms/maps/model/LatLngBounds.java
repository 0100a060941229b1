// Stand-in for Google Play services' LatLngBounds: Play services needs a host these machines lack.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        // Averages the longitudes directly, so a box from 170 to -170 gets center 0, while Google
        // Maps adds 360 across the 180th meridian and gives -180.
        return new LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2);
    }

    public static final class Builder {
        private double sur = Double.NaN, norte, oeste, este;

        public Builder include(LatLng punto) {
            if (Double.isNaN(sur)) {
                sur = norte = punto.latitude;
                oeste = este = punto.longitude;
            } else {
                sur = Math.min(sur, punto.latitude);
                norte = Math.max(norte, punto.latitude);
                oeste = Math.min(oeste, punto.longitude);
                este = Math.max(este, punto.longitude);
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(sur)) {
                throw new IllegalStateException("no included points");
            }
            return new LatLngBounds(new LatLng(sur, oeste), new LatLng(norte, este));
        }
    }
}
