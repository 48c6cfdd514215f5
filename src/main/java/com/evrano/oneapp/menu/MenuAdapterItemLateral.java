/*
 * Backs the side drawer list: addItem appends name and icon pairs, and getView inflates the given
 * row layout, caching its text and image views in a ViewHolder kept as the row's tag. MenuActivity
 * reads names back through getNomeItem for the action bar title.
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

public class MenuAdapterItemLateral extends BaseAdapter{

	private Context context;
	private int viewItemID;	
	ArrayList<ItemNavigator> itemList = new ArrayList<ItemNavigator>();
	private ArrayList<ItemNavigator> lista;
	
	public MenuAdapterItemLateral(Context context, int viewItem){
		this.context = context;
		viewItemID = viewItem;
	}
	
	public void addItem(String nome, int idImagem){
		itemList.add(new ItemNavigator(nome,idImagem));
		// lista only becomes non-null here, pointing at the same list as itemList, so getCount and
		// getView need at least one addItem call first.
		lista = itemList;
	}
	
	@Override
	public int getCount() {
		
		return lista.size();
	}
    
	@Override
	public Object getItem(int position) {
	
		return lista.get(position);
	}
	
	/**
	 * Indexes items without the drawer header, so a caller holding a ListView position with a
	 * header must subtract one, as MenuActivity does.
	 */
	public String getNomeItem(int position){
		return lista.get(position).getNome();
	}
	 
	@Override
	public long getItemId(int position) {
		
		return position;
	}
	
	@Override
	public View getView(int posicao, View view, ViewGroup parent){
		ItemNavigator Item = lista.get(posicao);
		ViewHolder holder;
		
		if (view == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(viewItemID, null);
			// The holder is created once per inflated row and read back from the tag when the row
			// is recycled, skipping the lookups.
			holder = new ViewHolder(view);
			view.setTag(holder);
			
		} else
			holder = (ViewHolder) view.getTag();
		
		holder.textNome.setText(Item.getNome());
		holder.img.setImageResource(Item.getIdImagem());
		
		return view;
	}
	
	class ViewHolder{
		TextView textNome;
		ImageView img;
		
		ViewHolder(View v){
			this.textNome =  (TextView) v.findViewById(R.id.Titulo);
			this.img = (ImageView) v.findViewById(R.id.Icon); 
		}
	}
	
	class ItemNavigator{
		public String nome;
		private final int idImagem;
		
		public ItemNavigator(String nome, int idImagem){
			this.nome = nome;
			this.idImagem = idImagem;
		}

		public int getIdImagem() {
			
			return idImagem;
		}

		public String getNome() {
			
			return nome;
		}
	}
}
