// Stand-in for the host's AccountManagerService inside Robolectric (registered in robolectric.properties):
// getAuthTokenByFeatures does what Android does, which Robolectric's AccountManager leaves out: it binds the
// app's authenticator service, asks it for an account or a token, shows the screen it answers with, and hands
// the account's token to the caller once the authenticator's response arrives.
package com.fenvirel.app.taxi340.inicio;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.fenvirel.app.taxi340.servicio.AccountAuthenticationService;

import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class ShadowCuentas extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType,
            String[] features, Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        Futuro futuro = new Futuro(activity, authTokenType, callback, handler);
        // Accounts are matched by type only and `features` is ignored, unlike Android, whose
        // getAuthTokenByFeatures keeps only the accounts that have every requested feature.
        Account[] cuentas = getAccountsByType(accountType);
        try {
            if (cuentas.length == 1) {
                futuro.token(cuentas[0]);
            } else if (cuentas.length == 0) {
                autenticador().addAccount(futuro.respuesta(accountType), accountType, authTokenType, features,
                        addAccountOptions != null ? addAccountOptions : new Bundle());
            }
            // with several accounts Android's chooser waits for the user
        } catch (RemoteException e) {
            futuro.terminar(null, new AuthenticatorException(e));
        }
        return futuro;
    }

    private static IAccountAuthenticator autenticador() {
        Application app = RuntimeEnvironment.getApplication();
        // held by the system's AccountManagerService, which is the authenticator's caller
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Intent enlace = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        AccountAuthenticationService servicio =
                Robolectric.buildService(AccountAuthenticationService.class, enlace).create().get();
        return IAccountAuthenticator.Stub.asInterface(servicio.onBind(enlace));
    }

    private class Futuro implements AccountManagerFuture<Bundle> {
        private final Activity activity;
        private final String tipoToken;
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;
        private Bundle resultado;
        private Exception error;
        private boolean terminado;

        Futuro(Activity activity, String tipoToken, AccountManagerCallback<Bundle> callback, Handler handler) {
            this.activity = activity;
            this.tipoToken = tipoToken;
            this.callback = callback;
            this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
        }

        void token(Account cuenta) throws RemoteException {
            String token = peekAuthToken(cuenta, tipoToken);
            if (token != null) {
                Bundle bundle = new Bundle();
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, cuenta.name);
                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, cuenta.type);
                bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
                terminar(bundle, null);
            } else {
                autenticador().getAuthToken(respuesta(cuenta.type), cuenta, tipoToken, new Bundle());
            }
        }

        IAccountAuthenticatorResponse respuesta(final String tipoCuenta) {
            return new IAccountAuthenticatorResponse.Stub() {
                @Override
                public void onResult(Bundle value) throws RemoteException {
                    Intent pantalla = value.getParcelable(AccountManager.KEY_INTENT);
                    if (pantalla != null) {
                        if (activity != null) {
                            activity.startActivity(pantalla);
                        } else {
                            terminar(value, null);
                        }
                    } else if (value.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                        terminar(value, null);
                    } else if (value.containsKey(AccountManager.KEY_ACCOUNT_NAME)) {
                        token(new Account(value.getString(AccountManager.KEY_ACCOUNT_NAME), tipoCuenta));
                    }
                }

                @Override
                public void onRequestContinued() {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // Every error code except canceled becomes an AuthenticatorException here,
                    // whereas Android also maps the network, unsupported-operation and
                    // bad-argument codes to IOException, UnsupportedOperationException and
                    // IllegalArgumentException.
                    terminar(null, errorCode == AccountManager.ERROR_CODE_CANCELED
                            ? new OperationCanceledException(errorMessage) : new AuthenticatorException(errorMessage));
                }
            };
        }

        void terminar(Bundle bundle, Exception e) {
            resultado = bundle;
            error = e;
            terminado = true;
            if (callback != null) {
                handler.post(() -> callback.run(this));
            }
        }

        /**
         * cancel never stops the request and returns false, and isCancelled stays false, unlike
         * Android's future, which can be cancelled while still pending.
         */
        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return terminado;
        }

        @Override
        public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            if (error instanceof OperationCanceledException) {
                throw (OperationCanceledException) error;
            }
            if (error != null) {
                throw (AuthenticatorException) error;
            }
            // Before a result arrives this throws at once, whereas Android's getResult blocks
            // until the response comes.
            if (!terminado) {
                throw new OperationCanceledException("sin respuesta todavía");
            }
            return resultado;
        }

        @Override
        public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            // The timeout is ignored, unlike Android, which waits up to that long and then throws
            // OperationCanceledException.
            return getResult();
        }
    }
}
