/*
 * Lets the user choose a destination by panning the map under a fixed centre marker. The map loads
 * asynchronously, and onMapReady sets its style, opens street view on a long press, and adds
 * camera listeners. Those listeners lift the marker when a user gesture starts and drop it when
 * the camera goes idle, and the drop also starts a reverse geocode of the map centre on the thread
 * pool. A gesture clears destinoEnMapa, and a lookup that yields an address sets it again and
 * fills the address text. fijarUbicacionCliente returns a result only while destinoEnMapa is set.
 * The activity's lifecycle callbacks are forwarded to the MapView.
 */
package com.fenvirel.app.taxi340.actividades;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.modelo.DestinoSeleccionadoBean;
import com.fenvirel.app.taxi340.utils.Parametro;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MapaDestinoActivity extends BaseActionBarActivity implements OnMapReadyCallback {

    private GoogleMap mapa;
    private MapView mMapView;
    private ImageView imgMyMarkerSombra;
    private ImageView imgMyMarker;
    public static final int REQUEST_CODE_DESTINO_MAPA = 354;
    /**
     * Read from the "ubicacion" extra and later reused as the object returned to the caller.
     */
    private Location mLastLocation;
    private TextView txtDestino;
    /**
     * Null until a lookup returns a non-empty address, and reset to null at the start of every pan
     * gesture.
     */
    private DestinoSeleccionadoBean destinoEnMapa;
    private ProgressBar prBarCargandoDireccion;
    private ToggleButton checkVistaSat;
    private ToggleButton btnStreetView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa_destino);
        try {
            mMapView = (MapView) findViewById(R.id.mapview);
            if (mMapView != null) {
                // The MapView must get onCreate with the saved state before getMapAsync;
                // onMapReady is called later with the map.
                mMapView.onCreate(savedInstanceState);
                mMapView.getMapAsync(this);
            }
            if (getIntent() != null) {
                if (getIntent().getExtras() != null) {
                    mLastLocation = getIntent().getParcelableExtra("ubicacion");
                }
            }
        } catch (Exception e) {
            log(ERROR, e);
        }

        // Re-centres only when a starting location was passed in; otherwise a waiting toast is
        // shown.
        Button myLocation = (Button) findViewById(R.id.myLocation);
        if (myLocation != null) {
            myLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mLastLocation != null) {
                        mostrarUbicacionInicial();
                    } else {
                        Toast.makeText(mContext, "Esperando ubicación...", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        checkVistaSat = (ToggleButton) findViewById(R.id.checkVistaSat);
        checkVistaSat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapa == null) {
                    // Before the map is ready, the tap is undone.
                    checkVistaSat.setChecked(!checkVistaSat.isChecked());
                    return;
                }
                // The checked state after the tap selects the mode: checked gives hybrid imagery,
                // unchecked gives the normal map. The background then shows the icon of the other
                // mode.
                if (checkVistaSat.isChecked()) {
                    mapa.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    checkVistaSat.setBackgroundResource(R.drawable.street);
                } else {
                    mapa.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    checkVistaSat.setBackgroundResource(R.drawable.satelite);
                }
            }
        });
        btnStreetView = (ToggleButton) findViewById(R.id.btnStreetView);
        btnStreetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button only swaps its icon and shows a hint; street view itself is opened
                // by the long-press listener set in onMapReady.
                btnStreetView.setBackgroundResource(R.drawable.street_pers);
                CharSequence text = "Mantenga presionado el mapa para ver StreetView";
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(mContext, text, duration);
                toast.setGravity(Gravity.TOP, 0, 20);
                toast.show();
            }
        });
        txtDestino = (TextView) findViewById(R.id.txtDestino);
        imgMyMarker = (ImageView) findViewById(R.id.imgMyMarker);
        imgMyMarkerSombra = (ImageView) findViewById(R.id.imgMyMarkerSombra);
        prBarCargandoDireccion = (ProgressBar) findViewById(R.id.prBarCargandoDireccion);
        // Hidden until a geocode lookup starts.
        if (prBarCargandoDireccion != null) {
            prBarCargandoDireccion.setVisibility(View.INVISIBLE);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Only this lifecycle forward is wrapped in a try; the pause, low-memory and destroy
            // forwards are not.
            mMapView.onResume();
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        // The MapView is torn down before the activity's own onDestroy.
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mapa = googleMap;
        mapa.getUiSettings().setZoomControlsEnabled(true);
        mapa.getUiSettings().setMapToolbarEnabled(false);
        try {
            // Obtiene la hora
            int hora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            // Night style applies from 18:00 through 05:59, so hour 23 or hour 3 gets it and hours
            // 6 to 17 keep the default. It is chosen once, when the map becomes ready.
            if (hora >= 18 && hora <= 23 || hora >= 0 && hora <= 5) {
                mapa.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night));
            }
        } catch (Resources.NotFoundException e) {
            log(ERROR, e);
        }
        mapa.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                Intent intent = new Intent(mContext, StreetViewActivity.class);
                intent.putExtra("puntoStreetView", latLng);
                startActivity(intent);
            }
        });
        mapa.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int reason) {
                // Only user gestures lift the marker. Programmatic moves such as the animateCamera
                // in mostrarUbicacionInicial do not, but the idle that follows them still drops
                // the marker and geocodes the centre.
                if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    animarMyMarker(reason);
                }
            }
        });

        mapa.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // The literal 2 selects the second case in animarMyMarker, the one that drops the
                // marker and starts the address lookup.
                animarMyMarker(2);
            }
        });

        // Centres the camera on the passed-in location at zoom 15; with no location the map keeps
        // its default camera.
        mostrarUbicacionInicial();

    }

    private void mostrarUbicacionInicial() {
        if (mLastLocation != null) {

            LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

            CameraPosition posicionCamara = new CameraPosition.Builder()
                    .target(latLng)
                    .zoom(15)
                    .build();

            mapa.animateCamera(CameraUpdateFactory.newCameraPosition(posicionCamara));
        }
    }

    /**
     * The gesture code clears destinoEnMapa, swaps the shadow image and slides the marker up,
     * adding 10 px of bottom padding when the slide ends. Code 2 slides it back down, restores
     * padding and icon, and geocodes the centre. Any other code, or a missing image view, does
     * nothing.
     */
    private void animarMyMarker(int reason) {
        if (imgMyMarker != null && imgMyMarkerSombra != null) {
            switch (reason) {
                case GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE: {
                    destinoEnMapa = null;
                    imgMyMarkerSombra.setImageResource(R.drawable.punto_sombra_out);
                    Animation animationUp = AnimationUtils.loadAnimation(mContext, R.anim.slide_up);
                    animationUp.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            imgMyMarker.setImageResource(R.drawable.locator_1);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            imgMyMarker.setPadding(0, 0, 0, 10);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    imgMyMarker.startAnimation(animationUp);
                    break;
                }
                case 2: {
                    imgMyMarkerSombra.setImageResource(R.drawable.punto_sombra_peque);
                    Animation animationDown = AnimationUtils.loadAnimation(mContext, R.anim.slide_down);
                    animationDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            imgMyMarker.setPadding(0, 0, 0, 0);
                            imgMyMarker.setImageResource(R.drawable.icons_inicial_mensaje);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    imgMyMarker.startAnimation(animationDown);
                    // The centre at idle is passed as params[0]. Several lookups can be in flight
                    // if the user pans repeatedly, and each one writes destinoEnMapa when it
                    // finishes.
                    new GetDireccionByLatLgn().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getLatLngCentral());
                    break;
                }
            }
        }
    }

    /**
     * Called from the layout. It returns a result only when a geocoded destination exists, and it
     * overwrites the passed-in location object, or a new one when none was passed, with the map
     * centre.
     */
    public void fijarUbicacionCliente(View view) {
        // Tapping before a lookup has produced an address does nothing and the screen stays open.
        if (getLatLngCentral() != null && destinoEnMapa != null) {
            if (mLastLocation == null) {
                mLastLocation = new Location("");
            }
            mLastLocation.setLatitude(getLatLngCentral().latitude);
            mLastLocation.setLongitude(getLatLngCentral().longitude);
            Intent intent = new Intent();
            // The caller receives both the coordinates and the geocoded destination under these
            // two keys.
            intent.putExtra("ubicacion", mLastLocation);
            intent.putExtra("ubicacionSeleccionada", destinoEnMapa);
            setResult(RESULT_OK, intent);
            finish();
        }


    }

    private LatLng getLatLngCentral() {
        // The camera target is the point under the fixed centre marker.
        return mapa.getCameraPosition().target;
    }


    /**
     * Reverse-geocodes one point off the UI thread. It shows the progress bar while working, then
     * stores the address and the point in destinoEnMapa.
     */
    private class GetDireccionByLatLgn extends AsyncTask<LatLng, Void, String> {
        /** The point this lookup geocodes. */
        private LatLng punto;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (prBarCargandoDireccion != null) {
                prBarCargandoDireccion.setIndeterminate(true);
                prBarCargandoDireccion.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(LatLng... params) {
            // The point is kept so onPostExecute builds the destination from the same coordinates
            // that were geocoded.
            punto = params[0];
            return getDireccionByLatLng(params[0]);
        }

        @Override
        protected void onPostExecute(String strings) {
            if (prBarCargandoDireccion != null) {
                prBarCargandoDireccion.setIndeterminate(false);
                prBarCargandoDireccion.setVisibility(View.INVISIBLE);
            }
            setMyDireccionByLatLng(strings);
        }

        private void setMyDireccionByLatLng(String direccion) {
            try {
                // A null or empty address shows a toast asking the user to type it and leaves
                // destinoEnMapa unchanged.
                if (direccion != null && direccion.length() > 0) {
                    try {
                        // Name, address and formatted address all get the same shortened string.
                        destinoEnMapa = new DestinoSeleccionadoBean();
                        destinoEnMapa.setNombre(direccion);
                        destinoEnMapa.setDireccion(direccion);
                        destinoEnMapa.setDireccionFormateada(direccion);
                        // The coordinates are those of the point sent to the lookup, so address and
                        // coordinates match.
                        destinoEnMapa.setLatitud(punto.latitude);
                        destinoEnMapa.setLongitud(punto.longitude);
                        txtDestino.setText(destinoEnMapa.getDireccion());
                    } catch (Exception e) {
                        log(ERROR, e);
                        // If building the destination throws, the error is logged, the phone
                        // vibrates briefly, and the same prompt is shown.
                        vibrador.vibrate(Parametro.VIBRAR_SHORT);
                        Toast.makeText(mContext, "Por favor digite la dirreción", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "Por favor digite la dirreción", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                log(ERROR, e);
            }
        }

        /**
         * Returns the text before the first comma of the first address line, or an empty string
         * when no geocoder exists, nothing is found, or the lookup throws. For example, "A, B, C"
         * gives "A".
         */
        public String getDireccionByLatLng(LatLng latLng) {
            String direccion = "";
            if (Geocoder.isPresent()) {
                Geocoder geo = new Geocoder(mContext, Locale.getDefault());
                try {
                    // At most one result is requested; only its first address line is used.
                    List<Address> d = geo.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    if (d != null && d.size() > 0) {
                        direccion = d.get(0).getAddressLine(0);
                    }
                } catch (Exception e) {
                    log(ERROR, e);
                }
            }

            if (direccion.length() > 0) {
                try {
                    if (direccion.contains(",")) {
                        // A line starting with a comma, such as ",x", splits to an empty first
                        // element, so an empty string is returned and the caller shows its prompt.
                        String[] lineas = direccion.split(",");
                        direccion = lineas[0];
                    }
                } catch (Exception e) {
                    log(ERROR, e);
                }
                return direccion;
            }

            return direccion;
        }
    }

}
