/*
 * Handles a Firebase token refresh by saving the new token under "registration_id" in
 * "preferencias". It then sends the stored user to the server with the token set and flagged for
 * update.
 */
package com.fenvirel.app.taxi340.servicio;

import android.content.SharedPreferences;

import com.fenvirel.app.taxi340.dao.UserBeanDao;
import com.fenvirel.app.taxi340.modelo.PersonaBean;
import com.fenvirel.app.taxi340.sync.NetworkUtilities;
import com.fenvirel.app.taxi340.utils.Utils;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    public static String TAG = MyFirebaseInstanceIDService.class.getSimpleName();
    protected PersonaBean personaBean;
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Skips a null token, the literal text "null" in any case, and an empty string.
        if ( refreshedToken != null && !refreshedToken.equalsIgnoreCase("null") && !refreshedToken.equals("")) {
            setRegistrationId(refreshedToken);
        }
    }

    private void setRegistrationId(String regId) {
        SharedPreferences mSharedPreferences = getSharedPreferences("preferencias", MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("registration_id",regId);
        editor.commit();
        // The preference write above is committed before this block, so a failure loading or
        // sending the user still leaves the token saved locally; the error is only logged.
        try {
            UserBeanDao userBeanDao = UserBeanDao.getInstance(this);
            personaBean = userBeanDao.getUserBean();
            personaBean.setCodigoGcm(regId);
            personaBean.setActualizarCodigoGcm(true);
            NetworkUtilities.setUserBean(personaBean);
        }
        catch (Exception e){
            Utils.log(TAG,e);
        }
    }
}
