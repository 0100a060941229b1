/*
 * Shows a full-screen alert for an incoming notification that appears over the lock screen and
 * turns the screen on. It takes the title and message from the "notificacionServicio" extra. On
 * resume it plays the default notification sound and vibrates, and half a second later it passes
 * the bean's internal message to leerTexto. A single wake lock is created once, acquired on each
 * resume and released on pause; the media player is released on destroy. minimizarAlarma opens the
 * map screen in a fresh task when a notification was received, then closes this screen.
 */
package com.fenvirel.app.taxi340.actividades;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.modelo.NotificacionBean;
import com.fenvirel.app.taxi340.utils.Parametro;
import com.fenvirel.app.taxi340.utils.Utils;

public class MensajeActivity extends BaseActionBarActivity {


    private TextView txtTitulo;
    private TextView txtMensaje;
    private NotificacionBean mNotificacionBean;
    private MediaPlayer mMediaPlayer;
    private String mensaje;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensaje);

        Window win = getWindow();
        // Lets the window show over the lock screen and dismiss the keyguard, then wake the screen
        // and keep it on while visible.
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

        txtTitulo = (TextView) findViewById(R.id.txtTitulo);
        txtMensaje = (TextView) findViewById(R.id.txtMensaje);

        if (getIntent() != null) {
            if (getIntent().getExtras() != null) {
                mNotificacionBean = getIntent().getExtras().getParcelable("notificacionServicio");
                if (mNotificacionBean != null) {
                    txtTitulo.setText(mNotificacionBean.getTitulo());
                    txtMensaje.setText(mNotificacionBean.getMensaje());

                    mensaje = mNotificacionBean.getMensajeInterno();
                    // The sound player exists only when a notification bean arrived; without one
                    // there is no sound or vibration.
                    mMediaPlayer = MediaPlayer.create(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting only when not already playing keeps repeated resumes from restarting the sound,
        // and vibration happens only together with the sound.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            mMediaPlayer.start();
            if (vibrador != null) {
                vibrador.vibrate(Parametro.VIBRAR_SHORT);
            }
        }
        // A 500 ms countdown with 250 ms ticks does nothing on its ticks; it only delays the
        // leerTexto call. mensaje is null when no bean arrived.
        CountDownTimer cuentaAtras = new CountDownTimer(500, 250) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                leerTexto(mensaje);
            }
        };
        cuentaAtras.start();
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Se conserva el mismo bloqueo para poder liberarlo en onPause
            if (wakeLock == null) {
                // The screen-bright, wake-up and full flags are combined into one lock, tagged
                // with TAG.
                wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK), TAG);
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Undoes the keep-screen-on flag and the wake lock taken in onResume, so the screen
            // can sleep once this screen is no longer in front.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Stops playback before releasing the player; an IllegalStateException from either
            // call is logged.
            if (mMediaPlayer != null) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        } catch (IllegalStateException e) {
            Utils.log(TAG, e);
        }
        super.onDestroy();
    }

    public void minimizarAlarma(View view) {
        if (mNotificacionBean != null) {
            Intent inte = new Intent(mContext, MapaActivity.class);
            // These flags clear the existing task, so the map screen starts as the only activity
            // in a new task.
            inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(inte);
        }
        // Runs whether or not a notification was present.
        this.finish();
    }
}
