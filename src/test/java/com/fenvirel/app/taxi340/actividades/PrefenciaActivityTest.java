/*
 * Robolectric test of the settings screen. It checks each read-only summary against the platform
 * values and the signed-in user. It then shows that the server fields stay disabled until the
 * right key is typed, and that a port change redirects NetworkUtilities' login URL. escribir
 * drives an EditTextPreference the way a user would: click, type into its dialog, confirm.
 */
package com.fenvirel.app.taxi340.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.preference.EditTextPreference;
import android.provider.Settings;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrefenciaActivityTest {

    private Application app;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
    }

    private static void escribir(PrefenciaActivity ajustes, EditTextPreference campo, String valor) {
        // A disabled preference ignores the click and opens no dialog, so the helper then changes
        // nothing; the test relies on this to show the locked port cannot be edited.
        campo.performClick(ajustes.getPreferenceScreen());
        if (campo.getDialog() != null) {
            campo.getEditText().setText(valor);
            ((AlertDialog) campo.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Running the main looper lets work posted by the confirm click finish before the
            // caller checks the result.
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void muestraDatosYElServidorSeAbreSoloConLaClave() throws Exception {
        Entorno.ingresar("laura", "laura123");
        PrefenciaActivity ajustes = Robolectric.buildActivity(PrefenciaActivity.class).setup().get();
        PackageInfo paquete = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        assertEquals("laura", ajustes.findPreference("usuario").getSummary());
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID),
                ajustes.findPreference("deviceId").getSummary());
        assertEquals(String.valueOf(paquete.versionCode), ajustes.findPreference("versionCode").getSummary());
        assertEquals(paquete.versionName, ajustes.findPreference("versionName").getSummary());
        assertEquals(String.valueOf(PersonaBean.empresaId), ajustes.findPreference("idEmpresa").getSummary());
        // Robolectric's default screen density is mdpi, hence the expected summary.
        assertEquals("MDPI", ajustes.findPreference("dpiPantalla").getSummary());

        EditTextPreference clave = (EditTextPreference) ajustes.findPreference("contrasena");
        EditTextPreference puerto = (EditTextPreference) ajustes.findPreference("puerto");
        EditTextPreference ip = (EditTextPreference) ajustes.findPreference("ip");
        assertFalse(puerto.isEnabled() || ip.isEnabled() || ajustes.findPreference("nexturl").isEnabled());
        // The stub server's port can be overridden with the system property servidor.puerto;
        // otherwise ServidorTaxi.PUERTO is used.
        String nuestro = String.valueOf(Integer.getInteger("servidor.puerto", ServidorTaxi.PUERTO));
        escribir(ajustes, puerto, "1");
        assertEquals(nuestro, puerto.getText());
        // A wrong key ("otra") must leave the port disabled, while "novus" enables the port, ip
        // and nexturl together.
        escribir(ajustes, clave, "otra");
        assertFalse(puerto.isEnabled());
        escribir(ajustes, clave, "novus");
        assertTrue(puerto.isEnabled() && ip.isEnabled() && ajustes.findPreference("nexturl").isEnabled());

        int libre;
        // The OS picks a free port, and the socket is closed right away, so nothing listens there
        // when login is tried.
        try (ServerSocket s = new ServerSocket(0)) {
            libre = s.getLocalPort();
        }
        escribir(ajustes, puerto, String.valueOf(libre));
        assertEquals(String.valueOf(libre), puerto.getSummary());
        assertNull(NetworkUtilities.authenticate("laura", "laura123"));
        assertEquals("http://127.0.0.1:" + libre + "/taxi/user/loginCliente", NetworkUtilities.URL_LOGIN);
        // Restoring the stub's port makes login succeed again.
        escribir(ajustes, puerto, nuestro);
        assertNotNull(NetworkUtilities.authenticate("laura", "laura123"));

        // An empty ip entry is expected to fall back to 127.0.0.1.
        escribir(ajustes, ip, "");
        assertEquals("127.0.0.1", ip.getText());
    }
}
