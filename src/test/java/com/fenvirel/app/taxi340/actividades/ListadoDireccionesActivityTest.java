/*
 * Robolectric tests for the saved-address list screen. Before each test the environment is
 * prepared, a user logs in, and two address records are put in the stub server, one with personaId
 * 1 and one with personaId 2. Each test opens the activity and waits until the RecyclerView rows
 * show the expected descriptions. One test covers the case with no local copy: the list is filled
 * from the server, the rows are saved through DireccionDao, and tapping a row opens the edit
 * screen. The other shows that a local copy is displayed first and that the download menu item
 * replaces it.
 */
package com.fenvirel.app.taxi340.actividades;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.DireccionDao;
import com.fenvirel.app.taxi340.modelo.DireccionBean;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListadoDireccionesActivityTest {

    private Application app;
    private RecyclerView lista;

    @Before
    public void preparar() throws Exception {
        // The returned Application is kept for the DAO lookups made in the tests.
        app = Entorno.preparar();
        Entorno.ingresar("laura", "laura123");
        guardarEnServidor(1, 1, "Cl. 10 #20-30", "Casa");
        // The tests expect only the first record to be listed, so this one, with personaId 2, must
        // never show up.
        guardarEnServidor(2, 2, "Cra. 7 #45-10", "De Andrés");
    }

    /**
     * Builds one server-side address as JSON and stores it in the stub server under its id. Every
     * record gets estado "A" and the same coordinates, so only id, owner, address line and
     * description vary.
     */
    private static void guardarEnServidor(long id, long personaId, String linea, String descripcion) {
        JsonObject d = new JsonObject();
        d.addProperty("id", id);
        d.addProperty("personaId", personaId);
        d.addProperty("direccion", linea);
        d.addProperty("descripcion", descripcion);
        d.addProperty("estado", "A");
        d.addProperty("latitud", 4.6);
        d.addProperty("longitud", -74.07);
        ServidorTaxi.direcciones.put(id, d);
    }

    /**
     * setup() runs the activity through create, start, resume and visible. The RecyclerView is
     * stored in the field that muestra reads, so abrir must run before muestra is used.
     */
    private ListadoDireccionesActivity abrir() {
        ListadoDireccionesActivity actividad = Robolectric.buildActivity(ListadoDireccionesActivity.class).setup().get();
        lista = (RecyclerView) actividad.findViewById(R.id.listaDirecciones);
        return actividad;
    }

    /**
     * Returns true only if the attached row count equals the number of arguments and each row's
     * description matches in order. For example, muestra("Casa") is false while two rows are
     * attached. It is meant as the condition passed to Entorno.esperar, because the list fills
     * asynchronously.
     */
    private boolean muestra(String... descripciones) {
        // Checking the count first keeps the getChildAt calls below within range.
        if (lista.getChildCount() != descripciones.length) {
            return false;
        }
        for (int i = 0; i < descripciones.length; i++) {
            if (!((TextView) lista.getChildAt(i).findViewById(R.id.lblDescripcion)).getText().toString().equals(descripciones[i])) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void sinCopiaLocalTraeLasDelServidorYAbreLaEdicion() throws Exception {
        ListadoDireccionesActivity actividad = abrir();
        assertTrue(Entorno.esperar(() -> muestra("Casa")));
        assertEquals("Cl. 10 #20-30", ((TextView) lista.getChildAt(0).findViewById(R.id.lblDireccion)).getText().toString());
        // Shows that the server rows were also written to the local database, not only displayed.
        assertEquals("Casa", DireccionDao.getInstance(app).getAllDireccionBean().get(0).getDescripcion());

        lista.getChildAt(0).performClick();
        Intent siguiente = shadowOf(actividad).getNextStartedActivity();
        assertEquals(EditarDireccionActivity.class.getName(), siguiente.getComponent().getClassName());
        // The chosen address travels to the edit screen as a parcelable extra, so its id and
        // address line must survive the round trip.
        DireccionBean elegida = siguiente.getParcelableExtra("direccionBean");
        assertEquals(1, elegida.getId());
        assertEquals("Cl. 10 #20-30", elegida.getDireccion());
    }

    @Test
    public void laCopiaLocalVaPrimeroYDescargarLaReemplaza() throws Exception {
        DireccionBean oficina = new DireccionBean();
        oficina.setId(9);
        oficina.setDescripcion("Oficina");
        // The local row is inserted before the activity opens, so the screen finds a local copy on
        // start.
        DireccionDao.getInstance(app).insert(new ArrayList<>(List.of(oficina)));
        ListadoDireccionesActivity actividad = abrir();
        assertTrue(Entorno.esperar(() -> muestra("Oficina")));

        shadowOf(actividad).clickMenuItem(R.id.action_download_mis_direcciones);
        assertTrue(Entorno.esperar(() -> muestra("Casa")));
        // One row with id 1 means the download replaced the local row with id 9 rather than adding
        // to it.
        assertEquals(1, DireccionDao.getInstance(app).getAllDireccionBean().size());
        assertEquals(1, DireccionDao.getInstance(app).getAllDireccionBean().get(0).getId());
    }
}
