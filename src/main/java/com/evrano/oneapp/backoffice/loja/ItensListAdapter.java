/*
 * Feeds a ListView from the ArrayList of ItensListItens it is given, showing each item's name, its
 * valor text and an icon file read from under App.PathStore. The list is kept by reference, so
 * items the owner adds show up after notifyDataSetChanged.
 */
package com.evrano.oneapp.backoffice.loja;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;

import java.io.File;
import java.util.ArrayList;

public class ItensListAdapter extends BaseAdapter {

    Context context;
    ArrayList<ItensListItens> List;

    public ItensListAdapter(Context context, ArrayList<ItensListItens> list) {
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
        // Position doubles as the id, so ids do not stay the same when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItensListItens ListItens = List.get(position);
        // A recycled row keeps its old content, but all three views are overwritten below, so
        // nothing from the previous item survives.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.store_itens_list_row, null);
        }

        final String icon = ListItens.getIcon();

        TextView name =(TextView) convertView.findViewById(R.id.name);
        TextView valor = (TextView) convertView.findViewById(R.id.valor);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

        name.setText(ListItens.getName());
        valor.setText(ListItens.getValor());

        File file = new File(App.PathStore + icon);
        // decodeFile returns null when the icon file is missing or unreadable, and a null bitmap
        // clears the image instead of leaving a recycled row's old icon.
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        iconView.setImageBitmap(bmp);

        return convertView;
    }
}
