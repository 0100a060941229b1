/*
 * Robolectric tests for MqttService against the in-process stubs BrokerMqtt and ServidorTaxi.
 * Setup logs in, starts the service and republishes a confirm command until the server records it,
 * which shows the subscription is live before any test publishes. Each test then publishes JSON
 * under BASE plus a subtopic and "/x". It waits for the activity or service the message opens,
 * whose "notificacionServicio" extra carries a NotificacionBean, and checks the history table and
 * the "preferencias" flags. @After destroys the service started in setup.
 */
package com.fenvirel.app.taxi340.servicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.actividades.InformacionTaxistaActivity;
import com.fenvirel.app.taxi340.actividades.MapaActivity;
import com.fenvirel.app.taxi340.actividades.MensajeActivity;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.modelo.HistorialServicio;
import com.fenvirel.app.taxi340.modelo.NotificacionBean;
import com.fenvirel.app.taxi340.modelo.Servicio;
import com.fenvirel.app.taxi340.stubs.BrokerMqtt;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {

    private static final String BASE = "/novus/nmtaxi/1/";

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<MqttService> servicio;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        prefs = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        BrokerMqtt.start();
        Entorno.ingresar("laura", "laura123");
        // The start command uses flags 0 and start id 1.
        servicio = Robolectric.buildService(MqttService.class).create().startCommand(0, 1);
        String topico = BASE + "comando/x";
        long fin = System.currentTimeMillis() + 10_000;
        // The first publish can arrive before the subscription is active, so it is repeated until
        // the server sees the topic or 10 seconds pass. Between publishes the main looper is run
        // up to 30 times with 10 ms sleeps, about 300 ms.
        while (!ServidorTaxi.topicos.contains(topico) && System.currentTimeMillis() < fin) {
            BrokerMqtt.publicar(topico, "{\"tipo\":0,\"confirmar\":true}");
            for (int i = 0; i < 30 && !ServidorTaxi.topicos.contains(topico); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        }
        assertTrue("confirmar -> mensaje/confirmMqttUser", ServidorTaxi.topicos.contains(topico));
    }

    @After
    public void cerrar() {
        // Destroying the service ends the client started in setup, so it does not carry into the
        // next test.
        servicio.destroy();
    }

    private void publicar(String sub, String json) throws Exception {
        BrokerMqtt.publicar(BASE + sub + "/x", json);
    }

    /**
     * Polls the started activities, skipping those of other classes, until one of the given class
     * appears, and returns its "notificacionServicio" extra.
     */
    private NotificacionBean abierta(Class<?> clase) throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] abierta = new Intent[1];
        assertTrue(clase.getSimpleName(), Entorno.esperar(() -> {
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && i.getComponent().getClassName().equals(clase.getName())) {
                abierta[0] = i;
            }
            return abierta[0] != null;
        }));
        return abierta[0].getParcelableExtra("notificacionServicio");
    }

    @Test
    public void otroInicioConservaElClienteYSinBrokerElServicioPara() throws Exception {
        // Reads the private client field by reflection to show that a second start command keeps
        // the same client object.
        Field cliente = MqttService.class.getDeclaredField("client");
        cliente.setAccessible(true);
        Object primero = cliente.get(servicio.get());
        servicio.startCommand(0, 2);
        assertSame(primero, cliente.get(servicio.get()));

        // The "mqtt" preference points at port 1 on localhost, where nothing listens, so a new
        // service fails to connect and stops itself.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mqtt", "tcp://127.0.0.1:1").commit();
        ServiceController<MqttService> sinBroker = Robolectric.buildService(MqttService.class).create().startCommand(0, 1);
        assertTrue(Entorno.esperar(() -> shadowOf(sinBroker.get()).isStoppedBySelf()));
        sinBroker.destroy();
    }

    @Test
    public void taxiAsignadoAbreLaInformacionYSigueAlTaxi() throws Exception {
        Servicio s = new Servicio();
        s.setId(7);
        s.setDireccionInicio("Cl. 26 #13-19");
        // A history row for service 7 must exist so the assignment can write the mobile number and
        // plate to it.
        HistorialServicioDao.getInstance(app).insert(s);
        publicar("comando", "{\"tipo\":20,\"servicioId\":7,\"taxistaId\":101,\"taxistaNombre\":\"Carlos Ruiz\","
                + "\"taxistaMovil\":\"14\",\"taxistaPlaca\":\"WHN482\",\"catalogBean\":{\"type\":\"3\"}}");
        NotificacionBean b = abierta(InformacionTaxistaActivity.class);
        assertEquals("Carlos Ruiz", b.getTaxistaNombre());
        assertEquals(101, b.getTaxistaId());
        HistorialServicio h = HistorialServicioDao.getInstance(app).getAllHistorialServicio().get(0);
        assertEquals("14", h.getMovil());
        assertEquals("WHN482", h.getPlaca());
        Intent seguimiento;
        // Skips other started services until the tracking service appears; if it never does, the
        // null intent fails the test.
        do {
            seguimiento = shadowOf(app).getNextStartedService();
        } while (!seguimiento.getComponent().getClassName().equals(SeguimientoTaxitaService.class.getName()));
        assertEquals(7, ((NotificacionBean) seguimiento.getParcelableExtra("notificacionServicio")).getServicioId());
    }

    @Test
    public void finalizadoEsperaCanceladoYMensajeDelServidor() throws Exception {
        // A tipo 21 message sets servicioId to -1, clears solicitandoServicio and sets
        // avisoLlegadaTaxista.
        prefs.edit().putLong("servicioId", 7).putBoolean("solicitandoServicio", true).putBoolean("avisoLlegadaTaxista", false).commit();
        publicar("comando", "{\"tipo\":21,\"servicioId\":7}");
        assertEquals(21, abierta(InformacionTaxistaActivity.class).getTipo());
        assertEquals(-1, prefs.getLong("servicioId", 0));
        assertFalse(prefs.getBoolean("solicitandoServicio", true));
        assertTrue(prefs.getBoolean("avisoLlegadaTaxista", false));

        // tipo 25 only sets avisoEsperandoPasajero, so the test polls for that flag.
        publicar("comando", "{\"tipo\":25}");
        assertTrue(Entorno.esperar(() -> prefs.getBoolean("avisoEsperandoPasajero", false)));

        // tipo 24 names no service, yet it still resets servicioId 8 to -1 and clears both arrival
        // flags.
        prefs.edit().putLong("servicioId", 8).commit();
        publicar("comando", "{\"tipo\":24,\"titulo\":\"Servicio cancelado\"}");
        assertEquals("Servicio cancelado", abierta(MensajeActivity.class).getTitulo());
        assertEquals(-1, prefs.getLong("servicioId", 0));
        assertFalse(prefs.getBoolean("avisoEsperandoPasajero", true));
        assertFalse(prefs.getBoolean("avisoLlegadaTaxista", true));

        publicar("comando", "{\"tipo\":23,\"titulo\":\"Mensaje del conductor\"}");
        assertEquals("Mensaje del conductor", abierta(MensajeActivity.class).getTitulo());
    }

    @Test
    public void pasajeroABordoPorElTopicoMensajeOPorTipo22() throws Exception {
        // On the mensaje topic, tipo 0 opens the map, stores the position as floats and clears
        // both flags, and nothing is confirmed back to the server on that topic.
        prefs.edit().putBoolean("avisoEsperandoPasajero", true).commit();
        publicar("mensaje", "{\"tipo\":0,\"latitud\":4.61,\"longitud\":-74.07,\"catalogBean\":{\"type\":\"11\"}}");
        assertEquals(4.61, abierta(MapaActivity.class).getLatitud(), 1e-9);
        assertEquals(4.61f, prefs.getFloat("latitud", 0), 1e-6);
        assertEquals(-74.07f, prefs.getFloat("longitud", 0), 1e-6);
        assertFalse(prefs.getBoolean("avisoLlegadaTaxista", true));
        assertFalse(prefs.getBoolean("avisoEsperandoPasajero", true));
        assertFalse(ServidorTaxi.topicos.contains(BASE + "mensaje/x"));

        // tipo 22 on the command topic opens the map and stores the position the same way.
        publicar("comando", "{\"tipo\":22,\"latitud\":4.62,\"longitud\":-74.08,\"confirmar\":true,\"catalogBean\":{\"type\":\"11\"}}");
        assertEquals(4.62, abierta(MapaActivity.class).getLatitud(), 1e-9);
        assertEquals(4.62f, prefs.getFloat("latitud", 0), 1e-6);
    }
}
