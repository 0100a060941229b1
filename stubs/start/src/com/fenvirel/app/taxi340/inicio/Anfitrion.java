// Stand-in for the host's part that Robolectric leaves out (Android binding Paho's service, install-time
// permissions; AccountManager's part is ShadowCuentas); used by the start command and the tests.
package com.fenvirel.app.taxi340.inicio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public final class Anfitrion {

    /** The broker on this machine (Debian's mosquitto); the app reads it from the "mqtt" setting. */
    public static final String BROKER = "tcp://127.0.0.1:1883";

    /** The runtime permissions the app asks for, granted as an install with all permissions would. */
    public static final String[] PERMISOS = {Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE};

    private Anfitrion() {
    }

    /**
     * Points the app at this machine's broker and lets MqttAndroidClient bind Paho's service, as Android would;
     * gives the device its default notification sound (1 s), which MediaPlayer plays.
     */
    public static void preparar(Application app) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mqtt", BROKER).commit();
        org.eclipse.paho.android.service.MqttService paho =
                Robolectric.buildService(org.eclipse.paho.android.service.MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, org.eclipse.paho.android.service.MqttService.class), paho.onBind(new Intent()));
    }

    public static void concederPermisos(Application app) {
        shadowOf(app).grantPermissions(PERMISOS);
    }
}
