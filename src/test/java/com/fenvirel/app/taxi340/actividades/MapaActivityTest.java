/*
 * Robolectric tests for the main map screen. Geocoding is replaced by GeocoderFalso. HTTP traffic
 * goes through ShadowClienteHttp to the stubs ServidorTaxi and ServiciosGoogle, and a GPS fix at
 * LAT, LNG is simulated before each test. abrir builds the activity, gets its GoogleMap, and waits
 * until the origin field shows the geocoded fix, so every test starts from a known origin. The
 * tests cover startup, destination search with route and fare, distance matrix parsing, clearing
 * the destination while the fare is pending, an unreachable server, picking a destination on a
 * second map, saved addresses as origin or destination, requesting and cancelling a taxi, route
 * decoding and Street View. After each test the activity is paused.
 */
package com.fenvirel.app.taxi340.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioBaseDato;
import com.fenvirel.app.taxi340.dao.DireccionDao;
import com.fenvirel.app.taxi340.dao.EstadoServicioDao;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.inicio.ShadowClienteHttp;
import com.fenvirel.app.taxi340.modelo.DestinoSeleccionadoBean;
import com.fenvirel.app.taxi340.modelo.DireccionBean;
import com.fenvirel.app.taxi340.modelo.Servicio;
import com.fenvirel.app.taxi340.servicio.SeguimientoTaxitaService;
import com.fenvirel.app.taxi340.stubs.ServiciosGoogle;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StreetViewPanoramaView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The fake geocoder below applies to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapaActivityTest.GeocoderFalso.class)
public class MapaActivityTest {

    /** A geocoder backend, which a device has and the host lacks: the first line names the point. */
    @Implements(Geocoder.class)
    public static class GeocoderFalso {
        @Implementation
        protected static boolean isPresent() {
            // Reports a backend as present, so code that checks availability goes on to call
            // getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.ROOT);
            a.setAddressLine(0, linea(lat, lng) + ", Bogotá, Colombia");
            return Collections.singletonList(a);
        }
    }

    /**
     * Builds the expected address text from coordinates with four decimals. For example,
     * linea(4.6058, -74.0563) gives "Cl. 4.6058 # -74.0563". Locale.ROOT keeps a point as the
     * decimal separator whatever the default locale is.
     */
    static String linea(double lat, double lng) {
        return String.format(Locale.ROOT, "Cl. %.4f # %.4f", lat, lng);
    }

    /**
     * Coordinates of the simulated GPS fix and of the origin expected at startup.
     */
    private static final double LAT = 4.5981, LNG = -74.0761;

    private Application app;
    /**
     * Kept so tests can pause and resume the activity and cerrar can pause it afterwards.
     */
    private ActivityController<MapaActivity> controlador;
    private MapaActivity mapa;
    private GoogleMap googleMap;

    @After
    public void cerrar() {
        // Null in tests that never call abrir, such as the one that builds only
        // MapaDestinoActivity.
        if (controlador != null) {
            controlador.pause();
        }
    }

    /**
     * For 300 ms of wall time, repeatedly runs the main looper's pending tasks and sleeps 10 ms.
     * This lets background threads post their results and those results run. It is used where
     * there is no single condition to wait for.
     */
    private static void reposar() throws InterruptedException {
        long fin = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < fin) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        Entorno.ingresar("laura", "laura123");
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(LAT);
        l.setLongitude(LNG);
        l.setTime(System.currentTimeMillis());
        // Makes this location the GPS fix that the screen receives on start.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    }

    /**
     * The map arrives through a callback that may run later. A one-element array holds it because
     * the lambda can only capture effectively final variables, and the method waits until the
     * array is filled.
     */
    private static GoogleMap mapaDe(Activity actividad) throws Exception {
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) actividad.findViewById(R.id.mapview)).getMapAsync(g -> m[0] = g);
        assertTrue(Entorno.esperar(() -> m[0] != null));
        return m[0];
    }

    private void abrir() throws Exception {
        controlador = Robolectric.buildActivity(MapaActivity.class).setup();
        mapa = controlador.get();
        googleMap = mapaDe(mapa);
        // Waiting for the geocoded origin means the startup geocoding has finished before the test
        // goes on.
        assertTrue(Entorno.esperar(() -> texto(R.id.txtDireccionInicio).equals(linea(LAT, LNG))));
    }

    private String texto(int id) {
        return ((TextView) mapa.findViewById(id)).getText().toString();
    }

    private AutoCompleteTextView destino() {
        return (AutoCompleteTextView) mapa.findViewById(R.id.txtDestino);
    }

    /**
     * Types a query and fires the IME search action. It then waits until a new adapter is set and
     * the popup is showing, so stale suggestions are never picked, and completes with the entry at
     * the given position. Position 0 opens the map picker instead of filling the field, as
     * destinoEnElMapa shows.
     */
    private void buscar(String consulta, int posicion) throws Exception {
        ListAdapter anterior = destino().getAdapter();
        destino().setText(consulta);
        destino().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(Entorno.esperar(() -> destino().getAdapter() != anterior && destino().isPopupShowing()));
        destino().setListSelection(posicion);
        destino().performCompletion();
    }

    /**
     * isShown is true only when the layout and all its ancestors are visible, which the tests
     * treat as a finished fare calculation.
     */
    private boolean precioListo() {
        return mapa.findViewById(R.id.layoutValorServicio).isShown();
    }

    private void google(Function<String, String> distancia) {
        // URLs containing "distancematrix" are answered by the given function and all other URLs
        // by ServiciosGoogle, so a test can vary only the distance response. A function that
        // returns null simulates a missing body.
        ShadowClienteHttp.servidor = url -> url.contains("distancematrix") ? distancia.apply(url) : ServiciosGoogle.responder(url);
    }

    /**
     * Sends a down and an up event at the same instant, so touch listeners run. performClick would
     * not reach them. The tests use it to choose whether a saved address fills the origin or the
     * destination.
     */
    private static void tocar(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private SharedPreferences preferencias() {
        return app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
    }

    private boolean hayMarcador(double lat, double lng) {
        for (Marker m : googleMap.getMarkers()) {
            // Positions count as equal within 1e-6 degrees on both axes.
            if (Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lng) < 1e-6) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mapaInicio() throws Exception {
        JsonObject oficina = new JsonObject();
        oficina.addProperty("id", 7);
        oficina.addProperty("personaId", 1);
        oficina.addProperty("direccion", "Cra. 11 #82-71");
        oficina.addProperty("descripcion", "Oficina");
        oficina.addProperty("latitud", 4.6667);
        oficina.addProperty("longitud", -74.0527);
        // A server address for person 1, with no local copy, so the drawer list must be filled by
        // a download.
        ServidorTaxi.direcciones.put(7L, oficina);
        abrir();

        View cabecera = ((NavigationView) mapa.findViewById(R.id.navviewLeft)).getHeaderView(0);
        assertEquals("Laura Gómez Rincón", ((TextView) cabecera.findViewById(R.id.txtNombreUsuario)).getText().toString());
        assertEquals("laura.gomez@example.com", ((TextView) cabecera.findViewById(R.id.txtCorreoUsuario)).getText().toString());
        // The camera starts centered exactly on the simulated fix.
        assertEquals(new LatLng(LAT, LNG), googleMap.getCameraPosition().target);
        RecyclerView lista = (RecyclerView) mapa.findViewById(R.id.listadoDirecciones);
        // The adapter is created asynchronously, so it is checked for null before its count is
        // read.
        assertTrue(Entorno.esperar(() -> lista.getAdapter() != null && lista.getAdapter().getItemCount() == 1));
        assertEquals("Oficina", DireccionDao.getInstance(app).getAllDireccionBean().get(0).getDescripcion());

        // Pausing and resuming must end with three markers on the map.
        controlador.pause().resume();
        assertTrue(Entorno.esperar(() -> googleMap.getMarkers().size() == 3));
        // This position is neither the fix nor the saved address, so its marker comes from data
        // the screen loads on resume.
        assertTrue(hayMarcador(4.5962, -74.0779));
    }

    @Test
    public void destinoPorBusqueda() throws Exception {
        abrir();
        // Fixes the current position as the pickup point; without this, requesting a taxi only
        // shows a warning.
        mapa.findViewById(R.id.imgMyMarker).performClick();
        buscar("museo", 1);

        assertEquals("Museo Botero, Cl. 11 #4-41", texto(R.id.txtDestino));
        assertTrue(hayMarcador(4.5967, -74.0731));
        assertTrue(Entorno.esperar(() -> !googleMap.getPolylines().isEmpty()));
        // Prices show a dollar sign, a thousands point and two trailing zeros, such as "$ 5.200".
        // Time and distance read like "12 min - 900 m".
        assertTrue(texto(R.id.txtPrecio), texto(R.id.txtPrecio).matches("\\$ \\d\\.\\d00"));
        assertTrue(texto(R.id.txtTiempoDistancia), texto(R.id.txtTiempoDistancia).matches("\\d+ min - \\d+ m"));
        List<LatLng> ruta = googleMap.getPolylines().get(0).getPoints();
        // The route starts at the origin's latitude and ends at the destination's longitude,
        // within 1e-5.
        assertEquals(LAT, ruta.get(0).latitude, 1e-5);
        assertEquals(-74.0731, ruta.get(ruta.size() - 1).longitude, 1e-5);

        buscar("Cra. 7 #11-10", 1);
        assertEquals(2, destino().getAdapter().getCount());
        assertTrue(texto(R.id.txtDestino).startsWith("Plaza de Bolívar"));
    }

    @Test
    public void tiempoYDistanciaDeLaMatriz() throws Exception {
        abrir();
        // A matrix whose only element has ZERO_RESULTS still gives a price of "$ 5.200", but the
        // time and distance line is hidden.
        google(url -> "{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"ZERO_RESULTS\"}]}]}");
        buscar("monserrate", 1);
        assertTrue(Entorno.esperar(this::precioListo));
        assertEquals("$ 5.200", texto(R.id.txtPrecio));
        assertEquals(View.GONE, mapa.findViewById(R.id.txtTiempoDistancia).getVisibility());

        // With 10000 m and 1200 s, the expected price is "$ 16.900" and the line reads "20 min -
        // 10 km", taken from the text fields.
        google(url -> "{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"OK\","
                + "\"distance\":{\"text\":\"10 km\",\"value\":10000},\"duration\":{\"text\":\"20 min\",\"value\":1200}}]}]}");
        buscar("museo", 1);
        assertTrue(Entorno.esperar(() -> precioListo() && texto(R.id.txtPrecio).equals("$ 16.900")));
        assertEquals("20 min - 10 km", texto(R.id.txtTiempoDistancia));

        // A missing matrix body makes the price read "Información no disponible".
        google(url -> null);
        buscar("monserrate", 1);
        assertTrue(Entorno.esperar(() -> precioListo() && texto(R.id.txtPrecio).equals("Información no disponible")));
    }

    @Test
    public void limpiarElDestinoMientrasSeCalculaLaTarifa() throws Exception {
        abrir();
        // The latch holds every stubbed Google reply until the destination has been cleared, so
        // the fare result arrives after clearing.
        CountDownLatch seguir = new CountDownLatch(1);
        google(url -> {
            try {
                seguir.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return ServiciosGoogle.responder(url);
        });
        List<Throwable> fallos = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler anterior = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on any thread are collected, so a background crash fails the test
        // instead of passing unseen. The finally block restores the previous handler for the other
        // tests.
        Thread.setDefaultUncaughtExceptionHandler((hilo, e) -> fallos.add(e));
        try {
            buscar("museo", 1);
            mapa.limpiarDestino(null);
            seguir.countDown();
            // Two passes give the released replies time to reach the main looper and run.
            reposar();
            reposar();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(anterior);
        }
        assertEquals(List.of(), fallos);
        // A late result must leave the cleared price empty and the price layout hidden.
        assertEquals("", texto(R.id.txtPrecio));
        assertFalse(precioListo());
    }

    @Test
    public void sinRespuestaDelServidor() throws Exception {
        abrir();
        // With the taxi server stopped, only the Google stubs still answer.
        ServidorTaxi.stop();
        buscar("museo", 1);
        assertTrue(Entorno.esperar(this::precioListo));
        assertEquals("Información no disponible", texto(R.id.txtPrecio));
        // The price is unavailable, yet the distance is still shown, since it comes from the
        // Google stub.
        assertTrue(texto(R.id.txtTiempoDistancia).endsWith(" m"));
    }

    @Test
    public void destinoEnElMapa() throws Exception {
        abrir();
        // Position 0 leaves the field empty and starts the picker for result with request code
        // 354.
        buscar("museo", 0);
        assertEquals("", texto(R.id.txtDestino));
        ShadowActivity.IntentForResult pedido = shadowOf(mapa).getNextStartedActivityForResult();
        assertEquals(354, pedido.requestCode);

        // Pauses the map screen, as happens when the picker covers it.
        controlador.pause();
        MapaDestinoActivity elegir = Robolectric.buildActivity(MapaDestinoActivity.class, pedido.intent).setup().get();
        GoogleMap otro = mapaDe(elegir);
        TextView txt = (TextView) elegir.findViewById(R.id.txtDestino);
        assertTrue(Entorno.esperar(() -> txt.getText().toString().equals(linea(LAT, LNG))));
        ((MapView) elegir.findViewById(R.id.mapview)).dragTo(new LatLng(4.6058, -74.0563));
        assertTrue(Entorno.esperar(() -> txt.getText().toString().equals(linea(4.6058, -74.0563))));
        assertEquals(4.6058, otro.getCameraPosition().target.latitude, 1e-9);
        // The marker button confirms the choice and finishes with RESULT_OK.
        elegir.findViewById(R.id.imgMyMarker).performClick();
        assertTrue(elegir.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(elegir).getResultCode());

        // The picker's result is delivered to the map screen before it resumes. The screen then
        // shows the chosen address, marks it, and calculates a fare.
        shadowOf(mapa).receiveResult(pedido.intent, Activity.RESULT_OK, shadowOf(elegir).getResultIntent());
        controlador.resume();
        assertEquals(linea(4.6058, -74.0563), texto(R.id.txtDestino));
        assertTrue(hayMarcador(4.6058, -74.0563));
        assertTrue(Entorno.esperar(this::precioListo));
        assertTrue(texto(R.id.txtPrecio).startsWith("$ "));
    }

    @Test
    public void destinoEnElMapaSinUbicacionPrevia() throws Exception {
        // Passes a null location extra, and only create runs, so the satellite toggle is clicked
        // before the activity has started.
        ActivityController<MapaDestinoActivity> c = Robolectric.buildActivity(MapaDestinoActivity.class,
                new Intent(app, MapaDestinoActivity.class).putExtra("ubicacion", (Location) null)).create();
        ToggleButton satelite = (ToggleButton) c.get().findViewById(R.id.checkVistaSat);
        satelite.performClick();
        // The test expects a click made before the map exists to leave the toggle off.
        assertFalse(satelite.isChecked());
        // Completes the remaining lifecycle steps, the same ones setup() runs after create.
        MapaDestinoActivity elegir = c.start().postCreate(null).resume().visible().get();
        mapaDe(elegir);
        ((MapView) elegir.findViewById(R.id.mapview)).dragTo(new LatLng(4.6058, -74.0563));
        TextView txt = (TextView) elegir.findViewById(R.id.txtDestino);
        assertTrue(Entorno.esperar(() -> txt.getText().toString().equals(linea(4.6058, -74.0563))));
        elegir.findViewById(R.id.imgMyMarker).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(elegir).getResultCode());
        // The chosen point returns as a DestinoSeleccionadoBean extra.
        DestinoSeleccionadoBean elegido = shadowOf(elegir).getResultIntent().getParcelableExtra("ubicacionSeleccionada");
        assertEquals(4.6058, elegido.getLatitud(), 1e-9);
    }

    @Test
    public void direccionGuardadaComoOrigenYDestino() throws Exception {
        ArrayList<DireccionBean> guardadas = new ArrayList<>();
        for (Object[] d : new Object[][] {{1L, "Cra. 7 #40-62", "Hospital", 4.6283, -74.0646}, {2L, "Cra. 30 #57-60", "Estadio", 4.6457, -74.0776}}) {
            DireccionBean b = new DireccionBean();
            b.setId((Long) d[0]);
            b.setDireccion((String) d[1]);
            b.setDescripcion((String) d[2]);
            b.setLatitud((Double) d[3]);
            b.setLongitud((Double) d[4]);
            guardadas.add(b);
        }
        // Both addresses are inserted locally before opening, so the drawer list shows two rows
        // without a download.
        DireccionDao.getInstance(app).insert(guardadas);
        abrir();
        RecyclerView lista = (RecyclerView) mapa.findViewById(R.id.listadoDirecciones);
        assertTrue(Entorno.esperar(() -> lista.getChildCount() == 2));

        // Touching the origin field makes the next row click fill the origin.
        tocar(mapa.findViewById(R.id.txtDireccionInicio));
        lista.getChildAt(0).performClick();
        assertEquals("Cra. 7 #40-62", texto(R.id.txtDireccionInicio));
        reposar();
        assertEquals(new LatLng(4.6283, -74.0646), googleMap.getCameraPosition().target);
        // After the camera moves to the saved point, the saved address text must not be replaced
        // by the geocoder's result for the new center.
        assertEquals("Cra. 7 #40-62", texto(R.id.txtDireccionInicio));

        // Touching the destination field makes the next row click fill the destination and start a
        // fare calculation.
        tocar(destino());
        lista.getChildAt(1).performClick();
        assertEquals("Cra. 30 #57-60", texto(R.id.txtDestino));
        assertTrue(hayMarcador(4.6457, -74.0776));
        assertTrue(Entorno.esperar(this::precioListo));
        assertTrue(texto(R.id.txtPrecio).startsWith("$ "));
    }

    @Test
    public void pedirTaxi() throws Exception {
        abrir();
        mapa.findViewById(R.id.imgMyMarker).performClick();
        mapa.findViewById(R.id.btnSolicitarTaxi).performClick();
        Dialog detalle = ShadowDialog.getLatestDialog();
        // The detail dialog shows the geocoded origin. The name typed into it is then stored with
        // the request.
        assertEquals(linea(LAT, LNG), ((TextView) detalle.findViewById(R.id.lblOrigen)).getText().toString());
        ((EditText) detalle.findViewById(R.id.txtOrigen)).setText("Trabajo");
        detalle.findViewById(R.id.btnSolicitar).performClick();

        // The stub server gives the first service id 1, and the screen saves it under servicioId
        // once the request succeeds.
        assertTrue(Entorno.esperar(() -> preferencias().getLong("servicioId", -1) == 1));
        JsonObject pedido = ServidorTaxi.servicios.get(1L);
        assertEquals(linea(LAT, LNG), pedido.get("direccionInicio").getAsString());
        assertEquals(LAT, pedido.get("latitud").getAsDouble(), 1e-9);
        assertEquals(1, HistorialServicioDao.getInstance(app).getAllHistorialServicio().size());
        // Requesting with a name also saves the origin as an address whose description is that
        // name.
        assertEquals("Trabajo", DireccionDao.getInstance(app).getAllDireccionBean().get(0).getDescripcion());
        Dialog esperando = ShadowDialog.getLatestDialog();
        assertTrue(esperando.isShowing());

        // Moving the main looper 5 seconds ahead must dismiss the waiting dialog and turn the
        // request button into a cancel button.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(esperando.isShowing());
        assertEquals(app.getString(R.string.cancelar), texto(R.id.btnSolicitarTaxi));
    }

    @Test
    public void pedirSinOrigenFijoNiDireccion() throws Exception {
        abrir();
        mapa.findViewById(R.id.btnSolicitarTaxi).performClick();
        // Without the fixed pickup point, the request only shows this toast.
        assertEquals("Debes fijar la ubicación donde quieres que te recojan", ShadowToast.getTextOfLatestToast());

        mapa.findViewById(R.id.imgMyMarker).performClick();
        EditText origen = (EditText) mapa.findViewById(R.id.txtDireccionInicio);
        // With the point fixed but the address text empty, the field shows the required-field
        // error and no dialog or request follows.
        origen.setText("");
        mapa.findViewById(R.id.btnSolicitarTaxi).performClick();
        assertEquals(app.getString(R.string.campo_requerido), origen.getError().toString());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(ServidorTaxi.servicios.isEmpty());
    }

    /**
     * Loads the cancellation reasons and creates a service directly on the stub server. It stores
     * the returned id as the current service before opening, so the screen starts in service mode,
     * and then clicks cancel to open the reasons dialog.
     */
    private void enServicio() throws Exception {
        EstadoServicioDao.getInstance(app).dummyData();
        Servicio s = new Servicio();
        s.setSolicitanteId(1);
        s.setEmpresaId(1);
        s.setDireccionInicio(linea(LAT, LNG));
        s.setLatitud(LAT);
        s.setLongitud(LNG);
        preferencias().edit().putLong("servicioId", NetworkUtilities.setServicio(s).getServicioId()).commit();
        abrir();
        assertEquals(app.getString(R.string.cancelar), texto(R.id.btnSolicitarTaxi));
        mapa.findViewById(R.id.btnSolicitarTaxi).performClick();
    }

    /** The trail as SeguimientoTaxitaService broadcasts it. */
    private void rastro(LatLng... puntos) {
        // Sends the same broadcast the tracking service sends, with casoMensaje 1 and the list of
        // points. The main looper then runs so the receiver handles it.
        app.sendBroadcast(new Intent(SeguimientoTaxitaService.SERVICE_RESULT).putExtra("casoMensaje", 1)
                .putParcelableArrayListExtra(SeguimientoTaxitaService.SERVICE_RESULT, new ArrayList<>(List.of(puntos))));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void cancelarServicio() throws Exception {
        enServicio();
        // Reads the private polling Timer before cancelling, so the test can later check that it
        // was cancelled.
        Field campoTimer = MapaActivity.class.getDeclaredField("timer");
        campoTimer.setAccessible(true);
        Timer sondeo = (Timer) campoTimer.get(mapa);
        rastro(new LatLng(4.61, -74.07), new LatLng(4.605, -74.072));
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        ListView motivos = (ListView) dialogo.findViewById(R.id.listaCausaCancelacion);
        // Five reasons come from the EstadoServicio table that dummyData filled.
        assertEquals(5, motivos.getCount());
        motivos.performItemClick(null, 1, 1);
        dialogo.findViewById(R.id.btnEnviar).performClick();

        // A stored servicioId of -1 marks that no service is active any more.
        assertTrue(Entorno.esperar(() -> preferencias().getLong("servicioId", 0) == -1));
        assertEquals("CANCELADO", ServidorTaxi.servicios.get(1L).get("estado").getAsString());
        // Choosing the item at position 1 is expected to send activity id 2 with the cancellation.
        assertEquals(2, ServidorTaxi.servicios.get(1L).get("actividadId").getAsInt());
        Intent parado = shadowOf(app).getNextStoppedService();
        assertEquals(SeguimientoTaxitaService.class.getName(), parado.getComponent().getClassName());
        assertEquals(app.getString(R.string.pedir_RadioReloj), texto(R.id.btnSolicitarTaxi));
        assertEquals(View.VISIBLE, mapa.findViewById(R.id.layoutIconoCliente).getVisibility());
        rastro(new LatLng(4.62, -74.06), new LatLng(4.61, -74.065));
        assertEquals(2, googleMap.getPolylines().size());
        // java.util.Timer.schedule throws IllegalStateException once the timer has been cancelled,
        // so this proves polling stopped.
        assertThrows(IllegalStateException.class, () -> sondeo.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void cancelarSinMotivosGuardados() throws Exception {
        // Dropping the reasons table leaves the dialog with an empty list. Sending then only
        // warns.
        NMTaxiUsuarioBaseDato.getInstance(app).getMyWritableDatabase().execSQL("DROP TABLE EstadoServicio");
        enServicio();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, ((ListView) dialogo.findViewById(R.id.listaCausaCancelacion)).getCount());
        dialogo.findViewById(R.id.btnEnviar).performClick();
        assertEquals("Seleccione un motivo para cancelar el servicio", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelarSinMotivo() throws Exception {
        enServicio();
        AlertDialog primero = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) primero.findViewById(R.id.listaCausaCancelacion)).performItemClick(null, 1, 1);
        // Closing the first dialog discards its selection, so the new dialog below starts with no
        // reason chosen.
        primero.findViewById(R.id.btnCancelar).performClick();
        mapa.findViewById(R.id.btnSolicitarTaxi).performClick();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        dialogo.findViewById(R.id.btnEnviar).performClick();
        assertEquals("Seleccione un motivo para cancelar el servicio", ShadowToast.getTextOfLatestToast());
        // A refused send keeps the dialog open as the latest dialog.
        assertEquals(dialogo, ShadowDialog.getLatestDialog());
        reposar();
        // After the background work has had time to run, the service is still requested and
        // remains the current one.
        assertEquals("SOLICITADO", ServidorTaxi.servicios.get(1L).get("estado").getAsString());
        assertEquals(1, preferencias().getLong("servicioId", 0));
    }

    @Test
    public void decodificarRuta() throws Exception {
        abrir();
        mapa.drawPath("{\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@~ep@gnwA\"}}]}");
        List<LatLng> puntos = googleMap.getPolylines().get(0).getPoints();
        // The encoded overview polyline must yield exactly these four points, in order.
        assertEquals(4, puntos.size());
        assertEquals(new LatLng(38.5, -120.2), puntos.get(0));
        assertEquals(new LatLng(40.7, -120.95), puntos.get(1));
        assertEquals(new LatLng(43.252, -126.453), puntos.get(2));
        assertEquals(new LatLng(43.0, -126.0), puntos.get(3));

        mapa.drawPath("{\"routes\":[{\"overview_polyline\":{\"points\":\"_p~iF\"}}]}");
        // After a route with a single point, the map holds one polyline.
        assertEquals(1, googleMap.getPolylines().size());
    }

    @Test
    public void streetView() throws Exception {
        abrir();
        ((MapView) mapa.findViewById(R.id.mapview)).performLongClick();
        Intent intent = shadowOf(mapa).getNextStartedActivity();
        StreetViewActivity calle = Robolectric.buildActivity(StreetViewActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        TextView panorama = (TextView) ((StreetViewPanoramaView) calle.findViewById(R.id.streetView)).getChildAt(0);
        // The stub panorama view shows a text label with the coordinates it was given.
        assertEquals("Street View " + LAT + ", " + LNG, panorama.getText().toString());

        // Position 0 opens the destination picker, taken here as the next started activity.
        buscar("museo", 0);
        MapaDestinoActivity elegir = Robolectric.buildActivity(MapaDestinoActivity.class,
                shadowOf(mapa).getNextStartedActivity()).setup().get();
        GoogleMap otro = mapaDe(elegir);
        ((MapView) elegir.findViewById(R.id.mapview)).dragTo(new LatLng(4.6058, -74.0563));
        ((MapView) elegir.findViewById(R.id.mapview)).performLongClick();
        Intent desdeDestino = shadowOf(elegir).getNextStartedActivity();
        assertEquals(StreetViewActivity.class.getName(), desdeDestino.getComponent().getClassName());
        // A long press in the picker must pass the picker's camera target as the Street View
        // point.
        assertEquals(otro.getCameraPosition().target, desdeDestino.getParcelableExtra("puntoStreetView"));
    }
}
