/*
 * Robolectric test that opens the message screen with a type-24 notification in its launch intent,
 * then checks the title, the body, the vibration and the spoken text, and finally that dismissing
 * the alert returns to the map. Each test runs after Entorno.preparar and Entorno.ingresar with
 * laura's credentials.
 */
package com.fenvirel.app.taxi340.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.modelo.NotificacionBean;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MensajeActivityTest {

    /**
     * Application from Entorno.preparar, used here only to reach the vibrator service.
     */
    private Application app;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        Entorno.ingresar("laura", "laura123");
    }

    @Test
    public void alertaConSonidoVozYVueltaAlMapa() {
        NotificacionBean b = new NotificacionBean();
        b.setTipo(24);
        b.setTitulo("Servicio cancelado");
        b.setMensaje("El conductor canceló el servicio");
        b.setMensajeInterno("Su servicio fue cancelado");
        // The bean is passed under the extra key "notificacionServicio"; setup runs create, start
        // and resume, so the views are filled before the checks.
        MensajeActivity a = Robolectric.buildActivity(MensajeActivity.class,
                new Intent().putExtra("notificacionServicio", b)).setup().get();
        assertEquals("Servicio cancelado", ((TextView) a.findViewById(R.id.txtTitulo)).getText().toString());
        assertEquals("El conductor canceló el servicio", ((TextView) a.findViewById(R.id.txtMensaje)).getText().toString());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The speech engine instance is taken before the looper runs, and its shadow is queried
        // afterwards.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Advancing the main looper 600 ms lets delayed speech run; the spoken text is the
        // internal message, not the one on screen.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals("Su servicio fue cancelado", shadowOf(tts).getLastSpokenText());

        // Dismissing must both finish this screen and start the map.
        a.minimizarAlarma(null);
        assertTrue(a.isFinishing());
        Intent mapa = shadowOf(a).getNextStartedActivity();
        assertEquals(MapaActivity.class.getName(), mapa.getComponent().getClassName());
        // Masking isolates CLEAR_TASK, because the intent may carry other flags as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, mapa.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
