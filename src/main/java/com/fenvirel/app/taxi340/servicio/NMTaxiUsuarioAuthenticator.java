/*
 * Lets AccountManager add and authorise the app's accounts. addAccount, and getAuthToken when no
 * token is cached, both return a Bundle whose KEY_INTENT opens LoginActivity and carries the
 * caller's response. getAuthToken returns a cached token directly. editProperties throws,
 * confirmCredentials, getAuthTokenLabel and updateCredentials return null, and hasFeatures reports
 * false.
 */
package com.fenvirel.app.taxi340.servicio;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenvirel.app.taxi340.cuenta.LoginActivity;
import com.fenvirel.app.taxi340.sync.SyncConstants;

/**
 * Autenticador de las cuentas de la aplicación (tipo SyncConstants.ACCOUNT_TYPE). Agregar una
 * cuenta, o pedir un token cuando no hay uno guardado, lleva al usuario a LoginActivity.
 */
public class NMTaxiUsuarioAuthenticator extends AbstractAccountAuthenticator {

    /**
     * Used both to build the login Intent and to reach AccountManager in getAuthToken.
     */
    private final Context mContext;

    public NMTaxiUsuarioAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Intent a LoginActivity con la respuesta que ella devuelve a AccountManager.
     */
    private Bundle login(AccountAuthenticatorResponse response) {
        final Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        // Putting the Intent under KEY_INTENT makes AccountManager start that activity instead of
        // treating the Bundle as a finished result.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // The account type, token type, features and options are ignored, so every add request
        // goes to the login screen.
        return login(response);
    }

    /**
     * El token guardado se devuelve tal cual; sin token se pide iniciar sesión.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        // peekAuthToken only reads the cached token and makes no network call. It looks up
        // SyncConstants.AUTHTOKEN_TYPE whatever authTokenType the caller asked for. For example,
        // after Entorno.ingresar stores the person's id as the token, this returns that id without
        // any login.
        final String authToken = AccountManager.get(mContext).peekAuthToken(account, SyncConstants.AUTHTOKEN_TYPE);
        if (authToken == null) {
            return login(response);
        }
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        // The type comes from the constant, not from account.type.
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, SyncConstants.ACCOUNT_TYPE);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Any request to edit properties fails with an exception rather than a result.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        final Bundle result = new Bundle();
        // Answers false for any feature list, including an empty one.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
