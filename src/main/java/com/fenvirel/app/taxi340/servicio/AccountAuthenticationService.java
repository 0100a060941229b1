package com.fenvirel.app.taxi340.servicio;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Classe servicio para autenticar e obter a instância IBinder com base neso.
 * 
 */
public class AccountAuthenticationService extends Service {
	// Instância de autenticación
	private NMTaxiUsuarioAuthenticator mAuthenticator;
	@Override
	public void onCreate() {
		// Instanciar autenticador.
		if (mAuthenticator == null) {
			mAuthenticator = new NMTaxiUsuarioAuthenticator(this);
		}
	}
	@Override
    public IBinder onBind(Intent intent) {
		// Devolver instancia de IBinder se a accion é validación da conta.
        IBinder ret = null;
        if (intent.getAction().equals(AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = mAuthenticator.getIBinder();
        return ret;
    }
}
