/*
 * Robolectric tests for the profile editor. The first test opens it from the map drawer header,
 * changes the fields and the photo through the gallery pick and crop screens, and saves; it then
 * checks the stub server record, the local user store, the stored image file and the drawer header
 * after returning. The other tests check field validation and the password change. Activities
 * built separately do not pass results to each other, so responder copies a result from one shadow
 * to the other by hand.
 */
package com.fenvirel.app.taxi340.actividades;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.UserBeanDao;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MiPerfilActivityTest {

    private Application app;
    /**
     * Activity under test; each test must assign it before calling campo, escribir or guardar,
     * which all read views from it.
     */
    private MiPerfilActivity perfil;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        Entorno.ingresar("laura", "laura123");
    }

    private EditText campo(int id) {
        return (EditText) perfil.findViewById(id);
    }

    private void escribir(String nombre, String celular1, String celular2, String email) {
        campo(R.id.txtNombre).setText(nombre);
        campo(R.id.txtCelular1).setText(celular1);
        campo(R.id.txtCelular2).setText(celular2);
        campo(R.id.txtEmail).setText(email);
    }

    private void guardar() {
        // Clearing toasts first means a toast from an earlier save cannot satisfy a later avisa
        // check.
        ShadowToast.reset();
        shadowOf(perfil).clickMenuItem(R.id.action_save);
    }

    private boolean avisa(String mensaje) {
        // Gives false when no toast has been shown, because equals on null is false.
        return mensaje.equals(ShadowToast.getTextOfLatestToast());
    }

    private static String laura(String campo) {
        // Entry 0 of the stub's user list is read as laura's record; a field missing from the JSON
        // yields null instead of throwing.
        JsonObject json = ServidorTaxi.usuarios.get(0);
        return json.has(campo) ? json.get(campo).getAsString() : null;
    }

    private static void responder(Activity origen, IntentForResult pedido, Activity destino) {
        // Delivers the destination's result code and intent to the origin as the reply to the
        // original request, which is matched by its intent.
        shadowOf(origen).receiveResult(pedido.intent, shadowOf(destino).getResultCode(), shadowOf(destino).getResultIntent());
    }

    private Uri fotoDeGaleria() throws Exception {
        // The 40x30 size matters: after the crop step the saved photo is expected to be 30 pixels
        // wide, unlike the 40-pixel source.
        Bitmap imagen = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        imagen.eraseColor(Color.RED);
        File archivo = new File(app.getCacheDir(), "galeria.png");
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        // A file Uri in the cache directory stands in for the data of a gallery pick.
        return Uri.fromFile(archivo);
    }

    @Test
    public void desdeElCajonSeEditaElPerfilConFotoYVuelveElResultado() throws Exception {
        // Starting from the map means the profile is opened for a result, and the drawer header
        // can be checked once it returns.
        MapaActivity mapa = Robolectric.buildActivity(MapaActivity.class).setup().get();
        View cabecera = ((NavigationView) mapa.findViewById(R.id.navviewLeft)).getHeaderView(0);
        cabecera.findViewById(R.id.profile_image).performClick();
        IntentForResult pedido = shadowOf(mapa).getNextStartedActivityForResult();
        // The profile is built from the same intent the map asked to start.
        perfil = Robolectric.buildActivity(MiPerfilActivity.class, pedido.intent).setup().get();
        assertEquals("Laura", campo(R.id.txtNombre).getText().toString());
        assertEquals("3104567890", campo(R.id.txtCelular1).getText().toString());
        escribir("Laurita", "3001112233", "", "laurita@example.com");

        // The photo button is expected to open a gallery pick, and answering it with RESULT_OK
        // triggers the crop request.
        perfil.findViewById(R.id.imgTomarFoto).performClick();
        IntentForResult galeria = shadowOf(perfil).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, galeria.intent.getAction());
        shadowOf(perfil).receiveResult(galeria.intent, Activity.RESULT_OK, new Intent().setData(fotoDeGaleria()));
        IntentForResult recorte = shadowOf(perfil).getNextStartedActivityForResult();
        CropImageActivity recortador = Robolectric.buildActivity(CropImageActivity.class, recorte.intent).setup().get();
        ArrayList<View> recortar = new ArrayList<>();
        // The crop button is found by its visible label "Recortar"; get(0) throws if no view
        // carries that text.
        recortador.getWindow().getDecorView().findViewsWithText(recortar, "Recortar", View.FIND_VIEWS_WITH_TEXT);
        recortar.get(0).performClick();
        responder(perfil, recorte, recortador);

        guardar();
        // Waits until the success toast is the latest one, then checks the server copy field by
        // field; the empty second phone is stored as an empty string.
        assertTrue(Entorno.esperar(() -> avisa("Datos actualizados")));
        assertEquals("Laurita", laura("name"));
        assertEquals("3001112233", laura("numberPhone1"));
        assertEquals("", laura("numberPhone2"));
        assertEquals("laurita@example.com", laura("email"));
        // The uploaded picture is named 1.jpg both on the server and locally, and its file is read
        // back from the external fotoPerfil directory.
        assertEquals("1.jpg", laura("imagenPerfil"));
        PersonaBean local = UserBeanDao.getInstance(app).getUserBean();
        assertEquals("Laurita", local.getName());
        assertEquals("1.jpg", local.getImagenPerfil());
        Bitmap guardada = BitmapFactory.decodeFile(new File(app.getExternalFilesDir("fotoPerfil"), "1.jpg").getPath());
        assertEquals(30, guardada.getWidth());

        perfil.onBackPressed();
        // After the back press, the profile's result goes to the map, whose header is expected to
        // show the full name and the 30-pixel photo.
        responder(mapa, pedido, perfil);
        assertEquals("Laura Gómez Rincón", ((TextView) cabecera.findViewById(R.id.txtNombreUsuario)).getText().toString());
        ImageView foto = (ImageView) cabecera.findViewById(R.id.profile_image);
        assertEquals(30, ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void datosInvalidosNoSeGuardan() throws Exception {
        // Built without an intent, so the screen loads the stored user directly.
        perfil = Robolectric.buildActivity(MiPerfilActivity.class).setup().get();
        // "31a" must be rejected as a first phone, with the error placed on that field.
        escribir("Laurita", "31a", "", "laura.gomez@example.com");
        guardar();
        assertEquals("Numero no válido", campo(R.id.txtCelular1).getError().toString());

        escribir("Laurita", "3104567890", "", "laura@");
        guardar();
        assertEquals("E-mail no válido", campo(R.id.txtEmail).getError().toString());

        // Valid fields with password change ticked but the current password left empty.
        escribir("Laurita", "3104567890", "", "laura.gomez@example.com");
        ((CheckBox) perfil.findViewById(R.id.checkCambiarContraseña)).setChecked(true);
        guardar();
        assertEquals("Este campo es obligatorio", campo(R.id.txtContraseñaActual).getError().toString());

        campo(R.id.txtContraseñaActual).setText("laura123");
        campo(R.id.txtContraseñaNueva).setText("nueva1");
        campo(R.id.txtConfirmarContraseña).setText("nueva2");
        guardar();
        assertEquals("La contraseña no coinciden", campo(R.id.txtConfirmarContraseña).getError().toString());

        // No failed attempt may open a dialog or change the local or server name.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Laura", UserBeanDao.getInstance(app).getUserBean().getName());
        assertEquals("Laura", laura("name"));
    }

    @Test
    public void cambiarLaContraseñaPideLaActualYUnSegundoCelularInvalidoNoFrena() throws Exception {
        perfil = Robolectric.buildActivity(MiPerfilActivity.class).setup().get();
        // "60x" is an invalid second phone, which is expected to get an error without blocking the
        // save.
        escribir("Laura", "3104567890", "60x", "laura.gomez@example.com");
        CheckBox cambiar = (CheckBox) perfil.findViewById(R.id.checkCambiarContraseña);
        cambiar.setChecked(true);
        // A wrong current password must be refused, leaving the server password unchanged.
        campo(R.id.txtContraseñaActual).setText("otra");
        campo(R.id.txtContraseñaNueva).setText("nueva1");
        campo(R.id.txtConfirmarContraseña).setText("nueva1");
        guardar();
        assertTrue(Entorno.esperar(() -> avisa("La contraseña actual no es correcta")));
        assertEquals("laura123", laura("password"));
        // With the box unticked the save succeeds and the password stays "laura123".
        cambiar.setChecked(false);
        guardar();
        assertTrue(Entorno.esperar(() -> avisa("Datos actualizados")));
        assertEquals("laura123", laura("password"));

        cambiar.setChecked(true);
        campo(R.id.txtContraseñaActual).setText("laura123");
        guardar();
        assertTrue(Entorno.esperar(() -> avisa("Datos actualizados")));
        // The invalid second phone keeps its error while the server keeps its earlier value, so
        // that value is not sent.
        assertEquals("Numero no válido", campo(R.id.txtCelular2).getError().toString());
        assertEquals("6013456789", laura("numberPhone2"));
        assertNotNull(NetworkUtilities.authenticate("laura", "nueva1"));
        // No photo was chosen in this test, so no profile image file may exist.
        assertFalse(new File(app.getExternalFilesDir("fotoPerfil"), "1.jpg").exists());
    }
}
