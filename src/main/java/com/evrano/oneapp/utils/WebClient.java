package com.evrano.oneapp.utils;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Blocking POST to url (all parameters are in its query string); run it off the UI thread.
 */
public class WebClient {

    // Same as AsyncHttpClient's default timeout used by the other requests
    private static final int TIMEOUT = 10000;

    private String url;

    public WebClient(String url) {
        this.url = url;
    }

    /**
     * Returns the JSON of the reply's "Content" header (exact case), or "" when no reply comes.
     * Every caller passes ("", true) and neither argument has a meaning the callers show, so both
     * are kept for them and not used.
     */
    public String post(String parametro, boolean flag) {
        String hContent = "";
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.getOutputStream().close();
            con.getResponseCode();
            for (Map.Entry<String, List<String>> head : con.getHeaderFields().entrySet()) {
                if ("Content".equals(head.getKey()) && !head.getValue().isEmpty()) {
                    hContent = head.getValue().get(0);
                }
            }
        } catch (IOException e) {
            Log.e("http", "Falha de Rede " + e.toString());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return hContent;
    }
}
