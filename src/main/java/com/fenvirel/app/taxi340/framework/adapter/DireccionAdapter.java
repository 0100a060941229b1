/*
 * Binds the list of saved addresses to cards in a RecyclerView. Each card gets the click listener
 * that is current when the card is created, so setOnClickListener must be called before the list
 * first lays out. Cards created earlier keep the old listener, which may be null.
 */
package com.fenvirel.app.taxi340.framework.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.framework.dataitem.DireccionCard;
import com.fenvirel.app.taxi340.modelo.DireccionBean;

import java.util.ArrayList;

/**
 * Direcciones guardadas. El clic de cada tarjeta va al listener dado en setOnClickListener, que
 * recupera la DireccionCard con getChildViewHolder(v).
 */
public class DireccionAdapter extends RecyclerView.Adapter<DireccionCard> {

    private final ArrayList<DireccionBean> datos;
    private final Context mContext;
    private View.OnClickListener listener;

    public DireccionAdapter(ArrayList<DireccionBean> datos, Context context) {
        // The list is held by reference, so changes to it only show after the adapter is notified.
        this.datos = datos;
        this.mContext = context;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public DireccionCard onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.card_direccion, parent, false);
        view.setOnClickListener(listener);
        return new DireccionCard(view);
    }

    @Override
    public void onBindViewHolder(DireccionCard holder, int position) {
        // Binding stores the bean on the card, so the click handler always reads the address the
        // card shows now, even after the card is recycled.
        holder.setDireccionBean(datos.get(position));
    }

    @Override
    public int getItemCount() {
        return datos.size();
    }
}
