/*
 * Runs one blocking HTTP request per Execute call and keeps its outcome in fields. The caller sets
 * the timeouts, calls Execute, then reads the status code, reason phrase and body through the
 * getters. Each call overwrites those fields, and none of them is synchronized.
 */
package ru.pelraro.mrgservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client over HttpURLConnection.
 */
public class MRGSRestClient {

    public enum RequestMethod {
        GET
    }


    private final String url;
    /**
     * Both timeouts stay 0 until set, which HttpURLConnection treats as waiting without limit.
     */
    private int connectionTimeout;
    private int socketTimeout;

    private int responseCode;
    private String response;
    private String errorMessage;


    public MRGSRestClient(String url) {
        this.url = url;
    }


    /**
     * Connection timeout in milliseconds.
     */
    public void setConnectionTimeout(int timeout) {
        this.connectionTimeout = timeout;
    }

    /**
     * Read timeout in milliseconds.
     */
    public void setSocketTimeout(int timeout) {
        this.socketTimeout = timeout;
    }

    /**
     * Sends the request and reads the status code, the reason phrase and the body.
     */
    public void Execute(RequestMethod method) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);

            responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            // Codes of 400 and up carry their body on the error stream, and getInputStream would
            // throw for them; a 404 page, for example, is read from getErrorStream.
            response = read(responseCode < 400 ? connection.getInputStream() : connection.getErrorStream());
        } finally {
            // Runs even when a read throws, releasing the connection; fields not reached by then
            // keep values from an earlier call.
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no body; that becomes a null response.
        if (in == null) {
            return null;
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The whole body is buffered before it is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
