/*
 * Shows one contact received through Intent extras and lets the user invite them by SMS or email.
 * onCreate copies the extras into the Contato_* fields, wires the two invite buttons and then
 * calls setData. setData fills the text views, loads the photo from a file path and hides the
 * phone or email block whose value is empty. Both buttons build the same invitation text and pass
 * it to sendSMS or sendEmail, which hand it to another app through an Intent.
 */
package com.evrano.oneapp.contatos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.Utils;

import java.io.File;

public class ContatoView extends Activity {

	private LinearLayout sms;
	private LinearLayout email;
	private ImageView imagem;
	private Utils utils;
	
	private Boolean inicial = false;
	
	private String Contato_Img;
	private String Contato_Name;
	private String Contato_Telefone;
	private String Contato_Email;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.contato_view);
		
		Intent recebida = getIntent();
		inicial = recebida.getBooleanExtra("inicial", false);
			
		// These keys must match the ones Contatos puts on the Intent when a list row is clicked:
		// photo path, name, mobile phone and home email.
		Contato_Img = recebida.getStringExtra("Contato_Img");
		Contato_Name = recebida.getStringExtra("Contato_Name");
		Contato_Telefone = recebida.getStringExtra("Contato_Telefone");
		Contato_Email = recebida.getStringExtra("Contato_Email");
		
		imagem = (ImageView) findViewById(R.id.perfil_imagem);
		
		sms = (LinearLayout) findViewById(R.id.convidar_sms);
		sms.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("click"," sms");
				// The text is built at click time, so App.UserName_Selec is read when the button
				// is pressed, not when the screen opens.
				sendSMS(Contato_Telefone,"Hello, your friend "+App.UserName_Selec+" invites you to know the ONE THOR App. \nDownload now: https://play.google.com/store/apps/details?id=com.evrano.oneapp");					
			}
		});
		
		email = (LinearLayout) findViewById(R.id.convidar_email);
		email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i("click"," email");
				sendEmail(Contato_Email,"ONE THOR App","Hello, your friend "+App.UserName_Selec+" invites you to know the ONE THOR App. \nDownload now: https://play.google.com/store/apps/details?id=com.evrano.oneapp");					
			}
		});
		
		utils = new Utils(this,R.string.title_contato);
		utils.bloqTela(true);
		// setData runs after sms and email are assigned because it may hide both layouts.
		setData();		

	}
   
	private void setData(){
		utils.wait(false);
		
		utils.setTextView(R.id.perfil_image_explain,Contato_Name);
		
		utils.setTextView(R.id.perfil_celular_explain,this.getResources().getString(R.string.telefone));
		utils.setTextView(R.id.perfil_celular,Contato_Telefone);
		utils.setTextView(R.id.perfil_email_explain,this.getResources().getString(R.string.email));
		utils.setTextView(R.id.perfil_email,Contato_Email);
		
		// A path that names no existing file, or a file that fails to decode, leaves the layout's
		// own image in place. That includes the numeric drawable id that Contatos stores for
		// contacts without a photo.
		if(Contato_Img != null){
			File file = new File(Contato_Img);
			if(file.exists()){
				final Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		    	if(bmp != null){
		    		imagem.setImageBitmap(bmp);
		    	}
			}
		}
		
		// An empty number hides the label, the value and the SMS button together, so no SMS can be
		// started without an address. The email block below works the same way.
		if(Contato_Telefone.equals("")){
			TextView celular_ex = (TextView) findViewById(R.id.perfil_celular_explain);
			celular_ex.setVisibility(View.GONE);
			TextView celular = (TextView) findViewById(R.id.perfil_celular);
			celular.setVisibility(View.GONE);
			sms.setVisibility(View.GONE);
		}
		
		if(Contato_Email.equals("")){
			TextView email_ex = (TextView) findViewById(R.id.perfil_email_explain);
			email_ex.setVisibility(View.GONE);
			TextView email1 = (TextView) findViewById(R.id.perfil_email);
			email1.setVisibility(View.GONE);
			email.setVisibility(View.GONE);
		}
		}
	
	/**
	 * Opens the messaging app with the number and text prefilled through the "address" and
	 * "sms_body" extras, and the user still sends it. Any exception, including no app handling the
	 * type, is logged and swallowed.
	 */
	protected void sendSMS(String numero,String msg) {
		 
	    try {
        	Intent smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
        	smsIntent.setType("vnd.android-dir/mms-sms");
            smsIntent.putExtra("address", numero);
            smsIntent.putExtra("sms_body", msg);
	        startActivity(smsIntent);		        
	    } catch (Exception e) {
	    	Log.i("nao enviou"," sms");
	        e.printStackTrace();
	    }
	}
	
	/**
	 * EXTRA_EMAIL takes an array, so the single address is wrapped in one. The chooser lets the
	 * user pick an app that accepts message/rfc822. If none can be started, only a log line is
	 * written.
	 */
	protected void sendEmail(final String emailto,final String titulo,final String msg) {
		
		final String[] recipients = { emailto };
		Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		email.setType("message/rfc822");
		email.putExtra(Intent.EXTRA_EMAIL, recipients);
		email.putExtra(Intent.EXTRA_SUBJECT, titulo);
		email.putExtra(Intent.EXTRA_TEXT, msg);

		try {
				startActivity(Intent.createChooser(email, "Send mail..."));

		} catch (ActivityNotFoundException ex) {

			Log.i("nao enviou"," email");
		}
		}

}
