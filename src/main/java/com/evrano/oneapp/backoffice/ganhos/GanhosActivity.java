/*
 * Shows a rotating banner of ad images from the backoffice server. When the server asks for
 * viewing to be validated, the confirm button is revealed only after a full cycle of images.
 * onCreate sends a "VV" request through getDados and rwStoreServer. The reply sets the button
 * text, the image period and the validation flag, downloads missing images through
 * DownloadImageTask and starts the rotation. The rotation runs on hTime: keep() ticks every 500 ms
 * and advances imgSel and the progress bar, and liberaClick() wraps back to the first image.
 */
package com.evrano.oneapp.backoffice.ganhos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GanhosActivity extends Activity {
	private Utils utils;
	/**
	 * Static flag reset to false on every onCreate; nothing in this class sets it true.
	 */
	public static Boolean dadosalterados = false;
	private Handler hTime = new Handler();
	/**
	 * Index into imageList of the image on screen; reset to 0 when the rotation starts or wraps.
	 */
	private int imgSel = 0;
	/**
	 * Ticks per image, overwritten by the reply's "tm"; with 500 ms ticks, 6 means about 3 seconds
	 * per image.
	 */
	private int tempoEntreImagens = 6;
	/**
	 * Ticks counted since the current image was shown; compared with tempoEntreImagens in keep().
	 */
	private int tmpSecound = 0;
	/**
	 * Rows from the reply's "dd"; in each row, index 0 is the local file name and index 1 the
	 * download link.
	 */
	private JSONArray imageList = null;
	private ImageView imgBanner = null;
	/**
	 * True when the reply's "v" is "s"; gates the progress bar and the reveal of the confirm
	 * button in liberaClick.
	 */
	private boolean validaMidia = false;
	private Button confirmButton;
	ProgressBar progressBar;
	final String TAG = "anun";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ganhos);
		GanhosActivity.dadosalterados = false;

		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

		imgBanner = (ImageView) findViewById(R.id.anuncioBanner);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		// confirmButton
		confirmButton = (Button) findViewById(R.id.confirm);
		// Sends the "VS" action as soon as the finger goes down; returning false does not consume
		// the event.
		confirmButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) { // Clique
					getDados("VS");
					return false;
				} else
					return false;

			}
		});

		this.utils = new Utils(this, R.string.ganhos);
		utils.bloqTela(true);

		getDados("VV");
	}

	/**
	 * Builds the request from the locale, device number, contract, the fixed "x" of "VANC" and the
	 * action code ("VV" on start, "VS" on confirm). A JSONException is only printed, and the
	 * request is still sent with the keys already put.
	 */
	private void getDados(String acao) {
		JSONObject js = new JSONObject();

		try {
			js.put("i", Locale.getDefault().toString());
			js.put("u", App.deviceNumber);
			js.put("p", App.Contrato_ID); // <<< Contrato
			js.put("x", "VANC");

			/* Tipo de conexao */
			js.put("a", acao);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		rwStoreServer(js.toString(), "");
	}

	/**
	 * Sends the request string to App.urlBackoffice through ConnServer, with the wait indicator on
	 * until onSuccess turns it off. Replies to both actions go through this same handler, and
	 * either one may restart the rotation.
	 */
	private void rwStoreServer(String url, String arq) {

		ConnServer wServer = new ConnServer(App.urlBackoffice, url, arq,
				GanhosActivity.this);
		this.utils.wait(true);
		wServer.onWServerEvent(new OnWServerListener() {
			@SuppressWarnings("static-access")
			@Override
			public void onSuccess(JSONObject obj) {

				utils.wait(false);
				try {

					// "m", "v", "tm" and "bt" are read with get calls, so a reply missing one of
					// them throws JSONException and every step after it is skipped.
					String m = obj.getString("m"); // >> Exibir imagem ?
					String v = obj.getString("v"); // >> Validar visualização
					tempoEntreImagens = obj.getInt("tm"); // >> Tempo entre
															// imagens

					((Button) findViewById(R.id.confirm))
							.setText(obj.getString("bt"));
					Log.d("http", "IMG: " + v);

					// Runs before iniciaAnuncios so that the progress bar range is set only when
					// validation is on.
					setValidaMidia((v.equalsIgnoreCase("s")) ? true : false);

					if (m.equalsIgnoreCase("s")) {
						imageList = null;

						// Replaces the previous list; the running timer reads imageList on each
						// tick, so it sees the new rows at once.
						imageList = obj.getJSONArray("dd");
						/* Lista vazia lanca excecao e nao inicia os anuncios */
						imageList.getJSONArray(0);

						for (int j = 0; j < imageList.length(); j++) {
							/* Varrer todo o array */
							JSONArray l = imageList.getJSONArray(j);
							File f = new File(
									App.PathPublicity + l.getString(0));
							Log.e("visual", "url: " + App.PathPublicity
									+ l.getString(0));

							/* Download de todas as imagens no servidor */
							if (!f.exists()) {
								Log.e("visual", "Down: " + l.getString(1));
								/* Índice 0 --> File, 1 --> Link */
								loadImages(l.getString(0), l.getString(1));

								Uri uri = Uri.fromFile(f);
								imgBanner.setImageURI(uri);

							}
						}

						// Iniciar o timer das imagens publicitarias...
						iniciaAnuncios();

					}

					// An empty "a" leaves the notice box as it is; any other text is shown in the
					// box.
					if (!obj.getString("a").equalsIgnoreCase("")) {
						TextView mgsg = (TextView) findViewById(R.id.msgMidia);
						mgsg.setText(obj.getString("a"));
						findViewById(R.id.boxAviso).setVisibility(View.VISIBLE);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void loadImages(String nameFile, String link) {
		DownloadImageTask task = new DownloadImageTask();
		task.execute(link, nameFile);
	}

	/**
	 * Resolves base + nome to a canonical path and accepts it only if it lies under the canonical
	 * base folder. A name such as "../x.png" is refused, "a.png" passes, and an IOException gives
	 * false.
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
	 * Draws row pos from its local file. A file not yet downloaded leaves the previous image on
	 * screen. A pos past the end makes getJSONArray throw, and the exception is only printed.
	 */
	private void mostraImagem(int pos) {
		try {

			if (imageList.length() == 0)
				return;

			JSONArray lin = imageList.getJSONArray(pos);

			File f = new File(App.PathPublicity + lin.getString(0));
			if (f != null && f.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
				imgBanner.setImageBitmap(bmp);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * True shows the progress bar. False hides both the bar and the confirm button, and
	 * liberaClick reveals the button only when validation is on.
	 */
	private void setValidaMidia(boolean status) {
		validaMidia = status;

		if (status) {
			/* Apenas exibir se leitura estiver ligado */
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.confirm).setVisibility(View.GONE);
			findViewById(R.id.progressBar).setVisibility(View.GONE);
		}
	}

	/**
	 * Restarts at the first image. With validation on, the progress bar max is one step per tick
	 * over a whole cycle: tm 6 with 3 images gives 18.
	 */
	private void iniciaAnuncios() {
		/* Pegar a primeira imagem do array e iniciar com ela */
		imgSel = 0;
		if (imageList.length() != 0) {
			tmpSecound = 0;
			mostraImagem(imgSel);

			final int mx = imageList.length();
			findViewById(R.id.boxAviso).setVisibility(View.VISIBLE);

			/* Validação de Midia */
			if (validaMidia) {
				progressBar.setProgress(0);
				progressBar.setMax(tempoEntreImagens * mx);
			}


			/* Aplicar timer */
			if (imgSel < mx) {
				// A later reply restarts the rotation, so the running chain is stopped first
				hTime.removeCallbacksAndMessages(null);
				keep();
			}

		}

	}

	/* Agenda um passo do timer a cada 500 ms; cada passo agenda o seguinte */
	private Runnable keep() {
		// Each run counts one tick and moves to the next image after tempoEntreImagens ticks. Past
		// the last row, liberaClick resets imgSel to 0, so mostraImagem shows the first image
		// again. With tm 6 and 3 images, the 18th tick wraps, and that tick does not add to the
		// progress bar.
		hTime.postDelayed(new Runnable() {
			@Override
			public void run() {

				tmpSecound++;
				boolean inicio = false;
				
				if (tmpSecound >= tempoEntreImagens) {
					tmpSecound = 0;
					imgSel++; // >> Pegar proxima posicao
					if ((imgSel >= imageList.length())) {
						inicio = true;
						liberaClick();
					}

					mostraImagem(imgSel);
				}

				if (validaMidia && !inicio) {
					progressBar.setProgress(progressBar.getProgress()+1);
				}



				hTime.postDelayed(keep(), 500);
			}
		}, 500);

		return null;
	}

	/**
	 * Ends a cycle by rewinding to the first image. With validation on, it also zeroes the
	 * progress bar. On the first cycle only, while the button is still GONE, it shows the confirm
	 * button and hides the notice box and the bar.
	 */
	private void liberaClick() {
		imgSel = 0;
		if (validaMidia) {
			progressBar.setProgress(0);


			Button bot = ((Button) findViewById(R.id.confirm));

			if (bot.getVisibility() == View.GONE) {
				bot.setVisibility(View.VISIBLE);
				findViewById(R.id.boxAviso).setVisibility(View.GONE);
				findViewById(R.id.progressBar).setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Removes every pending tick so that the chain stops with the activity.
		hTime.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ativity_secundaria, menu);
		return true;
	}

	/**
	 * Fetches one image off the main thread and saves it under App.PathPublicity; execute takes
	 * the link first and the file name second.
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
				Log.e("anun", "Carregando:" + params[0]);
				URL url = new URL(params[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				InputStream input = new BufferedInputStream(url.openStream(),
						8192);
				imagem = BitmapFactory.decodeStream(input);
				input.close();
			} catch (Exception e) {
				// Any failure, such as a bad URL or a network error, is logged and returns null,
				// which onPostExecute skips.
				Log.e("Error: ", e.getMessage());
			}
			return imagem;
		}

		protected void onPostExecute(Bitmap result) {
			Log.e("anun", "Carregou:" + result + "--" + nameFile);
			// Writes only when the task was not cancelled, the decode succeeded and the name stays
			// inside the folder. The bitmap is re-encoded as PNG whatever extension the name has.
			if (!isCancelled() && result != null
					&& dentroDaPasta(App.PathPublicity, nameFile)) {

				File file = new File(App.PathPublicity + nameFile);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					result.compress(Bitmap.CompressFormat.PNG, 100, fos);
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
