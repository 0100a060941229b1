// Stand-in for Google Play services' GoogleApiClient: Play services needs a host these machines lack.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * With no Play services host to reach, connecting always succeeds: the client is connected at once
 * and onConnected(null) is posted on the main looper. It never fails, so the
 * OnConnectionFailedListeners are not called.
 */
public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context contexto;
    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private boolean conectado;

    private GoogleApiClient(Context contexto, List<Api> apis, List<ConnectionCallbacks> callbacks) {
        this.contexto = contexto;
        this.apis = apis;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return contexto;
    }

    public void connect() {
        if (conectado) {
            return;
        }
        conectado = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ConnectionCallbacks callback : callbacks) {
                if (conectado) {
                    callback.onConnected(null);
                }
            }
        });
    }

    /** Also drops the location updates requested through this client. */
    public void disconnect() {
        conectado = false;
        if (apis.contains(LocationServices.API)) {
            LocationServices.FusedLocationApi.removeLocationUpdates(this);
        }
    }

    public boolean isConnected() {
        return conectado;
    }

    public static final class Builder {
        private final Context contexto;
        private final List<Api> apis = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private FragmentActivity actividad;

        public Builder(Context context) {
            contexto = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /**
         * The listener is dropped in this stub, unlike Play services, which keeps it to report
         * failed connections.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** The client connects when the activity starts and disconnects when it stops. */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            // The listener is ignored in this stub too; Play services would call it for connection
            // errors that cannot be resolved.
            actividad = activity;
            return this;
        }

        public GoogleApiClient build() {
            final GoogleApiClient cliente = new GoogleApiClient(contexto, apis, callbacks);
            if (actividad != null) {
                actividad.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityStarted(Activity activity) {
                        if (activity == actividad) {
                            cliente.connect();
                        }
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        if (activity == actividad) {
                            cliente.disconnect();
                        }
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        if (activity == actividad) {
                            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }
                });
            }
            return cliente;
        }
    }
}
