/*
 * After login, calling onTokenRefresh directly stores the current Firebase token under
 * "registration_id" in "preferencias" and sends it to the stub server as the first user's
 * codigoGcm. The token is read back from FirebaseInstanceId, so the test compares whatever value
 * the environment returns.
 */
package com.fenvirel.app.taxi340.servicio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseInstanceIDServiceTest {

    @Test
    public void tokenNuevoSeGuardaYSeEnviaAlServidor() throws Exception {
        Application app = Entorno.preparar();
        Entorno.ingresar("laura", "laura123");
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString("registration_id", null));
        assertEquals(token, ServidorTaxi.usuarios.get(0).get("codigoGcm").getAsString());
    }
}
