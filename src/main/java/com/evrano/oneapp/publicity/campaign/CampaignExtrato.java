/*
 * Shows the campaign statement. onCreate sets the layout and the slide transition, then getDados
 * builds a JSON request for action 7 of CAMP. rwStoreServer sends it to the backoffice URL through
 * ConnServer. The reply's dd rows become CampaignExtratoListItens, which are handed to a
 * CampaignExtratoListAdapter on the list view. The request is sent once per creation, and the list
 * is only filled when the reply parses.
 */
package com.evrano.oneapp.publicity.campaign;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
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

public class CampaignExtrato extends Activity {

	/**
	 * Filled by the reply handler and never cleared, so each reply appends to what is already
	 * there.
	 */
	ArrayList<CampaignExtratoListItens> extratoList = new ArrayList<CampaignExtratoListItens>();
    private Utils utils;
	ListView lvCustomList;

	@Override
    protected void onCreate(
            Bundle savedInstanceState)
    {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.campaign_extrato_list);
    		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            lvCustomList = (ListView)findViewById(R.id.extrato_list);
        	utils = new Utils(this, R.string.extrato_campanha);
        	utils.bloqTela(true);
            getDados();
    }
	    
	private void getDados() {		

    	// Unlike the buy screen, the parameters travel as one JSON string passed to ConnServer
    	// rather than as URL query fields, and the contract id p is included.
    	JSONObject js = new JSONObject();
    	try {
			js.put("i", Locale.getDefault().toString());
	    	js.put("u", App.deviceNumber);
	        js.put("p", App.Contrato_ID); 
	        js.put("idl", App.Loja_ID);
	        js.put("x", "CAMP");
	        js.put("a", "7");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	rwStoreServer(js.toString(), "");
	}
	
	private void rwStoreServer(String url, String arq) {
		
		// The backoffice URL goes in the first argument and the JSON parameter string in the
		// second.
		ConnServer wServer = new ConnServer(App.urlBackoffice, url, arq, this);
		utils.wait(true);

    	wServer.onWServerEvent(new OnWServerListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				// The wait state is cleared before parsing, so it also ends when the reply fails
				// to parse.
				utils.wait(false);

				try {
					JSONArray dd = obj.getJSONArray("dd");
					
					for (int i = 0; i < dd.length(); i++) {
						// Each row needs at least five entries, read in the order code,
						// description, value, balance, date. A shorter row throws, and the adapter
						// is then never set.
						JSONArray lin = dd.getJSONArray(i);
						
						CampaignExtratoListItens extratoListItens = new CampaignExtratoListItens();
						extratoListItens.setCodigo(lin.getString(0));
						extratoListItens.setDescricao(lin.getString(1));
						extratoListItens.setValor(lin.getString(2));
						extratoListItens.setSaldo(lin.getString(3));
						extratoListItens.setData(lin.getString(4));
						extratoList.add(extratoListItens);
						
					}
					
					CampaignExtratoListAdapter extratoListAdapter =
						new CampaignExtratoListAdapter(CampaignExtrato.this, extratoList);
					lvCustomList.setAdapter(extratoListAdapter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Método usado para criar o menu logo após a criação da Activity.
	 * 
	 * @param menu Objeto que representa o layout do menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ativity_secundaria, menu);
		// Returning true makes the inflated menu show.
		return true;
	}
}
