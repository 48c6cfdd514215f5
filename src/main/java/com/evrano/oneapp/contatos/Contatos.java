/*
 * Lists the device's address-book contacts and syncs their mobile numbers with the server.
 * onCreate shows a progress dialog, sets up an empty list and starts ListViewContactsLoader. The
 * loader reads every contact from ContactsContract on a background thread, fills mMatrixCursor and
 * appends mobile numbers to contatos, and onPostExecute then hands the cursor to the list. Tapping
 * a row opens ContatoView with that row's values. The sync button sends contatos through
 * rwStoreServer, which inserts returned users missing from PHONE_CONTACTS and closes the screen
 * when any were added.
 */
package com.evrano.oneapp.contatos;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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

public class Contatos extends Activity {
    // This is the Adapter being used to display the list's data
    SimpleCursorAdapter mAdapter;
    /**
     * Built in onCreate with a fixed column list. Values are positional, so every addRow array
     * must keep that order, and the _id column is required by the cursor adapter.
     */
    MatrixCursor mMatrixCursor;
    private Handler updateBarHandler;
    private ProgressDialog pDialog;
    private Utils utils;
    /**
     * Comma-terminated list of mobile numbers; for example, two contacts give "111,222,". The
     * loader appends to it from its background thread, and sincronizar sends whatever it holds at
     * click time, so a press before loading ends sends a partial list.
     */
    private String contatos = "";
    /**
     * Shown while a server request is in flight. It is replaced on each rwStoreServer call and
     * dismissed in the success callback.
     */
    private Dialog progress;
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.contatos);

        utils = new Utils(this, R.string.title_contatos);
        
        final ImageView btn_sinc = (ImageView) findViewById(R.id.action_bar_sinc);
        btn_sinc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sincronizar();
			}
        });
        
        
        // Shown before the loader starts and cancelled by the loader itself through
        // updateBarHandler. setCancelable(false) keeps the back key from closing it while contacts
        // are read.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Reading contacts...");
        pDialog.setCancelable(false);
        pDialog.show();
        // Created on the UI thread, and it must exist before the loader executes, because the
        // background thread posts its dialog updates through it.
        updateBarHandler = new Handler(); 
        
        // Create a MatrixCursor
        mMatrixCursor = new MatrixCursor(new String[] { "_id",
                "name", "photo", "details", "homePhone",
                "mobilePhone", "workPhone", "nickName", "homeEmail",
                "workEmail", "companyName", "title" });

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new SimpleCursorAdapter(getBaseContext(),
                R.layout.contatos_list_row, null, new String[] {
                        "name",
                        "photo" }, new int[] {
                        R.id.tv_name, R.id.iv_photo }, 0);
        // The adapter starts with no cursor, so the list stays empty until onPostExecute swaps in
        // mMatrixCursor. Only name and photo are bound per row. SimpleCursorAdapter binds the
        // photo text as a drawable id when it parses as an integer, and otherwise as a URI.
        final ListView lstContacts = (ListView) findViewById(R.id.lst_contacts);
        lstContacts.setAdapter(mAdapter);
        lstContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// getItem returns the cursor already moved to the clicked row, so the column reads
				// below come from that contact.
				Cursor cursor = (Cursor) mAdapter.getItem(position);
		        Log.i("position", String.valueOf( cursor.getString(cursor.getColumnIndex("homeEmail")) ));
		      
		        Intent i1 = new Intent(Contatos.this,ContatoView.class);
			    // These keys must match what ContatoView reads. Only the mobile phone and home
			    // email are passed, so the other numbers and addresses in the row do not reach the
			    // detail screen.
			    i1.putExtra("Contato_Img", String.valueOf( cursor.getString(cursor.getColumnIndex("photo")) ));
			    i1.putExtra("Contato_Name", String.valueOf( cursor.getString(cursor.getColumnIndex("name")) ));
			    i1.putExtra("Contato_Telefone", String.valueOf( cursor.getString(cursor.getColumnIndex("mobilePhone")) ));
			    i1.putExtra("Contato_Email", String.valueOf( cursor.getString(cursor.getColumnIndex("homeEmail")) ));
			    startActivity(i1);
				
			}
        });
        
        // Create an instance of our worker to fetch and display
        // contacts
        ListViewContactsLoader listViewContactsLoader = new ListViewContactsLoader();
        // Runs asynchronously; onCreate returns while contacts are still being read.
        listViewContactsLoader.execute();
    }
    
    /**
     * Builds the request as a JSON object holding the locale, App.userNumber, App.deviceNumber,
     * the fixed values "SINC" and "1", and contatos, then sends its text. A JSONException is only
     * printed, and the request still goes out with the fields put before it.
     */
    private void sincronizar() {

	    	JSONObject js = new JSONObject();
	    	
	        try {
	        	
			    js.put("i", Locale.getDefault().toString());
	    	    js.put("o", App.userNumber);
	    	    js.put("u", App.deviceNumber);

			    js.put("x", "SINC");
			    js.put("a", "1");
			    js.put("c", contatos);
	        	
					} catch (JSONException e) {
						e.printStackTrace();
					}
	        
	        rwStoreServer(js.toString(),"");

	}
    
    /**
     * Sends the request text through ConnServer to App.urlString and handles the reply in the
     * listener. The reply must have st equal to ok, ignoring case, and a dd array of users. For
     * each User_ID not already in PHONE_CONTACTS, a row is inserted with version "0", and the
     * activity finishes if at least one was added.
     */
    private void rwStoreServer(String url,String arq){
		progress = ProgressDialog.show(this, getResources().getString(R.string.wait)+"...",  
				getResources().getString(R.string.processing), true);
		ConnServer wServer = new ConnServer(App.urlString,url,arq,this);
		wServer.onWServerEvent(new OnWServerListener() {
			
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					
					// Set only when a user is inserted, so a reply whose users are all known
					// leaves the activity open.
					Boolean exit = false;
					
					if(obj.getString("st").equalsIgnoreCase("ok")){

					JSONArray dd = obj.getJSONArray("dd");
					 
					for(int i=0;i<dd.length();i++){
						JSONObject lin = dd.getJSONObject(i);
						
						String user_id = lin.getString("User_ID");
						
						// A null cursor or an existing row for this user_id skips the insert; the
						// cursor is closed in both non-null cases.
						String query = "SELECT user_id,version FROM PHONE_CONTACTS WHERE user_id='"+escapeSql(user_id)+"'";
						Cursor c1 = App.sqlHandler.selectQuery(query);
						if (c1 != null && c1.getCount() == 0) {
							exit = true;
							Log.i("add", "adicionando contato "+user_id);
							addItem(lin.getString("User_Nome"), user_id, lin.getString("User_FileURL"), "0", lin.getString("User_MsgStatus"));	
						}
						if (c1 != null) c1.close();
					}
					}
										
					if(exit){
						finish();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			
				// Sits after the try, so the dialog also goes away when the reply lacks st or dd
				// and the JSONException is caught.
				progress.dismiss();
			}
		});
	}
    
    /**
     * Builds one INSERT with every value escaped and quoted. The value order must match the column
     * list: name, user_id, image, version, msgstatus.
     */
    private void addItem(String Name, String Number,String Imagem,String Version,String Status){

		String query = "INSERT INTO PHONE_CONTACTS(name,user_id,image,version,msgstatus) values ('" + escapeSql(Name) + "','"+escapeSql(Number)+"','"+escapeSql(Imagem)+"','"+escapeSql(Version)+"','"+escapeSql(Status)+"')";
		App.sqlHandler.executeQuery(query);
		Log.i("banco", "query "+query);

	}

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: O'Neil becomes O''Neil, which SQL reads back as O'Neil. Null passes through
        // unchanged.
        return value == null ? null : value.replace("'", "''");
    }
    
    /**
     * Worker (subclass of AsyncTask) that is responsible for loading the
     * ListView via a background thread.
     */
    private class ListViewContactsLoader extends AsyncTask<Void, Void, Cursor> {

        /**
         * Runs off the UI thread and makes a second query over each contact's Data rows. Each
         * row's MIMETYPE decides which field it fills, and a later row of the same kind overwrites
         * an earlier one, so a contact with two mobile numbers keeps the last. Only contacts whose
         * details text is not empty are added, and the same mMatrixCursor object is returned.
         */
        @Override
        protected Cursor doInBackground(Void... params) {
        	
            // Get a cursor that points to the contacts data
            final Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
            // All contacts sorted by display name; an empty result skips the loop below and the
            // still-empty mMatrixCursor is returned.
            final Cursor contactsCursor = getContentResolver().query(contactsUri, null, null, null, 
                    ContactsContract.Data.DISPLAY_NAME + " ASC "); // SORT ORDER
            
            String nickName;
            String homePhone;
            String mobilePhone;
            String workPhone;
            String photoPath;
            // Get a cursor to hold our row data
            final Uri dataUri = ContactsContract.Data.CONTENT_URI;
            Cursor dataCursor;
            final int[] progress= new int[1];
            
			
            // If the cursor returned is valid, get the phone number
            if (contactsCursor.moveToFirst()) {
                do {
                    // Get theId of the person in the contact list then use it
                    // to create a cursor pointing at this person.
                    final long contactId = contactsCursor.getLong(contactsCursor.getColumnIndex("_ID"));
                    dataCursor = getContentResolver().query(dataUri, null,
                            ContactsContract.Data.CONTACT_ID + "=" + contactId, null, null);

                    // initially, these are blank.
                    nickName = "";
                    homePhone = "";
                    mobilePhone = "";
                    workPhone = "";
                    // The default photo value is the drawable id as text, which the adapter's
                    // image binding resolves as a resource.
                    photoPath= "" + R.drawable.icauser;
                    // initially, these are blank.
                    String emailHome= "";
                    String emailWork= "";
                    String companyName= "";
                    String title= "";
                    
                    // If this cursor is valid, fetch the data
                    if (dataCursor.moveToFirst()) {
                        // Read once from the first data row of the contact.
                        final String displayName = dataCursor
                                .getString(dataCursor
                                        .getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        
                        
                        // Get the Nick name
                        do {
                            if (dataCursor
                                    .getString(
                                            dataCursor
                                                    .getColumnIndex(ContactsContract.Data.MIMETYPE))
                                    .equals(ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)) {
                                nickName = dataCursor
                                        .getString(
                                                dataCursor
                                                        .getColumnIndex(ContactsContract.CommonDataKinds.Nickname.NAME));
                            }

                            // Get the home, mobile and work phones
                            if (dataCursor
                                    .getString(
                                            dataCursor
                                                    .getColumnIndex(ContactsContract.Data.MIMETYPE))
                                    .equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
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
                            
                            // Get the home and work email
                            if (dataCursor
                                    .getString(
                                            dataCursor
                                                    .getColumnIndex(ContactsContract.Data.MIMETYPE))
                                    .equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                                switch (dataCursor
                                        .getInt(dataCursor
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE))) {
                                case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
                                    emailHome = dataCursor
                                            .getString(dataCursor
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    break;

                                case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
                                    emailWork = dataCursor
                                            .getString(dataCursor
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    break;
                                }
                            }
                            
                            // Get Organization details
                            if (dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE)).equals(
                                            ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                                companyName = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                title = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));
                            }
                            
                            // Get Photo
                            if (dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.Data.MIMETYPE)).equals(
                                            ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
                                // A photo row without a blob keeps the current photoPath.
                                final byte[] photoByte = dataCursor.getBlob(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
                        		if (photoByte != null) { 
                        			Bitmap bitmap = BitmapFactory.decodeByteArray(photoByte, 0, photoByte.length);
  
                        			bitmap = utils.imageRound(bitmap);
                        			
                        			// Save the rounded image as a temp file; its path is kept in the cursor
                        			// and later passed on through Intent extras instead of the raw bytes.
                        			final File cacheDirectory = getBaseContext().getCacheDir();
                        			// One file per contact id; for example, id 42 gives
                        			// wpta_42.png in the cache directory, and loading again
                        			// overwrites it.
                        			final File tmpFile = new File(cacheDirectory.getPath() + "/wpta_" + contactId
                        					+ ".png");
                        			FileOutputStream fOutStream=null;
                        			try {
                        				fOutStream = new FileOutputStream(tmpFile);
                        				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutStream);
                        				fOutStream.flush();
                        				fOutStream.close();
                        			} catch (Exception e) {
                        				e.printStackTrace();
                        			}
                        			photoPath = tmpFile.getPath();
                        		}
                            }
                            
                        } while (dataCursor.moveToNext());

                        
                        // Each non-empty field adds a labelled line; for example, home 111 and
                        // mobile 222 give "HomePhone : 111\nMobilePhone : 222\n". A contact with
                        // only a name or photo yields an empty string and is left out of the list.
                        String details = "";
                        // Concatenate the Phone numbers
                        if (homePhone != null && !homePhone.equals(""))
                        {
                            details = "HomePhone : " + homePhone + "\n";
                        }
                        if (mobilePhone != null && !mobilePhone.equals(""))
                        {
                            details = details + "MobilePhone : " + mobilePhone + "\n";
                        }
                        if (workPhone != null && !workPhone.equals(""))
                        {
                            details = details + "WorkPhone : " + workPhone + "\n";
                        }

                        // Concatenate nick name
                        if (nickName != null && !nickName.equals(""))
                        {
                            details = details + "NickName : " + nickName + "\n";
                        }

                        // Concatenate email
                        if (emailHome != null && !emailHome.equals(""))
                        {
                            details = details + "HomeEmail : " + emailHome + "\n";
                        }
                        if (emailWork != null && !emailWork.equals(""))
                        {
                            details = details + "WorkEmail : " + emailWork + "\n";
                        }

                        // Concatenate Organization details
                        if (companyName != null && !companyName.equals(""))
                        {
                            details = details + "CompanyName : " + companyName + "\n";
                        }
                        if (title != null && !title.equals(""))
                        {
                            details = details + "Title : " + title + "\n";
                        }

                        // Add these details to our Matrix cursor
                        if (!details.equals(""))
                        {
                        	
                        	// Update the progress dialog message
                        	updateBarHandler.post(new Runnable() {
                        	    public void run() {
                        	    	// Posted through updateBarHandler because the dialog may only
                        	    	// be touched on the UI thread.
                        	    	pDialog.setMessage("Reading contacts...");
                                }
                            });
                            // Values follow the column order given when mMatrixCursor was created.
                            mMatrixCursor
                                    .addRow(new Object[] {
                                            Long.toString(contactId),
                                            displayName,
                                            photoPath,
                                            details, homePhone,
                                            mobilePhone, workPhone,
                                            nickName, emailHome,
                                            emailWork, companyName,
                                            title });
                            
                            // Only contacts that made it into the list contribute a mobile number
                            // to the sync string.
                            if(!mobilePhone.equals("")){
                            contatos += mobilePhone+",";
                            }
                        }
                      
                    }
                    // Closed for every contact, also when it had no data rows.
                    dataCursor.close();
                } while (contactsCursor.moveToNext()); // Move to the next
                // contact

            }

            // Dismiss progress dialog
            updateBarHandler.postDelayed(new Runnable() {
        		public void run() {
        				// Runs on the UI thread half a second after the loop ends, independently
        				// of when onPostExecute fills the list.
        				pDialog.cancel();   				

        		}
        	}, 500);
            contactsCursor.close();
            return mMatrixCursor;
        }

        /**
         * Runs on the UI thread after doInBackground; swapCursor attaches the filled cursor so the
         * list shows the contacts.
         */
        @Override
        protected void onPostExecute(Cursor result) {
            // Swap the new cursor in.
            mAdapter.swapCursor(result);
        }
    }
}
