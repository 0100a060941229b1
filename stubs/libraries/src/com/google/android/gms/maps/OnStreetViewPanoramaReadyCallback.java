// Stand-in for Google Play services' OnStreetViewPanoramaReadyCallback: Play services needs a host these machines lack.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
