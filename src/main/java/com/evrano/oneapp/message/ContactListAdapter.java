/*
 * Feeds a ListView with one row per ContactListItems entry. getView reuses recycled rows and fills
 * the name, user id, an unread-count badge, the last conversation time and a rounded profile photo
 * from App.PathPerfil, falling back to a default icon. formataData turns the stored
 * "year-month-day hour:minute" timestamp into a short label. Item ids are simply list positions.
 */
package com.evrano.oneapp.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The list is kept by reference, not copied, so changes to it show up once the adapter is told its
 * data changed.
 */
public class ContactListAdapter extends BaseAdapter {
	Context context;
	ArrayList<ContactListItems> contactList;

	public ContactListAdapter(Context context, ArrayList<ContactListItems> contactList) {
		this.context 	  = context;
		this.contactList = contactList;
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	 
	Utils utils;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactListItems rowItem = (ContactListItems) getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.contact_list_row,	null);
		}
		TextView txtName = (TextView) convertView.findViewById(R.id.tv_name);
		TextView txtPhone = (TextView) convertView.findViewById(R.id.tv_phone);
		TextView notRead = (TextView) convertView.findViewById(R.id.tv_notread);
		TextView lastTalk = (TextView) convertView.findViewById(R.id.tv_time);
		ImageView imageView =(ImageView) convertView.findViewById(R.id.tv_image);
		
		// The badge must be cleared in the else branch because a recycled row may still show the
		// previous contact's count.
		if ( rowItem.getNotRead() > 0 ) {
			notRead.setBackgroundResource(R.color.backDestaque);
			notRead.setText(String.valueOf(rowItem.getNotRead()));
		} else  {
			notRead.setBackgroundColor( Color.TRANSPARENT );
			notRead.setText("");
		}
		txtName.setText(rowItem.getName());
		txtPhone.setText(rowItem.getUserId());
		lastTalk.setText(formataData(rowItem.getLastTalk()));
		
		// Resetting to the default icon first matters for recycled rows; otherwise a contact with
		// no photo file would show the previous row's photo. getImagem must not be null here.
		imageView.setImageResource(R.drawable.icauser);
		String imagem = rowItem.getImagem();
		if (!imagem.equals("" )) {
			File icones = new File (App.PathPerfil+imagem );
			if (icones.exists()) {
				Bitmap myBitmap = BitmapFactory.decodeFile(icones.getAbsolutePath());
				imageView.setImageBitmap(Utils.imageRound(myBitmap));
			}
		}
		
		return convertView;
	}

	
	
	/**
	 * Expects "year-month-day hour:minute[:second]". It returns "hour:minute" for today, "ONTEM"
	 * for yesterday, and day/month/year otherwise; any input of five characters or fewer yields
	 * "".
	 */
	String formataData(String data) {
		if (data.length()>5) {
			Log.e("contatos", "d1 "+data);
			String data1[] = data.split(" ");
			String datas[] = data1[0].split("-");
			int ano = Integer.parseInt(datas[0]);
			int mes = Integer.parseInt(datas[1]);
			int dia = Integer.parseInt(datas[2]);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(System.currentTimeMillis());
			int anoA = calendar.get(Calendar.YEAR);
			int mesA = calendar.get(Calendar.MONTH) + 1;
			int diaA = calendar.get(Calendar.DAY_OF_MONTH);
			
			if (anoA == ano && mesA == mes && diaA ==dia) {
				Log.e("contatos", "d2 "+ano);
				datas = data1[1].split(":");
				// Only hours and minutes are kept, so "14:05:33" becomes "14:05".
				data = datas[0]+":"+datas[1];
				
			} else {
				// Calendar handles the rollover, so on the first day of a month or year
				// "yesterday" falls correctly in the previous month or year.
				calendar.add(Calendar.DAY_OF_YEAR, -1);
				anoA = calendar.get(Calendar.YEAR);
				mesA = calendar.get(Calendar.MONTH) + 1;
				diaA = calendar.get(Calendar.DAY_OF_MONTH);
				if (anoA == ano && mesA == mes && diaA ==dia) {
					data = "ONTEM";
				} else {
					data = "";
					// Day and month are zero-padded to two digits: dia 7 and mes 3 give "07/03/"
					// followed by the year.
					if (dia<10) data+="0";
					data+=dia+"/";
					if (mes<10) data+="0";
					data+=mes+"/";
					data+=ano;
				}
				
			}
			Log.e("contatos", "d3 "+data);
		} else {
			data = "";
		}
		
		return data;
	}

}
