/*
 * Lists the user's saved addresses in a RecyclerView. Each onResume starts CargarDirecciones,
 * which reads DireccionDao and goes to the server only when the local list is null or empty,
 * inserting what it downloads. The menu download action runs CargarDireccionesToServidor, which
 * always fetches from the server and inserts the result. Both tasks set the shared datos field on
 * a background thread and rebuild the adapter on the UI thread. Tapping a row opens
 * EditarDireccionActivity with that row's bean.
 */
package com.fenvirel.app.taxi340.actividades;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.DireccionDao;
import com.fenvirel.app.taxi340.framework.adapter.DireccionAdapter;
import com.fenvirel.app.taxi340.framework.dataitem.DireccionCard;
import com.fenvirel.app.taxi340.modelo.DireccionBean;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.utils.Utils;

import java.util.ArrayList;

public class ListadoDireccionesActivity extends BaseActionBarActivity implements View.OnClickListener {

    private RecyclerView listaDireccion;
    private ArrayList<DireccionBean> datos;
    private DireccionAdapter direccionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_direcciones);

        configurarActionBar(true);

        listaDireccion = (RecyclerView) findViewById(R.id.listaDirecciones);
        listaDireccion.setLayoutManager(new LinearLayoutManager(this));
        listaDireccion.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lista_direcciones, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_download_mis_direcciones:
                // The server download starts only when online; offline, a long toast is shown and
                // nothing else happens.
                if(Utils.isOnline(mContext))
                    new CargarDireccionesToServidor().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    Toast.makeText(mContext, R.string.sin_conexion, Toast.LENGTH_LONG).show();
                break;
        }
        // Returns false whether or not the item was handled.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including the return from EditarDireccionActivity, and replaces
        // the adapter each time.
        new CargarDirecciones().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(mContext, EditarDireccionActivity.class);
        // v is a row view; its ViewHolder is cast to DireccionCard, so this listener only works
        // with holders created by DireccionAdapter.
        intent.putExtra("direccionBean", ((DireccionCard)listaDireccion.getChildViewHolder(v)).getDireccionBean());
        startActivity(intent);
    }

    /**
     * Loads from the local store first, falling back to the server only when that list is null or
     * empty.
     */
    private class CargarDirecciones extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        DireccionDao direccionDao;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                try {
                    pDialog = new ProgressDialog(mContext);
                    direccionDao = DireccionDao.getInstance(mContext);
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
            datos = direccionDao.getAllDireccionBean();

            // Local data wins whenever it has at least one row, so later server changes only
            // arrive through the menu download.
            if(datos == null || datos.size() == 0) {
                datos = NetworkUtilities.getDirecciones(personaBean);
                // A null server result is neither stored nor shown.
                if (datos != null)
                    direccionDao.insert(datos);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
            }
            catch (Exception e) {
                log(ERROR, e);
            }

            // A null result keeps whatever adapter was set before. An empty list still gets a new,
            // empty adapter.
            if(datos != null) {
                direccionAdapter = new DireccionAdapter(datos, ListadoDireccionesActivity.this);
                direccionAdapter.setOnClickListener(ListadoDireccionesActivity.this);
                listaDireccion.setAdapter(direccionAdapter);
            }
        }
    }

    /**
     * Always fetches from the server, with no local check first, and inserts the result into the
     * local store before showing it.
     */
    private class CargarDireccionesToServidor extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pDialog;
        DireccionDao direccionDao;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!isFinishing()) {
                try {
                    pDialog = new ProgressDialog(mContext);
                    direccionDao = DireccionDao.getInstance(mContext);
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
            datos = NetworkUtilities.getDirecciones(personaBean);
            if (datos != null)
                direccionDao.insert(datos);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                if (pDialog != null && pDialog.isShowing())
                    pDialog.dismiss();
            }
            catch (Exception e) {
                log(ERROR, e);
            }

            // As in CargarDirecciones, a null download leaves the current list on screen.
            if(datos != null) {
                direccionAdapter = new DireccionAdapter(datos, ListadoDireccionesActivity.this);
                direccionAdapter.setOnClickListener(ListadoDireccionesActivity.this);
                listaDireccion.setAdapter(direccionAdapter);
            }
        }
    }
}
