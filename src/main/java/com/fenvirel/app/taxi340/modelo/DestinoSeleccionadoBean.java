/*
 * Carries one destination choice: a name, a full and a short address, coordinates, and the price,
 * distance and travel time, with the last two kept both as display text and as numbers. It
 * implements Parcelable so Android components can pass it between them. writeToParcel and the
 * Parcel constructor must list the fields in the same order and with the same types, or reading
 * shifts every later field. getLatLng, getDestino and getDistanciaTiempo build display values from
 * the stored fields on each call.
 */
package com.fenvirel.app.taxi340.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public class DestinoSeleccionadoBean implements Parcelable {

	private static final String TAG = DestinoSeleccionadoBean.class.getSimpleName();

	private String nombre;
	private String direccion;
	private String direccionFormateada;
	private String precio;
	private String distanciaString;
	private String tiempoString;
	private double latitud;
	private double longitud;
	private int tiempoValue;
	private long distanciaValue;

	public DestinoSeleccionadoBean() {
	}

	/**
	 * Leaves the short address, the price and the distance and time fields unset, that is null or
	 * 0.
	 */
	public DestinoSeleccionadoBean(String nombre, String direccion, double latitud, double longitud) {
		this.nombre = nombre;
		this.direccion = direccion;
		this.latitud = latitud;
		this.longitud = longitud;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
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

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	/**
	 * Builds a new LatLng on each call; the map entry made by DestinoBean gives 0,0.
	 */
	public LatLng getLatLng(){

		return new LatLng(latitud,longitud);
	}

	@Override
	public String toString() {
		// Shows the name and the full address, e.g. "Park - Main St 5, Town".
		return nombre + " - " + direccion;
	}

	public String getPrecio() {
		return precio;
	}

	public void setPrecio(String precio) {
		this.precio = precio;
	}

	/**
	 * Joins time and distance with " - " when both are non-empty, otherwise returns whichever one
	 * is non-empty, otherwise an empty string; e.g. "5 min" and "2 km" give "5 min - 2 km". Both
	 * strings must be set before this call, because isEmpty is called on each.
	 */
	public String getDistanciaTiempo() {

		String distanciaConcatenada = "";
		if(!tiempoString.isEmpty() && !distanciaString.isEmpty())
			distanciaConcatenada = tiempoString + " - " +  distanciaString;
		else if(tiempoString.isEmpty() && !distanciaString.isEmpty())
			distanciaConcatenada = distanciaString;
		else if(!tiempoString.isEmpty() && distanciaString.isEmpty())
			distanciaConcatenada = tiempoString;


		return distanciaConcatenada;
	}

	public String getDistanciaString() {
		return distanciaString;
	}

	public void setDistanciaString(String distanciaString) {
		this.distanciaString = distanciaString;
	}

	public String getTiempoString() {
		return tiempoString;
	}

	public void setTiempoString(String tiempoString) {
		this.tiempoString = tiempoString;
	}

	public int getTiempoValue() {
		return tiempoValue;
	}

	public void setTiempoValue(int tiempoValue) {
		this.tiempoValue = tiempoValue;
	}

	public long getDistanciaValue() {
		return distanciaValue;
	}

	public void setDistanciaValue(long distanciaValue) {
		this.distanciaValue = distanciaValue;
	}

	public String getDireccionFormateada() {
		return direccionFormateada;
	}

	public void setDireccionFormateada(String direccionFormateada) {
		this.direccionFormateada = direccionFormateada;
	}

	/**
	 * Joins the name and the short address with ", "; a null field prints as "null".
	 */
	public String getDestino() {
		return nombre + ", " + direccionFormateada;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.nombre);
		dest.writeString(this.direccion);
		dest.writeString(this.direccionFormateada);
		dest.writeString(this.precio);
		dest.writeString(this.distanciaString);
		dest.writeString(this.tiempoString);
		dest.writeDouble(this.latitud);
		dest.writeDouble(this.longitud);
		dest.writeInt(this.tiempoValue);
		dest.writeLong(this.distanciaValue);
	}

	protected DestinoSeleccionadoBean(Parcel in) {
		this.nombre = in.readString();
		this.direccion = in.readString();
		this.direccionFormateada = in.readString();
		this.precio = in.readString();
		this.distanciaString = in.readString();
		this.tiempoString = in.readString();
		this.latitud = in.readDouble();
		this.longitud = in.readDouble();
		this.tiempoValue = in.readInt();
		this.distanciaValue = in.readLong();
	}

	/**
	 * Android looks up this static CREATOR to rebuild instances and arrays; it hands the Parcel to
	 * the protected constructor.
	 */
	public static final Parcelable.Creator<DestinoSeleccionadoBean> CREATOR = new Parcelable.Creator<DestinoSeleccionadoBean>() {
		@Override
		public DestinoSeleccionadoBean createFromParcel(Parcel source) {
			return new DestinoSeleccionadoBean(source);
		}

		@Override
		public DestinoSeleccionadoBean[] newArray(int size) {
			return new DestinoSeleccionadoBean[size];
		}
	};
}
