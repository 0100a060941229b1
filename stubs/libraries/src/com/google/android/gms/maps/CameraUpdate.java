// Stand-in for Google Play services' CameraUpdate: Play services needs a host these machines lack.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: to a position, or to the bounds framed with a padding in pixels. */
public final class CameraUpdate {

    private static final float ZOOM_MAXIMO = 21;

    private final CameraPosition posicion;
    private final LatLngBounds limites;
    private final int margen;

    CameraUpdate(CameraPosition posicion, LatLngBounds limites, int margen) {
        this.posicion = posicion;
        this.limites = limites;
        this.margen = margen;
    }

    /**
     * The camera this update leads to on a map of the given size (pixels, density). Bounds are
     * framed in Web Mercator, where the world is 256 dp wide at zoom 0 and doubles at each level.
     */
    CameraPosition resolver(int ancho, int alto, float densidad) {
        if (posicion != null) {
            return posicion;
        }
        double fraccionLng = (limites.northeast.longitude - limites.southwest.longitude) / 360;
        double fraccionLat = (mercator(limites.northeast.latitude) - mercator(limites.southwest.latitude)) / (2 * Math.PI);
        double zoomAncho = log2(Math.max(1, ancho - 2 * margen) / densidad / 256 / fraccionLng);
        double zoomAlto = log2(Math.max(1, alto - 2 * margen) / densidad / 256 / fraccionLat);
        float zoom = (float) Math.max(0, Math.min(ZOOM_MAXIMO, Math.min(zoomAncho, zoomAlto)));
        return new CameraPosition(limites.getCenter(), zoom);
    }

    private static double mercator(double latitud) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitud) / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
