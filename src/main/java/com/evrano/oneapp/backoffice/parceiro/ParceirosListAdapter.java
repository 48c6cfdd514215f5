package com.evrano.oneapp.backoffice.parceiro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holds the caller's list itself, not a copy. Shows the partner name per row in the framework's
 * one-line row; the code is kept for click handling only.
 */
public class ParceirosListAdapter extends BaseAdapter {
	Context context;
	ArrayList<ParceirosListItens> List;

	public ParceirosListAdapter(Context context, ArrayList<ParceirosListItens> list) {
		this.context = context;
		this.List = list;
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

		ParceirosListItens listItens = List.get(position);

		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
		}

		TextView name = (TextView) convertView.findViewById(android.R.id.text1);

		name.setText(listItens.getName());

		return convertView;
	}
}
