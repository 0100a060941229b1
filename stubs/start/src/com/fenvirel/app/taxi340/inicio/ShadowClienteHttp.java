// Stand-in for the network under org.apache.http's DefaultHttpClient inside Robolectric (registered in
// robolectric.properties): each request is answered, from its URL, by the web-service replacement set in
// `servidor`; there is no network here. The app's URLs stay as they are.
package com.fenvirel.app.taxi340.inicio;

import java.io.IOException;
import java.util.function.Function;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CloseableHttpClient.class)
public class ShadowClienteHttp {

    /** URL in, JSON body out; null (or no replacement set) fails as an unreachable host would. */
    public static volatile Function<String, String> servidor;

    @Implementation
    protected CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
        Function<String, String> actual = servidor;
        String cuerpo = actual == null ? null : actual.apply(request.getURI().toString());
        if (cuerpo == null) {
            throw new IOException("Sin respuesta para " + request.getURI());
        }
        Respuesta respuesta = new Respuesta();
        respuesta.setEntity(new StringEntity(cuerpo, ContentType.APPLICATION_JSON));
        return respuesta;
    }

    private static class Respuesta extends BasicHttpResponse implements CloseableHttpResponse {
        Respuesta() {
            super(HttpVersion.HTTP_1_1, 200, "OK");
        }

        @Override
        public void close() {
        }
    }
}
