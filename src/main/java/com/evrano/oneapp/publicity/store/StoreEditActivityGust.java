/*
 * A five-page wizard for registering a new store or editing an existing one on the backoffice
 * server, with the store picture taken by camera or gallery and the position taken from the
 * location service and shown on a map. onCreate requests labels and data through getDados. Every
 * server reply comes back through rwStoreServer and is routed by its "rsp" field: setData fills
 * the pages, "aut" unlocks the first page, and "sv" ends the activity. The Next and Back menu
 * items move the ViewAnimator between pages and validate each one. imgw and imgh are only set by
 * setData, so the image crop and scale steps rely on the labels reply having arrived first.
 */
package com.evrano.oneapp.publicity.store;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.menu.ActionMenuItemView;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evrano.oneapp.R;
import com.evrano.oneapp.publicity.campaign.CampaignActivity;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.ToastManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreEditActivityGust extends ActionBarActivity implements LocationListener {
	/**
	 * Target pixel size of the store picture, read from the server in setData. Their ratio drives
	 * the crop in redimensionaImagem, the sample size in decodeUri and the ImageView height.
	 */
	private int imgw, imgh;
	private ImageView store_image;
	/**
	 * store_image_file is the name sent as the img parameter, and store_image_file_path is the
	 * local file uploaded on save. The camera sets a timestamped name first, and
	 * redimensionaImagem then replaces both with store_image.png under App.PathPublicity.
	 */
	private String store_image_file = "", store_image_file_path = "";
	/**
	 * Holds the five wizard pages, numbered 0 to 4, which MudaPagina and onOptionsItemSelected
	 * index directly.
	 */
	ViewAnimator animator;
	Animation inDireita, outDireita, inEsquerda, outEsquerda;
	LatLng latLng;
	private LocationManager locationManager;
	/**
	 * latlongStr holds the last position as "lat,lng". onLocationChanged writes it, and setData
	 * overwrites it with the server's stored value.
	 */
	String locationProvider;	public String latlongStr = "";
	GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_edit);
		// Kept hidden until a server reply parses as JSON; rwStoreServer makes it visible.
		findViewById(R.id.store_edit_screen).setVisibility(View.INVISIBLE);
		animator = (ViewAnimator) findViewById(R.id.animator);
		inDireita = AnimationUtils.loadAnimation(this, R.anim.in_right);
		outEsquerda = AnimationUtils.loadAnimation(this, R.anim.out_left);
		inEsquerda = AnimationUtils.loadAnimation(this, R.anim.in_left);
		outDireita = AnimationUtils.loadAnimation(this, R.anim.out_right);

		// The map can be null when the map fragment is not ready, so map setup and camera moves
		// check for it.
		if (map == null) {
			map = ((MapFragment) getFragmentManager().findFragmentById(R.id.store_map)).getMap();
			if (map != null) {
				initializeMap();
			}
		}
		// Must run before onResume, which uses locationManager and locationProvider to request
		// updates.
		initializeLocationManager();

		store_image = (ImageView) findViewById(R.id.store_image);
		store_image.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The menu built in onCreateContextMenu appears on a plain tap, not only a long press.
			registerForContextMenu(v);
			v.showContextMenu();
		}
	});
		// Starts the first request; its "lb" reply fills the pages and sets the image size.
		getDados();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_store_edit, menu);
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuItem foto = menu.add("Tirar Foto");
		foto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent irParaCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Builds a file name from the device number and current milliseconds. EXTRA_OUTPUT
				// makes the camera write the full picture there, and onActivityResult later reads
				// it back through request code 1.
				store_image_file = App.deviceNumber + "_" + System.currentTimeMillis() + ".png";
				store_image_file_path = Environment.getExternalStorageDirectory().toString() + "/" + store_image_file;
				File arquivo = new File(store_image_file_path);
				Uri localImagem=Uri.fromFile(arquivo);
				irParaCamera.putExtra(MediaStore.EXTRA_OUTPUT, localImagem);
				startActivityForResult(irParaCamera, 1);
				return false;
			}
		});
		// Gallery pick uses request code 2; the chosen content Uri arrives in the result Intent.
		MenuItem galeria = menu.add("Abrir Galeria ");
		galeria.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent pegaImg = new Intent(Intent.ACTION_GET_CONTENT);
				pegaImg.setType("image/*");
				startActivityForResult(pegaImg, 2);
				return false;
			}
		});
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that are cancelled or carry other codes are ignored, so the current picture
		// stays as it is.
		if ((resultCode == Activity.RESULT_OK) && (requestCode == 1)) {
			carregaImagem(store_image_file_path);
		} else if ((resultCode == Activity.RESULT_OK) && (requestCode == 2)) {
			decodeUri(data.getData());
		}
	}

	private void carregaImagem(String caminhoArquivo) {
		Bitmap img = BitmapFactory.decodeFile(caminhoArquivo);
		redimensionaImagem(img);
	}

	/**
	 * Decodes in two passes to avoid loading a full-size picture. The first pass reads only the
	 * dimensions. The second samples by the smaller of the two width and height ratios, so both
	 * sides stay at least imgw by imgh. Example: a 4000x3000 source with a target of 800x400 gives
	 * min(5, 7) = 5. The decoder rounds this down to a power of two, 4, giving about 1000x750.
	 * Open or read errors are swallowed and leave the picture unchanged.
	 */
	public void decodeUri(Uri uri) {
		ParcelFileDescriptor parcelFD = null;

		try {
			parcelFD = getContentResolver().openFileDescriptor(uri, "r");
			FileDescriptor imageSource = parcelFD.getFileDescriptor();

			//Decode image size
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(imageSource, null, o);

			//decode image, sampled down to no less than imgw x imgh
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = Math.min(o.outWidth / imgw, o.outHeight / imgh);
			Bitmap bitmap2 = BitmapFactory.decodeFileDescriptor(imageSource, null, o2);
			redimensionaImagem(bitmap2);

		} catch (FileNotFoundException e) {
			//if file is not found
		} catch (IOException e) {
		} finally {
			// The descriptor is closed on every path, including after a failed decode.
			if (parcelFD != null)
				try {
					parcelFD.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Center-crops the bitmap to the imgw:imgh aspect ratio, scales it to exactly imgw by imgh,
	 * shows it, and saves it as PNG. Example with a target of 800x400 (ratio 2): a 1000x750 bitmap
	 * is not wider than 750*2, so h becomes 1000/2 = 500 and y becomes (750-500)/2 = 125. A
	 * 3000x1000 bitmap takes the other branch: w becomes 2000 and x becomes 500.
	 */
	private void redimensionaImagem(Bitmap bitmap) {
		// An image that could not be decoded leaves the current image as it is.
		if (bitmap == null) return;
		int x = 0, y = 0, w = 0, h = 0;

		int wr = imgw;
		int hr = imgh;
		float pr = (float) wr / (float) hr;

		w = bitmap.getWidth();
		h = bitmap.getHeight();

		if (w > h * pr) {
			pr = h * pr;
			w = (int) pr;
			x = (bitmap.getWidth() - w) / 2;
		} else {
			pr = w / pr;
			h = (int) pr;
			y = (bitmap.getHeight() - h) / 2;
		}
		Bitmap recortada = Bitmap.createBitmap(bitmap, x, y, w, h);

		Bitmap bitmapfinal = Bitmap.createScaledBitmap(recortada, wr, hr, true);
		store_image.setImageBitmap(bitmapfinal);
		// A fixed name means each new picture overwrites the last one. setData reads this same
		// file back for an existing store.
		store_image_file = "store_image.png";
		store_image_file_path = App.PathPublicity + store_image_file;
		File file = new File(store_image_file_path);
		FileOutputStream ostream = null;
		try {
			file.createNewFile();
			ostream = new FileOutputStream(file);
			bitmapfinal.compress(Bitmap.CompressFormat.PNG, 100, ostream);
			ostream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// If writing fails, the img parameter goes out empty on save.
			store_image_file = "";
			try { if (ostream != null) ostream.close(); } catch (IOException e2) {}
		}
	}
	/**
	 * Moves one page forward or back. Forward stops at page 4 and back stops at page 0. After a
	 * move, the Next item reads "save" on the last page and "next" on the others. The item's view
	 * can be null when it is not shown as an action view, and then the title is left alone.
	 */
	void MudaPagina(boolean avanca) {
			Log.i("deb","Index ativo = "+ animator.getDisplayedChild());
		if(avanca) {
			if (animator.getDisplayedChild() > 3) return;
			animator.setInAnimation(inDireita);
			animator.setOutAnimation(outEsquerda);
			animator.showNext();
		}else{
			if (animator.getDisplayedChild() < 1) return;
			animator.setInAnimation(inEsquerda);
			animator.setOutAnimation(outDireita);
			animator.showPrevious();
		}
		ActionMenuItemView menuItem = (ActionMenuItemView) findViewById(R.id.store_start_next);
		if(menuItem == null) return;
		if(animator.getDisplayedChild() == 4) menuItem.setTitle(getResources().getString(R.string.save));
		else menuItem.setTitle(getResources().getString(R.string.action_next));

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// Next validates the current page before moving, and page 4 saves instead of moving.
		if (id == R.id.store_start_next) {
			switch(animator.getDisplayedChild()){
				case 0:
					// With no store id, page 0 needs code and login and only sends them. The move
					// to page 1 happens later, in the "aut" reply handler.
					if(App.Loja_ID.equalsIgnoreCase("")){
						String textcode = validate(R.id.store_start_code, "Insert Code");
						if (textcode.equalsIgnoreCase("")) return false;
						String textlogin = validate(R.id.store_start_login, "Insert Login");
						if (textlogin.equalsIgnoreCase("")) return false;
						autentica(textcode, textlogin);
						return false;
					}else {
						MudaPagina(true);
					}break;
				case 1:
					if(validate(R.id.store_name, "Insert Login").equalsIgnoreCase("")) return false;
					if(validate(R.id.store_address, "Insert Adress").equalsIgnoreCase("")) return false;
					if(validate(R.id.store_description, "Insert Descrição").equalsIgnoreCase("")) return false;
					MudaPagina(true);
					break;
				case 2:
					if(validate( R.id.store_contact, "Insert Contact").equalsIgnoreCase("")) return false;
					if(validate( R.id.store_observation, "Insert Observation").equalsIgnoreCase("")) return false;
					MudaPagina(true);
					break;
				// Map setup is repeated here in case the map was not ready at creation.
				case 3:	if (map != null) initializeMap();
					MudaPagina(true);break;
				case 4:
					save();break;
			}

		}if(id == R.id.store_start_back){
			MudaPagina(false);
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Returns the field text. When the field is empty, it marks the field with an error, focuses
	 * it and returns "", which callers treat as "stop here".
	 */
	private String validate(int id,String text){
		EditText v = (EditText)findViewById(id);
		String s = v.getText().toString();
		if(s.equalsIgnoreCase("")) {
			v.setError(text);
			v.requestFocus();
			s = "";
		}
		return s;
	}
	/**
	 * Action 1 registers a new store and also sends the code and login. Action 2 updates the store
	 * in App.Loja_ID. The user-entered fields are Uri-encoded, but the locale, device number,
	 * image name and the fixed category "Bar" are appended as they are. The picture file at
	 * store_image_file_path is attached when the path is not empty.
	 */
	public void save() {
		String acao = "2";
		String codelogin = "";
		if(App.Loja_ID.equalsIgnoreCase("")) {//novo cadastro
			String lgn = ((EditText) findViewById(R.id.store_start_login)).getText().toString();
			String code = ((EditText) findViewById(R.id.store_start_code)).getText().toString();
			codelogin = "&code=" + Uri.encode(code) + "&lgn=" + Uri.encode(lgn);
			acao = "1";
		}
		EditText name = (EditText) findViewById(R.id.store_name);
		EditText address = (EditText) findViewById(R.id.store_address);
		EditText contact = (EditText) findViewById(R.id.store_contact);
		EditText description = (EditText) findViewById(R.id.store_description);
		EditText observation = (EditText) findViewById(R.id.store_observation);
		EditText latlong = (EditText) findViewById(R.id.store_latlong);
		String categoria= "Bar";
		String  urlServer = App.urlBackoffice + "?i=" + java.util.Locale.getDefault().toString() + "&u=" + App.deviceNumber + "&idl=" + App.Loja_ID + codelogin
				+ "&nam=" + Uri.encode(String.valueOf(name.getText())) + "&ctt=" + Uri.encode(String.valueOf(contact.getText()))
				+ "&add=" + Uri.encode(String.valueOf(address.getText())) + "&des=" + Uri.encode(String.valueOf(description.getText()))
				+ "&obs=" + Uri.encode(String.valueOf(observation.getText())) + "&lat=" + Uri.encode(String.valueOf(latlong.getText()))
				+ "&img=" + store_image_file + "&cat=" + categoria + "&x=LOJA&a=" + acao;
		rwStoreServer(urlServer, store_image_file_path);
	}

	/**
	 * Action 5 asks for the screen labels, the image size and, for a known store, its data. The
	 * reply has rsp "lb".
	 */
	public void getDados() {
		String urlServer = App.urlBackoffice + "?i=" + java.util.Locale.getDefault().toString() + "&u=" + App.deviceNumber + "&idl=" + App.Loja_ID + "&x=LOJA&a=5";
		rwStoreServer(urlServer, "");
	}

	/**
	 * Action 6 checks the code and login pair. The reply has rsp "aut".
	 */
	public void autentica(String code, String login) {
		String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() + "&u=" + App.deviceNumber + "&code=" + Uri.encode(code) + "&lgn=" + Uri.encode(login) + "&x=LOJA&a=6";
		rwStoreServer(urlServer, "");
	}

	private void setTextView(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * Fills the labels and hints from "lb" and reads imgw and imgh. It then resizes the ImageView
	 * to the server aspect ratio and, for a known store, loads the data from "dd". The first
	 * missing key throws JSONException and skips every later step, including the image size.
	 */
	private void setData(JSONObject o) {
		try {
			JSONObject lb = o.getJSONObject("lb");
			setTextView(R.id.store_code_explain , lb.getString("store_code_explain"));
			setTextView(R.id.store_insert_code, lb.getString("store_insert_code"));
			setTextView(R.id.store_insert_login , lb.getString("store_insert_login"));
			setTextView(R.id.store_address_explain, lb.getString("store_address_explain"));
			setTextView(R.id.store_assign_explain, lb.getString("store_assign_explain"));
			setTextView(R.id.store_insert_category, lb.getString("store_insert_category"));
			setTextView(R.id.store_category_explain , lb.getString("store_category_explain"));
			setTextView(R.id.store_category_explain , lb.getString("store_category_explain"));
			setTextView(R.id.store_contact_explain, lb.getString("store_contact_explain"));
			setTextView(R.id.store_description_explain, lb.getString("store_description_explain"));
			setTextView(R.id.store_geo_explain, lb.getString("store_geo_explain"));
			setTextView(R.id.store_img_explain, lb.getString("store_img_explain"));
			setTextView(R.id.store_obs_explain, lb.getString("store_obs_explain"));
			setTextView(R.id.store_name_explain, lb.getString("store_name_explain"));
			setTextView(R.id.store_geo_title,  lb.getString("store_geo_title"));

			EditText code = (EditText) findViewById(R.id.store_start_code);
			EditText login = (EditText) findViewById(R.id.store_start_login);
			EditText name = (EditText) findViewById(R.id.store_name);
			EditText address= (EditText) findViewById(R.id.store_address);
			EditText description= (EditText) findViewById(R.id.store_description);
			EditText contact= (EditText) findViewById(R.id.store_contact);
			EditText observation= (EditText) findViewById(R.id.store_observation);
			EditText latlong = (EditText) findViewById(R.id.store_latlong);

			code.setHint(lb.getString("code_confirmation"));
			login.setHint(lb.getString("login"));
			name.setHint(lb.getString("name"));
			address.setHint(lb.getString("address"));
			description.setHint(lb.getString("description"));
			contact.setHint(lb.getString("contact"));
			latlong.setHint(lb.getString("store_latlong"));

			observation.setHint(lb.getString("observation"));
			imgw = o.getInt("imgw");
			imgh = o.getInt("imgh");

			int w = store_image.getMeasuredWidth();
			// Height follows the server ratio. Example: a measured width of 720 with 800x400 gives
			// 360, plus 16 makes 376.
			int h = (int) (w * (float) imgh / (float) imgw);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h + 16);
			store_image.setLayoutParams(layoutParams);
			store_image.requestLayout();

			// A known store gets its stored values, the cached picture and locked code and login
			// fields, then skips straight to page 1.
			if(!App.Loja_ID.equalsIgnoreCase("")) {
				JSONObject dd = o.getJSONObject("dd");

				code.setText(dd.getString("code"));
				login.setText(dd.getString("login"));
				name.setText(dd.getString("name"));
				address.setText(dd.getString("address"));
				description.setText(dd.getString("description"));
				contact.setText(dd.getString("contact"));
				observation.setText(dd.getString("obs"));
				latlong.setText(dd.getString("latlong"));
				latlongStr = dd.getString("latlong");
				//find image
				Drawable d = Drawable.createFromPath(App.PathPublicity + "store_image.png");
				store_image.setImageDrawable(d);
				code.setEnabled(false);
				login.setEnabled(false);
				MudaPagina(true);
			}


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to urlServer and uploads the file at arq when arq is not empty. The reply JSON is read
	 * from a response header named "Content", not from the body. A missing header, unparsable JSON
	 * or transport failure shows a toast and closes the activity. On valid JSON, "st" carries the
	 * status and "rsp" selects the handler.
	 */
	private void rwStoreServer(String urlServer, String arq) {
		Log.i("http", "TX : waitMessage = true " + urlServer);
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("allowedContentTypes", "text/json");
		if (!arq.equalsIgnoreCase("")) {
			File file = new File(arq);
			try {
				params.put("userfile", file);
				// This replaces the earlier text/json value of the same key when a file is
				// attached.
				params.put("allowedContentTypes", "image/jpeg");
			} catch (FileNotFoundException e1) {
				Log.i("info", "Erro:" + e1);
			}
		}
		String[] allowedContentTypes = new String[]{"text/html", "text/json", "image/png", "image/jpeg"};
		client.post(urlServer, params, new BinaryHttpResponseHandler(allowedContentTypes) {
			@Override
			public void onSuccess(int Status, Header[] head, byte[] bytes) {
				String hContent = "";
				for (int i = 0; i < head.length; i++) {
					if (head[i].getName().equals("Content")) hContent = head[i].getValue();
				}
				Log.i("http", "Rx: body " + new String(bytes));
				if (hContent.toString().equalsIgnoreCase("")) {
					Log.i("http", "Sem Resposta");
					ToastManager.show(StoreEditActivityGust.this, "Server Conect Fail!", Toast.LENGTH_LONG);
					finish();
				} else {
					Log.i("http", "Rx : " + hContent.toString());
					try {
						JSONObject o = new JSONObject(hContent);
						String ct = o.getString("st");
						String rsp = o.getString("rsp");

						findViewById(R.id.store_edit_screen).setVisibility(View.VISIBLE);

						switch (rsp) {
							case "lb":
								Log.i("http", "lb");
								setData(o);
								break;
							case "aut":
								Log.i("http", "aut");
								if(ct.equalsIgnoreCase("ok")){
									// A successful check with an empty "idl" changes nothing, and
									// the user stays on page 0.
									if(!o.getString("idl").equalsIgnoreCase("")){//encontrou um cadastro
										findViewById(R.id.store_start_code).setEnabled(false);
										findViewById(R.id.store_start_login).setEnabled(false);
										MudaPagina(true);
									}
								}else{
									ToastManager.show(StoreEditActivityGust.this, o.getString("e"), Toast.LENGTH_LONG);
									Log.i("http", "Erro inicializando Loja");
								}
								break;
							case "sv":
								if(ct.equalsIgnoreCase("ok")){
									Log.i("http", "Save");
									// Flags CampaignActivity that the store data changed.
									CampaignActivity.dadosalterados= true;
									// New registration: keep the store id the server assigned,
									// persist it in USU (quotes doubled for the SQL literal), then
									// open CampaignActivity.
									if(App.Loja_ID.equalsIgnoreCase("")){
										App.Loja_ID = o.getString("idl");
										// The store id is saved locally and becomes part of later
										// request URLs through App.Loja_ID.
										String query = "UPDATE USU SET loja_id='" + App.Loja_ID.replace("'", "''") +"'";
										App.sqlHandler.executeQuery(query);

										Intent i3 = new Intent(StoreEditActivityGust.this, CampaignActivity.class);
										startActivity(i3);
									}

									// Both successful and failed saves close the activity; only a
									// new registration also opens CampaignActivity.
									finish();
								}else{
									ToastManager.show(StoreEditActivityGust.this, o.getString("e"), Toast.LENGTH_LONG);
									Log.i("http", "Erro inicializando Loja");
									finish();
								}
								break;
						}
						Log.i("http", "Success");
					} catch (JSONException e) {
						ToastManager.show(StoreEditActivityGust.this, "Server Conect Fail!", Toast.LENGTH_LONG);
						Log.i("http", "Falha" + e.getMessage());
						finish();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
				ToastManager.show(StoreEditActivityGust.this, "Server Conect Fail!", Toast.LENGTH_LONG);
				Log.e("http", "onFailure!" + error.getMessage());
				finish();
			}

			@Override
			public void onProgress(int tx, int total) {
				Log.e("http", "Enviando " + tx + "/" + total);
			}
		});
	}
	/**
	 * Location updates are requested at most every 2000 ms and 10 m, and only between onResume and
	 * onPause, so no fixes arrive in the background.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i("called", "Activity --> onResume");
		long tempoMinimo = 2000; // tempo em milissegundos
		float distanciaMinima = 10; // metros
		// requisita as atualizacoes de posicao deste provider
		locationManager.requestLocationUpdates(
				locationProvider, tempoMinimo, distanciaMinima, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i("called", "Activity --> onPause");
		locationManager.removeUpdates(this);
	}
	private void initializeMap() {
		map.setMyLocationEnabled(true);
		map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	}

	private void initializeLocationManager() {

		// recupera o location manager
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// obtem a melhor opcao de location provider disponivel
		Criteria criteria = new Criteria();
		// The empty Criteria with enabledOnly set to false can return a provider that is currently
		// disabled.
		locationProvider = locationManager.getBestProvider(criteria, false);

		// obtem ultima posicao armazenada, se existir
		Location location = locationManager.getLastKnownLocation(locationProvider);
		// Feeds the last known fix through the normal handler, so the field and map show a
		// position before any new update.
		if (location != null) {
			// "dispara" o evento de mudanca de posicao, com base na ultima posicao encontrada
			onLocationChanged(location);
		}
	}

	// metodo executado sempre que houver alguma atualizacao de posicao
	@Override
	public void onLocationChanged(Location location) {
		Log.i("called", "onLocationChanged");
		latLng =  new LatLng(location.getLatitude(), location.getLongitude());
		latlongStr = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
		((EditText) findViewById(R.id.store_latlong)).setText(latlongStr);
		Log.i("latlongStr", latlongStr);
		// movimenta a camera
		CameraUpdate center = CameraUpdateFactory.newLatLngZoom(latLng, 15);
		if (map != null) map.animateCamera(center);
	}

	// metodos do GPS que nao usaremos
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { }

	@Override
	public void onProviderEnabled(String provider) { }

	@Override
	public void onProviderDisabled(String provider) {
	}

}
