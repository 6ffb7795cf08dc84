package com.pdragon.common.newstatistic.utils;

import org.json.JSONException;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

/**
 * Sends one payload to the statistics server and returns its answer; throws when it is refused.
 */
public interface RemoteService {

    /**
     * Callers here pass false and null for the last two. Any throw means the payload was not
     * taken.
     */
    String performRequest(String url, String data, boolean unUsed, SSLSocketFactory sslSocketFactory)
            throws IOException, JSONException, ServiceUnavailableException;

    class ServiceUnavailableException extends Exception {
        public ServiceUnavailableException(String message) {
            super(message);
        }
    }
}
