/*
 * Feeds the store ListView from the ArrayList of StoreListItens it is given, showing each store's
 * name and the icon file named by getIcon under App.PathStore. StoreActivity keeps writing icons
 * to disk after binding and calls notifyDataSetChanged, and getView then rereads each file.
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

public class StoreListAdapter extends BaseAdapter {

    Context context;
    ArrayList<StoreListItens> List;

    public StoreListAdapter(Context context, ArrayList<StoreListItens> list) {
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
        StoreListItens ListItens = List.get(position);
        // Recycled rows are fully overwritten below, so no name or icon carries over from another
        // store.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.store_list_row, null);
        }

        final String icon = ListItens.getIcon();

        TextView name =(TextView) convertView.findViewById(R.id.name);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.icon);

        name.setText(ListItens.getName());

        File file = new File(App.PathStore + icon);
        // The file is decoded on every getView call; a missing or still-downloading icon yields
        // null, which clears the image.
        Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
        iconView.setImageBitmap(bmp);

        return convertView;
    }
}
