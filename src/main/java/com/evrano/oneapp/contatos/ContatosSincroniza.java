/*
 * Reads the device's contacts in a background task, shows those with a mobile number in a list,
 * and syncs their numbers with the server. ListViewContactsLoader walks each contact's data rows,
 * gathers phones, emails, nickname, organization and photo, caches each photo as a rounded PNG,
 * and adds one row per contact to mMatrixCursor. It also appends every kept mobile number to the
 * static contatos string. At the end of the load, sincronizar sends that string as JSON through
 * ConnServer. Users the server returns that are absent from the PHONE_CONTACTS table are inserted,
 * and then the activity closes.
 */
package com.evrano.oneapp.contatos;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.ConnServer;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContatosSincroniza extends Activity {

	// This is the Adapter being used to display the list's data.
	SimpleCursorAdapter mAdapter; 
	/**
	 * Holds one row per contact with a non-empty mobile phone. It is filled in doInBackground and
	 * handed to the adapter in onPostExecute.
	 */
	MatrixCursor mMatrixCursor;
	private ProgressDialog pDialog;

	/**
	 * Comma-separated mobile numbers with a trailing comma, e.g. "111,222,". It is reset to "" on
	 * each load and read by sincronizar.
	 */
	public static String contatos;
	private Utils utils;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contatos);
		utils = new Utils(this, R.string.title_contatos);
		pDialog = new ProgressDialog(this);
        // Mostra o dialog de sincronização
        pDialog.setMessage("Sincronizando contatos...");
        pDialog.setCancelable(false);
        pDialog.show();
				
		// The column order must match the Object[] order passed to addRow, because MatrixCursor
		// maps values by position.
		mMatrixCursor = new MatrixCursor(new String[] { BaseColumns._ID,
				"name", "photo", "homePhone",
				"mobilePhone", "workPhone",
				"nickName", "homeEmail",
				"workEmail", "companyName",
				"title" });
		
		// Stub all the column names into 'from'
		String[] from = { "name", "photo" };
		// Stub all the ids.
		int[] to = { R.id.tv_name, R.id.iv_photo };
		// setup our adapter
		
		mAdapter = new SimpleCursorAdapter(getBaseContext(),
				R.layout.contatos_list_row, null, from, to, 0);
		
		ListView lstContacts = (ListView) findViewById(R.id.lst_contacts);
		lstContacts.setAdapter(mAdapter);
		// Load the phone contacts in the background.
		ListViewContactsLoader listViewContactsLoader = new ListViewContactsLoader();
		listViewContactsLoader.execute();

		
	}

	private class ListViewContactsLoader extends
			AsyncTask<Void, Void, Cursor> {

		@Override
		protected Cursor doInBackground(Void... params) {
			Uri contactsUri = ContactsContract.Contacts.CONTENT_URI; // The content URI of the phone contacts

			// Querying the table
			// ContactsContract.Contacts.CONTENT_URI to retrieve all the
			// phone contacts.
			Cursor contactsCursor = getContentResolver().query(contactsUri,
					null, null, null, "display_name ASC "); // Sorting in ascending order

			// Clears the numbers from any earlier load so the string holds only this run's
			// contacts.
			contatos = "";
			
			// The server sync runs even when the contacts query returns no rows, so the screen closes.
			if (contactsCursor.moveToFirst()) {
				do {
					long contactId = contactsCursor.getLong(contactsCursor
							.getColumnIndex("_ID")); // Get the contact id from Contacts Table
					Uri dataUri = ContactsContract.Data.CONTENT_URI; // Get all data rows of the contact from Data table.
					// Fetches every Data row of this contact, whatever its kind. Each row's
					// MIMETYPE decides which field it fills below.
					Cursor dataCursor = getContentResolver()
							.query(dataUri,
									null,
									ContactsContract.Data.CONTACT_ID
											+ "=" + contactId, null, null);

					String displayName = "";
					String nickName = "";
					String homePhone = "";
					String mobilePhone = "";
					String workPhone = "";
									
					// Starts as the default drawable's resource id in text form.
					// SimpleCursorAdapter loads a numeric value as a resource and any other value
					// as a Uri, so a cached file path replaces it.
					String photoPath = "" + R.drawable.icauser;
					String homeEmail = "";
					String workEmail = "";
					String companyName = "";
					String title = "";
					byte[] photoByte = null;
					//
					// Now retrieve the required columns
					//
					if (dataCursor.moveToFirst()) {
						// The display name is read only from the first data row, before the loop.
						displayName = dataCursor
								.getString(dataCursor
										.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
						// When a contact has several rows of one kind, a later row overwrites the
						// earlier value, so only the last nickname, mobile number, etc. is kept.
						do {
							if (dataCursor
									.getString(
											dataCursor
													.getColumnIndex(ContactsContract.Data.MIMETYPE))
									.equals(
											ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE))
								nickName = dataCursor
										.getString(dataCursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Nickname.DATA));

							if (dataCursor
									.getString(
											dataCursor
													.getColumnIndex(ContactsContract.Data.MIMETYPE))
									.equals(
											ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
								// Phone types other than home, mobile and work are ignored.
								switch (dataCursor
										.getInt(dataCursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))) {
								case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
									homePhone = dataCursor
											.getString(dataCursor
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
									mobilePhone = dataCursor
											.getString(dataCursor
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									break;
								case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
									workPhone = dataCursor
											.getString(dataCursor
													.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									break;
								}
							}

							if (dataCursor
									.getString(
											dataCursor
													.getColumnIndex(ContactsContract.Data.MIMETYPE))
									.equals(
											ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
								switch (dataCursor
										.getInt(dataCursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))) {
								// Email types other than home and work are ignored.
								case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
									homeEmail = dataCursor
											.getString(dataCursor
													.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
									break;
								case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
									workEmail = dataCursor
											.getString(dataCursor
													.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
									break;
								}
							}

							if (dataCursor
									.getString(
											dataCursor
													.getColumnIndex(ContactsContract.Data.MIMETYPE))
									.equals(
											ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
								companyName = dataCursor
										.getString(dataCursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
								title = dataCursor
										.getString(dataCursor
												.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
							}

							if (dataCursor
									.getString(
											dataCursor
													.getColumnIndex(ContactsContract.Data.MIMETYPE))
									.equals(
											ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
								photoByte = dataCursor.getBlob(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
								if(photoByte != null) {
									// Decode the photo, round it and cache it as a PNG file
									Bitmap bitmap = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length);
									bitmap = Utils.imageRound(bitmap);

									File tempDir = getBaseContext().getCacheDir();
									// The file name uses the contact id, so contact 42 is cached
									// as <cacheDir>/wpta_42.png, and each load overwrites the same
									// file.
									File tempFile = new File(tempDir.getPath() + "/wpta_" + contactId+".png");
								    
								    FileOutputStream fOutStream;
								    try {
										fOutStream = new FileOutputStream(tempFile);
										bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutStream);
										fOutStream.flush();
										fOutStream.close();         
								    } catch (Exception e) {
								    	e.printStackTrace();
								    }								    
								    // The path is set even when writing the file threw an
								    // exception.
								    photoPath = tempFile.getPath();

								}								
							}
			
						} while (dataCursor.moveToNext());
						
						// Contacts without a mobile number are left out of the list and the sync,
						// even if they have other data.
						if (!mobilePhone.equals("")) {
							mMatrixCursor.addRow(new Object[] {
									Long.toString(contactId), displayName,
									photoPath, homePhone, mobilePhone,
									workPhone, nickName, homeEmail, workEmail,
									companyName, title });
							ContatosSincroniza.contatos = ContatosSincroniza.contatos + mobilePhone +",";
						}
						
					} 					
					dataCursor.close();

				} while (contactsCursor.moveToNext());
			}
			contactsCursor.close();
			pDialog.cancel();
			sincronizar();
			return mMatrixCursor;
			
		}
		
		@Override
		protected void onPostExecute(Cursor cursor) {

			// show the loaded contacts
			mAdapter.swapCursor(cursor);
		}
		
	}
	

    /**
     * Builds the sync request: locale, the user and device numbers from App, the "SINC" command,
     * version "1" and the collected mobile numbers. A JSONException is only printed, so the
     * request is still sent with the keys added so far.
     */
    private void sincronizar() {
    	JSONObject js = new JSONObject();
		try {
    		js.put("i", Locale.getDefault().toString()); // Language
    		js.put("o", App.userNumber);    		    		
    		js.put("u", App.deviceNumber);    		
    		js.put("x", "SINC");    		    		
    		js.put("a", "1"); // versão
			js.put("c", contatos); // lista de celulares separados por vírgula
		} catch (JSONException e) {
			e.printStackTrace();
		}
		        
        // Executa Request no Servidor
        rwStoreServer(js.toString(), "");
    }
    
    private void rwStoreServer(String url, String arq){
    	ConnServer wServer = new ConnServer(App.urlString, url, arq, this);
    	wServer.onWServerEvent(new OnWServerListener(){
			@Override
			public void onSuccess(JSONObject obj) {				
		          try {
					// Entries in "dd" are handled only when "st" equals "ok", ignoring case. Each
					// entry needs User_ID, User_Nome, User_FileURL and User_MsgStatus, or a
					// JSONException stops the loop.
					if (obj.getString("st").equalsIgnoreCase("ok")) {//retorno para adicionar
					    JSONArray dd;
					    dd = obj.getJSONArray("dd");
						for (int i = 0; i < dd.length(); i++) {
							JSONObject lin = dd.getJSONObject(i);
							String user_id = lin.getString("User_ID");
							
				    		String query = "SELECT user_id,version FROM PHONE_CONTACTS WHERE user_id="+ DatabaseUtils.sqlEscapeString(user_id);				    		
				    		Cursor c1 = App.sqlHandler.selectQuery(query);
				    		
				    		if (c1 != null){
				    		   // An entry is inserted only when no PHONE_CONTACTS row has that
				    		   // user_id, so existing contacts keep their stored version and data.
				    		   if (c1.getCount() == 0){// not found
									Log.i("add", "adicionando contato "+user_id);									
									addItem(lin.getString("User_Nome"),user_id,lin.getString("User_FileURL"),"0",lin.getString("User_MsgStatus"));									
				    		   }
				    		   c1.close();
				    		}
				        }
					}
		            // Closes the screen once "st" has been read, whether or not it was "ok". If
		            // reading "st" throws, finish is skipped.
		            finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}    		
    	});
    }	
    
   	
    /**
     * Number is stored in the user_id column, and sync inserts pass Version as "0". Each value is
     * escaped with sqlEscapeString before being placed in the SQL text.
     */
    private void addItem(String Name, String Number, String Imagem, String Version, String Status) {
		String query = "INSERT INTO PHONE_CONTACTS(name,user_id,image,version,msgstatus) " +
						"values ("+ DatabaseUtils.sqlEscapeString(Name) +","+ DatabaseUtils.sqlEscapeString(Number) +","+ DatabaseUtils.sqlEscapeString(Imagem) +","+DatabaseUtils.sqlEscapeString(Version)+","+DatabaseUtils.sqlEscapeString(Status)+")";		
		App.sqlHandler.executeQuery(query);
		Log.i("banco", "query "+query);
		
    }
    
  
}
