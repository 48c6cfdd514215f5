/*
 * Renders ExtratoListItens into extrato_list_row with description, value, balance and date
 * columns. The value and balance texts are parsed only to pick their colour: red when negative,
 * blue otherwise. It keeps the list it is given by reference.
 */
package com.evrano.oneapp.backoffice.extrato;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrano.oneapp.R;

import java.util.ArrayList;

public class ExtratoListAdapter extends BaseAdapter {

    Context context;
    ArrayList<ExtratoListItens> extratoList;

    public ExtratoListAdapter(Context context, ArrayList<ExtratoListItens> extratoList) {
        this.context = context;
        this.extratoList = extratoList;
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
        ExtratoListItens extratoListItens = extratoList.get(position);

        if(convertView == null) {
            LayoutInflater simuladoInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = simuladoInflater.inflate(R.layout.extrato_list_row, null);
        }
        // Commas are stripped before parsing. For example "1,234.50" becomes 1234.5 and is shown
        // in blue, while "-1,500.00" becomes -1500.0 and is shown in red. Text that still is not a
        // number makes Double.valueOf throw NumberFormatException.
        Double valor = Double.valueOf(extratoListItens.getRede_ContaCorrente_Valor().replace(",",""));
        // Zero counts as non-negative and is blue. Both branches set a colour because a recycled
        // row keeps the colour of its previous item.
        if (valor < 0) {
            ((TextView) convertView.findViewById(R.id.rede_contacorrente_valor)).setTextColor(Color.RED);
        } else {
            ((TextView) convertView.findViewById(R.id.rede_contacorrente_valor)).setTextColor(Color.BLUE);
        }
        // The same parse and colour rule is applied to the balance.
        valor = Double.valueOf(extratoListItens.getRede_ContaCorrente_Saldo().replace(",",""));
        if (valor < 0) {
            ((TextView) convertView.findViewById(R.id.rede_contacorrente_saldo)).setTextColor(Color.RED);
        } else {
            ((TextView) convertView.findViewById(R.id.rede_contacorrente_saldo)).setTextColor(Color.BLUE);
        }

        TextView col1 = (TextView) convertView.findViewById(R.id.rede_contacorrente_descricao);
        TextView col2 = (TextView) convertView.findViewById(R.id.rede_contacorrente_valor);
        TextView col3 = (TextView) convertView.findViewById(R.id.rede_contacorrente_saldo);
        TextView col4 = (TextView) convertView.findViewById(R.id.rede_contacorrente_data);

        // The displayed text is the original string with its commas intact, not the parsed number.
        col1.setText(extratoListItens.getRede_ContaCorrente_Descricao());
        col2.setText(extratoListItens.getRede_ContaCorrente_Valor());
        col3.setText(extratoListItens.getRede_ContaCorrente_Saldo());
        col4.setText(extratoListItens.getRede_ContaCorrente_Data());
        return convertView;
    }
}
