// Stand-in for the Android Image Cropper library's CropImageActivity: the library is not served here.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the image of the intent's data Uri; "Recortar" keeps its centred square, writes it as a
 * JPEG in the cache folder and returns that file's Uri as the result's data.
 */
public class CropImageActivity extends Activity {

    static final String EXTRA_GUIAS = "guidelines";
    private static final String TAG = "CropImageActivity";

    private Bitmap imagen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
            imagen = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.e(TAG, "No se pudo leer la imagen", e);
        }
        if (imagen == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        CropImageView vista = new CropImageView(this, getIntent().getBooleanExtra(EXTRA_GUIAS, false));
        vista.setImageBitmap(imagen);

        Button recortar = new Button(this);
        recortar.setText("Recortar");
        recortar.setOnClickListener(v -> recortar());
        Button cancelar = new Button(this);
        cancelar.setText("Cancelar");
        cancelar.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        LinearLayout botones = new LinearLayout(this);
        botones.addView(cancelar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        botones.addView(recortar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.addView(vista, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        raiz.addView(botones);
        setContentView(raiz);
    }

    /**
     * Always keeps the largest centred square, so a 400×300 image gives the 300×300 square from x
     * 50, while the library lets the user move and resize the crop window.
     */
    private void recortar() {
        int lado = Math.min(imagen.getWidth(), imagen.getHeight());
        Bitmap cuadro = Bitmap.createBitmap(imagen, (imagen.getWidth() - lado) / 2, (imagen.getHeight() - lado) / 2, lado, lado);
        File archivo = new File(getCacheDir(), "recorte_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(archivo)) {
            cuadro.compress(Bitmap.CompressFormat.JPEG, 90, out);
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(archivo)));
        } catch (Exception e) {
            Log.e(TAG, "No se pudo guardar el recorte", e);
            // A failed save returns RESULT_CANCELED with no error attached, whereas the library
            // reports failures with its own error result code.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
