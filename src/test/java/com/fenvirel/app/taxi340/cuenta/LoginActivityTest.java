/*
 * Robolectric tests for the login screen, checked against the stub server, the AccountManager, the
 * user DAO and the "preferencias" shared preferences. The first test starts the splash screen with
 * no account and follows its intent into LoginActivity. It then logs in and checks that the map
 * opens and the user, account, token and flag are stored. The second test checks the field errors
 * for blank input and for a rejected password, and that nothing is stored. Each test starts from a
 * fresh Entorno.preparar().
 */
package com.fenvirel.app.taxi340.cuenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.actividades.MapaActivity;
import com.fenvirel.app.taxi340.actividades.SplashScreenActivity;
import com.fenvirel.app.taxi340.dao.UserBeanDao;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.fenvirel.app.taxi340.sync.SyncConstants;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private AccountManager cuentas;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        cuentas = AccountManager.get(app);
    }

    /**
     * Both fields are filled before the click, so the button's handler reads this test's values.
     */
    private static void ingresar(LoginActivity login, String usuario, String clave) {
        ((EditText) login.findViewById(R.id.txtUsuario)).setText(usuario);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(clave);
        login.findViewById(R.id.btnIngresar).performClick();
    }

    @Test
    public void sinCuentaLaSplashPideIngresarYSigueAlMapa() throws Exception {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Runs main-looper tasks posted up to four seconds ahead, since the splash only starts its
        // next screen after that time has passed on the looper.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Intent pantalla = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), pantalla.getComponent().getClassName());

        app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putString("registration_id", "token-1").commit();
        // LoginActivity is built from the splash's own intent, so it gets the same extras it would
        // get in the app.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, pantalla).setup().get();
        ingresar(login, "laura", "laura123");
        // The login result arrives asynchronously, so the test polls until the splash that
        // launched the login is finishing.
        assertTrue(Entorno.esperar(splash::isFinishing));
        assertEquals("token-1", ServidorTaxi.usuarios.get(0).get("codigoGcm").getAsString());

        assertTrue(login.isFinishing());
        assertEquals(MapaActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        PersonaBean usuario = UserBeanDao.getInstance(app).getUserBean();
        assertEquals(1, usuario.getId());
        assertEquals("laura", usuario.getUser());
        Account[] lista = cuentas.getAccountsByType(SyncConstants.ACCOUNT_TYPE);
        assertEquals(1, lista.length);
        // The auth token stored on the single account is the user id as text: id 1 gives "1".
        assertEquals("1", cuentas.peekAuthToken(lista[0], SyncConstants.AUTHTOKEN_TYPE));
        assertEquals(1, app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getInt("DbExiste", 0));
    }

    @Test
    public void camposVaciosOClaveErradaDejanErrorYNingunaCuenta() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText usuario = (EditText) login.findViewById(R.id.txtUsuario);
        EditText clave = (EditText) login.findViewById(R.id.txtPassword);

        // A single space counts as empty and puts campo_requerido on the user field, not on the
        // password.
        ingresar(login, " ", "laura123");
        assertEquals(app.getString(R.string.campo_requerido), String.valueOf(usuario.getError()));
        ingresar(login, "laura", "");
        assertEquals(app.getString(R.string.campo_requerido), String.valueOf(clave.getError()));

        // The wrong password reaches the server, and its rejection sets login_error on the
        // password field later, so the test waits for it. No account or user row may be left
        // afterwards.
        ingresar(login, "laura", "otra");
        assertTrue(Entorno.esperar(() -> clave.getError() != null
                && clave.getError().toString().equals(app.getString(R.string.login_error))));
        assertTrue(!login.isFinishing());
        assertEquals(0, cuentas.getAccountsByType(SyncConstants.ACCOUNT_TYPE).length);
        assertNull(UserBeanDao.getInstance(app).getUserBean());
    }
}
