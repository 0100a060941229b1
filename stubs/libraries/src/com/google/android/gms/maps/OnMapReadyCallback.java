// Stand-in for Google Play services' OnMapReadyCallback: Play services needs a host these machines lack.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
