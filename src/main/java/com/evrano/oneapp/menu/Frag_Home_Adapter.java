/*
 * Adapts a list of BotoesListItens to a ListView, inflating home_list_row for each row and filling
 * its title, text and icon from the item at that position. It keeps the caller's list object
 * itself, so positions here are the indexes the fragments' click switches rely on.
 */
package com.evrano.oneapp.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrano.oneapp.R;

import java.util.ArrayList;

public class Frag_Home_Adapter extends BaseAdapter {

		Context context;
		ArrayList<BotoesListItens> botoesList;
	
	   
	    public Frag_Home_Adapter(Context context, ArrayList<BotoesListItens> botoesList) {
	    	this.context = context;
	    	this.botoesList = botoesList;
	    }
	    
	    
	    
	    @Override
	    public int getCount() {
	    	return botoesList.size();
	    }

	    @Override
	    public Object getItem(int position) {
	    	return botoesList.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	    	// The row ID is just the position, so the id a click listener receives equals its
	    	// position.
	    	return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	
	        BotoesListItens botoesListItens = botoesList.get(position);
	        		
	        // recuperando do listview nossos campos
	        if(convertView == null){
	            // Only a fresh row is inflated; a recycled convertView is reused, but its three
	            // child views are looked up again on every call.
	            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = inflater.inflate(R.layout.home_list_row,null);
	        }
	        
	        TextView col1 = (TextView) convertView.findViewById(R.id.home_buton_title);
	        TextView col2 = (TextView) convertView.findViewById(R.id.home_buton_text);
	        ImageView col3 = (ImageView) convertView.findViewById(R.id.home_buton_icon);
	        
	        //despejando valores para dentro da tela

	        col1.setText(botoesListItens.getTitulo());
	        col2.setText(botoesListItens.getTexto());
	        col3.setImageResource(botoesListItens.getImageID());
	        
	        return convertView;
	     }
		
	 
	    
	}
