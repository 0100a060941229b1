/*
 * A base activity that sets up the status bar, toolbar, text-to-speech, a screen wake lock and the
 * current-activity registration. It keeps the current service id and a request flag in the private
 * "preferencias" SharedPreferences. onCreate loads the signed-in user and the cancellation reasons
 * from local DAOs. cancelarServicio shows those reasons in a dialog; sending one runs an AsyncTask
 * that reports the cancellation through NetworkUtilities, clears the stored service id, stops
 * SeguimientoTaxitaService and calls the servicioEnd and onServicioCancelado hooks, which
 * subclasses override.
 */
package com.fenvirel.app.taxi340.actividades;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.fenvirel.app.taxi340.NMTaxiUsuarioApp;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.EstadoServicioDao;
import com.fenvirel.app.taxi340.dao.UserBeanDao;
import com.fenvirel.app.taxi340.framework.ItemCancelarServicio;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.modelo.Respuesta;
import com.fenvirel.app.taxi340.servicio.SeguimientoTaxitaService;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class BaseActionBarActivity extends AppCompatActivity implements TextToSpeech.OnInitListener {

    public static final int UPDATE_BOTON_CANCELAR= 10;
    /**
     * Levels accepted by log: DEBUG is 1, INFO is 2, ERROR is 3; any other value is silently
     * ignored.
     */
    public final int DEBUG = 1;
    public final int INFO = DEBUG + 1;
    public final int ERROR = INFO + 1;
    /**
     * Static, so it is shared by every instance and subclass; onResume resets it so it names the
     * activity now in front.
     */
    public static String TAG;
    protected Context mContext;
    protected SharedPreferences mSharedPreferences;
    protected Toolbar mToolbar;
    protected ListView listaCausaCancelacionListView;
    private TextToSpeech tts;
    // Wake lock acquired in onResume and released in onPause
    private PowerManager.WakeLock wl;
    protected ArrayList<String> listaOpciones = new ArrayList<>();
    /**
     * Parallel to listaOpciones: the item at a position here backs the reason name shown at the
     * same position in the dialog.
     */
    protected ArrayList<ItemCancelarServicio> listaOpcionesCancelado;
    protected ItemCancelarServicio itemCancelarServicioSeleccionado;
    protected PersonaBean personaBean;
    protected ActionBar actionBar;
    protected Vibrator vibrador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        TAG = mContext.getClass().getSimpleName();
        vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mSharedPreferences = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        tts = new TextToSpeech(this,this);

        // On Lollipop and later, setStatusBarColor only takes effect when the window draws the
        // system bar backgrounds and the status bar is not translucent, so both flags are set
        // first.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }//fin if
        UserBeanDao userBeanDao = UserBeanDao.getInstance(mContext);
        // The user is read once here and later sent with the cancellation request.
        personaBean =  userBeanDao.getUserBean();
        // Both lists are filled in the same order, so a position in listaOpciones indexes the
        // matching item in listaOpcionesCancelado. If the lookup returns null or throws,
        // listaOpciones stays empty.
        try {
            EstadoServicioDao estadoServicioDao= EstadoServicioDao.getInstance(this);
            listaOpcionesCancelado = estadoServicioDao.getAllEstadoServicio();
            if (listaOpcionesCancelado != null){
                listaOpciones = new ArrayList<>();
                for (ItemCancelarServicio obj : listaOpcionesCancelado) {
                    listaOpciones.add(obj.getNombre());
                }//fin for
            }//fin if
        }catch (Exception e){
            log(ERROR,e);
        }
    }//onCreate

    /**
     * Must be called after setContentView with a layout that contains R.id.appbar, because the
     * toolbar is looked up in the current view tree and the action bar it produces is used without
     * a null check.
     */
    public void configurarActionBar(boolean activar){
        mToolbar = (Toolbar) findViewById(R.id.appbar);
        setSupportActionBar(mToolbar);
        actionBar = getSupportActionBar();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
        } else {
            // Before Lollipop the navigation bar colour cannot be set, so the action bar gets a
            // background drawable instead.
            actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbar));
        }

        actionBar.setDisplayHomeAsUpEnabled(activar);
        actionBar.setHomeButtonEnabled(activar);
    }//configurarActionBar

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }//fin switch
        // Returns false even after handling Home, so the framework also continues its own dispatch
        // of the item.
        return false;
    }//onOptionsItemSelected

    public void log(int nombreLog, Exception e) {
        switch (nombreLog) {
            case DEBUG:
                Log.d(TAG, e.toString(), e);
                break;
            case INFO:
                Log.i(TAG, e.toString(), e);
                break;
            case ERROR:
                // Only ERROR goes to Utils.log; DEBUG and INFO go straight to Logcat with the
                // stack trace.
                Utils.log(TAG, e);
                break;
            default:
                break;
        }//fin switch
    }//fin log

    @Override
    protected void onResume() {
        super.onResume();

        TAG = mContext.getClass().getSimpleName();
        // Registers this activity as the app's current one; onPause clears it, so it is set only
        // while the activity is in the foreground.
        NMTaxiUsuarioApp.setCurrentActivity(this);

        try{
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // A new lock is created on every resume, and onPause releases it if held, so the
            // screen stays on and lit only while this activity is in the foreground.
            wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
            wl.acquire();
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }catch(Exception ex){
            Utils.log(TAG, ex);
        }
    }//fin onResume

    @Override
    protected void onPause() {
        super.onPause();

        NMTaxiUsuarioApp.setCurrentActivity(null);

        try{
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if(wl != null && wl.isHeld()){
                wl.release();
            }
        }catch(Exception ex){
            Utils.log(TAG, ex);
        }
    }//fin onPause

    public String getRegistrationId() {
        // Returns "NOK" when no registration id has been stored.
        return mSharedPreferences.getString("registration_id", "NOK");
    }

    public void setServicio(long servicioId) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("servicioId", servicioId);
        // commit writes synchronously, so the new id is visible to the next read, including the
        // one in the background task.
        editor.commit();
    }//fin setServicio

    public long getServicioId() {
        return mSharedPreferences.getLong("servicioId", -1);
    }

    public boolean inServicio() {
        // Any id of zero or less counts as no service; setServicio(-1) therefore clears the
        // current service.
        return (mSharedPreferences.getLong("servicioId", -1) > 0);
    }

    public void setSolicitandoServicio(boolean flag) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("solicitandoServicio", flag);
        editor.commit();
    }

    public boolean inSolicitandoServicio() {
        return mSharedPreferences.getBoolean("solicitandoServicio", false);
    }

    public LatLng getLatLngServicioABordo() throws Exception{
        float lat = mSharedPreferences.getFloat("latitud", 0.0f);
        float lon = mSharedPreferences.getFloat("longitud", 0.0f);

        // A zero in either coordinate is treated as "not stored": for example latitude 4.6 with
        // longitude 0.0 returns null, so callers must handle null.
        if (lat != 0.0f && lon != 0.0f)
            return new LatLng(lat, lon);
        else
            return null;
    }//fin getLatLngServicioABordo

    /**
     * Works only while a service id is stored. Each dialog starts with no reason chosen.
     */
    protected void cancelarServicio() {
        if (inServicio()){
            // Clears the previous choice so an old reason cannot be sent from a new dialog.
            itemCancelarServicioSeleccionado = null;
            // The adapter shows only the reason names; the click handler maps the clicked position
            // back to listaOpcionesCancelado.
            ArrayAdapter<String> adaptador = new ArrayAdapter<>(mContext, R.layout.spinner_item_causa, listaOpciones);

            // 1. Instanciamos un objeto AlertDialog.Builder con su constructor
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            // 2. Encadenamos varios métodos setter para ajustar las características del diálogo
            LayoutInflater inflater = this.getLayoutInflater();
            View vista = inflater.inflate(R.layout.dialog_cancelar, null);
            dialogBuilder.setView(vista);
            listaCausaCancelacionListView = (ListView) vista.findViewById(R.id.listaCausaCancelacion);
            listaCausaCancelacionListView.setAdapter(adaptador);
            listaCausaCancelacionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
               @Override
               public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   itemCancelarServicioSeleccionado = listaOpcionesCancelado.get(position);
               }
           });

            final AlertDialog alertDialog = dialogBuilder.create();
            Button btnEnviar = (Button) vista.findViewById(R.id.btnEnviar);
            btnEnviar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the selection is checked, so with no reason
                    // chosen the user only sees the toast and must open the dialog again.
                    if ((alertDialog != null) && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }

                    if (itemCancelarServicioSeleccionado != null)
                        enviarCancelacionDeUsuario((int) itemCancelarServicioSeleccionado.getEstadoId());
                    else
                        Toast.makeText(mContext, "Seleccione un motivo para cancelar el servicio", Toast.LENGTH_LONG).show();
                }//onClick
            });
            Button btnCancelar = (Button) vista.findViewById(R.id.btnCancelar);
            btnCancelar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((alertDialog != null) && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                }//onClick
            });
            // muestra el dialogo
            alertDialog.show();
       }else{
            Toast.makeText(mContext, "Lo siento no encuentro el id del servicio", Toast.LENGTH_SHORT).show();
       }//fin if
    }//fin cancelarServicio

    private void enviarCancelacionDeUsuario(int estadoId) {
        ThrowServicioCancelado throwServicioCancelado = new ThrowServicioCancelado("Cancelado servicio...");
        // Runs on the thread pool executor so this request is not queued behind other AsyncTasks
        // on the default serial executor.
        throwServicioCancelado.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, estadoId);
    }//enviarCancelacionDeUsuario

    private class ThrowServicioCancelado extends AsyncTask<Integer, Void, Respuesta> {
        private ProgressDialog pDialog;
        private String mensaje;

        public ThrowServicioCancelado(String mensaje) {
            this.mensaje = mensaje;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Skips the progress dialog while the activity is finishing, since showing a dialog
            // then can fail; onPostExecute only dismisses it if it was created.
            if (!isFinishing()) {
                try {
                    pDialog = new ProgressDialog(mContext);
                    pDialog.setMessage(mensaje);
                    // Not cancelable, so the user cannot dismiss it while the request is in
                    // flight.
                    pDialog.setCancelable(false);
                    pDialog.show();
                } catch (Exception ex) {
                    log(ERROR, ex);
                }//fin try
            }//fin if
        }//onPreExecute

        @Override
        protected Respuesta doInBackground(Integer... params) {
            // Reads the service id from preferences at send time and passes the chosen reason
            // state id as the last argument.
            return NetworkUtilities.respuestaServicio(personaBean, getServicioId(), params[0]);
        }//doInBackground

        @Override
        protected void onPostExecute(Respuesta respuesta) {
            try {
                if ((pDialog != null) && pDialog.isShowing()) {
                    pDialog.dismiss();
                }//fin if

                // A null response means no usable server reply; a response with success false
                // shows the server's message; success shows nothing.
                if (respuesta != null) {
                    if (!respuesta.getSuccess()) {
                        Toast.makeText(mContext, respuesta.getMensaje(), Toast.LENGTH_SHORT).show();
                    }//fin if
                } else {
                    Toast.makeText(mContext, "Error en el servidor", Toast.LENGTH_SHORT).show();
                }//fin if
                // Local cleanup runs whether the server accepted the cancellation, rejected it or
                // returned nothing. servicioEnd runs while the service id is still stored;
                // onServicioCancelado runs after the id is cleared and tracking has stopped.
                servicioEnd();
                setServicio(-1);
                stopService(new Intent(mContext, SeguimientoTaxitaService.class));
                onServicioCancelado();
            } catch (Exception ex) {
                log(ERROR, ex);
            }//fin
        }//fin onPostExecute
    }//ThrowServicioCancelado

    /**
     * Empty hook for subclasses, called before the stored service id is cleared.
     */
    protected void servicioEnd() {
    }//servicioEnd

    /**
     * Empty hook for subclasses, called last, after the service state has been reset.
     */
    protected void onServicioCancelado(){
    }//onServicioCancelado

    /**
     * Copies the app's SQLite database into the app-specific external "backupDatabase" folder and
     * returns the copy, or null if the NMTaxiUsuario folder could not be created or the copy
     * failed.
     */
    protected File backupDatabase() {
        File filedb = null;
        File file = new File(Environment.getExternalStorageDirectory() + "/NMTaxiUsuario");
        boolean exists = file.exists();
        if (!exists) {
            exists = file.mkdir();
        }

        if (exists) {
            try {
                File dbFile = new File("/data/data/com.fenvirel.app.taxi340/databases/NMTaxiUsuario.db");
                FileInputStream fis = new FileInputStream(dbFile);

                // Create a Calendar instance
                Calendar c = Calendar.getInstance();
                // Next get the date from the calendar
                String new_Date = c.get(Calendar.HOUR) + "-" + c.get(Calendar.MINUTE) + "-" + c.get(Calendar.SECOND) + "--" + c.get(Calendar.DATE) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR);
                String nombreBD = new_Date + ".sqlite";
                filedb = new File(getExternalFilesDir("backupDatabase"), nombreBD);

                OutputStream output = new FileOutputStream(filedb);
                // Transfer bytes from the input file to the output file
                byte[] buffer = new byte[2048];
                int length;
                // read returns -1 at end of file, so the loop stops once the whole file is copied.
                while ((length = fis.read(buffer)) > 0)
                    output.write(buffer, 0, length);

                // Close the streams
                output.flush();
                output.close();
                fis.close();

            } catch (IOException ioe) {
                log(ERROR, ioe);
                filedb = null;
            }//try
        }//if

        return filedb;
    }//backupDatabase

    public void leerTexto(String mensaje){
        try {
            // The language is set again on each call because speak may run before onInit has
            // applied it.
            tts.setLanguage(Locale.getDefault());

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String utteranceId = hashCode() + "";
                // QUEUE_FLUSH drops any pending speech, so only the newest message is spoken; the
                // utterance id comes from this activity's hash code.
                tts.speak(mensaje, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                // Older API levels take the utterance id through a parameter map instead of a
                // separate argument.
                HashMap<String, String> myHashAlarm = new HashMap();
                myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
                        "MessageId");

                tts.speak(mensaje, TextToSpeech.QUEUE_FLUSH, //Drop all pending entries in the playback queue
                        myHashAlarm);
            }//fin
        }catch (Exception e){
            Utils.log(TAG, e);
        }//fin try
    }//fin leerTexto

    @Override
    public void onInit(int status) {
        // Called once the engine created in onCreate is ready; on failure no language is set.
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.getDefault());
        }//fin if
    }//onInit

    @Override
    protected void onDestroy() {
        // The engine is stopped and shut down before super.onDestroy to release its connection to
        // the speech service.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }//fin if

        super.onDestroy();
    }//onDestroy

    protected void onGoneBotonCancelar() {
        // Rebuilds the options menu so subclasses can hide their cancel button in
        // onCreateOptionsMenu or onPrepareOptionsMenu.
        invalidateOptionsMenu();
    }//onGoneBotonCancelar
}//BaseActionBarActivity
