/*
 * Shows a Street View panorama at a point passed in the intent. onCreate reads the point, hands
 * the saved state to the panorama view and asks for the panorama asynchronously.
 * onStreetViewPanoramaReady then moves it to that point. The view does not follow the activity's
 * lifecycle on its own, so onResume, onPause and onDestroy each call the view's method of the same
 * name.
 */
package com.fenvirel.app.taxi340.actividades;

import android.os.Bundle;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.utils.Parametro;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;

/**
 * Muestra Street View en el punto recibido en el extra "puntoStreetView" (un LatLng).
 */
public class StreetViewActivity extends BaseActionBarActivity implements OnStreetViewPanoramaReadyCallback {

    private StreetViewPanoramaView mStreetViewPanoramaView;
    private LatLng puntoStreetView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_view);
        // This is null when the extra is missing, and then the panorama stays at its default
        // position.
        puntoStreetView = getIntent().getParcelableExtra(Parametro.PUNTO_STREET_VIEW);
        mStreetViewPanoramaView = (StreetViewPanoramaView) findViewById(R.id.streetView);
        // Como MapView, recibe el ciclo de vida; onCreate antes de pedir el panorama.
        mStreetViewPanoramaView.onCreate(savedInstanceState);
        mStreetViewPanoramaView.getStreetViewPanoramaAsync(this);
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        // The panorama is only ready after onCreate has returned, so the point read there is
        // always set by the time this runs.
        if (puntoStreetView != null) {
            streetViewPanorama.setPosition(puntoStreetView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStreetViewPanoramaView.onResume();
    }

    @Override
    protected void onPause() {
        // The view is paused and destroyed before the activity's own teardown, which is the
        // reverse of the order used in onResume.
        mStreetViewPanoramaView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mStreetViewPanoramaView.onDestroy();
        super.onDestroy();
    }
}
