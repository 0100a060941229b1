/*
 * ViewHolder for a saved-address card. setDireccionBean writes the address and the description
 * into the two labels. It also keeps the bean, so a click handler can get it back with
 * getDireccionBean.
 */
package com.fenvirel.app.taxi340.framework.dataitem;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.modelo.DireccionBean;

/**
 * Tarjeta de una dirección guardada; conserva el DireccionBean que muestra.
 */
public class DireccionCard extends RecyclerView.ViewHolder {

    private final TextView lblDireccion;
    private final TextView lblDescripcion;
    /**
     * This is null until the card is first bound.
     */
    private DireccionBean direccionBean;

    public DireccionCard(View itemView) {
        super(itemView);
        lblDireccion = (TextView) itemView.findViewById(R.id.lblDireccion);
        lblDescripcion = (TextView) itemView.findViewById(R.id.lblDescripcion);
    }

    public void setDireccionBean(DireccionBean direccionBean) {
        this.direccionBean = direccionBean;
        lblDireccion.setText(direccionBean.getDireccion());
        lblDescripcion.setText(direccionBean.getDescripcion());
    }

    public DireccionBean getDireccionBean() {
        // This returns the bean from the latest bind, which follows the card through recycling.
        return direccionBean;
    }
}
