package com.evrano.oneapp.publicity.search;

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

/**
 * Adapter for category rows. It reads each icon from the local cache on every bind.
 */
public class CategoriaListAdapter extends BaseAdapter
{
	Context context;//É o Contexto da Aplicação.
    ArrayList<CategoriaListItens> List;
	
	//implementando Construtor
	public CategoriaListAdapter(Context context, ArrayList<CategoriaListItens> List)
	{
		this.context = context;
		this.List = List;
	}

	//mandatory implementation of 4 methods below
	
	@Override
	public int getCount()
	{
		return List.size();
	}

	@Override
	public Object getItem(int position)
	{	
		return List.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position serves as the id, so ids are not stable across list refreshes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		//Pegando objeto que será setado na lista
		CategoriaListItens ListItens = List.get(position);		 
		 
	    if(convertView == null)
	    {
	      LayoutInflater inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      // A row is inflated only when no recycled view is offered.
	      convertView = inflater.inflate(R.layout.categoria_list_row, null);//Linha matriz pra cada item da lista
	    }// fim do IF

		//Criando componentes, associando aos componentes dentro do adptador
		//converView encurta caminho para arbol do layout adaptador.
		String link = ListItens.getLink();
		String icon = ListItens.getIcon();

		TextView name = (TextView) convertView.findViewById(R.id.name);
		ImageView image = (ImageView) convertView.findViewById(R.id.icon);

		name.setText(ListItens.getName());//Apenas atribuido o texto ao TextView

		// Show icon
		File file = new File(App.PathIcon + icon);

		// decodeFile returns null when the icon has not been downloaded yet. Setting null also
		// clears the icon left on a recycled row.
		Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		image.setImageBitmap(bmp);

		 
		return convertView;
	  }// FIM do getView

}//Fim daClasse
