/*
 * Models a decoded search response, an array of results plus a status string, and turns it into a
 * list of DestinoSeleccionadoBean choices. getResultados always starts the list with a fixed entry
 * for picking a point on the map, at coordinates 0,0, and then adds one entry per result. A result
 * that throws while being read is logged and left out, so the list always holds at least one item.
 */
package com.fenvirel.app.taxi340.modelo;

import com.fenvirel.app.taxi340.utils.Utils;

import java.util.ArrayList;

public class DestinoBean {

	private static final String TAG = DestinoBean.class.getSimpleName();
	public static final String EN_MAPA = "Seleccionar en el mapa";

	private DestinoBeanResults[] results;

	private String status;

	public DestinoBeanResults[] getResults() {
		return results;
	}

	public void setResults(DestinoBeanResults[] results) {
		this.results = results;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ArrayList<DestinoSeleccionadoBean> getResultados(){

		ArrayList<DestinoSeleccionadoBean> lista = new ArrayList<DestinoSeleccionadoBean>();

		DestinoSeleccionadoBean destinoEnMapa = new DestinoSeleccionadoBean();
		destinoEnMapa.setNombre(EN_MAPA);
		destinoEnMapa.setDireccion("Ir al mapa para seleccionar mi destino");
		destinoEnMapa.setDireccionFormateada(EN_MAPA);
		destinoEnMapa.setLatitud(0);
		destinoEnMapa.setLongitud(0);
		lista.add(destinoEnMapa);

		if(results != null && results.length > 0) {

			for(int i = 0; i < results.length; i++) {
				try {
					DestinoSeleccionadoBean destinoSeleccionadoBean = new DestinoSeleccionadoBean();

					String direccionDestino = results[i].getFormatted_address();

					// The short address is the text before the first comma, e.g. "Main St 5, Town"
					// gives "Main St 5"; the full text still goes into direccion.
					if(direccionDestino.contains(","))
						direccionDestino = direccionDestino.split(",")[0];

					destinoSeleccionadoBean.setNombre(results[i].getName());
					destinoSeleccionadoBean.setDireccion(results[i].getFormatted_address());
					destinoSeleccionadoBean.setDireccionFormateada(direccionDestino);
					destinoSeleccionadoBean.setLatitud(results[i].getGeometry().getLocation().getLat());
					destinoSeleccionadoBean.setLongitud(results[i].getGeometry().getLocation().getLng());

					lista.add(destinoSeleccionadoBean);

				} catch (Exception e) {
					Utils.log(TAG, e);
				}
			}
		}
		return lista;
	}
}
