/*
 * Adapts a list of CampaignExtratoListItens to rows built from campaign_extrato_list_row, one row
 * per list element, with the list position used as the item id. Each row shows the four strings
 * from getDescricao, getValor, getSaldo and getData. The valor and saldo texts are coloured red
 * when their parsed number is negative and blue otherwise.
 */
package com.evrano.oneapp.publicity.campaign;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrano.oneapp.R;

import java.util.ArrayList;

public class CampaignExtratoListAdapter extends BaseAdapter {
    Context context;

    ArrayList<CampaignExtratoListItens> extratoList;

    public CampaignExtratoListAdapter(Context c,
            ArrayList<CampaignExtratoListItens> lista) {
        context = c;
        extratoList = lista;
    }

    @Override
    public int getCount() {
        return extratoList.size();
    }

    @Override
    public Object getItem(int position) {
        return extratoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CampaignExtratoListItens extratoListItens = extratoList.get(position);

        // Rows are reused, and a recycled convertView keeps its old text and colours, so both
        // colours and all four fields are set again on every call.
        if (convertView == null) {
            // Create a new view into the list.
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.campaign_extrato_list_row,
                    null);
        }

        // Commas are stripped before parsing, so "-1,250.00" becomes -1250.0 and is shown in red.
        // A null or non-numeric getValor throws here, and the row is not built.
        Double valorFinal = Double.valueOf(extratoListItens.getValor().replace(
                ",", ""));

        if (valorFinal < 0) {
            ((TextView) convertView.findViewById(R.id.valor)).setTextColor(
                    Color.RED);
        } else {
            ((TextView) convertView.findViewById(R.id.valor)).setTextColor(
                    Color.BLUE);
        }

        // Parsed the same way as valor: "2,000.50" becomes 2000.5 and is shown in blue, and zero
        // also counts as blue.
        Double ssaldo = Double.valueOf(extratoListItens.getSaldo().replace(",", ""));

        if (ssaldo < 0) {
            ((TextView) convertView.findViewById(R.id.saldo)).setTextColor(
                    Color.RED);
        } else {
            ((TextView) convertView.findViewById(R.id.saldo)).setTextColor(
                    Color.BLUE);
        }

        TextView descricao = (TextView) convertView
                .findViewById(R.id.descricao);
        TextView valor = (TextView) convertView.findViewById(R.id.valor);
        TextView saldo = (TextView) convertView.findViewById(R.id.saldo);
        TextView data = (TextView) convertView.findViewById(R.id.data);

        descricao.setText(extratoListItens.getDescricao());

        valor.setText(extratoListItens.getValor());

        saldo.setText(extratoListItens.getSaldo());

        data.setText(extratoListItens.getData());

        return convertView;
    }
}
