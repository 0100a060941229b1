/*
 * Robolectric tests for the SQLite DAOs of saved addresses, service history, the signed-in user,
 * cancellation reasons and taxi positions. Each DAO is a singleton taken from the Application that
 * Entorno.preparar() returns. The helpers build beans whose values are derived from their id or
 * name, so each column can be checked after a round trip. The tests pin down these rules: a list
 * insert replaces a table or appends to it, depending on the DAO; insertOrUpdate keys on a
 * positive id; the user table keeps one row; and history reads back newest first.
 */
package com.fenvirel.app.taxi340.dao;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioBaseDato;
import com.fenvirel.app.taxi340.framework.ItemCancelarServicio;
import com.fenvirel.app.taxi340.modelo.DireccionBean;
import com.fenvirel.app.taxi340.modelo.HistorialServicio;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.modelo.Servicio;
import com.fenvirel.app.taxi340.modelo.UbicacionTaxi;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaosTest {

    private Application app;
    private DireccionDao direcciones;
    private HistorialServicioDao historial;
    private UserBeanDao usuarios;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        direcciones = DireccionDao.getInstance(app);
        historial = HistorialServicioDao.getInstance(app);
        usuarios = UserBeanDao.getInstance(app);
    }

    /**
     * Latitude is 4.6 plus the id and the description is "Casa " plus the id, so id 3 reads back
     * as latitude 7.6 and "Casa 3".
     */
    private static DireccionBean direccion(long id, String linea, String estado) {
        DireccionBean d = new DireccionBean();
        d.setId(id);
        d.setDireccion(linea);
        d.setDescripcion("Casa " + id);
        d.setEstado(estado);
        d.setLatitud(4.6 + id);
        return d;
    }

    /**
     * Fills both the pickup fields (line, place, latitude) and the destination fields, so the
     * boolean passed to the DAO alone decides which set is stored.
     */
    private static Servicio servicio(int id) {
        Servicio s = new Servicio();
        s.setId(id);
        s.setDireccionInicio("Calle 10 # 20 - 30");
        s.setUbicacion("Casa");
        s.setLatitud(4.61);
        s.setDestinoDireccion("Carrera 7 # 45 - 10");
        s.setDestinoDescripcion("Museo Nacional");
        s.setDestinoUbicacion("Museo");
        s.setDestinoLongitud(-74.06);
        return s;
    }

    /**
     * Scans every stored row by id and returns null when none matches, so a missing row fails the
     * calling assertion with a NullPointerException.
     */
    private DireccionBean fila(long id) {
        for (DireccionBean d : direcciones.getAllDireccionBean()) {
            if (d.getId() == id) {
                return d;
            }
        }
        return null;
    }

    /**
     * Full name, email, user name and image name all come from the name and id, e.g. (2, "Andrés")
     * gives "Andrés Gómez", "andrés" and "2.jpg".
     */
    private static PersonaBean persona(long id, String nombre) {
        PersonaBean p = new PersonaBean();
        p.setId(id);
        p.setName(nombre);
        p.setFullName(nombre + " Gómez");
        p.setEmail(nombre + "@example.com");
        p.setUser(nombre.toLowerCase());
        p.setImagenPerfil(id + ".jpg");
        return p;
    }

    @Test
    public void direccionesUnaListaReemplazaTodaLaTabla() {
        // The second list replaces the first entirely, leaving only id 3 (latitude 4.6 + 3 = 7.6);
        // inserting an empty list then empties the table.
        direcciones.insert(new ArrayList<>(List.of(direccion(1, "Calle 1", "A"), direccion(2, "Calle 2", "A"))));
        direcciones.insert(new ArrayList<>(List.of(direccion(3, "Calle 3", "I"))));
        List<DireccionBean> filas = direcciones.getAllDireccionBean();
        assertEquals(1, filas.size());
        assertEquals("Calle 3", filas.get(0).getDireccion());
        assertEquals("Casa 3", filas.get(0).getDescripcion());
        assertEquals("I", filas.get(0).getEstado());
        assertEquals(7.6, filas.get(0).getLatitud(), 1e-9);
        direcciones.insert(new ArrayList<>());
        assertTrue(direcciones.getAllDireccionBean().isEmpty());
    }

    @Test
    public void direccionesUnDirectorioNuevoGuardaRecogidaODestino() {
        // With true the pickup line, place and latitude go under id 5, with state "A"; with false
        // the destination line, place and longitude go under id 6. Both calls return a positive
        // value.
        assertTrue(direcciones.insertOrUpdate(servicio(1), 5, true) > 0);
        assertTrue(direcciones.insertOrUpdate(servicio(1), 6, false) > 0);
        assertEquals("Calle 10 # 20 - 30", fila(5).getDireccion());
        assertEquals("Casa", fila(5).getDescripcion());
        assertEquals("A", fila(5).getEstado());
        assertEquals(4.61, fila(5).getLatitud(), 1e-9);
        assertEquals("Carrera 7 # 45 - 10", fila(6).getDireccion());
        assertEquals("Museo", fila(6).getDescripcion());
        assertEquals(-74.06, fila(6).getLongitud(), 1e-9);
    }

    @Test
    public void direccionesVolverAGuardarUnOrigenConservaSuLinea() {
        direcciones.insertOrUpdate(servicio(1), 5, true);
        direcciones.insertOrUpdate(servicio(1), 6, false);
        Servicio otra = servicio(2);
        otra.setLatitud(4.65);
        assertEquals(1, direcciones.insertOrUpdate(otra, 5, true));
        assertEquals(1, direcciones.insertOrUpdate(otra, 6, false));
        assertEquals(2, direcciones.getAllDireccionBean().size());
        assertEquals("Calle 10 # 20 - 30", fila(5).getDireccion());
        assertEquals(4.65, fila(5).getLatitud(), 1e-9);
        assertEquals("Museo", fila(6).getDescripcion());
    }

    @Test
    public void direccionesSoloUnIdPositivoCuentaComoExistente() {
        // Id 0 never counts as existing, so insertOrUpdate with 0 adds a second row instead of
        // updating. An id of 2147483648 reads back as -2147483648, the value it takes when cast to
        // a 32-bit int.
        direcciones.insert(servicio(1), 0);
        assertFalse(direcciones.existeById(0));
        direcciones.insertOrUpdate(servicio(1), 0, true);
        assertEquals(2, direcciones.getAllDireccionBean().size());
        assertFalse(direcciones.existeById(99));
        direcciones.insert(servicio(1), 2147483648L, true);
        assertEquals("Calle 10 # 20 - 30", fila(-2147483648L).getDireccion());
    }

    @Test
    public void historialLaListaDelServidorReemplazaYSeLeeDeLaMasReciente() {
        // The second server list replaces the first ("Vieja" is gone). Rows come back newest
        // first: 2024-05-01 (Calle 3) comes before 2024-03-01, whose fecha is read back through
        // getFechaSistema.
        historial.insert(delServidor("[{servicioId:1, direccion:'Vieja', fecha:'2023-01-01 08:00:00'}]"));
        historial.insert(delServidor("[{servicioId:2, direccion:'Calle 2', fecha:'2024-03-01 08:00:00', valor:'$ 9.000', calificacion:4, placa:'ABC123'},"
                + "{servicioId:3, direccion:'Calle 3', fecha:'2024-05-01 08:00:00'}]"));
        List<HistorialServicio> filas = historial.getAllHistorialServicio();
        assertEquals(2, filas.size());
        assertEquals("Calle 3", filas.get(0).getDireccion());
        HistorialServicio h = filas.get(1);
        assertEquals("2024-03-01 08:00:00", h.getFechaSistema());
        assertEquals("$ 9.000", h.getValor());
        assertEquals(4, h.getCalificacion());
        assertEquals("ABC123", h.getPlaca());
    }

    /**
     * Gson's fromJson on a string reads leniently, so the single quotes and unquoted names in the
     * test JSON parse; the TypeToken gives it the generic list type.
     */
    private static ArrayList<HistorialServicio> delServidor(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<HistorialServicio>>() {}.getType());
    }

    @Test
    public void historialUnServicioNuevoSeCompletaPorSuId() {
        Servicio otro = servicio(8);
        otro.setDireccionInicio("Otra");
        // A history row built from a Servicio gets a system date. The later updates match by
        // service id, so they change only service 7, and the update for id 99 matches nothing and
        // adds no row.
        historial.insert(servicio(7));
        historial.insert(otro);
        historial.actualizarMovilPlaca(7, "12", "ABC123");
        historial.actualizarValorbyServicioId(7, "$ 9.000");
        historial.actualizarCalificacionbyServicioId(7, 5);
        historial.actualizarCalificacionbyServicioId(99, 1);
        assertEquals(2, historial.getAllHistorialServicio().size());
        for (HistorialServicio h : historial.getAllHistorialServicio()) {
            // Rows are told apart by address, because only service 8 was given "Otra".
            boolean septimo = !h.getDireccion().equals("Otra");
            assertNotNull(h.getFechaSistema());
            assertEquals(septimo ? "12" : null, h.getMovil());
            assertEquals(septimo ? "$ 9.000" : null, h.getValor());
            assertEquals(septimo ? 5 : 0, h.getCalificacion());
        }
    }

    @Test
    public void usuarioSoloSeGuardaElUltimoQueIngreso() {
        // With no row the DAO returns null. A second insert replaces the first, so only id 2
        // remains, and changing the image for id 1 then reports false.
        assertNull(usuarios.getUserBean());
        usuarios.insert(persona(1, "Laura"));
        usuarios.insert(persona(2, "Andrés"));
        PersonaBean guardado = usuarios.getUserBean();
        assertEquals(2, guardado.getId());
        assertEquals("Andrés Gómez", guardado.getFullName());
        assertEquals("andrés", guardado.getUser());
        assertEquals("2.jpg", guardado.getImagenPerfil());
        assertFalse(usuarios.cambiarImagenPerfil(persona(1, "Laura")));
    }

    @Test
    public void usuarioActualizarEscribeLoQueEditaElPerfil() {
        usuarios.insert(persona(1, "Laura"));
        PersonaBean editado = persona(1, "Lau");
        editado.setFullName("Otro Nombre");
        editado.setNumberPhone2("6010000000");
        editado.setImagenPerfil("x.jpg");
        assertEquals(1, usuarios.update(editado));
        PersonaBean guardado = usuarios.getUserBean();
        assertEquals("Lau", guardado.getName());
        assertEquals("6010000000", guardado.getNumberPhone2());
        assertEquals("Lau@example.com", guardado.getEmail());
        assertEquals("Laura Gómez", guardado.getFullName());
        assertEquals("1.jpg", guardado.getImagenPerfil());
        assertTrue(usuarios.cambiarImagenPerfil(editado));
        assertEquals("x.jpg", usuarios.getUserBean().getImagenPerfil());
        assertEquals(0, usuarios.update(persona(5, "Nadie")));
    }

    @Test
    public void motivosLaSiembraDaCincoYActualizarConservaElTipo() {
        EstadoServicioDao motivos = EstadoServicioDao.getInstance(app);
        // The seed adds five reasons, with index 3 being "ME ABURRI DE ESPERAR". update matches on
        // estadoId, so id 2 is the second row.
        motivos.dummyData();
        assertEquals(5, motivos.getAllEstadoServicio().size());
        assertEquals("ME ABURRI DE ESPERAR", motivos.getAllEstadoServicio().get(3).getNombre());
        ItemCancelarServicio cambio = new ItemCancelarServicio();
        cambio.setEstadoId(2);
        cambio.setNombre("CAMBIE DE PLANES");
        assertEquals(1, motivos.update(cambio));
        assertEquals("CAMBIE DE PLANES", motivos.getAllEstadoServicio().get(1).getNombre());
        // The tipo column is read with raw SQL to confirm the update left it at 1.
        try (Cursor c = NMTaxiUsuarioBaseDato.getInstance(app).getMyWritableDatabase().rawQuery("SELECT tipo FROM EstadoServicio WHERE id = 2", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
        // Unlike the address DAO, a list insert here appends, so 5 + 1 = 6; deleteAll then empties
        // the table.
        motivos.insert(new ArrayList<>(List.of(cambio)));
        assertEquals(6, motivos.getAllEstadoServicio().size());
        motivos.deleteAll();
        assertTrue(motivos.getAllEstadoServicio().isEmpty());
    }

    /**
     * Angle and date are fixed so each stored point can be checked against the same values.
     */
    private static UbicacionTaxi punto(long servicioId, boolean success, double latitud) {
        UbicacionTaxi u = new UbicacionTaxi();
        u.setServicioId(servicioId);
        u.setSuccess(success);
        u.setLatitud(latitud);
        u.setAngulo(90);
        u.setFecha(1700000000000L);
        return u;
    }

    @Test
    public void ubicacionesSeLeenPorServicioYSeAcumulan() {
        UbicacionTaxiDao ubicaciones = UbicacionTaxiDao.getInstance(app);
        // Inserts accumulate (3 rows in all) and reads filter by service id (2 for service 7);
        // success reads back true only for the 4.61 point.
        ubicaciones.insert(new ArrayList<>(List.of(punto(7, true, 4.61), punto(8, true, 4.7))));
        ubicaciones.insert(new ArrayList<>(List.of(punto(7, false, 4.62))));
        List<UbicacionTaxi> trayecto = ubicaciones.getAllUbicacionByServicioId(7);
        assertEquals(2, trayecto.size());
        assertEquals(3, ubicaciones.getAllUbicacion().size());
        for (UbicacionTaxi u : trayecto) {
            assertEquals(u.getLatitud() == 4.61, u.getSuccess());
            assertEquals(90, u.getAngulo());
            assertEquals(1700000000000L, u.getFecha());
        }
    }
}
