/*
 * Adapts CampaignListItens to campaign_list_row views, where one layout holds two alternative
 * sections and getTipo decides which one is shown. getStatus above zero gives the ok colour and
 * the text ACTIVE, otherwise the off colour and INACTIVE. Both status views are coloured whatever
 * the tipo, but only the visible section gets its texts filled. The setValor helper writes a
 * string into a TextView found by id inside the row.
 */
package com.evrano.oneapp.publicity.campaign;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.utils.Utils;

import java.util.ArrayList;

public class CampaignListAdapter extends BaseAdapter {
    Utils utils = new Utils();
    Context context;
    ArrayList<CampaignListItens> List;
    
    public CampaignListAdapter(Context c, ArrayList<CampaignListItens> placeList) {
        context = c;
        List = placeList;
    }
    @Override
    public int getCount() {
        return List.size();
    }
    @Override
    public Object getItem(int position) {
        return List.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        CampaignListItens campaignListItens = List.get(position);
        
        // Recycled rows keep the other section's visibility, so both sections have their
        // visibility set again on every call below.
        if (convertView == null) {
        	LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.campaign_list_row, null);
        }            	     
        
        // Starts as INACTIVE, so a status of 0 or less keeps INACTIVE and the off colour, while a
        // status of 3 switches to ACTIVE and the ok colour.
        String status = "INACTIVE";
        int ok = 0x9040C040;
        int off = 0x90C04040;
        if (campaignListItens.getStatus() > 0 ){
        	convertView.findViewById(R.id.camp_list_status).setBackgroundColor(ok);
        	convertView.findViewById(R.id.place_status).setBackgroundColor(ok);
           	status = "ACTIVE";
        } else {
        	convertView.findViewById(R.id.camp_list_status).setBackgroundColor(off);
        	convertView.findViewById(R.id.place_status).setBackgroundColor(off);
        }
        
    	// Only a tipo of exactly 1 shows the campaign section with its dates, item, status and
    	// name. Any other value, such as 0 or 2, shows the place section with just its status and
    	// name.
    	if (campaignListItens.getTipo() == 1){    		
    		convertView.findViewById(R.id.camp_list_camp).setVisibility(View.VISIBLE);
    		convertView.findViewById(R.id.camp_list_places).setVisibility(View.GONE);
    		setValor(R.id.camp_list_datei, campaignListItens.getDatai(), convertView);
    		setValor(R.id.camp_list_datef, campaignListItens.getDataf(), convertView);
    		setValor(R.id.label_item, campaignListItens.getItem(), convertView);
    		setValor(R.id.camp_list_status, status, convertView);    		
    		setValor(R.id.camp_list_name, campaignListItens.getName(), convertView);
    	} else {
    		setValor(R.id.place_status, status, convertView);
    		convertView.findViewById(R.id.camp_list_camp).setVisibility(View.GONE);
    		convertView.findViewById(R.id.camp_list_places).setVisibility(View.VISIBLE);
    		setValor(R.id.place_status, status, convertView);    		
    		setValor(R.id.place_list_name, campaignListItens.getName(), convertView);
    	}
        
        return convertView;
    }
    
    /**
     * The id must name a TextView inside the given row; another view type fails the cast and
     * throws.
     */
    private void setValor(int id, String valor, View view){        
        ((TextView)view.findViewById(id)).setText(valor);
    }
}
