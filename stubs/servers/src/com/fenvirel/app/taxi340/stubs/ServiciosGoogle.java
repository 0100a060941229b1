// Replacement of Google's Places text search, Distance Matrix and Directions web services for tests and the start command; install() has DefaultHttpClient's requests for maps.googleapis.com answered by it.
package com.fenvirel.app.taxi340.stubs;

import com.fenvirel.app.taxi340.inicio.ShadowClienteHttp;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers the URLs MapaActivity builds (makeURLDestino, makeURLDistance, makeURL) with JSON of the
 * shapes it parses. Places come from lugares.json; distances and times are computed from the two
 * points. install() sets it as the answerer of the start command's shadow of DefaultHttpClient
 * (inicio.ShadowClienteHttp, registered in robolectric.properties).
 */
public class ServiciosGoogle {

	public static final String HOST = "maps.googleapis.com";
	/**
	 * Roads are this much longer than the straight line, driven at this average speed.
	 */
	public static final double FACTOR_VIA = 1.3, VELOCIDAD_KMH = 25;

	private static JsonArray lugares;

	public static void install() {
		ShadowClienteHttp.servidor = ServiciosGoogle::responder;
	}

	/**
	 * The JSON answer for a maps.googleapis.com URL, or null (unreachable) for another host or path.
	 */
	public static String responder(String url) {
		final URI uri = URI.create(url);
		if (!HOST.equals(uri.getHost())) {
			return null;
		}
		final Map<String, String> p = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String par : uri.getRawQuery().split("&")) {
				final int igual = par.indexOf('=');
				if (igual > 0) {
					p.put(par.substring(0, igual), URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
				}
			}
		}
		final JsonObject respuesta = new JsonObject();
		try {
			switch (uri.getPath()) {
				case "/maps/api/place/textsearch/json": buscarLugares(p, respuesta); break;
				case "/maps/api/distancematrix/json": distancia(punto(p.get("origins")), punto(p.get("destinations")), respuesta); break;
				case "/maps/api/directions/json": ruta(punto(p.get("origin")), punto(p.get("destination")), respuesta); break;
				default: return null;
			}
		} catch (RuntimeException e) {
			respuesta.addProperty("status", "INVALID_REQUEST");
		}
		return respuesta.toString();
	}

	/**
	 * Places whose name and address hold every word of the query (accents and case ignored); with
	 * a location, those within the radius come first, nearest first.
	 */
	private static void buscarLugares(Map<String, String> p, JsonObject respuesta) {
		if (lugares == null) {
			lugares = ServidorTaxi.leer("lugares.json");
		}
		final String[] palabras = normalizar(p.get("query")).trim().split("\\s+");
		final List<JsonObject> encontrados = new ArrayList<>();
		for (JsonElement e : lugares) {
			final String texto = normalizar(e.getAsJsonObject().get("name").getAsString() + " "
					+ e.getAsJsonObject().get("formatted_address").getAsString());
			if (Arrays.stream(palabras).allMatch(texto::contains)) {
				encontrados.add(e.getAsJsonObject());
			}
		}
		if (p.containsKey("location")) {
			final double[] centro = punto(p.get("location"));
			final double radio = Double.parseDouble(p.getOrDefault("radius", "50000"));
			final Comparator<JsonObject> porDistancia = Comparator.comparingDouble(l -> distanciaMetros(centro, punto(l)));
			encontrados.sort(Comparator.<JsonObject, Boolean>comparing(l -> distanciaMetros(centro, punto(l)) > radio).thenComparing(porDistancia));
		}
		final JsonArray resultados = new JsonArray();
		for (JsonObject lugar : encontrados) {
			final double[] punto = punto(lugar);
			final JsonObject viewport = new JsonObject();
			// About 150 m around the place.
			viewport.add("northeast", latLng(punto[0] + 0.0014, punto[1] + 0.0014));
			viewport.add("southwest", latLng(punto[0] - 0.0014, punto[1] - 0.0014));
			final JsonObject geometry = new JsonObject();
			geometry.add("location", latLng(punto[0], punto[1]));
			geometry.add("viewport", viewport);
			final JsonObject resultado = new JsonObject();
			resultado.add("name", lugar.get("name"));
			resultado.add("formatted_address", lugar.get("formatted_address"));
			resultado.add("geometry", geometry);
			resultados.add(resultado);
		}
		respuesta.add("results", resultados);
		respuesta.addProperty("status", resultados.size() > 0 ? "OK" : "ZERO_RESULTS");
	}

	/**
	 * rows[0].elements[0] with distance in metres and duration in seconds, and their Spanish texts.
	 */
	private static void distancia(double[] origen, double[] destino, JsonObject respuesta) {
		final long metros = Math.round(distanciaMetros(origen, destino) * FACTOR_VIA);
		final long segundos = Math.round(metros / (VELOCIDAD_KMH / 3.6));
		final long minutos = Math.max(1, Math.round(segundos / 60.0));
		final JsonObject distance = new JsonObject();
		distance.addProperty("text", metros < 1000 ? metros + " m" : String.format(Locale.forLanguageTag("es-ES"), "%.1f km", metros / 1000.0));
		distance.addProperty("value", metros);
		final JsonObject duration = new JsonObject();
		duration.addProperty("text", minutos < 60 ? minutos + " min" : minutos / 60 + " h " + minutos % 60 + " min");
		duration.addProperty("value", segundos);
		final JsonObject elemento = new JsonObject();
		elemento.add("distance", distance);
		elemento.add("duration", duration);
		elemento.addProperty("status", "OK");
		final JsonArray elementos = new JsonArray();
		elementos.add(elemento);
		final JsonObject fila = new JsonObject();
		fila.add("elements", elementos);
		final JsonArray filas = new JsonArray();
		filas.add(fila);
		respuesta.add("rows", filas);
		respuesta.addProperty("status", "OK");
	}

	/**
	 * One route along the street grid: first along the origin's parallel, then along the
	 * destination's meridian, as routes[0].overview_polyline.points.
	 */
	private static void ruta(double[] origen, double[] destino, JsonObject respuesta) {
		final JsonObject polyline = new JsonObject();
		polyline.addProperty("points", codificar(origen, new double[] {origen[0], destino[1]}, destino));
		final JsonObject route = new JsonObject();
		route.add("overview_polyline", polyline);
		final JsonArray routes = new JsonArray();
		routes.add(route);
		respuesta.add("routes", routes);
		respuesta.addProperty("status", "OK");
	}

	/**
	 * The encoded polyline format: each coordinate as its difference from the previous point in
	 * 1E-5 degrees, sign in the lowest bit, in 5-bit chunks (low first) offset by 63, 0x20 meaning
	 * another chunk follows.
	 */
	public static String codificar(double[]... puntos) {
		final StringBuilder s = new StringBuilder();
		long latAnterior = 0, lngAnterior = 0;
		for (double[] punto : puntos) {
			final long lat = Math.round(punto[0] * 1e5), lng = Math.round(punto[1] * 1e5);
			for (long diferencia : new long[] {lat - latAnterior, lng - lngAnterior}) {
				long valor = diferencia < 0 ? ~(diferencia << 1) : diferencia << 1;
				while (valor >= 0x20) {
					s.append((char) ((0x20 | (valor & 0x1f)) + 63));
					valor >>= 5;
				}
				s.append((char) (valor + 63));
			}
			latAnterior = lat;
			lngAnterior = lng;
		}
		return s.toString();
	}

	/**
	 * Great-circle (haversine) distance between two {lat, lng} points.
	 */
	public static double distanciaMetros(double[] a, double[] b) {
		final double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		final double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static double[] punto(String latLng) {
		final String[] partes = latLng.split(",");
		return new double[] {Double.parseDouble(partes[0].trim()), Double.parseDouble(partes[1].trim())};
	}

	private static double[] punto(JsonObject lugar) {
		return new double[] {lugar.get("lat").getAsDouble(), lugar.get("lng").getAsDouble()};
	}

	private static JsonObject latLng(double lat, double lng) {
		final JsonObject json = new JsonObject();
		json.addProperty("lat", lat);
		json.addProperty("lng", lng);
		return json;
	}

	private static String normalizar(String texto) {
		return Normalizer.normalize(texto == null ? "" : texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}
}
