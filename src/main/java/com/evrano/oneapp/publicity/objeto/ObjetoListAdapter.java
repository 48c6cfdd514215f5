/*
 * Binds the objects of a place to list rows. getView reuses or inflates objeto_list_row, colors
 * two status strips green when the status is positive and red otherwise, and then shows one of two
 * row variants. Type 1 shows image, title, text and language; every other type shows only image
 * and language. Images are read from App.PathTrade by name, so rows update only when the activity
 * calls notifyDataSetChanged after a download.
 */
package com.evrano.oneapp.publicity.objeto;

import android.content.Context;
import android.net.Uri;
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

public class ObjetoListAdapter extends BaseAdapter {

	/**
	 * Held by reference; ObjetoActivity clears and refills this same list.
	 */
	ArrayList<ObjetoListItens> objetoList;
	Context context;

	public ObjetoListAdapter(Context context, ArrayList<ObjetoListItens> objetoItensAll) {
		this.context = context;
		this.objetoList = objetoItensAll;
	}

	@Override
	public int getCount() {
		return objetoList.size();
	}

	@Override
	public Object getItem(int id) {
		return objetoList.get(id);
	}

	@Override
	public long getItemId(int id) {
		// The row position doubles as the id.
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ObjetoListItens objetoListItens = objetoList.get(position);
		// Recycled rows keep their old state, so each branch below sets both flags, colors and
		// texts again.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.objeto_list_row, null);
		}

		// The file may be missing while its download runs; ObjetoActivity rebinds the row once the
		// file is written.
		File file = new File(App.PathTrade + objetoListItens.getImage());
		String st = "INACTIVE";
		// ARGB colors whose 0x90 alpha makes them semi-transparent.
		int green = 0x9040C040;
		int red = 0x90C04040;
		
		// Any positive status counts as active; zero or negative is inactive.
		if (objetoListItens.getStatus() > 0) {
			st = "ACTIVE";
			convertView.findViewById(R.id.obj_list_status1).setBackgroundColor(green);
			convertView.findViewById(R.id.obj_list_status2).setBackgroundColor(green);
		} else {
			convertView.findViewById(R.id.obj_list_status1).setBackgroundColor(red);
			convertView.findViewById(R.id.obj_list_status2).setBackgroundColor(red);
		}
		if (objetoListItens.getType() == 1) {
			ImageView img = (ImageView) convertView.findViewById(R.id.obj_list_image1);
			img.setImageURI(Uri.fromFile(file));
			convertView.findViewById(R.id.obj_list_flag1).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.obj_list_flag2).setVisibility(View.GONE);

			TextView titulo = (TextView) convertView.findViewById(R.id.obj_list_titulo);
			titulo.setText(objetoListItens.getTitulo());
			TextView texto = (TextView) convertView.findViewById(R.id.obj_list_texto);
			texto.setText(objetoListItens.getTexto());
			TextView lang = (TextView) convertView.findViewById(R.id.obj_list_lang1);
			lang.setText(objetoListItens.getLang());
			// The status label goes into the status view of whichever variant is visible.
			setValor(R.id.obj_list_status1, st, convertView);
		} else {
			ImageView img = (ImageView) convertView.findViewById(R.id.obj_list_image2);
			img.setImageURI(Uri.fromFile(file));
			convertView.findViewById(R.id.obj_list_flag1).setVisibility(View.GONE);
			convertView.findViewById(R.id.obj_list_flag2).setVisibility(View.VISIBLE);
			TextView lang = (TextView) convertView.findViewById(R.id.obj_list_lang2);
			lang.setText(objetoListItens.getLang());
			setValor(R.id.obj_list_status2, st, convertView);
		}

		return convertView;

	}

	private void setValor(int id, String valor, View v) {
		TextView txtv = (TextView) v.findViewById(id);
		txtv.setText(valor);
	}

}
