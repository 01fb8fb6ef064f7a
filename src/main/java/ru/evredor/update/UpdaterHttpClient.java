/*
 * Holds one lazily created HttpClient, shared by the whole process, for configuration requests and
 * update downloads.
 */
package ru.evredor.update;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.http.HttpClient;
import java.time.Duration;

import ru.evredor.Constants;

public class UpdaterHttpClient {
    private final HttpClient http;

    /**
     * volatile lets the double-checked locking in instance() publish a fully built client to other
     * threads.
     */
    private static volatile UpdaterHttpClient instance;

    /**
     * loadRemoteConfiguration uses this as an inclusive bound, which allows up to 21 sends.
     */
    public static final int MAX_ATTEMPTS = 20;

    private UpdaterHttpClient() {
        Authenticator auth = new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // The same fixed credentials are returned for every challenge, whatever host or
                // realm asks for them.
                return new PasswordAuthentication(Constants.HTTP_AUTH_USERNAME, Constants.HTTP_AUTH_PASSWORD.toCharArray());
            }
        };
        // Credentials are supplied only when a server issues an authentication challenge.
        // Redirects are followed, except from HTTPS to HTTP.
        http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .authenticator(auth)
                .build();
    }

    public static UpdaterHttpClient instance() {
        if (instance == null) {
            synchronized (UpdaterHttpClient.class) {
                if (instance == null) {
                    instance = new UpdaterHttpClient();
                }
            }
        }
        return instance;
    }

    public HttpClient getHttp() {
        return http;
    }
}
