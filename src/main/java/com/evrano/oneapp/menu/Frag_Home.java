/*
 * Builds a back office menu screen with a greeting title and a list of four rows whose clicks open
 * SaldosActivity, ContratoActivity or ParceirosActivity, or log out of the back office.
 * onCreateView fills botoesList through addItens, hands that list to Frag_Home_Adapter, then maps
 * click positions to actions, so row order and switch cases must stay in step.
 */
package com.evrano.oneapp.menu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.backoffice.contrato.ContratoActivity;
import com.evrano.oneapp.backoffice.parceiro.ParceirosActivity;
import com.evrano.oneapp.backoffice.saldos.SaldosActivity;
import com.evrano.oneapp.message.App;

import java.util.ArrayList;

/**
 * Fragment Menu do Back Office
 */
public class Frag_Home extends Fragment {

	private ArrayList<BotoesListItens> botoesList = new ArrayList<BotoesListItens>();
	private ListView lvBotoesList;
	
	private Activity menuActivity = null;
	
	public Frag_Home() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Kept in a field because the click listener below needs a Context for its intents and the
		// MenuActivity to cast to.
		menuActivity = getActivity();
		
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.home_menu, container, false);

		TextView titulo = (TextView) v.findViewById(R.id.home_titulo);
		// Joins the hello string, one space and App.Nome; a null App.Nome would show as the text
		// null.
		titulo.setText(getResources().getString(R.string.hello)+" "+App.Nome);
		
		lvBotoesList = (ListView)v.findViewById(R.id.home_list);
		
					
			// Each call appends one row, so this order fixes the positions 0 to 3 that the click
			// switch uses; title and text get the same string.
			addItens(R.string.finacial,R.string.finacial,R.drawable.home_finance);
			addItens(R.string.contract,R.string.contract,R.drawable.home_contract);
			addItens(R.string.parceiros,R.string.parceiros,R.drawable.home_parceiros);
			addItens(R.string.logout,R.string.logout,R.drawable.ic_action_screen_locked_to_landscape);
			
		//chama o adapter
		Frag_Home_Adapter frag_Home_Adapter = new Frag_Home_Adapter(menuActivity, botoesList);
				
		//seta o adapter ao listview
		lvBotoesList.setAdapter(frag_Home_Adapter);
		
		lvBotoesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        
		    	Intent intent;
		    		
		    	switch (position)
                {
                    case 0:
                    	//cash flow
                    	intent = new Intent(menuActivity, SaldosActivity.class);
         				startActivity(intent);
                        break;
                    case 1:
                    	//contrato
                    	intent = new Intent(menuActivity, ContratoActivity.class);
         				startActivity(intent);
                        break;
                    case 2:
                    	//parceiros
                    	intent = new Intent(menuActivity, ParceirosActivity.class);
         				startActivity(intent);
                        break;
                    // Clears App.logBackOffice, then casts the host, so this fragment must live
                    // inside MenuActivity or this row throws ClassCastException; selecionarMain
                    // then shows the chat fragment.
                    case 3:
                    	//sair
                    	App.logBackOffice = false;
                    	((MenuActivity) menuActivity).selecionarMain();
                        break;
                    
                }
		    }
		});	
		
		
		return v;
	}
	
	/**
	 * Resolves both string IDs through getResources when called, so the fragment must be attached;
	 * the image ID is stored unresolved.
	 */
	private void addItens(int Titulo, int Texto, int ImageID) {
		
		BotoesListItens botoesListItens = new BotoesListItens();
		botoesListItens.setTitulo(getResources().getString(Titulo));
		botoesListItens.setTexto(getResources().getString(Texto));
		botoesListItens.setImageID(ImageID);
		
		botoesList.add(botoesListItens);
	}
}
