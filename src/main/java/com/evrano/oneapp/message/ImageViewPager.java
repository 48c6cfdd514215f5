/*
 * Shows a swipeable gallery of the image messages exchanged with the selected contact. onCreate
 * fills two parallel static arrays, images (local file paths) and id_list (server ids), with the
 * tapped image first and the contact's other images after it, newest first. TouchImageAdapter
 * builds one TouchImageView per page. It decodes the local file when it exists and otherwise calls
 * downloadMedia, which requests the media by server id, saves the returned bytes under
 * App.PathAudio and shows them on that view. The arrays must be filled before the adapter is set,
 * because the adapter reads them by page position.
 */
package com.evrano.oneapp.message;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evrano.oneapp.R;
import com.evrano.oneapp.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewPager extends Activity {

	/**
	 * Index i of images and index i of id_list always describe the same page, so both lists must
	 * be appended in step.
	 */
	public static String[] images;
	public static String[] id_list;

	private Utils utils;


	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view_pager);
		Intent recebida = getIntent();

		String midiaSelecionada = recebida.getStringExtra("midiaSelecionada");
		String id_srv = recebida.getStringExtra("id_srv");

		utils = new Utils(this, R.string.imagem);
		utils.setTextView(R.id.action_button_back,"");
		utils.setTextView(R.id.action_button_next,"");
		ArrayList<String> list;
		list = new ArrayList<String>();
        // The selected media is added first so it becomes page 0, the page the pager opens on; its
        // server id comes from the id_srv extra.
        list.add(App.PathAudio +  midiaSelecionada);

		ArrayList<String> list_id = new ArrayList<String>();
		list_id.add(id_srv);
		// Excluding the selected content keeps it from appearing twice. The remaining images are
		// ordered by descending id, so newer rows follow page 0.
		String query = "SELECT * FROM TALK WHERE User_ID="+App.User_ID_Selec+" AND type='Imagem' AND content!='" + String.valueOf(midiaSelecionada).replace("'", "''") + "' ORDER BY id DESC";
		Cursor cursor = App.sqlHandler.selectQuery(query);
		if (cursor != null && cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					list.add(App.PathAudio + cursor.getString(cursor.getColumnIndex("content")));
					list_id.add(cursor.getString(cursor.getColumnIndex("id_srv")));

				} while (cursor.moveToNext());
			}
		}
		cursor.close();

		images = new String[list.size()];

		images = list.toArray(images);

		id_list = new String[list_id.size()];

		id_list = list_id.toArray(id_list);

		ExtendedViewPager mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
		// The adapter is set only now because getCount reads images.length and would fail on a
		// null array.
		mViewPager.setAdapter(new TouchImageAdapter());

	}

	class TouchImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			TouchImageView img = new TouchImageView(container.getContext());

			// A missing local file means the media was never saved on this device, so it is
			// fetched using the server id at the same position.
			File file = new File(images[position]);
			if(file.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
				img.setImageBitmap(bmp);
			}else{
				String query = "?p="+App.deviceNumber+"&u="+App.userNumber+"&i="+id_list[position]+"&x=DOWN";
				downloadMedia(query, img);
			}

			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity and destroyItem casts the key back to a View.
			container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return img;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	public static void downloadMedia(String str, final TouchImageView img){
		Log.e("http", "TX : waitMessage = true "+ App.urlString +str);

		// Newlines are turned into spaces so the query stays a single line when appended to the
		// URL.
		str = str.replace("\n"," ");

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("allowedContentTypes", "text/json");

		String[] allowedContentTypes = new String[]{"audio/mpeg", "text/json"};
		client.setTimeout(0);

		client.post(App.urlString + str,params, new BinaryHttpResponseHandler(allowedContentTypes) {
            public void onSuccess(int statusCode, Header[] head, byte[] bytes) {

					String hType = "";
					String hContent = "";

					Log.i("info", String.valueOf(head.length));
					Log.i("http", String.valueOf(head[0]));
					Log.i("http", String.valueOf(head[1]));

					// When a header name appears more than once, the last value wins.
					for (int i = 0; i < head.length; i++) {
						if (head[i].getName().equals("Content-Type"))
							hType = head[i].getValue();

						if (head[i].getName().equals("Content"))
							hContent = head[i].getValue();
					}

					// The JSON metadata arrives in a custom Content header, while the body bytes
					// hold the media itself; an empty header means there is nothing to save.
					if (hContent.toString().equalsIgnoreCase("")) {
						Log.i("http", "Sem Resposta");
					} else {
						Log.d("http", "RX : " + hContent.toString());
						try {
							JSONObject json = new JSONObject(hContent);
							// Only responses typed audio/mpeg are written to disk; any other type
							// is read and then ignored.
							if (hType.equalsIgnoreCase("audio/mpeg")) {

								String nameFile = "";
								if (json.getString("tp").equals("Imagem") || json.getString("tp").equals("Video"))
									nameFile = json.getString("ct");

									File file = new File(App.PathAudio + nameFile);
									FileOutputStream fos = null;
									try {
										// A file name from the server that resolves outside
										// App.PathAudio, for example "../x.png", is rejected. The
										// FileNotFoundException lands in the catch below, so
										// nothing is written or shown.
										if (!isInsideFolder(new File(App.PathAudio), file))
											throw new FileNotFoundException(nameFile);
										fos = new FileOutputStream(file);
										fos.write(bytes);
										// The view is set from the downloaded bytes directly,
										// without reading back the file that was just written.
										img.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
									} catch (FileNotFoundException e) {
										Log.i("info", "File not found" + e);
									} catch (IOException e) {
										Log.i("info", "Exception while writing file " + e);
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

						} catch (JSONException e) {
							Log.i("http", "Falha" + e.getMessage());
                        }
                    }
            }

            public void onStart() {
                // called before request is started
            }

            public void onProgress(int tx, int total) {
                Log.i("info", "Baixando " + tx + "/" + total);
			}

            public void onFinish() {
            }

            public void onFailure(Throwable e) {
                Log.i("info", "Falha de Rede " + e.toString());
            }
        });

	}

	/**
	 * Both paths are made canonical so ".." and links are resolved. The trailing separator stops
	 * "/media" from matching "/media2/x".
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator))
			folderPath = folderPath + File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}

}
