/*
 * Robolectric tests for EditarDireccionActivity. A Geocoder shadow returns one configurable
 * address line. Each test signs in, seeds address 1 with the same text on the server replacement
 * and in DireccionDao, and opens the activity with that bean. It then waits for the geocoding to
 * settle. The tests check how the line is split into fields, the required-field validation, saving
 * to both copies, and the behaviour when the server cannot be reached.
 */
package com.fenvirel.app.taxi340.actividades;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.DireccionDao;
import com.fenvirel.app.taxi340.modelo.DireccionBean;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs the shadow so every Geocoder the activity creates in these tests uses GeocoderDeCalle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditarDireccionActivityTest.GeocoderDeCalle.class)
public class EditarDireccionActivityTest {

    /** The device's geocoder backend, which the host lacks: every point reads as the line set here. */
    @Implements(Geocoder.class)
    public static class GeocoderDeCalle {
        /**
         * Volatile because the test thread sets it while getFromLocation runs on AsyncTask
         * threads.
         */
        static volatile String linea;
        /**
         * Static, so preparar resets it each test. abrir waits until it reaches 2.
         */
        static final AtomicInteger consultas = new AtomicInteger();

        @Implementation
        protected static boolean isPresent() {
            // Reports a backend, so code that checks Geocoder.isPresent() goes on to query.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            consultas.incrementAndGet();
            // A null line stands for "no result" and returns an empty list.
            if (linea == null) {
                return Collections.emptyList();
            }
            Address a = new Address(Locale.ROOT);
            a.setAddressLine(0, linea);
            return Collections.singletonList(a);
        }
    }

    private Application app;
    private EditarDireccionActivity actividad;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        Entorno.ingresar("laura", "laura123");
        GeocoderDeCalle.consultas.set(0);
        JsonObject enServidor = new JsonObject();
        enServidor.addProperty("id", 1);
        enServidor.addProperty("personaId", 1);
        enServidor.addProperty("direccion", "Cl. 10 #20-30");
        enServidor.addProperty("descripcion", "Casa");
        // Keyed 1L to match the bean's id 1. enServidor reads this entry back to see whether the
        // activity saved.
        ServidorTaxi.direcciones.put(1L, enServidor);
        // The local row holds the same text as the server copy, so a change to either one is
        // visible.
        DireccionDao.getInstance(app).insert(new ArrayList<>(List.of(guardada())));
    }

    /**
     * Builds a fresh bean on each call, so the Intent extra and the DAO row are separate objects
     * with equal data.
     */
    private static DireccionBean guardada() {
        DireccionBean d = new DireccionBean();
        d.setId(1);
        d.setDireccion("Cl. 10 #20-30");
        d.setDescripcion("Casa");
        d.setEstado("A");
        d.setLatitud(4.6);
        d.setLongitud(-74.07);
        return d;
    }

    private void abrir(String linea) throws Exception {
        GeocoderDeCalle.linea = linea;
        actividad = Robolectric.buildActivity(EditarDireccionActivity.class,
                new Intent(app, EditarDireccionActivity.class).putExtra("direccionBean", guardada())).setup().get();
        ThreadPoolExecutor hilos = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits for both geocoder queries and for the AsyncTask pool to go idle. A worker thread
        // can finish after the last loop pass, so the extra idle below delivers any result it
        // posted.
        assertTrue(Entorno.esperar(() -> GeocoderDeCalle.consultas.get() == 2 && hilos.getActiveCount() == 0));
        ShadowLooper.idleMainLooper();
    }

    private EditText campo(int id) {
        return (EditText) actividad.findViewById(id);
    }

    private String enServidor() {
        return ServidorTaxi.direcciones.get(1L).get("direccion").getAsString();
    }

    private String local() {
        // Takes row 0, which is the only local address these tests insert.
        return DireccionDao.getInstance(app).getAllDireccionBean().get(0).getDireccion();
    }

    @Test
    public void laLineaGeocodificadaSeParteYSeGuarda() throws Exception {
        // The line is split into "Calle", "10" and "20". The door number field is then filled by
        // hand with "30".
        abrir("Calle 10 #20-30");
        assertEquals("Calle", campo(R.id.txtTipoVia).getText().toString());
        assertEquals("10", campo(R.id.txtNombreVia).getText().toString());
        assertEquals("20", campo(R.id.txtDuplicador).getText().toString());
        for (int id : new int[]{R.id.txtTipoVia, R.id.txtNombreVia, R.id.txtDuplicador}) {
            // Geocoded parts are locked, so only the door number and description can be typed.
            assertFalse(campo(id).isFocusable() || campo(id).isFocusableInTouchMode());
        }
        assertEquals("Casa", campo(R.id.txtDescripcion).getText().toString());
        campo(R.id.txtNumeroPuerta).setText("30");
        campo(R.id.txtDescripcion).setText("Casa nueva");
        actividad.findViewById(R.id.btnEditarDireccion).performClick();

        assertTrue(Entorno.esperar(actividad::isFinishing));
        // The saved text joins the four fields as "Calle", "10", "20", "30" becomes "Calle  10 #
        // 20 - 30", with two spaces after the road type.
        assertEquals("Calle  10 # 20 - 30", enServidor());
        assertEquals("Casa nueva", ServidorTaxi.direcciones.get(1L).get("descripcion").getAsString());
        assertEquals("Calle  10 # 20 - 30", local());
        assertEquals("Casa nueva", DireccionDao.getInstance(app).getAllDireccionBean().get(0).getDescripcion());
        assertEquals("Dirección actualizada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sinLineaUtilCadaCampoEsRequerido() throws Exception {
        // A line without '#' leaves every field empty.
        abrir("Avenida Boyacá");
        assertEquals("", campo(R.id.txtTipoVia).getText().toString());
        // The first click flags only the first empty field. After three fields are filled, the
        // next click flags the door number.
        actividad.findViewById(R.id.btnEditarDireccion).performClick();
        assertEquals("Campo requerido", campo(R.id.txtTipoVia).getError().toString());
        campo(R.id.txtTipoVia).setText("Avenida");
        campo(R.id.txtNombreVia).setText("Boyacá");
        campo(R.id.txtDuplicador).setText("24");
        actividad.findViewById(R.id.btnEditarDireccion).performClick();
        assertEquals("Campo requerido", campo(R.id.txtNumeroPuerta).getError().toString());
        assertFalse(actividad.isFinishing());
        // Validation failed, so nothing was sent and the server text is unchanged.
        assertEquals("Cl. 10 #20-30", enServidor());
    }

    @Test
    public void laParticionPorEspacioYNumeral() throws Exception {
        // Opens with no geocoder result, then calls getDireccionByLatLng directly with new lines.
        abrir(null);
        LatLng punto = new LatLng(4.61, -74.08);
        // The line is split on spaces and '#', giving road type, name and number.
        GeocoderDeCalle.linea = "Carrera 7 #45";
        assertArrayEquals(new String[]{"Carrera", "7", "45"}, actividad.getDireccionByLatLng(punto));
        // A line that starts with '#' yields three nulls instead of parts.
        GeocoderDeCalle.linea = "#20-30 Calle 10";
        assertArrayEquals(new String[3], actividad.getDireccionByLatLng(punto));
    }

    @Test
    public void sinRespuestaDelServidorCierraSinTocarLaCopiaLocal() throws Exception {
        abrir("Calle 10 #20-30");
        // Points requests at port 1, where nothing listens, so the save gets no answer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("puerto", "1").commit();
        campo(R.id.txtNumeroPuerta).setText("30");
        actividad.findViewById(R.id.btnEditarDireccion).performClick();
        // Even with no answer the activity closes. The local copy keeps its old text.
        assertTrue(Entorno.esperar(actividad::isFinishing));
        assertEquals("Cl. 10 #20-30", local());
    }
}
