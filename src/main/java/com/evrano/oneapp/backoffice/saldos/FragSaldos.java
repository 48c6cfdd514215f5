/*
 * Fragment that lists the account balances for the current contract each time its view is created,
 * where a tap opens ExtratoActivity for that account. showList shows a progress dialog and
 * performs the request on a worker thread. It then posts the parsing and adapter setup back
 * through the host activity's runOnUiThread. menuActivity is captured in onCreateView and serves
 * as the context for the dialog, the adapter and the intents, so it must be set before showList
 * runs.
 */
package com.evrano.oneapp.backoffice.saldos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.backoffice.extrato.ExtratoActivity;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.WebClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragSaldos extends Fragment {

	private ProgressDialog progress;
	private Activity menuActivity = null;
	ArrayList<SaldosListItens> saldosList = new ArrayList<SaldosListItens>();
	ListView lvCustomList;
	private View viewFrag = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must be set before showList, which uses it for the dialog, the hop to the UI thread and
		// the intents.
		menuActivity = getActivity();
		setHasOptionsMenu(true);
		viewFrag = inflater.inflate(R.layout.saldos_list, container, false);
		lvCustomList = (ListView) viewFrag.findViewById(R.id.list);
		// Called from onCreateView, so every recreation of the view issues a new request.
		showList();
		return viewFrag;
	}	
	  
	private void showList() {
		final ProgressDialog progress = ProgressDialog.show(menuActivity,"Aguarde...","Buscando Dados...", true);
		// Cleared so a recreated view does not show its rows twice.
		saldosList.clear();    	
		Thread tarefaPesada = new Thread() {
    		public void run() {
	    		// No locale parameter is sent here, and x=DDEB with a=GB selects the balances
	    		// call.
	    		String urlServer = App.urlBackoffice+"?p="+App.Contrato_ID+"&u="+App.deviceNumber+"&x=DDEB&a=GB";
	            WebClient objeto = new WebClient(urlServer);
				final String respostaJSON = objeto.post("", true);
				Log.d("Retorno Saldos: ", respostaJSON);									
    		    // The fragment has no runOnUiThread of its own, so the post goes through the
    		    // activity.
    		    menuActivity.runOnUiThread(new Runnable() {
                    public void run(){    
                        JSONObject json = null;
                        try
                        {
        			        json = new JSONObject(respostaJSON);
                        }
                        catch(JSONException e)
						{
							e.printStackTrace();
							progress.dismiss();
							return;
						}
                        try
                        {
        			        JSONArray dd = json.getJSONArray("dd");
        			        for(int i=0;i<dd.length();i++)
        			        {
        				        // Each row has three columns: 0 is the balance text, 1 the
        				        // description and 2 the account code. For example,
        				        // ["100,00","Main","5"] gives a row showing "Main" and "100,00"
        				        // that opens account "5".
        				        JSONArray lin = dd.getJSONArray(i);
        			            SaldosListItens saldosListItens = new SaldosListItens();
        			            saldosListItens.setSaldo(lin.getString(0));
        			            saldosListItens.setDescricao(lin.getString(1));
        			            saldosListItens.setCodigo(lin.getString(2));
        				        saldosList.add(saldosListItens);
        			        }
        			        SaldosListAdapter saldosListAdapter = new SaldosListAdapter(menuActivity, saldosList);
        	    	        lvCustomList.setAdapter(saldosListAdapter);
        	    	        lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
							@Override
							public void onItemClick(AdapterView<?> adapterView,
										View view, int posicao, long id) {										
					    		SaldosListItens conta = saldosList.get(posicao);
		  		                Intent irParaExtrato = new Intent(menuActivity,ExtratoActivity.class);
		  		                // ExtratoActivity receives the account code under the "Conta" key.
		  		                irParaExtrato.putExtra("Conta", conta.getCodigo()); 
		  		                startActivity(irParaExtrato);
								}
							});
						} catch (JSONException e)
						{
							Log.i("Erro", "------>"+e.getMessage());
							e.printStackTrace();
						}
                        // Closes the dialog after a successful parse or a JSON error in "dd". The
                        // earlier catch handles text that can't be parsed at all.
                        progress.dismiss();                 		                        
                    }
                });
    		}
    	};
    	tarefaPesada.start();
    }
}
