/*
 * Gson parses a place-search response into DestinoBean, and getResultados turns it into the list
 * of choices. An EN_MAPA entry with latitude 0 comes first, followed by one entry per result that
 * has a geometry. distanciaYTiempo checks how time and distance text are joined.
 */
package com.fenvirel.app.taxi340.modelo;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DestinoBeanTest {

    @Test
    public void resultadosDeLaBusqueda() {
        DestinoBean encontrado = new Gson().fromJson("{\"status\":\"OK\",\"results\":["
                + "{\"name\":\"Museo del Oro\",\"formatted_address\":\"Cra. 6 #15-88, Bogotá, Colombia\",\"geometry\":{\"location\":{\"lat\":4.6019,\"lng\":-74.0721}}},"
                + "{\"name\":\"Sin geometría\",\"formatted_address\":\"Cl. 1 #2-3\"},"
                + "{\"name\":\"Monserrate\",\"formatted_address\":\"Cerro de Monserrate\",\"geometry\":{\"location\":{\"lat\":4.6058,\"lng\":-74.0563}}}]}",
                DestinoBean.class);
        List<DestinoSeleccionadoBean> lista = encontrado.getResultados();
        // Three results, less the one without geometry, plus the map entry give three.
        assertEquals(3, lista.size());
        assertEquals(DestinoBean.EN_MAPA, lista.get(0).getNombre());
        assertEquals(0, lista.get(0).getLatitud(), 0);
        DestinoSeleccionadoBean oro = lista.get(1);
        // destino is the name, a comma, and the part of the formatted address before its first
        // comma.
        assertEquals("Museo del Oro, Cra. 6 #15-88", oro.getDestino());
        assertEquals("Cra. 6 #15-88, Bogotá, Colombia", oro.getDireccion());
        assertEquals(4.6019, oro.getLatitud(), 0);
        assertEquals(-74.0721, oro.getLongitud(), 0);
        assertEquals("Cerro de Monserrate", lista.get(2).getDireccionFormateada());

        // A status with no results list still yields just the map entry.
        List<DestinoSeleccionadoBean> nada = new Gson().fromJson("{\"status\":\"ZERO_RESULTS\"}", DestinoBean.class).getResultados();
        assertEquals(1, nada.size());
        assertEquals(DestinoBean.EN_MAPA, nada.get(0).getNombre());
    }

    @Test
    public void distanciaYTiempo() {
        DestinoSeleccionadoBean d = new DestinoSeleccionadoBean();
        // Time and distance are joined with " - " only when both are non-empty; an empty part is
        // left out, and both empty gives "".
        String[][] casos = {{"5 min", "2,1 km", "5 min - 2,1 km"}, {"", "800 m", "800 m"}, {"3 min", "", "3 min"}, {"", "", ""}};
        for (String[] c : casos) {
            d.setTiempoString(c[0]);
            d.setDistanciaString(c[1]);
            assertEquals(c[2], d.getDistanciaTiempo());
        }
    }
}
