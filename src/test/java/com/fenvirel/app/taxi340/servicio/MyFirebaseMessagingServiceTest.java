/*
 * Robolectric tests that call MyFirebaseMessagingService.onMessageReceived directly with data
 * messages and check the activity started, the "preferencias" flags, the history row and the
 * tracking service. The started activity is read right after the call with no waiting, so each
 * message is handled before onMessageReceived returns.
 */
package com.fenvirel.app.taxi340.servicio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.actividades.InformacionTaxistaActivity;
import com.fenvirel.app.taxi340.actividades.MapaActivity;
import com.fenvirel.app.taxi340.actividades.MensajeActivity;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.modelo.HistorialServicio;
import com.fenvirel.app.taxi340.modelo.NotificacionBean;
import com.fenvirel.app.taxi340.modelo.Servicio;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Application app;
    private SharedPreferences prefs;
    private MyFirebaseMessagingService servicio;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        prefs = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        servicio = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /**
     * Every message carries the same fields apart from tipo and a title of "Aviso " plus tipo, so
     * finding that title on the opened bean shows that this message reached that activity.
     */
    private NotificacionBean recibir(long tipo, Class<?> abierta) {
        servicio.onMessageReceived(new RemoteMessage.Builder("servidor").addData("tipo", String.valueOf(tipo))
                .addData("titulo", "Aviso " + tipo).addData("taxistaMovil", "14").addData("taxistaPlaca", "WHN482")
                .addData("latitud", "4.61").addData("longitud", "-74.07").addData("fecha", "1700000000000")
                .addData("servicioId", "7").addData("taxistaId", "101").addData("calificacion", "4.5")
                .addData("catalogBean", "{\"type\":\"11\"}").build());
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(abierta.getName(), i.getComponent().getClassName());
        NotificacionBean b = i.getParcelableExtra("notificacionServicio");
        assertEquals("Aviso " + tipo, b.getTitulo());
        return b;
    }

    @Test
    public void pasajeroABordoAbreElMapa() {
        // tipo 22 opens the map, stores the position as floats and clears avisoLlegadaTaxista.
        prefs.edit().putBoolean("avisoLlegadaTaxista", true).commit();
        assertEquals(7, recibir(22, MapaActivity.class).getServicioId());
        assertEquals(4.61f, prefs.getFloat("latitud", 0), 1e-6);
        assertEquals(-74.07f, prefs.getFloat("longitud", 0), 1e-6);
        assertFalse(prefs.getBoolean("avisoLlegadaTaxista", true));
    }

    @Test
    public void asignadoFinalizadoMensajeYCancelado() {
        Servicio s = new Servicio();
        s.setId(7);
        // A history row for service 7 must exist so the assignment can write the mobile number and
        // plate to it.
        HistorialServicioDao.getInstance(app).insert(s);
        recibir(20, InformacionTaxistaActivity.class);
        // tipo 20 also starts the tracking service with the same service id.
        Intent seguir = shadowOf(app).getNextStartedService();
        assertEquals(SeguimientoTaxitaService.class.getName(), seguir.getComponent().getClassName());
        assertEquals(7, ((NotificacionBean) seguir.getParcelableExtra("notificacionServicio")).getServicioId());
        HistorialServicio h = HistorialServicioDao.getInstance(app).getAllHistorialServicio().get(0);
        assertEquals("14", h.getMovil());
        assertEquals("WHN482", h.getPlaca());

        // tipo 21 sets servicioId to -1, clears solicitandoServicio and writes latitud as 0; the
        // default of 1 in the check shows the value was written.
        prefs.edit().putLong("servicioId", 7).putBoolean("solicitandoServicio", true).putFloat("latitud", 4.6f).commit();
        recibir(21, InformacionTaxistaActivity.class);
        assertEquals(-1, prefs.getLong("servicioId", 0));
        assertFalse(prefs.getBoolean("solicitandoServicio", true));
        assertEquals(0f, prefs.getFloat("latitud", 1), 0);

        // tipo 23 only opens the message screen.
        recibir(23, MensajeActivity.class);

        // tipo 24 resets servicioId to -1 even when the stored id (8) differs from the message's
        // (7), and it clears avisoLlegadaTaxista.
        prefs.edit().putLong("servicioId", 8).putBoolean("avisoLlegadaTaxista", true).commit();
        recibir(24, MensajeActivity.class);
        assertEquals(-1, prefs.getLong("servicioId", 0));
        assertFalse(prefs.getBoolean("avisoLlegadaTaxista", true));
    }
}
