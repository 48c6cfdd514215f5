/*
 * Lists the campaigns and objects of the current store, fetched by a GET request with action "0"
 * through WServer. Each row of the reply's "dd" array becomes one list item. Tapping a campaign
 * row opens CadCampaign with its code, and any other row opens ObjetoActivity. The add menu opens
 * CadCampaign with an empty id. CadCampaign sets the static dadosalterados after a save, so
 * onResume reloads the list.
 */
package com.evrano.oneapp.publicity.campaign;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.objeto.ObjetoActivity;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WServer;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignActivity extends Activity {

	private Utils utils;
	/**
	 * Set true by CadCampaign when a save succeeds, and consumed in onResume.
	 */
	public static Boolean dadosalterados = false;

	ArrayList<CampaignListItens> campList = new ArrayList<CampaignListItens>();
	ListView lvCustomList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.campaign_list);
		overridePendingTransition(R.anim.in_right, R.anim.out_left);
		
		dadosalterados = false;

		lvCustomList = (ListView) findViewById(R.id.list);

		findViewById(R.id.action_button_exit).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						finish();
					}
				});

		utils = new Utils(this, R.string.title_campaign);
		utils.bloqTela(true);

		getDados();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_campaign, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemClicado = item.getItemId();

		switch (itemClicado) {
		case R.id.add_objeto:
			// An empty Camp_ID makes CadCampaign open an empty form.
			Intent i = new Intent(this, CadCampaign.class);
			i.putExtra("Camp_ID", "");
			i.putExtra("Loja_ID", App.Loja_ID);
			startActivity(i);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void getDados() {

		// The query carries the locale, device number, contract, store, module "CAMP" and action
		// "0".
		String urlServer = App.urlBackoffice + "?i="
				+ Locale.getDefault().toString() + "&u=" + App.deviceNumber
				+ "&p=" + App.Contrato_ID + "&idl=" + App.Loja_ID
				+ "&x=CAMP&a=0";
		rwStoreServer(urlServer, "");
	}

	private void rwStoreServer(final String urlServer, final String contArquivo) {

		WServer wServer = new WServer(urlServer, contArquivo, this);
		utils.wait(true);
		wServer.onWServerEvent(new OnWServerListener() {

			public void onSuccess(JSONObject obj) {

				utils.wait(false);

				try {

					if (obj.has("dd")) {

						// Each entry is itself an array: type, code, name, start date, end date
						// and status, read by position.
						JSONArray dd = obj.getJSONArray("dd");
						
						// Cleared first, so a reload replaces the rows instead of appending to
						// them.
						campList.clear();
						
						// n advances only after a campaign row is numbered. For rows campaign,
						// object, campaign, the items are "1", "2" and "2".
						int n = 1;
						
						for (int i = 0; i < dd.length(); i++) {

							JSONArray lin = dd.getJSONArray(i);
							CampaignListItens campaignListItens = new CampaignListItens();
							campaignListItens.setItem(String.valueOf(n));
							campaignListItens.setTipo(lin.getInt(0)); // 1 - Campanha, senão Objeto
							campaignListItens.setCodigo(lin.getString(1));
							campaignListItens.setName(lin.getString(2));
							campaignListItens.setDatai(lin.getString(3));
							campaignListItens.setDataf(lin.getString(4));
							campaignListItens.setStatus(lin.getInt(5));
							
							if (lin.getInt(0) == 1) n++;
								
							campList.add(campaignListItens);
						}

						// A new adapter is built on each load. Clicks index campList by position,
						// which matches the adapter's order.
						CampaignListAdapter campaignListAdapter = new CampaignListAdapter(CampaignActivity.this, campList);
						lvCustomList.setAdapter(campaignListAdapter);

						lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
								
								CampaignListItens cod = campList.get(position);
								
								// Type 1 is a campaign, edited in CadCampaign. Any other type
								// passes its code as "Place_ID" to ObjetoActivity.
								if (cod.getTipo() == 1) {
									
									Intent irParaObejto = new Intent(CampaignActivity.this, CadCampaign.class);
									irParaObejto.putExtra("Camp_ID", cod.getCodigo());
									startActivity(irParaObejto);
									
								} else {
									
									Intent i = new Intent(CampaignActivity.this, ObjetoActivity.class);
									i.putExtra("Place_ID", cod.getCodigo());
									startActivity(i);
								}
							}
						});
					}

				} catch (JSONException e) {
					e.printStackTrace();
					utils.wait(false);
				}

				Log.e("http", "Sucess fora");
			}
		});
	}

	protected void onResume() {
		super.onResume();
		if (dadosalterados) {
			// The flag is cleared before the request, so a reply arriving later cannot trigger a
			// second reload.
			dadosalterados = false;
			getDados();
		}
	}

}
