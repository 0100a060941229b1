// Stand-in for Firebase's RemoteMessage: Firebase messaging needs Google's servers, which these machines cannot reach.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> datos;

    private RemoteMessage(Map<String, String> datos) {
        this.datos = Collections.unmodifiableMap(datos);
    }

    public Map<String, String> getData() {
        return datos;
    }

    /** Builds a data message, as the host or a test hands one in. */
    public static final class Builder {
        private final Map<String, String> datos = new HashMap<>();

        public Builder(String to) {
        }

        public Builder setData(Map<String, String> data) {
            datos.clear();
            datos.putAll(data);
            return this;
        }

        public Builder addData(String key, String value) {
            datos.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(datos));
        }
    }
}
