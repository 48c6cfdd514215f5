/*
 * Runs first-time sign-in and push registration. On creation it gets a push registration ID,
 * reusing one saved for the current app version or else registering on a background thread, and
 * then reads the local USU table. If a row exists, it loads the user and store IDs, sets
 * App.Authenticate to 4 and moves straight to MenuActivity. Otherwise it shows a form whose button
 * first sends the number and name (state 0 to 1) and then sends the verification code with the
 * registration ID (1 to 2). Server replies come back through the static setResposta, which reaches
 * the last created instance via vfrmLogin and switches the form between number entry and code
 * entry.
 */
package com.evrano.oneapp.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evrano.oneapp.R;
import com.evrano.oneapp.menu.MenuActivity;
import com.evrano.oneapp.utils.ToastManager;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class frmLogin extends Activity {

	private EditText e_numero, e_nome, e_code;
	private Button b_login;
	/**
	 * Counts "deny" replies in a row; the other reply kinds reset it, and the fourth deny sends
	 * the user back to number entry.
	 */
	private int invalidCode = 0;
	private LinearLayout v_fade;
	/**
	 * True only when the login form was shown; startInt passes it on to PerfilActivity.
	 */
	private boolean inicial = false;
	/**
	 * Static handle used by startExt and setResposta, so they act on whichever instance last ran
	 * onCreate.
	 */
	public static frmLogin vfrmLogin;
	GoogleCloudMessaging gcm;
	Context context;
	String regid;
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	String SENDER_ID = "YOUR_GCM_SENDER_ID";//numero do google project do google cloud
	static final String TAG = "login";

	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	/**
	 * This string is the preference key under which the version code is saved, not a version
	 * itself.
	 */
	private static final String PROPERTY_APP_VERSION = "2";

	AtomicInteger msgId = new AtomicInteger();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		vfrmLogin = this;//referencia para submenu chamado
		// App.Authenticate drives the form: 0 nothing sent, 1 number sent and awaiting a code, 2
		// code sent, 4 user already stored.
		App.Authenticate = 0;// valor inicial

		//Registro do PushNotification.
		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			// Returns "" when nothing is stored or the app version changed, which triggers a fresh
			// registration.
			regid = getRegistrationId(context);	
			if (regid.isEmpty()) {
				Log.e(TAG,"registrar no background");
				registerInBackground();
			}
		} else {
			Log.e(TAG, "No valid Google Play Services APK found.");
		}
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getSimCountryIso();
        Log.e(TAG, "Code:"+countryCode);
        App.regid = regid;
        

		/// Load data
		String query = "SELECT user_id,loja_id FROM USU";

		Cursor c1 = App.sqlHandler.selectQuery(query);
		// Any row means the user is already registered; only the first row is read.
		if (c1!=null && c1.getCount() != 0 ) {
				if (c1.moveToFirst()) {
					App.userNumber = c1.getString(c1.getColumnIndex("user_id"));
					App.Loja_ID = c1.getString(c1.getColumnIndex("loja_id"));
					Log.e("keep", "Usuario");
				}

				App.Authenticate = 4;

				// finish() only schedules the close, so starting MenuActivity afterwards still
				// works and Back does not return here.
				finish(); 
				Intent i = new Intent();				
				i.setClass(this, MenuActivity.class); 
				startActivity(i);
			
		} else {
			LinearLayout rl_login = (LinearLayout) findViewById(R.id.rl_login);
			inicial = true;
			rl_login.setVisibility(View.VISIBLE);
			b_login = (Button) findViewById(R.id.sender_login);
			e_numero = (EditText) findViewById(R.id.e_numero);
			e_nome = (EditText) findViewById(R.id.e_nome);
			e_code = (EditText) findViewById(R.id.e_code);
			// Must come after the findViewById calls above, because it uses b_login, e_numero and
			// e_nome.
			setEnableLogin();

			b_login.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					// Checks run in order: empty number, empty name, then length; "1234567890" (10
					// characters) fails with invalid_number, while 11 or more characters go on to
					// send.
					if (App.Authenticate == 0) { //Nenhuma Authenticacaoado
						if (e_numero.getText().toString()
								.equalsIgnoreCase("")) {
							e_numero.setError("Insert_Number!");
							e_numero.requestFocus();

						} else if (e_nome.getText().toString()
								.equalsIgnoreCase("")) {
							e_nome.setError("Entry_Name!");
							e_nome.requestFocus();

						} else if (!(e_numero.getText().length() >= 11)) {
							e_numero.setError(getString(R.string.invalid_number));
							App.Authenticate = 0;
							e_numero.requestFocus();

						} else if (!e_numero.getText().toString().isEmpty()
								&& !e_nome.getText().toString().isEmpty()) {
							App.userNumber = e_numero.getText().toString();
							App.UserName_Selec = e_nome.getText().toString();
							App.Authenticate = 1;
							// The dialog is kept on App so that Resposta can dismiss it when the
							// reply arrives.
							App.progress = ProgressDialog.show(frmLogin.this,
									getString(R.string.wait),
									getString(R.string.Initialization), true);
							// Enviar numero para servidor
							String json = "[{'i':'" + jsonText(Locale.getDefault().toString()) 
							                    + "','n':'" + jsonText(App.UserName_Selec) 
											    + "','p':'" + jsonText(App.deviceNumber) 
											    + "','u':'" + jsonText(App.userNumber) 
											    + "','x':'GTKC'}]";
							App.appKeep.webJsonCode(json, "", 40000);
						}
						
					} else if (App.Authenticate == 1) {//se Código for enviado.
						// An empty code does nothing and leaves the state at 1.
						if (!e_code.getText().toString().isEmpty()) {
							String Cod = e_code.getText().toString();
							// The state moves to 2 before sending; a "deny" reply puts it back to
							// 1.
							App.Authenticate = 2;
							String json = "[{'i':'"
									+ jsonText(Locale.getDefault().toString())
									+ "','n':'"
									+ jsonText(App.UserName_Selec)
									+ "','p':'"
									+ jsonText(App.deviceNumber)
									+ "','u':'"
									+ jsonText(App.userNumber)
									+ "','c':'"
									+ jsonText(Cod) + "','t':'"+jsonText(regid)+"','x':'GTCC'}]";							
							App.appKeep.webJsonCode(json, "", 40000);
						}
					}

				}
			});
		}
		c1.close();
	}
	
	// Escapes a value for use inside a quoted string of the request
	static String jsonText(String s) {
		if (s == null)
			return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char ch = s.charAt(k);
			switch (ch) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (ch < 0x20)
					sb.append(String.format("\\u%04x", (int) ch));
				else
					sb.append(ch);
			}
		}
		return sb.toString();
	}

	// Opens the profile screen after one second
	private void continua(){
       CountDownTimer Timer;
       
       // The tick interval equals the total time, so onTick has nothing to do, and onFinish calls
       // startInt on the main thread after 1000 ms.
       Timer = new CountDownTimer(1000, 1000) {
           @Override
           public void onTick(long millisUntilFinished) {
           }
           @Override
           public void onFinish() {
                 startInt();
           }
      };
      Timer.start();
      
         
	}

	/**
	 * Needs an instance to have run onCreate first; otherwise vfrmLogin is null.
	 */
	public static void startExt(){
		vfrmLogin.startInt();
	}

	/**
	 * Adds the "inicial" extra only when the login form was shown, then closes this screen so Back
	 * does not return to it.
	 */
	public void startInt(){
		Intent i = new Intent();
		
		if (inicial)
			i.putExtra("inicial", true);
		i.setClass(this, PerfilActivity.class);
		startActivity(i);

		finish();
	}
	
	/**
	 * Same precondition as startExt; in addition, App.progress must already be shown, because
	 * Resposta dismisses it first.
	 */
	public static void setResposta(String resp, String msg){
		vfrmLogin.Resposta(resp, msg);
	}

	// recebe valor de resposta do servidor.
	private void Resposta(String resp,String msg) {

		String m;
		
		App.progress.dismiss();
		if (resp.equalsIgnoreCase("neterror")){
			ToastManager.show(this, getString(R.string.net_not_found), 2);;
			invalidCode = 0;
			App.Authenticate = 0;// Authenticacaoado negada
			setEnableLogin();
		} else {
			// "wait" means a code was requested: the form switches to code entry and the state
			// stays 1.
			if (resp.equalsIgnoreCase("wait")) {

				m = getString(R.string.wait);
				// solicita codigo para server
				Toast.makeText(frmLogin.this,m, Toast.LENGTH_SHORT).show();
				setEnableCode();
				invalidCode = 0;
				
			} else if (resp.equalsIgnoreCase("neterror")) {
				ToastManager.show(this, getString(R.string.net_not_found), 2);;
				invalidCode = 0;
				App.Authenticate = 0;// Authenticacaoado negada
				m = getString(R.string.net_not_found);
				
				setEnableLogin();
			} else if (resp.equalsIgnoreCase("deny")) {
				// Codigo não valido.
				App.Authenticate = 1;
				Toast.makeText(frmLogin.this,
						getString(R.string.invalid_code), Toast.LENGTH_SHORT)
						.show();
				
				// Example: the first three denies (count 1 to 3) keep code entry open; the fourth
				// makes the count 4 > 3, resets the state to 0 and shows the number form.
				invalidCode++;
				if (invalidCode > 3) {
					App.Authenticate = 0;// Authenticacaoado negada
					setEnableLogin();
				} else {
					setEnableCode();
				}
			} else if (resp.equalsIgnoreCase("ok")) {
				// nothing to do here
			} else {
				// Any unrecognised reply is treated as a rejected number and fully resets the
				// form.
				App.Authenticate = 0;
				invalidCode = 0;
				Log.e(TAG,"registrar no background");
				m = getString(R.string.invalid_number);
				Toast.makeText(frmLogin.this, m,
						Toast.LENGTH_SHORT).show();

				setEnableLogin();
				
			}
		}
	}

	/**
	 * Hides the code field and its label, then clears and enables the number and name fields.
	 */
	private void setEnableLogin() {
		TextView e_code = (TextView) findViewById(R.id.e_code);
		e_code.setVisibility(View.GONE);
		TextView e_numero_label = (TextView) findViewById(R.id.e_numero_label);
		e_numero_label.setVisibility(View.GONE);
		e_numero.requestFocus();
		e_numero.setText("");
		e_numero.setVisibility(View.VISIBLE);
		e_numero.setEnabled(true);

		e_nome.setText("");
		e_nome.setVisibility(View.VISIBLE);
		e_nome.setHint("Entry Name");
		e_nome.setEnabled(true);

		b_login.setEnabled(true);
	}

	/**
	 * Clearing the number field does not touch App.userNumber, which was already saved when the
	 * number was sent.
	 */
	private void setEnableCode() {
		TextView e_numero_label = (TextView) findViewById(R.id.e_numero_label);
		e_numero_label.setVisibility(View.VISIBLE);
		e_numero_label.setText(R.string.msg_numero_code);

		e_numero.setText("");
		e_numero.setVisibility(View.GONE);

		e_nome.setText("");
		e_nome.setVisibility(View.GONE);

		TextView e_code = (TextView) findViewById(R.id.e_code);
		e_code.setText("");
		e_code.setVisibility(View.VISIBLE);

		b_login.setEnabled(true);
	}
	
	/**
	 * Returns true only on SUCCESS; for a recoverable error it also shows Google's resolution
	 * dialog with request code 9000.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.e("DEBUG", "This device is not supported.");
	        }
	        return false;
	    }
	    return true;
	}	
	
	/**
	 * Reads this package's versionCode; a NameNotFoundException is rethrown unchecked.
	 */
	private static int getAppVersion(Context context) {
	    try {
	    	context.getPackageManager();
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        Log.e(TAG, "getAppVersion"+packageInfo.versionCode);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    	Log.e(TAG, "erro getAppVersion2");
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	/**
	 * Saves the ID together with the current version code so that getRegistrationId can reject it
	 * after an upgrade; commit() writes synchronously, which is acceptable on the background
	 * thread that calls it.
	 */
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    int appVersion = getAppVersion(context);
	    Log.e(TAG, "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}	
	
	/**
	 * All push values live in one private preferences file named after this class.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
	    return getSharedPreferences(frmLogin.class.getSimpleName(),
	            Context.MODE_PRIVATE);
	}	

	private String getRegistrationId(Context context) {
	    final SharedPreferences prefs = getGcmPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        Log.e(TAG, "Registration not found.");
	        return "";
	    }
	    // A stored ID from another app version is not used
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(this);
	    if (registeredVersion != currentVersion) {
	        Log.e(TAG, "App version changed.");
	        return "";
	    }
	    return registrationId;
	}	
	
	/**
	 * gcm.register blocks, so it runs in doInBackground. On success the regid field is updated and
	 * saved; on an IOException only a log line is written and nothing is saved, so the next
	 * onCreate tries again.
	 */
	private void registerInBackground() {
	    new AsyncTask<Void, Void, String>() {
	        @Override
	        protected String doInBackground(Void... params) {
	            String msg = "";
	            try {
	                Log.e(TAG, "dentro do  do in background");
	                if(gcm==null){
	                    gcm = GoogleCloudMessaging.getInstance(context);
	                }	                
	                // The field is written on the worker thread, after onCreate has already copied
	                // regid into App.regid.
	                regid = gcm.register(SENDER_ID);
	        	
	                msg = "Device registered, registration ID=" + regid;
	               
	                sendRegistrationIdToBackend();

	                // Persist the regID - no need to register again.
	                storeRegistrationId(frmLogin.this, regid);
	                Log.e(TAG, "Registrado agora");
	            } catch (IOException ex) {
	                Log.e(TAG, "erro no do in background");
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }

	    }.execute(null, null, null);
	    
	    }	
	
	 private void sendRegistrationIdToBackend() {
		}	

	}
