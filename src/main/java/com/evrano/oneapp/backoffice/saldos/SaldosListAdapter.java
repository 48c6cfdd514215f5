/*
 * Adapter that shows each SaldosListItens as a row with its description and balance text. It keeps
 * the caller's list reference, so the count and items follow that list as it stands when the
 * ListView asks.
 */
package com.evrano.oneapp.backoffice.saldos;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrano.oneapp.R;

import java.util.ArrayList;

public class SaldosListAdapter extends BaseAdapter {
	Context context;
	ArrayList<SaldosListItens> saldosList;

	public SaldosListAdapter(Context context, ArrayList<SaldosListItens> list) {
		this.context = context;
		saldosList = list;
	}
	@Override
	public int getCount() {
		return saldosList.size();
	}

	@Override
	public Object getItem(int position) {
		return saldosList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, since rows have no separate numeric key.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {

		SaldosListItens saldosListItens = saldosList.get(position);

		// Reuses a recycled row view when the ListView supplies one, and inflates saldos_list_row
		// only when it doesn't.
		if(convertView==null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.saldos_list_row, null);
		}

		convertView.findViewById(R.id.fundo);

		if (position % 2 == 0) {
		}

		TextView descricao = (TextView) convertView.findViewById(R.id.descricao);
		TextView saldo = (TextView) convertView.findViewById(R.id.saldo);

		// Both fields are set again on every call, since a reused view still holds the previous
		// row's text.
		descricao.setText(saldosListItens.getDescricao());	
		saldo.setText(saldosListItens.getSaldo());
		
		return convertView;
	}
}
