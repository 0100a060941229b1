// Stand-in for Google Play services' MapView: Play services needs a host these machines lack.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

/**
 * Shows a plain placeholder with the camera's target and zoom instead of map tiles. A long press
 * (performLongClick()) calls the map's OnMapLongClickListener with the camera's target, and
 * dragTo stands for a user's drag.
 */
public class MapView extends FrameLayout {

    private final TextView texto;
    private GoogleMap mapa;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        texto = new TextView(context);
        texto.setGravity(Gravity.CENTER);
        addView(texto, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnLongClickListener(v -> {
            if (mapa == null) {
                return false;
            }
            mapa.longClick();
            return true;
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        mapa = new GoogleMap(this);
        mostrar(mapa.getCameraPosition(), null);
    }

    // No renderer runs, so the other lifecycle calls have nothing to start, stop or free.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(mapa));
    }

    /** Moves the camera to target as a user's drag would: the listeners get REASON_GESTURE. */
    public void dragTo(LatLng target) {
        mapa.mover(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, mapa.getCameraPosition().zoom)),
                GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
    }

    void mostrar(CameraPosition camara, MapStyleOptions estilo) {
        setBackgroundColor(estilo == null ? Color.rgb(229, 227, 223) : Color.rgb(36, 47, 62));
        texto.setTextColor(estilo == null ? Color.DKGRAY : Color.LTGRAY);
        texto.setText("Mapa " + camara.target.latitude + ", " + camara.target.longitude + " (zoom " + camara.zoom + ")");
    }
}
