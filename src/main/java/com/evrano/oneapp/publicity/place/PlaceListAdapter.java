/*
 * Adapter over the caller's place list. Each row is inflated once and later reused, and both of
 * its texts are set again every time it is shown.
 */
package com.evrano.oneapp.publicity.place;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the places of a campaign, on the framework's two-line row: the place's name above,
 * its row number below. It keeps the caller's list itself, not a copy.
 */
public class PlaceListAdapter extends BaseAdapter {
    Context context;
    /**
     * Changes to this list appear only after notifyDataSetChanged is called on the adapter.
     */
    ArrayList<PlaceListItens> List;

    public PlaceListAdapter(Context c, ArrayList<PlaceListItens> placeList) {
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
        // Ids are positions, so they shift when rows are inserted or removed.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        PlaceListItens placeListItens = List.get(position);

        // Inflate only when the ListView has no recycled row; a reused row keeps its views and
        // gets new texts.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
        }

        setValor(android.R.id.text1, placeListItens.getName(), convertView);
        // When Item is unset, setText(null) leaves the second line empty.
        setValor(android.R.id.text2, placeListItens.getItem(), convertView);

        return convertView;
    }

    /**
     * Looks the view up again on every call; no holder is cached.
     */
    private void setValor(int id, String valor, View view){
        ((TextView)view.findViewById(id)).setText(valor);
    }
}
