/*
 * Shows and edits the user's profile. onCreate binds the form and fills it from personaBean. The
 * save menu item validates the phone, email and optional password fields into personaBean, then
 * starts GuardarImagen. A new photo comes from a gallery pick that goes through the cropping
 * screen, and the cropped file's path lands in urlImagen. GuardarImagen later reads urlImagen,
 * encodes the photo as Base64 and sends it with the profile after a local update, so urlImagen
 * must hold the current photo path when save is pressed. On back, the stored image name and full
 * name go back to the caller.
 */
package com.fenvirel.app.taxi340.actividades;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvirel.app.taxi340.NMTaxiUsuarioApp;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.UserBeanDao;
import com.fenvirel.app.taxi340.modelo.Respuesta;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.utils.Parametro;
import com.fenvirel.app.taxi340.utils.Utils;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MiPerfilActivity extends BaseActionBarActivity{
    private EditText txtNombre, txtCelular1, txtCelular2, txtEmail;
    private TextView txtPerfil, txtGrupo;
    private ImageView imagenPerfil;
    private ImageButton imgTomarFoto;
    private UserBeanDao personaBeanDao;
    /**
     * Path of the photo to upload. cargarFoto sets it to the stored profile image, and
     * onActivityResult replaces it with the cropped file. GuardarImagen and CopiarFoto both read
     * it.
     */
    private String urlImagen;
    /**
     * Last decoded profile bitmap. cargarFoto sets it, and CopiarFoto returns it even when its
     * copy fails.
     */
    private Bitmap bmp;
    private CheckBox checkCambiarContraseña;
    private TableRow contraseñaActual,contraseñaNueva,confirmarContraseña;
    private EditText txtcontraseñaActual,txtcontraseñaNueva,txtconfirmarContraseña;
    /**
     * Request code for the gallery pick, matched in onActivityResult.
     */
    private static final int GALERIA = 1;
    /**
     * When false, llenarTextos disables the fields and onCreateOptionsMenu adds no menu. Nothing
     * in this class sets it to false.
     */
    private boolean swEditar = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mi_perfil);
        configurarActionBar(true);
        personaBeanDao = UserBeanDao.getInstance(this);
        txtNombre = (EditText) findViewById(R.id.txtNombre);
        txtCelular1 = (EditText) findViewById(R.id.txtCelular1);
        txtCelular2 = (EditText) findViewById(R.id.txtCelular2);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        txtPerfil = (TextView) findViewById(R.id.txtPerfil);
        txtGrupo = (TextView) findViewById(R.id.txtGrupo);
        imagenPerfil = (ImageView)findViewById(R.id.imagenPerfil);

        imgTomarFoto = (ImageButton) findViewById(R.id.imgTomarFoto);
        imgTomarFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirGaleria();
            }
        });

        contraseñaActual = (TableRow) findViewById(R.id.rowContraseñaActual);
        contraseñaNueva = (TableRow) findViewById(R.id.rowContraseñaNueva);
        confirmarContraseña = (TableRow) findViewById(R.id.rowConfirmarContraseña);

        txtcontraseñaActual = (EditText) findViewById(R.id.txtContraseñaActual);
        txtcontraseñaNueva = (EditText) findViewById(R.id.txtContraseñaNueva);
        txtconfirmarContraseña = (EditText) findViewById(R.id.txtConfirmarContraseña);
        checkCambiarContraseña = (CheckBox) findViewById(R.id.checkCambiarContraseña);

        // This listener only toggles the three password rows. The save handler reads the same
        // checkbox to decide whether those fields are validated.
        checkCambiarContraseña.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    contraseñaActual.setVisibility(View.VISIBLE);
                    contraseñaNueva.setVisibility(View.VISIBLE);
                    confirmarContraseña.setVisibility(View.VISIBLE);
                } else {
                    contraseñaActual.setVisibility(View.GONE);
                    contraseñaNueva.setVisibility(View.GONE);
                    confirmarContraseña.setVisibility(View.GONE);
                }
            }
        });

        // Runs after every view is bound, since it writes into them and loads the photo.
        llenarTextos();
    }

    private void abrirGaleria(){
        try{
            // ACTION_PICK with an image MIME type lets any gallery app answer. Its result arrives
            // in onActivityResult under GALERIA.
            Intent fotoPickerIntent = new Intent(Intent.ACTION_PICK);
            fotoPickerIntent.setType("image/*");
            startActivityForResult(fotoPickerIntent, GALERIA);
        } catch (ActivityNotFoundException e) {
            log(ERROR, e);
            Toast.makeText(mContext, "No se encontró ninguna aplicación de galería para seleccionar foto", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            log(ERROR, e);
            Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Copies the profile fields from personaBean into the form, then loads the stored photo by the
     * name personaBean keeps.
     */
    private void llenarTextos(){
        txtNombre.setText(personaBean.getName());
        txtCelular1.setText(personaBean.getNumberPhone1());
        txtCelular2.setText(personaBean.getNumberPhone2());
        txtEmail.setText(personaBean.getEmail());

        if(!swEditar){
            txtNombre.setEnabled(false);
            txtCelular1.setEnabled(false);
            txtCelular2.setEnabled(false);
            txtEmail.setEnabled(false);
            txtPerfil.setEnabled(false);
            txtGrupo.setEnabled(false);
        }
        cargarFoto(personaBean.getImagenPerfil());
    }

    private void cargarFoto(String nombreImagen){
        // Photos live in a fotoPerfil folder under the app's external files directory. If that
        // folder is missing, nothing is loaded and urlImagen keeps its previous value, which is
        // null on first load.
        File directorio = new File(getExternalFilesDir(""), "fotoPerfil" );
        String FOTOS_PERFIL = directorio.getPath();
        if(directorio.isDirectory()){
            // A stored name of 12.jpg gives <external files>/fotoPerfil/12.jpg. urlImagen is set
            // even when decoding fails, so GuardarImagen later tries that same path.
            urlImagen = FOTOS_PERFIL + "/" + nombreImagen;
            bmp = Utils.getBitMap(urlImagen);
            if (bmp != null) {
                imagenPerfil.setImageBitmap(bmp);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With editing off, no save or photo actions are offered.
        if(swEditar) {
            getMenuInflater().inflate(R.menu.menu_perfil, menu);
        }
        return  super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only cambiarContraseña starts true. swNum1 and swEmail are assigned on both branches
        // before they are read.
        boolean swNum1,swEmail,cambiarContraseña = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_cambiar_foto:
                abrirGaleria();
                break;
            case R.id.action_save:
                // Values are written into personaBean as each passes validation, so a rejected
                // save still leaves the valid fields changed in memory.
                if(personaBean != null) {
                    // Guardar los datos del perfil en la bd local
                    personaBean.setName(txtNombre.getText().toString().trim());
                    String num1 = txtCelular1.getText().toString().trim();

                    // The first phone number must pass Utils.esNumero2, and a failure blocks the
                    // save.
                    if (Utils.esNumero2(num1)) {
                        personaBean.setNumberPhone1(num1);
                        swNum1 = true;
                    } else {
                        swNum1 = false;
                        txtCelular1.setError("Numero no válido");
                    }

                    String num2 = txtCelular2.getText().toString().trim();

                    // An empty second number is stored as empty. A non-empty invalid one is only
                    // flagged on the field: it does not block the save, and personaBean keeps its
                    // old second number.
                    if (!num2.isEmpty()) {
                        if (Utils.esNumero2(num2)) {
                            personaBean.setNumberPhone2(num2);
                        } else {
                            txtCelular2.setError("Numero no válido");
                        }
                    } else {
                        personaBean.setNumberPhone2(num2);
                    }

                    if (validateEmail(txtEmail.getText().toString().trim())) {
                        personaBean.setEmail(txtEmail.getText().toString().trim());
                        swEmail = true;
                    } else {
                        swEmail = false;
                        txtEmail.setError("E-mail no válido");
                    }

                    // The flag is reset first so an earlier request does not carry over when the
                    // checkbox is unchecked.
                    personaBean.setActualizarPassword(false);
                    if(checkCambiarContraseña.isChecked()){
                        if(!TextUtils.isEmpty(txtcontraseñaActual.getText().toString())){
                            // The new password must be non-empty and equal the confirmation. The
                            // current password goes into password and the new one into password2.
                            if (!TextUtils.isEmpty(txtcontraseñaNueva.getText().toString()) && txtcontraseñaNueva.getText().toString().equals(txtconfirmarContraseña.getText().toString())) {

                                personaBean.setActualizarPassword(true);
                                personaBean.setPassword(txtcontraseñaActual.getText().toString());
                                personaBean.setPassword2(txtcontraseñaNueva.getText().toString());
                            } else {
                                cambiarContraseña = false;
                                txtcontraseñaNueva.setError("La contraseña no coinciden");
                                txtconfirmarContraseña.setError("La contraseña no coinciden");
                                txtconfirmarContraseña.requestFocus();
                            }
                        }else{
                            cambiarContraseña = false;
                            txtcontraseñaActual.setError(getString(R.string.error_field_required));
                            txtcontraseñaActual.requestFocus();
                        }
                    }

                    // The background save starts only with a valid first number, a valid email
                    // and, if requested, a valid password trio; otherwise the device vibrates.
                    if (swNum1 && swEmail && cambiarContraseña) {
                        new GuardarImagen().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        vibrador.vibrate(Parametro.VIBRAR_LONG);
                    }
                }
                break;
            default:
                break;
        }
        // Returns false for every item, reporting it as not consumed.
        return false;
    }

    private boolean validateEmail(String email) {
        Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri fotoUri;
        try {
            // RESULT_OK comes back from both the gallery and the crop screen, and the request code
            // tells them apart.
            if (resultCode == this.RESULT_OK) {
                switch (requestCode) {
                    case GALERIA:
                        if (data != null) {
                            fotoUri = data.getData();
                            if (fotoUri != null) {
                                // The picked image is not used directly. It goes to the crop
                                // screen, whose result arrives under
                                // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                                CropImage.activity(fotoUri)
                                        .setGuidelines(CropImageView.Guidelines.ON)
                                        .start(this);
                            } else {
                                Toast.makeText(mContext, "Archivo no valido", Toast.LENGTH_LONG).show();
                            }
                        }
                        break;
                    case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                        CropImage.ActivityResult result = CropImage.getActivityResult(data);
                        fotoUri = result.getUri();
                        // The cropped file becomes the photo GuardarImagen uploads. Nothing is
                        // stored until the user presses save.
                        urlImagen = fotoUri.getPath();
                        imagenPerfil.setImageURI(fotoUri);
                        break;
                }
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(mContext, "Captura de imagen cancelada", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    @Override
    public void onBackPressed() {
        // Both values are read from personaBean, so they reflect any save that renamed the photo.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("nombreImagen", personaBean.getImagenPerfil());
        returnIntent.putExtra("nombreUsuario", personaBean.getFullName());
        setResult(this.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Runs the save off the main thread. It encodes the chosen photo, updates the local store,
     * sends the profile to the server and, on success, writes the photo under the user's id.
     */
    private class GuardarImagen extends AsyncTask<Void, Void, String> {
        private ProgressDialog pDialog;
        private Bitmap bitmap;

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog stays up until onPostExecute dismisses it.
            pDialog = new ProgressDialog(mContext);
            pDialog.setMessage(mContext.getText(R.string.guardar));
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            String mensjae;
// Convertir la imagen en base 64
            try{
                // Without a photo path or file, personaBean's image is left as it is and only the
                // profile data is sent.
                if (urlImagen != null && !urlImagen.equals("")) {
                    File foto = new File(urlImagen);
                    if (foto.exists()) {
                        // The decoded bitmap is kept in a field because the local copy written
                        // after a successful upload comes from it. The upload uses JPEG quality
                        // 90, and that later local copy uses 80.
                        bitmap = BitmapFactory.decodeFile(foto.getPath());
                        String myBase64Image = Utils.encodeToBase64(bitmap, Bitmap.CompressFormat.JPEG, 90);
                        personaBean.setImagen(myBase64Image);
                    }
                }
            } catch (Exception e) {
                personaBean.setImagenPerfil(personaBean.getName() + ".jpg");
                if (personaBeanDao.cambiarImagenPerfil(personaBean)) {
                    Bitmap bmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.silueta_man);
                    String myBase64Image = Utils.encodeToBase64(bmp, Bitmap.CompressFormat.JPEG, 90);
                    personaBean.setImagen(myBase64Image);
                }
                log(ERROR, e);
            }

            try{
// Almaceno en el sdcard
                if (personaBeanDao.update(personaBean) > 0) {
                    Respuesta respuesta = NetworkUtilities.setUserBean(personaBean);
                    if (respuesta != null) {
                        mensjae = respuesta.getMensaje();
                        // The local file is written only when a photo was decoded and the server
                        // reported success. For user id 12 it is fotoPerfil/12.jpg, the folder
                        // cargarFoto reads from.
                        if (bitmap != null && respuesta.getSuccess()) {
                            personaBean.setImagenPerfil(personaBean.getId() + ".jpg");
                            if (personaBeanDao.cambiarImagenPerfil(personaBean)) {

                                File file = new File(NMTaxiUsuarioApp.getContext().getExternalFilesDir("fotoPerfil"), personaBean.getId() + ".jpg");
                                // createNewFile returns false if the file exists, and the stream
                                // below overwrites it either way.
                                file.createNewFile();

                                FileOutputStream ostream = new FileOutputStream(file);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, ostream);
                                ostream.flush();
                                ostream.close();
                            }
                        }
                    } else {
                        mensjae = "Sin respuesta del servidor";
                    }
                } else {
                    mensjae = "No fue posible actualziar los datos";
                }
            } catch (Exception e) {
                // The exception's text becomes the message shown to the user.
                mensjae = e.toString();
                log(ERROR, e);
            }
            return mensjae;
        }

        @Override
        protected void onPostExecute(String resultado) {

            if (pDialog.isShowing())
                pDialog.dismiss();

            Toast t = Toast.makeText(mContext, resultado, Toast.LENGTH_LONG);
            // Shown centered, offset 20 pixels vertically.
            t.setGravity(Gravity.CENTER, 0, 20);
            t.show();
        }
    }

    /**
     * Copies the photo at urlImagen into fotoPerfil under the user's name, then shows it.
     */
    private class CopiarFoto extends AsyncTask<Void, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Void... params) {
            if (copiarFoto()) {
                // After a successful copy, urlImagen points at the copy. On failure, the last bmp
                // is returned unchanged.
                bmp = Utils.getBitMap(urlImagen);
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bmp) {
            if(bmp != null) {
                try {
                    imagenPerfil.setImageBitmap(bmp);
                } catch (Exception e) {
                    log(ERROR, e);
                }
            }
        }

        // La foto seleccionada la a guardar con el nombre del usuario para cargarlael perfil
        public boolean copiarFoto() {
            // The folder is created if missing before copying into it.
            File directorio = new File(getExternalFilesDir(""), "fotoPerfil");
            String destinationFile = directorio.getPath();
            File file = new File(destinationFile);
            if (!file.exists()) {
                file.mkdirs();
            }
            // For a name of Ana, the destination is <external files>/fotoPerfil/Ana.jpg.
            String nombreNuevo = String.format(getExternalFilesDir("fotoPerfil")+"/"+"%s.jpg", personaBean.getName());
            File origen = new File(urlImagen);
            File destino = new File(nombreNuevo);

            try {
                InputStream in = new FileInputStream(origen);
                OutputStream out = new FileOutputStream(destino);
                byte[] buf = new byte[1024];
                int len;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }

                urlImagen = destino.getPath();
                in.close();
                out.close();
                return true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return false;
            }
        }
    }
}
