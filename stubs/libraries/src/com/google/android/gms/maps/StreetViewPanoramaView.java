// Stand-in for Google Play services' StreetViewPanoramaView: Play services needs a host these machines lack.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

/** Shows the panorama's position as plain text instead of imagery. */
public class StreetViewPanoramaView extends FrameLayout {

    private final TextView texto;
    private StreetViewPanorama panorama;

    public StreetViewPanoramaView(Context context) {
        this(context, null);
    }

    public StreetViewPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        texto = new TextView(context);
        texto.setGravity(Gravity.CENTER);
        texto.setText("Street View");
        addView(texto, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void onCreate(Bundle savedInstanceState) {
        panorama = new StreetViewPanorama(this);
    }

    // No renderer runs, so the other lifecycle calls have nothing to start, stop or free.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onStreetViewPanoramaReady(panorama));
    }

    void mostrar(LatLng position) {
        texto.setText("Street View " + position.latitude + ", " + position.longitude);
    }
}
