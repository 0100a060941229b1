/*
 * Robolectric tests for InformacionTaxistaActivity, opened from a NotificacionBean with fixed
 * driver data. Type 20 shows the driver and a message panel. Its messages reach the server
 * replacement, and the message log survives reopening for the same service id. Calling needs
 * CALL_PHONE. Type 21 shows the rating form: sending it records the rating on the server and in
 * HistorialServicioDao, stops SeguimientoTaxitaService and opens MapaActivity. A rating the server
 * rejects leaves the history untouched.
 */
package com.fenvirel.app.taxi340.actividades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fenvirel.app.taxi340.Entorno;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.modelo.HistorialServicio;
import com.fenvirel.app.taxi340.modelo.NotificacionBean;
import com.fenvirel.app.taxi340.modelo.Servicio;
import com.fenvirel.app.taxi340.servicio.SeguimientoTaxitaService;
import com.fenvirel.app.taxi340.stubs.ServidorTaxi;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InformacionTaxistaActivityTest {

    private Application app;

    @Before
    public void preparar() throws Exception {
        app = Entorno.preparar();
        // Signs in laura, whose server id 1 is what the sent message carries as personaId.
        Entorno.ingresar("laura", "laura123");
    }

    /**
     * Only the type and service id vary. setup() runs the activity through create, start and
     * resume before returning.
     */
    private static ActivityController<InformacionTaxistaActivity> abrir(int tipo, long servicioId) {
        NotificacionBean b = new NotificacionBean();
        b.setTipo(tipo);
        b.setServicioId(servicioId);
        // Driver id 101 is what the server receives, as taxistaId in messages and as id in
        // ratings.
        b.setTaxistaId(101);
        b.setTaxistaNombre("Carlos Ruiz");
        b.setTaxistaPlaca("WHN482");
        b.setTaxistaMovil("14");
        // The call test expects this number in the tel: URI.
        b.setTaxistaTelefono("3001234567");
        b.setCalificacion(4.5);
        b.setValorServicio("$ 8.400");
        return Robolectric.buildActivity(InformacionTaxistaActivity.class,
                new Intent().putExtra("notificacionServicio", b)).setup();
    }

    private static String texto(InformacionTaxistaActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Requests a service from the server replacement and stores it in the local history under the
     * returned id. This gives the rating a service that exists in both places.
     */
    private long servicioSolicitado() {
        Servicio s = new Servicio();
        s.setSolicitanteId(1);
        s.setEmpresaId(1);
        s.setDireccionInicio("Cl. 26 #13-19");
        s.setLatitud(4.6);
        s.setLongitud(-74.07);
        // Servicio.id is an int, so the server's long id is narrowed here.
        s.setId((int) NetworkUtilities.setServicio(s).getServicioId());
        HistorialServicioDao.getInstance(app).insert(s);
        return s.getId();
    }

    private HistorialServicio historial() {
        // Row 0 is the only history row each test inserts.
        return HistorialServicioDao.getInstance(app).getAllHistorialServicio().get(0);
    }

    @Test
    public void muestraAlConductorYLeEnviaUnMensaje() throws Exception {
        // Service 7 exists neither on the server nor in the history. The message panel does not
        // need either.
        ActivityController<InformacionTaxistaActivity> c = abrir(20, 7);
        InformacionTaxistaActivity a = c.get();
        assertEquals("Carlos Ruiz WHN482 14 4.5", texto(a, R.id.txtNombreTaxista) + " " + texto(a, R.id.txtPlacaTaxista)
                + " " + texto(a, R.id.txtMovil) + " " + texto(a, R.id.txtCalificacion));
        // Type 20 hides the rating bar.
        assertEquals(View.GONE, a.findViewById(R.id.barraCalificacion).getVisibility());
        EditText mensaje = (EditText) a.findViewById(R.id.txtMensaje);
        // Whitespace-only text is not sent: the server later holds exactly one message.
        mensaje.setText("   ");
        a.findViewById(R.id.btnEnviarMensaje).performClick();
        mensaje.setText("Voy saliendo");
        a.findViewById(R.id.btnEnviarMensaje).performClick();
        // Each sent message is appended to the label followed by a newline.
        assertTrue(Entorno.esperar(() -> texto(a, R.id.lblMensaje).equals("Voy saliendo\n")));
        assertEquals("", mensaje.getText().toString());
        assertEquals(1, ServidorTaxi.mensajes.size());
        JsonObject enviado = ServidorTaxi.mensajes.get(0);
        assertEquals("Voy saliendo", enviado.get("mensaje").getAsString());
        assertEquals(101, enviado.get("taxistaId").getAsLong());
        assertEquals(1, enviado.get("personaId").getAsLong());

        // After destroying the activity and opening it again for service 7, the earlier log is
        // shown, and new messages append to it.
        c.pause().stop().destroy();
        ActivityController<InformacionTaxistaActivity> otra = abrir(20, 7);
        InformacionTaxistaActivity b = otra.get();
        assertEquals("Voy saliendo\n", texto(b, R.id.lblMensaje));
        ((EditText) b.findViewById(R.id.txtMensaje)).setText("Ya bajo");
        b.findViewById(R.id.btnEnviarMensaje).performClick();
        assertTrue(Entorno.esperar(() -> texto(b, R.id.lblMensaje).equals("Voy saliendo\nYa bajo\n")));
        otra.pause().stop().destroy();
        assertEquals("Voy saliendo\nYa bajo\n", texto(abrir(20, 7).get(), R.id.lblMensaje));
        // Service 8 gets an empty log, so logs are kept per service id.
        assertEquals("", texto(abrir(20, 8).get(), R.id.lblMensaje));
    }

    @Test
    public void llamarNecesitaElPermiso() {
        InformacionTaxistaActivity a = abrir(20, 7).get();
        // With the permission denied, the call menu item shows a "Permisos denegado" dialog and
        // starts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(a).clickMenuItem(R.id.action_llamar);
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permisos denegado", shadowOf(dialogo).getTitle().toString());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Once granted, the same item starts ACTION_CALL to the driver's number.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(a).clickMenuItem(R.id.action_llamar);
        Intent llamada = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:3001234567", llamada.getDataString());
    }

    @Test
    public void calificaAlConductorYCierra() throws Exception {
        long servicioId = servicioSolicitado();
        // Type 21 hides the message panel and shows the fare from the bean.
        InformacionTaxistaActivity a = abrir(21, servicioId).get();
        assertEquals(View.GONE, a.findViewById(R.id.enviarmsj).getVisibility());
        assertEquals("$ 8.400", texto(a, R.id.txtValorServicio));
        ((RatingBar) a.findViewById(R.id.barraCalificacion)).setRating(4);
        ((EditText) a.findViewById(R.id.txtObservacion)).setText("Muy amable");
        a.findViewById(R.id.btnEnviar).performClick();
        assertTrue(Entorno.esperar(a::isFinishing));
        // The server record nests stars, service id and comment under "estadistica", beside the
        // driver id.
        JsonObject calificacion = ServidorTaxi.calificaciones.get(0);
        assertEquals(101, calificacion.get("id").getAsLong());
        JsonObject estadistica = calificacion.getAsJsonObject("estadistica");
        assertEquals(4, estadistica.get("estrellas").getAsInt());
        assertEquals(servicioId, estadistica.get("servicioId").getAsLong());
        assertEquals("Muy amable", estadistica.get("comentario").getAsString());
        // The local history row now holds the 4 stars and the fare "$ 8.400".
        assertEquals(4, historial().getCalificacion());
        assertEquals("$ 8.400", historial().getValor());
        // Finishing the rating stops the tracking service and returns to MapaActivity.
        assertEquals(SeguimientoTaxitaService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MapaActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void calificacionRechazadaNoTocaElHistorial() throws Exception {
        // Service 99 is only in the local history, so the server replacement answers "Servicio no
        // encontrado".
        Servicio s = new Servicio();
        s.setId(99);
        HistorialServicioDao.getInstance(app).insert(s);
        InformacionTaxistaActivity a = abrir(21, 99).get();
        ((RatingBar) a.findViewById(R.id.barraCalificacion)).setRating(5);
        a.findViewById(R.id.btnEnviar).performClick();
        assertTrue(Entorno.esperar(a::isFinishing));
        assertEquals("Servicio no encontrado", ShadowToast.getTextOfLatestToast());
        // The rejected rating leaves the row at 0 stars.
        assertEquals(0, historial().getCalificacion());
    }
}
