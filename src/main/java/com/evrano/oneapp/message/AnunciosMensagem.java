/*
 * Fetches one advert from the back office and shows it in the calling activity, using the static
 * state in App. carregaAnuncio posts a request, reads a JSON descriptor from the response header
 * named "Content", and hands its fields to setAnuncioMsg. setAnuncioMsg stores them in
 * App.anuncioMsg, then shows the advert at once if its image file is already in App.PathPublicity,
 * or first downloads and saves the image with DownloadImageTask. App.intervaloAnuncio is true
 * while a request is pending or a cool-down of tempoAnuncio milliseconds is running, and false
 * otherwise.
 */
package com.evrano.oneapp.message;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evrano.oneapp.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AnunciosMensagem {
	/**
	 * Set to true as soon as a non-empty "Content" header arrives, even if the JSON in it then
	 * fails to parse.
	 */
	public static boolean conexao = false;
	public static String lojaID;
	static final String TAG = "anuncio";
	Activity context;
	/**
	 * Cool-down in milliseconds passed to Handler.postDelayed; replaced by the server's "dl" value
	 * on every parsed reply.
	 */
	private int tempoAnuncio = 15000;
	
	public AnunciosMensagem() {
	}

	Handler       h      = new Handler();
	/**
	 * The activity passed here is kept and later used by mostraMensagem to find the advert views,
	 * so that activity must hold those view ids.
	 */
	public void carregaAnuncio(Activity contexto) {
		// Set before the request goes out and cleared on every failure path below, so the flag
		// never stays stuck after a bad reply.
		App.intervaloAnuncio = true;
		this.context = contexto;
		AsyncHttpClient client   = new AsyncHttpClient();
	    RequestParams   params   = new RequestParams();
		params.put("allowedContentTypes", "text/json");
		String[] allowedContentTypes = new String[] { "text/json;charset=UTF-8", "text/html; charset=UTF-8", "text/html", "text/json", "image/png", "image/jpeg" };
		String urlServer = App.urlBackoffice+"?i="+Locale.getDefault().toString()+"&p="+App.Contrato_ID+"&u="+App.deviceNumber+"&x=CANU";
		
	    client.post(urlServer, params, new BinaryHttpResponseHandler(allowedContentTypes) {	        
	        @Override
	        public void onSuccess(int Status, Header[] head, byte[] response) {
	        String hContent = "";
	        for (int i = 0; i < head.length; i++)	{
	        	if (head[i].getName().equals("Content")) {
	        		hContent = head[i].getValue();
	        		break;
	        	}
	        }
	        
	        // A reply with no "Content" header leaves hContent as "" and counts as no answer, so
	        // no cool-down is started.
	        if (hContent.toString().equalsIgnoreCase("")) {
	        	App.intervaloAnuncio = false;
	        	Log.e(TAG, "Sem Resposta");
	        } else {
	        	Log.i(TAG, "RX : "+hContent.toString());
            
            try {
            	conexao = true;
	    		JSONObject json = new JSONObject(hContent );
	    		// Read before the status check, so a non-"ok" reply still sets the delay used by
	    		// temporizaAnuncio; a missing "dl" throws JSONException and clears the flag.
	    		tempoAnuncio = json.getInt("dl");
			if (json.getString("st").equalsIgnoreCase("ok")) {
				JSONObject dd = json.getJSONObject("dd");
				
				lojaID = dd.getString("id");
				
                // The image name is the third "/"-separated piece of "im": for "x/y/banner.png"
                // the split gives ["x","y","banner.png"] and "banner.png" is used. "lk" becomes
                // the URL the image is downloaded from.
                setAnuncioMsg(String.valueOf(dd.getString("im").split("/")[2]), dd.getString("lk"), dd.getString("tt"), dd.getString("dc")) ;
			} else {
				temporizaAnuncio();
			}
            
            } catch (JSONException e) {
                Log.e(TAG,"Falha"+e.getMessage());
                App.intervaloAnuncio = false;
            }
        	}
	        }

	        @Override
	        public void onFailure(Throwable e) {
	        	Log.e(TAG,"Falha de Rede "+e.toString());
	        	App.intervaloAnuncio = false;
	        }
	    });
	}

	
	/**
	 * Marks the cool-down as running and clears App.intervaloAnuncio after tempoAnuncio
	 * milliseconds through the Handler h; the returned value is always null.
	 */
	Runnable temporizaAnuncio () {
		App.intervaloAnuncio = true;
		
		h.postDelayed(new Runnable() {

            @Override
            public void run() {
            	App.intervaloAnuncio = false;
            }

        }, tempoAnuncio);
		
		return null;
	}
	
	/**
	 * The flag is cleared here and set again at once by temporizaAnuncio at the end, so the
	 * cool-down always starts after the image is shown or its download is queued.
	 */
	private void setAnuncioMsg (String nameFile, String url, String tt, String dc) {
		
		File file = new File(App.PathPublicity+nameFile);
		App.anuncioMsg = new String[] {nameFile, url, tt, dc};
		App.intervaloAnuncio = false;
		if(!file.exists()) {
			
			loadImages(nameFile, url);
			
		} else {
			mostraMensagem();
			
		}
		
		temporizaAnuncio();
	}
	
	/**
	 * Reads everything from App.anuncioMsg, so setAnuncioMsg must have filled it first. Both
	 * branches set the title and text and make the advert container visible; only the image
	 * depends on the file existing.
	 */
	private void mostraMensagem() {
		Log.i(TAG, "mostraMensagem");
		File file = new File(App.PathPublicity+App.anuncioMsg[0]);
		if(file.exists()) {
			ImageView im = (ImageView)context.findViewById(R.id.anuncio_image);
			if(file.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
				im.setImageBitmap(bmp);
			}
			TextView tt = (TextView)context.findViewById(R.id.anuncio_titulo);
			tt.setText(App.anuncioMsg[2]);
			TextView  dc = (TextView)context.findViewById(R.id.anuncio_texto);
			dc.setText(App.anuncioMsg[3]);
				
			LinearLayout door = (LinearLayout) context.findViewById(R.id.anuncio_door);
			door.setVisibility(View.VISIBLE);
		} else {
			TextView tt = (TextView)context.findViewById(R.id.anuncio_titulo);
			tt.setText(App.anuncioMsg[2]);
			TextView  dc = (TextView)context.findViewById(R.id.anuncio_texto);
			dc.setText(App.anuncioMsg[3]);
			
			LinearLayout door = (LinearLayout) context.findViewById(R.id.anuncio_door);
			door.setVisibility(View.VISIBLE);
		}
	}
	
	
	private void loadImages(String nameFile, String url) {
		
		DownloadImageTask downloadImageTask = new DownloadImageTask();
		downloadImageTask.execute(new String[] { url, nameFile });
		
	}

	/**
	 * Downloads the advert image off the main thread, saves it as a PNG under App.PathPublicity,
	 * and then shows the advert.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Copied from the second execute argument in doInBackground so onPostExecute knows which
		 * file name to write.
		 */
		protected String nameFile = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// params[0] is the image URL and params[1] the target file name, in the order
			// loadImages passes them.
			nameFile = params[1];
			Bitmap bitmap = null;
			try {
				Log.e(TAG,"Carregando:"+params[0]);
				URL url = new URL(params[0]);
				URLConnection conection = url.openConnection();
				conection.connect();
				InputStream input = new BufferedInputStream(url.openStream(),8192);
				bitmap = BitmapFactory.decodeStream(input);
				input.close();
			} catch (Exception e) {
				Log.e("Error: ", String.valueOf(e.getMessage()));

			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			
			Log.e(TAG,"Carregou:"+bitmap+"--"+nameFile);
			
			// Download failed: nothing to save or show
			if (!isCancelled() && bitmap != null) {
				
				// The PNG written here is the file mostraMensagem then decodes, and because it now
				// exists a later advert with the same name skips the download.
				File file = new File(App.PathPublicity+nameFile);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					mostraMensagem();
				} catch (FileNotFoundException e) {
					Log.i("info", "File not found " + e);
				} catch (IOException e) {
					Log.i("info", "Exception while writing file " + e);
				} finally {
					// Close the file output stream once writing is finished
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
