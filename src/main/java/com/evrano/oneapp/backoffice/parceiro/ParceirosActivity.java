/*
 * Lists the partners linked to the current contract and opens the partner edit screen, either
 * blank from the add button or for a tapped row. Every onResume reloads the list. showList turns
 * the wait indicator on and fetches on a background thread. Back on the UI thread it turns the
 * indicator off, parses the "dd" rows into ParceirosListItens and installs a new adapter. Because
 * the reload happens on resume, coming back from CadParceiro fetches the list again.
 */
package com.evrano.oneapp.backoffice.parceiro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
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

public class ParceirosActivity extends Activity {
	
	ArrayList<ParceirosListItens> List = new ArrayList<ParceirosListItens>();
	public ParceirosListAdapter ListAdapter;
	ListView lvCustomList;
	private Utils utils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parceiros_list);
		overridePendingTransition(R.anim.in_right, R.anim.out_left);
		lvCustomList = (ListView)findViewById(R.id.list);
		ImageButton add_parceiro = (ImageButton) findViewById(R.id.add_parceiro);
		// Starts CadParceiro without a "Parceiro_ID" extra, unlike the row click below, which
		// passes one.
		add_parceiro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Intent i = new Intent(ParceirosActivity.this, CadParceiro.class);
		    	startActivity(i);
			}
        });		
		utils = new Utils(this, R.string.title_parceiros);
		utils.bloqTela(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
        // Also runs on the first start, since onResume follows onCreate, so onCreate does not load
        // the list itself.
        showList();
	}

    private void showList() {
    	utils.wait(true);
        // Emptied on the UI thread before the worker starts. Rows are added only inside the
        // runOnUiThread block, so the list is only touched from the UI thread.
        List.clear();
    	Thread tarefaPesada = new Thread() {
    		public void run() {
                String acao = "0";
    		 	String urlServer = App.urlBackoffice+"?i="+Locale.getDefault().toString()+""
    		 			+ "&u="+App.deviceNumber+"&idp="+App.Contrato_ID+"&x=VEND&a="+acao;
	    		Log.d("objeto:", urlServer);
				WebClient objeto = new WebClient(urlServer);
				final String respostaJSON = objeto.post("", true);	
				Log.d("Retorno objeto:", "-----"+respostaJSON+"-------");
    		    runOnUiThread(new Runnable() {
                    public void run(){
                    	// Turned off first so the indicator closes whatever happens in the parsing
                    	// below, including the early return.
                    	utils.wait(false);
                        JSONObject json = null;
                        try
                        {
        			        json = new JSONObject(respostaJSON);
                        }
                        catch(JSONException e)
						{
    		                Log.d("Retorno Dados Erro:", e.getMessage());
							e.printStackTrace();
							return;
						}
                        try
                        {
        			        JSONArray dd = json.getJSONArray("dd");
        			        for(int i=0;i<dd.length();i++)
        			        {
        				        // Row layout: index 0 is the partner code and index 1 the name
        				        // shown.
        				        JSONArray lin = dd.getJSONArray(i);
        			            ParceirosListItens listItens = new ParceirosListItens();
        				        listItens.setCodigo(lin.getString(0));
        		                listItens.setName(lin.getString(1));
        				        List.add(listItens);
        			        }
        	    	        ListAdapter = new ParceirosListAdapter(ParceirosActivity.this, List);
        	    	        lvCustomList.setAdapter(ListAdapter);
        	    	        lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> adapterView,
										View view, int posicao, long id) {					
									ParceirosListItens cod = List.get(posicao);
						    		Intent i = new Intent(ParceirosActivity.this, CadParceiro.class);
						    		// The code from column 0 is what CadParceiro receives as
						    		// "Parceiro_ID".
						    		i.putExtra("Parceiro_ID", cod.getCodigo());
						    		startActivity(i);
								}
							});
						} catch (JSONException e)
						{    		                    
							Log.i("Erro", "------>"+e.getMessage());
							e.printStackTrace();
							utils.wait(false);
						}
                    }                 
                });
    		}
    	};
    	tarefaPesada.start();
    }
}
