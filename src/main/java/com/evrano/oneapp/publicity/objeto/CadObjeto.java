/*
 * Edits one object of a place through the backoffice server. On creation it sends a load request
 * (action "1"), and the response is passed to setData, which fills the fields and the preview.
 * Saving sends action "2" with the edited values and the chosen image file. A reply whose "rsp" is
 * "sv" sets ObjetoActivity.dadosAlterados and closes the screen. Pictures come from the camera or
 * the gallery through a context menu and are cropped and scaled to the server's imgw by imgh. The
 * result is written as a PNG under App.PathTrade, and its name and path are kept for the next
 * save.
 */
package com.evrano.oneapp.publicity.objeto;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.ConnServer;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CadObjeto extends Activity {

	private Object[] category_array = { "Select a Category" };

	/**
	 * Obj_ID comes from the intent extras; an empty value makes setData skip filling the fields,
	 * so imgw and imgh stay 0.
	 */
	private String Obj_ID;
	private String Place_ID;
	private Utils utils;
	private ImageView imagem;
	/**
	 * Target picture size from the server; both stay 0 until setData runs for an existing object.
	 */
	private int imgw, imgh;

	/**
	 * True only when the server's "tip" is "1"; save then requires both title and text.
	 */
	private Boolean temTexto = false;
	/**
	 * Image name sent as "img" and local path handed to ConnServer; both empty until a picture is
	 * taken or picked.
	 */
	private String store_image_file = "";
	private String store_image_file_path = "";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cad_objeto);

		Intent recebida = getIntent();
		Obj_ID = recebida.getStringExtra("Obj_ID");
		Place_ID = recebida.getStringExtra("Place_ID");

		imagem = (ImageView) findViewById(R.id.obj_imagem);
		// Each click registers the view and opens the context menu that onCreateContextMenu fills
		// with the camera and gallery choices.
		imagem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				registerForContextMenu(v);
				v.showContextMenu();
			}

		});

		utils = new Utils(this, R.string.title_objeto);
		utils.bloqTela(true);

		utils.setTextView(R.id.action_button_back, "");
		utils.setTextView(R.id.action_button_next, getResources().getString(R.string.save));
		findViewById(R.id.action_button_next).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				save();
			}
		});

		getDados();
	}

	/**
	 * Load request: action "1" with no file attached; the reply reaches setData because it does
	 * not carry "rsp" equal to "sv".
	 */
	private void getDados() {
		JSONObject js = new JSONObject();
		try {
			js.put("i", Locale.getDefault().toString());
			js.put("u", App.deviceNumber);
			js.put("idp", Place_ID);
			js.put("ido", Obj_ID);
			js.put("x", "OBJT");
			js.put("a", "1");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		rwStoreServer(js.toString(), "");
	}

	/**
	 * When the object carries text, an empty result from utils.validate for either field stops the
	 * save before any request is sent.
	 */
	private void save() {
		String tit = "";
		String txt = "";
		if (temTexto) {
			tit = utils.validate(R.id.obj_titulo, "Entry Text");
			if (tit.equalsIgnoreCase(""))
				return;
			txt = utils.validate(R.id.obj_texto, "Entry Text");
			if (txt.equalsIgnoreCase(""))
				return;
		}

		JSONObject js = new JSONObject();
		try {
			js.put("i", Locale.getDefault().toString());
			js.put("u", App.deviceNumber);
			js.put("idp", Place_ID);
			js.put("ido", Obj_ID);
			js.put("x", "OBJT");
			js.put("a", "2");

			js.put("tit", tit);
			js.put("txt", txt);
			// The switch goes out as a boolean, while setData reads "sw" back as an int compared
			// with 1.
			js.put("sw", ((Switch) findViewById(R.id.switch_onoff)).isChecked());
			js.put("img", store_image_file);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The image path travels with the request so ConnServer can send the file; it is an empty
		// string when no picture was chosen.
		rwStoreServer(js.toString(), store_image_file_path);
	}

	/**
	 * The first argument is the JSON text, not a URL; the wait indicator stays on until onSuccess,
	 * the only callback handled here.
	 */
	private void rwStoreServer(String url, String arq) {
		ConnServer wServer = new ConnServer(App.urlBackoffice, url, arq, this);
		utils.wait(true);
		wServer.onWServerEvent(new OnWServerListener() {
			@Override
			public void onSuccess(JSONObject obj) {
				utils.wait(false);
				try {
					// A reply without "rsp" throws here, and the exception is only printed.
					if (obj.getString("rsp").equalsIgnoreCase("sv")) {
						ObjetoActivity.dadosAlterados = true;
						finish();
					} else
						setData(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setData(JSONObject o) {
		try {
			// The value is discarded, but a reply lacking "lb" throws here, so nothing on the
			// screen is filled.
			o.getJSONObject("lb");
			JSONObject dd = o.getJSONObject("dd");
			if (!Obj_ID.equalsIgnoreCase("")) {
				imgw = dd.getInt("imgw");
				imgh = dd.getInt("imgh");
				utils.setEditText(R.id.obj_titulo, dd.getString("tit"), getResources().getString(R.string.titulo));
				utils.setEditText(R.id.obj_texto, dd.getString("txt"), "Text");

				((Switch) findViewById(R.id.switch_onoff)).setChecked((dd.getInt("sw") == 1));

				if (dd.getString("tip").equalsIgnoreCase("1")) {
					findViewById(R.id.obj_texto_flag).setVisibility(View.VISIBLE);
					temTexto = true;
				} else {
					temTexto = false;
					findViewById(R.id.obj_texto_flag).setVisibility(View.GONE);
				}

				TextView dimensao = (TextView) findViewById(R.id.obj_imagem_dimensao);
				dimensao.setText(imgw + "x" + imgh);
			}

			// The view's measured size is the box the preview must fit in; one side is then
			// recomputed to match the server's aspect ratio.
			int w = imagem.getMeasuredWidth();
			int h = imagem.getMeasuredHeight();

			Log.i("w/h", w + " - " + h);

			// Example: with imgw=300, imgh=600 and a measured height of 400, m=0.5 and the width
			// becomes 200; with imgw=600, imgh=300 and a measured width of 400, the height becomes
			// 200.
			if (imgh > imgw) {
				float m = (float) imgw / (float) imgh;
				w = (int) ((float) h * m);
			} else {
				float m = (float) imgh / (float) imgw;
				h = (int) ((float) w * m);
			}

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w, h);
			Log.i("w/h", w + " - " + h);

			// Only the last path segment is used, to read the local copy under App.PathTrade; with
			// no such file, createFromPath gives null and the view stays as it was.
			String[] afile = dd.getString("img").split("/");
			Drawable d = Drawable.createFromPath(App.PathTrade + afile[afile.length - 1]);
			if (d != null) {
				imagem.setImageDrawable(d);
				imagem.setLayoutParams(layoutParams);
				imagem.requestLayout();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		// The camera writes to an MD5-named file in external storage under request code 1;
		// onActivityResult reads that same path back.
		MenuItem foto = menu.add(R.string.tirar_foto);
		foto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				Intent irParaCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				String name = App.computeMD5Hash(Obj_ID + System.currentTimeMillis()) + ".png";
				store_image_file = name;
				store_image_file_path = Environment.getExternalStorageDirectory().toString() + "/" + name;
				File arquivo = new File(store_image_file_path);
				Uri localImagem = Uri.fromFile(arquivo);
				irParaCamera.putExtra(MediaStore.EXTRA_OUTPUT, localImagem);
				startActivityForResult(irParaCamera, 1);
				return false;
			}
		});

		// Gallery pick under request code 2; the result arrives as a content URI.
		MenuItem galeria = menu.add(R.string.galeria_imagens);
		galeria.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				Intent pegaImg = new Intent(Intent.ACTION_GET_CONTENT);
				pegaImg.setType("image/*");
				startActivityForResult(pegaImg, 2);
				return false;
			}
		});

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Cancelled results and other request codes are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			carregaImagem(store_image_file_path);
		} else if (resultCode == Activity.RESULT_OK && requestCode == 2) {
			Uri imagemSelecionada = data.getData();
			decodeUri(imagemSelecionada);
		}
	}

	private void carregaImagem(String caminhoArquivo) {
		Bitmap img = BitmapFactory.decodeFile(caminhoArquivo);
		// No file written by the camera decodes to null, and the image stays unchanged.
		if (img != null)
			redimensionaImagem(img);
	}

	/**
	 * Opens the URI read-only; any open or decode failure is swallowed, and the finally block
	 * closes the descriptor.
	 */
	public void decodeUri(Uri uri) {

		ParcelFileDescriptor parcelFD = null;
		try {
			parcelFD = getContentResolver().openFileDescriptor(uri, "r");
			FileDescriptor imageSource = parcelFD.getFileDescriptor();

			// Decodificar o tamanho
			BitmapFactory.Options o = new BitmapFactory.Options();
			// This pass only reads the picture's dimensions into o and returns no bitmap.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(imageSource, null, o);

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			Bitmap decodedBitmap = BitmapFactory.decodeFileDescriptor(imageSource, null, o2);

			// Content that is not an image decodes to null and leaves the image unchanged.
			if (decodedBitmap != null)
				redimensionaImagem(decodedBitmap);

		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (parcelFD != null)
				try {
					parcelFD.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Center-crops the bitmap to the aspect ratio wr:hr, then scales it to exactly wr by hr.
	 */
	private void redimensionaImagem(Bitmap bitmap) {
		int wr = imgw;
		int hr = imgh;
		// A new object has no size from the server, so the picture keeps its own.
		if (wr == 0 || hr == 0) {
			wr = bitmap.getWidth();
			hr = bitmap.getHeight();
		}
		float pr = (float) wr / (float) hr;

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int hf, wf, x = 0, y = 0;

		// Example with pr=2: a 3000x1000 bitmap is wider than 2000, so a 2000x1000 crop is taken
		// from x=500; a 1000x1000 bitmap becomes a 1000x500 crop from y=250.
		if (w > h * pr) {
			hf = h;
			wf = (int) ((float) h * pr);
			x = (w - wf) / 2;
		} else {
			wf = w;
			hf = (int) ((float) w / pr);
			y = (h - hf) / 2;
		}
		Bitmap bitmapfinal;

		bitmapfinal = Bitmap.createBitmap(bitmap, x, y, wf, hf);
		bitmapfinal = Bitmap.createScaledBitmap(bitmapfinal, wr, hr, true);
		imagem.setImageBitmap(bitmapfinal);

		// A fresh name under App.PathTrade replaces the camera name, so save uploads this cropped
		// PNG rather than the raw capture.
		store_image_file = "CPO" + Obj_ID + System.currentTimeMillis() + ".png";
		store_image_file_path = App.PathTrade + store_image_file;

		File file = new File(store_image_file_path);

		try {
			file.createNewFile();
			FileOutputStream ostream = new FileOutputStream(file);
			bitmapfinal.compress(Bitmap.CompressFormat.PNG, 100, ostream);
			ostream.close();
		} catch (Exception e) {
			e.printStackTrace();
			// When the write fails, the name is cleared, so save sends an empty "img".
			store_image_file = "";
		}
	}


}
