// Stand-in for Google Play services' GoogleMap: Play services needs a host these machines lack.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing: it keeps what is added to it and its camera, and calls the camera
 * listeners on the main looper after each move that changes the camera.
 */
public final class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final MapView vista;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> marcadores = new ArrayList<>();
    private final List<Polyline> lineas = new ArrayList<>();
    private final List<Circle> circulos = new ArrayList<>();
    private CameraPosition camara = new CameraPosition(new LatLng(0, 0), 2);
    private int tipo = MAP_TYPE_NORMAL;
    private MapStyleOptions estilo;
    private OnMapLongClickListener longClickListener;
    private OnCameraMoveStartedListener moveStartedListener;
    private OnCameraIdleListener idleListener;

    GoogleMap(MapView vista) {
        this.vista = vista;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Only stored: every map type looks the same here, unlike Google Maps, which changes the tiles
     * it draws.
     */
    public void setMapType(int type) {
        tipo = type;
    }

    /**
     * Any non-null style gives the same dark placeholder whatever its JSON says, and nothing is
     * returned, unlike Google Maps, which parses the JSON and returns whether that worked.
     */
    public void setMapStyle(MapStyleOptions style) {
        estilo = style;
        vista.mostrar(camara, estilo);
    }

    public CameraPosition getCameraPosition() {
        return camara;
    }

    public void moveCamera(CameraUpdate update) {
        mover(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** There is no animation to wait for: the camera is at its end at once. */
    public void animateCamera(CameraUpdate update) {
        mover(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** A camera that does not change does not move, so no listener is called. */
    void mover(CameraUpdate update, final int reason) {
        CameraPosition nueva = update.resolver(vista.getWidth(), vista.getHeight(),
                vista.getResources().getDisplayMetrics().density);
        if (nueva.equals(camara)) {
            return;
        }
        camara = nueva;
        vista.mostrar(camara, estilo);
        // Both listeners run together in one posted task, with no onCameraMove calls between them,
        // unlike Google Maps, where idle comes only when the move ends.
        handler.post(() -> {
            if (moveStartedListener != null) {
                moveStartedListener.onCameraMoveStarted(reason);
            }
            if (idleListener != null) {
                idleListener.onCameraIdle();
            }
        });
    }

    /**
     * The listener gets the camera's target wherever the view was pressed, while Google Maps
     * passes the point under the finger.
     */
    void longClick() {
        if (longClickListener != null) {
            longClickListener.onMapLongClick(camara.target);
        }
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(marcadores, options);
        marcadores.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(lineas, options);
        lineas.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circulos, options);
        circulos.add(circle);
        return circle;
    }

    public void clear() {
        marcadores.clear();
        lineas.clear();
        circulos.clear();
    }

    /** What is on the map now, for the drivers of the app (tests, the start command). */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(marcadores);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(lineas);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circulos);
    }
}
