/*
 * Represents one notification about a service, built from a key-value map: a type code, driver
 * details, title and message text, a coordinate, a time value, service and driver ids, a rating
 * and a nested CatalogBean. The Map constructor parses the string values, and susses records
 * whether every parse succeeded, so numeric fields are reliable only when isSusses is true.
 * fechaString, valorServicio and confirmar are set only through setters. calificarTaxista and
 * enviarMensaje compare tipo with the type-code constants. As a Parcelable it can pass between
 * Android components, with writeToParcel and the Parcel constructor kept in matching order.
 */
package com.fenvirel.app.taxi340.modelo;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenvirel.app.taxi340.utils.Utils;
import com.google.android.gms.maps.model.LatLng;

import java.util.Map;

import org.json.JSONObject;

public class NotificacionBean implements Parcelable {

    private static final String TAG = NotificacionBean.class.getSimpleName();

    /**
     * Type codes compared with tipo; e.g. a "tipo" entry of "21" matches SERVICIO_FINALIZADO.
     */
    public static final int SERVICIO_FINALIZADO = 21;
    public static final int LEER_MENSAJE_SERVIDOR = 22;
    public static final int MENSAJE_TAXISTA = 23;
    public static final int SERVICIO_CANCELAR = 24;
    public static final int ESPERANDO_PASAJERO = 25;
    public static final int TAXISTA_ASIGNADO = 20;

    private String fechaString;
    private String mensajeInterno;
    private String taxistaNombre;
    private String taxistaPlaca;
    private String taxistaMovil;
    private String taxistaFoto;
    private String taxistaTelefono;
    private String titulo;
    private String mensaje;
    private String valorServicio;
    private long tipo;
    private long fecha;
    private long servicioId;
    private long taxistaId;
    private double calificacion;
    private double latitud;
    private double longitud;
    /**
     * True only when the Map constructor completed every parse. It stays false after a failed
     * parse, and after the no-argument constructor until it is set.
     */
    private boolean susses;
    private boolean confirmar;
    private CatalogBean catalogBean;

    public NotificacionBean() {
    }

    /**
     * Reads the map in a fixed order. Text entries may be absent and then stay null, but
     * Long.parseLong throws NumberFormatException and Double.parseDouble throws
     * NullPointerException on a missing entry, so each numeric key must be present and well
     * formed.
     */
    public NotificacionBean(Map<String, String> data) {


        try {
            // tipo is parsed first, so a bad or missing "tipo" leaves every other field at its
            // default.
            this.tipo = Long.parseLong(data.get("tipo"));

            this.taxistaNombre = data.get("taxistaNombre");
            this.taxistaPlaca = data.get("taxistaPlaca");
            this.taxistaMovil = data.get("taxistaMovil");
            this.taxistaFoto = data.get("taxistaFoto");
            this.taxistaTelefono = data.get("taxistaTelefono");

            this.titulo = data.get("titulo");
            this.mensaje = data.get("mensaje");
            this.mensajeInterno = data.get("mensajeInterno");

            this.latitud = Double.parseDouble(data.get("latitud"));
            this.longitud = Double.parseDouble(data.get("longitud"));

            this.fecha = Long.parseLong(data.get("fecha"));

            this.servicioId = Long.parseLong(data.get("servicioId"));
            this.taxistaId = Long.parseLong(data.get("taxistaId"));

            this.calificacion = Double.parseDouble(data.get("calificacion"));

            // This is the last step, so susses becomes true only if it succeeds too; JSONObject
            // throws JSONException on text that is not a JSON object, and the catch handles it.
            this.catalogBean = new CatalogBean(new JSONObject(data.get("catalogBean")));

            this.susses = true;

        } catch (Exception e) {
            // Fields parsed before the failing entry keep their values; e.g. a non-numeric "fecha"
            // leaves tipo, the texts, latitud and longitud set, but fecha, both ids and
            // calificacion stay 0 and catalogBean stays null.
            this.susses = false;
            Utils.log(TAG,e);
        }
    }

    public long getTipo() {
        return tipo;
    }

    public void setTipo(long tipo) {
        this.tipo = tipo;
    }

    public String getTaxistaNombre() {
        return taxistaNombre;
    }

    public void setTaxistaNombre(String taxistaNombre) {
        this.taxistaNombre = taxistaNombre;
    }

    public String getTaxistaPlaca() {
        return taxistaPlaca;
    }

    public void setTaxistaPlaca(String taxistaPlaca) {
        this.taxistaPlaca = taxistaPlaca;
    }

    public String getTaxistaMovil() {
        return taxistaMovil;
    }

    public void setTaxistaMovil(String taxistaMovil) {
        this.taxistaMovil = taxistaMovil;
    }

    public String getTaxistaFoto() {
        return taxistaFoto;
    }

    public void setTaxistaFoto(String taxistaFoto) {
        this.taxistaFoto = taxistaFoto;
    }

    public String getTaxistaTelefono() {
        return taxistaTelefono;
    }

    public void setTaxistaTelefono(String taxistaTelefono) {
        this.taxistaTelefono = taxistaTelefono;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getMensajeInterno() {
        return mensajeInterno;
    }

    public void setMensajeInterno(String mensajeInterno) {
        this.mensajeInterno = mensajeInterno;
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

    public long getFecha() {
        return fecha;
    }

    public void setFecha(long fecha) {
        this.fecha = fecha;
    }

    public String getFechaString() {
        return fechaString;
    }

    public void setFechaString(String fechaString) {
        this.fechaString = fechaString;
    }

    public long getServicioId() {
        return servicioId;
    }

    public void setServicioId(long servicioId) {
        this.servicioId = servicioId;
    }


    public boolean isSusses() {
        return susses;
    }

    public void setSusses(boolean susses) {
        this.susses = susses;
    }

    public long getTaxistaId() {
        return taxistaId;
    }

    public void setTaxistaId(long taxistaId) {
        this.taxistaId = taxistaId;
    }

    /**
     * True only for type 21, SERVICIO_FINALIZADO.
     */
    public boolean calificarTaxista(){
        return this.tipo == SERVICIO_FINALIZADO;
    }

    /**
     * True only for type 20, TAXISTA_ASIGNADO.
     */
    public boolean enviarMensaje(){
        return this.tipo == TAXISTA_ASIGNADO;
    }

    public double getCalificacion() {
        return calificacion;
    }

    public void setCalificacion(double calificacion) {
        this.calificacion = calificacion;
    }

    /**
     * Uses Double's text form, e.g. 4.5 gives "4.5" and 4 gives "4.0".
     */
    public String getCalificacionString() {
        return String.valueOf(calificacion);
    }

    public CatalogBean getCatalogBean() {
        return catalogBean;
    }

    public void setCatalogBean(CatalogBean catalogBean) {
        this.catalogBean = catalogBean;
    }

    /**
     * Builds a new LatLng on each call; if the Map parse failed before latitud, this gives 0,0
     * unless the coordinates are set later.
     */
    public LatLng getLatLng() {
        return new LatLng(latitud,longitud);
    }

    public String getValorServicio() {
        return valorServicio;
    }

    public void setValorServicio(String valorServicio) {
        this.valorServicio = valorServicio;
    }

    public boolean isConfirmar() {
        return confirmar;
    }

    public void setConfirmar(boolean confirmar) {
        this.confirmar = confirmar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * susses is written as one byte, 1 or 0, and read back by testing it against zero. catalogBean
     * is written as a nested Parcelable with the same flags.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.tipo);
        dest.writeString(this.taxistaNombre);
        dest.writeString(this.taxistaPlaca);
        dest.writeString(this.taxistaMovil);
        dest.writeString(this.taxistaFoto);
        dest.writeString(this.taxistaTelefono);
        dest.writeString(this.titulo);
        dest.writeString(this.mensaje);
        dest.writeString(this.mensajeInterno);
        dest.writeDouble(this.latitud);
        dest.writeDouble(this.longitud);
        dest.writeLong(this.fecha);
        dest.writeString(this.fechaString);
        dest.writeLong(this.servicioId);
        dest.writeLong(this.taxistaId);
        dest.writeDouble(this.calificacion);
        dest.writeByte(this.susses ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.catalogBean, flags);
        dest.writeString(this.valorServicio);
    }

    /**
     * Reads in the same order and with the same types as writeToParcel. readParcelable uses
     * CatalogBean's class loader to find its creator and returns null when null was written.
     */
    protected NotificacionBean(Parcel in) {
        this.tipo = in.readLong();
        this.taxistaNombre = in.readString();
        this.taxistaPlaca = in.readString();
        this.taxistaMovil = in.readString();
        this.taxistaFoto = in.readString();
        this.taxistaTelefono = in.readString();
        this.titulo = in.readString();
        this.mensaje = in.readString();
        this.mensajeInterno = in.readString();
        this.latitud = in.readDouble();
        this.longitud = in.readDouble();
        this.fecha = in.readLong();
        this.fechaString = in.readString();
        this.servicioId = in.readLong();
        this.taxistaId = in.readLong();
        this.calificacion = in.readDouble();
        this.susses = in.readByte() != 0;
        this.catalogBean = in.readParcelable(CatalogBean.class.getClassLoader());
        this.valorServicio = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild instances and arrays; it delegates to the
     * protected Parcel constructor.
     */
    public static final Parcelable.Creator<NotificacionBean> CREATOR = new Parcelable.Creator<NotificacionBean>() {
        @Override
        public NotificacionBean createFromParcel(Parcel source) {
            return new NotificacionBean(source);
        }

        @Override
        public NotificacionBean[] newArray(int size) {
            return new NotificacionBean[size];
        }
    };
}
