/*
 * Handles Firebase data messages by building a NotificacionBean from the message's data map and
 * acting on its type. It starts or stops the taxi tracking service, opens the info, map or message
 * screens, and writes trip flags into the "preferencias" file also used by MqttService. The cases
 * mirror MqttService's command handling with a few differences. Assignment always restarts
 * tracking, finishing does not re-enable the arrival alert, and server messages are handled here
 * as a type rather than by topic.
 */
package com.fenvirel.app.taxi340.servicio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.fenvirel.app.taxi340.NMTaxiUsuarioApp;
import com.fenvirel.app.taxi340.actividades.InformacionTaxistaActivity;
import com.fenvirel.app.taxi340.actividades.MapaActivity;
import com.fenvirel.app.taxi340.actividades.MensajeActivity;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.modelo.NotificacionBean;
import com.fenvirel.app.taxi340.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class MyFirebaseMessagingService extends FirebaseMessagingService implements TextToSpeech.OnInitListener {

    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private TextToSpeech tts;
    private String mensaje = "";

    /**
     * Context and preferences are set on every message before dispatch, because every setter below
     * writes through mSharedPreferences. Any failure is logged and the message is dropped.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        try {
            mContext = this;
            mSharedPreferences = getSharedPreferences("preferencias", MODE_PRIVATE);
            validarTipo(new NotificacionBean(remoteMessage.getData()));
        }
        catch (Exception e){
            Utils.log(TAG,e);
        }
    }

    private void validarTipo(NotificacionBean notificacionBean) {

        // Dispatches on the type cast to int; unlisted types do nothing.
        switch ((int) notificacionBean.getTipo()) {
            case NotificacionBean.TAXISTA_ASIGNADO:

                try {


                    // Closes an InformacionTaxistaActivity already showing, so the new
                    // assignment's screen replaces it.
                    if (NMTaxiUsuarioApp.getCurrentActivity() != null && NMTaxiUsuarioApp.getCurrentActivity().getClass().getSimpleName().equals(InformacionTaxistaActivity.class.getSimpleName()) ){
                        NMTaxiUsuarioApp.getCurrentActivity().finish();
                    }
                    // Stops and then always starts tracking with this notification. MqttService
                    // instead starts only if tracking is not running.
                    stopService(new Intent(mContext, SeguimientoTaxitaService.class));
                    Intent intentSeguimiento = new Intent(mContext, SeguimientoTaxitaService.class);
                    intentSeguimiento.putExtra("notificacionServicio",notificacionBean);
                    startService(intentSeguimiento);
                    Intent  viajeIntent = new Intent(mContext, InformacionTaxistaActivity.class);
                    viajeIntent.putExtra("notificacionServicio",notificacionBean);
                    viajeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (notificacionBean != null) {
                        HistorialServicioDao historialServicioDao = HistorialServicioDao.getInstance(mContext);
                        // Records the taxi's mobile number and plate against this service id in
                        // the local history.
                        historialServicioDao.actualizarMovilPlaca((int)notificacionBean.getServicioId(), notificacionBean.getTaxistaMovil(), notificacionBean.getTaxistaPlaca());
                    }
                    startActivity(viajeIntent);

                } catch (Exception e){
                    Utils.log(TAG,e);
                }

                break;

            case NotificacionBean.SERVICIO_FINALIZADO:
                try {
                    // Resets the trip to id -1, no pending request and coordinates 0,0. Unlike
                    // MqttService, it leaves the arrival alert flag untouched.
                    setServicio(-1);
                    setSolicitandoServicio(false);
                    setLatLngServicioABordo(null);
                    stopService(new Intent(mContext, SeguimientoTaxitaService.class));
                    Intent viajeIntent = new Intent( this, InformacionTaxistaActivity.class);
                    viajeIntent.putExtra("notificacionServicio",notificacionBean);
                    viajeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(viajeIntent);
                } catch (Exception e){
                    Utils.log(TAG,e);
                }
                break;

            case NotificacionBean.LEER_MENSAJE_SERVIDOR:
                mensaje = notificacionBean.getMensajeInterno();

                // Only catalog type "11" acts. It stores the location, closes the taxi info
                // screen, turns off the arrival alert and opens the map, reusing an existing
                // MapaActivity through SINGLE_TOP and CLEAR_TOP.
                switch (notificacionBean.getCatalogBean().getType()) {
                    case "11" :
                        setLatLngServicioABordo(notificacionBean.getLatLng());
                        if (NMTaxiUsuarioApp.getCurrentActivity() != null && NMTaxiUsuarioApp.getCurrentActivity().getClass().getSimpleName().equals(InformacionTaxistaActivity.class.getSimpleName()) ){
                            NMTaxiUsuarioApp.getCurrentActivity().finish();
                        }
                        setAlertarTaxista(false);
                        Intent intentMapa = new Intent( this, MapaActivity.class);
                        intentMapa.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        intentMapa.putExtra("notificacionServicio",notificacionBean);
                        startActivity(intentMapa);

                        break;
                }
                break;

            case NotificacionBean.MENSAJE_TAXISTA:
                Intent intentMensaje = new Intent( this, MensajeActivity.class);
                intentMensaje.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                intentMensaje.putExtra("notificacionServicio",notificacionBean);
                startActivity(intentMensaje);

                break;

            case NotificacionBean.SERVICIO_CANCELAR:
                // Cancellation clears the trip id, request flag and coordinates, turns off the
                // arrival alert, stops tracking and shows the message screen.
                setServicio(-1);
                setSolicitandoServicio(false);
                setLatLngServicioABordo(null);
                setAlertarTaxista(false);
                stopService(new Intent(mContext, SeguimientoTaxitaService.class));
                Intent intentCancelar = new Intent( this, MensajeActivity.class);
                intentCancelar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                intentCancelar.putExtra("notificacionServicio",notificacionBean);
                startActivity(intentCancelar);

                break;

        }
    }
    /**
     * Synchronous commit, so the -1 written on finish or cancel is visible to readers immediately.
     */
    public void setServicio(long servicioId){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong("servicioId", servicioId);
        editor.commit();
    }
    public void setSolicitandoServicio(boolean solicitandoServicio){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("solicitandoServicio", solicitandoServicio);
        editor.commit();
    }

    public void setAlertarTaxista(boolean alerta){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("avisoLlegadaTaxista",alerta);
        editor.commit();
    }

    @Override
    public void onInit(int status) {

    }
    /**
     * Casts the doubles to float, keeping about 7 significant digits; null writes 0,0.
     */
    public void setLatLngServicioABordo(LatLng latLng){
        try {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            if ( latLng != null) {
                editor.putFloat("latitud",(float)latLng.latitude);
                editor.putFloat("longitud",(float)latLng.longitude);
            }
            else {
                editor.putFloat("latitud",0);
                editor.putFloat("longitud",0);
            }
            editor.commit();
        }
        catch (Exception e){
            Utils.log(TAG,e);
        }
    }

    private void leerTexto(String texto){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String utteranceId=this.hashCode() + "";
                tts.speak(texto,  TextToSpeech.QUEUE_FLUSH, null, utteranceId);
            } else {
                HashMap<String, String> map = new HashMap<>();
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
                tts.speak(texto, TextToSpeech.QUEUE_FLUSH, map);
            }
        }
        catch (Exception e){
            Utils.log(TAG,e);
        }
    }

    /**
     * Stops and releases the speech engine, if one exists, before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }
}
