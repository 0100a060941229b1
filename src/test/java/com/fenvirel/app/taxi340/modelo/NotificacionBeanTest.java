/*
 * Robolectric tests for NotificacionBean built from a push data map and copied through a Parcel.
 * The constructor reads the fields in a fixed order and clears isSusses at the first value it
 * cannot parse. Fields read before that point are kept and later ones keep their defaults.
 */
package com.fenvirel.app.taxi340.modelo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificacionBeanTest {

    /**
     * The pairs become one full message map: numbers are kept as text and catalogBean is a JSON
     * string.
     */
    private static Map<String, String> datos() {
        Map<String, String> d = new HashMap<>();
        String[] kv = {"tipo", "20", "taxistaNombre", "Carlos Ruiz", "taxistaPlaca", "WHN482", "taxistaMovil", "14",
                "taxistaFoto", "http://127.0.0.1/101.jpg", "taxistaTelefono", "3001234567", "titulo", "Taxi asignado",
                "mensaje", "Va en camino", "mensajeInterno", "Su taxi va en camino", "latitud", "4.6032",
                "longitud", "-74.0705", "fecha", "1700000000000", "servicioId", "7", "taxistaId", "101",
                "calificacion", "4.5", "catalogBean", "{\"type\":11}"};
        // Steps by two, taking each key and the value that follows it.
        for (int i = 0; i < kv.length; i += 2) {
            d.put(kv[i], kv[i + 1]);
        }
        return d;
    }

    /**
     * The position is rewound to 0 after writing, because otherwise createFromParcel would start
     * reading at the end of the written data.
     */
    private static NotificacionBean porParcel(NotificacionBean b) {
        Parcel p = Parcel.obtain();
        b.writeToParcel(p, 0);
        p.setDataPosition(0);
        NotificacionBean copia = NotificacionBean.CREATOR.createFromParcel(p);
        p.recycle();
        return copia;
    }

    @Test
    public void desdeElMapaYPorParcelConservaTodo() {
        NotificacionBean b = new NotificacionBean(datos());
        // These three values are not in the map, so they are set afterwards to check that they
        // survive the parcel.
        b.setFechaString("2024-05-01 10:00:00");
        b.setValorServicio("$ 8.400");
        b.setConfirmar(true);
        NotificacionBean c = porParcel(b);
        for (NotificacionBean x : new NotificacionBean[]{b, c}) {
            assertTrue(x.isSusses());
            assertEquals(20, x.getTipo());
            assertEquals("Carlos Ruiz|WHN482|14|http://127.0.0.1/101.jpg|3001234567|Taxi asignado|Va en camino|Su taxi va en camino",
                    String.join("|", x.getTaxistaNombre(), x.getTaxistaPlaca(), x.getTaxistaMovil(), x.getTaxistaFoto(),
                            x.getTaxistaTelefono(), x.getTitulo(), x.getMensaje(), x.getMensajeInterno()));
            assertEquals(4.6032, x.getLatLng().latitude, 0);
            assertEquals(-74.0705, x.getLatLng().longitude, 0);
            assertEquals(1700000000000L, x.getFecha());
            assertEquals(7, x.getServicioId());
            assertEquals(101, x.getTaxistaId());
            assertEquals("4.5", x.getCalificacionString());
            // The catalog type is the number 11 in the JSON and is read back as the string "11".
            assertEquals("11", x.getCatalogBean().getType());
            assertEquals("2024-05-01 10:00:00", x.getFechaString());
            assertEquals("$ 8.400", x.getValorServicio());
        }
        // The confirm flag set on the original is not carried through the parcel, so the copy
        // reads false.
        assertFalse(c.isConfirmar());
    }

    @Test
    public void unNumeroQueFaltaDetieneLaLectura() {
        Map<String, String> d = datos();
        // Without taxistaId, reading stops there: servicioId and the driver name read earlier are
        // kept, while calificacion stays 0 and catalogBean stays null, and a null catalogBean
        // still passes through the parcel.
        d.remove("taxistaId");
        NotificacionBean b = new NotificacionBean(d);
        assertFalse(b.isSusses());
        assertEquals(7, b.getServicioId());
        assertEquals("Carlos Ruiz", b.getTaxistaNombre());
        assertEquals(0, b.getCalificacion(), 0);
        assertNull(b.getCatalogBean());
        assertNull(porParcel(b).getCatalogBean());

        d = datos();
        // A non-numeric tipo stops reading at the very start, so tipo is 0 and even the driver
        // name is null.
        d.put("tipo", "veinte");
        b = new NotificacionBean(d);
        assertFalse(b.isSusses());
        assertEquals(0, b.getTipo());
        assertNull(b.getTaxistaNombre());

        d = datos();
        // Malformed catalogBean JSON also marks the bean as failed.
        d.put("catalogBean", "{type");
        assertFalse(new NotificacionBean(d).isSusses());
    }
}
