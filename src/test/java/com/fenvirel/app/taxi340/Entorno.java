package com.fenvirel.app.taxi340;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.fenvirel.app.taxi340.basedato.NMTaxiUsuarioBaseDato;
import com.fenvirel.app.taxi340.dao.DireccionDao;
import com.fenvirel.app.taxi340.dao.EstadoServicioDao;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.dao.UbicacionTaxiDao;
import com.fenvirel.app.taxi340.dao.UserBeanDao;
import com.fenvirel.app.taxi340.inicio.Anfitrion;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.stubs.ServiciosGoogle;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.sync.SyncConstants;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The tests' environment. Robolectric gives each test a new application and file system, while the app's
 * singletons are static: they are dropped here, and the server replacement, the web services and the host's
 * part are set up. The server's port is 8089 unless -Dservidor.puerto says otherwise.
 */
public final class Entorno {

    private Entorno() {
    }

    public static Application preparar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> clase : new Class<?>[]{NMTaxiUsuarioBaseDato.class, DireccionDao.class, EstadoServicioDao.class,
                HistorialServicioDao.class, UbicacionTaxiDao.class, UserBeanDao.class}) {
            for (Field campo : clase.getDeclaredFields()) {
                int m = campo.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !campo.getType().isPrimitive()) {
                    campo.setAccessible(true);
                    campo.set(null, null);
                }
            }
        }
        Field pref = NetworkUtilities.class.getDeclaredField("pref");
        pref.setAccessible(true);
        pref.set(null, PreferenceManager.getDefaultSharedPreferences(app));
        int puerto = Integer.getInteger("servidor.puerto", ServidorTaxi.PUERTO);
        if (puerto != ServidorTaxi.PUERTO) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("puerto", String.valueOf(puerto)).commit();
        }
        ServidorTaxi.start(puerto);
        ServidorTaxi.reset();
        ServiciosGoogle.install();
        Anfitrion.preparar(app);
        Anfitrion.concederPermisos(app);
        return app;
    }

    /**
     * Runs the main looper's due work until the condition holds, for at most 10 s of real time: AsyncTasks and
     * the server replacement work on real threads. The app's clock does not move.
     */
    public static boolean esperar(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10_000;
        do {
            ShadowLooper.idleMainLooper();
            if (condicion.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < fin);
        return false;
    }

    /** Signs a user of the server replacement in as LoginActivity leaves it: the User row and the account with its token. */
    public static PersonaBean ingresar(String usuario, String clave) {
        Application app = RuntimeEnvironment.getApplication();
        PersonaBean persona = NetworkUtilities.authenticate(usuario, clave);
        UserBeanDao.getInstance(app).insert(persona);
        app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putString("usuario", usuario).commit();
        Account cuenta = new Account(usuario, SyncConstants.ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(app);
        accountManager.addAccountExplicitly(cuenta, clave, null);
        accountManager.setAuthToken(cuenta, SyncConstants.AUTHTOKEN_TYPE, String.valueOf(persona.getId()));
        return persona;
    }
}
