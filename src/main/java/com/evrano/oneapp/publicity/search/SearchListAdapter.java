package com.evrano.oneapp.publicity.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evrano.oneapp.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Adapter for store rows, backed by SearchActivity's list.
 */
public class SearchListAdapter extends BaseAdapter
{
	Context context;//É o Contexto da Aplicação.
    ArrayList<SearchListItens> List;
	
	//implementando Construtor
	public SearchListAdapter(Context context, ArrayList<SearchListItens> List)
	{
		this.context = context;
		this.List = List;
	}

	//mandatory implementation of 4 methods below
	
	@Override
	public int getCount()
	{
		return List.size();//Retorna o tamanho
	}

	@Override
	public Object getItem(int position) 
	{	
		return List.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		//Pegando objeto que será setado na lista
		SearchListItens ListItens = List.get(position);		 
		 
	    if(convertView == null)
	    {
	      LayoutInflater inflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	      convertView = inflater.inflate(R.layout.search_list_row, null);//Linha matriz pra cada item da lista
	    }
	    
		//Criando componentes, associando aos componentes dentro do adptador
		//converView encurta caminho para arbol do layout adaptador.
		TextView name = (TextView) convertView.findViewById(R.id.name);
		TextView descricao = (TextView) convertView.findViewById(R.id.descricao);

		name.setText(ListItens.getName());//Apenas atribuido o texto ao TextView
		descricao.setText(ListItens.getDescricao());//Apenas atribuido o texto ao TextView
		 
		return convertView;
	}// FIM do getView
	
	//--------------------------------------------------------------------------------
	
	/**
	 * Formats a "yyyy-MM-dd HH:mm" date for display: the time for today,
	 * "ONTEM" for yesterday, dd/MM/yyyy otherwise
	 */
	String formataData(String data)
	{
		// Input must look like "yyyy-MM-dd HH:mm". Today gives "HH:mm", yesterday gives "ONTEM",
		// and any other date gives dd/MM/yyyy; for example, day 7 of month 3 gives "07/03/"
		// followed by the year.
		String formatedData = "";
		// Strings of five characters or fewer, including an empty string, return "". Longer
		// strings must contain both the date part and the time part.
		if(data.length() > 5)
		{	
			Log.e("contatos", "d1 " + data);

			String[] data1 = data.split(" ");
			String[] data2 = data1[0].split("-");
			int dia, mes, ano;

			ano = Integer.parseInt(data2[0]);
			mes = Integer.parseInt(data2[1]);
			dia = Integer.parseInt(data2[2]);

			Calendar data4 = Calendar.getInstance();
			data4.setTimeInMillis(System.currentTimeMillis());

			// Calendar.MONTH counts from 0, hence the +1 to match the text's 1-based month.
			if(data4.get(Calendar.YEAR) == ano && data4.get(Calendar.MONTH) + 1 == mes && data4.get(Calendar.DAY_OF_MONTH) == dia)
			{
				Log.e("contatos", "d2 " + ano);

				// Only hours and minutes are kept, so any seconds are dropped.
				String[] hora = data1[1].split(":");
				formatedData = hora[0] + ":" + hora[1];
			}
			else
			{
				// add() carries across month and year boundaries. For example, the 1st of a month
				// becomes the last day of the previous month.
				data4.add(Calendar.DAY_OF_YEAR, -1);

				if(data4.get(Calendar.YEAR) == ano && data4.get(Calendar.MONTH) + 1 == mes && data4.get(Calendar.DAY_OF_MONTH) == dia)
				{
					formatedData = "ONTEM";	
				}
				else
				{
					// Day and month are zero-padded to two digits. The year is not padded.
					if(dia < 10)
						formatedData += "0";
					formatedData += dia + "/";
					
					if(mes < 10)
						formatedData += "0";
					formatedData += mes + "/";
					
					formatedData += ano;
				}
			}

			Log.e("contatos", "d3 " + formatedData);
		}
		
		return formatedData;
	}//Fim do FormataData

}//Fim daClasse
