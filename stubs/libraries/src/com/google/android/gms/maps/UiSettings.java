// Stand-in for Google Play services' UiSettings: Play services needs a host these machines lack.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControls;
    private boolean mapToolbar = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
