/*
 * Robolectric tests for SeguimientoTaxitaService, the service that follows the taxi assigned to a
 * ride and speaks warnings as it nears the passenger. Each test stores the passenger's point in
 * the preferencias file, starts the service for ride 7 and taxi 101 through seguir, and waits for
 * the first stored UbicacionTaxi row. ServidorTaxi.moverTaxi sets where the taxi server reports
 * the taxi. tic runs the service's timer task by hand, so every fetch, map update and spoken
 * warning happens at a step the test controls.
 */
package com.fenvirel.app.taxi340.servicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.speech.tts.TextToSpeech;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.actividades.MapaActivity;
import com.fenvirel.app.taxi340.dao.UbicacionTaxiDao;
import com.fenvirel.app.taxi340.modelo.NotificacionBean;
import com.fenvirel.app.taxi340.modelo.UbicacionTaxi;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SeguimientoTaxitaServiceTest {

    /**
     * Passenger point, written with putFloat in preparar; taxiA measures from these same float
     * values, so its distances are taken from the stored point.
     */
    private static final float LAT = 4.6f, LON = -74.07f;

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<SeguimientoTaxitaService> controlador;

    @Before
    public void preparar() throws Exception {
        // Entorno.preparar gives the Application for each test; commit writes the passenger point
        // synchronously, so it is in place before any service is created.
        app = Entorno.preparar();
        prefs = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        prefs.edit().putFloat("ubicacionClienteLat", LAT).putFloat("ubicacionClienteLon", LON).commit();
    }

    @After
    public void cerrar() {
        // Destroying the service stops its timer between tests; controlador is null when a test
        // has already destroyed the service itself, which avoids a second destroy.
        if (controlador != null) {
            controlador.destroy();
        }
    }

    private SeguimientoTaxitaService seguir() throws Exception {
        // Starts the service with a type-20 notification for ride 7 and taxi 101 and startId 1. It
        // returns only once the first position fetch has stored its row, because that fetch
        // completes asynchronously.
        NotificacionBean b = new NotificacionBean();
        b.setTipo(20);
        b.setServicioId(7);
        b.setTaxistaId(101);
        b.setTitulo("Taxi asignado");
        b.setMensaje("Carlos Ruiz va en camino");
        controlador = Robolectric.buildService(SeguimientoTaxitaService.class,
                new Intent().putExtra("notificacionServicio", b)).create().startCommand(0, 1);
        assertTrue(Entorno.esperar(() -> puntos().size() == 1));
        return controlador.get();
    }

    private List<UbicacionTaxi> puntos() {
        // Rows stored for ride 7, the id seguir sends; each fetch of the taxi position adds one,
        // so seguir and tic count rows to know that a fetch has finished.
        return UbicacionTaxiDao.getInstance(app).getAllUbicacionByServicioId(7);
    }

    private Field campo(String nombre) throws Exception {
        // Reads private fields of the service by name, so renaming timer, tts, fechaNotificacion
        // or lista in the service makes these tests fail with NoSuchFieldException.
        Field f = SeguimientoTaxitaService.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return f;
    }

    /** One run of the service's timer task, as the 6 s timer would do it. */
    private void tic() throws Exception {
        // Counted before the run, so the wait below can look for exactly one more row.
        int antes = puntos().size();
        // $1 is the service's first anonymous class, its timer task. Being an inner class, its
        // constructor takes the service instance. Running it here on the test thread replaces
        // waiting out the 6 s period.
        Constructor<?> c = Class.forName(SeguimientoTaxitaService.class.getName() + "$1")
                .getDeclaredConstructor(SeguimientoTaxitaService.class);
        c.setAccessible(true);
        ((TimerTask) c.newInstance(controlador.get())).run();
        // With avisoLlegadaTaxista false the run is expected to end the tracking instead of
        // storing a point, so no new row is awaited; a missing key counts as true.
        if (prefs.getBoolean("avisoLlegadaTaxista", true)) {
            assertTrue(Entorno.esperar(() -> puntos().size() == antes + 1));
        }
    }

    /** Puts taxi 101 due north of the passenger, at the given distance. */
    private static void taxiA(double metros) {
        // The first guess uses about 111 km per degree of latitude; for example, 250.5 m gives LAT
        // plus about 0.0022568 degrees.
        double lat = LAT + metros / 111_000;
        float[] d = new float[1];
        for (int i = 0; i < 4; i++) {
            Location.distanceBetween(LAT, LON, lat, LON, d);
            // Scales the offset by the wanted distance over the measured one. Four passes bring
            // Location.distanceBetween close to metros, so the half-metre distances used by the
            // tests stay on the intended side of whole metres and of the 250 m limit.
            lat = LAT + (lat - LAT) * metros / d[0];
        }
        ServidorTaxi.moverTaxi(101, lat, LON);
    }

    /**
     * Logs in, opens the map screen and captures its GoogleMap. It then checks that the first
     * fetch stores and draws the position the server reports and shows the foreground notification
     * with the bean's title.
     */
    @Test
    public void sigueAlTaxiEnElMapaYParaSinAviso() throws Exception {
        Entorno.ingresar("laura", "laura123");
        MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class).setup().get();
        GoogleMap[] mapas = new GoogleMap[1];
        ((MapView) mapa.findViewById(R.id.mapview)).getMapAsync(m -> mapas[0] = m);
        ServidorTaxi.moverTaxi(101, 4.6101, -74.0712);
        SeguimientoTaxitaService s = seguir();
        UbicacionTaxi punto = puntos().get(0);
        assertEquals(4.6101, punto.getLatitud(), 1e-9);
        assertEquals(-74.0712, punto.getLongitud(), 1e-9);
        LatLng taxi = new LatLng(4.6101, -74.0712);
        assertTrue(Entorno.esperar(() -> mapas[0] != null && !mapas[0].getPolylines().isEmpty()));
        // Every route drawn must end at the taxi's current position.
        for (Polyline p : mapas[0].getPolylines()) {
            assertEquals(taxi, p.getPoints().get(p.getPoints().size() - 1));
        }
        assertTrue(mapas[0].getMarkers().stream().anyMatch(m -> m.getPosition().equals(taxi)));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Taxi asignado", n.extras.getString(Notification.EXTRA_TITLE));

        // After this, the next timer run must clear the visibilidadBotonCancelar flag and send a
        // broadcast whose casoMensaje is 10.
        prefs.edit().putBoolean("avisoLlegadaTaxista", false).commit();
        tic();
        assertFalse(prefs.getBoolean("visibilidadBotonCancelar", true));
        // The last broadcast sent through the application is the one from that run.
        Intent ultimo = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(10, ultimo.getIntExtra("casoMensaje", 0));
    }

    /**
     * Checks that spoken warnings start at 250 m, are spaced by fechaNotificacion and stop after
     * three, and that avisoEsperandoPasajero switches to the on-site message.
     */
    @Test
    public void avisaA250MetrosOMenosTresVecesComoMaximo() throws Exception {
        // 251.5 m is just past the 250 m limit, so the first fetch must stay silent.
        taxiA(251.5);
        SeguimientoTaxitaService s = seguir();
        ((Timer) campo("timer").get(s)).cancel();
        TextToSpeech tts = (TextToSpeech) campo("tts").get(s);
        assertEquals(0, shadowOf(tts).getSpokenTextList().size());
        // 250.5 m is inside the limit, and the spoken text reports it as 250 metres.
        taxiA(250.5);
        tic();
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        assertEquals("El vehículo se encuentra a 250 metros  del punto de encuentro", shadowOf(tts).getLastSpokenText());
        // Right after a warning, the run at 1.5 m says nothing because fechaNotificacion is still
        // recent.
        taxiA(1.5);
        tic();
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        for (int vez = 2; vez <= 4; vez++) {
            // Backdating fechaNotificacion by 31 s lets a warning through. Passes 2, 3 and 4
            // expect totals of 2, 3 and 3, so the fourth pass is held back by the three-warning
            // cap.
            campo("fechaNotificacion").setLong(s, System.currentTimeMillis() - 31_000);
            tic();
            assertEquals(Math.min(vez, 3), shadowOf(tts).getSpokenTextList().size());
        }
        assertEquals("El vehículo se encuentra a 1 metro  del punto de encuentro", shadowOf(tts).getLastSpokenText());

        // With avisoEsperandoPasajero set, a run speaks the on-site message even after the cap of
        // three warnings.
        prefs.edit().putBoolean("avisoEsperandoPasajero", true).commit();
        campo("fechaNotificacion").setLong(s, System.currentTimeMillis() - 31_000);
        tic();
        assertEquals("Su móvil se encuentra en el sitio", shadowOf(tts).getLastSpokenText());
    }

    /**
     * Checks that a second start command for the same service restarts tracking: a new row, a
     * fresh warning, a one-element lista and the first timer cancelled.
     */
    @Test
    public void unNuevoViajeEnElServicioQueSigueEmpiezaDeCero() throws Exception {
        // At 100 m the first fetch already speaks, so the count is one before the restart.
        taxiA(100);
        SeguimientoTaxitaService s = seguir();
        TextToSpeech tts = (TextToSpeech) campo("tts").get(s);
        assertTrue(Entorno.esperar(() -> shadowOf(tts).getSpokenTextList().size() == 1));
        Timer primero = (Timer) campo("timer").get(s);
        // startId 2 delivers the same intent again to the running service.
        controlador.startCommand(0, 2);
        assertTrue(Entorno.esperar(() -> puntos().size() == 2));
        assertTrue(Entorno.esperar(() -> shadowOf(tts).getSpokenTextList().size() == 2));
        assertEquals(1, ((List<?>) campo("lista").get(s)).size());
        // Scheduling on a cancelled Timer throws IllegalStateException, which shows that the
        // restart cancelled the first timer.
        assertThrows(IllegalStateException.class, () -> primero.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 1000));

        controlador.destroy();
        // Cleared so that cerrar does not destroy the service a second time.
        controlador = null;
        // GetPositionTaxista is an inner class, so its constructor needs the service instance.
        Constructor<?> tarea = Class.forName(SeguimientoTaxitaService.class.getName() + "$GetPositionTaxista")
                .getDeclaredConstructor(SeguimientoTaxitaService.class);
        tarea.setAccessible(true);
        Method enSegundoPlano = tarea.getDeclaringClass().getDeclaredMethod("doInBackground", Void[].class);
        enSegundoPlano.setAccessible(true);
        // The Void[] is cast to Object so that invoke passes it as the single argument instead of
        // treating it as the whole argument list. On the destroyed service the background step
        // must return null.
        assertNull(enSegundoPlano.invoke(tarea.newInstance(s), (Object) new Void[0]));
    }
}
