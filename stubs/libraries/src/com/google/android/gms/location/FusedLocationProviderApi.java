// Stand-in for Google Play services' FusedLocationProviderApi: Play services needs a host these machines lack.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fuses the device's GPS and network providers through android.location.LocationManager: the
 * last location is the newest either one knows, and updates from both reach the listener.
 */
public final class FusedLocationProviderApi {

    private static final class Registro {
        final GoogleApiClient cliente;
        final List<android.location.LocationListener> puentes = new ArrayList<>();

        Registro(GoogleApiClient cliente) {
            this.cliente = cliente;
        }
    }

    private final Map<LocationListener, Registro> registros = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        Location mejor = null;
        for (String proveedor : proveedores(lm, true)) {
            Location l = lm.getLastKnownLocation(proveedor);
            if (l != null && (mejor == null || l.getTime() > mejor.getTime())) {
                mejor = l;
            }
        }
        return mejor;
    }

    /** A listener already registered gets the new request instead of the old one. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = locationManager(client);
        Registro registro = new Registro(client);
        for (String proveedor : proveedores(lm, request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY)) {
            android.location.LocationListener puente = listener::onLocationChanged;
            lm.requestLocationUpdates(proveedor, request.interval, 0, puente, Looper.getMainLooper());
            registro.puentes.add(puente);
        }
        registros.put(listener, registro);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        quitar(registros.remove(listener));
    }

    /** Drops every request made through client, as its disconnect does. */
    public void removeLocationUpdates(GoogleApiClient client) {
        for (Iterator<Registro> it = registros.values().iterator(); it.hasNext(); ) {
            Registro registro = it.next();
            if (registro.cliente == client) {
                it.remove();
                quitar(registro);
            }
        }
    }

    private void quitar(Registro registro) {
        if (registro != null) {
            for (android.location.LocationListener puente : registro.puentes) {
                locationManager(registro.cliente).removeUpdates(puente);
            }
        }
    }

    /** High accuracy uses GPS and network; any other priority the network alone. */
    private static List<String> proveedores(LocationManager lm, boolean conGps) {
        List<String> lista = new ArrayList<>();
        List<String> todos = lm.getAllProviders();
        if (conGps && todos.contains(LocationManager.GPS_PROVIDER)) {
            lista.add(LocationManager.GPS_PROVIDER);
        }
        if (todos.contains(LocationManager.NETWORK_PROVIDER)) {
            lista.add(LocationManager.NETWORK_PROVIDER);
        }
        return lista;
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
