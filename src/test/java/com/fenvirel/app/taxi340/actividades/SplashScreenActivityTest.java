/*
 * Robolectric tests for the splash screen, which is expected to open the map once its checks pass.
 * The tests cover leaving the screen early, seeding the cancel reasons only once, missing
 * permissions, disabled GPS, and storing the server's parameter counters. lanzar builds the
 * activity and runs four seconds of virtual main-looper time. abreElMapa then waits for the screen
 * to finish and checks that the next activity it started is the map.
 */
package com.fenvirel.app.taxi340.actividades;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.widget.TextView;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.EstadoServicioDao;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

    private Application app;
    /**
     * Shared preferences named "preferencias", where the tests read the DbExiste flag and the
     * update counters.
     */
    private SharedPreferences prefs;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        prefs = app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
    }

    private SplashScreenActivity lanzar() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Four seconds of virtual time lets delayed steps scheduled at setup run before the test
        // continues.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return splash;
    }

    private static void abreElMapa(Activity splash) throws Exception {
        // Entorno.esperar is expected to return true once the splash is finishing.
        assertTrue(Entorno.esperar(splash::isFinishing));
        Intent siguiente = shadowOf(splash).getNextStartedActivity();
        assertEquals(MapaActivity.class.getName(), siguiente.getComponent().getClassName());
    }

    @Test
    public void conCuentaSiembraMotivosUnaVezYAbreElMapa() throws Exception {
        Entorno.ingresar("laura", "laura123");
        ActivityController<SplashScreenActivity> salida = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The screen is destroyed before its delay runs out; after idling it must start nothing
        // and leave DbExiste at 0.
        salida.pause().stop().destroy();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Thirty rounds of idling and 10 ms sleeps give background work time to post back to the
        // main looper.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNull(shadowOf(salida.get()).getNextStartedActivity());
        assertEquals(0, prefs.getInt("DbExiste", 0));
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // Two full launches must leave DbExiste at 1 and exactly five reasons, not ten, so seeding
        // happens only once.
        for (int vez = 0; vez < 2; vez++) {
            SplashScreenActivity splash = lanzar();
            assertEquals("Versión " + version, ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
            abreElMapa(splash);
        }
        assertEquals(1, prefs.getInt("DbExiste", 0));
        assertEquals(5, EstadoServicioDao.getInstance(app).getAllEstadoServicio().size());
    }

    @Test
    public void pidePermisosFaltantesYSinEllosMuestraAccesoDenegado() throws Exception {
        Entorno.ingresar("laura", "laura123");
        // Both permissions are denied, so the splash is expected to ask for exactly this array.
        String[] faltan = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE};
        shadowOf(app).denyPermissions(faltan);

        SplashScreenActivity splash = lanzar();
        ShadowActivity.PermissionsRequest pedido = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(faltan, pedido.requestedPermissions);
        // One grant and one denial is still a denial and must show the "Acceso denegado" dialog,
        // whose negative button finishes the screen.
        splash.onRequestPermissionsResult(pedido.requestCode, faltan,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Acceso denegado", shadowOf(dialogo).getTitle().toString());
        dialogo.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());

        SplashScreenActivity otra = lanzar();
        // On a second launch both permissions are granted before the result arrives, and the map
        // must open.
        shadowOf(app).grantPermissions(faltan);
        otra.onRequestPermissionsResult(pedido.requestCode, faltan,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        abreElMapa(otra);
    }

    @Test
    public void sinGpsOfreceAjustesYAlVolverConGpsSigue() throws Exception {
        Entorno.ingresar("laura", "laura123");
        LocationManager ubicacion = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off so that the splash shows the no_gps dialog, whose positive button
        // opens the location settings.
        shadowOf(ubicacion).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        SplashScreenActivity splash = lanzar();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_gps), shadowOf(dialogo).getMessage().toString());
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent ajustes = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.getAction());

        shadowOf(ubicacion).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Even with RESULT_CANCELED, the splash must go on to the map once GPS is enabled again.
        shadowOf(splash).receiveResult(ajustes, Activity.RESULT_CANCELED, null);
        abreElMapa(splash);
    }

    @Test
    public void guardaParametrosSoloSiElContadorDelServidorEsMayor() throws Exception {
        // Round one: local 3 and 7, server 3 and 9. Nothing changes, not even updateAppUser, even
        // though 9 > 7. Round two: update becomes 5 > 3, and both counters are stored (5 and 9).
        prefs.edit().putInt("update", 3).putInt("updateAppUser", 7).commit();
        ServidorTaxi.update = 3;
        ServidorTaxi.updateAppUser = 9;
        lanzarYEsperarParametros();
        assertEquals(3, prefs.getInt("update", 0));
        assertEquals(7, prefs.getInt("updateAppUser", 0));

        ServidorTaxi.update = 5;
        lanzarYEsperarParametros();
        assertEquals(5, prefs.getInt("update", 0));
        assertEquals(9, prefs.getInt("updateAppUser", 0));
    }

    private void lanzarYEsperarParametros() throws Exception {
        lanzar();
        CountDownLatch hecho = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this marker runs, any task
        // the splash queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(hecho::countDown);
        assertTrue(hecho.await(10, TimeUnit.SECONDS));
    }
}
