// Stand-in for Google Play services' Polyline: Play services needs a host these machines lack.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<Polyline> mapa;
    private final PolylineOptions opciones;
    private List<LatLng> puntos = new ArrayList<>();

    /** Made by GoogleMap.addPolyline; mapa is the map's list of polylines. */
    public Polyline(List<Polyline> mapa, PolylineOptions opciones) {
        this.mapa = mapa;
        this.opciones = opciones;
    }

    /** A copy: changing it leaves the line as it is. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(puntos);
    }

    public void setPoints(List<LatLng> points) {
        puntos = new ArrayList<>(points);
    }

    /** Shown while it is on the map, that is until remove() or GoogleMap.clear(). */
    public boolean isVisible() {
        return mapa.contains(this);
    }

    public void remove() {
        mapa.remove(this);
    }
}
