package com.fenvirel.app.taxi340.modelo;

/**
 * The server's answer, read with Gson. The ids are filled only by the endpoints that create
 * them (service/request), and precio only by service/rate.
 */
public class Respuesta {

	private boolean success;
	private String mensaje;
	private long servicioId;
	/**
	 * Directory ids of the saved pickup and destination addresses; 0 when not saved.
	 */
	private long directorioId;
	private long directorioIdDestino;
	private String precio;

	public boolean getSuccess() {
		return success;
	}

	public String getMensaje() {
		return mensaje;
	}

	public long getServicioId() {
		return servicioId;
	}

	public long getDirectorioId() {
		return directorioId;
	}

	public long getDirectorioIdDestino() {
		return directorioIdDestino;
	}

	public String getPrecio() {
		return precio;
	}
}
