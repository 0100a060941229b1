package com.fenvirel.app.taxi340.framework.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.modelo.DestinoSeleccionadoBean;

import java.util.ArrayList;

/**
 * Lista desplegable de txtDestino con los resultados de la búsqueda de lugares; el primero es
 * "Seleccionar en el mapa". getItem devuelve el DestinoSeleccionadoBean.
 */
public class AutoCompleteDestinoAdapter extends ArrayAdapter<DestinoSeleccionadoBean> {

    private final ArrayList<DestinoSeleccionadoBean> destinos;

    /**
     * La búsqueda ya la hizo el servidor: el filtro deja la lista completa, así lo que se escribe
     * después no quita resultados ni la opción del mapa.
     */
    private final Filter filtro = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.values = destinos;
            results.count = destinos.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }
    };

    public AutoCompleteDestinoAdapter(Context context, ArrayList<DestinoSeleccionadoBean> destinos) {
        super(context, R.layout.item_destino, destinos);
        this.destinos = destinos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_destino, parent, false);
        }
        DestinoSeleccionadoBean destino = getItem(position);
        ((TextView) convertView.findViewById(R.id.lblNombre)).setText(destino.getNombre());
        ((TextView) convertView.findViewById(R.id.lblDireccion)).setText(destino.getDireccion());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filtro;
    }
}
