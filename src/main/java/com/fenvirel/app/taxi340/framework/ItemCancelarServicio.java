package com.fenvirel.app.taxi340.framework;

/**
 * A reason for cancelling a service, a row of EstadoServicio. estadoId is what service/cancel
 * receives as the activity id.
 */
public class ItemCancelarServicio {

	private long estadoId;
	private String nombre;
	private long tipo;

	public long getEstadoId() {
		return estadoId;
	}

	public void setEstadoId(long estadoId) {
		this.estadoId = estadoId;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public void setTipo(long tipo) {
		this.tipo = tipo;
	}
}
