/*
 * Robolectric tests for the account calls of NetworkUtilities against the ServidorTaxi test
 * server. They check that a registered account can log in and that a wrong password or an already
 * taken user name is refused. They also check that each call yields null when the port has no
 * server, when the path prefix in nexturl is wrong or when there is no active network.
 */
package com.fenvirel.app.taxi340.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.modelo.Respuesta;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilitiesCuentaTest {

    private Application app;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
    }

    /**
     * Builds an account with fixed personal data; only the user name and the password vary between
     * calls.
     */
    private static PersonaBean persona(String usuario, String clave) {
        PersonaBean p = new PersonaBean();
        p.setName("Camila");
        p.setFullName("Camila Ríos");
        p.setEmail("camila@example.com");
        p.setNumberPhone1("3001234567");
        p.setUser(usuario);
        p.setPassword(clave);
        return p;
    }

    @Test
    public void registrarUsuarioDaUnaCuentaConLaQueSeIngresa() {
        Respuesta respuesta = NetworkUtilities.registrarUsuario(persona("camila", "camila1"));
        assertTrue(respuesta.getSuccess());
        PersonaBean ingresada = NetworkUtilities.authenticate("camila", "camila1");
        // The server starts with two users, as the next test checks, so the new account gets id 3.
        assertEquals(3, ingresada.getId());
        assertEquals("Camila Ríos", ingresada.getFullName());
        assertEquals("camila", ingresada.getUser());
    }

    @Test
    public void elServidorRehusaClaveErradaYUsuarioRepetido() {
        assertNull(NetworkUtilities.authenticate("laura", "otra"));
        // Laura differs from the existing laura only in case and is still refused as repeated.
        Respuesta repetido = NetworkUtilities.registrarUsuario(persona("Laura", "x"));
        assertFalse(repetido.getSuccess());
        // The refused registration adds no user.
        assertEquals(2, ServidorTaxi.usuarios.size());
    }

    @Test
    public void sinServidorOSinRedDevuelveNull() throws Exception {
        int libre;
        // Port 0 lets the system pick a free port; closing the socket leaves nothing listening
        // there, so connections to it fail.
        try (ServerSocket s = new ServerSocket(0)) {
            libre = s.getLocalPort();
        }
        // NetworkUtilities takes the server port from the default preferences, so every call below
        // targets the empty port.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("puerto", String.valueOf(libre)).commit();
        assertNull(NetworkUtilities.authenticate("laura", "laura123"));
        assertNull(NetworkUtilities.registrarUsuario(persona("camila", "camila1")));
        assertNull(NetworkUtilities.getParametros(1, 1));

        // The port goes back to the server's, taken from the servidor.puerto system property or
        // else ServidorTaxi.PUERTO. The path prefix becomes /otra/, so the server is reached at a
        // path it does not serve.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nexturl", "/otra/")
                .putString("puerto", String.valueOf(Integer.getInteger("servidor.puerto", ServidorTaxi.PUERTO))).commit();
        assertNull(NetworkUtilities.authenticate("laura", "laura123"));

        // The prefix is correct again, so clearing the active network alone must make
        // authentication return null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("nexturl", "/taxi/").commit();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(NetworkUtilities.authenticate("laura", "laura123"));
    }
}
