/*
 * Keeps one MQTT connection open for the stored user and turns each incoming JSON message into app
 * actions. onCreate reads the user and broker address and builds two wildcard topics.
 * onStartCommand connects once; a successful connection subscribes, and so does every automatic
 * reconnect. Every delivery goes through mensajeEntrante. It parses a NotificacionBean,
 * acknowledges it when asked, and sends it either to servicio (speech and map) or to
 * ejecutarComando (command types). Both paths start the tracking service or activities and write
 * trip state into the "preferencias" file, which the Firebase services also write to.
 */
package com.fenvirel.app.taxi340.servicio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.fenvirel.app.taxi340.NMTaxiUsuarioApp;
import com.fenvirel.app.taxi340.actividades.InformacionTaxistaActivity;
import com.fenvirel.app.taxi340.actividades.MapaActivity;
import com.fenvirel.app.taxi340.actividades.MensajeActivity;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.dao.UserBeanDao;
import com.fenvirel.app.taxi340.modelo.NotificacionBean;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Locale;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MqttService extends Service implements TextToSpeech.OnInitListener {
    final String all = "all";
    private static final String TAG = MqttService.class.getSimpleName();
    public static int CODIGO_MQTT = 84;

    /**
     * Default broker URI. onCreate replaces it with the "mqtt" value from the default shared
     * preferences when one is set. Because the field is static, the last value read applies to
     * every instance.
     */
    static String MQTTHOST = "tcp://203.0.113.10:1883";

    private MqttAndroidClient client;

    /**
     * Both topics are built in onCreate only when a user is stored; otherwise they stay null.
     */
    private String TOPIC_MENSAJE;
    private String TOPIC_COMANDO;

    /**
     * Topic pieces joined around the user id. For id 42 the topics become
     * "/novus/nmtaxi/42/mensaje/#" and "/novus/nmtaxi/42/comando/#", where "#" matches any deeper
     * level. mensajeEntrante later routes by searching the incoming topic for these two middle
     * pieces.
     */
    private String topicBase = "/novus/nmtaxi/";
    private String mensaje = "/mensaje/";
    private String comando = "/comando/";

    private PersonaBean mPersonaBean;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private TextToSpeech tts;
    public MqttService() {
    }

    public void onCreate() {
        super.onCreate();
        mContext = this;
        UserBeanDao userBeanDao = UserBeanDao.getInstance(mContext);
        mPersonaBean = userBeanDao.getUserBean();
        // The same preference file name is used by both Firebase services, so trip flags written
        // here and there share keys.
        mSharedPreferences = getSharedPreferences("preferencias", MODE_PRIVATE);
        MQTTHOST = PreferenceManager.getDefaultSharedPreferences(this).getString("mqtt", MQTTHOST);
        // The engine starts asynchronously and calls onInit on this service when it is ready.
        tts = new TextToSpeech(this, this);
        if (mPersonaBean != null ){
            TOPIC_MENSAJE = topicBase+mPersonaBean.getId()+mensaje+"#";
            TOPIC_COMANDO = topicBase+mPersonaBean.getId()+comando+"#";
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // One client per service: a repeated start keeps the one already made.
        if (client == null) {
            conectarMqtt();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The new
        // instance has a null client, so it connects again.
        return START_STICKY;
    }
    private void conectarMqtt() {
        // A fresh random client id is generated on each connect.
        String clientId = MqttClient.generateClientId();

        try {
            client = new MqttAndroidClient(this.getApplicationContext(), MQTTHOST, clientId);

            client.setCallback(new MqttCallbackExtended() {
                public void connectComplete(boolean reconnect, String serverURI) {
                    // After an automatic reconnect the callback subscribes again. The first
                    // connection subscribes from the connect listener's onSuccess instead.
                    if (reconnect) {
                        Log.e(TAG, "Reconnected to: " + serverURI);
                        setSubscription();
                    } else {
                        Log.e(TAG, "Connected to: " + serverURI);

                    }
                }
                public void connectionLost(Throwable cause) {
                    Log.e(TAG, "The Connection was lost.");

                }

                // Messages reaching the client-wide callback take the same route as the per-topic
                // listener.
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    mensajeEntrante(topic,message);
                }
                public void deliveryComplete(IMqttDeliveryToken token) {
                }


            });
            MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();
            // Automatic reconnect keeps the link after the first success. cleanSession false asks
            // the broker to keep the session state between connections.
            mqttConnectOptions.setAutomaticReconnect(true);
            mqttConnectOptions.setCleanSession(false);
            try {
                client.connect(mqttConnectOptions, null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        // In-memory buffer of up to 100 messages published while offline. It is
                        // not persisted, so it is lost with the process, and the oldest entries
                        // are kept rather than dropped when it fills.
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        disconnectedBufferOptions.setBufferEnabled(true);
                        disconnectedBufferOptions.setBufferSize(100);
                        disconnectedBufferOptions.setPersistBuffer(false);
                        disconnectedBufferOptions.setDeleteOldestMessages(false);
                        client.setBufferOpts(disconnectedBufferOptions);
                        setSubscription();
                    }
                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        // Failure to connect stops the service, so nothing stays running without a
                        // connection.
                        Log.e(TAG, "Failed to connect to: " + MQTTHOST);
                        try {
                            stopForeground(true);
                            // Automatic reconnect applies only after a first connection, so the
                            // service stops and the next start connects anew.
                            stopSelf();
                        }
                        catch (Exception e) {
                            Utils.log(TAG,e);
                        }
                    }
                });

            } catch (MqttException ex){
                ex.printStackTrace();
            }
        }
        catch (Exception e){
            Utils.log(TAG,e);
        }

    }

    /**
     * Subscribes at QoS 0, meaning at most once with no redelivery. The first call only logs the
     * result. The second registers a listener for the same topic filter that passes each message
     * to mensajeEntrante.
     */
    public void subscribeToTopic(final String subscriptionTopic) {
        try {
            client.subscribe(subscriptionTopic,0,null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    Log.e(TAG, "Subscribed! "+subscriptionTopic);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    Log.e(TAG, "Failed to subscribe");
                }
            });
            client.subscribe(subscriptionTopic,0, new IMqttMessageListener() {
                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    mensajeEntrante(topic,message);
                }
            });
        } catch (MqttException ex){
            System.err.println("Exception whilst subscribing");
            ex.printStackTrace();
        }
    }

    /**
     * Called both after the first connection and after every reconnect, so both topics are always
     * requested together.
     */
    private void setSubscription(){
        subscribeToTopic(TOPIC_MENSAJE);
        subscribeToTopic(TOPIC_COMANDO);
    }

    /**
     * Only started, never bound; returning null refuses binding.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

 

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        // Unsubscribes and disconnects before unregisterResources releases the Android client's
        // service binding. A failure part way skips the remaining steps and is only logged.
        try {
            client.unsubscribe(TOPIC_MENSAJE);
            client.unsubscribe(TOPIC_COMANDO);
            client.disconnect();
            client.unregisterResources();
        } catch (MqttException e) {
           Utils.log(TAG,e);
        }

        try {
            stopForeground(true);
        }
        catch (Exception e) {
            Utils.log(TAG,e);
        }

    }

    /**
     * The payload bytes are decoded with the platform charset and checked as JSON by JSONObject.
     * Gson then maps them onto NotificacionBean, with dates read as "dd-MM-yyyy h:mm:ss a". Any
     * parse or handling error is logged and the message is dropped.
     */
    private void mensajeEntrante(String topic, MqttMessage message) {
        try {

            if (message != null && message.getPayload() != null){
                String json = new String(message.getPayload());
                Log.e(TAG,json);
                JSONObject jsonObject = new JSONObject(json);
                final Gson gson = new GsonBuilder().setDateFormat("dd-MM-yyyy h:mm:ss a").disableHtmlEscaping().serializeNulls().create();
                NotificacionBean notificacionBean = gson.fromJson( jsonObject.toString(), NotificacionBean.class);

                // When the sender asks for confirmation, the topic is reported back through
                // NetworkUtilities before any handling.
                if (notificacionBean.isConfirmar()) {
                    NetworkUtilities.confirmarMqtt(topic);
                }

                // Type LEER_MENSAJE_SERVIDOR wins over the topic. A message on ".../42/comando/x"
                // with that type goes to servicio, not ejecutarComando. Both the message path and
                // that type clear the waiting-for-passenger flag first.
                if ( topic.contains(mensaje) || notificacionBean.getTipo() == NotificacionBean.LEER_MENSAJE_SERVIDOR) {
                    setEsperandoPasajero(false);
                    servicio(notificacionBean);
                }
                else if (topic.contains(comando)) {
                    ejecutarComando(notificacionBean);
                }
            }
        } catch (Exception e) {
            Log.e(TAG,e.toString());
        }
    }
    /**
     * Dispatches on the type cast to int; types not listed are ignored.
     */
    private void ejecutarComando(NotificacionBean notificacionBean) {
        switch ((int) notificacionBean.getTipo()) {
            case NotificacionBean.TAXISTA_ASIGNADO:

                try {

                    // Closes an InformacionTaxistaActivity already on screen, so the new
                    // assignment opens a fresh one.
                    if (NMTaxiUsuarioApp.getCurrentActivity() != null && NMTaxiUsuarioApp.getCurrentActivity().getClass().getSimpleName().equals(InformacionTaxistaActivity.class.getSimpleName()) ){
                        NMTaxiUsuarioApp.getCurrentActivity().finish();
                    }

                    // Stops any tracking in progress, then starts tracking with this notification
                    // only if the stop has left it not running.
                    stopService(new Intent(mContext, SeguimientoTaxitaService.class));


                    if (!Utils.isMyServiceRunning(mContext,SeguimientoTaxitaService.class)) {
                        Intent intent2 = new Intent(mContext, SeguimientoTaxitaService.class);
                        intent2.putExtra("notificacionServicio",notificacionBean);
                        startService(intent2);
                    }


                    Intent  viajeIntent = new Intent(mContext, InformacionTaxistaActivity.class);
                    viajeIntent.putExtra("notificacionServicio",notificacionBean);
                    // NEW_TASK is required to start an activity from a service context.
                    viajeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    if (notificacionBean != null) {
                        HistorialServicioDao historialServicioDao = HistorialServicioDao.getInstance(mContext);
                        // Stores the taxi's mobile number and plate for this service id in the
                        // local history.
                        historialServicioDao.actualizarMovilPlaca((int)notificacionBean.getServicioId(), notificacionBean.getTaxistaMovil(), notificacionBean.getTaxistaPlaca());
                    }
                    startActivity(viajeIntent);

                } catch (Exception e){
                    Utils.log(TAG,e);
                }

                break;

            case NotificacionBean.SERVICIO_FINALIZADO:
                try {
                    // Clears the active trip: id -1, no pending request, coordinates 0,0. It turns
                    // the taxi arrival alert back on, unlike cancellation, which leaves it off.
                    setServicio(-1);
                    stopService(new Intent(mContext, SeguimientoTaxitaService.class));
                    setSolicitandoServicio(false);
                    setLatLngServicioABordo(null);
                    setAlertarTaxista(true);
                    Intent viajeIntent = new Intent( this, InformacionTaxistaActivity.class);
                    viajeIntent.putExtra("notificacionServicio",notificacionBean);
                    viajeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(viajeIntent);
                } catch (Exception e){
                    Utils.log(TAG,e);
                }
                break;

            case NotificacionBean.MENSAJE_TAXISTA:
                Intent intentMensaje = new Intent( this, MensajeActivity.class);
                // SINGLE_TOP with CLEAR_TOP reuses a MensajeActivity already in the task instead
                // of stacking another.
                intentMensaje.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                intentMensaje.putExtra("notificacionServicio",notificacionBean);
                startActivity(intentMensaje);

                break;
            case NotificacionBean.SERVICIO_CANCELAR:
                // Cancellation resets every trip flag, including the waiting flag, before stopping
                // tracking and showing the message.
                setServicio(-1);
                setSolicitandoServicio(false);
                setLatLngServicioABordo(null);
                setAlertarTaxista(false);
                setEsperandoPasajero(false);
                stopService(new Intent(mContext, SeguimientoTaxitaService.class));
                Intent intentCancelar = new Intent( this, MensajeActivity.class);
                intentCancelar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                intentCancelar.putExtra("notificacionServicio",notificacionBean);
                startActivity(intentCancelar);
                break;
            case NotificacionBean.ESPERANDO_PASAJERO:
                // Sets the waiting flag and then runs the same handling as a server message.
                setEsperandoPasajero(true);
                servicio(notificacionBean);
                break;

        }
    }

    /**
     * commit writes synchronously, so other components read the new id as soon as this returns.
     * The finish and cancel cases write -1.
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

    /**
     * Speaks the internal message, dropping any speech still queued. Only catalog type "11" does
     * more: it stores the pickup point, closes the taxi info screen, turns off the arrival alert
     * and opens the map. Other types are only spoken.
     */
    private void servicio(NotificacionBean notificacionBean) {

        leerTexto(notificacionBean.getMensajeInterno());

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
    }

    /**
     * Coordinates are stored as floats, about 7 significant digits, so 4.60971234 is kept as
     * roughly 4.609712. A null location writes 0,0.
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
    public void setAlertarTaxista(boolean alerta){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("avisoLlegadaTaxista",alerta);
        editor.commit();
    }

    public void setEsperandoPasajero(boolean alerta){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean("avisoEsperandoPasajero",alerta);
        editor.commit();
    }

    @Override
    public void onInit(int status) {
        // The default locale is applied only when the engine starts successfully.
        if (status == TextToSpeech.SUCCESS) {
            tts.setLanguage(Locale.getDefault());
        }
    }

    private void leerTexto(String texto){
        try {
            // API 21 and later take a Bundle and an utterance id, here built from the service hash
            // code. Older versions take the id in a HashMap of parameters.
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
}
