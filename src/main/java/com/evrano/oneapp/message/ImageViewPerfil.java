/*
 * Full-size view of the selected contact's profile picture. It reads App.User_Name_select for the
 * title and App.User_Imagem_select as a file name under App.PathPerfil, then decodes that whole
 * file on the main thread.
 */
package com.evrano.oneapp.message;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.utils.Utils;

import java.io.File;

/**
 * Shows the picture of the contact selected in App, opened from PerfilConversation.
 */
public class ImageViewPerfil extends Activity {

	private Utils utils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_view_perfil);

		utils = new Utils(this, R.string.imagem);
		utils.setTextView(R.id.action_bar_titulo, App.User_Name_select);

		// An empty image name or a missing or undecodable file leaves the view empty.
		if (!App.User_Imagem_select.equalsIgnoreCase("")) {
			// The name is appended to App.PathPerfil as text, so that path must end with a
			// separator.
			File file = new File(App.PathPerfil + App.User_Imagem_select);
			if (file.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
				if (bmp != null) {
					((ImageView) findViewById(R.id.perfil_imagem_grande)).setImageBitmap(bmp);
				}
			}
		}
	}
}
