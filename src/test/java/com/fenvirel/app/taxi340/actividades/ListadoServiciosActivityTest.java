/*
 * Robolectric tests for the service history screen. The tests read the count from the toolbar
 * title, in the form "N servicios solicitados", and read the details from the RecyclerView rows
 * and HistorialServicioDao. Setup logs in and puts three services in the stub server: ids 1 and 2
 * requested by person 1, and id 3 by person 2. Only ids 1 and 2 are expected to be listed.
 * Together, the tests check three things: the history is fetched when there is no local copy, a
 * local history is shown first until the download menu item forces a server fetch, and a download
 * without a connection only shows a toast.
 */
package com.fenvirel.app.taxi340.actividades;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.modelo.Servicio;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListadoServiciosActivityTest {

    private Application app;
    private ListadoServiciosActivity actividad;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        Entorno.ingresar("laura", "laura123");
        // Only this record has a taxi driver id; the others use 0, which gives rows with no driver
        // data.
        solicitado(1, 1, "Cl. 10 #20-30", "2024-03-01 08:00:00", 101);
        solicitado(2, 1, "Cra. 7 #45-10", "2024-05-01 08:00:00", 0);
        // Requested by person 2, so the expected count of 2 leaves it out.
        solicitado(3, 2, "Av. 68 #13-20", "2024-05-02 08:00:00", 0);
    }

    /**
     * Builds one service as JSON in the stub server with a fixed company id and rating. The pickup
     * address, date and driver id vary per record.
     */
    private static void solicitado(long id, long personaId, String recogida, String fecha, long taxistaId) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("solicitanteId", personaId);
        s.addProperty("empresaId", 1);
        s.addProperty("direccionInicio", recogida);
        s.addProperty("fecha", fecha);
        s.addProperty("calificacion", 4);
        s.addProperty("taxistaId", taxistaId);
        ServidorTaxi.servicios.put(id, s);
    }

    private void abrir() {
        actividad = Robolectric.buildActivity(ListadoServiciosActivity.class).setup().get();
    }

    /**
     * Maps a null title to "" so the conditions polled before the toolbar gets its title compare
     * strings instead of throwing.
     */
    private String titulo() {
        CharSequence t = ((Toolbar) actividad.findViewById(R.id.appbar)).getTitle();
        return t == null ? "" : t.toString();
    }

    @Test
    public void sinHistorialLocalTraeElDelServidorYLoCuenta() throws Exception {
        abrir();
        // The test waits on the title before reading rows, since both fill asynchronously.
        assertTrue(Entorno.esperar(() -> titulo().equals("2 servicios solicitados")));
        RecyclerView lista = (RecyclerView) actividad.findViewById(R.id.listaServicios);
        assertTrue(Entorno.esperar(() -> lista.getChildCount() == 2));
        assertEquals("Cra. 7 #45-10", ((TextView) lista.getChildAt(0).findViewById(R.id.lblDireccion)).getText().toString());
        // Row 0 is service 2, which has driver id 0 and no vehicle or price fields, so its mobile,
        // plate and value labels must not show the text "null".
        for (int id : new int[]{R.id.lblMovil, R.id.lblPlaca, R.id.lblValor}) {
            assertFalse(((TextView) lista.getChildAt(0).findViewById(id)).getText().toString().contains("null"));
        }
        // Row 1 holds the service with the earlier date, so the newer service is listed first.
        assertEquals("2024-03-01 08:00:00", ((TextView) lista.getChildAt(1).findViewById(R.id.lblFecha)).getText().toString());
        assertEquals(2, HistorialServicioDao.getInstance(app).getAllHistorialServicio().size());
    }

    @Test
    public void elHistorialLocalVaPrimeroYDescargarFuerzaElServidor() throws Exception {
        Servicio local = new Servicio();
        local.setId(77);
        local.setDireccionInicio("Local");
        HistorialServicioDao.getInstance(app).insert(local);
        abrir();
        // A count of 1 shows the single local entry was used without contacting the server.
        assertTrue(Entorno.esperar(() -> titulo().equals("1 servicios solicitados")));

        // The history screen reuses the same menu item id for its download action.
        shadowOf(actividad).clickMenuItem(R.id.action_download_mis_direcciones);
        assertTrue(Entorno.esperar(() -> titulo().equals("2 servicios solicitados")));
        // After the forced download, the first stored entry is the newer server service, not the
        // local entry with id 77.
        assertEquals("Cra. 7 #45-10", HistorialServicioDao.getInstance(app).getAllHistorialServicio().get(0).getDireccion());
    }

    @Test
    public void sinConexionDescargarSoloAvisa() throws Exception {
        abrir();
        assertTrue(Entorno.esperar(() -> titulo().startsWith("2 ")));
        // Setting no active network makes the screen see the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With the server emptied, a download that did run could not return the same two services,
        // so the unchanged count below shows nothing was fetched.
        ServidorTaxi.servicios.clear();
        shadowOf(actividad).clickMenuItem(R.id.action_download_mis_direcciones);
        // The toast is read right after the click, so it is shown synchronously.
        assertEquals("Sin conexión a internet", ShadowToast.getTextOfLatestToast());
        assertEquals(2, HistorialServicioDao.getInstance(app).getAllHistorialServicio().size());
    }
}
