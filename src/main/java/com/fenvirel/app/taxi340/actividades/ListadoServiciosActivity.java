/*
 * Shows the user's service history as a vertical list. Every resume runs CargarServicios on the
 * thread pool. It reads the local store first and fetches from the network only when the store
 * returns nothing, saving what it fetched. The menu's download action runs
 * CargarServiciosToServidor instead, which always fetches from the network and saves. Both tasks
 * write the shared datos field in the background, then on the UI thread dismiss their dialog,
 * build a fresh adapter and set the toolbar title to the item count. mContext, mToolbar,
 * personaBean and log are inherited from the base activity.
 */
package com.fenvirel.app.taxi340.actividades;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.HistorialServicioDao;
import com.fenvirel.app.taxi340.framework.adapter.ServicioAdapter;
import com.fenvirel.app.taxi340.modelo.HistorialServicio;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.utils.Utils;

import java.util.ArrayList;

public class ListadoServiciosActivity extends BaseActionBarActivity {
    private RecyclerView listaServicio;
    private ServicioAdapter servicioAdapter;
    /**
     * Shared by both tasks and overwritten by whichever finishes its background step last; it is
     * null when neither the store nor the network returned a list.
     */
    private ArrayList<HistorialServicio> datos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_servicios);
        configurarActionBar(true);


        // No adapter is set here; the list stays empty until a task's onPostExecute attaches one.
        listaServicio = (RecyclerView) findViewById(R.id.listaServicios);
        listaServicio.setLayoutManager(new LinearLayoutManager(this));
        listaServicio.setItemAnimator(new DefaultItemAnimator());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because this runs on every resume, the list reloads each time the screen comes back to
        // the foreground. The thread-pool executor lets it run alongside other AsyncTasks instead
        // of queuing behind them.
        new CargarServicios().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lista_direcciones, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                break;
            }
            case R.id.action_download_mis_direcciones: {
                // Without connectivity only a toast is shown and no task is started.
                if (Utils.isOnline(mContext)) {
                    new CargarServiciosToServidor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    Toast.makeText(mContext, R.string.sin_conexion, Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
        // Returns false for every item, whether or not it was handled here.
        return false;
    }

    /**
     * For example, a count of 3 gives the title "3 " followed by the servicios_solicitados text.
     */
    private void setTituloVentana(int cantidadServicios) {
        String titulo = (String) getText(R.string.servicios_solicitados);
        titulo = cantidadServicios + " " + titulo;
        mToolbar.setTitle(titulo);
    }

    private class CargarServicios extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private HistorialServicioDao historialServicioDao = HistorialServicioDao.getInstance(mContext);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is skipped when the activity is already finishing, and any exception from
            // showing it is logged, so pDialog may stay null.
            if (!isFinishing()) {
                try {
                    pDialog = new ProgressDialog(mContext);
                    pDialog.setMessage("Cargando...");
                    pDialog.setCancelable(false);
                    pDialog.show();
                } catch (Exception e) {
                    log(ERROR, e);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Local data wins. On an empty or null result the list is fetched and inserted, so
            // later resumes read it from the store.
            datos = historialServicioDao.getAllHistorialServicio();
            if (datos == null || datos.size() == 0) {
                datos = NetworkUtilities.getServicios(personaBean);
                if (datos != null) {
                    historialServicioDao.insert(datos);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                // Guards against a dialog that was never created or is no longer showing.
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (Exception e) {
                log(ERROR, e);
            }

            // A null result leaves the previous adapter and title unchanged. An empty list still
            // attaches an adapter and sets the title to "0 …".
            if (datos != null) {
                servicioAdapter = new ServicioAdapter(datos, ListadoServiciosActivity.this);
                listaServicio.setAdapter(servicioAdapter);
                setTituloVentana(datos.size());
            }
        }
    }

    private class CargarServiciosToServidor extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        private HistorialServicioDao historialServicioDao = HistorialServicioDao.getInstance(mContext);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                try {
                    pDialog = new ProgressDialog(mContext);
                    pDialog.setMessage("Cargando...");
                    pDialog.setCancelable(false);
                    pDialog.show();
                } catch (Exception e) {
                    log(ERROR, e);
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Unlike CargarServicios, the local store is not consulted first; the fetched list is
            // inserted as it is.
            datos = NetworkUtilities.getServicios(personaBean);
            if (datos != null) {
                historialServicioDao.insert(datos);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            try {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            } catch (Exception e) {
                log(ERROR, e);
            }

            if (datos != null) {
                servicioAdapter = new ServicioAdapter(datos, ListadoServiciosActivity.this);
                listaServicio.setAdapter(servicioAdapter);
                setTituloVentana(datos.size());
            }
        }
    }

}
