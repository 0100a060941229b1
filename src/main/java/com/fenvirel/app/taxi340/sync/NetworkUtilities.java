/*
 * Sends the app's requests to a backend over HTTP POST and turns the replies into model objects.
 * Each public static method first calls getIp, which rereads host, port and path from the default
 * SharedPreferences and rebuilds every endpoint field. It then builds a JSON body (a plain-text
 * body in confirmarMqtt), opens a connection through one of the two connection helpers, writes the
 * body, and parses the reply only on status 200. The endpoint URLs are mutable static fields
 * shared by all callers, so a changed preference takes effect on the next request. The calls block
 * the calling thread on network I/O, and a missing connection, a non-200 status or any exception
 * yields null instead of a thrown error.
 */
package com.fenvirel.app.taxi340.sync;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.fenvirel.app.taxi340.NMTaxiUsuarioApp;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.modelo.DireccionBean;
import com.fenvirel.app.taxi340.modelo.HistorialServicio;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.modelo.Respuesta;
import com.fenvirel.app.taxi340.modelo.Servicio;
import com.fenvirel.app.taxi340.modelo.UbicacionTaxi;
import com.fenvirel.app.taxi340.utils.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Provides utility methods for communicating with the server.
 */
public class NetworkUtilities {

	/**
	 * Prefix for every log line written here; the catch blocks append the endpoint URL to it so a
	 * logged exception shows which request failed.
	 */
	private static final String TAG = NetworkUtilities.class.getSimpleName();
	/**
	 * Resolved once, when the class is first loaded, so the application context returned by
	 * NMTaxiUsuarioApp.getContext() has to exist by then; getIp later reads from this same
	 * instance.
	 */
	static SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NMTaxiUsuarioApp.getContext());
	public static String IP = pref.getString("ip", NMTaxiUsuarioApp.getContext().getString(R.string.configuracion_ip)).replaceAll(" ", "");
    /**
     * Path placed right after the port; the endpoint suffixes below are appended with no
     * separator, so "/taxi/" gives ".../taxi/user/loginCliente" while "/taxi" would give
     * ".../taxiuser/loginCliente".
     */
    public static String NEXT_BASE_URL = pref.getString("nexturl", NMTaxiUsuarioApp.getContext().getString(R.string.configuracion_next_url)).replaceAll(" ", "");
    public static String PUERTO = pref.getString("puerto", NMTaxiUsuarioApp.getContext().getString(R.string.configuracion_puerto)).replaceAll(" ", "");
    public static  String BASE_URL = "http://"+IP+":"+PUERTO+NEXT_BASE_URL;
	/**
	 * These initial values come from the preferences read at class load, but getIp overwrites each
	 * of them at the start of every request. An endpoint added here also has to be rebuilt in
	 * getIp, or it keeps the host from class load after the preference changes.
	 */
	public static  String URL_LOGIN              		= BASE_URL + "user/loginCliente";
    public static  String SET_USER_BEAN                 = BASE_URL + "user/setUserBean";
    public static  String REGISTRAR_USUARIO              		= BASE_URL + "user/registrarCliente";
    public static  String SET_SERVICIO                 = BASE_URL + "service/request";
    /**
     * Used by respuestaServicio, which posts an activity id for a service to this address.
     */
    public static  String CANCELAR_SERVICIO            = BASE_URL + "service/cancel";
    public static  String GET_DIRECCIONES                = BASE_URL + "directorio/findByDirectorioId";
    public static  String GET_UBICACION_TAXISTA_ASIGNADO = BASE_URL + "user/locationTaxi";
    public static  String GET_ALL_UBICACION_TAXISTAS     = BASE_URL + "user/cercanosTaxis";
    public static  String SEND_MENSAJE     				= BASE_URL + "user/enviaMensaje";
    public static  String SEND_CALIFICACION      		= BASE_URL + "user/saveCalificacion";
    public static  String GET_RATE      					= BASE_URL + "service/rate";
    public static  String EDITAR_DIRECCION           = BASE_URL + "directorio/update";
    public static  String GET_SERVICIO                 = BASE_URL + "user/serviciosCliente";
    /**
     * The only endpoint that receives a text/plain body, sent by confirmarMqtt.
     */
    public static  String CONFIRMAR_MQTT               = BASE_URL + "mensaje/confirmMqttUser";
    /**
     * Called by getParametros with the short splash timeout instead of the 30-second one.
     */
    public static  String GET_PARAMETROS               = BASE_URL + "properties/findbyall";

	/**
	 * Applied separately as the connect timeout and as the read timeout, so a single request can
	 * wait roughly 30 s to connect and another 30 s for each read.
	 */
	public static final int HTTP_REQUEST_TIMEOUT_MS = 30*1000;
	/**
	 * Used only by getParametros, where a slow server makes the call give up after about 3 s per
	 * phase.
	 */
	public static final int HTTP_REQUEST_TIMEOUT_MS_SPLASH = 3000;


    //Parametro para enviar el usuario

    public static final String PARAMETRO_USUARIO = "user";
    /**
     * Keys of the login body in authenticate: PARAMETRO_USUARIO and PARAMETRO_PASSWORD sit at the
     * top level, while PARAMETRO_EMPRESAID is the key inside the nested "empresa" object.
     */
    public static final String PARAMETRO_PASSWORD = "password";
    public static final String PARAMETRO_EMPRESAID = "id";
    public static final String PARAMETRO_MOBILE = "mobile";


	/**
	 * Rebuilds the connection settings from the current preferences so that a host, port or path
	 * edited while the app runs is used by the next request. The base URL has to be rebuilt before
	 * the endpoints, because each endpoint is concatenated from the value BASE_URL holds at that
	 * moment.
	 */
	private static void getIp(){
		IP = pref.getString("ip", NMTaxiUsuarioApp.getContext().getString(R.string.configuracion_ip)).replaceAll(" ", "");
		PUERTO = pref.getString("puerto", NMTaxiUsuarioApp.getContext().getString(R.string.configuracion_puerto)).replaceAll(" ", "");
        NEXT_BASE_URL = pref.getString("nexturl", NMTaxiUsuarioApp.getContext().getString(R.string.configuracion_next_url)).replaceAll(" ", "");
		// Same composition as the field initializer; the endpoints below depend on this value
		// being updated first.
		BASE_URL = "http://"+IP+":"+PUERTO+NEXT_BASE_URL;
		// Mirrors the endpoint declarations one for one; every endpoint field declared above is
		// reassigned here.
		URL_LOGIN              	= BASE_URL + "user/loginCliente";
		SET_USER_BEAN           = BASE_URL + "user/setUserBean";
		REGISTRAR_USUARIO      = BASE_URL + "user/registrarCliente";
		SET_SERVICIO            = BASE_URL + "service/request";
		GET_DIRECCIONES         = BASE_URL + "directorio/findByDirectorioId";
		CANCELAR_SERVICIO      	  = BASE_URL + "service/cancel";
		GET_UBICACION_TAXISTA_ASIGNADO = BASE_URL + "user/locationTaxi";
		GET_ALL_UBICACION_TAXISTAS     = BASE_URL + "user/cercanosTaxis";
        SEND_MENSAJE     					= BASE_URL + "user/enviaMensaje";
        SEND_CALIFICACION     	    			= BASE_URL + "user/saveCalificacion";
		EDITAR_DIRECCION      		= BASE_URL + "directorio/update";
        GET_SERVICIO    = BASE_URL + "user/serviciosCliente";
        GET_RATE      = BASE_URL + "service/rate";
        CONFIRMAR_MQTT  = BASE_URL + "mensaje/confirmMqttUser";
        GET_PARAMETROS  = BASE_URL + "properties/findbyall";
	}

    /**
     * Prepares, without connecting, a POST connection that sends and accepts JSON. The caller
     * supplies the body length for the Content-Length header, and the same timeout value is used
     * for both connecting and reading. Callers either call connect() or let getOutputStream open
     * the connection, then write the body before asking for the response code.
     */
    private static HttpURLConnection getHttpURLConnection(String urlNombre, boolean output, boolean input, int contentLength, int http_requet_time_out) throws Exception {
        URL url = new URL(urlNombre);
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // Output has to be enabled for the caller to obtain the request body stream; every caller
        // here passes true.
        urlConnection.setDoOutput(output);
        urlConnection.setDoInput(input);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        urlConnection.setRequestProperty("Accept", "application/json");
        // Carries the length the caller computed from the body it is about to write.
        urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(contentLength));
        // Disables the HTTP cache so every call reaches the server rather than reusing a stored
        // reply.
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(http_requet_time_out);
        urlConnection.setReadTimeout(http_requet_time_out);
        return urlConnection;

    }

    /**
     * Same setup as getHttpURLConnection except that the body is declared as text/plain, for a raw
     * string instead of JSON; Accept stays JSON because the reply is still parsed with Gson.
     * confirmarMqtt is its only caller.
     */
    private static HttpURLConnection getHttpURLConnectionTextPlain(String urlNombre, boolean output, boolean input, int contentLength, int http_requet_time_out) throws Exception {
        URL url = new URL(urlNombre);
        final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setDoOutput(output);
        urlConnection.setDoInput(input);
        urlConnection.setRequestMethod("POST");
        urlConnection.setRequestProperty("Content-Type", "text/plain");
        urlConnection.setRequestProperty("Accept", "application/json");
        urlConnection.setRequestProperty("Content-Length", "" + Integer.toString(contentLength));
        urlConnection.setUseCaches(false);
        urlConnection.setConnectTimeout(http_requet_time_out);
        urlConnection.setReadTimeout(http_requet_time_out);
        return urlConnection;

    }

	/**
	 * Reads a whole stream into one string: the "\\A" delimiter matches only the start of input,
	 * so Scanner.next returns everything up to the end as a single token. An empty stream makes
	 * next() throw NoSuchElementException, which is caught so the method returns "" instead.
	 */
	private static String convertStreamToString(InputStream is) {
        String s = "";
        try {
            s = new Scanner(is).useDelimiter("\\A").next();
        } catch (NoSuchElementException e) {
            // empty stream
        }
        return s;
    }

	
	/**
     * Connects to the server and authenticates the provided username and
     * password.
     *
     * @param username The user's username
     * @param password The user's password
     * @return The authenticated user, or null on failure.
     */
    public static PersonaBean authenticate(final String username, final String password) {
			// Refreshes URL_LOGIN from the preferences before it is used below.
			getIp();
	        PersonaBean personaBean = null;

	        HttpURLConnection urlConnection = null;
            // When Utils.isOnline returns false, no request is made and the method returns null,
            // the same value as for a failed login.
            if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
                try {
                    // Builds a body of the form {"user":..., "password":...,
                    // "empresa":{"id":...}}, where the company id comes from the static
                    // PersonaBean.empresaId rather than from the arguments.
                    final JSONObject jsonUsuario = new JSONObject();
                    jsonUsuario.put(PARAMETRO_USUARIO, username);
                    jsonUsuario.put(PARAMETRO_PASSWORD, password);

                    final JSONObject jsonEmpresa = new JSONObject();
                    jsonEmpresa.put(PARAMETRO_EMPRESAID, PersonaBean.empresaId);
                    jsonUsuario.put("empresa", jsonEmpresa);

                    // The header length is the byte count of the same toString output that is
                    // written below, so header and body agree as long as both use the default
                    // charset.
                    urlConnection = getHttpURLConnection(URL_LOGIN, true, true, jsonUsuario.toString().getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                    // Opens the connection explicitly before the output stream is requested.
                    urlConnection.connect();

                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(jsonUsuario.toString());
                    // Closing the writer flushes the body; it has to happen before
                    // getResponseCode, which completes the request and reads the status.
                    outputStreamWriter.close();

                    // Only status 200 counts as success; any other code, including other 2xx
                    // codes, falls to the else branch and leaves the result null.
                    if (urlConnection.getResponseCode() == 200) {
                        final StringBuilder sb = new StringBuilder();
                        // readLine drops line terminators, so a multi-line reply is joined without
                        // them; for JSON this is harmless because raw line breaks can only appear
                        // between tokens.
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        sb.setLength(0);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }
                        JSONObject jsonObjectResultado = new JSONObject(sb.toString());

                        // PersonaBean.jsonToUserBan maps the reply object to a bean; the null
                        // check handles a null result from it, and the login name is then copied
                        // onto the bean from the argument rather than from the reply.
                        personaBean = PersonaBean.jsonToUserBan(jsonObjectResultado);

                        if(personaBean != null){
                            personaBean.setUser(username);
                        }

                    }
                    else {
                        // Reads the error body so its text can be logged; the method still returns
                        // null.
                        final String error = convertStreamToString(urlConnection.getInputStream());
                        Utils.log(TAG, error);
                    }

                }catch (Exception ex){
                    // Any exception, from building the JSON to a timeout or a malformed reply, is
                    // logged with the endpoint URL and swallowed, so the caller sees only a null
                    // result.
                    Utils.log(TAG+" "+URL_LOGIN, ex);
                } finally {
                    // Runs on success and on failure alike, releasing the connection;
                    // urlConnection is still null when the failure happened before it was created.
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
            return personaBean;
    }

    /**
     * Sends the user's data to the server.
     *
     * @return The server response, or null on failure.
     */
    public static Respuesta setUserBean(final PersonaBean personaBean) {

        // Refreshes SET_USER_BEAN before the request is built.
        getIp();
        HttpURLConnection urlConnection = null;
        Respuesta respuesta = null;

            if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
                try {

                    // Writer configuration: only fields marked with Gson's @Expose annotation are
                    // serialized, null fields are written as explicit null keys, HTML characters
                    // such as < and = are left unescaped, and dates use day-month-year with a
                    // 12-hour clock and an AM/PM marker.
                    final Gson gson = new GsonBuilder()
                            .setDateFormat("dd-MM-yyyy h:mm:ss a")
                            .disableHtmlEscaping()
                            .excludeFieldsWithoutExposeAnnotation()
                            .serializeNulls()
                            .create();

                    // Gson's output is parsed into a JSONObject and serialized again, so the text
                    // actually sent is JSONObject's rendering of the same data; a PersonaBean that
                    // Gson cannot serialize throws here and ends in the catch block.
                    final JSONObject jsonUsuario = new JSONObject(gson.toJson(personaBean));

                    final String stringJson = jsonUsuario.toString();

                    urlConnection = getHttpURLConnection(SET_USER_BEAN, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                    urlConnection.connect();

                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(stringJson);
                    outputStreamWriter.close();

                    if (urlConnection.getResponseCode() == 200) {

                        // The reader omits the @Expose restriction, so every non-transient field
                        // of Respuesta can be filled from the reply; the date pattern has to match
                        // the one the server writes.
                        final Gson gsonReader = new GsonBuilder()
                                .setDateFormat("dd-MM-yyyy h:mm:ss a")
                                .disableHtmlEscaping()
                                .serializeNulls()
                                .create();

                        final StringBuilder sb = new StringBuilder();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        sb.setLength(0);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }

                        // Gson returns null for an empty reply body, so a 200 with no content also
                        // yields null.
                        respuesta = gsonReader.fromJson(sb.toString(), Respuesta.class);
                    }
                    else {
                        final String error = convertStreamToString(urlConnection.getInputStream());
                        Utils.log(TAG, error);
                    }
                }catch (Exception ex){
                    Utils.log(TAG+" "+SET_USER_BEAN, ex);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }

        return respuesta;
    }

    /**
     * Registers a new user on the server.
     *
     * @return The server response, or null on failure.
     */
    public static Respuesta registrarUsuario(final PersonaBean personaBean) {

        // Refreshes REGISTRAR_USUARIO from the preferences.
        getIp();
        Respuesta respuesta = null;
        HttpURLConnection urlConnection = null;

        if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {

            try {

                // The body is whatever PersonaBean.toJson produces; a null personaBean throws a
                // NullPointerException here, which the catch block logs, so the method returns
                // null.
                final JSONObject jsonUsuario = personaBean.toJson();

                final String stringJson = jsonUsuario.toString();

                // Length is taken from the same string that is written below.
                urlConnection = getHttpURLConnection(REGISTRAR_USUARIO, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                urlConnection.connect();

                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(stringJson);
                outputStreamWriter.close();

                if (urlConnection.getResponseCode() == 200) {

                    final StringBuilder sb = new StringBuilder();
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    sb.setLength(0);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                    // Created only after a 200 reply has been read; the same reader configuration
                    // as in setUserBean.
                    final Gson gsonReader = new GsonBuilder()
                            .setDateFormat("dd-MM-yyyy h:mm:ss a")
                            .disableHtmlEscaping()
                            .serializeNulls()
                            .create();
                    respuesta = gsonReader.fromJson(sb.toString(), Respuesta.class);

                }else {
                    final String error = convertStreamToString(urlConnection.getInputStream());
                    Utils.log(TAG, error);
                }
            }catch (Exception ex){
                // Logged with the registration URL; the caller receives null for offline, non-200
                // and exception cases alike.
                Utils.log(TAG+" "+REGISTRAR_USUARIO, ex);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        return respuesta;
    }


    /**
     * Requests a service from the server.
     * @return The server response, or null on failure.
     */
    public static Respuesta setServicio(Servicio mServicio)  {
		
			// Refreshes SET_SERVICIO before use.
			getIp();
			HttpURLConnection urlConnection = null;
			Respuesta respuesta = null;

            if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
                try {

                    // Without the @Expose restriction, every non-static, non-transient field of
                    // Servicio is sent, with nulls written as explicit null values.
                    final Gson gson = new GsonBuilder()
                        .setDateFormat("dd-MM-yyyy h:mm:ss a")
                        .disableHtmlEscaping()
                        .serializeNulls()
                        .create();

                    // Round trip through JSONObject, as in setUserBean, so the text sent is
                    // JSONObject's rendering.
                    final JSONObject jsonServicio = new JSONObject(gson.toJson(mServicio));

                    final String stringJson = jsonServicio.toString();

                    urlConnection = getHttpURLConnection(SET_SERVICIO, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                    urlConnection.connect();

                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(stringJson);
                    outputStreamWriter.close();

                    if (urlConnection.getResponseCode() == 200) {

                        final StringBuilder sb = new StringBuilder();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        sb.setLength(0);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }

                        // The same Gson instance that wrote the request reads the reply, so
                        // request and reply share one date pattern.
                        respuesta = gson.fromJson(sb.toString(), Respuesta.class);
                    }else {
                        final String error = convertStreamToString(urlConnection.getInputStream());
                        Utils.log(TAG, error);
                    }
                }catch (Exception ex){
                    Utils.log(TAG+" "+SET_SERVICIO, ex);
			    } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
		
		return respuesta;
	}


    /**
     * Updates an address on the server.
     * @return The server response, or null on failure.
     */
    public static Respuesta editarDireccion(DireccionBean direccionBean) {

        // Refreshes EDITAR_DIRECCION before use.
        getIp();
        HttpURLConnection urlConnection = null;
        Respuesta respuesta = null;

        if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
            try {

                // One Gson instance serves both the request and the reply, as in setServicio;
                // every non-transient field of DireccionBean is sent, nulls included.
                final Gson gson = new GsonBuilder()
                        .setDateFormat("dd-MM-yyyy h:mm:ss a")
                        .disableHtmlEscaping()
                        .serializeNulls()
                        .create();

                // Serializing the bean and reparsing it means the body follows the DireccionBean
                // field names exactly, so renaming a field changes the key the server receives.
                final JSONObject jsonDireccionBean = new JSONObject(gson.toJson(direccionBean));

                final String stringJson = jsonDireccionBean.toString();

                urlConnection = getHttpURLConnection(EDITAR_DIRECCION, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                urlConnection.connect();

                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(stringJson);
                outputStreamWriter.close();

                if (urlConnection.getResponseCode() == 200) {

                    final StringBuilder sb = new StringBuilder();
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    sb.setLength(0);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                    // Parsed only for status 200; the address bean passed in is left unchanged by
                    // the reply.
                    respuesta = gson.fromJson(sb.toString(), Respuesta.class);
                }else {
                    final String error = convertStreamToString(urlConnection.getInputStream());
                    Utils.log(TAG, error);
                }
            }catch (Exception ex){
                Utils.log(TAG+" "+EDITAR_DIRECCION, ex);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        return respuesta;
    }


    /**
     * Sends an activity for a service to the cancel endpoint.
     * @return The server response, or null on failure.
     */
    public static Respuesta respuestaServicio(PersonaBean personaBean,
			long servicioId,
			int actividadId)  {
		
			// Refreshes CANCELAR_SERVICIO before use.
			getIp();
			HttpURLConnection urlConnection = null;
			Respuesta respuesta = null;

            if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
                try {

                    // Body shape: {"id": person id, "servicioId": service id, "actividad": {"id":
                    // activity id}}; a null personaBean throws at getId, is caught, and yields
                    // null.
                    final JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("id", personaBean.getId());
                    jsonRequest.put("servicioId", servicioId);

                    final JSONObject jsonActividad = new JSONObject();
                    jsonActividad.put("id", actividadId);
                    jsonRequest.put("actividad", jsonActividad);

                    final String stringJson = jsonRequest.toString();

                    // Here the length is the string's character count; for a body of only ASCII
                    // characters this equals the byte count, for example {"id":5} is 8 characters
                    // and 8 bytes.
                    urlConnection = getHttpURLConnection(CANCELAR_SERVICIO, true, true, stringJson.length(), HTTP_REQUEST_TIMEOUT_MS);

                    urlConnection.connect();

                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(stringJson);
                    outputStreamWriter.close();

                    if (urlConnection.getResponseCode() == 200) {

                        final StringBuilder sb = new StringBuilder();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        sb.setLength(0);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }

                        // The reply is read into Respuesta with the shared date pattern; a non-200
                        // status leaves the result null.
                        final Gson gsonReader = new GsonBuilder()
                                .setDateFormat("dd-MM-yyyy h:mm:ss a")
                                .disableHtmlEscaping()
                                .serializeNulls()
                                .create();

                        respuesta = gsonReader.fromJson(sb.toString(), Respuesta.class);
                    }else {
                        final String error = convertStreamToString(urlConnection.getInputStream());
                        Utils.log(TAG, error);
                    }
                }catch (Exception ex){
                    Utils.log(TAG+" "+CANCELAR_SERVICIO, ex);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }
        return respuesta;
    }



    /**
     * Posts the person's JSON and reads back a JSON array of addresses. Returns null when offline,
     * on a non-200 status or on any exception, whereas an empty array in a 200 reply gives an
     * empty list, so callers can tell failure from "no addresses".
     */
    public static ArrayList<DireccionBean> getDirecciones(PersonaBean psersonaBean) {

		// Refreshes GET_DIRECCIONES before use.
		getIp();
        HttpURLConnection urlConnection = null;
        ArrayList<DireccionBean> listDirrecion = null;

            if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
                try {

                    // Same PersonaBean.toJson body as registrarUsuario; a null argument throws
                    // here and ends in the catch block.
                    final JSONObject jsonUsuario = psersonaBean.toJson();
                    final String stringJson = jsonUsuario.toString();

                    urlConnection = getHttpURLConnection(GET_DIRECCIONES, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                    urlConnection.connect();

                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(stringJson);
                    outputStreamWriter.close();

                    if (urlConnection.getResponseCode() == 200) {

                        final StringBuilder sb = new StringBuilder();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        sb.setLength(0);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }

                        final Gson gsonReader = new GsonBuilder()
                                .setDateFormat("dd-MM-yyyy h:mm:ss a")
                                .disableHtmlEscaping()
                                .serializeNulls()
                                .create();

                        // TypeToken keeps the element type at run time, so Gson builds
                        // DireccionBean objects instead of generic maps.
                        final Type listType = new TypeToken<List<DireccionBean>>() {}.getType();

                        // Gson creates an ArrayList for a List type, which is why the result can
                        // be held in the ArrayList variable.
                        listDirrecion = gsonReader.fromJson(sb.toString(), listType);

                    }else {
                        final String error = convertStreamToString(urlConnection.getInputStream());
                        Utils.log(TAG, error);
                    }

                }catch (Exception ex){
                    Utils.log(TAG+" "+GET_DIRECCIONES, ex);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }

        return listDirrecion;
	}


    /**
     * Same flow as getDirecciones, against GET_SERVICIO, returning service history entries; null
     * means failure and an empty list means the server returned no entries.
     */
    public static ArrayList<HistorialServicio> getServicios(PersonaBean psersonaBean) {

        // Refreshes GET_SERVICIO before use.
        getIp();
        HttpURLConnection urlConnection = null;
        ArrayList<HistorialServicio> listServicios = null;

        if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
            try {

                final JSONObject jsonUsuario = psersonaBean.toJson();
                final String stringJson = jsonUsuario.toString();

                urlConnection = getHttpURLConnection(GET_SERVICIO, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                urlConnection.connect();

                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(stringJson);
                outputStreamWriter.close();

                if (urlConnection.getResponseCode() == 200) {

                    final StringBuilder sb = new StringBuilder();
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    sb.setLength(0);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                    final Gson gsonReader = new GsonBuilder()
                            .setDateFormat("dd-MM-yyyy h:mm:ss a")
                            .disableHtmlEscaping()
                            .serializeNulls()
                            .create();

                    // Element type for Gson: each array item becomes a HistorialServicio parsed
                    // with the shared date pattern.
                    final Type listType = new TypeToken<List<HistorialServicio>>() {}.getType();

                    listServicios = gsonReader.fromJson(sb.toString(), listType);

                }else {
                    final String error = convertStreamToString(urlConnection.getInputStream());
                    Utils.log(TAG, error);
                }

            }catch (Exception ex){
                Utils.log(TAG+" "+GET_SERVICIO, ex);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        return listServicios;
    }

	/**
	 * Fetches the location of the given taxi driver.
	 * @return The driver's location, or null on failure.
	 */
	public static UbicacionTaxi getUbicacionTaxista(long taxistaId) {

		// Refreshes GET_UBICACION_TAXISTA_ASIGNADO before use.
		getIp();
        HttpURLConnection urlConnection = null;
        UbicacionTaxi ubicacionTaxista = null;

            if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
                try {

                    // Body is just {"id": taxistaId}.
                    final JSONObject jsonUsuario = new JSONObject();
                    jsonUsuario.put("id", taxistaId);
                    final String stringJson = jsonUsuario.toString();

                    urlConnection = getHttpURLConnection(GET_UBICACION_TAXISTA_ASIGNADO, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                    urlConnection.connect();

                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(stringJson);
                    outputStreamWriter.close();

                    if (urlConnection.getResponseCode() == 200) {

                        final StringBuilder sb = new StringBuilder();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        sb.setLength(0);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }

                        final Gson gsonReader = new GsonBuilder()
                                .setDateFormat("dd-MM-yyyy h:mm:ss a")
                                .disableHtmlEscaping()
                                .serializeNulls()
                                .create();

                        // A single JSON object is expected; an array or malformed reply makes Gson
                        // throw, which the catch block turns into a null result.
                        ubicacionTaxista = gsonReader.fromJson(sb.toString(), UbicacionTaxi.class);
                        
                    }else {
                        final String error = convertStreamToString(urlConnection.getInputStream());
                        Utils.log(TAG, error);
                    }

                }catch (Exception ex){
                    Utils.log(TAG+" "+GET_UBICACION_TAXISTA_ASIGNADO, ex);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }

        return ubicacionTaxista;
	}
	
	/**
	 * Fetches the taxis near the given position.
	 * @return The nearby taxis' locations, or null on failure.
	 */
	public static ArrayList<UbicacionTaxi> getUbicacionTaxistas(PersonaBean persona, LatLng latLng) {

			// Refreshes GET_ALL_UBICACION_TAXISTAS before use.
			getIp();
            HttpURLConnection urlConnection = null;
            ArrayList<UbicacionTaxi> ubicacionTaxistas = null;

            if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
                try {

                    // Body carries the person's company id and the position in decimal degrees; a
                    // NaN or infinite coordinate makes JSONObject.put throw a JSONException, which
                    // ends in a null result.
                    final JSONObject jsonUsuario = new JSONObject();
                    jsonUsuario.put("empresaId", persona.getEmpresaId());
                    jsonUsuario.put("latitud", latLng.latitude);
                    jsonUsuario.put("longitud", latLng.longitude);

                    final String stringJson = jsonUsuario.toString();

                    urlConnection = getHttpURLConnection(GET_ALL_UBICACION_TAXISTAS, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                    urlConnection.connect();

                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(stringJson);
                    outputStreamWriter.close();

                    if (urlConnection.getResponseCode() == 200) {

                        final StringBuilder sb = new StringBuilder();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        sb.setLength(0);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }

                        final Gson gsonReader = new GsonBuilder()
                                .setDateFormat("dd-MM-yyyy h:mm:ss a")
                                .disableHtmlEscaping()
                                .serializeNulls()
                                .create();

                        // The reply is read as an array of UbicacionTaxi; an empty array gives an
                        // empty list rather than null.
                        final Type listType = new TypeToken<List<UbicacionTaxi>>() {}.getType();

                        ubicacionTaxistas = gsonReader.fromJson(sb.toString(), listType);

                    }else {
                        final String error = convertStreamToString(urlConnection.getInputStream());
                        Utils.log(TAG, error);
                    }

                }catch (Exception ex){
                    Utils.log(TAG+" "+GET_ALL_UBICACION_TAXISTAS, ex);
			    } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }

        return ubicacionTaxistas;
	} 

	/**
	 * Sends a message to a taxi driver.
	 * @return The server response, or null on failure.
	 */
	public static Respuesta sendMensaje(String mensaje, long taxistaId, long personaId) {

		// Refreshes SEND_MENSAJE before use.
		getIp();
            HttpURLConnection urlConnection = null;
            Respuesta respuesta = null;

            if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
                try {

                    // Body: {"mensaje", "taxistaId", "personaId"}; JSONObject.put with a null
                    // value removes the key, so a null message is sent with no "mensaje" field at
                    // all.
                    final JSONObject json = new JSONObject();
                    json.put("mensaje", mensaje);
                    json.put("taxistaId", taxistaId);
                    json.put("personaId", personaId);

                    final String stringJson = json.toString();

                    urlConnection = getHttpURLConnection(SEND_MENSAJE, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                    urlConnection.connect();

                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(stringJson);
                    outputStreamWriter.close();

                    if (urlConnection.getResponseCode() == 200) {

                        final StringBuilder sb = new StringBuilder();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        sb.setLength(0);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }

                        final Gson gsonReader = new GsonBuilder()
                                .setDateFormat("dd-MM-yyyy h:mm:ss a")
                                .disableHtmlEscaping()
                                .serializeNulls()
                                .create();

                        // The server's acknowledgement, read as Respuesta; null signals that the
                        // message may not have been delivered.
                        respuesta = gsonReader.fromJson(sb.toString(), Respuesta.class);

                    }else {
                        final String error = convertStreamToString(urlConnection.getInputStream());
                        Utils.log(TAG, error);
                    }

                }catch (Exception ex){
                    Utils.log(TAG+" "+SEND_MENSAJE, ex);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }

        return respuesta;
	}


	/**
	 * Sends the rating of a service's taxi driver.
	 * @return The server response, or null on failure.
	 */
	public static Respuesta sendCalificacion(String observacion, long taxistaId, int calificacion, long servicioId, long personaId) {

			// Refreshes SEND_CALIFICACION before use.
			getIp();
            HttpURLConnection urlConnection = null;
            Respuesta respuesta = null;

            if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
                try {

                    // Builds {"id": taxistaId, "estadistica": {"comentario", "estrellas",
                    // "servicioId"}, "persona": {"id": personaId}}; the nested objects are filled
                    // before being attached, so the outer object carries their complete contents.
                    final JSONObject jsonAgente = new JSONObject();
                    jsonAgente.put("id", taxistaId);

                    final JSONObject jsonEstadistica = new JSONObject();
                    // A null observation is dropped by JSONObject.put, so the "estadistica" object
                    // then has no "comentario" key.
                    jsonEstadistica.put("comentario", observacion);
                    // The rating value is sent as given; nothing in this method checks its range.
                    jsonEstadistica.put("estrellas", calificacion);
                    jsonEstadistica.put("servicioId", servicioId);

                    final JSONObject jsonPersona = new JSONObject();
                    jsonPersona.put("id", personaId);
                    
                    jsonAgente.put("estadistica", jsonEstadistica);
                    jsonAgente.put("persona", jsonPersona);
                    
                    final String stringJson = jsonAgente.toString();

                    urlConnection = getHttpURLConnection(SEND_CALIFICACION, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                    urlConnection.connect();

                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(stringJson);
                    outputStreamWriter.close();

                    if (urlConnection.getResponseCode() == 200) {

                        final StringBuilder sb = new StringBuilder();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        sb.setLength(0);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }

                        final Gson gsonReader = new GsonBuilder()
                                .setDateFormat("dd-MM-yyyy h:mm:ss a")
                                .disableHtmlEscaping()
                                .serializeNulls()
                                .create();

                        respuesta = gsonReader.fromJson(sb.toString(), Respuesta.class);

                    }else {
                        final String error = convertStreamToString(urlConnection.getInputStream());
                        Utils.log(TAG, error);
                    }

                }catch (Exception ex){
                    Utils.log(TAG+" "+SEND_CALIFICACION, ex);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }

        return respuesta;
	}

	
	/**
	 * Requests the rate for a service of the given type, distance and time.
	 * @return The server response, or null on failure.
	 */
	public static Respuesta getRate(int tipoServicio, float distancia, int tiempo) {

			// Refreshes GET_RATE before use.
			getIp();
            HttpURLConnection urlConnection = null;
            Respuesta respuesta = null;

            if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
                try {

                    final JSONObject jsonSolicitud = new JSONObject();
                    // The company id from PersonaBean.empresaId travels under the key "id",
                    // alongside the service type, distance and time from the arguments.
                    jsonSolicitud.put("id", PersonaBean.empresaId);
                    jsonSolicitud.put("tipoServicio", tipoServicio);
                    // The float is widened to double before it is stored, so 2.3f is written as
                    // 2.299999952316284; a NaN distance makes put throw and the method returns
                    // null.
                    jsonSolicitud.put("distancia", distancia);
                    jsonSolicitud.put("tiempo", tiempo);

                    final String stringJson = jsonSolicitud.toString();

                    urlConnection = getHttpURLConnection(GET_RATE, true, true, stringJson.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                    urlConnection.connect();

                    final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                    outputStreamWriter.write(stringJson);
                    outputStreamWriter.close();

                    if (urlConnection.getResponseCode() == 200) {

                        final StringBuilder sb = new StringBuilder();
                        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                        sb.setLength(0);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            sb.append(line);
                        }

                        final Gson gsonReader = new GsonBuilder()
                                .setDateFormat("dd-MM-yyyy h:mm:ss a")
                                .disableHtmlEscaping()
                                .serializeNulls()
                                .create();

                        // The rate comes back inside a Respuesta; this method does not inspect its
                        // contents.
                        respuesta = gsonReader.fromJson(sb.toString(), Respuesta.class);
                    }else {
                        final String error = convertStreamToString(urlConnection.getInputStream());
                        Utils.log(TAG, error);
                    }

                }catch (Exception ex){
                    Utils.log(TAG+" "+GET_RATE, ex);
                } finally {
                    if (urlConnection != null) urlConnection.disconnect();
                }
            }

        return respuesta;
	}

    /**
     * Confirms the given MQTT topic to the server.
     * @return The server response, or null on failure.
     */
    public static Respuesta confirmarMqtt(String topico) {

        // Refreshes CONFIRMAR_MQTT before use.
        getIp();
        HttpURLConnection urlConnection = null;
        Respuesta respuesta = null;

        if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
            try {

                // The topic is sent as the raw text/plain body, not wrapped in JSON; a null topico
                // throws at getBytes, is caught, and yields null.
                urlConnection = getHttpURLConnectionTextPlain(CONFIRMAR_MQTT, true, true, topico.getBytes().length, HTTP_REQUEST_TIMEOUT_MS);

                urlConnection.connect();

                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                // The writer and getBytes both use the platform default charset, so the byte count
                // sent in the header matches what is written.
                outputStreamWriter.write(topico);
                outputStreamWriter.close();

                if (urlConnection.getResponseCode() == 200) {

                    final StringBuilder sb = new StringBuilder();
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    sb.setLength(0);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                    final Gson gsonReader = new GsonBuilder()
                            .setDateFormat("dd-MM-yyyy h:mm:ss a")
                            .disableHtmlEscaping()
                            .serializeNulls()
                            .create();

                    // The reply is still parsed as JSON into Respuesta even though the request
                    // body was plain text.
                    respuesta = gsonReader.fromJson(sb.toString(), Respuesta.class);
                }else {
                    final String error = convertStreamToString(urlConnection.getInputStream());
                    Utils.log(TAG, error);
                }

            }catch (Exception ex){
                Utils.log(TAG+" "+CONFIRMAR_MQTT, ex);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        return respuesta;

    }



    /**
     * Connect to the server to obtain server parameters.
     * @param userId The user ID
     * @param version The app version code
     * @return The parameters as JSON, or null on failure.
     */
    public static JSONObject getParametros(final long userId, final int version) {

        // Refreshes GET_PARAMETROS before use.
        getIp();

        HttpURLConnection urlConnection = null;
        JSONObject jsonObjectResultado = null;

        if(Utils.isOnline(NMTaxiUsuarioApp.getContext())) {
            try {

                // Body reports the user id, the app's version code, the fixed platform name
                // "ANDROID" and the device's SDK level from Build.VERSION.SDK_INT.
                final JSONObject jsonUsuario = new JSONObject();
                jsonUsuario.put("userId", userId);
                jsonUsuario.put("versionCode", version);
                jsonUsuario.put("sistem", "ANDROID");
                jsonUsuario.put("sistemVersion", Build.VERSION.SDK_INT );

                final String stringJson = jsonUsuario.toString();

                // Uses the 3-second timeout, so a slow or unreachable server fails fast and the
                // method returns null. The length is the character count, equal to the byte count
                // for this ASCII-only body.
                urlConnection = getHttpURLConnection(GET_PARAMETROS, true, true, stringJson.length(), HTTP_REQUEST_TIMEOUT_MS_SPLASH);

                // No explicit connect() here; getOutputStream opens the connection itself before
                // the body is written.
                final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream());
                outputStreamWriter.write(stringJson);
                outputStreamWriter.close();

                // Unlike the other methods, a non-200 status is neither read nor logged; the
                // result simply stays null.
                if (urlConnection.getResponseCode() == 200) {

                    final StringBuilder sb = new StringBuilder();
                    final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                    sb.setLength(0);
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }

                    // The raw reply object is returned without mapping it to a model class, so
                    // callers read the parameters by key; a reply that is not a JSON object throws
                    // and ends in the catch block.
                    jsonObjectResultado = new JSONObject(sb.toString());
                }

            }catch (Exception ex){
                Utils.log(TAG+" "+GET_PARAMETROS, ex);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }

        return jsonObjectResultado;
    }
}
