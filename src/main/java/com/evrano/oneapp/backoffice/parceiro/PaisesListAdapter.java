/*
 * Base list adapter for code/name rows, used for countries directly and for partners through its
 * subclass. Each row is inflated once and then reused by the ListView, and only its text is set
 * again when it is shown.
 */
package com.evrano.oneapp.backoffice.parceiro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holds the caller's list itself, not a copy. Shows the name per row (country, or partner through
 * ParceirosListAdapter) in the framework's one-line row; the code is kept for click handling only.
 */
public class PaisesListAdapter extends BaseAdapter {
	Context context;
	/**
	 * Wildcard type, so a list of subclass rows such as ParceirosListItens fits without copying;
	 * getItem returns rows of that same list.
	 */
	ArrayList<? extends PaisesListItens> List;

	public PaisesListAdapter(Context context, ArrayList<? extends PaisesListItens> list) {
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
		// Ids are positions, so a row's id changes when rows are inserted or removed before it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PaisesListItens listItens = List.get(position);

		// Inflate only when the ListView has no recycled row to give; a reused row just has its
		// text replaced.
		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Null parent, so the row's layout params come from the ListView when it attaches the
			// row.
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
		}

		TextView name = (TextView) convertView.findViewById(android.R.id.text1);

		name.setText(listItens.getName());

		return convertView;
	}
}
