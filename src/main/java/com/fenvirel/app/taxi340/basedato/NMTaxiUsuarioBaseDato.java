/*
 * Opens the app's SQLite database through a single helper instance, creating five tables from the
 * column names in NMTaxiUsuarioContract. Version 3 is the current schema: onCreate builds it
 * directly, while onUpgrade applies only the steps an older file lacks. getMyWritableDatabase
 * keeps one writable handle in a static field and reopens it when it is null or closed. close
 * releases both the helper and that cached handle.
 */
package com.fenvirel.app.taxi340.basedato;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioContract.DireccionColunm;
import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioContract.EstadoServicioColumn;
import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioContract.HistorialServicioColunm;
import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioContract.UbicacionTaxiColunm;
import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioContract.UserBeanColumn;
import com.fenvirel.app.taxi340.utils.Utils;

public class NMTaxiUsuarioBaseDato extends SQLiteOpenHelper{

    private static final String TAG = NMTaxiUsuarioBaseDato.class.getSimpleName();

    /**
     * Static, so every caller shares one handle; close sets it to null so the next
     * getMyWritableDatabase reopens it.
     */
    private static SQLiteDatabase myWritableDb;

    public interface Tables {
        String USER_BEAN = "User";
        String ESTADO_SERVICIO ="EstadoServicio";
        String HISTORIAL_SERVICIO = "HistorialServicios";
        String UBICACION_TAXISTA = "UbicacionTaxi";
        String DIRECCIONES = "Direcciones";
    }

    /**
     * Raising this triggers onUpgrade on existing files; each "oldVersion < n" step there matches
     * one increase.
     */
    private static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "NMTaxiUsuario.db";

    private static NMTaxiUsuarioBaseDato mInstance = null;

    /**
     * The first context given creates the instance; later calls return that same instance whatever
     * context they pass.
     */
    public static NMTaxiUsuarioBaseDato getInstance(Context ctx){
        if (mInstance == null){
            mInstance = new NMTaxiUsuarioBaseDato(ctx);
        }
        return mInstance;
    }

    private NMTaxiUsuarioBaseDato(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when no database file exists, and already includes the calificacion column, so
     * neither upgrade step is needed on a fresh install; EstadoServicio is created empty here.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        // _id is the local autoincrement key, while USER_ID ("id") holds a separate required user
        // id.
        db.execSQL("CREATE TABLE " + Tables.USER_BEAN + " ("
                + UserBeanColumn.ID  + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + UserBeanColumn.USER_ID + " INTEGER NOT NULL, "
                + UserBeanColumn.NAME + " TEXT, "
                + UserBeanColumn.LASTNAME + " TEXT, "
                + UserBeanColumn.FULLNAME + " TEXT, "
                + UserBeanColumn.NUMBERPHONE1 + " TEXT, "
                + UserBeanColumn.NUMBERPHONE2 + " TEXT, "
                + UserBeanColumn.USER + " TEXT, "
                + UserBeanColumn.PASSWORD + " TEXT, "
                + UserBeanColumn.EMAIL + " TEXT, "
                + UserBeanColumn.REGISTRED + " TEXT, "
                + UserBeanColumn.ESTADO + " TEXT, "
                + UserBeanColumn.IP + " TEXT, "
                + UserBeanColumn.SOFTWARE + " TEXT, "
                + UserBeanColumn.IMAGEN_PERFIL + " TEXT, "
                + UserBeanColumn.EMPRESA_ID + " INTEGER, "
                + UserBeanColumn.MOVIL + " TEXT, "
                + UserBeanColumn.DISPOSITIVO_ID + " INTEGER, "
                + UserBeanColumn.FECHA_SISTEMA + " TEXT, "
                + UserBeanColumn.ELIMINADO + " INTEGER DEFAULT 0)");

        db.execSQL("CREATE TABLE "+ Tables.ESTADO_SERVICIO+" ("
                        + EstadoServicioColumn.ESTADO_ID_LOCAL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + EstadoServicioColumn.ESTADO_ID + " INTEGER, "
                        + EstadoServicioColumn.NOMBRE + " TEXT, "
                        + EstadoServicioColumn.TIPO + " INTEGER)"
        );

        // HISTORIA_SERVICIO_ID resolves to "id" and is the autoincrement key; the inherited "_id"
        // is not a column of this table.
        db.execSQL("CREATE TABLE "+ Tables.HISTORIAL_SERVICIO+" ("
                        + HistorialServicioColunm.HISTORIA_SERVICIO_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + HistorialServicioColunm.SERVICIO_ID + " INTEGER, "
                        + HistorialServicioColunm.VEHICULO_ID + " INTEGER, "
                        + HistorialServicioColunm.MOVIL + " TEXT, "
                        + HistorialServicioColunm.PLACA + " TEXT, "
                        + HistorialServicioColunm.EMPRESA_ID + " INTEGER, "
                        + HistorialServicioColunm.DIRECCION_INICIO + " TEXT, "
                        + HistorialServicioColunm.LATITUD + " DOUBLE, "
                        + HistorialServicioColunm.LONGITUD + " DOUBLE, "
                        + HistorialServicioColunm.VALOR + " TEXT, "
                        + HistorialServicioColunm.CALIFICACION + " INTEGER DEFAULT 0, "
                        + HistorialServicioColunm.FECHA_SISTEMA + " TEXT)"
        );

        db.execSQL("CREATE TABLE "+ Tables.DIRECCIONES+" ("
                        + DireccionColunm.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + DireccionColunm.DIRECCION_ID + " INTEGER, "
                        + DireccionColunm.DIRECCION + " TEXT,"
                        + DireccionColunm.DESCRIPCION + " TEXT,"
                        + DireccionColunm.LATITUD + " DOUBLE, "
                        + DireccionColunm.LONGITUD + " DOUBLE,"
                        + DireccionColunm.FECHA_SISTEMA + " TEXT,"
                        + DireccionColunm.ESTADO + " TEXT)"
        );

        // INTEGER PRIMARY KEY without AUTOINCREMENT, so a supplied ubicacionTaxiId is kept and a
        // missing one gets the next rowid.
        db.execSQL("CREATE TABLE "+ Tables.UBICACION_TAXISTA+" ("
                        + UbicacionTaxiColunm.UBICACION_TAXI_ID + " INTEGER PRIMARY KEY, "
                        + UbicacionTaxiColunm.MOVIL_ID + " INTEGER,"
                        + UbicacionTaxiColunm.FECHA + " INTEGER,"
                        + UbicacionTaxiColunm.LATITUD + " DOUBLE, "
                        + UbicacionTaxiColunm.LONGITUD + " DOUBLE, "
                        + UbicacionTaxiColunm.SUCCESS + " INTEGER, "
                        + UbicacionTaxiColunm.ANGULO + " INTEGER, "
                        + UbicacionTaxiColunm.SERVICIO_ID + " INTEGER)"
        );

    }

    /**
     * Steps are cumulative: a file at version 1 gets the new column and then the reloaded states,
     * while one at version 2 gets only the states.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2){
            db.execSQL("ALTER TABLE "+Tables.HISTORIAL_SERVICIO+" ADD COLUMN "+HistorialServicioColunm.CALIFICACION+" INTEGER DEFAULT 0");
        }
        if (oldVersion < 3){
            try{
                // Deletes every existing row so the five fixed states below replace whatever was
                // stored.
                db.delete(Tables.ESTADO_SERVICIO,null,null);

                String dataState[] = new String[]{
                        "1;CONDUCTOR DEMORA;1",
                        "2;CAMBIE DE OPINION;1",
                        "3;YA NO LO NECESITO;1",
                        "4;ME ABURRI DE ESPERAR;1",
                        "5;OTROS;1"
                };

                String [] columnData;
                ContentValues values = new  ContentValues();

                for (int i =0; i < dataState.length;i++) {
                    // Each entry splits into id, name and type; "2;CAMBIE DE OPINION;1" gives id
                    // "2", nombre "CAMBIE DE OPINION" and tipo "1", and the INTEGER columns
                    // convert the numeric strings.
                    columnData = dataState[i].split(";");
                    // One ContentValues is reused, so it is cleared before each row to avoid
                    // carrying over values.
                    values.clear();
                    values.put(EstadoServicioColumn.ESTADO_ID, columnData[0]);
                    values.put(EstadoServicioColumn.NOMBRE, columnData[1]);
                    values.put(EstadoServicioColumn.TIPO, columnData[2]);
                    db.insert(Tables.ESTADO_SERVICIO, null, values);
                }
            }catch (Exception e){
                // A failure is logged and the upgrade still completes, leaving the version at 3.
                Utils.log(TAG,e);
            }
        }
    }

    /**
     * Overriding with an empty body stops SQLiteOpenHelper from throwing on a downgrade; the
     * schema stays as it is.
     */
    @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Opens through mInstance, so getInstance must have run first. If opening fails the error is
     * logged and the previous value is returned, which is null if no handle was ever opened.
     */
    public SQLiteDatabase getMyWritableDatabase() {
        if ((myWritableDb == null) || (!myWritableDb.isOpen())) {
            try {
                myWritableDb = mInstance.getWritableDatabase();
            } catch (Exception e) {
                Utils.log(TAG, e);
            }
        }
        return myWritableDb;
    }

    /**
     * Closing the helper and then the cached handle, and clearing the field, makes the next
     * getMyWritableDatabase open a fresh connection.
     */
    @Override public synchronized void close() {
        super.close();
        if (myWritableDb != null) {
            myWritableDb.close();
            myWritableDb = null;
        }
    }
}
