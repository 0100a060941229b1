/*
 * Signs the user in against the server and registers an Android account for them. The button
 * handler checks both fields and starts Autenticar. Its background step authenticates and, when a
 * Firebase token is stored, sends that token with the user. onPostExecute either calls
 * iniciarSesion or marks the password field with an error. iniciarSesion stores the user locally,
 * adds the account with its auth token, and then either fills mResultado or opens the map. finish
 * reports to the AccountAuthenticatorResponse and clears it.
 */
package com.fenvirel.app.taxi340.cuenta;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.fenvirel.app.taxi340.R;
import com.fenvirel.app.taxi340.actividades.BaseActionBarActivity;
import com.fenvirel.app.taxi340.actividades.MapaActivity;
import com.fenvirel.app.taxi340.dao.UserBeanDao;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.sync.SyncConstants;
import com.fenvirel.app.taxi340.utils.Parametro;

/**
 * Inicio de sesión. Abierta por NMTaxiUsuarioAuthenticator trae la respuesta de AccountManager,
 * que recibe la cuenta creada (la splash sigue entonces al mapa); abierta tras cerrar sesión
 * ("cerrarSesionGoogle") no la trae y sigue ella misma a MapaActivity.
 */
public class LoginActivity extends BaseActionBarActivity {

    private EditText txtUsuario, txtPassword;
    private AccountAuthenticatorResponse mResponse;
    private Bundle mResultado;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The response is only present when the screen is opened through the authenticator. It
        // stays null after signing out.
        mResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mResponse != null) {
            mResponse.onRequestContinued();
        }

        txtUsuario = (EditText) findViewById(R.id.txtUsuario);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        // Tras cerrar sesión se empieza con los campos vacíos.
        if (getIntent().getBooleanExtra("cerrarSesionGoogle", false)) {
            txtUsuario.setText(null);
            txtPassword.setText(null);
        }

        Button btnIngresar = (Button) findViewById(R.id.btnIngresar);
        btnIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the user name is trimmed. Spaces in the password are kept and sent as
                // typed.
                String usuario = txtUsuario.getText().toString().trim();
                String password = txtPassword.getText().toString();
                // The fields are checked in order, so when both are empty only the user field
                // shows the error.
                if (usuario.isEmpty()) {
                    txtUsuario.setError(getText(R.string.campo_requerido));
                } else if (password.isEmpty()) {
                    txtPassword.setError(getText(R.string.campo_requerido));
                } else {
                    // The task runs on the thread pool instead of the default serial executor, so
                    // it does not wait behind other AsyncTasks.
                    new Autenticar(usuario, password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    /**
     * Guarda el usuario, crea la cuenta con su token (el id del usuario) y sigue el flujo.
     */
    private void iniciarSesion(PersonaBean persona, String password) {
        // insert deletes any user stored before, so the table holds only this one.
        UserBeanDao.getInstance(mContext).insert(persona);

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(Parametro.PARAMETRO_USERNAME, persona.getUser());
        editor.commit();

        // The token is the user id as text. For example, id 42 gives "42".
        final String authToken = String.valueOf(persona.getId());
        final Account account = new Account(persona.getUser(), SyncConstants.ACCOUNT_TYPE);
        final AccountManager accountManager = AccountManager.get(mContext);
        // The password is kept with the account. The auth token is set right after, under
        // AUTHTOKEN_TYPE.
        accountManager.addAccountExplicitly(account, password, null);
        accountManager.setAuthToken(account, SyncConstants.AUTHTOKEN_TYPE, authToken);

        // With a response, the result waits in mResultado until finish delivers it. Without one,
        // this screen opens the map itself.
        if (mResponse != null) {
            mResultado = new Bundle();
            mResultado.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            mResultado.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            mResultado.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            startActivity(new Intent(mContext, MapaActivity.class));
        }
        finish();
    }

    /**
     * Como AccountAuthenticatorActivity: AccountManager recibe el resultado, o la cancelación si
     * se sale sin iniciar sesión.
     */
    @Override
    public void finish() {
        // The response is answered only once, because it is set to null afterwards. A later finish
        // therefore reports nothing.
        if (mResponse != null) {
            if (mResultado != null) {
                mResponse.onResult(mResultado);
            } else {
                // This is reached when the screen is left, for example with back, before a
                // successful sign-in has set mResultado.
                mResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mResponse = null;
        }
        super.finish();
    }

    private class Autenticar extends AsyncTask<Void, Void, PersonaBean> {
        private ProgressDialog pDialog;
        private final String usuario, password;

        Autenticar(String usuario, String password) {
            this.usuario = usuario;
            this.password = password;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // No dialog is built while the activity is finishing. That is why onPostExecute checks
            // pDialog for null.
            if (!isFinishing()) {
                try {
                    pDialog = new ProgressDialog(mContext);
                    pDialog.setMessage(getText(R.string.login_validando));
                    pDialog.setCancelable(false);
                    pDialog.show();
                } catch (Exception e) {
                    log(ERROR, e);
                }
            }
        }

        @Override
        protected PersonaBean doInBackground(Void... params) {
            PersonaBean persona = NetworkUtilities.authenticate(usuario, password);
            // Un token de Firebase guardado antes de iniciar sesión llega así al servidor, como en
            // MyFirebaseInstanceIDService.
            final String registrationId = getRegistrationId();
            // A null persona means the sign-in failed. The value "NOK" skips the token update, so
            // only a real token is sent.
            if (persona != null && !registrationId.equals("NOK")) {
                persona.setCodigoGcm(registrationId);
                persona.setActualizarCodigoGcm(true);
                // This request runs on the background thread before onPostExecute saves the user.
                NetworkUtilities.setUserBean(persona);
            }
            return persona;
        }

        @Override
        protected void onPostExecute(PersonaBean persona) {
            try {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
                if (persona != null) {
                    iniciarSesion(persona, password);
                } else {
                    // A null result leaves the screen open and puts the login error on the
                    // password field.
                    txtPassword.setError(getText(R.string.login_error));
                }
            } catch (Exception e) {
                // An exception thrown by iniciarSesion is logged here, and the screen then stays
                // open.
                log(ERROR, e);
            }
        }
    }
}
