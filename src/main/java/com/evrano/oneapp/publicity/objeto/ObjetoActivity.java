/*
 * Lists the objects of one place. getDados requests the list (action "0"), and the "dd" rows are
 * turned into ObjetoListItens by column position. Each load builds a new ObjetoListAdapter over
 * the shared objetoList. Images with no local copy are downloaded in the background into
 * App.PathTrade, and the adapter is refreshed after each write. Tapping a row opens CadObjeto.
 * After a save there, the static dadosAlterados flag makes onResume reload the list and pass the
 * change up to CampaignActivity.
 */
package com.evrano.oneapp.publicity.objeto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.campaign.CampaignActivity;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WServer;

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

public class ObjetoActivity extends Activity {
	/**
	 * The same list instance is handed to each adapter; it is cleared and refilled on every load.
	 */
	ArrayList<ObjetoListItens> objetoList = new ArrayList<ObjetoListItens>();
	ListView lvCustomList;

	private ObjetoListAdapter objetoListAdapter;
	/**
	 * Static so CadObjeto can set it after a successful save; it is cleared here and after each
	 * reload.
	 */
	public static boolean dadosAlterados = false;
	private Utils utils;
	String Place_ID;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.objeto_list);
		overridePendingTransition(R.anim.in_right, R.anim.out_left);

		Intent recebida = getIntent();
		Place_ID = recebida.getStringExtra("Place_ID");

		lvCustomList = (ListView) findViewById(R.id.list);

		utils = new Utils(this, R.string.title_objeto);
		utils.bloqTela(true);

		// Clearing it here stops a flag left over from earlier from causing a second load in the
		// first onResume.
		dadosAlterados = false;

		getDados();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (dadosAlterados) {
			CampaignActivity.dadosalterados = true;
			getDados();
			dadosAlterados = false;
		}
	}

	private void rwStoreServer(String urlServer, String arq) {
		WServer wServer = new WServer(urlServer, arq, this);
		utils.wait(true);
		wServer.onWServerEvent(new OnWServerListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				utils.wait(false);
				// A reply without "dd" leaves the current list untouched.
				if (obj.has("dd")) {
					JSONArray dd;
					try {
						dd = obj.getJSONArray("dd");
						objetoList.clear();

						// Row columns: 0 code, 1 type, 2 image name, 3 language, 4 title, 5 text,
						// 6 status, 7 download link. A short row throws, and the list stays partly
						// filled with the old adapter in place.
						for (int i = 0; i < dd.length(); i++) {
							JSONArray lin = dd.getJSONArray(i);
							ObjetoListItens objetoListItens = new ObjetoListItens();
							objetoListItens.setCodigo(lin.getString(0));
							objetoListItens.setType(lin.getInt(1));
							objetoListItens.setImage(lin.getString(2));
							objetoListItens.setLang(lin.getString(3));
							objetoListItens.setTitulo(lin.getString(4));
							objetoListItens.setTexto(lin.getString(5));
							objetoListItens.setStatus(lin.getInt(6));

							// A download starts only for a non-empty name with no local file whose
							// resolved path stays inside App.PathTrade, so a name like "../x" is
							// skipped.
							if (!lin.getString(2).equals("")) {
								String imagem = lin.getString(2);
								String link = lin.getString(7);
								File file = new File(App.PathTrade + imagem);
								if (!file.exists() && isInsideTradeFolder(file)) {
									loadImages(imagem, link);
								}
							}

							objetoList.add(objetoListItens);
						}

						objetoListAdapter = new ObjetoListAdapter(ObjetoActivity.this, objetoList);
						lvCustomList.setAdapter(objetoListAdapter);

						lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View view, int posicao, long id) {
								ObjetoListItens cod = objetoList.get(posicao);
								Intent i = new Intent(ObjetoActivity.this, CadObjeto.class);
								i.putExtra("Obj_ID", cod.getCodigo());
								startActivity(i);
							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * List request as a query string: empty ido and action "0".
	 */
	private void getDados() {
		String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() + "&u=" + App.deviceNumber
				+ "&idp=" + Place_ID + "&ido=&x=OBJT&a=0";
		rwStoreServer(urlServer, "");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_objeto, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemClicado = item.getItemId();
		switch (itemClicado) {
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and links are resolved first. The separator is
	 * appended so a sibling such as "/trade2" does not count as inside "/trade". An IOException
	 * counts as outside.
	 */
	private static boolean isInsideTradeFolder(File file) {
		try {
			String base = new File(App.PathTrade).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * One task per missing image; the link goes in slot 0 and the file name in slot 1.
	 */
	private void loadImages(String nameFile, String url) {
		DownloadImageTask downloadImageTask = new DownloadImageTask();
		downloadImageTask.execute(new String[] { url, nameFile });
	}

	/**
	 * The download and decode run off the UI thread; onPostExecute writes the PNG on the UI thread
	 * and then tells the adapter to rebind rows.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		protected String nameFile = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept in a field because onPostExecute only receives the bitmap.
			nameFile = params[1];

			Bitmap bitmap = null;
			try {
				Log.e("Carregando: ", params[0]);

				URL url = new URL(params[0]);

				URLConnection conection = url.openConnection();
				conection.connect();

				InputStream input = new BufferedInputStream(conection.getInputStream(), 8192);

				bitmap = BitmapFactory.decodeStream(input);

				input.close();

			} catch (Exception e) {
				Log.e("Error: ", e.getMessage());
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			FileOutputStream stream = null;
			Log.e("Carregou: ", bitmap + "--" + nameFile);

			// a failed download leaves no bitmap to save
			if (!isCancelled() && bitmap != null) {
				File file = new File(App.PathTrade + nameFile);
				// The path is checked again right before writing, independent of the check made
				// before the download.
				if (!isInsideTradeFolder(file)) {
					return;
				}
				try {
					stream = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					// Rebinding makes getView read the newly written file for the row.
					objetoListAdapter.notifyDataSetChanged();
				} catch (FileNotFoundException e) {
					Log.i("info", "File not found " + e);
				} catch (IOException e) {
					Log.i("info", "Exception while writing file " + e);
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {
							Log.i("info", "Error while closing stream: " + e);
						}
					}
				}
			}
		}

	}

}
