/*
 * Shows a list of countries fetched from the backoffice server and hands back the one the user
 * taps. Each onResume calls showList, which shows a blocking progress dialog and requests the list
 * on a background thread. It then parses the reply and builds the adapter on the UI thread. A tap
 * stores the row's code and name in the static Pais_ID and Pais_Name and finishes the activity, so
 * those statics hold the last choice after this screen is gone.
 */
package com.evrano.oneapp.backoffice.parceiro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WebClient;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaisesActivity extends Activity {
	
	/**
	 * Rows backing the adapter. They are cleared and refilled on every reload, and item clicks
	 * index into them by position.
	 */
	ArrayList<PaisesListItens> List = new ArrayList<PaisesListItens>();
	public PaisesListAdapter ListAdapter;
	ListView lvCustomList;
	private Utils utils;
	
	/**
	 * Static so the selection survives finish(). Each tap overwrites both values together.
	 */
	public static String Pais_ID, Pais_Name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pais_list);
		lvCustomList = (ListView)findViewById(R.id.list);
		utils = new Utils(this, R.string.title_paises);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Reloading here rather than in onCreate means the list is fetched again whenever the
        // screen comes back to the foreground.
        showList();
	}
	
    private void showList() {
        final ProgressDialog progress = ProgressDialog.show(PaisesActivity.this,getResources().getString(R.string.wait)+"...",getResources().getString(R.string.processing), true);
        // Cleared before the thread starts so a reload doesn't append to the rows from the
        // previous fetch.
        List.clear();    	
    	Thread tarefaPesada = new Thread() {
    		public void run() {
                String acao = "3";
    		 	String urlServer = App.urlBackoffice+"?i="+Locale.getDefault().toString()+"&u="+App.deviceNumber+""
    		 			+ "&p="+App.Contrato_ID+"&x=VEND&a="+acao;
	    		Log.d("objeto:", urlServer );
				WebClient objeto = new WebClient(urlServer);
				// The blocking post runs on this worker thread. The result is handed to the UI
				// thread below because views may only be touched there.
				final String respostaJSON = objeto.post("", true);
				Log.d("Retorno objeto:", "-----"+respostaJSON+"-------");				
    		    runOnUiThread(new Runnable() {
                    public void run(){
                        JSONObject json = null;
                        try
                        {
        			        json = new JSONObject(respostaJSON);
                        }
                        catch(JSONException e)
						{
    		                Log.d("Retorno Dados Erro:", e.getMessage());
							e.printStackTrace();
							progress.dismiss();
							// When the text can't be parsed, the dialog is closed and the list
							// stays empty.
							return;
						}
                        try
                        {
        			        JSONArray dd = json.getJSONArray("dd");
        			        for(int i=0;i<dd.length();i++)
        			        {
        				        // Each entry of "dd" is itself an array: index 0 is the code and
        				        // index 1 the display name, so ["10","Name"] becomes codigo "10"
        				        // and name "Name".
        				        JSONArray lin = dd.getJSONArray(i);
        			            PaisesListItens listItens = new PaisesListItens();
        				        listItens.setCodigo(lin.getString(0));
								listItens.setName(lin.getString(1));
        				        List.add(listItens);
        			        }
        	    	        ListAdapter = new PaisesListAdapter(PaisesActivity.this, List);
        	    	        lvCustomList.setAdapter(ListAdapter);
        	    	        lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> adapterView,
										View view, int posicao, long id) {					
									PaisesListItens cod = List.get(posicao);
									Pais_ID = cod.getCodigo();
									Pais_Name = cod.getName();
									finish();
								}
							});
						} catch (JSONException e)
						{
							Log.i("Erro", "------>"+e.getMessage());
							e.printStackTrace();
						}
                        // Reached after success and also after a missing or malformed "dd", so the
                        // dialog closes on both paths.
                        progress.dismiss();                 		                        
                    }
                });
    		}
    	};
    	tarefaPesada.start();
    }
}
