/*
 * Lets the user correct a saved address on a map. The address bean arrives as an intent extra.
 * Once the location client connects, the map camera moves to the bean's coordinates. Each time the
 * camera stops, the point under it is reverse-geocoded on a background task and split into three
 * fields: street type, street name and duplicator. Submitting the form copies the door number and
 * description into the same bean, sends it through NetworkUtilities, saves it through DireccionDao
 * when a response comes back, and closes the activity.
 */
package com.fenvirel.app.taxi340.actividades;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.DireccionDao;
import com.fenvirel.app.taxi340.modelo.DireccionBean;
import com.fenvirel.app.taxi340.modelo.Respuesta;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.utils.Parametro;
import com.fenvirel.app.taxi340.utils.Utils;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;
import java.util.Locale;

public class EditarDireccionActivity extends BaseActionBarActivity implements
		OnMapReadyCallback, GoogleApiClient.OnConnectionFailedListener,
		GoogleApiClient.ConnectionCallbacks, LocationListener {

	private GoogleMap mapa;
	private MapView mMapView;
	private Button btnEditarDireccion;
	private LinearLayout layoutDireccion;
	private EditText txtTipoVia, txtNombreVia, txtDuplicador, txtNumeroPuerta,
			txtDescripcion;
	private ProgressBar prBarCargandoDireccion;
	/**
	 * Last address line returned by the geocoder; reset to empty at the start of every lookup so a
	 * failed lookup leaves no stale text.
	 */
	private String direccion;
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	/**
	 * Starting position taken from the incoming bean; onConnected geocodes it and centres the
	 * camera on it.
	 */
	private LatLng latLng;
	private static final int PERMISSIONS_REQUEST = 101;
	/**
	 * Door number from the incoming bean, shown once by the first successful lookup and then
	 * emptied, so later lookups blank the door-number field.
	 */
	private String numero_purta;
	/**
	 * Shared by the geocoding task, the edit task and the UI; each of them writes fields of this
	 * same object.
	 */
	private DireccionBean direccionBean;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_editar_direccion);
		configurarActionBar(true);

		layoutDireccion = (LinearLayout) findViewById(R.id.layoutDireccion);

		txtTipoVia = (EditText) findViewById(R.id.txtTipoVia);
		txtNombreVia = (EditText) findViewById(R.id.txtNombreVia);
		txtDuplicador = (EditText) findViewById(R.id.txtDuplicador);
		txtNumeroPuerta = (EditText) findViewById(R.id.txtNumeroPuerta);
		txtDescripcion = (EditText) findViewById(R.id.txtDescripcion);
		prBarCargandoDireccion = (ProgressBar) findViewById(R.id.prBarCargandoDireccion);
		if (prBarCargandoDireccion != null)
			prBarCargandoDireccion.setVisibility(View.INVISIBLE);

		// Gets the MapView from the XML layout and creates it
		mMapView = (MapView) findViewById(R.id.mapview);
		if (mMapView != null) {
			mMapView.onCreate(savedInstanceState);
			mMapView.getMapAsync(this);
		}

		Intent intent = getIntent();
		// The intent must carry a parcelable "direccionBean" extra; if the extras or the bean are
		// missing, the following getters throw and onCreate fails.
		direccionBean = intent.getExtras().getParcelable("direccionBean");

		double latitud = direccionBean.getLatitud();
		double longitud = direccionBean.getLongitud();
		String descripcion = direccionBean.getDescripcion();
		numero_purta = direccionBean.getNumeroPuerta();

		txtDescripcion.setText(descripcion);
		latLng = new LatLng(latitud, longitud);

		btnEditarDireccion = (Button) findViewById(R.id.btnEditarDireccion);
		btnEditarDireccion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Checks run in order and stop at the first failure, so only one empty field is
				// flagged per click. When offline, nothing happens at all.
				if (!Utils.isOnline(mContext)) {

				} else if (!validarTexto(txtTipoVia)) {

				} else if (!validarTexto(txtNombreVia)) {

				} else if (!validarTexto(txtDuplicador)) {

				} else if (!validarTexto(txtNumeroPuerta)) {

				} else {
					// A new task is built on each click because an AsyncTask instance can be
					// executed only once.
					EditarDireccion mEditarDireccion = new EditarDireccion();
					mEditarDireccion.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}
			}
		});

		buildGoogleApiClient();

		// This second client only serves App Indexing; it is connected in onStart and disconnected
		// in onStop, separately from mGoogleApiClient.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	/**
	 * Returns true only for non-empty text. An empty field gets an error mark and a short
	 * vibration, while a null view or null text returns false without any feedback.
	 */
	private boolean validarTexto(EditText mEditText) {
		boolean respuesta = false;
		if (mEditText != null && mEditText.getText() != null) {
			String texto = mEditText.getText().toString();
			if (!texto.isEmpty()) {
				respuesta = true;
			} else {
				respuesta = false;
				mEditText.setError(getText(R.string.campo_requerido));
				vibrador.vibrate(Parametro.VIBRAR_SHORT);
			}
		}
		return respuesta;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	private void limpiarDireccion() {
		try {
			txtTipoVia.setText(null);
			txtNombreVia.setText(null);
			txtDuplicador.setText(null);
			txtNumeroPuerta.setText(null);
		} catch (Exception e) {
			log(ERROR, e);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Closes the App Indexing view action opened in onStart before the indexing client
		// disconnects below.
		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		try {
			stopLocationUpdates();
		} catch (Exception e) {
			log(ERROR, e);
		}
		client.disconnect();
	}

	/**
	 * M&eacute;todo que se encarga de retornar la direcci&oacute;n del
	 * marcador.
	 * 
	 * @param latLng
	 *            Los datos de latitud y longitud.
	 */
	public synchronized String[] getDireccionByLatLng(LatLng latLng) {
		// The three slots stay null unless the address contains both a space and a "#", so callers
		// can receive an array of nulls.
		String x[] = new String[3];
		direccion = "";
		if (Geocoder.isPresent()) {
			Geocoder geo = new Geocoder(this, Locale.getDefault());
			try {
				List<Address> ubicacion = geo.getFromLocation(latLng.latitude,
						latLng.longitude, 1);
				if (ubicacion != null && ubicacion.size() > 0) {
					Address obj = ubicacion.get(0);
					direccion = obj.getAddressLine(0);

				}
			} catch (Exception e) {
				log(ERROR, e);
			}
		}
		// The bean's coordinates move to the new point only when the geocoder produced an address
		// line.
		if (direccion.length() > 0) {
			direccionBean.setLatitud(latLng.latitude);
			direccionBean.setLongitud(latLng.longitude);
			try {
				// Splits on the first space and the first "#": for "Calle 10 # 5-20" this gives
				// "Calle", "10" and "5-20".
				if (direccion.contains(" ") && direccion.contains("#")) {
					String direccion1 = direccion.substring(0,
							direccion.indexOf(" "));
					String direccion2 = direccion
							.substring(direccion.indexOf(" "),
									direccion.indexOf("#")).trim();
					String direccion3 = direccion.substring(
							direccion.indexOf("#") + 1, direccion.length())
							.trim();
					// The part after "#" is cut at its first "-", so "5-20" becomes "5" and the
					// stored address reads "Calle  10 # 5".
					if (direccion3.contains("-")) {
						direccion3 = direccion
								.substring(direccion.indexOf("#") + 1,
										direccion.length()).trim().split("-")[0];
					}
					direccionBean.setDireccion(direccion1 + "  " + direccion2
							+ " " + "#" + " " + direccion3);
					x[0] = direccion1;
					x[1] = direccion2;
					x[2] = direccion3;
				}
			} catch (Exception e) {
				log(ERROR, e);
			}
		}
		return x;
	}

	/**
	 * enableAutoManage binds the client to this activity's lifecycle. createLocationRequest must
	 * run here so that mLocationRequest exists before startLocationUpdates uses it in onConnected.
	 */
	protected synchronized void buildGoogleApiClient() {
		try {
			this.mGoogleApiClient = new GoogleApiClient.Builder(this)
					.enableAutoManage(this /*
											 * FragmentActivity
											 */, this /*
													 * OnConnectionFailedListener
													 */)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(AppIndex.API)
					.addApi(LocationServices.API).build();
			createLocationRequest();
		} catch (Exception e) {
			log(ERROR, e);
		}
	}

	protected void createLocationRequest() {
		try {
			mLocationRequest = new LocationRequest();
			mLocationRequest.setInterval(Parametro.UPDATE_INTERVAL_IN_MILLISECONDS);
			mLocationRequest.setFastestInterval(Parametro.FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
			mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		} catch (Exception e) {
			log(ERROR, e);
		}
	}

	protected void startLocationUpdates() {
		// Updates start only when at least one of the two location permissions is held; otherwise
		// it asks for both under PERMISSIONS_REQUEST and returns without registering.
		if (ActivityCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat
						.checkSelfPermission(this,
								Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION },
					PERMISSIONS_REQUEST);

		} else {
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, this);
		}
	}

	protected void stopLocationUpdates() {
		try {
			// Removing updates needs a connected client, so when disconnected this does nothing.
			if (mGoogleApiClient.isConnected()) {
				LocationServices.FusedLocationApi.removeLocationUpdates(
						mGoogleApiClient, this);
			}
		} catch (Exception e) {
			log(ERROR, e);
		}
	}

	/**
	 * M&eacute;todo que se encarga de obtener y mostrar la direcci&oacute;n
	 * deacuerdo a la ubicaci&oacute;n del marcador.
	 */
	private void setDireccion(LatLng latlang) {
		// Without a network connection no lookup is made and the fields keep their current values.
		if (Utils.isOnline(mContext)) {
			GetDireccionByLatLgn mGetDireccionByLatLgn = new GetDireccionByLatLgn();
			mGetDireccionByLatLgn.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, latlang);
		}
	}

	// Asks the client to connect again; the result arrives in onConnected
	private void reconectar() {
		try {
			// A connect call is made only when the client is not already connected, to avoid a
			// second request.
			if (!mGoogleApiClient.isConnected()) {
				mGoogleApiClient.connect();
			}
		} catch (Exception e) {
			log(ERROR, e);
		}
	}

	private class GetDireccionByLatLgn extends
			AsyncTask<LatLng, Void, String[]> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (prBarCargandoDireccion != null) {
				prBarCargandoDireccion.setIndeterminate(true);
				prBarCargandoDireccion.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Método utilizado para obtener la dirección, a
		 * través de la latitud y longitud
		 * 
		 */
		@Override
		protected String[] doInBackground(LatLng... params) {
			// Geocoding blocks, so it runs off the UI thread. Because tasks use the thread pool,
			// several camera-idle events can overlap; getDireccionByLatLng is synchronized, so
			// they run one at a time.
			return getDireccionByLatLng(params[0]);
		}

		@Override
		protected void onPostExecute(String[] street) {
			if (prBarCargandoDireccion != null) {
				prBarCargandoDireccion.setIndeterminate(false);
				prBarCargandoDireccion.setVisibility(View.INVISIBLE);
			}
			// Runs on the UI thread after the progress bar is hidden, so the form fields can be
			// updated safely.
			setMyDireccionByLatLng(street);
		}

		/**
		 * Método utilizado para cargar la dirección en el editText deacuerdo
		 * con la latitud y longitud.
		 * 
		 * @param street
		 *            Datos con toda la dirección en un arreglo.
		 */
		private void setMyDireccionByLatLng(String[] street) {
			try {
				if (street != null && street.length > 0) {
					try {
						// getDireccionByLatLng always returns three slots, so this check passes
						// and slots 0 to 2 are copied into the fields and the bean, even when they
						// are null.
						if (street.length >= 2) {
							txtTipoVia.setText(street[0]);
							direccionBean.setTipoVia(street[0]);

							txtNombreVia.setText(street[1]);
							direccionBean.setNombreVia(street[1]);
							txtDuplicador.setText(street[2]);
							direccionBean.setDuplicador(street[2]);
							// The saved door number is restored only on the first lookup, then
							// cleared; focus moves to this field because it is the one left for
							// the user to type.
							txtNumeroPuerta.setText(numero_purta);
							numero_purta = "";
							txtNumeroPuerta.requestFocus();
						}
					} catch (Exception e) {
						log(ERROR, e);
						vibrador.vibrate(Parametro.VIBRAR_SHORT);
						// On failure the partly filled fields are cleared so that no half-parsed
						// address remains, and the user is asked to type it instead.
						limpiarDireccion();
						Toast.makeText(mContext,
								"Por favor digite la dirreción",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(mContext,
							"Por favor digite la dirreción",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				log(ERROR, e);
			}
		}
	}

	private class EditarDireccion extends AsyncTask<Void, Void, Void> {

		/** Atributos */
		private Respuesta respuesta;
		/**
		 * Field initializers run when the task is built in onClick on the UI thread, so these
		 * capture the door number and description as they are at that moment.
		 */
		private String numeroPuerta = ((EditText) findViewById(R.id.txtNumeroPuerta))
				.getText().toString();
		private String descripcion = ((EditText) findViewById(R.id.txtDescripcion))
				.getText().toString();

		/**
		 * The DAO is obtained on the UI thread together with the text snapshot; it is used only in
		 * onPostExecute.
		 */
		private DireccionDao direccionDao = DireccionDao
				.getInstance(mContext);
		/**
		 * Constructor público
		 */
		public EditarDireccion() {
		}

		/**
		 * Método utilizado para realizar procesos secundarios en un hilo de
		 * segundo plano.
		 * 
		 * @param params
		 *            Los parametros enviados por el método execute.
		 */
		@Override
		protected Void doInBackground(Void... params) {

			/** Seteando el número de la puerta */
			direccionBean.setNumeroPuerta(numeroPuerta);
			/** Seteando la descripcion de dicha dirección */
			direccionBean.setDescripcion(descripcion);
			/** Seteando la dirección completa */
			direccionBean.setDireccion(direccionBean.getDireccion() + " - "
					+ numeroPuerta);

			/** Enviando datos al servidor */
			respuesta = NetworkUtilities.editarDireccion(direccionBean);
			return null;
		}

		/**
		 * Método utilizado para cargar elementos en la interfaz gráfica de
		 * usuario, preparando los procesos que ejecutaran en segundo plano.
		 * 
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (prBarCargandoDireccion != null) {
				prBarCargandoDireccion.setIndeterminate(true);
				prBarCargandoDireccion.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Método utilizado para cargar elementos en la interfaz gráfica de
		 * usuario, una vez terminado los procesos en el metodo doInBackground.
		 * 
		 * @param resultado
		 *            El resultado devuelto desde el metodo doInBackground.
		 */
		@Override
		protected void onPostExecute(Void resultado) {
			// With a null response nothing is shown and the local copy is not updated, yet the
			// activity still finishes.
			if (respuesta != null) {
				Toast.makeText(mContext, respuesta.getMensaje(),
						Toast.LENGTH_LONG).show();
				direccionDao.updateDireccion(direccionBean);
			}
			// The screen closes on every outcome, so a failed save returns the user to the
			// previous screen.
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		client.connect();
		// Connecting mGoogleApiClient leads to onConnected, which drives the initial camera move
		// and lookup.
		mGoogleApiClient.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mMapView.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		// MapView requires each lifecycle event to be forwarded to it; here the view is destroyed
		// before the activity's own teardown.
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mapa = googleMap;
		// Zoom buttons are shown and the map toolbar is hidden on this map.
		mapa.getUiSettings().setZoomControlsEnabled(true);
		mapa.getUiSettings().setMapToolbarEnabled(false);
		// Every time the camera settles, including after the animation started in onConnected, the
		// point at the camera centre is geocoded. It is skipped while inServicio() returns true.
		mapa.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				if (!inServicio())
					try {
						setDireccion(mapa.getCameraPosition().target);
					} catch (Exception e) {
						log(ERROR, e);
					}
			}
		});
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		try {
			// startLocationUpdates already asks for permissions when none are held. The check
			// below decides whether the map is positioned now.
			startLocationUpdates();
			if (ActivityCompat
					.checkSelfPermission(this,
							Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ActivityCompat
							.checkSelfPermission(this,
									Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION },
						PERMISSIONS_REQUEST);

			} else {
				// With a permission held, the saved position is geocoded directly and the camera
				// animates to it at zoom 15. The idle event after that animation triggers a second
				// lookup of the same point.
				setDireccion(latLng);

				CameraPosition camaraPos = new CameraPosition.Builder()
						.target(latLng) // Sets the new camera position
						.zoom(15) // Sets the zoom
						.build(); // Creates a CameraPosition from the builder
				mapa.animateCamera(CameraUpdateFactory
						.newCameraPosition(camaraPos));
			}
		} catch (Exception e) {
			log(ERROR, e);
		}
	}

	@Override
	public void onConnectionSuspended(int i) {
		// A suspended connection is retried right away; the retry reports back through
		// onConnected.
		reconectar();
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	private GoogleApiClient client;

	/**
	 * Builds the completed view action that onStart passes to AppIndexApi.start and onStop passes
	 * to AppIndexApi.end, so both calls describe the same page.
	 */
	public Action getIndexApiAction() {
		Thing object = new Thing.Builder().setName("Mapa Page")
				.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
		return new Action.Builder(Action.TYPE_VIEW).setObject(object)
				.setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
	}
}
