// Stand-in for Firebase's FirebaseInstanceIdService: Firebase needs Google's servers, which these machines cannot reach.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The host (or a test) calls onTokenRefresh when the token is to be sent again. */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
