// Stand-in for Google Play services' Circle: Play services needs a host these machines lack.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {

    private final List<Circle> mapa;
    private final CircleOptions opciones;

    /** Made by GoogleMap.addCircle; mapa is the map's list of circles. */
    public Circle(List<Circle> mapa, CircleOptions opciones) {
        this.mapa = mapa;
        this.opciones = opciones;
    }

    public void remove() {
        mapa.remove(this);
    }
}
