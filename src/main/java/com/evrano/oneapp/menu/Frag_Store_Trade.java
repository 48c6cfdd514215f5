/*
 * Builds the store menu screen with the same layout and adapter as the back office menu. Rows
 * depend on App.Loja_ID: when it is empty only the store edit row is added, otherwise campaign and
 * company rows come first and the edit row last. Because the row at a position changes with that
 * state, the click switch repeats the same check to decide what position 0 opens.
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
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.store.StoreEditActivity;
import com.evrano.oneapp.publicity.campaign.CampaignActivity;

import java.util.ArrayList;

public class Frag_Store_Trade extends Fragment {

	private ArrayList<BotoesListItens> botoesList = new ArrayList<BotoesListItens>();
	private ListView lvBotoesList;
	
	private Activity menuActivity = null;
	
	public Frag_Store_Trade() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Stored so the click listener can build intents from the host activity.
		menuActivity = getActivity();
		
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.home_menu, container, false);

		TextView titulo = (TextView) v.findViewById(R.id.home_titulo);
		titulo.setText(getResources().getString(R.string.hello)+" "+App.Nome);
		
		lvBotoesList = (ListView)v.findViewById(R.id.home_list);
		
		// With a non-empty store ID the list holds three rows (campaign 0, company 1, edit 2);
		// with an empty one, a single edit row at 0.
		if(!App.Loja_ID.equalsIgnoreCase(""))            
		{
			// Passes 0 as the text ID because addItens never reads it.
			addItens(R.string.title_button_list_campaign,0,R.drawable.loja);	
			addItens(R.string.empresa,0,R.drawable.loja);	
		}
		
		addItens(R.string.title_button_edit_trade,0,R.drawable.loja);
			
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
                    	// Position 0 is the edit row when there is no store and the campaign row
                    	// otherwise, so the same check picks the activity.
                    	if (App.Loja_ID.equalsIgnoreCase(""))
                        {
                    		intent = new Intent(menuActivity, StoreEditActivity.class);
             				startActivity(intent);
                        }
                        else
                        {
                    		//minhas campanhas
                        	intent = new Intent(menuActivity, CampaignActivity.class);
             				startActivity(intent);
                        }
                        break;
                    case 1:
                    	// A store exists whenever this row does, so it opens what the drawer's
                    	// company item opens then.
                    	intent = new Intent(menuActivity, CampaignActivity.class);
                    	startActivity(intent);
                    	break;
                    // Reached only with three rows, when App.Loja_ID is non-empty; with one row
                    // there is no position 2.
                    case 2:
                    	intent = new Intent(menuActivity, StoreEditActivity.class);
                    	startActivity(intent);
                    	break;
                }
		    }
		});	
		
		return v;
	}
	
	// O texto nao e usado nestes botoes
	private void addItens(int Titulo, int Texto, int ImageID) {
		
		// Leaves Texto unset, so the shared adapter passes null to setText for the second text
		// view of these rows.
		BotoesListItens botoesListItens = new BotoesListItens();
		// Resolves the title ID now, so this needs the fragment attached to its resources.
		botoesListItens.setTitulo(getResources().getString(Titulo));
		botoesListItens.setImageID(ImageID);
		
		botoesList.add(botoesListItens);
	}
}
