/*
 * Tracks the assigned taxi during a trip. It polls the taxi's position on a fixed timer, stores
 * each fix, sends the recent track to the map screen and speaks arrival notices through
 * text-to-speech. onStartCommand resets the per-trip state and (re)starts the timer. Each tick
 * launches GetPositionTaxista on the thread pool, and its result is handled on the main thread,
 * where the track and announcement counters change. Flags shared through SharedPreferences decide
 * what happens on each tick: the arrival-alert flag keeps polling alive, and the
 * waiting-for-passenger flag switches the spoken message. When the alert flag turns false, the
 * tick broadcasts that the cancel button should be hidden and stops itself, and onDestroy releases
 * the foreground notification, timer and speech engine.
 */
package com.fenvirel.app.taxi340.servicio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;

import com.fenvirel.app.taxi340.NMTaxiUsuarioApp;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.actividades.BaseActionBarActivity;
import com.fenvirel.app.taxi340.actividades.InformacionTaxistaActivity;
import com.fenvirel.app.taxi340.actividades.MapaActivity;
import com.fenvirel.app.taxi340.dao.UbicacionTaxiDao;
import com.fenvirel.app.taxi340.modelo.NotificacionBean;
import com.fenvirel.app.taxi340.modelo.UbicacionTaxi;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.utils.Parametro;
import com.fenvirel.app.taxi340.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SeguimientoTaxitaService extends Service implements TextToSpeech.OnInitListener {
    private final static String TAG = SeguimientoTaxitaService.class.getSimpleName();

    /**
     * Notification id passed to startForeground for the ongoing trip notification.
     */
    public static int SEGUIMIENTO_TAXISTA_SERVICE = 88;
    public static final String SERVICE_RESULT = "REQUEST_PROCESSED_POSITIONS_TAXI";
    /**
     * Public and static, so the current trip's data can be read outside the instance;
     * onStartCommand sets it, onDestroy clears it, and the timer polls only while it is non-null.
     */
    public static NotificacionBean mNotificacionBean;

    private UbicacionTaxiDao ubicacionTaxiDao;

    private LatLng ubicacionCliente;
    private Timer timer;
    /**
     * Proximity announcements still allowed this trip; validarProximidadTaxista decrements it and
     * onStartCommand resets it to 3.
     */
    private int cantidadRestanteNotificacion = 3;
    /**
     * Epoch milliseconds of the last spoken notice; 0 means none yet, which lets the first
     * in-radius fix be announced without waiting out the 30 s gap.
     */
    private long fechaNotificacion = 0;

    private SharedPreferences mSharedPreferences;
    private TextToSpeech tts;
    /**
     * Taxi coordinates received so far, oldest first, capped at 500 entries in onPostExecute.
     */
    private ArrayList<LatLng> lista;

    @Override
    public void onCreate() {
        super.onCreate();
        ubicacionTaxiDao = UbicacionTaxiDao.getInstance(this);
        mSharedPreferences = getSharedPreferences(Parametro.PREFERENCIA, MODE_PRIVATE);
        lista = new ArrayList<>();
        // The engine initialises asynchronously, and onInit sets the language once it reports
        // success.
        tts = new TextToSpeech(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Written before the timer is scheduled, so the first tick (delay 0) polls instead of
        // stopping at once.
        setAlertarTaxista(true);
        // A sticky restart delivers a null intent
        mNotificacionBean = intent != null ? intent.getParcelableExtra(Parametro.NOTIFICACION) : null;
        ubicacionCliente = getLatLngCliente();
        // A new trip starts with no track and a fresh set of announcements.
        lista = new ArrayList<>();
        cantidadRestanteNotificacion = 3;
        fechaNotificacion = 0;
        if (mNotificacionBean != null) {
            // Without a bean there is no foreground notification, and ticks skip polling but keep
            // running until the alert flag goes false.
            startForeground(SEGUIMIENTO_TAXISTA_SERVICE, notification());
        }

        try {
            // A repeated start replaces the timer, so the previous one stops polling.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Read from preferences on every tick, so clearing the flag there stops
                    // polling at the next tick.
                    if (isALertaTaxista()){
                        if (mNotificacionBean != null){
                            new GetPositionTaxista().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }else {
                        sendGoneBotonCancelarServicio();
                        // Cancels this TimerTask so it does not run again.
                        cancel();
                        timer = null;
                    }
                }
            }, 0, Parametro.CONSULTA_UBICACION_TAXISTA);
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
        // After a sticky restart the intent is null, so the bean is null and ticks do not poll.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            stopForeground(true);
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
        mNotificacionBean = null;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Stores the hidden state in preferences and broadcasts UPDATE_BOTON_CANCELAR on the
     * SERVICE_RESULT action for any registered receiver.
     */
    public void sendGoneBotonCancelarServicio(){
        setVisibilidadBotonCancelar(false);
        Intent messageIntent = new Intent(SeguimientoTaxitaService.SERVICE_RESULT);
        messageIntent.putExtra(Parametro.CASE_MENSAJE, BaseActionBarActivity.UPDATE_BOTON_CANCELAR);
        sendBroadcast(messageIntent);
    }

    private void leerTexto(String texto) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String utteranceId = this.hashCode() + "";
                // QUEUE_FLUSH drops anything still queued, so only the newest notice is spoken.
                tts.speak(texto, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                HashMap<String, String> map = new HashMap<>();
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                tts.speak(texto, TextToSpeech.QUEUE_FLUSH, map);
            }
        } catch (Exception e) {
            Utils.log(TAG, e);
        }
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.getDefault());
        }
    }


    /**
     * Example: a taxi 180 m away with the 250 m radius speaks "...180 metros..." and uses one
     * announcement; at 300 m, or with Integer.MAX_VALUE from a failed calculation, nothing is
     * spoken and the counters stay unchanged.
     */
    private void validarProximidadTaxista(LatLng latLng) {
        int distancia = distanciaEntreCliente_Taxista(latLng);
        if (distancia <= Parametro.RADIO_PARA_AVISO_LLEGADA_TAXISTA) {
            leerTexto("El vehículo se encuentra a " + distancia + (distancia == 1 ? " metro " : " metros ") + " del punto de encuentro");
            cantidadRestanteNotificacion--;
            fechaNotificacion = new Date().getTime();
        }
    }

    /**
     * Broadcasts only when the current activity's simple class name matches MapaActivity, so other
     * screens receive no track updates.
     */
    public void sendResult(ArrayList<LatLng> lista) {
        if (NMTaxiUsuarioApp.getCurrentActivity() != null && NMTaxiUsuarioApp.getCurrentActivity().getClass().getSimpleName().equals(MapaActivity.class.getSimpleName())) {
            Intent messageIntent = new Intent(SERVICE_RESULT);
            messageIntent.putExtra(SERVICE_RESULT, lista);
            messageIntent.putExtra(Parametro.CASE_MENSAJE, MapaActivity.UBICACION_TAXI);
            sendBroadcast(messageIntent);
        }
    }

    private LatLng getLatLngCliente() {
        float lat = mSharedPreferences.getFloat(Parametro.UBICACION_CLIENTE_LAT, 0);
        float lon = mSharedPreferences.getFloat(Parametro.UBICACION_CLIENTE_LON, 0);
        // A zero on either axis counts as unset, so this returns null. Distance checks then
        // announce nothing.
        return (lat != 0 && lon != 0) ? new LatLng(lat, lon) : null;
    }

    /**
     * commit() writes synchronously, so the timer thread's next isALertaTaxista read sees the new
     * value.
     */
    public void setAlertarTaxista(boolean alerta) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(Parametro.AVISO_LLEGADA_TAXISTA, alerta);
        editor.commit();
    }

    public void setSolicitandoServicio(boolean solicitandoServicio) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(Parametro.SOLICITANDO_SERVICIO, solicitandoServicio);
        editor.commit();
    }

    public void setVisibilidadBotonCancelar(boolean visibilidadBotonCancelar) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(Parametro.VISIBILIDAD_BOTON_CANCELAR, visibilidadBotonCancelar);
        editor.commit();
    }

    private boolean isALertaTaxista() {
        // A missing key counts as alerting enabled.
        return mSharedPreferences.getBoolean(Parametro.AVISO_LLEGADA_TAXISTA, true);
    }

    private boolean isEsperandoPasajero() {
        // A missing key counts as not waiting, so proximity announcements apply.
        return mSharedPreferences.getBoolean(Parametro.AVISO_ESPERANDO_PASAJERO, false);
    }

    /**
     * Returns Integer.MAX_VALUE on any failure, including a null client point, so nothing is
     * announced.
     */
    private int distanciaEntreCliente_Taxista(LatLng destino) {
        int distanciaEnMetros = Integer.MAX_VALUE;
        try {
            Location puntoA = new Location("");
            puntoA.setLatitude(ubicacionCliente.latitude);
            puntoA.setLongitude(ubicacionCliente.longitude);

            Location puntoB = new Location("");
            puntoB.setLatitude(destino.latitude);
            puntoB.setLongitude(destino.longitude);

            // distanceTo gives metres as a float; the cast truncates, so 250.9 m becomes 250 and
            // still falls within the radius.
            distanciaEnMetros = (int) puntoA.distanceTo(puntoB);
        } catch (Exception ignored) {
        }
        return distanciaEnMetros;
    }

    private Notification notification() {
        // Reads mNotificacionBean, which onStartCommand checks for null before calling this. The
        // notification is ongoing and not auto-cancelled, so it stays for as long as the service
        // is in the foreground.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_logonoty_icons)
                .setContentTitle(mNotificacionBean.getTitulo())
                .setTicker(mNotificacionBean.getTitulo())
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentText(mNotificacionBean.getMensaje());

        Intent intentAlarmaActivity = new Intent(this, InformacionTaxistaActivity.class);
        intentAlarmaActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentAlarmaActivity.putExtra(Parametro.NOTIFICACION, mNotificacionBean);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent but replaces
        // its extras, so a tap opens the screen with the current trip's data.
        PendingIntent contIntent = PendingIntent.getActivity(this, 0, intentAlarmaActivity, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contIntent);

        return mBuilder.build();
    }

    /**
     * The network fetch runs on a pool thread, and onPostExecute runs on the main thread, which is
     * the only place the track list and counters are changed.
     */
    private class GetPositionTaxista extends AsyncTask<Void, Void, UbicacionTaxi> {

        @Override
        protected UbicacionTaxi doInBackground(Void... params) {
            // Read once: onDestroy may clear the bean after the tick checked it.
            NotificacionBean notificacionBean = mNotificacionBean;
            // Returns null when the bean is gone or the fetch yields nothing, and onPostExecute
            // then does nothing.
            return notificacionBean != null ? NetworkUtilities.getUbicacionTaxista(notificacionBean.getTaxistaId()) : null;
        }

        @Override
        protected void onPostExecute(UbicacionTaxi ubicacionTaxi) {
            if (ubicacionTaxi != null) {
                try {
                    // Tags the fix with the trip's service id before it is saved.
                    ubicacionTaxi.setServicioId(mNotificacionBean.getServicioId());
                    ubicacionTaxiDao.insert(ubicacionTaxi);

                    lista.add(ubicacionTaxi.getCoordenadas());
                    // Adding the 501st point drops the oldest, so the list stays at 500, about 50
                    // minutes of track at the 6 s poll period.
                    if (lista.size() > 500) {
                        lista.remove(0);
                    }
                    sendResult(lista);

                    long horaAhora = new Date().getTime();
                    long tiempoDiferencia = horaAhora - fechaNotificacion;

                    if (!isEsperandoPasajero()) {
                        // Checks proximity when none has been announced yet, or when announcements
                        // remain and more than 30 s have passed, and only while alerting is still
                        // on. Example: with the count at 3 and a timestamp of 0 the check runs;
                        // after a notice at time t, the next check runs only after t+30 s; after
                        // three notices it stops.
                        if (((cantidadRestanteNotificacion > 0 && (tiempoDiferencia > (30 * 1000))) || fechaNotificacion == 0) && isALertaTaxista()) {
                            validarProximidadTaxista(ubicacionTaxi.getCoordenadas());
                        }
                    } else {
                        // Repeats the arrival message every 30 s with no limit on count, while the
                        // waiting flag stays set.
                        if (tiempoDiferencia > (30 * 1000)) {
                            leerTexto("Su móvil se encuentra en el sitio");
                            fechaNotificacion = new Date().getTime();
                        }
                    }
                } catch (Exception e) {
                    Utils.log(TAG, e);
                }
            }
        }
    }
}
