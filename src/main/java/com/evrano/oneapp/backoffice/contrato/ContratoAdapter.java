/*
 * Adapts a list of ContratoListItens to a ListView, filling a two-column contrato_list_row with
 * each item's title and text. It keeps a reference to the list it is given, so getCount reflects
 * that list's current size.
 */
package com.evrano.oneapp.backoffice.contrato;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrano.oneapp.R;

import java.util.ArrayList;

public class ContratoAdapter extends BaseAdapter {

    Context context;
    ArrayList<ContratoListItens> contratoList;

    public ContratoAdapter(Context context, ArrayList<ContratoListItens> contratoList) {
        this.context = context;
        this.contratoList = contratoList;
    }

    @Override
    public int getCount() {
        return contratoList.size();
    }

    @Override
    public Object getItem(int position) {
        return contratoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ContratoListItens contratoListItens = contratoList.get(position);

        // A recycled row is reused as is; only a null convertView causes a new row to be inflated.
        if(convertView == null) {
            LayoutInflater contratoInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = contratoInflater.inflate(R.layout.contrato_list_row, null);
        }

        // Both cells are found again on every call, since no view holder is kept.
        TextView col1 = (TextView) convertView.findViewById(R.id.contract_cel_title);
        TextView col2 = (TextView) convertView.findViewById(R.id.contract_cel_value);

        col1.setText(contratoListItens.getTitulo());
        col2.setText(contratoListItens.getTexto());
        return convertView;
    }
}
