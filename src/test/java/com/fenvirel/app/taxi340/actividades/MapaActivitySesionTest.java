/*
 * Robolectric tests for the map screen's session handling. One test opens the drawer's logout item
 * with MqttService marked as running. After the confirmation dialog is accepted, it expects the
 * account removed, the service stopped, and the login screen started as a new task with an extra
 * asking to sign out of Google. The other test stores a required app version one above the
 * installed one and expects a non-cancelable "Nueva versión" dialog whose negative button finishes
 * the activity.
 */
package com.fenvirel.app.taxi340.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.cuenta.LoginActivity;
import com.fenvirel.app.taxi340.servicio.MqttService;
import com.fenvirel.app.taxi340.sync.SyncConstants;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapaActivitySesionTest {

    private Application app;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        Entorno.ingresar("laura", "laura123");
    }

    /**
     * Registers a single running-service entry for MqttService with the shadow ActivityManager, so
     * code that lists running services sees it. It must be called before the activity is built.
     */
    private void mqttCorriendo() {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, MqttService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    @Test
    public void cerrarSesionQuitaLaCuentaDetieneMqttYAbreElLogin() throws Exception {
        mqttCorriendo();
        MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class).setup().get();
        ((NavigationView) mapa.findViewById(R.id.navviewLeft)).getMenu().performIdentifierAction(R.id.action_cerra_session, 0);
        // The logout item does not act at once; it only shows this confirmation dialog.
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialogo_cerrar_sesion), shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the button click before the effects are checked.
        ShadowLooper.idleMainLooper();

        assertEquals(0, AccountManager.get(app).getAccountsByType(SyncConstants.ACCOUNT_TYPE).length);
        // The next stopped service recorded on the application must be MqttService.
        assertEquals(MqttService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent login = shadowOf(mapa).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK must be set so the login screen starts on an empty task.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(login.getBooleanExtra("cerrarSesionGoogle", false));
    }

    @Test
    public void versionVencidaBloqueaConNuevaVersionYAhoraNoCierra() throws Exception {
        // Stores the installed versionCode plus 1 under updateAppUser; for example, version 12
        // stores 13. commit writes synchronously, so the value is in place before the activity
        // reads it.
        app.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putInt("updateAppUser",
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode + 1).commit();
        MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class).setup().get();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nueva versión", shadowOf(dialogo).getTitle().toString());
        // The dialog cannot be dismissed with back or an outside touch, so one of its buttons must
        // be chosen.
        assertFalse(shadowOf(dialogo).isCancelable());
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Choosing the negative button closes the whole map screen.
        assertTrue(mapa.isFinishing());
    }
}
