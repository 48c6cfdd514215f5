/*
 * Loads the current contract's details from App.urlBackoffice and lists them as title/text pairs.
 * onCreate sets the layout, sets up Utils and calls getDados. getDados builds a JSON request from
 * the locale, device number, App.Contrato_ID and a fixed action code, and rwStoreServer sends it
 * through ConnServer. On success, each row of the "dd" array becomes a ContratoListItens, and the
 * ListView gets a ContratoAdapter over the accumulated list. Only onSuccess is registered, so the
 * shown code defines no handling for other outcomes.
 */
package com.evrano.oneapp.backoffice.contrato;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.ConnServer;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContratoActivity extends Activity {
    private Utils utils;
    ListView lvCustomList = null;
    ArrayList<ContratoListItens> contratoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.contrato_activity);
        utils = new Utils(this, R.string.contract);
        utils.bloqTela(true);

        lvCustomList = (ListView) findViewById(R.id.contrato_list);
        getDados();
    }

    private void getDados() {
        JSONObject js = new JSONObject();
        try {
            js.put("i", Locale.getDefault().toString());
            js.put("u", App.deviceNumber);
            js.put("p", App.Contrato_ID);
            js.put("x", "DDCT");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The serialized JSON is passed as rwStoreServer's first argument, which is forwarded to
        // ConnServer after the base URL; arq is empty.
        rwStoreServer(js.toString(), "");
    }

    private void rwStoreServer(String url, String arq) {
        ConnServer wServer = new ConnServer(App.urlBackoffice, url, arq, this);
        // The wait indicator is turned on before the request, and onSuccess turns it off first so
        // that it clears even when parsing then throws.
        utils.wait(true);
        wServer.onWServerEvent(new OnWServerListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                utils.wait(false);
                try {
                    JSONArray dd = obj.getJSONArray("dd");
                    // When "dd" is empty, no adapter is set and the list stays blank.
                    if (dd.length() > 0) {
                        for (int i = 0; i < dd.length(); i++) {
                            // Each row is itself an array: index 0 is the title and index 1 is the
                            // text, so [["A","B"]] yields one row titled A with text B. A row with
                            // fewer than two entries throws, which skips setting the adapter.
                            JSONArray lin = dd.getJSONArray(i);
                            ContratoListItens contratoListItens = new ContratoListItens();

                            contratoListItens.setTitulo(lin.getString(0));
                            contratoListItens.setTexto(lin.getString(1));

                            contratoList.add(contratoListItens);
                        }
                        final ContratoAdapter contratoListAdapter = new ContratoAdapter(ContratoActivity.this, contratoList);
                        // The adapter is attached on the main thread because it changes a view.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                lvCustomList.setAdapter(contratoListAdapter);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
