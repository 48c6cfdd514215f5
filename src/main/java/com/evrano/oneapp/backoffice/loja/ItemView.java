/*
 * Shows one store item. onCreate reads the "Item_ID" extra, and getDados asks the backoffice for
 * that item with action "6". The reply fills the title, description and price and loads the item
 * picture from App.PathStore. The picture is only read from disk, under the file name that
 * ItensActivity uses when it downloads item icons.
 */
package com.evrano.oneapp.backoffice.loja;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.ConnServer;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;

import java.io.File;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemView extends Activity {

	private Utils utils;
	private String Item_ID;
	private ImageView imagem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_item_view);

		Intent iGet = getIntent();
		Item_ID = iGet.getStringExtra("Item_ID");


		/** Adicionar **/
		LinearLayout adicionar = (LinearLayout) findViewById(R.id.adicionar);
		// The add area only logs the click.
		adicionar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("click", "adicionar");
			}
		});

		
		this.utils = new Utils(this, R.string.produto);
		utils.bloqTela(true);
		
		getDados();
	}

	/**
	 * The request carries the locale, device, contract, store, item ID, the "x" of "VEND" and
	 * action "6"; a JSONException is only printed.
	 */
	private void getDados() {
		JSONObject js = new JSONObject();

		try {
			js.put("i", Locale.getDefault().toString());
			js.put("u", App.deviceNumber);
			js.put("p", App.Contrato_ID); // <<< Contrato
			js.put("idl", App.Store_ID); // <<< Loja
			js.put("idi", Item_ID); // <<< Item
			js.put("x", "VEND");

			/* Tipo de conexao */
			js.put("a", "6");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		rwStoreServer(js.toString(), "");
	}

	private void rwStoreServer(String url, String arq) {
		ConnServer wServer = new ConnServer(
				App.urlBackoffice, url, arq,
				ItemView.this);
		this.utils.wait(true);
		wServer.onWServerEvent(new OnWServerListener() {
			@SuppressWarnings("static-access")
			@Override
			public void onSuccess(JSONObject obj) {

				utils.wait(false);

				try {

					/* Dados Gerais */
					JSONObject dd = obj.getJSONObject("dd");
					// Each field is read with getString, so a reply missing "dd" or any of these
					// keys throws and leaves the screen unfilled.
					String ID  = dd.getString("Item_ID"); /** ID **/
					String Titulo  = dd.getString("ItemDescricao"); /** Nome **/
					String Descricao  = dd.getString("Item_COMPLDESC"); /** Descrição **/

					String Valor  = dd.getString("ItemCusto"); /** Valor **/
					String Status  = dd.getString("Item_Disponivel_Venda");

					// Keeps the text after the last slash, so "img/p/12.png" becomes "12.png", the
					// same name ItensActivity saves.
					String Imagem  = dd.getString("Item_Imagem").replaceAll(".*/", "");

					((TextView) findViewById(R.id.titulo)).setText(Titulo);
					((TextView) findViewById(R.id.descricao)).setText(Descricao);
					((TextView) findViewById(R.id.valor)).setText(Valor);


					/** Carregar imagem **/
					File file = new File(
							App.PathStore + Imagem);
					// A missing or unreadable file gives a null bitmap, which leaves the image
					// view empty.
					Bitmap bmp=BitmapFactory.decodeFile(file.getAbsolutePath());
					((ImageView) findViewById(R.id.imagem)).setImageBitmap(bmp);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	
}
