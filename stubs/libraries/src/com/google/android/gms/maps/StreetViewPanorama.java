// Stand-in for Google Play services' StreetViewPanorama: Play services needs a host these machines lack.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/** A panorama with no imagery: it keeps its position and shows it in its view. */
public final class StreetViewPanorama {

    private final StreetViewPanoramaView vista;
    private StreetViewPanoramaLocation ubicacion;

    StreetViewPanorama(StreetViewPanoramaView vista) {
        this.vista = vista;
    }

    public void setPosition(LatLng position) {
        ubicacion = new StreetViewPanoramaLocation(position);
        vista.mostrar(position);
    }

    /** Null until a position is set. */
    public StreetViewPanoramaLocation getLocation() {
        return ubicacion;
    }
}
