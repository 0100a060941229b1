/*
 * Shows a splash screen with the app version and, after a four-second timer, checks the runtime
 * permissions (accounts, fine location, external storage, phone state). When none are missing it
 * checks that GPS is on and asks AccountManager for an auth token of the app's account type. With
 * a token and exactly one such account, it seeds local tables on first run and opens MapaActivity.
 * Alongside the login check, GetParametros fetches server parameters in the background and stores
 * the update values when they are newer. Denied permissions lead to a settings dialog, and any
 * activity result re-runs the permission check; below Jelly Bean only an incompatibility dialog is
 * shown.
 */
package com.fenvirel.app.taxi340.actividades;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.TextView;

import com.fenvirel.app.taxi340.NMTaxiUsuarioApp;
import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.dao.EstadoServicioDao;
import com.fenvirel.app.taxi340.dao.UserBeanDao;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends BaseActionBarActivity {

    /**
     * Request code for the location settings screen; onActivityResult does not check it, so any
     * returning result re-runs the permission check.
     */
    private static final int GPS_PROVIDER = 1;
    /**
     * Request code that onRequestPermissionsResult matches; other codes are ignored there.
     */
    private static final int PERMISSIONS_REQUEST = 101;
    private TextView txtVersion;
    private AccountManager mAccountManager;
    /**
     * Filled by the AccountManager callback; cargaInfo treats null or "NOK" as no valid login.
     */
    private String authToken = "";
    private Account[] accounts;
    /**
     * Set in onCreate; verificarLogin reads it, so onCreate must run first.
     */
    private LocationManager locationManager = null;
    /**
     * Holds the GPS dialog so the negative button and onDestroy can dismiss it.
     */
    private AlertDialog alert = null;
    /**
     * Kept so onDestroy can cancel it if the user leaves before it ends.
     */
    private CountDownTimer temporizador = null;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Older systems get only the blocking dialog below and never start the timer or any
        // permission or login flow.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            txtVersion = (TextView) findViewById(R.id.txtVersion);
            try {
                if (txtVersion != null) {
                    // If the version lookup fails the error is logged and the label keeps its
                    // layout text.
                    txtVersion.setText("Versión " + NMTaxiUsuarioApp.getVersionName(mContext));
                }
            } catch (PackageManager.NameNotFoundException e) {
                log(ERROR, e);
            }
            // Runs for 4000 ms with 1000 ms ticks; onTick is empty, so the only effect is calling
            // validarPermisos once after about four seconds.
            temporizador = new CountDownTimer(4000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    validarPermisos();
                }
            }.start();
        }else{
            // Not cancelable, so the OK button, which finishes the activity, is the only way out.
            AlertDialog.Builder aDialog = new AlertDialog.Builder(mContext);
            aDialog.setIcon(android.R.drawable.ic_dialog_alert);
            aDialog.setTitle("Versión no compatible");
            aDialog.setMessage("Señor usuario la versión de su sistema operativo no es compatible con nuestro sistema");
            aDialog.setCancelable(false);
            aDialog.setPositiveButton(getText(R.string.boton_positivo), new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    finish();
                    return;
                }
            });
            aDialog.show();
        }
    }

    /**
     * Collects every permission not yet granted and asks for all of them in one prompt; for
     * example, if only location and phone state are missing, arr is [ACCESS_FINE_LOCATION,
     * READ_PHONE_STATE].
     */
    private void validarPermisos(){
        ArrayList<String> permiso = new ArrayList<>();
        //Get Account
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            permiso.add(Manifest.permission.GET_ACCOUNTS);
        }
        //Get Permissions Location
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permiso.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        //Get Permissions Storage
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permiso.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        //Get Permissions Phone
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permiso.add(Manifest.permission.READ_PHONE_STATE);
        }
        // Only when nothing is missing do both the login check and the parameter download start;
        // the grant path in onRequestPermissionsResult calls only verificarLogin.
        if (permiso.size() == 0){
            verificarLogin();
            try{
                // A failure to launch the task is logged and does not stop the login flow already
                // started.
                new GetParametros().execute();
            }catch (Exception e){
                log(ERROR, e);
            }
        }else{
            String[] arr = permiso.toArray(new String[permiso.size()]);
            ActivityCompat.requestPermissions(this, arr, PERMISSIONS_REQUEST);
        }
    }

    /**
     * Cancelling the timer stops onFinish from calling validarPermisos after the activity is gone,
     * and dismissing the dialog keeps its window from outliving the activity.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (temporizador != null) {
            temporizador.cancel();
        }
        if (alert != null){
            alert.dismiss();
        }
    }

    /**
     * With GPS off, the dialog's positive button opens location settings for a result; on return
     * onActivityResult runs validarPermisos, which calls this method again. The negative button
     * only closes the dialog and leaves the splash screen showing.
     */
    private void verificarLogin() {
        if (!this.locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.no_gps)
                    .setCancelable(false)
                    .setPositiveButton(R.string.boton_positivo, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent  settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(settingsIntent, GPS_PROVIDER);
                            return;
                        }
                    }).setNegativeButton(R.string.boton_negativo, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    alert.dismiss();
                }
            });
            alert = builder.create();
            alert.show();
        } else {
            /* **************** SE SOLICITA AUTORIZACIÓN PARA ENTRAR A MODULO DE ESPERAR CUENTA ****************/
            mAccountManager = AccountManager.get(SplashScreenActivity.this);
            // Passing this activity lets AccountManager show its own screens to add or pick an
            // account; the callback runs on the main thread because no handler is given.
            mAccountManager.getAuthTokenByFeatures("com.fenvirel.app.taxi340", "com.fenvirel.app.taxi340.tokentype", null, this, null, null, new AccountManagerCallback<Bundle>() {
                @Override public void run(AccountManagerFuture<Bundle> future) {
                    Bundle bundle;
                    try {
                        // Si llega acá es porque tiene una cuenta valida y ya esta validada
                        bundle = future.getResult();
                        authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                        cargaInfo();
                    } catch (AuthenticatorException ae) {
                        log(ERROR, ae);
                    } catch (Exception oe) {
                        log(ERROR, oe);
                        finish();
                    }
                }
            }, null);
            /* **************** FINALIZA                                             ****************/
        }
    }

    /**
     * Moves on only with a token that is not null or "NOK", GET_ACCOUNTS granted and exactly one
     * account of the type; with zero or two accounts nothing happens and the splash stays.
     */
    private void cargaInfo(){
        if (authToken != null && !authToken.equals("NOK") && ActivityCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            //Si llega acá es porque tiene una cuenta valida y ya esta validada.
            accounts = mAccountManager.getAccountsByType("com.fenvirel.app.taxi340");
            if (accounts != null && accounts.length == 1) {
                validaDb();
            }
        }
    }

    /**
     * "DbExiste" defaults to 0, so the first run seeds the tables and stores 1; commit writes
     * synchronously. The flag is set even if seeding failed, because loadDummyData catches its
     * errors.
     */
    private void validaDb(){
        int existeDb = mSharedPreferences.getInt("DbExiste",0);
        if (existeDb == 0){
            loadDummyData();
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("DbExiste", 1);
            editor.commit();
        }
        Intent intent = new Intent(mContext, MapaActivity.class);
        // NEW_TASK with CLEAR_TOP plus finish() means Back from the map does not return to the
        // splash.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Seeds users, then service states; an exception in the first call skips the second and is
     * only logged.
     */
    private void loadDummyData() {
        UserBeanDao userBeanDao = UserBeanDao.getInstance(this);
        EstadoServicioDao estadoServicioDao = EstadoServicioDao.getInstance(this);
        try {
            userBeanDao.dummyData();
            estadoServicioDao.dummyData();
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Counts granted entries and goes on only if all requested permissions were granted; for
     * example, 2 granted out of 3 gives 2 != 3 and shows activarPermisos. A cancelled request has
     * empty arrays, so 0 equals 0 and verificarLogin runs.
     */
    @Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                int contadorPermisos = 0;
                for (int i =0; i < grantResults.length; i++){
                    if (grantResults.length > 0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        contadorPermisos++;
                    }
                }
                if (contadorPermisos == permissions.length) {
                    verificarLogin();
                } else {
                    activarPermisos();
                }
            }
        }
    }

    /**
     * The app-details settings screen is opened with startActivity, not for a result, so coming
     * back does not re-run the check; "Cancelar" closes the activity.
     */
    private void activarPermisos() {
        try{
            AlertDialog.Builder aDialog = new AlertDialog.Builder(this);
            aDialog.setIcon(android.R.drawable.ic_dialog_alert);
            aDialog.setTitle("Acceso denegado");
            aDialog.setMessage("Señor usuario valide que todos los permisos de la aplicación "+getText(R.string.app_name)+" esten habilitados para poder continuar");
            aDialog.setCancelable(false);
            aDialog.setPositiveButton("Activar permisos",new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The package URI makes settings open this app's own details page.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            aDialog.setNegativeButton("Cancelar",new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            aDialog.show();
        }catch (Exception e){
            log(ERROR, e);
        }
    }

    /**
     * Runs on any request code or result code, so coming back from location settings repeats the
     * whole permission and login sequence.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            validarPermisos();
        } catch (Exception e) {
            log(ERROR, e);
        }
    }

    /**
     * Runs off the main thread and only writes SharedPreferences; nothing is passed back to the
     * UI.
     */
    private class GetParametros extends AsyncTask<Void, Void, Void> {

        @Override protected Void doInBackground(Void... voids) {
            try {
                // Sends -1 as the person id when personaBean is null, along with the installed
                // version code.
                JSONObject jsonObjectResultado = NetworkUtilities.getParametros(personaBean != null ? personaBean.getId() : -1L, NMTaxiUsuarioApp.getVersionCode(mContext));
                if (jsonObjectResultado != null) {
                    int update = 0;
                    if (jsonObjectResultado.has("update")){
                        // "update" is read as a string and parsed; a value that is not a number
                        // throws and is caught by the general Exception handler, so nothing is
                        // saved.
                        update = Integer.parseInt(jsonObjectResultado.getString("update"));
                    }
                    int lastUpdate =  mSharedPreferences.getInt("update",0);
                    // Saves only when the server counter is higher; for example, stored 3 and
                    // server "5" writes update=5 and updateAppUser (0 if absent), while 5 against
                    // 5 writes nothing.
                    if (lastUpdate < update) {
                        int versionApk = 0;
                        if (jsonObjectResultado.has("updateAppUser")){
                            versionApk = jsonObjectResultado.getInt("updateAppUser");
                        }
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putInt("update", update);
                        editor.putInt("updateAppUser", versionApk);
                        editor.commit();
                    }
                }
            } catch (JsonSyntaxException e) {
                log(ERROR, e);
            } catch (JSONException e) {
                log(ERROR, e);
            } catch (Exception e) {
                log(ERROR, e);
            }
            return null;
        }
    }
}
