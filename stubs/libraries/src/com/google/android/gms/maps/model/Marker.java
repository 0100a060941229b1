// Stand-in for Google Play services' Marker: Play services needs a host these machines lack.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mapa;
    private final MarkerOptions opciones;

    /** Made by GoogleMap.addMarker; mapa is the map's list of markers. */
    public Marker(List<Marker> mapa, MarkerOptions opciones) {
        this.mapa = mapa;
        this.opciones = opciones;
    }

    public LatLng getPosition() {
        return opciones.position;
    }

    public void setPosition(LatLng position) {
        opciones.position = position;
    }

    public void remove() {
        mapa.remove(this);
    }
}
