/*
 * Lets a rider pick a pickup point on a map, optionally choose a destination with a fare estimate
 * and suggested route, and request a taxi, while showing nearby taxis and, once a taxi is
 * assigned, its track. Panning the map under a fixed center pin reverse-geocodes the camera target
 * into the pickup field until the rider pins it with fijarUbicacionCliente. Destinations come from
 * a Places text search, a saved-address drawer or a separate map screen, and all of them end in
 * mostrarDestinoEnElMapa and CalcularDistancia. pedirRadioReloj opens a confirm dialog that leads
 * to solicitarServicio and SetServicio. The cambiarDireccion flag, the SharedPreferences keys and
 * the base-class service state decide which of these steps run, and a Timer plus a broadcast
 * receiver keep the taxi markers current.
 */
package com.fenvirel.app.taxi340.actividades;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.fenvirel.app.taxi340.NMTaxiUsuarioApp;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.cuenta.LoginActivity;
import com.fenvirel.app.taxi340.dao.DireccionDao;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.framework.adapter.AutoCompleteDestinoAdapter;
import com.fenvirel.app.taxi340.framework.adapter.DireccionAdapter;
import com.fenvirel.app.taxi340.framework.dataitem.DireccionCard;
import com.fenvirel.app.taxi340.modelo.DestinoBean;
import com.fenvirel.app.taxi340.modelo.DestinoSeleccionadoBean;
import com.fenvirel.app.taxi340.modelo.DireccionBean;
import com.fenvirel.app.taxi340.modelo.Respuesta;
import com.fenvirel.app.taxi340.modelo.Servicio;
import com.fenvirel.app.taxi340.modelo.UbicacionTaxi;
import com.fenvirel.app.taxi340.servicio.MqttService;
import com.fenvirel.app.taxi340.servicio.SeguimientoTaxitaService;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.utils.Parametro;
import com.fenvirel.app.taxi340.utils.Utils;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own map, Play services connection, fused location and address-click
 * listener, so `this` is what getMapAsync, the GoogleApiClient builder, requestLocationUpdates and
 * DireccionAdapter receive.
 */
public class MapaActivity extends BaseActionBarActivity implements OnMapReadyCallback,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
        LocationListener, View.OnClickListener {

    /**
     * mMapView needs every lifecycle call forwarded by hand (onCreate, onResume, onPause,
     * onLowMemory, onDestroy). mapa stays null until onMapReady, which is why the destination,
     * satellite and fare paths check it first.
     */
    private MapView mMapView;
    private GoogleMap mapa;

    /**
     * client carries only App Indexing and is connected in onStart and disconnected in onStop;
     * mGoogleApiClient carries LocationServices and is auto-managed, with this activity as its
     * failure listener.
     */
    private GoogleApiClient client;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Set from getLastLocation in onConnected and from each onLocationChanged; null until a fix
     * exists. The my-location button, the taxi polling timer, the Places location bias and the
     * camera bounds in CalcularDistancia all depend on it being non-null.
     */
    private Location mLastLocation;
    private LocationRequest mLocationRequest;
    private ImageView imgMyMarker, imgMyMarkerSombra;
    /**
     * Kept by the drawer listener; it decides whether the home button closes both drawers or opens
     * the left one, and it flips the slide offset for the menu icon animation.
     */
    private boolean isDrawerOpened;
    private MaterialMenuDrawable materialMenu;
    private Drawable drwSolicitarTaxi, drwEsperandoServicio;

    private RecyclerView listadoDirecciones;

    private LinearLayout layoutIconoCliente, layoutDireccion, layoutSolicitando, layoutValorServicio, layoutInformacionDestino;
    private DrawerLayout drawerLayout;
    private NavigationView navviewLeft, navviewRigth;

    /**
     * Both equal 1 but live in separate channels: UBICACION_TAXI is matched against the broadcast
     * extra "casoMensaje", MI_PERFIL is an activity request code, so they cannot collide.
     */
    public static final int UBICACION_TAXI = 1;
    public static final int MI_PERFIL = 1;
    private AlertDialog aDialog, alertDialogEsperando;
    /**
     * The pickup coordinates. setDireccion sets them from the camera target or the last location
     * when online, and onClick sets them from a saved address; taxi polling, the fare query origin
     * and the service request all read them.
     */
    private LatLng latLngCentral;

    /**
     * Taxi markers keyed by movil id. pintarUbicacionTaxi removes every marker held here from the
     * map before drawing the new round, and put replaces the entry of a taxi already seen.
     */
    private LinkedHashMap<Integer, Marker> markersTaxistas;

    /**
     * The assigned taxi's track is drawn twice, a wide blue line under a narrow white one;
     * verUbicacionCliente nulls both after clearing the map so they are rebuilt on the next
     * broadcast.
     */
    private Polyline mPolyline1, mPolyline2;

    private long tiempoPrimerClick;
    private Timer timer;
    private Circle mCircle;
    private DireccionAdapter direccionAdapter;
    private DestinoSeleccionadoBean destinoSeleccionadoBean;

    private TextView txtCorreoUsuario, txtNombreUsuario, txtPrecio, txtTipoServicio, txtTiempoDistancia;
    private EditText txtDireccionInicio;
    private AutoCompleteTextView txtDestino;

    private ProgressBar prBarCargandoDireccion, prBarCargandoDestino, esperando_valor_servicio;
    private Button btnSolicitarTaxi;
    private String API_KEY_BUSCAR_DESTINO = "";

    /**
     * markerCliente is the pinned pickup, markerDestino the destination; the other three belong to
     * the assigned-taxi view. verUbicacionCliente resets all of these except markerDestino after
     * mapa.clear().
     */
    private Marker markerCliente, markerDestino, taxiAsignadoMarker, markerBanderaInicial, markerPasajeroABordo;
    private ImageView imagenPerfil;
    private ToggleButton btnStreetView;
    private ToggleButton checkVistaSat;

    private static final int INTERVALO = 2000; //2 segundos para salir
    private static final int PERMISSIONS_REQUEST = 101;
    private static final int PETICION_PERMISO = 12;
    private AccountManager mAccountManager;
    private Account[] accounts;
    private ProgressTaxiReceiver rcv;
    /**
     * Id of the text field last touched, used by onClick to decide where a saved address goes. The
     * start value matches neither field, so a saved address tapped before touching either field
     * only closes the drawer.
     */
    private int destinoSelected = R.id.txtTipoVia;
    /**
     * cambiarDireccion is true while the pickup follows the camera. It goes false when the pickup
     * is pinned, a destination is shown or a saved pickup is chosen, and only
     * desfijarUbicacionCliente sets it back; it gates the pin animation, the camera-idle lookup
     * and writing the looked-up address.
     */
    private boolean borrarPuerta = true, cambiarDireccion = true;
    /**
     * The single suggested-route polyline drawn by drawPath; limpiarDestino and
     * fijarUbicacionCliente consult it.
     */
    private Polyline line1;

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {


        // Returning false keeps the touch flowing to the field itself, so focus and cursor
        // placement still happen after the id is recorded.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            destinoSelected = v.getId();
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);

        //ActionBar
        configurarActionBar(true);
        // A white thin burger/arrow icon replaces the toolbar navigation icon; the drawer listener
        // below drives its morph.
        materialMenu = new MaterialMenuDrawable(this, Color.WHITE, MaterialMenuDrawable.Stroke.THIN);
        mToolbar.setNavigationIcon(materialMenu);

        //Drawer
        navviewLeft = (NavigationView) findViewById(R.id.navviewLeft);
        navviewRigth = (NavigationView) findViewById(R.id.navviewRigth);
        // Only the left drawer gets the profile header and menu listener; the right drawer is
        // opened from the options menu and holds the saved-address list.
        setupNavigationDrawerContent(navviewLeft);

        //Layout Mapa
        imgMyMarker = (ImageView) findViewById(R.id.imgMyMarker);
        imgMyMarkerSombra = (ImageView) findViewById(R.id.imgMyMarkerSombra);
        listadoDirecciones = (RecyclerView) findViewById(R.id.listadoDirecciones);

        // The address list is a plain vertical list; its adapter arrives later from
        // CargarDirecciones.
        listadoDirecciones.setLayoutManager(new LinearLayoutManager(this));
        listadoDirecciones.setItemAnimator(new DefaultItemAnimator());



        layoutIconoCliente = (LinearLayout) findViewById(R.id.layoutIconoCliente);

        markersTaxistas = new LinkedHashMap<>();

        layoutDireccion = (LinearLayout) findViewById(R.id.layoutDireccion);
        layoutSolicitando = (LinearLayout) findViewById(R.id.layoutSolicitando);

        txtDireccionInicio = (EditText) findViewById(R.id.txtDireccionInicio);


        txtDestino = (AutoCompleteTextView) findViewById(R.id.txtDestino);
        // The dropdown filters from the third typed character, but a network search is only
        // started by the keyboard search action below.
        txtDestino.setThreshold(3);
        txtDestino.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean procesado = false;
                // The search action is consumed (returns true) even with empty text, so the IME
                // does nothing else; other actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (txtDestino != null) {
                        String destinoBuscar = txtDestino.getText().toString();
                        if (destinoBuscar != null && !destinoBuscar.isEmpty()) {
                            new OptenerDestino().execute(destinoBuscar);
                        }
                    }
                    procesado = true;
                }
                return procesado;
            }
        });

        txtDestino.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items come from the AutoCompleteDestinoAdapter installed by OptenerDestino. The
                // entry named "Seleccionar en el mapa" opens MapaDestinoActivity with the last
                // location, and its answer comes back in onActivityResult; any other entry fills
                // the field and is shown at once.
                destinoSeleccionadoBean = (DestinoSeleccionadoBean) txtDestino.getAdapter().getItem(position);

                if (destinoSeleccionadoBean != null) {
                    if (destinoSeleccionadoBean.getNombre().equals("Seleccionar en el mapa")) {
                        txtDestino.setText(null);
                        Intent intent = new Intent(mContext, MapaDestinoActivity.class);
                        intent.putExtra("ubicacion", mLastLocation);
                        startActivityForResult(intent, MapaDestinoActivity.REQUEST_CODE_DESTINO_MAPA);
                    } else {
                        txtDestino.setText(destinoSeleccionadoBean.getDestino());
                        txtDestino.setSelection(txtDestino.getText().length());
                        mostrarDestinoEnElMapa();
                    }
                }
            }
        });


        txtDireccionInicio.setOnTouchListener(mOnTouchListener);
        txtDestino.setOnTouchListener(mOnTouchListener);


        layoutValorServicio = (LinearLayout) findViewById(R.id.layoutValorServicio);
        layoutInformacionDestino = (LinearLayout) findViewById(R.id.layoutInformacionDestino);
        txtTipoServicio = (TextView) findViewById(R.id.txtTipoServicio);
        txtPrecio = (TextView) findViewById(R.id.txtPrecio);
        txtTiempoDistancia = (TextView) findViewById(R.id.txtTiempoDistancia);

        prBarCargandoDireccion = (ProgressBar) findViewById(R.id.prBarCargandoDireccion);
        if (prBarCargandoDireccion != null) {
            prBarCargandoDireccion.setVisibility(View.INVISIBLE);
        }
        prBarCargandoDestino = (ProgressBar) findViewById(R.id.prBarCargandoDestino);
        if (prBarCargandoDestino != null) {
            prBarCargandoDestino.setVisibility(View.INVISIBLE);
        }
        esperando_valor_servicio = (ProgressBar) findViewById(R.id.esperando_valor_servicio);

        // The Places key is read once here and appended by makeURLDestino to each text search.
        API_KEY_BUSCAR_DESTINO = getResources().getString(R.string.API_KEY_PLACES);

        btnSolicitarTaxi = (Button) findViewById(R.id.btnSolicitarTaxi);
        // The two backgrounds are swapped by setEstadoBotonSolicitar between the request and
        // cancel looks of the same button.
        drwSolicitarTaxi = getResources().getDrawable(R.drawable.boton_login2);
        drwEsperandoServicio = getResources().getDrawable(R.drawable.boton_cancelar_naranja);


        // getMapAsync returns at once and onMapReady arrives later on the main thread; anything
        // that runs before then sees mapa as null.
        try {
            mMapView = (MapView) findViewById(R.id.mapview);
            if (mMapView != null) {
                mMapView.onCreate(savedInstanceState);
                mMapView.getMapAsync(this);
            }

        } catch (Exception e) {
            log(ERROR, e);
        }


        Button myLocation = (Button) findViewById(R.id.myLocation);
        if (myLocation != null) {
            myLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a fix the button only toasts; with one it reverse-geocodes the
                    // location into the pickup field and flies the camera there at zoom 15.
                    if (mLastLocation != null) {
                        LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                        setDireccion(latLng);
                        CameraPosition posicionCamara = new CameraPosition.Builder()
                                .target(latLng)
                                .zoom(15.0F)
                                .build();
                        mapa.animateCamera(CameraUpdateFactory.newCameraPosition(posicionCamara));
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
                // With a map, checked means hybrid imagery with the street icon shown as the way
                // back, unchecked means the normal map with the satellite icon.
                if (mapa == null) {
                    // Before the map is ready, the tap is undone.
                    checkVistaSat.setChecked(!checkVistaSat.isChecked());
                    return;
                }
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
                // The button only swaps its icon and shows a hint toast at the top; Street View
                // itself opens from the map long-press set in onMapReady.
                btnStreetView.setBackgroundResource(R.drawable.street_pers);

                CharSequence text = "Mantenga presionado el mapa para ver StreetView";
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(mContext, text, duration);
                toast.setGravity(Gravity.TOP, 0, 20);
                toast.show();
            }
        });


        //DrawerLayout
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // While open the offset is mirrored past 1 so the icon keeps moving forward:
                // opening with slideOffset 0.4 gives 0.4, closing from open with slideOffset 0.4
                // gives 1.6, ending at 2.
                materialMenu.setTransformationOffset(MaterialMenuDrawable.AnimationState.BURGER_ARROW, isDrawerOpened ? 2 - slideOffset : slideOffset);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                isDrawerOpened = true;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                isDrawerOpened = false;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // When the drawer settles, the icon snaps to its final state so a partial slide
                // never leaves it half-morphed.
                if (newState == DrawerLayout.STATE_IDLE) {
                    if (isDrawerOpened) {
                        materialMenu.setIconState(MaterialMenuDrawable.IconState.ARROW);
                    } else {
                        materialMenu.setIconState(MaterialMenuDrawable.IconState.BURGER);
                    }
                }
            }
        });

        // Registered here and unregistered in onDestroy, so taxi-track broadcasts are drawn even
        // while the activity is paused or stopped; the action string must match the one the sender
        // uses.
        IntentFilter filter = new IntentFilter();
        filter.addAction("REQUEST_PROCESSED_POSITIONS_TAXI");
        rcv = new ProgressTaxiReceiver();
        registerReceiver(rcv, filter);

        buildGoogleApiClient();

        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // The MQTT service is started once if absent; the logout path in the drawer stops it.
        if (!Utils.isMyServiceRunning(mContext, MqttService.class)) {
            startService(new Intent(mContext, MqttService.class));
        }

        //Carga el menu izquierdo
        cargarPerfil(personaBean.getImagenPerfil());
    }


    /**
     * Needs both a ready map and a chosen destination. Setting cambiarDireccion to false first
     * means the camera fit done by CalcularDistancia does not replace the pickup address; the
     * marker is created once and afterwards only moved.
     */
    private void mostrarDestinoEnElMapa() {
        if (mapa != null && destinoSeleccionadoBean != null) {
            cambiarDireccion = false;

            if (markerDestino == null) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.meta);
                if (icon == null) {
                    icon = BitmapDescriptorFactory.defaultMarker();
                }
                markerDestino = mapa.addMarker(new MarkerOptions().draggable(false).position(destinoSeleccionadoBean.getLatLng()).icon(icon));
            } else {
                markerDestino.setPosition(destinoSeleccionadoBean.getLatLng());
            }

            try {
                // CalcularDistancia captures destinoSeleccionadoBean when it is constructed here,
                // so a later change of destination makes its result be dropped.
                new CalcularDistancia().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (Exception e) {
                log(ERROR, e);
            }
        }
    }


    /**
     * Pins the pickup at latLngCentral: hides the floating center pin, adds a fixed marker once,
     * and stops the camera from changing the address. The View argument is not read. A route is
     * requested only when no visible route exists and both pickup and destination markers are
     * present.
     */
    public void fijarUbicacionCliente(View view) {
        cambiarDireccion = false;

        if (latLngCentral != null) {
            layoutIconoCliente.setVisibility(View.GONE);
            if (markerCliente == null) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.icons_inicial);
                markerCliente = mapa.addMarker(new MarkerOptions().position(latLngCentral).icon(icon));
            }

            if ((line1 == null || !line1.isVisible()) && markerCliente != null && markerDestino != null) {
                pintarRutaSugerida(markerCliente.getPosition(), markerDestino.getPosition());

            }
        }
    }



    /**
     * Undoes fijarUbicacionCliente. The flag is reset in every case, but the center pin comes back
     * and the marker is removed only when latLngCentral is known.
     */
    private void desfijarUbicacionCliente() {
        cambiarDireccion = true;

        if (latLngCentral != null) {
            layoutIconoCliente.setVisibility(View.VISIBLE);
            if (markerCliente != null) {
                markerCliente.remove();
                markerCliente = null;
            }
        }
    }


    /**
     * Resets every destination trace: text, fare panel, marker, route and bean. Nulling the bean
     * also makes a CalcularDistancia still running discard its result, and the closing
     * desfijarUbicacionCliente unpins the pickup so it follows the camera again. The View argument
     * is not read.
     */
    public void limpiarDestino(View view) {
        try {
            if (txtDestino != null) {
                txtDestino.setText(null);
            }
            if (layoutInformacionDestino != null && layoutInformacionDestino.getVisibility() == View.VISIBLE) {
                layoutInformacionDestino.setVisibility(View.GONE);
            }
            if (txtPrecio != null) {
                txtPrecio.setText(null);
            }
            if (txtTiempoDistancia != null) {
                txtTiempoDistancia.setText(null);
            }
            if (markerDestino != null) {
                markerDestino.remove();
                markerDestino = null;
            }

            if (line1 != null) {
                line1.getPoints().clear();
                line1.remove();
                line1 = null;
            }

            destinoSeleccionadoBean = null;
            desfijarUbicacionCliente();

        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Reads only the first row and its first element. If the top-level status is not "OK" the bean
     * is left untouched. If the element status is not "OK", empty strings and zeros are stored,
     * and getRate is then called with 0 distance and 0 time. This runs on the background thread
     * and mutates the destinoSeleccionadoBean it is given.
     */
    private void getTimeDistance(String result, DestinoSeleccionadoBean destinoSeleccionadoBean) {
        try {
            JSONObject json = new JSONObject(result);
            String status = json.getString("status");
            // An empty "rows" or "elements" array makes getJSONObject(0) throw JSONException,
            // which is logged and leaves the bean unchanged.
            if (status.equals("OK")) {
                JSONArray jsonArray = json.getJSONArray("rows");
                JSONObject routes = jsonArray.getJSONObject(0);
                JSONArray jsonElements = routes.getJSONArray("elements");
                JSONObject jsonDatos = jsonElements.getJSONObject(0);

                String tiempo = "";
                String distancia = "";
                int tiempoValue = 0;
                long distanciaValue = 0;

                if (jsonDatos.getString("status").equals("OK")) {
                    JSONObject distance = jsonDatos.getJSONObject("distance");
                    JSONObject duration = jsonDatos.getJSONObject("duration");

                    // In the Distance Matrix format "text" is a display string and "value" is
                    // seconds for duration and meters for distance, e.g. {"text":"5,2
                    // km","value":5200} stores 5200.
                    tiempo = duration.getString("text");
                    distancia = distance.getString("text");

                    tiempoValue = duration.getInt("value");
                    distanciaValue = distance.getLong("value");
                }

                destinoSeleccionadoBean.setTiempoString(tiempo);
                destinoSeleccionadoBean.setDistanciaString(distancia);

                destinoSeleccionadoBean.setTiempoValue(tiempoValue);
                destinoSeleccionadoBean.setDistanciaValue(distanciaValue);

            }
        } catch (JSONException e) {
            log(ERROR, e);
        }
    }


    /**
     * Base-class hook, reached here through the UPDATE_BOTON_CANCELAR broadcast; it also hides the
     * request/cancel button.
     */
    @Override
    protected void onGoneBotonCancelar() {
        super.onGoneBotonCancelar();
        if (btnSolicitarTaxi != null) {
            btnSolicitarTaxi.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the floats stored by setLatLngCliente. A zero in either coordinate counts as "no
     * stored point", which is also how a point lying exactly on latitude 0 or longitude 0 reads.
     */
    private LatLng getLatLngCliente() {
        final float lat = mSharedPreferences.getFloat("ubicacionClienteLat", 0);
        final float lon = mSharedPreferences.getFloat("ubicacionClienteLon", 0);
        if (lat == 0 || lon == 0) {
            return null;
        }
        return new LatLng(lat, lon);
    }

    /**
     * Rebuilds the bottom panel from the service state. In service, the address row gives way to
     * the requesting panel, the button turns into cancel and the waiting flag stops taxi polling.
     * Otherwise the request look returns, the button and the cancel preference are forced visible
     * and polling may resume. The requesting panel is hidden unless a request is pending, the fare
     * panel is closed, and the menu is rebuilt to reread the preference.
     */
    private void setEstadoBotonSolicitar() {
        btnSolicitarTaxi.setTextSize(30);
        btnSolicitarTaxi.setVisibility(isVisibleBotonCancelar() ? View.VISIBLE : View.GONE);
        if (inServicio()) {
            layoutDireccion.setVisibility(View.GONE);
            layoutSolicitando.setVisibility(View.VISIBLE);
            btnSolicitarTaxi.setBackground(drwEsperandoServicio);
            btnSolicitarTaxi.setText(mContext.getText(R.string.cancelar));
            setInEsperaTaxista(true);
        } else {
            layoutDireccion.setVisibility(View.VISIBLE);
            layoutSolicitando.setVisibility(View.GONE);
            btnSolicitarTaxi.setVisibility(View.VISIBLE);
            btnSolicitarTaxi.setBackground(drwSolicitarTaxi);
            btnSolicitarTaxi.setText(mContext.getText(R.string.pedir_RadioReloj));
            setVisibilidadBotonCancelar(true);
            setInEsperaTaxista(false);
        }

        if (!inSolicitandoServicio()) {
            layoutSolicitando.setVisibility(View.GONE);
        }

        if (layoutInformacionDestino != null && layoutInformacionDestino.getVisibility() == View.VISIBLE) {
            layoutInformacionDestino.setVisibility(View.GONE);
        }

        invalidateOptionsMenu();
    }

    /**
     * Stored under "visibilidadBotonCancelar"; read by isVisibleBotonCancelar for the button and
     * by onCreateOptionsMenu for three menu items.
     */
    public void setVisibilidadBotonCancelar(boolean visibilidadBotonCancelar) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("visibilidadBotonCancelar", visibilidadBotonCancelar);
        editor.commit();
    }

    private boolean isVisibleBotonCancelar() {
        // Defaults to true, so with nothing stored the button and menu items are shown.
        return mSharedPreferences.getBoolean("visibilidadBotonCancelar", true);
    }

    /**
     * Runs again after each invalidateOptionsMenu. Chat appears only when SeguimientoTaxitaService
     * is running and the preference is true; clearing the address and opening saved addresses
     * follow the preference alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mapa, menu);
        MenuItem menuChat = menu.findItem(R.id.action_chat);
        MenuItem action_limpiar_direccion = menu.findItem(R.id.action_limpiar_direccion);
        MenuItem action_show_mis_direcciones = menu.findItem(R.id.action_show_mis_direcciones);

        boolean swVisible = isVisibleBotonCancelar();
        if (menuChat != null) {
            boolean swSeguimientoTaxista = Utils.isMyServiceRunning(mContext, SeguimientoTaxitaService.class);
            menuChat.setVisible(swSeguimientoTaxista && swVisible);
        }

        if (action_limpiar_direccion != null) {
            action_limpiar_direccion.setVisible(swVisible);
        }
        if (action_show_mis_direcciones != null) {
            action_show_mis_direcciones.setVisible(swVisible);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home toggles: an open drawer closes both drawers, otherwise the left drawer opens.
            // action_show_mis_direcciones does the same with the right drawer.
            case android.R.id.home:
                if (isDrawerOpened) {
                    drawerLayout.closeDrawer(navviewLeft);
                    drawerLayout.closeDrawer(navviewRigth);
                } else {
                    drawerLayout.openDrawer(navviewLeft);
                }
                break;
            case R.id.action_chat:
                // Passes the static notification bean held by SeguimientoTaxitaService to the taxi
                // information screen, clearing activities above an existing instance.
                Intent intentAlarmaActivity = new Intent(this, InformacionTaxistaActivity.class);
                intentAlarmaActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentAlarmaActivity.putExtra("notificacionServicio", SeguimientoTaxitaService.mNotificacionBean);
                startActivity(intentAlarmaActivity);

                break;

            case R.id.action_limpiar_direccion:
                limpiarDireccion();

                break;
            case R.id.action_show_mis_direcciones:

                if (isDrawerOpened) {
                    drawerLayout.closeDrawer(navviewLeft);
                    drawerLayout.closeDrawer(navviewRigth);
                } else {
                    drawerLayout.openDrawer(navviewRigth);
                }
                break;

            default:
                break;
        }

        // false is returned for every item, handled or not.
        return false;
    }

    /**
     * Clearing the pickup text also clears the destination, which in turn unpins the pickup.
     */
    private void limpiarDireccion() {
        try {
            txtDireccionInicio.setText(null);
            limpiarDestino(null);
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Pairs with onStart: the index action is ended before client is disconnected, and location
     * updates stop so no fixes arrive while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());

        try {
            stopLocationUpdates();
        } catch (Exception e) {
            log(ERROR, e);
        }
        client.disconnect();

    }


    /**
     * Blocking geocoder call, run on a pool thread by GetDireccionByLatLgn. The result is "" when
     * no geocoder exists, the lookup fails or nothing is found; otherwise only the first address
     * line up to its first comma is kept, so "Calle 10 5-20, Centro, Ciudad" becomes "Calle 10
     * 5-20".
     */
    public String getDireccionByLatLng(LatLng latLng) {

        String direccion = "";

        if (Geocoder.isPresent()) {
            Geocoder geo = new Geocoder(this, Locale.getDefault());
            List<Address> d;
            try {
                d = geo.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (d != null) {
                    if (d.size() > 0) {
                        direccion = d.get(0).getAddressLine(0);
                    }
                }

            } catch (Exception e) {
                log(ERROR, e);
            }
        }

        if (direccion.length() > 0) {
            try {
                if (direccion.contains(",")) {
                    direccion = direccion.substring(0, direccion.indexOf(","));
                }
            } catch (Exception e) {
                log(ERROR, e);
            }
        }

        return direccion;
    }


    /**
     * enableAutoManage ties connect/disconnect to this activity's start and stop and routes
     * unresolved failures to onConnectionFailed; onConnected then starts location updates. The
     * location request is prepared right after the client exists.
     */
    protected synchronized void buildGoogleApiClient() {
        try {
            // When we build the GoogleApiClient we specify where connected and connection failed callbacks should be returned
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(AppIndex.API)
                    .addApi(LocationServices.API)
                    .build();

            createLocationRequest();
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Interval and fastest interval come from Parametro; high accuracy asks the fused provider to
     * prefer GPS.
     */
    protected void createLocationRequest() {
        try {
            mLocationRequest = new LocationRequest();
            mLocationRequest.setInterval(Parametro.UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setFastestInterval(Parametro.FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Only when fine and coarse permission are both missing does it ask for them and subscribe
     * nothing; onConnected is the only caller, so updates start on a later connection with a
     * permission held.
     */
    protected void startLocationUpdates() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST);
        } else {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }

    /**
     * Removing updates requires a connected client, so a disconnected client is skipped; any
     * failure is logged.
     */
    protected void stopLocationUpdates() {
        try {
            if (mGoogleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(
                        mGoogleApiClient, this);
            }
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Reverse-geocodes one LatLng off the main thread with the address spinner shown while it
     * runs.
     */
    private class GetDireccionByLatLgn extends AsyncTask<LatLng, Void, String> {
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

        /**
         * The result is written only if cambiarDireccion is still true, so a pickup pinned during
         * the lookup keeps its text. An empty result clears the field and asks the rider to type
         * the address.
         */
        private void setMyDireccionByLatLng(String direccion) {

            try {

                if (cambiarDireccion) {
                    if (direccion != null && direccion.length() > 0) {
                        try {
                            txtDireccionInicio.setText(direccion);
                            txtDireccionInicio.requestFocus();
                            txtDireccionInicio.setSelection(txtDireccionInicio.getText().toString().length());
                        } catch (Exception e) {
                            log(ERROR, e);
                            vibrador.vibrate(Parametro.VIBRAR_SHORT);
                            limpiarDireccion();
                            Toast.makeText(mContext, "Por favor digite la dirreción", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        txtDireccionInicio.setText(null);
                        Toast.makeText(mContext, "Por favor digite la dirreción", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                log(ERROR, e);
            }
        }
    }

    /**
     * Offline, nothing changes, not even latLngCentral. Online, latLngCentral is updated before
     * the lookup starts, so the request coordinates move even if the address text later fails.
     */
    private void setDireccion(LatLng latLng) {

        if (Utils.isOnline(mContext)) {
            latLngCentral = latLng;

            new GetDireccionByLatLgn().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, latLng);
        }
    }

    /**
     * Called from onConnectionFailed and onConnectionSuspended.
     */
    private void reconectar() {
        try {
            // connect() es asincrono: se solicita una sola vez para no bloquear el hilo principal
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Both clients are connected before the index action starts, since AppIndexApi.start uses
     * client.
     */
    @Override
    protected void onStart() {
        super.onStart();
        client.connect();
        mGoogleApiClient.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    /**
     * Each resume resets the button state. When mostrarMensajeActualizarcion shows its blocking
     * dialog, polling, address loading and profile refresh are skipped; cerrarVentanaEsperando
     * also calls this method directly.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            mMapView.onResume();
            setEstadoBotonSolicitar();

            if (!mostrarMensajeActualizarcion()) {

                ejecutarTimer();

                new CargarDirecciones().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                if (txtDireccionInicio != null) {
                    txtDireccionInicio.requestFocus();
                }
                cargarPerfil(personaBean.getImagenPerfil());
            }
        } catch (Exception e) {
            log(ERROR, e);
        }

    }


    /**
     * Compares the stored "updateAppUser" code with the installed versionCode; the default 0 keeps
     * the dialog hidden when nothing is stored. Example: stored 12, installed 10 shows a
     * non-cancelable dialog and returns true. "Actualizar" opens the store page; "Ahora no"
     * finishes the activity.
     */
    private boolean mostrarMensajeActualizarcion() {
        boolean swActualizar = false;
        try {

            int versionApk = mSharedPreferences.getInt("updateAppUser", 0);
            int versionCod = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

            if (versionCod < versionApk) {

                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
                builder.setTitle("Nueva versión");
                builder.setCancelable(false);
                builder.setMessage("Existe una nueva versión del sistema actualizala o comunicate con el administrador del sistema para poder continuar .")
                        .setCancelable(false).setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            }
                        }).setNegativeButton("Ahora no", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });

                swActualizar = true;
                //Creamos el AlertDialog
                builder.create();
                builder.show();
            }
        } catch (Exception e) {
            swActualizar = false;
            log(ERROR, e);
        }

        return swActualizar;
    }

    /**
     * Cancelling and nulling the timer stops taxi polling while hidden; onResume starts a new one.
     */
    @Override
    public void onPause() {
        super.onPause();

        mMapView.onPause();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }


    /**
     * Exceptions from saving state are logged and swallowed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            log(ERROR, e);
        }
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    /**
     * The map is destroyed first, then the receiver registered in onCreate is removed.
     */
    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        if (rcv != null) {
            unregisterReceiver(rcv);
        }
        super.onDestroy();
    }

    /**
     * Sets zoom controls on and the map toolbar off, picks the style, installs the long-press,
     * move and idle listeners, then draws the current service state.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        mapa = googleMap;
        mapa.getUiSettings().setZoomControlsEnabled(true);
        mapa.getUiSettings().setMapToolbarEnabled(false);

        try {

            Calendar c = Calendar.getInstance();
            int hora = c.get(Calendar.HOUR_OF_DAY);
            // Night style applies from 18:00 through 05:59 local time: 17:59 stays default, 05:30
            // is night. The hour is checked once, when the map becomes ready.
            if ((hora >= 18 && hora <= 23) || (hora >= 0 && hora <= 5)) {
                mapa.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.mapstyle_night));
            }
        } catch (Resources.NotFoundException e) {
            log(ERROR, e);
        }

        // A long-press sends that point to StreetViewActivity.
        mapa.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // Creamos el Intent
                Intent intent = new Intent(mContext, StreetViewActivity.class);
                // Le mandamos informacin por extras
                intent.putExtra("puntoStreetView", latLng);
                // Iniciamos la nueva actividad
                startActivity(intent);
            }
        });

        mapa.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
            @Override
            public void onCameraMoveStarted(int i) {
                // Only moves started by a finger lift the pin; camera moves started from code do
                // not.
                if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                    animarMyMarker(i);
                }
            }
        });

        // At rest the pin drops (the literal 2 selects the drop branch of animarMyMarker). Outside
        // a service, a following pickup is reverse-geocoded at the camera target; a pinned one
        // instead re-centres at the same target and zoom.
        mapa.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {

                animarMyMarker(2);

                if (!inServicio()) {

                    if (cambiarDireccion) {
                        try {
                            setDireccion(mapa.getCameraPosition().target);
                        } catch (Exception e) {
                            log(ERROR, e);
                        }
                    } else {
                        CameraPosition posicionCamara = new CameraPosition.Builder()
                                .target(mapa.getCameraPosition().target)
                                .zoom(mapa.getCameraPosition().zoom)
                                .build();
                        mapa.animateCamera(CameraUpdateFactory.newCameraPosition(posicionCamara));
                    }
                }
            }
        });

        // When the pickup is already known, taxis are fetched at once instead of waiting for the
        // next timer round.
        if (latLngCentral != null) {
            new GetPositionAllTaxi().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        verUbicacionCliente();
    }

    /**
     * Runs only while the pickup follows the camera. A gesture start swaps the shadow, slides the
     * pin up and lifts it by 10 px of bottom padding; 2 swaps back, slides down and restores the
     * resting icon. Other values do nothing.
     */
    private void animarMyMarker(int i) {

        if (cambiarDireccion && imgMyMarker != null && imgMyMarkerSombra != null) {

            switch (i) {
                case GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE:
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

                case 2:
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
                    break;

                default:
                    break;
            }

        }

    }


    /**
     * mapa.clear() removes every overlay, so the references that belong to the service view are
     * nulled to keep later code from touching removed objects. In service, the center pin is
     * hidden and, when a stored pickup exists, a waiting-radius circle and the pickup marker are
     * drawn there; otherwise the center pin is shown.
     */
    private void verUbicacionCliente() {
        try {
            if (mapa != null) {
                mapa.clear();
                markerCliente = null;
                mCircle = null;
                taxiAsignadoMarker = null;
                markerBanderaInicial = null;
                markerPasajeroABordo = null;
                mPolyline1 = null;
                mPolyline2 = null;

                if (inServicio()) {
                    layoutIconoCliente.setVisibility(View.GONE);
                    LatLng latLng = getLatLngCliente();
                    if (latLng != null) {
                        if (mCircle == null) {
                            int color = getResources().getColor(R.color.radio_espera_taxista);
                            mCircle = mapa.addCircle(new CircleOptions()
                                    .center(latLng)
                                    .radius(Parametro.RADIO_PARA_AVISO_LLEGADA_TAXISTA)
                                    .fillColor(color)
                                    .strokeColor(color)
                                    .strokeWidth(1f));
                        }
                        if (markerCliente == null) {
                            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.icons_inicial);
                            markerCliente = mapa.addMarker(new MarkerOptions().position(latLng).icon(icon));
                        }
                    }
                } else {
                    layoutIconoCliente.setVisibility(View.VISIBLE);
                    if (markerBanderaInicial != null) {
                        markerBanderaInicial.remove();
                        markerBanderaInicial = null;
                    }

                    if (mCircle != null) {
                        mCircle.remove();
                        mCircle = null;
                    }
                    if (markerCliente != null) {
                        markerCliente.remove();
                        markerCliente = null;
                    }

                    if (markerPasajeroABordo != null) {
                        markerPasajeroABordo.remove();
                        markerPasajeroABordo = null;
                    }
                }
            }
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        reconectar();
    }

    /**
     * Starts updates, then, with a permission held, takes the last known location; when both it
     * and the map exist, the pickup address is looked up and the camera flies there at zoom 15.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        try {

            startLocationUpdates();
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSIONS_REQUEST);
            } else {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastLocation != null) {
                    if (mapa != null) {
                        LatLng latLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());

                        setDireccion(latLng);

                        CameraPosition posicionCamara = new CameraPosition.Builder()
                                .target(latLng)
                                .zoom(15.0F)
                                .build();
                        mapa.animateCamera(CameraUpdateFactory.newCameraPosition(posicionCamara));
                    }
                }
            }
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        reconectar();
    }

    /**
     * Only stores the fix; neither the camera nor the pickup follows it.
     */
    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
    }

    /**
     * The header is inflated by hand and added to the drawer; tapping the profile picture opens
     * MiPerfilActivity for the MI_PERFIL result handled in onActivityResult.
     */
    private void setupNavigationDrawerContent(NavigationView navigationView) {

        LayoutInflater inflater = LayoutInflater.from(this);
        View header = inflater.inflate(R.layout.header_navview, null);

        txtCorreoUsuario = (TextView) header.findViewById(R.id.txtCorreoUsuario);
        txtNombreUsuario = (TextView) header.findViewById(R.id.txtNombreUsuario);

        imagenPerfil = (CircleImageView) header.findViewById(R.id.profile_image);
        imagenPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mContext, MiPerfilActivity.class);
                startActivityForResult(i, MI_PERFIL);
            }
        });

        navigationView.addHeaderView(header);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {

                switch (menuItem.getItemId()) {

                    case R.id.action_configuracion:
                        startActivity(new Intent(mContext, PrefenciaActivity.class));
                        break;

                    case R.id.action_calificar_app:
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        break;

                    case R.id.action_cerra_session:

                        // Logout asks for confirmation. The account list is read when the item is
                        // tapped, with GET_ACCOUNTS requested first if missing. Confirming removes
                        // the first account of this app's type; the callback runs on a Handler of
                        // the main thread, clears its password, stops MqttService and starts
                        // LoginActivity in a fresh task with "cerrarSesionGoogle" set.
                        android.app.AlertDialog.Builder aDialogLogout = new android.app.AlertDialog.Builder(mContext);
                        aDialogLogout.setIcon(R.drawable.sesion_close);
                        aDialogLogout.setTitle(mContext.getString(R.string.cerrar_sesion));
                        aDialogLogout.setMessage(mContext.getString(R.string.dialogo_cerrar_sesion));

                        //Obtenemos el cuentaAdmin manager para obtener las cuentas
                        mAccountManager = AccountManager.get(mContext);

                        //verificamos si tenemos permisos de perfil /correco electronico
                        if ((ActivityCompat.checkSelfPermission(mContext, Manifest.permission.GET_ACCOUNTS)) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MapaActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, PETICION_PERMISO);
                        }

                        //Obtenemos la lista de cuentas de la aplicación
                        accounts = mAccountManager.getAccountsByType("com.fenvirel.app.taxi340");

                        //Agregamos la negacin y afirmacin del usuario
                        aDialogLogout.setPositiveButton(mContext.getString(R.string.boton_positivo), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //removemos la cuenta del cuentaAdmin manager
                                mAccountManager.removeAccount(accounts[0], new AccountManagerCallback<Boolean>() {
                                    @Override
                                    public void run(AccountManagerFuture<Boolean> future) {
                                        //Eliminamos la contaseña guardanda en la sesion por cuestiones de seguridad y pasamos al loginActivity
                                        mAccountManager.clearPassword(accounts[0]);

                                        if (Utils.isMyServiceRunning(mContext, MqttService.class)) {
                                            stopService(new Intent(mContext, MqttService.class));
                                        }

                                        android.content.Intent i = new android.content.Intent(mContext, LoginActivity.class);
                                        i.putExtra("cerrarSesionGoogle", true);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(i);
                                    }
                                }, new Handler());


                            }
                        });
                        //Mostramos le dailog al usuario
                        aDialogLogout.setNegativeButton(mContext.getString(R.string.boton_negativo), null);
                        aDialogLogout.show();

                        break;

                    case R.id.action_perfil:

                        Intent i = new Intent(mContext, MiPerfilActivity.class);
                        startActivityForResult(i, MI_PERFIL);

                        break;

                    case R.id.action_mis_direcciones:
                        startActivity(new Intent(mContext, ListadoDireccionesActivity.class));
                        break;

                    case R.id.action_servicios:
                        startActivity(new Intent(mContext, ListadoServiciosActivity.class));
                        break;

                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * The same button cancels while in service. Otherwise a request needs a pinned pickup marker
     * and a non-empty pickup text. The dialog shows origin and destination text with optional
     * extra notes, and the destination note is hidden when no destination text exists.
     */
    public void pedirRadioReloj(View view) {
        try {
            if (inServicio()) {
                cancelarServicio();
            } else {

                if (markerCliente != null) {
                    if (validarTexto(txtDireccionInicio)) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        LayoutInflater layoutInflater = getLayoutInflater();
                        View vista = layoutInflater.inflate(R.layout.view_mas_informacion, null);

                        builder.setView(vista);

                        aDialog = builder.create();

                        final TextView lblOrigen = (TextView) vista.findViewById(R.id.lblOrigen);
                        final TextView lblDestino = (TextView) vista.findViewById(R.id.lblDestino);


                        final EditText txtOrigen = (EditText) vista.findViewById(R.id.txtOrigen);
                        final EditText txtDestinoLocal = (EditText) vista.findViewById(R.id.txtDestino);
                        Button btnCancelar = (Button) vista.findViewById(R.id.btnCancelar);
                        if (btnCancelar != null) {
                            btnCancelar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        if (aDialog != null) {
                                            aDialog.dismiss();
                                        }
                                    } catch (Exception e) {
                                        log(ERROR, e);
                                    }
                                }
                            });
                        }
                        Button btnSolicitar = (Button) vista.findViewById(R.id.btnSolicitar);
                        if (btnSolicitar != null) {
                            btnSolicitar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {

                                        // A non-blank note marks that side to be saved: "porteria
                                        // 2" sets the flag true, "   " trims to empty and sets it
                                        // false.
                                        final boolean guardarOrigen = txtOrigen.getText().toString().trim().length() > 0 ? true : false;
                                        final boolean guardarDestino = txtDestinoLocal.getText().toString().trim().length() > 0 ? true : false;

                                        solicitarServicio(txtOrigen.getText().toString().trim(), guardarOrigen, txtDestinoLocal.getText().toString().trim(), guardarDestino);

                                    } catch (Exception e) {
                                        log(ERROR, e);
                                    }
                                }
                            });
                        }


                        lblOrigen.setText(txtDireccionInicio.getText().toString().trim());
                        lblDestino.setText(txtDestino.getText().toString().trim());

                        if (lblDestino.getText().toString().length() > 0) {
                            lblDestino.setVisibility(View.VISIBLE);
                            txtDestinoLocal.setVisibility(View.VISIBLE);
                        } else {
                            lblDestino.setVisibility(View.GONE);
                            txtDestinoLocal.setVisibility(View.GONE);
                        }

                        aDialog.show();
                    }
                } else {
                    Toast.makeText(mContext, "Debes fijar la ubicación donde quieres que te recojan", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Builds the request from the profile, the pickup text and latLngCentral, and stores the
     * pickup as floats for the waiting circle drawn later by verUbicacionCliente. Destination
     * fields are filled only when a destination bean exists. Without latLngCentral the
     * NullPointerException is logged and nothing is sent.
     */
    private void solicitarServicio(String descripcionOrigen, boolean guardarOrigen, String descripcionDestino, boolean guardarDestino) {
        Servicio mServicio = new Servicio();
        try {
            mServicio.setSolicitanteId(personaBean.getId());
            mServicio.setEmpresaId(personaBean.getEmpresaId());
            mServicio.setDireccionInicio(txtDireccionInicio.getText().toString());
            mServicio.setGuardarDireccion(guardarOrigen);
            mServicio.setUbicacion(descripcionOrigen);
            mServicio.setDeviceId(NMTaxiUsuarioApp.getDeviceId_2());
            mServicio.setDestinoUbicacion(descripcionDestino);
            mServicio.setGuardarDestino(guardarDestino);
            mServicio.setLatitud(latLngCentral.latitude);
            mServicio.setLongitud(latLngCentral.longitude);
            setLatLngCliente((float) latLngCentral.latitude, (float) latLngCentral.longitude);

            if (destinoSeleccionadoBean != null) {
                mServicio.setDestinoDescripcion(destinoSeleccionadoBean.getNombre());
                mServicio.setDestinoDireccion(destinoSeleccionadoBean.getDireccionFormateada());
                mServicio.setDestinoLatitud(destinoSeleccionadoBean.getLatitud());
                mServicio.setDestinoLongitud(destinoSeleccionadoBean.getLongitud());
            }
            new SetServicio().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServicio);
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Case UBICACION_TAXI carries the assigned taxi's path as a LatLng list and an empty or
     * missing list is ignored; UPDATE_BOTON_CANCELAR hides the request/cancel button.
     */
    public class ProgressTaxiReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null) {
                final int caso = intent.getExtras().getInt("casoMensaje");
                switch (caso) {
                    case UBICACION_TAXI:
                        final ArrayList<LatLng> lista = intent.getExtras().getParcelableArrayList("REQUEST_PROCESSED_POSITIONS_TAXI");
                        if (lista != null && lista.size() > 0) {
                            pintarSeguimientoTaxi(lista);
                        }
                        break;

                    case UPDATE_BOTON_CANCELAR:
                        onGoneBotonCancelar();
                        break;

                    default:
                        break;
                }
            }
        }
    }


    /**
     * Resets to the idle state in order: button state (clearing the waiting flag so polling runs),
     * a new polling timer, saved addresses, a cleared map with the center pin, a cleared
     * destination, and the menu.
     */
    @Override
    protected void onServicioCancelado() {

        setEstadoBotonSolicitar();
        ejecutarTimer();

        new CargarDirecciones().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (txtDireccionInicio != null) {
            txtDireccionInicio.requestFocus();
        }
        verUbicacionCliente();
        limpiarDestino(null);
        invalidateOptionsMenu();

    }


    /**
     * A null field or null text returns false silently; empty text sets an error and vibrates.
     * Text of spaces only counts as filled.
     */
    private boolean validarTexto(EditText editText) {
        boolean respuesta = false;
        if (editText != null && editText.getText() != null) {
            String texto = editText.getText().toString();
            if (!texto.isEmpty()) {
                respuesta = true;
            } else {
                respuesta = false;
                editText.setError(getText(R.string.campo_requerido));
                vibrador.vibrate(Parametro.VIBRAR_SHORT);

            }
        }

        return respuesta;
    }

    /**
     * Sends a Servicio behind a non-cancelable progress dialog and keeps it for onPostExecute.
     */
    private class SetServicio extends AsyncTask<Servicio, Void, Respuesta> {
        private ProgressDialog pDialog;
        private Servicio mServicio;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage("Enviando...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Respuesta doInBackground(Servicio... params) {
            mServicio = params[0];
            return NetworkUtilities.setServicio(params[0]);
        }

        @Override
        protected void onPostExecute(final Respuesta result) {
            try {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                // The server message is toasted in every non-null case, with a fallback when
                // empty. On success the confirm dialog closes, the request is stored in history
                // under the server's id, and the pickup (true) or destination (false) address is
                // saved when its directory id is positive; then the waiting dialog opens.
                if (result != null) {

                    String mensaje = result.getMensaje();
                    if (mensaje == null || mensaje.isEmpty()) {
                        mensaje = "Lo siento no pude procesar la solicitus en este momento";
                    }
                    Toast.makeText(mContext, mensaje, Toast.LENGTH_SHORT).show();
                    if (result.getSuccess()) {
                        try {
                            if (aDialog != null) {
                                aDialog.dismiss();
                            }
                            if (mServicio != null) {
                                HistorialServicioDao historialServicioDao = HistorialServicioDao.getInstance(mContext);
                                mServicio.setId((int) result.getServicioId());
                                historialServicioDao.insert(mServicio);

                                DireccionDao direccionDao = DireccionDao.getInstance(mContext);

                                if (result.getDirectorioId() > 0) {
                                    direccionDao.insertOrUpdate(mServicio, result.getDirectorioId(), true);
                                }
                                if (result.getDirectorioIdDestino() > 0) {
                                    direccionDao.insertOrUpdate(mServicio, result.getDirectorioIdDestino(), false);
                                }
                            }

                            mostrarEsperando(result);
                        } catch (Exception e) {
                            log(ERROR, e);
                        }
                    }

                } else {
                    Toast.makeText(mContext, "Error en los servicios", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                log(ERROR, e);
            }

        }
    }

    /**
     * Records the new service id and the requesting flag through the base class, then shows the
     * waiting dialog whose button cancels the service; cerrarVentanaEsperando closes it on its
     * own.
     */
    private void mostrarEsperando(Respuesta result) {
        try {
            setServicio(result.getServicioId());
            setSolicitandoServicio(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            LayoutInflater layoutInflater = getLayoutInflater();
            View vista = layoutInflater.inflate(R.layout.activity_esperando, null);


            Button btnCancelar = (Button) vista.findViewById(R.id.btnCancelar);
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelarServicio();
                }
            });

            builder.setView(vista);

            alertDialogEsperando = builder.create();
            alertDialogEsperando.show();

            cerrarVentanaEsperando();
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Five seconds after start the waiting dialog closes, the polling timer is cancelled and
     * onResume runs, which re-runs setEstadoBotonSolicitar and, unless the update dialog shows,
     * starts a new timer. Ticks do nothing.
     */
    private void cerrarVentanaEsperando() {

        try {
            new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    if (alertDialogEsperando != null && alertDialogEsperando.isShowing()) {
                        alertDialogEsperando.dismiss();
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    onResume();
                }
            }.start();
        } catch (Exception e) {
            log(ERROR, e);
        }
    }


    /**
     * The view action that onStart starts and onStop ends with AppIndexApi.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Mapa Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    /**
     * Name and email are set separately from the picture so one failure does not block the other.
     * The picture is loaded from fotoPerfil under the app's external files directory, only when
     * that directory exists and the file decodes; otherwise the current picture stays.
     */
    private void cargarPerfil(String nombreImagen) {

        try {
            txtNombreUsuario.setText(personaBean.getFullName());
            txtCorreoUsuario.setText(personaBean.getEmail());
        } catch (Exception e) {
            log(ERROR, e);
        }

        try {

            final File directorio = new File(getExternalFilesDir(""), "fotoPerfil");
            final String FOTOS_PERFIL = directorio.getPath();
            if (directorio.isDirectory()) {
                final String urlImagen = FOTOS_PERFIL + "/" + nombreImagen;

                Bitmap bmp = Utils.getBitMap(urlImagen);
                if (bmp != null) {
                    imagenPerfil.setImageBitmap(bmp);

                }
            }
        } catch (Exception e) {
            log(ERROR, e);
        }

    }

    /**
     * Clicks on saved-address rows. The address goes to whichever field was touched last. For the
     * pickup, the camera moves with cambiarDireccion false so the saved text is not overwritten,
     * but no pickup marker is created, so fijarUbicacionCliente is still needed before requesting.
     * For the destination, the bean is set and shown like a search result.
     */
    @Override
    public void onClick(View v) {
        try {

            final DireccionCard direccionCard = (DireccionCard) listadoDirecciones.getChildViewHolder(v);
            if (direccionCard != null) {
                drawerLayout.closeDrawer(navviewRigth);

                final DireccionBean mDireccionBean = direccionCard.getDireccionBean();

                if (destinoSelected == R.id.txtDireccionInicio) {
                    cambiarDireccion = false;

                    latLngCentral = mDireccionBean.getLatLng();
                    final CameraPosition posicionCamara = new CameraPosition.Builder().target(mDireccionBean.getLatLng()).zoom(15.0F).build();
                    mapa.animateCamera(CameraUpdateFactory.newCameraPosition(posicionCamara));
                    if (txtDireccionInicio != null) {
                        txtDireccionInicio.setText(mDireccionBean.getDireccion());
                    }

                } else if (destinoSelected == R.id.txtDestino) {

                    txtDestino.setText(mDireccionBean.getDireccion());
                    destinoSeleccionadoBean = mDireccionBean.getDestino();
                    txtDestino.requestFocus();
                    txtDestino.setSelection(txtDestino.getText().length());
                    mostrarDestinoEnElMapa();

                }
            } else {
                vibrador.vibrate(Parametro.VIBRAR_SHORT);
                Toast.makeText(mContext, "Lo siento no encuentro las coordenadas", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Local addresses are used first; only when none are stored is the server asked and its list
     * saved. A non-null list replaces the adapter each time, with this activity as row click
     * listener.
     */
    private class CargarDirecciones extends AsyncTask<Void, Void, ArrayList<DireccionBean>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected ArrayList<DireccionBean> doInBackground(Void... params) {

            DireccionDao direccionDao = DireccionDao.getInstance(mContext);
            ArrayList<DireccionBean> datos = direccionDao.getAllDireccionBean();
            if (datos == null || datos.size() == 0) {

                datos = NetworkUtilities.getDirecciones(personaBean);
                if (datos != null) {
                    direccionDao.insert(datos);
                }

            }
            return datos;
        }

        @Override
        protected void onPostExecute(ArrayList<DireccionBean> datos) {
            if (datos != null) {
                direccionAdapter = new DireccionAdapter(datos, MapaActivity.this);
                direccionAdapter.setOnClickListener(MapaActivity.this);
                listadoDirecciones.setAdapter(direccionAdapter);
            }
        }
    }


    /**
     * Polls taxi positions every 5000 ms, starting at once, on the Timer's own thread. It skips a
     * round when there is no location yet or while the app is waiting for an assigned taxi.
     * onPause and cerrarVentanaEsperando cancel it; onResume and onServicioCancelado start it
     * again, each replacing a timer still running.
     */
    private void ejecutarTimer() {
        try {
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Checked each round, so polling resumes by itself once a fix arrives or the
                    // waiting flag is cleared.
                    if (mLastLocation != null && !inEsperaTaxista()) {
                        new GetPositionAllTaxi().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }, 0, Parametro.CONSULTA_UBICACION_TODOS_TAXI);
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    /**
     * Asks for taxis around latLngCentral; a null answer leaves the current markers on the map.
     */
    private class GetPositionAllTaxi extends AsyncTask<Void, Void, ArrayList<UbicacionTaxi>> {
        @Override
        protected ArrayList<UbicacionTaxi> doInBackground(Void... params) {
            return NetworkUtilities.getUbicacionTaxistas(personaBean, latLngCentral);
        }

        @Override
        protected void onPostExecute(ArrayList<UbicacionTaxi> ubicacionAllTaxi) {

            if (ubicacionAllTaxi != null) {
                pintarUbicacionTaxi(ubicacionAllTaxi);
            }
        }
    }

    /**
     * Stored under "seguimientoTaxista"; setEstadoBotonSolicitar writes it and the polling timer
     * reads it.
     */
    public void setInEsperaTaxista(boolean inEsperaTaxista) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("seguimientoTaxista", inEsperaTaxista);
        editor.commit();
    }

    private boolean inEsperaTaxista() {
        // Defaults to false, so polling runs when nothing is stored.
        return mSharedPreferences.getBoolean("seguimientoTaxista", false);
    }

    /**
     * The blue/white pair is created once and afterwards only gets new points. The last point
     * places the taxi car, the first point the start flag, and a pickup location from
     * getLatLngServicioABordo adds the on-board marker when present.
     */
    private void pintarSeguimientoTaxi(ArrayList<LatLng> listaPuntos) {
        try {
            if (mPolyline1 == null) {
                mPolyline1 = mapa.addPolyline(new PolylineOptions().width(7).color(Color.BLUE).geodesic(true));
                mPolyline1.setPoints(listaPuntos);
            } else {
                mPolyline1.getPoints().clear();
                mPolyline1.setPoints(listaPuntos);
            }
            if (mPolyline2 == null) {
                mPolyline2 = mapa.addPolyline(new PolylineOptions().width(4).color(Color.WHITE).geodesic(true));
                mPolyline2.setPoints(listaPuntos);
            } else {
                mPolyline1.getPoints().clear();
                mPolyline2.setPoints(listaPuntos);
            }
        } catch (Exception e) {
            log(ERROR, e);
        }

        try {

            final LatLng latLng = listaPuntos.get((listaPuntos.size() - 1));

            if (taxiAsignadoMarker == null) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.default_car);
                taxiAsignadoMarker = mapa.addMarker(new MarkerOptions().position(latLng).icon(icon));
            } else {
                taxiAsignadoMarker.setPosition(latLng);
            }

            final LatLng latLngInicial = listaPuntos.get(0);
            if (markerBanderaInicial == null) {
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.inicio);
                markerBanderaInicial = mapa.addMarker(new MarkerOptions().position(latLngInicial).icon(icon));
            } else {
                markerBanderaInicial.setPosition(latLngInicial);
            }

            try {
                final LatLng latLngPasajeroAbordo = getLatLngServicioABordo();
                if (latLngPasajeroAbordo != null) {
                    if (markerPasajeroABordo == null) {
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.serv_abordo);
                        markerPasajeroABordo = mapa.addMarker(new MarkerOptions().position(latLngPasajeroAbordo).icon(icon));
                    } else {
                        markerPasajeroABordo.setPosition(latLngPasajeroAbordo);
                    }
                }
            } catch (Exception e) {
                log(ERROR, e);
            }

        } catch (Exception e) {
            log(ERROR, e);
        }

    }

    /**
     * Every marker held from the previous round is removed before the new set is drawn, so an
     * empty list clears all taxis.
     */
    private void pintarUbicacionTaxi(ArrayList<UbicacionTaxi> ubicacionAllTaxi) {


        for (final Marker taxiMarker : markersTaxistas.values()) {
            taxiMarker.remove();
        }

        for (UbicacionTaxi ubicacionTaxi : ubicacionAllTaxi) {
            pintarUbicacionTaxi(ubicacionTaxi);
        }
    }

    /**
     * Each taxi is drawn as a car rotated by its angle and stored by movil id; a failure on one
     * taxi is logged and the rest still draw.
     */
    private void pintarUbicacionTaxi(UbicacionTaxi ubicacionTaxi) {

        try {

            final LatLng latLng = ubicacionTaxi.getLatLng();


            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.default_car);
            final Marker taxiMarkerr = mapa.addMarker(new MarkerOptions().position(latLng).rotation(ubicacionTaxi.getAngulo()).icon(icon));

            markersTaxistas.put(ubicacionTaxi.getMovilId(), taxiMarkerr);

        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    /**
     * The second press exits only inside the window after the first: press at 0 toasts, press at
     * 1500 exits, press at 2500 toasts again. Every press restarts the window.
     */
    @Override
    public void onBackPressed() {
        if (tiempoPrimerClick + INTERVALO > System.currentTimeMillis()) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, "Vuelve a presionar para salir", Toast.LENGTH_LONG).show();
        }
        tiempoPrimerClick = System.currentTimeMillis();
    }

    /**
     * Saved as floats under "ubicacionClienteLat"/"ubicacionClienteLon", so about seven
     * significant digits survive; getLatLngCliente reads them back.
     */
    public void setLatLngCliente(float latitud, float longitud) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putFloat("ubicacionClienteLat", latitud);
        editor.putFloat("ubicacionClienteLon", longitud);
        editor.commit();
    }

    /**
     * Base-class hook at the end of a service: the pickup text is cleared and the menu rebuilt.
     */
    @Override
    protected void servicioEnd() {
        if (txtDireccionInicio != null) {
            txtDireccionInicio.setText(null);
        }
        invalidateOptionsMenu();

    }

    /**
     * Only RESULT_OK is handled. A profile result updates personaBean and the drawer header; a
     * map-destination result fills the field with the formatted address and shows it on the map.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case MI_PERFIL:
                    final String nombreImagen = data.getStringExtra("nombreImagen");
                    personaBean.setImagenPerfil(nombreImagen);

                    final String nombreUsuario = data.getStringExtra("nombreUsuario");
                    personaBean.setFullName(nombreUsuario);

                    cargarPerfil(nombreImagen);
                    break;

                case MapaDestinoActivity.REQUEST_CODE_DESTINO_MAPA:
                    destinoSeleccionadoBean = data.getParcelableExtra("ubicacionSeleccionada");
                    if (destinoSeleccionadoBean != null) {
                        txtDestino.setText(destinoSeleccionadoBean.getDireccionFormateada());
                        txtDestino.requestFocus();
                        txtDestino.setSelection(txtDestino.getText().length());

                        mostrarDestinoEnElMapa();
                    }
                    break;
            }
        }
    }

    /**
     * Builds a driving Distance Matrix query in Spanish: origin (4.6, -74.08) to (4.65, -74.05)
     * yields origins=4.6,-74.08&destinations=4.65,-74.05.
     */
    public String makeURLDistance(double sourcelat, double sourcelog, double destlat, double destlog) {

        return "https://maps.googleapis.com/maps/api/distancematrix/json?origins=" + Double.toString(sourcelat) + "," + Double.toString(sourcelog) + "&destinations="
                + Double.toString(destlat) + "," + Double.toString(destlog) + "&mode=driving&language=es-ES";

    }

    /**
     * The text is percent-encoded as UTF-8, so "calle 10 #4" becomes "calle%2010%20%234". When a
     * last location is known, results are biased to a radius of 30000 m (30 km) around it. The
     * key comes from R.string.API_KEY_PLACES.
     */
    public String makeURLDestino(String destinoUsuario) {
        final String s = Uri.encode(destinoUsuario);
        final StringBuilder urlString = new StringBuilder();
        urlString.append("https://maps.googleapis.com/maps/api/place/textsearch/json");
        urlString.append("?query=");
        urlString.append(s);

        // Without a fix the query has no location bias.
        if(mLastLocation != null){
            urlString.append("&location=");

            urlString.append(mLastLocation.getLatitude());
            urlString.append(",");
            urlString.append(mLastLocation.getLongitude());
            urlString.append("&radius=");
            urlString.append("30000");
        }

        urlString.append("&key=");
        urlString.append(API_KEY_BUSCAR_DESTINO);
        urlString.append("&language=es-ES");

        return urlString.toString();
    }

    /**
     * Hides the keyboard through the destination field's window so the result dropdown is not
     * covered.
     */
    public void ocultarTeclado() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txtDestino.getWindowToken(), 0);
    }

    private class CalcularDistancia extends AsyncTask<Void, Void, Respuesta> {
        /** The destination this estimate is for; the user may clear or replace it meanwhile. */
        private final DestinoSeleccionadoBean destino = destinoSeleccionadoBean;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                final LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();

                if (mLastLocation != null) {
                    latLngBounds.include(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
                }
                if (markerCliente != null) {
                    latLngBounds.include(markerCliente.getPosition());
                }
                if (markerDestino != null) {
                    latLngBounds.include(markerDestino.getPosition());
                }

                mapa.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), 100));

            } catch (Exception e) {
                log(ERROR, e);
            }

            if (layoutInformacionDestino != null) {
                layoutInformacionDestino.setVisibility(View.VISIBLE);
            }
            esperando_valor_servicio.setVisibility(View.VISIBLE);
            layoutValorServicio.setVisibility(View.GONE);
        }

        @Override
        protected Respuesta doInBackground(Void... voids) {

            // Origin is latLngCentral and destination the captured bean; time and distance are
            // written into that bean before the fare is asked for.
            String urlTopass = makeURLDistance(latLngCentral.latitude, latLngCentral.longitude, destino.getLatitud(), destino.getLongitud());
            JSONParser jParser = new JSONParser();
            String result = jParser
                    .getJSONFromUrl(urlTopass);

            Respuesta rate = null;

            // A null, empty or "NOK" result skips both the time/distance parse and the rate
            // query. The null Respuesta then shows "Información no disponible" as the price.
            if (result != null && !result.isEmpty() && !result.equals("NOK")) {
                getTimeDistance(result, destino);
                // The rate query takes the parsed distance in meters and time in seconds.
                rate = NetworkUtilities.getRate(1, destino.getDistanciaValue(), destino.getTiempoValue());
            }

            return rate;
        }

        @Override
        protected void onPostExecute(Respuesta respuesta) {
            super.onPostExecute(respuesta);

            // A destination cleared or replaced meanwhile takes nothing from this estimate.
            if (destino != destinoSeleccionadoBean) {
                return;
            }
            // A failed or missing fare shows "Información no disponible" as the price.
            if (respuesta != null && respuesta.getSuccess()) {
                destinoSeleccionadoBean.setPrecio(respuesta.getPrecio());
            } else {
                destinoSeleccionadoBean.setPrecio("Información no disponible");
            }

            layoutInformacionDestino.setVisibility(View.VISIBLE);
            txtPrecio.setText(destinoSeleccionadoBean.getPrecio());
            // With no time/distance parsed (no answer, or a status other than "OK") both labels
            // are null, and the row is left empty.
            txtTiempoDistancia.setText(destinoSeleccionadoBean.getTiempoString() == null || destinoSeleccionadoBean.getDistanciaString() == null
                    ? "" : destinoSeleccionadoBean.getDistanciaTiempo());

            // An empty time/distance row is hidden instead of leaving a blank line.
            if (txtTiempoDistancia.getText().toString().trim().isEmpty()) {
                txtTiempoDistancia.setVisibility(View.GONE);
            } else {
                txtTiempoDistancia.setVisibility(View.VISIBLE);
            }

            esperando_valor_servicio.setVisibility(View.GONE);
            layoutValorServicio.setVisibility(View.VISIBLE);

            // The route is drawn only when the pickup is pinned.
            if (markerCliente != null && markerDestino != null) {
                pintarRutaSugerida(markerCliente.getPosition(), markerDestino.getPosition());
            }
        }
    }

    /**
     * A null start leaves the URL empty; the request still runs and JSONParser returns its result,
     * so drawPath gets a text that does not parse and nothing is drawn.
     */
    public void pintarRutaSugerida(LatLng latLngi, LatLng latLngf) {
        String urlTopass = "";
        //empezar a pintar mi ruta
        if (latLngi != null) {
            urlTopass = makeURL(latLngi.latitude, latLngi.longitude, latLngf.latitude, latLngf.longitude);
        }
        new connectAsyncTask(urlTopass).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for driving directions with alternatives; drawPath uses only the first route.
     */
    public String makeURL(double sourcelat, double sourcelog, double destlat,
                          double destlog) {
        StringBuilder urlString = new StringBuilder();
        urlString.append("http://maps.googleapis.com/maps/api/directions/json");
        urlString.append("?origin=");// from
        urlString.append(Double.toString(sourcelat));
        urlString.append(",");
        urlString
                .append(Double.toString(sourcelog));
        urlString.append("&destination=");// to
        urlString
                .append(Double.toString(destlat));
        urlString.append(",");
        urlString.append(Double.toString(destlog));
        urlString.append("&sensor=false&mode=driving&alternatives=true");
        return urlString.toString();
    }


    /**
     * Takes routes[0].overview_polyline.points, decodes it and draws it with color_linea_precio at
     * width 4. A response without routes throws, is printed, and leaves no route.
     */
    public void drawPath(String result) {

        try {
            // Tranform the string into a json object
            final JSONObject json = new JSONObject(result);
            JSONArray routeArray = json.getJSONArray("routes");
            JSONObject routes = routeArray.getJSONObject(0);
            JSONObject overviewPolylines = routes
                    .getJSONObject("overview_polyline");
            String encodedString = overviewPolylines.getString("points");
            List<LatLng> list = decodePoly(encodedString);

            // line1 is the single suggested route. fijarUbicacionCliente checks it to avoid
            // redrawing, and limpiarDestino removes it. A route drawn meanwhile by another task
            // is replaced.
            if (line1 != null) {
                line1.remove();
            }
            line1 = mapa.addPolyline(new PolylineOptions()
                    .width(4)
                    .color(getResources().getColor(R.color.color_linea_precio))
                    .geodesic(true)
            );
            line1.setPoints(list);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Standard encoded-polyline decoding: each 5-bit chunk is a character minus 63, continued
     * while bit 0x20 is set; the low bit is the sign and values are deltas in 1e-5 degrees.
     * Example "AA": 'A' is 65, b = 2, result 2 is even, so the delta is 1 and the point is
     * (0.00001, 0.00001); '@' (b = 1) gives -0.00001.
     */
    private List<LatLng> decodePoly(String encoded) {

        List<LatLng> poly = new ArrayList<LatLng>();
        int index = 0, len = encoded.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = encoded.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            LatLng p = new LatLng((((double) lat / 1E5)),
                    (((double) lng / 1E5)));
            poly.add(p);
        }

        return poly;
    }


    /**
     * Fetches a directions response for a ready URL and hands any non-null text to drawPath.
     */
    private class connectAsyncTask extends AsyncTask<Void, Void, String> {
        String url;

        connectAsyncTask(String urlPass) {
            url = urlPass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The old route disappears while the new one loads; the field still holds it until
            // drawPath replaces it.
            if (line1 != null) {
                line1.remove();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                drawPath(result);
            }
        }
    }

    /**
     * Sends a POST to the given URL and returns the body as one string, lines joined with a space.
     * Any failure before the body is read leaves the result "", which callers check with isEmpty.
     * Each caller creates a new instance, so the fields are not shared.
     */
    public class JSONParser {

        InputStream is = null;
        JSONObject jObj = null;
        String json = "";

        public JSONParser() {
        }

        public String getJSONFromUrl(String url) {
            // Making HTTP request
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                is = httpEntity.getContent();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + " ");
                }
                json = sb.toString();
                is.close();
            } catch (Exception e) {
                Utils.log(MapaActivity.TAG, e);
            }

            return json;

        }
    }

    /**
     * Runs a Places text search for the typed text with the destination spinner shown.
     */
    private class OptenerDestino extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (prBarCargandoDestino != null) {
                prBarCargandoDestino.setIndeterminate(true);
                prBarCargandoDestino.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... voids) {

            String urlTopass = makeURLDestino(voids[0]);
            JSONParser jParser = new JSONParser();
            return jParser.getJSONFromUrl(urlTopass);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {

                if (prBarCargandoDestino != null) {
                    prBarCargandoDestino.setIndeterminate(false);
                    prBarCargandoDestino.setVisibility(View.INVISIBLE);
                }

                // The JSON is mapped to DestinoBean with Gson; its results become the field's new
                // adapter, the keyboard hides and the dropdown opens. Malformed JSON is logged and
                // the current adapter stays.
                if (result != null && !result.isEmpty() && !result.equals("NOK")) {
                    Gson gson = new GsonBuilder().create();
                    final DestinoBean destinoBean = gson.fromJson(result, DestinoBean.class);

                    if (destinoBean != null) {

                        final AutoCompleteDestinoAdapter adapterComplete = new AutoCompleteDestinoAdapter(mContext, destinoBean.getResultados());
                        txtDestino.setAdapter(adapterComplete);
                        ocultarTeclado();
                        txtDestino.showDropDown();
                    }
                }
            } catch (JsonSyntaxException je) {
                Utils.log(BaseActionBarActivity.TAG, je);
            } catch (Exception e) {
                Utils.log(BaseActionBarActivity.TAG, e);
            }
        }
    }

}
