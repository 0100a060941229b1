// Replacement of the taxi company's server for tests and the start command: the 15 endpoints of sync/NetworkUtilities under /taxi/ on 127.0.0.1, state kept in memory.
package com.fenvirel.app.taxi340.stubs;

import com.fenvirel.app.taxi340.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * JSON in and out with the field names of the app's models (PersonaBean, Respuesta, DireccionBean,
 * UbicacionTaxi, HistorialServicio). Tests read what it keeps in the public fields and call
 * reset() to go back to the seed files usuarios.json and taxis.json.
 */
public class ServidorTaxi {

	private static final String TAG = ServidorTaxi.class.getSimpleName();

	public static final int PUERTO = 8089;
	public static final String BASE = "/taxi/";
	/**
	 * user/cercanosTaxis answers the taxis within this distance of the point.
	 */
	public static final double RADIO_CERCANOS_METROS = 3000;
	/**
	 * Fare in pesos: flag-down, per km and per minute, never below the minimum, rounded to 100.
	 */
	public static final int BANDERAZO = 3900, POR_KM = 900, POR_MINUTO = 200, CARRERA_MINIMA = 5200;

	public static final List<JsonObject> usuarios = new ArrayList<>();
	/** By driver id (taxistaId). */
	public static final Map<Long, JsonObject> taxis = new LinkedHashMap<>();
	/** The service/request bodies by servicioId, plus estado, actividadId, fecha, calificacion, taxistaId. */
	public static final Map<Long, JsonObject> servicios = new LinkedHashMap<>();
	/** Saved addresses by directory id, each with its owner's personaId. */
	public static final Map<Long, JsonObject> direcciones = new LinkedHashMap<>();
	public static final List<JsonObject> mensajes = new ArrayList<>();
	public static final List<JsonObject> calificaciones = new ArrayList<>();
	/** Topics confirmed through mensaje/confirmMqttUser. */
	public static final List<String> topicos = new ArrayList<>();
	/** properties/findbyall: the update counter and the lowest accepted version code. */
	public static int update, updateAppUser;

	private static long ultimoUsuarioId, ultimoServicioId, ultimaDireccionId, ultimaUbicacionId;
	private static HttpServer servidor;
	private static final Gson gson = new Gson();

	static {
		reset();
	}

	public static void start() throws IOException {
		start(PUERTO);
	}

	/**
	 * Does nothing when this copy already serves the port. Each Robolectric sandbox loads its own
	 * copy of this class, so a copy from another sandbox (found in the system properties) is
	 * stopped and the port passes to this one.
	 */
	public static synchronized void start(int puerto) throws IOException {
		final String clave = ServidorTaxi.class.getName() + ":" + puerto;
		final Object actual = System.getProperties().get(clave);
		if (actual != null && actual == servidor) {
			return;
		}
		if (actual != null) {
			((HttpServer) actual).stop(0);
		}
		stop();
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		servidor.createContext(BASE, ServidorTaxi::atender);
		servidor.start();
		System.getProperties().put(clave, servidor);
	}

	public static synchronized void stop() {
		if (servidor != null) {
			System.getProperties().remove(ServidorTaxi.class.getName() + ":" + servidor.getAddress().getPort(), servidor);
			servidor.stop(0);
			servidor = null;
		}
	}

	public static synchronized void reset() {
		usuarios.clear();
		taxis.clear();
		servicios.clear();
		direcciones.clear();
		mensajes.clear();
		calificaciones.clear();
		topicos.clear();
		ultimoUsuarioId = ultimoServicioId = ultimaDireccionId = ultimaUbicacionId = 0;
		for (JsonElement usuario : leer("usuarios.json")) {
			usuarios.add(usuario.getAsJsonObject());
			ultimoUsuarioId = Math.max(ultimoUsuarioId, numero(usuario.getAsJsonObject(), "id"));
		}
		for (JsonElement taxi : leer("taxis.json")) {
			taxis.put(numero(taxi.getAsJsonObject(), "id"), taxi.getAsJsonObject());
		}
		update = 1;
		updateAppUser = 1;
	}

	/**
	 * Moves a taxi, turning it towards its new position, as its driver's phone would report.
	 */
	public static synchronized void moverTaxi(long taxistaId, double latitud, double longitud) {
		final JsonObject taxi = taxis.get(taxistaId);
		final double f1 = Math.toRadians(real(taxi, "latitud")), f2 = Math.toRadians(latitud);
		final double dl = Math.toRadians(longitud - real(taxi, "longitud"));
		final double rumbo = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(f2),
				Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl)));
		taxi.addProperty("angulo", (int) Math.round((rumbo + 360) % 360));
		taxi.addProperty("latitud", latitud);
		taxi.addProperty("longitud", longitud);
	}

	static JsonArray leer(String archivo) {
		// Gson reads leniently, so the files may start with a comment line.
		try (Reader lector = new InputStreamReader(ServidorTaxi.class.getResourceAsStream("/" + archivo), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(lector).getAsJsonArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void atender(HttpExchange intercambio) throws IOException {
		int estado = 200;
		String salida;
		try {
			final String ruta = intercambio.getRequestURI().getPath().substring(BASE.length());
			final String cuerpo = new String(intercambio.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			final Object respuesta;
			synchronized (ServidorTaxi.class) {
				respuesta = responder(ruta, cuerpo);
			}
			if (respuesta == null) {
				estado = 404;
			}
			salida = respuesta == null ? gson.toJson(respuesta(false, "No encontrado: " + ruta)) : gson.toJson(respuesta);
		} catch (Exception e) {
			Utils.log(TAG, e);
			estado = 500;
			salida = gson.toJson(respuesta(false, e.toString()));
		}
		final byte[] bytes = salida.getBytes(StandardCharsets.UTF_8);
		intercambio.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		intercambio.sendResponseHeaders(estado, bytes.length);
		intercambio.getResponseBody().write(bytes);
		intercambio.close();
	}

	/**
	 * The answer to one endpoint, or null (404) for an unknown endpoint or taxi.
	 */
	private static Object responder(String ruta, String cuerpo) {
		if (ruta.equals("mensaje/confirmMqttUser")) {
			// The body is the topic as plain text.
			topicos.add(cuerpo);
			return respuesta(true, "Tópico confirmado");
		}
		final JsonObject json = JsonParser.parseString(cuerpo).getAsJsonObject();
		switch (ruta) {
			case "user/loginCliente": return login(json);
			case "user/setUserBean": return actualizarUsuario(json);
			case "user/registrarCliente": return registrarUsuario(json);
			case "service/request": return solicitarServicio(json);
			case "service/cancel": return cancelarServicio(json);
			case "directorio/findByDirectorioId": return direccionesDe(numero(json, "id"));
			case "directorio/update": return actualizarDireccion(json);
			case "user/locationTaxi": {
				final JsonObject taxi = taxis.get(numero(json, "id"));
				return taxi == null ? null : ubicacion(taxi);
			}
			case "user/cercanosTaxis": return taxisCercanos(json);
			case "user/enviaMensaje": {
				if (!taxis.containsKey(numero(json, "taxistaId"))) {
					return respuesta(false, "Taxista no encontrado");
				}
				json.addProperty("fecha", Utils.dateToString(new Date()));
				mensajes.add(json);
				return respuesta(true, "Mensaje enviado");
			}
			case "user/saveCalificacion": return calificar(json);
			case "service/rate": return tarifa(json);
			case "user/serviciosCliente": return historial(numero(json, "id"));
			case "properties/findbyall": {
				final JsonObject parametros = new JsonObject();
				// The splash reads "update" as a string.
				parametros.addProperty("update", String.valueOf(update));
				parametros.addProperty("updateAppUser", updateAppUser);
				return parametros;
			}
			default: return null;
		}
	}

	/**
	 * The user's fields (PersonaBean.jsonToUserBan) with success true, or success false.
	 */
	private static JsonObject login(JsonObject json) {
		final JsonObject usuario = usuario(texto(json, "user"));
		if (usuario == null || !usuario.get("password").getAsString().equals(texto(json, "password"))
				|| numero(usuario, "empresaId") != numero(json.getAsJsonObject("empresa"), "id")) {
			return respuesta(false, "Usuario o contraseña incorrectos");
		}
		final JsonObject respuesta = usuario.deepCopy();
		respuesta.remove("password");
		respuesta.remove("imagen");
		respuesta.addProperty("success", true);
		respuesta.addProperty("mensaje", "Bienvenido " + texto(usuario, "name"));
		return respuesta;
	}

	/**
	 * With actualizarPassword, password must be the current one and password2 becomes the new one.
	 */
	private static JsonObject actualizarUsuario(JsonObject json) {
		final JsonObject usuario = usuario(numero(json, "id"));
		if (usuario == null) {
			return respuesta(false, "Usuario no encontrado");
		}
		if (logico(json, "actualizarPassword")) {
			if (!usuario.get("password").getAsString().equals(texto(json, "password"))) {
				return respuesta(false, "La contraseña actual no es correcta");
			}
			usuario.addProperty("password", texto(json, "password2"));
		}
		for (String campo : new String[] {"name", "numberPhone1", "numberPhone2", "email"}) {
			if (texto(json, campo) != null) {
				usuario.addProperty(campo, texto(json, campo));
			}
		}
		if (logico(json, "actualizarCodigoGcm")) {
			usuario.addProperty("codigoGcm", texto(json, "codigoGcm"));
		}
		if (texto(json, "imagen") != null) {
			usuario.addProperty("imagen", texto(json, "imagen"));
			usuario.addProperty("imagenPerfil", numero(usuario, "id") + ".jpg");
		}
		return respuesta(true, "Datos actualizados");
	}

	private static JsonObject registrarUsuario(JsonObject json) {
		if (usuario(texto(json, "user")) != null) {
			return respuesta(false, "El usuario " + texto(json, "user") + " ya existe");
		}
		final JsonObject usuario = json.deepCopy();
		usuario.addProperty("id", ++ultimoUsuarioId);
		usuarios.add(usuario);
		return respuesta(true, "Usuario registrado");
	}

	/**
	 * Keeps the pickup and the destination among the user's addresses when the request asks to.
	 */
	private static JsonObject solicitarServicio(JsonObject json) {
		final long personaId = numero(json, "solicitanteId");
		if (usuario(personaId) == null) {
			return respuesta(false, "Usuario no registrado");
		}
		final JsonObject servicio = json.deepCopy();
		servicio.addProperty("id", ++ultimoServicioId);
		servicio.addProperty("estado", "SOLICITADO");
		servicio.addProperty("fecha", Utils.dateToString(new Date()));
		servicios.put(ultimoServicioId, servicio);

		final JsonObject respuesta = respuesta(true, "Servicio solicitado, buscando un taxi");
		respuesta.addProperty("servicioId", ultimoServicioId);
		if (logico(json, "guardarDireccion")) {
			respuesta.addProperty("directorioId", guardarDireccion(personaId, texto(json, "direccionInicio"),
					texto(json, "ubicacion"), real(json, "latitud"), real(json, "longitud")));
		}
		if (logico(json, "guardarDestino") && texto(json, "destinoDireccion") != null) {
			respuesta.addProperty("directorioIdDestino", guardarDireccion(personaId, texto(json, "destinoDireccion"),
					texto(json, "destinoUbicacion"), real(json, "destinoLatitud"), real(json, "destinoLongitud")));
		}
		return respuesta;
	}

	/**
	 * An address saved again under the same description replaces the earlier one and keeps its id.
	 */
	private static long guardarDireccion(long personaId, String direccion, String descripcion, double latitud, double longitud) {
		JsonObject guardada = null;
		for (JsonObject d : direccionesDe(personaId)) {
			if (descripcion != null && descripcion.equalsIgnoreCase(texto(d, "descripcion"))) {
				guardada = d;
			}
		}
		if (guardada == null) {
			guardada = new JsonObject();
			guardada.addProperty("id", ++ultimaDireccionId);
			guardada.addProperty("personaId", personaId);
			direcciones.put(ultimaDireccionId, guardada);
		}
		guardada.addProperty("direccion", direccion);
		guardada.addProperty("descripcion", descripcion);
		guardada.addProperty("estado", "A");
		guardada.addProperty("latitud", latitud);
		guardada.addProperty("longitud", longitud);
		return numero(guardada, "id");
	}

	private static JsonObject cancelarServicio(JsonObject json) {
		final JsonObject servicio = servicios.get(numero(json, "servicioId"));
		if (servicio == null || numero(servicio, "solicitanteId") != numero(json, "id")) {
			return respuesta(false, "Servicio no encontrado");
		}
		if ("CANCELADO".equals(texto(servicio, "estado"))) {
			return respuesta(false, "El servicio ya estaba cancelado");
		}
		servicio.addProperty("estado", "CANCELADO");
		servicio.addProperty("actividadId", numero(json.getAsJsonObject("actividad"), "id"));
		return respuesta(true, "Servicio cancelado");
	}

	/**
	 * The user's saved addresses, or null when there is no such user.
	 */
	private static List<JsonObject> direccionesDe(long personaId) {
		if (usuario(personaId) == null) {
			return null;
		}
		final List<JsonObject> lista = new ArrayList<>();
		for (JsonObject d : direcciones.values()) {
			if (numero(d, "personaId") == personaId) {
				lista.add(d);
			}
		}
		return lista;
	}

	private static JsonObject actualizarDireccion(JsonObject json) {
		final JsonObject direccion = direcciones.get(numero(json, "id"));
		if (direccion == null) {
			return respuesta(false, "Dirección no encontrada");
		}
		for (Map.Entry<String, JsonElement> campo : json.entrySet()) {
			if (!campo.getValue().isJsonNull()) {
				direccion.add(campo.getKey(), campo.getValue());
			}
		}
		return respuesta(true, "Dirección actualizada");
	}

	private static JsonObject ubicacion(JsonObject taxi) {
		final JsonObject ubicacion = new JsonObject();
		ubicacion.addProperty("ubicacionTaxiId", ++ultimaUbicacionId);
		ubicacion.addProperty("movilId", numero(taxi, "movil"));
		ubicacion.addProperty("fecha", System.currentTimeMillis());
		ubicacion.addProperty("latitud", real(taxi, "latitud"));
		ubicacion.addProperty("longitud", real(taxi, "longitud"));
		ubicacion.addProperty("success", true);
		ubicacion.addProperty("angulo", numero(taxi, "angulo"));
		return ubicacion;
	}

	private static List<JsonObject> taxisCercanos(JsonObject json) {
		final double[] punto = {real(json, "latitud"), real(json, "longitud")};
		final List<JsonObject> cercanos = new ArrayList<>();
		for (JsonObject taxi : taxis.values()) {
			if (numero(taxi, "empresaId") == numero(json, "empresaId")
					&& ServiciosGoogle.distanciaMetros(punto, new double[] {real(taxi, "latitud"), real(taxi, "longitud")}) <= RADIO_CERCANOS_METROS) {
				cercanos.add(ubicacion(taxi));
			}
		}
		return cercanos;
	}

	/**
	 * The rated service records its stars and its driver, which its history then shows.
	 */
	private static JsonObject calificar(JsonObject json) {
		final JsonObject estadistica = json.getAsJsonObject("estadistica");
		final JsonObject servicio = servicios.get(numero(estadistica, "servicioId"));
		if (servicio == null) {
			return respuesta(false, "Servicio no encontrado");
		}
		servicio.addProperty("calificacion", numero(estadistica, "estrellas"));
		servicio.addProperty("taxistaId", numero(json, "id"));
		calificaciones.add(json);
		return respuesta(true, "Gracias por calificar el servicio");
	}

	/**
	 * distancia in metres and tiempo in seconds, as the Distance Matrix gives them; precio is the
	 * text shown, e.g. "$ 12.300".
	 */
	private static JsonObject tarifa(JsonObject json) {
		final double valor = Math.max(CARRERA_MINIMA, BANDERAZO + POR_KM * real(json, "distancia") / 1000
				+ POR_MINUTO * real(json, "tiempo") / 60);
		final JsonObject respuesta = respuesta(true, "Tarifa calculada");
		respuesta.addProperty("precio", "$ " + String.format(Locale.US, "%,d", Math.round(valor / 100) * 100).replace(',', '.'));
		return respuesta;
	}

	/**
	 * The user's services, newest first, as HistorialServicio.
	 */
	private static List<JsonObject> historial(long personaId) {
		final List<JsonObject> lista = new ArrayList<>();
		for (JsonObject servicio : servicios.values()) {
			if (numero(servicio, "solicitanteId") != personaId) {
				continue;
			}
			final JsonObject item = new JsonObject();
			item.addProperty("servicioId", numero(servicio, "id"));
			item.addProperty("empresaId", numero(servicio, "empresaId"));
			item.addProperty("direccion", texto(servicio, "direccionInicio"));
			item.addProperty("latitud", real(servicio, "latitud"));
			item.addProperty("longitud", real(servicio, "longitud"));
			item.addProperty("calificacion", numero(servicio, "calificacion"));
			item.addProperty("fecha", texto(servicio, "fecha"));
			final JsonObject taxi = taxis.get(numero(servicio, "taxistaId"));
			if (taxi != null) {
				item.addProperty("vehiculoId", numero(taxi, "id"));
				item.addProperty("movil", texto(taxi, "movil"));
				item.addProperty("placa", texto(taxi, "placa"));
			}
			lista.add(0, item);
		}
		return lista;
	}

	private static JsonObject usuario(String user) {
		for (JsonObject u : usuarios) {
			if (user != null && user.equalsIgnoreCase(texto(u, "user"))) {
				return u;
			}
		}
		return null;
	}

	private static JsonObject usuario(long id) {
		for (JsonObject u : usuarios) {
			if (numero(u, "id") == id) {
				return u;
			}
		}
		return null;
	}

	private static JsonObject respuesta(boolean success, String mensaje) {
		final JsonObject respuesta = new JsonObject();
		respuesta.addProperty("success", success);
		respuesta.addProperty("mensaje", mensaje);
		return respuesta;
	}

	private static String texto(JsonObject json, String campo) {
		final JsonElement valor = json.get(campo);
		return valor == null || valor.isJsonNull() ? null : valor.getAsString();
	}

	private static long numero(JsonObject json, String campo) {
		final JsonElement valor = json.get(campo);
		return valor == null || valor.isJsonNull() ? 0 : valor.getAsLong();
	}

	private static double real(JsonObject json, String campo) {
		final JsonElement valor = json.get(campo);
		return valor == null || valor.isJsonNull() ? 0 : valor.getAsDouble();
	}

	private static boolean logico(JsonObject json, String campo) {
		final JsonElement valor = json.get(campo);
		return valor != null && !valor.isJsonNull() && valor.getAsBoolean();
	}
}
