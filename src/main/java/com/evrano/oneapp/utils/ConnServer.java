/*
 * Starts one asynchronous multipart POST in its constructor, sending url URL-encoded as the json
 * query parameter and optionally a file. The reply is read from a response header named Content
 * rather than from the body. It is parsed as JSON and passed to the listener unless its st field
 * is "empty". Each failure path shows a toast and finishes the calling activity. The request is
 * already running when the constructor returns, so the listener must be set through onWServerEvent
 * straight after construction; if it is still null when the reply arrives, the result is
 * discarded.
 */
package com.evrano.oneapp.utils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnServer {

    public OnWServerListener onWServerListener;

    public void onWServerEvent(OnWServerListener listener) {
        this.onWServerListener = listener;
    }

    public ConnServer(final String Server, String url, String arq, final Activity activity) {
        String server=null;
        try {
            // URLEncoder turns spaces into + and escapes JSON punctuation, e.g. {"k":"a b"}
            // becomes %7B%22k%22%3A%22a+b%22%7D.
            server=Server+"?json="+URLEncoder.encode(url, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.i("http", "TX : waitMessage = true "+server);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("allowedContentTypes", "text/json");
        // An empty arq sends only the form field. If the file cannot be opened, the error is
        // logged and the request goes out without the file, still marked text/json, because the
        // exception skips the second put.
        if (!arq.equalsIgnoreCase("")){
            File file=new File(arq);

            try {
                params.put("userfile", file);
                params.put("allowedContentTypes", "image/jpeg");
            } catch (FileNotFoundException e) {
                Log.i("info", "Erro:" + e);
            }
        }

        // BinaryHttpResponseHandler routes replies whose content type is not in this list to
        // onFailure.
        String[] allowedTypes = new String[] { "text/json;charset=UTF-8","text/html; charset=UTF-8","text/html","text/json" ,"image/png", "image/jpeg"};
        client.post(server, params, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(int Status, Header[] head, byte[] body) {
                String hContent="";

                // The name match is case sensitive, and if several headers are named Content, the
                // last one wins.
                for (int i=0;i<head.length;i++){
                    if (head[i].getName().equals("Content")){
                        hContent=head[i].getValue();
                    }
                }
                Log.i("http", "Rx: body "+(new String(body)));

                // A missing Content header counts as no reply, even when the body carries data.
                if (hContent.toString().equalsIgnoreCase("")){
                    Log.i("http", "Sem Resposta");
                    ToastManager.show(activity, "Server Conect Fail!", Toast.LENGTH_LONG);
                    activity.finish();

                }else {
                    Log.i("http", "Rx : " + hContent.toString());
                    JSONObject obj2 = null;
                    try {
                        obj2 = new JSONObject(hContent);

                        if (onWServerListener != null) {
                            // The st check runs only when a listener is set. A missing st key
                            // throws JSONException, which lands in the catch below.
                            if (obj2.getString("st").equalsIgnoreCase("empty")){
                                ToastManager.show(activity, "Not Found!", Toast.LENGTH_LONG);
                                activity.finish();
                            }
                            else {
                                onWServerListener.onSuccess(obj2);
                            }
                        }

                        Log.i("http", "Success");

                    } catch (JSONException e) {
                        ToastManager.show(activity, "Server Conect Fail!", Toast.LENGTH_LONG);
                        if (onWServerListener != null) {
                        }
                        Log.i("http", "Falha" + e.getMessage());
                        activity.finish();
                    }
                }

            }

            @Override
            public void onFailure(int Status, Header[] head, byte[] body, Throwable e) {
                ToastManager.show(activity, "Server Conect Fail!", Toast.LENGTH_LONG);
                Log.e("http", "onFailure!" + e.getMessage());
                activity.finish();
            }

            @Override
            public void onProgress(int enviados, int total) {
                Log.e("http", "Enviando " + enviados+"/"+total);

            }
        });
    }
}
