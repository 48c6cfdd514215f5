/*
 * Renders the flat campaign purchase list, using one row layout for both zone and language items.
 * getView picks the zone panel or the language panel from getLang and fills it from the item.
 * CampaignBuyActivity changes the items' saldo in place and calls notifyDataSetChanged to refresh
 * the rows.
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

public class CampaignBuyListAdapter extends BaseAdapter {

	Context context;
	Utils utils = new Utils();
	/**
	 * This is the same list object the constructor received, so changes the activity makes to
	 * items show on the next redraw.
	 */
	ArrayList<CampaignBuyListItens> List;

	public CampaignBuyListAdapter(
		Context context, ArrayList<CampaignBuyListItens> list) {
		super();
		this.context = context;
		List = list;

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
	public View getView(int position, View convertView, ViewGroup arg2) {
		CampaignBuyListItens campaignBuyListItens = List.get(position);

		// A recycled row may come from the other kind of item, so each branch sets both panels'
		// visibility and the check background again.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.activity_buy_camp_row, null);
		}
		
		if(!campaignBuyListItens.getLang()) {
			// For zone rows saldo is the subtotal from calcula; any positive value marks the zone
			// checked and highlighted.
			if(campaignBuyListItens.getSaldo() > 0) {
				convertView.findViewById(R.id.camp_buy_check).setBackgroundResource(R.drawable.check_checked);
				convertView.findViewById(R.id.camp_buy_zonas).setBackgroundResource(R.color.backDestaque);
			} else {
				convertView.findViewById(R.id.camp_buy_check).setBackgroundResource(R.drawable.check);
				convertView.findViewById(R.id.camp_buy_zonas).setBackgroundResource(R.color.backNormal);
			}
				
			convertView.findViewById(R.id.camp_buy_zonas).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.camp_buy_valores).setVisibility(View.GONE);
			
			((TextView)convertView.findViewById(R.id.camp_buy_zone)).
			setText(campaignBuyListItens.getName());
			
			((TextView)convertView.findViewById(R.id.camp_buy_saldo)).
			setText(String.valueOf(campaignBuyListItens.getSaldo())); 
			
		} else {
			// For language rows saldo is the 0/1 selection flag.
			if(campaignBuyListItens.getSaldo() > 0) {
				convertView.findViewById(R.id.camp_buy_check).setBackgroundResource(R.drawable.check_checked);
			} else {
				convertView.findViewById(R.id.camp_buy_check).setBackgroundResource(R.drawable.check);
			}
			
			convertView.findViewById(R.id.camp_buy_zonas).setVisibility(View.GONE);
			convertView.findViewById(R.id.camp_buy_valores).setVisibility(View.VISIBLE);

			((TextView)convertView.findViewById(R.id.camp_buy_lang)).
			setText(campaignBuyListItens.getName());
			
		}

		return convertView;
	}
}
