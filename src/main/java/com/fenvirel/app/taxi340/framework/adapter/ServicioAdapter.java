/*
 * Shows the service history, one card per HistorialServicio. onCreateViewHolder inflates
 * card_servicio, and ServicioCard looks up its views once. onBindViewHolder fills them from the
 * item at that position, using empty text where a field is null.
 */
package com.fenvirel.app.taxi340.framework.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.modelo.HistorialServicio;

import java.util.ArrayList;

/**
 * Historial de servicios: dirección, fecha, móvil, placa, valor y calificación de cada uno.
 */
public class ServicioAdapter extends RecyclerView.Adapter<ServicioAdapter.ServicioCard> {

    private final ArrayList<HistorialServicio> datos;
    private final Context mContext;

    public ServicioAdapter(ArrayList<HistorialServicio> datos, Context context) {
        // The list is held by reference, so the caller must notify the adapter after changing it.
        this.datos = datos;
        this.mContext = context;
    }

    @Override
    public ServicioCard onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ServicioCard(LayoutInflater.from(mContext).inflate(R.layout.card_servicio, parent, false));
    }

    @Override
    public void onBindViewHolder(ServicioCard holder, int position) {
        HistorialServicio servicio = datos.get(position);
        holder.lblDireccion.setText(servicio.getDireccion());
        // Las filas locales traen fechaSistema; las del servidor, fecha.
        holder.lblFecha.setText(servicio.getFechaSistema() != null ? servicio.getFechaSistema() : servicio.getFecha());
        // Un servicio sin taxi o sin valor todavía muestra el campo vacío.
        holder.lblMovil.setText(mContext.getString(R.string.servicio_movil, servicio.getMovil() != null ? servicio.getMovil() : ""));
        // A null plate becomes "" before it goes into the format string, so the label shows only
        // its fixed text.
        holder.lblPlaca.setText(mContext.getString(R.string.servicio_placa, servicio.getPlaca() != null ? servicio.getPlaca() : ""));
        // The value is a String and is shown as the server or database gave it, with no number
        // formatting.
        holder.lblValor.setText(mContext.getString(R.string.servicio_valor, servicio.getValor() != null ? servicio.getValor() : ""));
        // calificacion is an int field, so a service with no rating shows 0 stars.
        holder.ratingCalificacion.setRating(servicio.getCalificacion());
    }

    @Override
    public int getItemCount() {
        return datos.size();
    }

    /**
     * The holder keeps its view references, so binding a recycled card does not repeat the
     * findViewById lookups.
     */
    static class ServicioCard extends RecyclerView.ViewHolder {
        final TextView lblDireccion, lblFecha, lblMovil, lblPlaca, lblValor;
        final RatingBar ratingCalificacion;

        ServicioCard(View itemView) {
            super(itemView);
            lblDireccion = (TextView) itemView.findViewById(R.id.lblDireccion);
            lblFecha = (TextView) itemView.findViewById(R.id.lblFecha);
            lblMovil = (TextView) itemView.findViewById(R.id.lblMovil);
            lblPlaca = (TextView) itemView.findViewById(R.id.lblPlaca);
            lblValor = (TextView) itemView.findViewById(R.id.lblValor);
            ratingCalificacion = (RatingBar) itemView.findViewById(R.id.ratingCalificacion);
        }
    }
}
