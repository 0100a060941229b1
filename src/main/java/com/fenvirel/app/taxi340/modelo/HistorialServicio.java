package com.fenvirel.app.taxi340.modelo;

/**
 * One past service: a row of HistorialServicios, or an item of user/serviciosCliente read with
 * Gson.
 */
public class HistorialServicio {

	private long servicioId;
	private long vehiculoId;
	private long empresaId;
	private String movil;
	private String placa;
	/**
	 * Pickup address, stored in the direccionInicio column.
	 */
	private String direccion;
	private double latitud;
	private double longitud;
	private String valor;
	private int calificacion;
	/**
	 * Date as the server sends it; HistorialServicioDao stores it as fechaSistema.
	 */
	private String fecha;
	/**
	 * Date as read back from the fechaSistema column.
	 */
	private String fechaSistema;

	public long getServicioId() {
		return servicioId;
	}

	public long getVehiculoId() {
		return vehiculoId;
	}

	public long getEmpresaId() {
		return empresaId;
	}

	public String getMovil() {
		return movil;
	}

	public void setMovil(String movil) {
		this.movil = movil;
	}

	public String getPlaca() {
		return placa;
	}

	public void setPlaca(String placa) {
		this.placa = placa;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public double getLatitud() {
		return latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public int getCalificacion() {
		return calificacion;
	}

	public void setCalificacion(int calificacion) {
		this.calificacion = calificacion;
	}

	public String getFecha() {
		return fecha;
	}

	public String getFechaSistema() {
		return fechaSistema;
	}

	public void setFechaSistema(String fechaSistema) {
		this.fechaSistema = fechaSistema;
	}
}
