/*
 * Shows a driver's details for one service, taken from the "notificacionServicio" parcelable
 * extra, in one of two modes chosen by the bean's calificarTaxista flag: a messaging mode where
 * typed text is sent to the driver, or a rating mode with stars, an observation and the service
 * value. Sent messages build up in mensajeBuilder, which starts from SharedPreferences under the
 * service id, is saved there in onPause and is read into lblMensaje in onResume. Network calls run
 * in AsyncTask subclasses on the thread pool executor. After any rating reply, salir closes the
 * screen, and every exit goes through onBackPressed, which reopens MapaActivity.
 */
package com.fenvirel.app.taxi340.actividades;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.modelo.NotificacionBean;
import com.fenvirel.app.taxi340.modelo.Respuesta;
import com.fenvirel.app.taxi340.servicio.SeguimientoTaxitaService;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class InformacionTaxistaActivity extends BaseActionBarActivity {
    private NotificacionBean mNotificacionBean;

    private TextView txtNombreTaxista;
    private TextView txtPlaca;
    private TextView txtMovil;
    private RatingBar barraCalificacion;
    private ImageView imgFotoTaxista;
    private EditText txtMensaje;
    private EditText txtObservacion;
    private TextView lblMensaje;
    private TextView txtCalificacion;
    private Button btnEnviar;
    private TableRow enviarmsj;
    private TableRow layoutValorServicio;
    private TextInputLayout layoutInputObservacion;
    private TextView txtValorServicio;
    private TextView textView5;
    private ImageButton btnEnviarMensaje;
    /**
     * Messages sent for this service, one per line, persisted under the service id key so the
     * history survives leaving the screen.
     */
    private StringBuilder mensajeBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacion_taxista);

        configurarActionBar(true);
        // When the extra is absent the bean is null and none of the views are looked up; onResume,
        // onPause and onInit check for null before using it.
        mNotificacionBean = getIntent().getExtras().getParcelable("notificacionServicio");
        setSolicitandoServicio(false);

        if (mNotificacionBean != null) {
            // The preference key is the decimal service id, e.g. id 57 gives key "57"; with
            // nothing stored the history starts empty.
            mensajeBuilder = new StringBuilder(mSharedPreferences.getString(String.valueOf(mNotificacionBean.getServicioId()), ""));
            txtNombreTaxista = (TextView) findViewById(R.id.txtNombreTaxista);
            txtPlaca = (TextView) findViewById(R.id.txtPlacaTaxista);
            txtMovil = (TextView) findViewById(R.id.txtMovil);
            txtMensaje = (EditText) findViewById(R.id.txtMensaje);
            txtObservacion = (EditText) findViewById(R.id.txtObservacion);
            imgFotoTaxista = (ImageView) findViewById(R.id.imgFotoTaxista);
            barraCalificacion = (RatingBar) findViewById(R.id.barraCalificacion);
            btnEnviarMensaje = (ImageButton) findViewById(R.id.btnEnviarMensaje);
            lblMensaje = (TextView) findViewById(R.id.lblMensaje);
            txtCalificacion = (TextView) findViewById(R.id.txtCalificacion);
            txtValorServicio = (TextView) findViewById(R.id.txtValorServicio);
            textView5 = (TextView) findViewById(R.id.textView5);
            btnEnviar = (Button) findViewById(R.id.btnEnviar);
            enviarmsj = (TableRow) findViewById(R.id.enviarmsj);
            layoutValorServicio = (TableRow) findViewById(R.id.layoutValorServicio);
            layoutInputObservacion = (TextInputLayout) findViewById(R.id.layoutInputObservacion);

            // The message input and its send button work only when the bean allows sending
            // messages, whatever the rating flag says.
            txtMensaje.setEnabled(mNotificacionBean.enviarMensaje());
            txtMensaje.setClickable(mNotificacionBean.enviarMensaje());
            btnEnviarMensaje.setEnabled(mNotificacionBean.enviarMensaje());
            btnEnviarMensaje.setClickable(mNotificacionBean.enviarMensaje());

            btnEnviarMensaje.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enviarMensaje();
                }
            });

            // The rating controls follow calificarTaxista alone, so their enabled state and the
            // visibility switch below always agree.
            barraCalificacion.setEnabled(mNotificacionBean.calificarTaxista());
            barraCalificacion.setClickable(mNotificacionBean.calificarTaxista());
            txtObservacion.setEnabled(mNotificacionBean.calificarTaxista());
            txtObservacion.setClickable(mNotificacionBean.calificarTaxista());
            btnEnviar.setEnabled(mNotificacionBean.calificarTaxista());
            btnEnviar.setClickable(mNotificacionBean.calificarTaxista());

            if(mNotificacionBean.calificarTaxista()) {
                enviarmsj.setVisibility(View.GONE);
                layoutValorServicio.setVisibility(View.VISIBLE);
                textView5.setVisibility(View.VISIBLE);
                barraCalificacion.setVisibility(View.VISIBLE);
                layoutInputObservacion.setVisibility(View.VISIBLE);
                btnEnviar.setVisibility(View.VISIBLE);
            }
            else {
                layoutValorServicio.setVisibility(View.GONE);
                textView5.setVisibility(View.GONE);
                barraCalificacion.setVisibility(View.GONE);
                layoutInputObservacion.setVisibility(View.GONE);
                btnEnviar.setVisibility(View.INVISIBLE);
                enviarmsj.setVisibility(View.VISIBLE);
            }

            // Runs after every findViewById above, because llenarTextos writes into these views.
            llenarTextos();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_informacion_taxista, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_llamar:
                llamarConductor();
                break;
        }
        // Returns false whether or not the item was handled; ids not listed do nothing.
        return false;
    }

    /**
     * Does nothing when there is no bean or the phone is null or empty. Without CALL_PHONE it asks
     * for no runtime permission; it shows a dialog that cannot be dismissed by back, and its
     * button opens this app's system settings page. With the permission it dials right away with
     * ACTION_CALL.
     */
    private void llamarConductor() {
        if(mNotificacionBean != null) {
            String numeroConductor = mNotificacionBean.getTaxistaTelefono();
            if(numeroConductor != null && !numeroConductor.isEmpty()) {
                try {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        AlertDialog.Builder aDialog = new AlertDialog.Builder(mContext);
                        aDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        aDialog.setTitle("Permisos denegado");
                        aDialog.setMessage("Señor usuario valide los permisos de la aplicacion " + mContext.getText(R.string.app_name) + " esten habilitados");
                        aDialog.setCancelable(false);
                        aDialog.setPositiveButton(getText(R.string.boton_positivo), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The package URI aims the settings screen at this app's own
                                // detail page.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                mContext.startActivity(intent);
                            }
                        });
                        aDialog.show();
                    } else {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + numeroConductor)));
                    }
                } catch (Exception e) {
                    log(ERROR, e);
                }
            }
        }
    }

    /**
     * Copies the bean's fields into the views, loads the photo, then stores the service value in
     * the local history row for this service. The try covers every step, so an exception in an
     * early step skips the photo and the history update.
     */
    private void llenarTextos() {
        try {
            txtNombreTaxista.setText(mNotificacionBean.getTaxistaNombre());
            txtPlaca.setText(mNotificacionBean.getTaxistaPlaca());
            txtMovil.setText(mNotificacionBean.getTaxistaMovil());
            txtCalificacion.setText(mNotificacionBean.getCalificacionString());
            txtValorServicio.setText(mNotificacionBean.getValorServicio());

            // Bypasses Picasso's memory cache for the photo, shows a loading image until it
            // arrives and an error image if it fails, and scales it to fit the ImageView.
            Picasso.with(mContext).load(mNotificacionBean.getTaxistaFoto()).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.cargando_foto).error(R.drawable.error_carga).fit().into(imgFotoTaxista);

            HistorialServicioDao historialServicioDao = HistorialServicioDao.getInstance(mContext);
            historialServicioDao.actualizarValorbyServicioId(mNotificacionBean.getServicioId(), mNotificacionBean.getValorServicio());
        }
        catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Trims the input and sends nothing if the result is empty, so whitespace alone is never sent.
     */
    private void enviarMensaje() {
        try {
            if(txtMensaje != null) {
                String mensaje = txtMensaje.getText().toString().trim();
                if (!mensaje.isEmpty()) {
                    new SendMensaje(mensaje).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * The view argument is never read, which is why SendCalificacion can pass null. The tracking
     * service is stopped only in rating mode.
     */
    public void salir(View view) {
        if (mNotificacionBean != null && mNotificacionBean.calificarTaxista())
            stopService(new Intent(mContext, SeguimientoTaxitaService.class));

        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this screen first; MapaActivity is then started with
        // CLEAR_TOP, which removes any activities above an existing MapaActivity in the task.
        super.onBackPressed();
        Intent intent = new Intent(mContext, MapaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Shows the stored history, which includes messages saved on earlier visits to this
            // service.
            if(mNotificacionBean != null)
                lblMensaje.setText(mSharedPreferences.getString(String.valueOf(mNotificacionBean.getServicioId()), ""));
        }
        catch (Exception e) {
            log(ERROR, e);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if(mNotificacionBean != null) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // Writes the whole accumulated history over the previous value; commit writes
                // synchronously on the UI thread.
                editor.putString(String.valueOf(mNotificacionBean.getServicioId()), mensajeBuilder.toString());
                editor.commit();
            }
        }
        catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * The rating is cut to an int, e.g. 3.5 stars gives 3. Zero stars or an empty observation is
     * sent as is.
     */
    public void enviarCalificacion(View view) {
        try {
            int numeroEstrella = (int) barraCalificacion.getRating();
            String observacion = txtObservacion.getText().toString().trim();

            new SendCalificacion(numeroEstrella, observacion).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        catch (Exception e) {
            log(ERROR, e);
        }
    }

    @Override
    public void onInit(int status) {
        super.onInit(status);
        // The preference defaults to true, so the bean's internal message goes to leerTexto unless
        // the user has turned avisoLlegadaTaxista off.
        if(mNotificacionBean != null && isALertaTaxista())
            leerTexto(mNotificacionBean.getMensajeInterno());
    }

    private boolean isALertaTaxista() {
        return mSharedPreferences.getBoolean("avisoLlegadaTaxista", true);
    }

    /**
     * Sends one message to the driver. Any non-null reply shows its text in a toast, appends the
     * message and a newline to the history, and clears the input. A null reply leaves the typed
     * text in place.
     */
    private class SendMensaje extends AsyncTask<Void, Void, Respuesta> {
        private String mensaje = "";

        public SendMensaje(String mensaje) {
            this.mensaje = mensaje;
        }

        @Override
        protected Respuesta doInBackground(Void... params) {
            // Arguments in order: message text, driver id, current user id from personaBean.
            return NetworkUtilities.sendMensaje(mensaje, mNotificacionBean.getTaxistaId(), personaBean.getId());
        }

        @Override
        protected void onPostExecute(Respuesta respuesta) {
            if(respuesta != null) {
                Toast.makeText(mContext, respuesta.getMensaje(), Toast.LENGTH_SHORT).show();
                mensajeBuilder.append(mensaje + "\n");
                lblMensaje.setText(mensajeBuilder.toString());
                txtMensaje.setText(null);
            }
        }
    }

    /**
     * Sends the rating, showing a non-cancelable progress dialog until the reply arrives. The
     * local history is updated only when the server reports success, but the screen closes either
     * way.
     */
    private class SendCalificacion extends AsyncTask<Void, Void, Respuesta> {
        private ProgressDialog pDialog;
        private int numeroEstrella = 0;
        private String observacion = "";

        public SendCalificacion(int numeroEstrella, String observacion) {
            this.numeroEstrella = numeroEstrella;
            this.observacion = observacion;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // No dialog is created while the activity is finishing, so onPostExecute checks
            // pDialog for null before dismissing it.
            if (!isFinishing()) {
                try {
                    pDialog = new ProgressDialog(mContext);
                    pDialog.setMessage("Enviando...");
                    pDialog.setCancelable(false);
                    pDialog.show();
                } catch (Exception e) {
                    log(ERROR, e);
                }
            }
        }

        @Override
        protected Respuesta doInBackground(Void... params) {
            // Arguments in order: observation, driver id, stars, service id, current user id.
            return NetworkUtilities.sendCalificacion(observacion, mNotificacionBean.getTaxistaId(), numeroEstrella, mNotificacionBean.getServicioId(), personaBean.getId());
        }

        @Override
        protected void onPostExecute(Respuesta respuesta) {
            try {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();

                if(respuesta != null) {
                    Toast.makeText(mContext, respuesta.getMensaje(), Toast.LENGTH_SHORT).show();
                    // The star count is written to local history only after the server reports
                    // success.
                    if(respuesta.getSuccess()) {
                        HistorialServicioDao historialServicioDao = HistorialServicioDao.getInstance(mContext);
                        historialServicioDao.actualizarCalificacionbyServicioId(mNotificacionBean.getServicioId(), numeroEstrella);
                    }
                }

                // Runs on every outcome, including a null reply, so the screen closes even when
                // the rating was not stored.
                salir(null);
            }
            catch (Exception e) {
                log(ERROR, e);
            }
        }
    }
}
