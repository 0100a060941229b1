package com.fenvirel.app.taxi340.basedato;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.dao.EstadoServicioDao;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.framework.ItemCancelarServicio;
import com.fenvirel.app.taxi340.modelo.HistorialServicio;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NMTaxiUsuarioBaseDatoTest {

    private Application app;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
    }

    private SQLiteDatabase abrir() {
        // Goes through the helper's shared instance, which opens the database and runs any create
        // or upgrade step.
        return NMTaxiUsuarioBaseDato.getInstance(app).getMyWritableDatabase();
    }

    /** A database file as an earlier build left it, with one history row and an old reason. */
    private void crearVersion(int version) {
        // The databases directory may not exist yet on a fresh test app, so it is created before
        // the file is opened.
        app.getDatabasePath(NMTaxiUsuarioBaseDato.DATABASE_NAME).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(NMTaxiUsuarioBaseDato.DATABASE_NAME), null);
        db.execSQL("CREATE TABLE HistorialServicios (id INTEGER PRIMARY KEY AUTOINCREMENT, servicioId INTEGER, vehiculoId INTEGER, "
                + "movil TEXT, placa TEXT, empresaId INTEGER, direccionInicio TEXT, latitud DOUBLE, longitud DOUBLE, valor TEXT, "
                + (version >= 2 ? "calificacion INTEGER DEFAULT 0, " : "") + "fechaSistema TEXT)");
        db.execSQL("CREATE TABLE EstadoServicio (estadoServicioId INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, nombre TEXT, tipo INTEGER)");
        db.execSQL("INSERT INTO HistorialServicios (servicioId, direccionInicio, fechaSistema) VALUES (7, 'Calle 10', '2020-01-01 10:00:00')");
        if (version >= 2) {
            db.execSQL("UPDATE HistorialServicios SET calificacion = 4");
        }
        db.execSQL("INSERT INTO EstadoServicio (id, nombre, tipo) VALUES (9, 'VIEJO', 2)");
        // The version written here is the one the helper compares with its own on open.
        db.setVersion(version);
        db.close();
    }

    private static List<String> columnas(SQLiteDatabase db, String tabla) {
        List<String> columnas = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + tabla + ")", null)) {
            while (c.moveToNext()) {
                // Column index 1 of table_info holds the column name; a table that does not exist
                // gives an empty list.
                columnas.add(c.getString(1));
            }
        }
        return columnas;
    }

    private List<String> motivos() {
        List<String> motivos = new ArrayList<>();
        for (ItemCancelarServicio item : EstadoServicioDao.getInstance(app).getAllEstadoServicio()) {
            motivos.add(item.getEstadoId() + ";" + item.getNombre());
        }
        return motivos;
    }

    /**
     * The five reasons, in order, that both upgrade paths are expected to leave behind.
     */
    private static final List<String> CINCO = List.of("1;CONDUCTOR DEMORA", "2;CAMBIE DE OPINION", "3;YA NO LO NECESITO",
            "4;ME ABURRI DE ESPERAR", "5;OTROS");

    @Test
    public void instalacionNuevaCreaEsquema3SinMotivos() {
        SQLiteDatabase db = abrir();
        // A fresh install is at version 3, with every table present and calificacion in the
        // history table, but no reasons seeded.
        assertEquals(3, db.getVersion());
        for (String tabla : new String[]{"User", "EstadoServicio", "HistorialServicios", "UbicacionTaxi", "Direcciones"}) {
            assertTrue(tabla, columnas(db, tabla).size() > 0);
        }
        assertTrue(columnas(db, "HistorialServicios").contains("calificacion"));
        assertTrue(motivos().isEmpty());
    }

    @Test
    public void desdeVersion1AgregaCalificacionYDejaLosCincoMotivos() {
        crearVersion(1);
        // Upgrading from 1 keeps the history row, gives it calificacion 0, and replaces reason
        // "9;VIEJO" with the five.
        assertEquals(3, abrir().getVersion());
        HistorialServicio viejo = HistorialServicioDao.getInstance(app).getAllHistorialServicio().get(0);
        assertEquals("Calle 10", viejo.getDireccion());
        assertEquals(0, viejo.getCalificacion());
        assertEquals(CINCO, motivos());
    }

    @Test
    public void desdeVersion2ConservaCalificacionYResiembraMotivos() {
        crearVersion(2);
        assertEquals(3, abrir().getVersion());
        // Upgrading from 2 keeps the stored rating of 4 and seeds the five reasons again.
        assertEquals(4, HistorialServicioDao.getInstance(app).getAllHistorialServicio().get(0).getCalificacion());
        assertEquals(CINCO, motivos());
    }

    @Test
    public void unArchivoMasNuevoSeAbreComoEsta() {
        // A file at version 4 is newer than the helper's 3; opening it leaves the row and the old
        // reason as they are.
        crearVersion(4);
        assertEquals(1, HistorialServicioDao.getInstance(app).getAllHistorialServicio().size());
        assertEquals(List.of("9;VIEJO"), motivos());
    }
}
