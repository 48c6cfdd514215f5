/*
 * Minimal HTTP client. There is one instance per URL, and each post() opens a fresh connection,
 * sends the body and reads the answer from a response header rather than the body. Network errors
 * are swallowed into an empty string, so callers see a failure only as an empty result.
 */
package com.evrano.oneapp.utils;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Blocking POST to url with the parameters in its query string and those given to post() in the
 * body; run it off the UI thread.
 */
public class WebClient {

    // Same as AsyncHttpClient's default timeout used by the other requests
    private static final int TIMEOUT = 10000;

    private String url;

    public WebClient(String url) {
        this.url = url;
    }

    /**
     * Sends parametro, already URL-encoded ("name=value&..."; "" for none), as a form body and
     * returns the JSON of the reply's "Content" header (exact case), or "" when no reply comes.
     * Every caller passes true for flag, which has no meaning the callers show and is not used.
     */
    public String post(String parametro, boolean flag) {
        String hContent = "";
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Both connecting and reading are limited to 10 s; a timeout is an IOException and
            // yields "".
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = con.getOutputStream();
            // Sent as UTF-8 bytes; an empty parametro sends an empty body.
            out.write(parametro.getBytes("UTF-8"));
            out.close();
            // Waits for the reply. The status code is not checked, so an error status still
            // returns whatever Content header came.
            con.getResponseCode();
            for (Map.Entry<String, List<String>> head : con.getHeaderFields().entrySet()) {
                // The status line has a null key, and "Content".equals(null) is false, so it is
                // skipped without error. A header named in a different case does not match.
                if ("Content".equals(head.getKey()) && !head.getValue().isEmpty()) {
                    // If the header came more than once, the first of its values is taken.
                    hContent = head.getValue().get(0);
                }
            }
        } catch (IOException e) {
            Log.e("http", "Falha de Rede " + e.toString());
        } finally {
            if (con != null) {
                // Runs on failure too, so the connection is always released.
                con.disconnect();
            }
        }
        return hContent;
    }
}
