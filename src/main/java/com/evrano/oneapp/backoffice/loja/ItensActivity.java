/*
 * Lists the items of the current store. onCreate titles the screen with App.Store_Name, and
 * getDados asks the backoffice for the items with action "5". Each entry of the reply's "dd" array
 * becomes an ItensListItens row in List, shown through ItensListAdapter. Tapping a row opens
 * ItemView for that row's item ID. Icons missing from App.PathStore are fetched by
 * DownloadImageTask, which saves each one and asks the adapter to redraw.
 */
package com.evrano.oneapp.backoffice.loja;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.ConnServer;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItensActivity extends Activity {

	private Utils utils;
	ListView lvCustomList;
	public ItensListAdapter ListAdapter;
	/**
	 * Rows in server order; the click handler uses list positions as indexes into it.
	 */
	ArrayList<ItensListItens> List = new ArrayList<ItensListItens>();
	/**
	 * Reused in the reply loop only to test whether each icon is already on disk.
	 */
	public File file;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_itens_list);

		lvCustomList = (ListView) findViewById(R.id.list);

		
		TextView titulo = (TextView) findViewById(R.id.loja_name);
		titulo.setText(App.Store_Name);


		this.utils = new Utils(this, R.string.produtos);
		utils.bloqTela(true);
		
		getDados();
	}

	/**
	 * The request carries the locale, device, contract, store ID, the "x" of "VEND" and action
	 * "5". A JSONException is only printed, and the request still goes out.
	 */
	private void getDados() {
		JSONObject js = new JSONObject();

		try {
			js.put("i", Locale.getDefault().toString());
			js.put("u", App.deviceNumber);
			js.put("p", App.Contrato_ID); // <<< Contrato
			js.put("idl", App.Store_ID); // <<< Loja
			js.put("x", "VEND");
			
			/* Tipo de conexao */
			js.put("a", "5");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		rwStoreServer(js.toString(), "");
	}

	/**
	 * Turns the wait indicator on until the reply arrives, then hands the reply to onSuccess.
	 */
	private void rwStoreServer(String url, String arq) {
		ConnServer wServer = new ConnServer(
				App.urlBackoffice, url, arq,
				ItensActivity.this);
		this.utils.wait(true);
		wServer.onWServerEvent(new OnWServerListener() {
			@SuppressWarnings("static-access")
			@Override
			public void onSuccess(JSONObject obj) {

				utils.wait(false);

				try {

					/* Dados Gerais */
					JSONArray dd = obj.getJSONArray("dd");
					// A row missing one of the keys throws. Rows added before it stay in List, but
					// the adapter and click handler are never set.
					for (int i=0; i<dd.length(); i++){

						JSONObject lin = dd.getJSONObject(i);

						ItensListItens imsList = new ItensListItens();

						/** ID **/
						String Codigo = lin.getString("Item_ID");
						imsList.setCodigo(Codigo);

						/** Nome **/
						String Nome = lin.getString("ItemDescricao");
						imsList.setName(Nome);

						/** Valor **/
						String Valor = lin.getString("ItemCusto");
						imsList.setValor(Valor);

						/** Status **/
						String Status = lin.getString("Item_Disponivel_Venda");
						imsList.setStatus(Status);

						/** Imagem Icone**/
						String icon = lin.getString("Item_Imagem").replaceAll(".*/", "");
						imsList.setIcon(icon);

						/** URL Imagem Icone**/
						String link = lin.getString("Item_Imagem");
						imsList.setLink(link);



						file = new File(App.PathStore + icon);


						/** Baixar imagem **/
						if(!file.exists())
						{
							// Only missing icons are fetched; a file already on disk is reused as
							// it is.
							loadImages(icon+"", link);
						}


						/** Preencher array **/
						List.add(imsList);


					}

					/** Carregar Array na Lista **/
					ListAdapter = new ItensListAdapter(ItensActivity.this, List);
					lvCustomList.setAdapter(ListAdapter);

					/** Abrir item **/
					lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int posicao, long id) {

							// posicao indexes List directly because the adapter was built from it.
							ItensListItens cod = List.get(posicao);
							String Item_ID = cod.getCodigo();

							Intent intent = new Intent(ItensActivity.this, ItemView.class);
							intent.putExtra("Item_ID", Item_ID);
							startActivity(intent);
						}
					});

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});
	}

	private void loadImages(String Filename, String url) {
		DownloadImageTask task = new DownloadImageTask();
		task.execute(url, Filename);
	}

	/**
	 * Same folder check as in GanhosActivity: the canonical path of base + nome must start with
	 * the canonical base folder plus a separator, so "../x.png" fails and "a.png" passes.
	 */
	private static boolean dentroDaPasta(String base, String nome) {
		try {
			File pasta = new File(base + ".").getCanonicalFile();
			File alvo = new File(base + nome).getCanonicalFile();
			return alvo.getPath().startsWith(pasta.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Downloads one icon off the main thread; execute takes the URL first and the file name
	 * second.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		protected String nameFile = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {

			nameFile = params[1];
			Bitmap imagem = null;
			try {
				Log.e("Carregando: ", params[0]);
				URL url = new URL(params[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				imagem = BitmapFactory.decodeStream(input);
				input.close();
			} catch (Exception e) {
				// Any failure is logged and returns null, so nothing is written.
				Log.e("Error: ", e.getMessage());
			}
			return imagem;
		}

		protected void onPostExecute(Bitmap result) {
			Log.e("Carregou: ", result + "--" + nameFile);
			// Saves only if the task was not cancelled, the decode succeeded and the name stays
			// inside App.PathStore. The file is always PNG at quality 100.
			if (!isCancelled() && result != null
					&& dentroDaPasta(App.PathStore, nameFile)) {

				File file = new File(App.PathStore + nameFile);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);

					result.compress(Bitmap.CompressFormat.PNG, 100, fos);
					// Redraws the rows so the new icon file is picked up; before the adapter
					// exists, the file is still written.
					if (ListAdapter != null)
						ListAdapter.notifyDataSetChanged();

				} catch (FileNotFoundException fnf) {
					Log.i("info", "File not found " + fnf);
				} catch (IOException ioe) {
					Log.i("info", "Exception while writing file " + ioe);
				} finally {

					if (fos != null) {
						try {
							fos.close();
						} catch (IOException ioe) {
							Log.i("info", "Error while closing stream: " + ioe);
						}
					}
				}
			}

		}
	}



}
