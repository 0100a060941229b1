/*
 * Shared keys for intent extras and the "preferencias" SharedPreferences file, plus polling
 * intervals, distances and durations. The tracking service reads the client location, alert and
 * waiting flags through these keys and polls on the CONSULTA_UBICACION_TAXISTA period. The numeric
 * values are all in milliseconds, except RADIO_PARA_AVISO_LLEGADA_TAXISTA, which is in metres.
 */
package com.fenvirel.app.taxi340.utils;

public class Parametro {

    /**
     * Accepts a local part of letters, digits, underscore, hyphen or plus, with optional
     * dot-separated segments, then "@", domain labels, and a final label of at least two letters.
     */
    public static final String PATRON_CORREO =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    public static final String DIRECCION_BEAN = "direccionBean";
    public static final String PUNTO_STREET_VIEW = "puntoStreetView";
    public static final String EXISTE_DB = "DbExiste";
    public static final String FOTO_USUARIO = "fotoUsuario";
    /**
     * Extra key for the trip's notification data, used both in the service start intent and in the
     * intent the notification opens.
     */
    public static final String NOTIFICACION = "notificacionServicio";
    public static final String SERVICIO_ID = "servicioId";
    public static final String PREFERENCIA = "preferencias";
    public static final String PROPERTY_REG_ID = "registration_id";

    public static final String CASE_MENSAJE = "casoMensaje";
    public static final String LATITUD = "latitud";
    public static final String LONGITUD = "longitud";
    public static final String AVISO_LLEGADA_TAXISTA = "avisoLlegadaTaxista";
    public static final String AVISO_ESPERANDO_PASAJERO = "avisoEsperandoPasajero";
    public static final String UBICACION_CLIENTE_LAT = "ubicacionClienteLat";
    public static final String UBICACION_CLIENTE_LON = "ubicacionClienteLon";
    public static final String SOLICITANDO_SERVICIO = "solicitandoServicio";
    public static final String VISIBILIDAD_BOTON_CANCELAR = "visibilidadBotonCancelar";
    public static final String VERSION_PUBLICADA = "updateAppUser";
    public static final String SEGUIMIENTO_TAXISTA = "seguimientoTaxista";

    public static final String AUTHTOKEN_TYPE = "authtokenType";
    public static final String PARAMETRO_USERNAME = "usuario";
    public static final String PARAMETRO_PASSWORD = "password";
    public static final String UPDATE = "update";

    public static final long CONSULTA_UBICACION_TODOS_TAXI = 5 * 1000;
    /**
     * Fixed-rate period of the taxi tracking timer; the first tick runs with no delay.
     */
    public static final long CONSULTA_UBICACION_TAXISTA = 6 * 1000;

    /**
     * Compared with "<=" against a truncated distance, so exactly 250 m still triggers a notice.
     */
    public static final int RADIO_PARA_AVISO_LLEGADA_TAXISTA = 250; // metros
    public static final int VIBRAR_SHORT = 500; // (milisegundos)
    public static final int VIBRAR_LONG = 1000; // (milisegundos)

    public static final int UPDATE_INTERVAL_IN_MILLISECONDS = 1 * 1000;
    /**
     * Half of UPDATE_INTERVAL_IN_MILLISECONDS, so 1000 / 2 = 500 ms.
     */
    public static final int FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
}
