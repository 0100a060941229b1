package com.fenvirel.app.taxi340.modelo;

/**
 * A taxi request. MapaActivity fills it and NetworkUtilities.setServicio sends it with Gson, so
 * the field names are the JSON names of service/request.
 */
public class Servicio {

	/**
	 * The server's service id, set once service/request answers.
	 */
	private int id;
	private long solicitanteId;
	private long empresaId;
	private long vehiculoId;
	private String deviceId;
	/**
	 * Pickup address line, as shown in txtDireccionInicio.
	 */
	private String direccionInicio;
	/**
	 * The user's description of the pickup, e.g. "Casa".
	 */
	private String ubicacion;
	private double latitud;
	private double longitud;
	/**
	 * Ask the server to save the pickup, or the destination, among the user's addresses.
	 */
	private boolean guardarDireccion;
	private boolean guardarDestino;
	private String destinoDescripcion;
	private String destinoDireccion;
	private String destinoUbicacion;
	private double destinoLatitud;
	private double destinoLongitud;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setSolicitanteId(long solicitanteId) {
		this.solicitanteId = solicitanteId;
	}

	public long getEmpresaId() {
		return empresaId;
	}

	public void setEmpresaId(long empresaId) {
		this.empresaId = empresaId;
	}

	public long getVehiculoId() {
		return vehiculoId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDireccionInicio() {
		return direccionInicio;
	}

	public void setDireccionInicio(String direccionInicio) {
		this.direccionInicio = direccionInicio;
	}

	public String getUbicacion() {
		return ubicacion;
	}

	public void setUbicacion(String ubicacion) {
		this.ubicacion = ubicacion;
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public void setGuardarDireccion(boolean guardarDireccion) {
		this.guardarDireccion = guardarDireccion;
	}

	public void setGuardarDestino(boolean guardarDestino) {
		this.guardarDestino = guardarDestino;
	}

	public String getDestinoDescripcion() {
		return destinoDescripcion;
	}

	public void setDestinoDescripcion(String destinoDescripcion) {
		this.destinoDescripcion = destinoDescripcion;
	}

	public String getDestinoDireccion() {
		return destinoDireccion;
	}

	public void setDestinoDireccion(String destinoDireccion) {
		this.destinoDireccion = destinoDireccion;
	}

	public String getDestinoUbicacion() {
		return destinoUbicacion;
	}

	public void setDestinoUbicacion(String destinoUbicacion) {
		this.destinoUbicacion = destinoUbicacion;
	}

	public double getDestinoLatitud() {
		return destinoLatitud;
	}

	public void setDestinoLatitud(double destinoLatitud) {
		this.destinoLatitud = destinoLatitud;
	}

	public double getDestinoLongitud() {
		return destinoLongitud;
	}

	public void setDestinoLongitud(double destinoLongitud) {
		this.destinoLongitud = destinoLongitud;
	}
}
