/*
 * Shows the statement of the account named by the "Conta" intent extra. getDados builds a JSON
 * request from the locale, device number, App.Contrato_ID, fixed codes and that account, and
 * rwStoreServer sends it through ConnServer to App.urlBackoffice. On success, the "d" string goes
 * into labelConta and each "dd" row becomes an ExtratoListItens in a fixed column order. The list
 * is then handed to an ExtratoListAdapter.
 */
package com.evrano.oneapp.backoffice.extrato;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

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

public class ExtratoActivity extends Activity {
    String Conta;
    private Utils utils;
    ListView lvCustomList;
    ArrayList<ExtratoListItens> extratoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.extrato_list);
        // Null when the extra is absent. JSONObject.put with a null value removes the key, so the
        // request then carries no "c".
        Conta = getIntent().getStringExtra("Conta");
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        lvCustomList = (ListView) findViewById(R.id.extrato_list);
        utils = new Utils(this, R.string.ganhos);
        utils.bloqTela(true);
        getDados("VV");

    }

    private void getDados(String tipo) {
        JSONObject js = new JSONObject();
        try {
            js.put("i", Locale.getDefault().toString());
            js.put("u", App.deviceNumber);
            js.put("p", App.Contrato_ID);
            js.put("x", "DDEB");
            js.put("a", "GA");
            js.put("c", Conta);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        rwStoreServer(js.toString(), "");
    }

    private void rwStoreServer(String url, String arq) {
        ConnServer wServer = new ConnServer(App.urlBackoffice, url, arq, this);
        utils.wait(true);
        wServer.onWServerEvent(new OnWServerListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                // Cleared first so the wait indicator goes away even if parsing fails.
                utils.wait(false);
                try {
                    // Read before the rows. A reply without "d" throws here, and no rows or
                    // adapter are set.
                    String ct = obj.getString("d");
                    TextView conta = (TextView) findViewById(R.id.labelConta);
                    conta.setText(ct);
                    JSONArray dd = obj.getJSONArray("dd");
                    for (int i = 0; i < dd.length(); i++) {
                        // Columns are, in order, ID, description, value, balance and date. A row
                        // with fewer than five entries throws and stops the loop before the
                        // adapter is set.
                        JSONArray lin = dd.getJSONArray(i);
                        ExtratoListItens extratoListItens = new ExtratoListItens();

                        extratoListItens.setRede_ContaCorrente_ID(lin.getString(0));
                        extratoListItens.setRede_ContaCorrente_Descricao(lin.getString(1));
                        extratoListItens.setRede_ContaCorrente_Valor(lin.getString(2));
                        extratoListItens.setRede_ContaCorrente_Saldo(lin.getString(3));
                        extratoListItens.setRede_ContaCorrente_Data(lin.getString(4));


                        extratoList.add(extratoListItens);
                    }
                    // The adapter is set even when "dd" is empty, which gives an empty list.
                    ExtratoListAdapter extratoListAdapter = new ExtratoListAdapter(ExtratoActivity.this, extratoList);
                    lvCustomList.setAdapter(extratoListAdapter);


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Returning true makes the inflated menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ativity_secundaria, menu);
        return true;
    }
}
