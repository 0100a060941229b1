// The start command (README): launches the manifest's LAUNCHER activity in Robolectric, the app's host here,
// with the server replacement and the broker on 127.0.0.1; it plays the host's part only, prints each screen
// it reaches with its visible texts and saves a PNG of it under target/.
package com.fenvirel.app.taxi340.inicio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvirel.app.taxi340.stubs.BrokerMqtt;
import com.fenvirel.app.taxi340.stubs.ServiciosGoogle;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs as one Robolectric test whose order matters: the server, broker and Google-services
 * replacements start, and the host is prepared and given permissions, before the launcher activity
 * is built. After the main looper idles five seconds, any activity the splash started is built
 * too. The field pantalla numbers the PNGs, and a text view with empty text prints its hint.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp {

    private int pantalla;

    @Test
    public void iniciar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServidorTaxi.start();
        BrokerMqtt.start();
        ServiciosGoogle.install();
        Anfitrion.preparar(app);
        Anfitrion.concederPermisos(app);

        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(lanzador.getComponent().getClassName())
                .asSubclass(Activity.class), lanzador).setup().get();
        mostrar(splash);

        // the splash waits 4 s, then checks permissions, GPS and the account
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // with no account yet, AccountManager shows the screen the app's authenticator answers with
        Intent siguiente = shadowOf(splash).getNextStartedActivity();
        if (siguiente != null) {
            Activity otra = Robolectric.buildActivity(Class.forName(siguiente.getComponent().getClassName())
                    .asSubclass(Activity.class), siguiente).setup().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            mostrar(otra);
        }
    }

    private void mostrar(Activity activity) throws Exception {
        View raiz = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        textos(raiz);
        Bitmap imagen = Bitmap.createBitmap(Math.max(1, raiz.getWidth()), Math.max(1, raiz.getHeight()),
                Bitmap.Config.ARGB_8888);
        imagen.eraseColor(Color.WHITE);
        raiz.draw(new Canvas(imagen));
        File archivo = new File("target", "pantalla-" + (++pantalla) + "-" + activity.getClass().getSimpleName() + ".png");
        archivo.getParentFile().mkdirs();
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("(" + archivo.getPath() + ")");
    }

    private static void textos(View vista) {
        if (!vista.isShown()) {
            return;
        }
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            CharSequence t = texto.getText().length() > 0 ? texto.getText() : texto.getHint();
            if (t != null && t.length() > 0) {
                System.out.println("  " + t);
            }
        }
        if (vista instanceof ViewGroup) {
            ViewGroup grupo = (ViewGroup) vista;
            for (int i = 0; i < grupo.getChildCount(); i++) {
                textos(grupo.getChildAt(i));
            }
        }
    }
}
