package com.fenvirel.app.taxi340.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * A saved address of the user: a row of Direcciones, an item of directorio/findByDirectorioId
 * and the body of directorio/update (Gson), and a Parcelable between screens. writeToParcel and
 * the Parcel constructor use the same fields in the same order.
 */
public class DireccionBean implements Parcelable {

	/**
	 * The server's directory id, stored in the DireccionId column.
	 */
	private long id;
	private String direccion;
	/**
	 * The user's name for the address, e.g. "Casa".
	 */
	private String descripcion;
	private String estado;
	private double latitud;
	private double longitud;
	private String direccionInicio;
	/**
	 * The parts of a line such as "Calle 10 # 20 - 30": tipoVia "Calle", nombreVia "10",
	 * duplicador "20", numeroPuerta "30".
	 */
	private String tipoVia;
	private String nombreVia;
	private String duplicador;
	private String numeroPuerta;

	public DireccionBean() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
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

	public void setDireccionInicio(String direccionInicio) {
		this.direccionInicio = direccionInicio;
	}

	public void setTipoVia(String tipoVia) {
		this.tipoVia = tipoVia;
	}

	public void setNombreVia(String nombreVia) {
		this.nombreVia = nombreVia;
	}

	public void setDuplicador(String duplicador) {
		this.duplicador = duplicador;
	}

	public String getNumeroPuerta() {
		return numeroPuerta;
	}

	public void setNumeroPuerta(String numeroPuerta) {
		this.numeroPuerta = numeroPuerta;
	}

	public LatLng getLatLng() {
		return new LatLng(latitud, longitud);
	}

	/**
	 * The address as a destination: the description as its name, the address as both its
	 * address and its formatted address.
	 */
	public DestinoSeleccionadoBean getDestino() {
		DestinoSeleccionadoBean destino = new DestinoSeleccionadoBean(descripcion, direccion, latitud, longitud);
		destino.setDireccionFormateada(direccion);
		return destino;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.direccion);
		dest.writeString(this.descripcion);
		dest.writeString(this.estado);
		dest.writeDouble(this.latitud);
		dest.writeDouble(this.longitud);
		dest.writeString(this.direccionInicio);
		dest.writeString(this.tipoVia);
		dest.writeString(this.nombreVia);
		dest.writeString(this.duplicador);
		dest.writeString(this.numeroPuerta);
	}

	protected DireccionBean(Parcel in) {
		this.id = in.readLong();
		this.direccion = in.readString();
		this.descripcion = in.readString();
		this.estado = in.readString();
		this.latitud = in.readDouble();
		this.longitud = in.readDouble();
		this.direccionInicio = in.readString();
		this.tipoVia = in.readString();
		this.nombreVia = in.readString();
		this.duplicador = in.readString();
		this.numeroPuerta = in.readString();
	}

	public static final Parcelable.Creator<DireccionBean> CREATOR = new Parcelable.Creator<DireccionBean>() {
		@Override
		public DireccionBean createFromParcel(Parcel source) {
			return new DireccionBean(source);
		}

		@Override
		public DireccionBean[] newArray(int size) {
			return new DireccionBean[size];
		}
	};
}
