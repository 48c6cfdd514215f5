/*
 * Activity that lists the account balances, loading them once in onCreate through ConnServer
 * rather than a raw thread. getDados packs the request parameters into a JSON object and hands its
 * text to rwStoreServer. rwStoreServer turns on the wait indicator and registers a listener.
 * onSuccess receives the parsed reply, turns each "dd" row into a SaldosListItens and installs an
 * adapter whose rows open ExtratoActivity for the tapped account.
 */
package com.evrano.oneapp.backoffice.saldos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.backoffice.extrato.ExtratoActivity;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.ConnServer;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaldosActivity extends Activity {
	
	ArrayList<SaldosListItens> saldosList = new ArrayList<SaldosListItens>();
	ListView lvCustomList;
	private Utils utils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.saldos_list);
		lvCustomList = (ListView)findViewById(R.id.list);
		utils = new Utils(this, R.string.finacial);
		utils.bloqTela(true);
		// The data is loaded only here, so returning to this screen shows the rows from the first
		// fetch.
		getDados();
	}

	private void getDados() {
		JSONObject js = new JSONObject();
		try {
			// Carries the same parameters as the query string in FragSaldos, plus the locale under
			// "i".
			js.put("i", Locale.getDefault().toString());
			js.put("u", App.deviceNumber);
			js.put("p", App.Contrato_ID);
			js.put("x", "DDEB");
			js.put("a", "GB");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The JSON text travels as ConnServer's second argument, with an empty third argument.
		rwStoreServer(js.toString(), "");
	}
	
	/**
	 * The url parameter holds the JSON request text built by getDados, not an address. The address
	 * is App.urlBackoffice.
	 */
	private void rwStoreServer(String url, String arq) {
		ConnServer wServer = new ConnServer(App.urlBackoffice, url, arq, SaldosActivity.this);
		utils.wait(true);
		wServer.onWServerEvent(new OnWServerListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				// Turned off before parsing so a JSON error below still clears the indicator.
				utils.wait(false);
				try {
					JSONArray dd = obj.getJSONArray("dd");
					for(int i=0;i<dd.length();i++)
	                {
	                    JSONArray lin = dd.getJSONArray(i);
	                    SaldosListItens saldosListItens = new SaldosListItens();
	                    // Columns: 0 is the balance, 1 the description and 2 the account code,
	                    // which is passed on as "Conta".
	                    saldosListItens.setSaldo(lin.getString(0));
	                    saldosListItens.setDescricao(lin.getString(1));
	                    saldosListItens.setCodigo(lin.getString(2));
	                    saldosList.add(saldosListItens);
	                }

					SaldosListAdapter saldosListAdapter = new SaldosListAdapter(SaldosActivity.this, saldosList);
			        lvCustomList.setAdapter(saldosListAdapter);
			        lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						@Override
						public void onItemClick(AdapterView<?> adapterView,
									View view, int posicao, long id) {										
								SaldosListItens conta = saldosList.get(posicao);
				                Intent irParaExtrato = new Intent(SaldosActivity.this,ExtratoActivity.class);
				                irParaExtrato.putExtra("Conta", conta.getCodigo()); 
				                startActivity(irParaExtrato);
							}
						});
				} catch (JSONException e) {
					// If any row fails to parse, the adapter is never set and the list stays
					// blank.
					e.printStackTrace();
				}
			}
		});
	}
}
