/*
 * Runs a two-page wizard for buying a campaign. The first page collects a name, start and end
 * dates, and times. The second page lists zones with their languages, plus a scope choice.
 * onCreate wires the buttons, the scope radio group and the date and time pickers, then getDados
 * requests the zone data. The reply handler in rwStoreServer builds campList, a flat list in which
 * each zone row is followed by one row per language. Tapping a language row or changing the scope
 * reruns calcula, which recomputes the zone subtotals, valorTotal and the jsResp selection array.
 * On the second page the next button calls save, and the same reply handler recognizes the save
 * answer and closes the screen.
 */
package com.evrano.oneapp.publicity.campaign;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.ToastManager;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WServer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignBuyActivity extends Activity {
	/**
	 * Index of the chosen scope, 0 to 3, set by the radio group; calcula uses it to pick a
	 * percentage from valAmbito.
	 */
	int ambitoID = 0;
    /**
     * Scope percentages from the reply's "ab" array, one per radio option; calcula reads entry
     * ambitoID.
     */
    JSONArray valAmbito = null;
    String saldo = null;
    /**
     * Sum of all zone subtotals from the last calcula run; save is only sent when this is above
     * zero.
     */
    int valorTotal = 0;
	private CampaignBuyListAdapter campaignBuyListAdapter = null;
	/**
	 * Flat list of zone rows, each followed by its language rows. For language rows saldo is a 0/1
	 * selection flag; for zone rows it holds the subtotal that calcula computed.
	 */
	ArrayList<CampaignBuyListItens> campList = new ArrayList<CampaignBuyListItens>();
    ListView lvCustomList;
    Utils utils;
	ViewAnimator animator;
	Animation inDireita, outDireita, inEsquerda, outEsquerda;
	/**
	 * Per-zone selection array built by calcula and sent by save as "dd". It is null until calcula
	 * first runs, and valorTotal > 0 ensures that has happened before save.
	 */
	JSONArray jsResp;
	
	
	@Override
    protected void onCreate(
            Bundle savedInstanceState)
    {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_buy_camp);
        	utils = new Utils(this, R.string.criar_campanha);
        	utils.bloqTela(true);
    		lvCustomList = (ListView)findViewById(R.id.camp_buy_list);
    		animator = (ViewAnimator)findViewById(R.id.animator);
    		inDireita = AnimationUtils.loadAnimation(CampaignBuyActivity.this,
                    R.anim.in_right);
    		outEsquerda = AnimationUtils.loadAnimation(CampaignBuyActivity.this,
                    R.anim.out_left);
    		inEsquerda = AnimationUtils.loadAnimation(CampaignBuyActivity.this,
                    R.anim.in_left);
    		outDireita = AnimationUtils.loadAnimation(CampaignBuyActivity.this,
                    R.anim.out_right);

    		findViewById(R.id.action_button_next).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MudaPagina(true);
				}
			});

    		findViewById(R.id.action_button_back).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					MudaPagina(false);
				}
			});
    		
    		findViewById(R.id.action_button_exit).setOnClickListener(new View.OnClickListener() {
 				@Override
 				public void onClick(View arg0) {
 					finish();
 				}
 			});

    		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.camp_buy_ambito);
    		radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch(checkedId) {
					case R.id.camp_buy_ambito1:
						ambitoID = 0;
						break;
					case R.id.camp_buy_ambito2:
						ambitoID = 1;
						break;
					case R.id.camp_buy_ambito3:
						ambitoID = 2;
						break;
					case R.id.camp_buy_ambito4:
						ambitoID = 3;
						break;
					}
					// Totals exist only once the zone and language list has loaded.
					if (campaignBuyListAdapter != null)
						calcula();
					Log.d("camp", String.valueOf(ambitoID));
				}
    		});
    		
    		View datai = findViewById(R.id.camp_datai);
    		datai.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					DialogFragment datePi = new StartDatePicker(((TextView) arg0).getText().toString());
					datePi.show(getFragmentManager(), "datai");
				}
    			
    		});
    		
    		View dataf = findViewById(R.id.camp_dataf);
    		dataf.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					DialogFragment datePf = new StartDatePicker(((TextView) arg0).getText().toString());
					datePf.show(getFragmentManager(), "dataf");
				}
    			
    		});
    		
    		View horai = findViewById(R.id.camp_horai);
    		horai.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The text must contain a colon, so "09:30" gives h "09" and m "30"; without a
					// colon the [1] index throws.
					String h = ((TextView) arg0).getText().toString().split(":")[0];
					String m = ((TextView) arg0).getText().toString().split(":")[1];
					DialogFragment timePi = new StartTimePicker(h, m);
					timePi.show(getFragmentManager(), "horai");
				}
    			
    		});
    		
    		View horaf = findViewById(R.id.camp_horaf);
    		horaf.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					String h = ((TextView) arg0).getText().toString().split(":")[0];
					String m = ((TextView) arg0).getText().toString().split(":")[1];
					DialogFragment timePi = new StartTimePicker(h, m);

					timePi.show(getFragmentManager(), "horaf");
				}
    			
    		});
    		
    		// The list and the totals stay empty until this load reply arrives.
    		getDados();
    }
	
    /**
     * Forward from page 0 needs non-empty validation results for the name and both dates. Forward
     * from page 1 never changes page; it only saves or warns, so the wizard stops at page 1. Back
     * is ignored on page 0. Afterwards the next button reads save on page 1 and next elsewhere.
     */
    private void MudaPagina(boolean avanca) {

    	Log.i("deb","Index ativo = " + animator.getDisplayedChild());
    	if(avanca) {
    		switch (animator.getDisplayedChild()) {
			case 0:
	    		// Any validator returning an empty string keeps the user on page 0.
	    		if(utils.validate(R.id.camp_name,"Insert Name").equalsIgnoreCase("") ||
	    			utils.validateView(R.id.camp_datai, "").equalsIgnoreCase("") ||	    			
	    			utils.validateView(R.id.camp_dataf,"Insert Date").equalsIgnoreCase("")) {
		    		return;
	    		}
				break;
				
			case 1:
				if(valorTotal > 0) {
					save();
				} else {
					ToastManager.show(this, "Select at least 1", Toast.LENGTH_LONG);
				}
				// Returning here means page 1 never calls showNext, and the button label stays as
				// save.
				return;	

			// Only pages other than 0 and 1 reach this, and the check below keeps pages past 1
			// from advancing.
			default:
				break;
			}
    		if(animator.getDisplayedChild() > 1) {
    			return;
    		}
	    	animator.setInAnimation(inDireita);
	    	animator.setOutAnimation(outEsquerda);
			animator.showNext();
			
		} else {
			if(animator.getDisplayedChild() < 1) {
    			return;
    		}
			animator.setInAnimation(inEsquerda);
			animator.setOutAnimation(outDireita);
			animator.showPrevious();
		}

		Button menuItem = (Button)findViewById(R.id.action_button_next);
		
		if(animator.getDisplayedChild() == 1) {
			menuItem.setText(getResources().getString(R.string.save));
		} else {
			if(menuItem != null)
				menuItem.setText(getResources().getString(R.string.action_next));
		}
	}
    
    	
    /**
     * Packs the selection and the form fields into one JSON object, URL-encodes it as the zn
     * parameter and sends action 5. The reply is handled by the rsp equals sv branch in
     * rwStoreServer.
     */
    public void save() {
    	String urlServer = null;
    	JSONObject jsMsg = new JSONObject();
		
		try {
			// jsResp comes from the latest calcula run, so it matches the displayed total.
			jsMsg.put("dd", jsResp);
			jsMsg.put("name", ((EditText)findViewById(R.id.camp_name)).getText());
			jsMsg.put("di", ((TextView)findViewById(R.id.camp_datai)).getText());
			jsMsg.put("df", ((TextView)findViewById(R.id.camp_dataf)).getText());
			jsMsg.put("hi", ((TextView)findViewById(R.id.camp_horai)).getText());
			jsMsg.put("hf", ((TextView)findViewById(R.id.camp_horaf)).getText());
			// ab carries the scope index 0 to 3, not the percentage.
			jsMsg.put("ab", ambitoID);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		Log.e("camp", jsMsg.toString());
		
		try {
			urlServer = App.urlBackoffice + "?" + "i=" + Locale.getDefault().toString() + 
	    			"&u=" + App.deviceNumber + 
		    		"&idl=" + App.Loja_ID +
		    		"&zn=" + URLEncoder.encode(jsMsg.toString(), "UTF-8") +
		    		"&x=CAMP&a=5";
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		rwStoreServer(urlServer, "");
    }
    
    /**
     * Recomputes every zone subtotal, valorTotal and jsResp in one pass over campList. A zone row
     * closes the previous zone, adding its tt to valorTotal and pushing its JSON, then opens a new
     * zone with vl set to the zone value. Each selected language row adds to tt, and tt is written
     * into the owning zone row's saldo. The list must start with a zone row, because language rows
     * use the jsLang and jsZone that a zone row creates.
     */
    public void calcula() {	
		int tt=0, vl=0;
		int vi=0;
		
		jsResp = new JSONArray();
		JSONObject jsZone = null;
		JSONArray jsLang = null;
		
		valorTotal=0;
		
		int pctAmbito=0;
		
		try {
			// If this index is missing, pctAmbito stays 0 and every subtotal comes out 0.
			pctAmbito = valAmbito.getInt(ambitoID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		for (int i = 0; i < campList.size(); i++) {
			CampaignBuyListItens cod = campList.get(i);	
			if(cod.getLang())  {
				int v = cod.getSaldo();
				int id = cod.getId();
				
				// id is the owning zone's list index, so lang is the zone row, not the language
				// row.
				CampaignBuyListItens lang = campList.get(id);
				// v is the 0/1 flag set by the item click handler. Example: zone value vl is 100
				// and the scope is 50%. For the first selected language tt is 0, so vi = 100 and
				// tt becomes 50. A second language with valor 30 gives vi = 30 and tt = 50 + 15 =
				// 65. The full-price branch depends on tt being 0, not on the language being
				// first.
				if(v>0) {
					// First language pays the full zone value, further ones a percentage of it
					if(tt>0)
						vi = (int) (cod.getValor() * vl * 0.01);  
					else
						vi = vl;
					
					//Aplica %ambito
					tt += (int) (vi * pctAmbito * 0.01);
				
					// Only selected languages enter the zone's lg array; a zone with none selected
					// is still sent, with an empty lg.
					jsLang.put(cod.codigo);
				}
				// This is written after every language row, so the zone row ends up holding its
				// final subtotal for the adapter to show.
				lang.setSaldo(tt);
			} else {
				// tt still holds the previous zone's subtotal here; at i == 0 it is 0.
				valorTotal += tt;
				try {
					// At i == 0 there is no previous zone to close.
					if(i>0) {
						jsZone.put("lg", jsLang);
						jsResp.put(jsZone);
					}
					jsZone = new JSONObject();
					jsZone.put("zid", cod.codigo);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				tt=0;
				jsLang = new JSONArray();
				vl = cod.getValor();
				// Clears the zone's subtotal, including the server's starting value, before its
				// languages are summed.
				cod.setSaldo(tt);
			}
		}
		
		// The last zone is closed after the loop, since no later zone row closes it.
		valorTotal += tt;
		try {
			jsZone.put("lg", jsLang);
			jsResp.put(jsZone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.camp_buy_tot)).setText(String.valueOf(valorTotal));
			
		// Redraws the rows so zone subtotals and highlights match the new values.
		campaignBuyListAdapter.notifyDataSetChanged();
		Log.d("camp", jsResp.toString());
    }
    
	public void getDados() {
		String urlServer = App.urlBackoffice + "?" + "i=" + Locale.getDefault().toString() + 
    			"&u=" + App.deviceNumber + 
	    		"&idl=" + App.Loja_ID +
	    		"&x=CAMP&a=4";
		rwStoreServer(urlServer, "");
	}

	
	/**
	 * Handles both replies. An rsp of sv marks the save answer; anything else is the load answer,
	 * which carries dd, lg, ab and sa. Every reply must carry rsp. A missing key throws
	 * JSONException, and that path only clears the wait state.
	 */
	private void rwStoreServer(String urlServer, String arq) {
		
		WServer wServer = new WServer(urlServer, arq, this);
		utils.wait(true);

		wServer.onWServerEvent(new OnWServerListener() {

			@Override
			public void onSuccess(JSONObject obj) {
				JSONArray dd;
				try {
					utils.wait(false);
					if(obj.getString("rsp").equalsIgnoreCase("sv")) {
						if(!obj.getString("st").equalsIgnoreCase("ok")) {
							ToastManager.show(CampaignBuyActivity.this, obj.getString("e"), Toast.LENGTH_LONG);
						} else {
							Intent i = new Intent(CampaignBuyActivity.this, CampaignActivity.class);
							startActivity(i);
						}
		        		// The activity finishes after both a successful and a failed save; on
		        		// failure the error toast is shown first.
		        		finish();
		        		return;
					}
					
					dd = obj.getJSONArray("dd");
					JSONArray lg = obj.getJSONArray("lg");
					valAmbito = obj.getJSONArray("ab");
					saldo = obj.getString("sa");
					
					((TextView) findViewById(R.id.camp_buy_saldo)).setText(saldo);
					
					int id=0;
					for (int i = 0; i < dd.length(); i++) {
						JSONArray lin = dd.getJSONArray(i);
						
						// Zone rows keep the server's value and starting saldo. Every entry of lg
						// follows each zone, so all zones offer the same languages in the same
						// order.
						CampaignBuyListItens ls = new CampaignBuyListItens();
						ls.setCodigo(lin.getString(0));
						ls.setName(lin.getString(1));
						ls.setValor(lin.getInt(2));
						ls.setSaldo(lin.getInt(3));
						ls.setLang(false);
						ls.setId(0);
						// ida holds this zone's list index before id advances over its languages;
						// with 3 languages the zones sit at 0, 4, 8.
						int ida = id;
						campList.add(ls);
						
						// Each language row keeps the list index of its zone
						for (int j = 0; j < lg.length(); j++) {
							lin = lg.getJSONArray(j);
							
							ls = new CampaignBuyListItens();
							ls.setCodigo(lin.getString(0));
							ls.setName(lin.getString(1));
							ls.setValor(lin.getInt(2));
							// Languages start unselected.
							ls.setSaldo(0);
							ls.setLang(true);
							ls.setId(ida);
							campList.add(ls);
							id++;
						}
						id++;
					}
					
					campaignBuyListAdapter = new CampaignBuyListAdapter(CampaignBuyActivity.this, campList);
					lvCustomList.setAdapter(campaignBuyListAdapter);
					
					lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(
							AdapterView<?> a, View v, int position, long id) {
							// Only language rows react, flipping saldo between 0 and 1 and
							// updating the checkbox at once; calcula then updates the totals and
							// redraws.
							CampaignBuyListItens cod = campList.get(position);	
							if(cod.getLang()) {
								if(cod.getSaldo() == 0) {
									cod.setSaldo(1);
									v.findViewById(R.id.camp_buy_check).setBackgroundResource(R.drawable.check_checked);
								} else {
									cod.setSaldo(0);
									v.findViewById(R.id.camp_buy_check).setBackgroundResource(R.drawable.check);
								}
								
								calcula();
							}
						}
					});
					
				} catch (JSONException e) {
					utils.wait(false);
					e.printStackTrace();
				}
				
				Log.e("http", "Sucess fora");
				
			}

		});
	}
}
