// Stand-in for Firebase's FirebaseInstanceId: Firebase needs Google's servers, which these machines cannot reach.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/** The token is made once per install (a random UUID) and kept in the app's preferences. */
public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCIA = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCIA;
    }

    /** Null when the application cannot be reached. */
    public synchronized String getToken() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            return token;
        } catch (Exception e) {
            Log.e("FirebaseInstanceId", "getToken", e);
            return null;
        }
    }
}
