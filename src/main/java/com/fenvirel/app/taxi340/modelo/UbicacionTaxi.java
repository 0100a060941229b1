package com.fenvirel.app.taxi340.modelo;

import com.google.android.gms.maps.model.LatLng;

/**
 * A taxi's position: an item of user/cercanosTaxis, the answer of user/locationTaxi (both read
 * with Gson) and a row of UbicacionTaxi.
 */
public class UbicacionTaxi {

	private long ubicacionTaxiId;
	private int movilId;
	private long fecha;
	private double latitud;
	private double longitud;
	private boolean success;
	/**
	 * Heading in degrees, used as the marker's rotation.
	 */
	private int angulo;
	private long servicioId;

	public void setUbicacionTaxiId(long ubicacionTaxiId) {
		this.ubicacionTaxiId = ubicacionTaxiId;
	}

	public int getMovilId() {
		return movilId;
	}

	public void setMovilId(int movilId) {
		this.movilId = movilId;
	}

	public long getFecha() {
		return fecha;
	}

	public void setFecha(long fecha) {
		this.fecha = fecha;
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

	public boolean getSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getAngulo() {
		return angulo;
	}

	public void setAngulo(int angulo) {
		this.angulo = angulo;
	}

	public long getServicioId() {
		return servicioId;
	}

	public void setServicioId(long servicioId) {
		this.servicioId = servicioId;
	}

	/**
	 * The taxi's point on the tracking trail.
	 */
	public LatLng getCoordenadas() {
		return getLatLng();
	}

	public LatLng getLatLng() {
		return new LatLng(latitud, longitud);
	}
}
