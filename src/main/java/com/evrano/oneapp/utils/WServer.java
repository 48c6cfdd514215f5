/*
 * Posts to the given server address as is, without adding a json query parameter, and otherwise
 * handles the exchange like ConnServer: an optional file upload, JSON read from the Content
 * response header, and a toast and activity finish on every failure. The request begins in the
 * constructor, so onWServerEvent must be called right after it. The listener receives only results
 * whose st field is not "empty".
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WServer {

    public OnWServerListener onWServerListener;

    public void onWServerEvent(OnWServerListener listener) {
        this.onWServerListener = listener;
    }

    public WServer(final String server, String arq, final Activity activity) {

        Log.i("http", "TX : waitMessage = true "+server);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The form field becomes image/jpeg only after the file is attached. A missing file is
        // logged and the post goes ahead without it.
        params.put("allowedContentTypes", "text/json");
        if (!arq.equalsIgnoreCase("")){
            File file=new File(arq);

            try {
                params.put("userfile", file);
                params.put("allowedContentTypes", "image/jpeg");
            } catch (FileNotFoundException e) {
                Log.i("info", "Erro:" + e);
            }
        }

        // Replies whose content type is absent from this list reach onFailure instead of
        // onSuccess.
        String[] allowedTypes = new String[] { "text/json;charset=UTF-8","text/html; charset=UTF-8","text/html","text/json" ,"image/png", "image/jpeg"};
        client.post(server, params, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(int Status, Header[] head, byte[] body) {
                String hContent="";

                // Scans every header and keeps the value of the last one named exactly Content.
                // The body is only logged.
                for (int i=0;i<head.length;i++){
                    if (head[i].getName().equals("Content")){
                        hContent=head[i].getValue();
                    }
                }
                Log.i("http", "Rx: body "+(new String(body)));

                // No Content header means failure, even if a body arrived.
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
                            // getString throws when st is absent, which sends control to the catch
                            // block that closes the screen.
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

            // Network errors, non-2xx status codes and rejected content types all end here and
            // close the activity.
            @Override
            public void onFailure(int Status, Header[] head, byte[] body, Throwable e) {
                ToastManager.show(activity, "Server Conect Fail!", Toast.LENGTH_LONG);
                Log.e("http", "onFailure!" + e.getMessage());
                activity.finish();
            }

            @Override
            public void onProgress(int enviados, int total) {
                // Logs transfer progress as bytes so far over the total.
                Log.e("http", "Enviando " + enviados+"/"+total);

            }
        });
    }
}
