/*
 * Runs a five-page wizard in a ViewAnimator where a user checks a store code and login, then edits
 * the store's name, address, description, category, contact, observation, location and picture,
 * and sends them to the backoffice server. onCreate calls getDados, and every request goes through
 * rwStoreServer, whose reply type decides what happens next: setData fills labels and fields, an
 * authentication answer unlocks the next page, or a save answer closes the screen. MudaPagina
 * checks each page before moving on, and the last page calls save. The picture comes from the
 * camera or the gallery. redimensionaImagem crops and scales it to the server-given imgw by imgh
 * size and writes it to a file that save uploads. The location comes from a stored "lat,lng"
 * string or from GPS updates, and posicionaMapa shows it on the map.
 */
package com.evrano.oneapp.publicity.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evrano.oneapp.R;
import com.evrano.oneapp.publicity.campaign.CampaignActivity;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.ToastManager;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WServer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback to receive the map asynchronously, and LocationListener to receive
 * the GPS fixes requested in setLocalizacao.
 */
public class StoreEditActivity extends Activity implements OnMapReadyCallback, LocationListener {
    /**
     * Target picture width and height in pixels, read from the server reply in setData. They set
     * the crop ratio, the final size and the gallery sampling factor.
     */
    private int imgw;
    private int imgh;
    GoogleMap map;
    private ImageView store_image;
    private String categoria;
    ViewAnimator animator;
    Animation inDireita;
    Animation outEsquerda;
    Animation inEsquerda;
    Animation outDireita;
    private Utils utils;
    /**
     * Name sent as the img parameter. redimensionaImagem sets it to store_image.png on success and
     * to an empty string when writing fails.
     */
    private String store_image_file = "";
    /**
     * Local file handed to WServer by save. The camera writes here first, then redimensionaImagem
     * points it at the saved PNG.
     */
    private String store_image_file_path = "";
    /**
     * Location as "lat,lng", filled from the stored data or from a GPS fix. Page 3 uses it to
     * choose between showing it and asking GPS.
     */
    public String latlongStr="";
    /**
     * True once the store has an id or the code and login were accepted, so page 0 can move on
     * without another check.
     */
    private Boolean lojaAutenticada = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_edit);
        utils = new Utils(this, R.string.title_activity_map_store);
        animator = (ViewAnimator) findViewById(R.id.animator);
        inDireita = AnimationUtils.loadAnimation(this, R.anim.in_right);
        outEsquerda = AnimationUtils.loadAnimation(this, R.anim.out_left);
        inEsquerda = AnimationUtils.loadAnimation(this, R.anim.in_left);
        outDireita = AnimationUtils.loadAnimation(this, R.anim.out_right);
        MapFragment mapFragment=(MapFragment)getFragmentManager().findFragmentById(R.id.store_map);
        // The map arrives later in onMapReady, so map stays null until then and posicionaMapa does
        // nothing before that.
        mapFragment.getMapAsync(this);
        store_image = (ImageView) findViewById(R.id.store_image);
        store_image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The context menu built in onCreateContextMenu offers the camera or the gallery
                // as the picture source.
                registerForContextMenu(view);
                view.showContextMenu();}});

        EditText category = (EditText) findViewById(R.id.store_category );
        category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("CLIQUE","CATEGORIA");
                // The chosen category is picked up in onResume when this screen returns.
                Intent intent = new Intent(StoreEditActivity.this, StoreCategoryActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.action_button_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MudaPagina(true);
            }
        });

        findViewById(R.id.action_button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MudaPagina(false);
            }
        });
        findViewById(R.id.action_button_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        utils.bloqTela(true);
        // A non-empty App.Loja_ID means the device already has a store, so the code and login page
        // needs no check.
        if(!App.Loja_ID.equalsIgnoreCase(""))lojaAutenticada = true;
        // The reply reaches setData through rwStoreServer when it is of type "lb".
        getDados();

    }

@Override
    public void onResume(){
        super.onResume();
        StoreCategoryActivity scategory = new StoreCategoryActivity();
        // Runs on every return to the screen, including the first. When a category id is set, its
        // name fills the field and its id goes to categoria, which save sends as cat.
        if(scategory.Categoria_ID !=null){
            Log.i("CATEGORIA ESCOLHIDA", String.valueOf(scategory.Categoria_ID));
            EditText category = (EditText) findViewById(R.id.store_category );
            category.setText(scategory.Categoria_Name);
            categoria= scategory.Categoria_ID;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the GPS updates that setLocalizacao may have started.
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuItem foto = menu.add(R.string.tirar_foto);
        foto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent irParaCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Gives the camera a unique file name made of the device number and the current
                // time in milliseconds, placed in the root of external storage.
                store_image_file = App.deviceNumber+"_"+System.currentTimeMillis()+".png";
                store_image_file_path = Environment.getExternalStorageDirectory().toString() + "/" + store_image_file;
                File arquivo = new File(store_image_file_path);
                Uri localImagem = Uri.fromFile(arquivo);
                irParaCamera.putExtra(MediaStore.EXTRA_OUTPUT, localImagem);
                // Request code 1 tells onActivityResult to load the file the camera wrote.
                startActivityForResult(irParaCamera, 1);
                return false;
            }
        });

        MenuItem galeria = menu.add(R.string.galeria_imagens);
        galeria.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent pegaImg = new Intent(Intent.ACTION_GET_CONTENT);
                pegaImg.setType("image/*");
                // Request code 2 tells onActivityResult to decode the returned content URI.
                startActivityForResult(pegaImg, 2);
                return false;
            }
        });
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled or failed results are ignored, so the current picture stays.
        if (resultCode == RESULT_OK && requestCode == 1) {
           carregaImagem(store_image_file_path);
        }else if (resultCode == RESULT_OK && requestCode == 2) {decodeUri(data.getData());}
    }

    private void carregaImagem(String caminhoArquivo) {
        Bitmap img = BitmapFactory.decodeFile(caminhoArquivo);
        redimensionaImagem(img);
    }
    public void decodeUri(Uri uri) {

        ParcelFileDescriptor parcelFD = null;
        // Open and decode errors are swallowed, which leaves the picture as it was. The descriptor
        // is closed in finally either way.
        try {
            // Decode image size
            parcelFD = getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor imageSource = parcelFD.getFileDescriptor();
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are read and no pixels are
            // allocated.
            BitmapFactory.decodeFileDescriptor(imageSource, null, o);

            // Decode the image, sampled down to no less than imgw x imgh
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // Example: a 4000x3000 photo with imgw 800 and imgh 400 gives min(5, 7) = 5.
            // BitmapFactory rounds this down to the power of two 4 and decodes about 1000x750,
            // which is still at least the target size before the crop.
            o2.inSampleSize = Math.min(o.outWidth / imgw, o.outHeight / imgh);
            Bitmap bitmap1 = BitmapFactory.decodeFileDescriptor(imageSource, null, o2);
            redimensionaImagem(bitmap1);
        }catch (FileNotFoundException e){
        }catch (IOException e){
        } finally {
            try {
                if(parcelFD!=null)parcelFD.close();
            } catch (IOException e) {}
        }
    }


    private void redimensionaImagem(Bitmap bitmap){
        // An image that could not be decoded leaves the current image as it is.
        if (bitmap == null) return;
        int wr = imgw; int hr = imgh;
        // pr is the target width-to-height ratio.
        float pr = (float) wr / (float) hr;
        int w = bitmap.getWidth(); int h = bitmap.getHeight();
        int wf=0;int hf=0;int x=0;int y=0;
        // Crops the largest centered area with ratio pr. With imgw 800 and imgh 400 (pr 2.0), a
        // 2000x500 image is too wide, so hf=500, wf=1000 and x=500. A 1000x750 image takes the
        // else branch, so wf=1000, hf=500 and y=125.
        if (w>(h*pr)){hf=h; wf=(int)(hf*pr);x=(w-wf)/2;}
        else {wf=w;hf=(int)(wf/pr);y=(h-hf)/2;}
        Bitmap bitmapfinal = Bitmap.createBitmap(bitmap,x,y,wf,hf);
        // The crop is then scaled to exactly imgw by imgh, which is 800x400 in the example.
        bitmapfinal = Bitmap.createScaledBitmap(bitmapfinal,wr,hr,true);
        store_image.setImageBitmap(bitmapfinal);
        store_image_file = "store_image.png";
        // Each picture overwrites the same store_image.png in App.PathPublicity, which setData
        // also reads for a known store.
        store_image_file_path = App.PathPublicity +store_image_file;
        File file = new File(store_image_file_path);
        FileOutputStream ostream = null;
        try{
            file.createNewFile();
            //write the bytes in file
            ostream = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect here.
            bitmapfinal.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.close();
        }catch(Exception e){
            // Clearing the name makes save send an empty img value while the path stays set.
            e.printStackTrace(); store_image_file = "";
            try { if (ostream != null) ostream.close(); } catch (IOException e2) {}
        }
    }

    /**
     * Moves the wizard one page forward or back. Going forward first checks the current page. Page
     * 0 sends the code and login for a store not yet authenticated and returns, leaving the move
     * to the "aut" reply. Pages 1 and 2 require their fields, page 3 shows or requests the
     * location, and page 4 saves. Any empty field stops the move.
     */
    private void MudaPagina(boolean avanca) {
        Log.i("deb","Index ativo = "+animator.getDisplayedChild());
        if (avanca) {
            switch (animator.getDisplayedChild()) {
                case 0:
                    if (!lojaAutenticada) {
                        String textcode = validate(R.id.store_start_code, "Insert Code");
                        if (textcode.equalsIgnoreCase("")) {return;}
                        String textlogin = validate(R.id.store_start_login, "Insert Login");
                        if (textlogin.equalsIgnoreCase("")) {return;}
                        autentica(textcode,textlogin);
                        return;
                    } break;
                case 1:
                    String textname = validate(R.id.store_name, "Insert Login");
                    if (textname.equalsIgnoreCase("")) {return;}
                    String textadress = validate(R.id.store_address, "Insert Adress");
                    if (textadress.equalsIgnoreCase("")) {return;}
                    String textdescription = validate(R.id.store_description, "Insert Descri\u00e7\u00e3o");
                    if (textdescription.equalsIgnoreCase("")) {return;} break;
                case 2:
                    String textcategory = validate(R.id.store_category, "Select Category");
                    if (textcategory.equalsIgnoreCase("")) {return;}
                    String textcontact = validate(R.id.store_contact, "Insert Contact");
                    if (textcontact.equalsIgnoreCase("")) {return;}
                    String textobservation = validate(R.id.store_observation, "Insert Observation");
                    if (textobservation.equalsIgnoreCase("")) {return;}  break;
                // Page 3 never blocks. It uses latlongStr, not the text typed in the location
                // field, and moves on even while GPS has no fix.
                case 3: setLocalizacao(this.latlongStr);break;
                // save sends the request, and the check below keeps the wizard on page 4. The
                // reply closes the screen.
                case 4: save();break;
                default:break;
            }
            // Index 4 is the last page, so no showNext happens from it.
            if (animator.getDisplayedChild() > 3) {return;}
            animator.setInAnimation(inDireita);
            animator.setOutAnimation(outEsquerda);
            animator.showNext();
        } else{
            // Back does nothing on page 0.
            if (animator.getDisplayedChild() < 1) {return;}
            animator.setInAnimation(inEsquerda);
            animator.setOutAnimation(outDireita);
            animator.showPrevious();
        }
        Button menuItem = (Button) findViewById(R.id.action_button_next);
        // The forward button reads Save only on the last page. The early returns above skip this
        // step, so the label stays unchanged in those cases.
        if (animator.getDisplayedChild() == 4) {
            menuItem.setText(getResources().getString(R.string.save));
        }else{
            if (menuItem != null) menuItem.setText(getResources().getString(R.string.action_next));
        }
    }


    /**
     * Returns the field's text, or an empty string after showing the message as an error and
     * focusing the field. Callers stop on the empty result. Whitespace alone counts as filled.
     */
    private String validate(int id, String text) {
        EditText v = (EditText) findViewById(id);
        String s = v.getText().toString();
        if (s.equalsIgnoreCase("")) {
            v.setError(text);
            v.requestFocus();s="";
        }
        return s;
    }

    public void save() {
        // Action 2 updates the store with id App.Loja_ID. Without an id, action 1 is sent along
        // with the code and login, and the "sv" reply brings the new id.
        String acao = "2";
        String codelogin="";
        if(App.Loja_ID.equalsIgnoreCase("")){
            String lgn = ((EditText) findViewById(R.id.store_start_login)).getText().toString();
            String code = ((EditText) findViewById(R.id.store_start_code)).getText().toString();
            codelogin = "&code="+Uri.encode(code)+"&lgn="+Uri.encode(lgn);
            acao = "1";
        }
        EditText name = (EditText) findViewById(R.id.store_name);
        EditText address = (EditText) findViewById(R.id.store_address);
        EditText contact = (EditText) findViewById(R.id.store_contact);
        EditText description = (EditText) findViewById(R.id.store_description);
        EditText observation = (EditText) findViewById(R.id.store_observation);
        EditText latlong  = (EditText) findViewById(R.id.store_latlong);
        // Text fields pass through Uri.encode. The location sent is the text in its field, not
        // latlongStr.
        String urlServer = App.urlBackoffice +
                "?i=" + Locale.getDefault().toString() +
                "&u=" + App.deviceNumber +
                "&o=" + App.userNumber +
                "&idl=" + App.Loja_ID +
                codelogin+
                "&nam=" + Uri.encode(String.valueOf(name.getText() )) +
                "&ctt=" + Uri.encode(String.valueOf(contact.getText() )) +
                "&add=" + Uri.encode(String.valueOf(address.getText() )) +
                "&des=" + Uri.encode(String.valueOf(description.getText() )) +
                "&obs=" + Uri.encode(String.valueOf(observation.getText() )) +
                "&lat=" + Uri.encode(String.valueOf(latlong.getText() )) +
                "&img=" + store_image_file +
                "&cat=" + categoria +
                "&x=LOJA" +
                "&a=" + acao;
        // The file at store_image_file_path goes with the request as arq.
        rwStoreServer(urlServer,store_image_file_path);
    }
    public void getDados() {
        // Action 5 asks for the screen's labels and, for a known store, its data. No file is sent.
        String urlServer = App.urlBackoffice +
                "?i=" + Locale.getDefault().toString() +
                "&u=" + App.deviceNumber +
                "&idl=" + App.Loja_ID +
                "&x=LOJA" +
                "&a=5"  ;
        rwStoreServer(urlServer,"");
    }
    public void autentica(String code, String login) {
        // Action 6 checks the code and login, and the "aut" reply decides whether page 0 may be
        // left.
        String urlServer = App.urlBackoffice +
                "?i=" + Locale.getDefault().toString() +
                "&u=" + App.deviceNumber +
                "&code="+Uri.encode(code) +
                "&lgn="+ Uri.encode(login) +
                "&x=LOJA" +
                "&a=6"  ;
        rwStoreServer(urlServer,"");
    }

    private void setTextView(int id, String text) {
        TextView t = (TextView) findViewById(id);
        t.setText( text);
    }

    /**
     * Each getString or getInt throws on a missing key. The exception is caught below and stops
     * the rest of the method, leaving later labels, sizes and fields unset.
     */
    private void setData(JSONObject o) {
        try {
            JSONObject lb = o.getJSONObject("lb");
            setTextView(R.id.store_code_explain, lb.getString("store_code_explain"));
            setTextView(R.id.store_insert_code, lb.getString("store_insert_code"));
            setTextView(R.id.store_insert_login, lb.getString("store_insert_login"));
            setTextView(R.id.store_address_explain, lb.getString("store_address_explain"));
            setTextView(R.id.store_assign_explain, lb.getString("store_assign_explain"));
            setTextView(R.id.store_insert_category, lb.getString("store_insert_category"));
            setTextView(R.id.store_category_explain, lb.getString("store_category_explain"));
            setTextView(R.id.store_category_explain, lb.getString("store_category_explain"));
            setTextView(R.id.store_contact_explain, lb.getString("store_contact_explain"));
            setTextView(R.id.store_description_explain, lb.getString("store_description_explain"));
            setTextView(R.id.store_geo_explain, lb.getString("store_geo_explain"));
            setTextView(R.id.store_img_explain, lb.getString("store_img_explain"));
            setTextView(R.id.store_img_explain_up, lb.getString("store_img_explain_up"));
            setTextView(R.id.store_obs_explain, lb.getString("store_obs_explain"));
            setTextView(R.id.store_name_explain, lb.getString("store_name_explain"));
            setTextView(R.id.store_geo_title, lb.getString("store_geo_title"));
            EditText code = (EditText) findViewById(R.id.store_start_code);
            EditText login = (EditText) findViewById(R.id.store_start_login);
            EditText name = (EditText) findViewById(R.id.store_name);
            EditText address = (EditText) findViewById(R.id.store_address);
            EditText description = (EditText) findViewById(R.id.store_description);
            EditText contact = (EditText) findViewById(R.id.store_contact);
            EditText observation = (EditText) findViewById(R.id.store_observation);
            EditText latlong  = (EditText) findViewById(R.id.store_latlong);
            EditText category = (EditText) findViewById(R.id.store_category );
            code.setHint(lb.getString("code_confirmation"));
            login.setHint(lb.getString("login"));
            name.setHint(lb.getString("name"));
            address.setHint(lb.getString("address"));
            description.setHint(lb.getString("description"));
            contact.setHint(lb.getString("contact"));
            latlong.setHint(lb.getString("store_latlong"));
            observation.setHint(lb.getString("observation"));
            // Example: a measured width of 720 with imgw 800 and imgh 400 gives h = 360, so the
            // view is laid out at 720 by 376, with 16 extra pixels.
            imgw = o.getInt("imgw");imgh = o.getInt("imgh");
            int w = store_image.getMeasuredWidth();
            int h = (int)((float)w*(float)imgh/(float)imgw);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(w,h+16);
            store_image.setLayoutParams(layoutParams);store_image.requestLayout();
            // For a known store, the stored values fill the form and the code and login are
            // locked. MudaPagina(true) then leaves page 0, which passes because lojaAutenticada
            // was set in onCreate.
            if(!App.Loja_ID.equalsIgnoreCase("")) {
                JSONObject dd = o.getJSONObject("dd");
                code.setText(dd.getString("code"));
                login.setText(dd.getString("login"));
                name.setText(dd.getString("name"));
                address.setText(dd.getString("address"));
                description.setText(dd.getString("description"));
                category.setText(dd.getString("categoria_name"));
                contact.setText(dd.getString("contact"));
                observation.setText(dd.getString("obs"));
                latlong.setText(dd.getString("latlong"));
                latlongStr=dd.getString("latlong");
                if(!dd.getString("latlong").equalsIgnoreCase(""))posicionaMapa(latlongStr);
                categoria=dd.getString("categoria");
                // Shows the PNG saved by an earlier redimensionaImagem from the local folder, not
                // an image from the reply.
                Drawable d = Drawable.createFromPath(App.PathPublicity+"store_image.png");
                store_image.setImageDrawable(d);
                code.setEnabled(false);
                login.setEnabled(false);
                MudaPagina(true);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Shows the wait state until a reply arrives, then branches on it. Only a success callback is
     * registered here.
     */
    private void rwStoreServer(String urlServer, String arq) {
        WServer wServer = new WServer(urlServer,arq,this);
        utils.wait(true);
        wServer.onWServerEvent(new OnWServerListener() {
            public void onSuccess(JSONObject o) {
                utils.wait(false);
                try{
                    String ct = o.getString("st");
                    // The reply type picks the branch: "lb" fills the form, "aut" is the login
                    // answer, and "sv" is the save answer. Any other value does nothing. A missing
                    // "st" or "rsp" throws before any branch runs.
                    switch (o.getString("rsp")) {
                        case "lb": Log.i("http","lb");
                            setData(o);break;
                        case "aut": Log.i("http","aut");
                            if(ct.equalsIgnoreCase("ok")) {
                                // An "ok" with an empty idl leaves the wizard on page 0 without
                                // any message.
                                if(!o.getString("idl").equalsIgnoreCase("")){
                                    findViewById(R.id.store_start_code).setEnabled(false);
                                    findViewById(R.id.store_start_login).setEnabled(false);
                                    lojaAutenticada=true;MudaPagina(true);
                                }
                            }else {ToastManager.show(StoreEditActivity.this, o.getString("e"), Toast.LENGTH_LONG);Log.i("http", "Erro inicializando Loja");}
                            break;
                        case "sv":
                            if(ct.equalsIgnoreCase("ok")) {Log.i("http","Save");
                                // Tells the campaign screen that the store data changed.
                                CampaignActivity.dadosalterados=true;
                                // For a new store, the returned id is kept in App.Loja_ID and in
                                // the USU table, escaped as an SQL string literal, and the
                                // campaign screen is opened.
                                if(App.Loja_ID.equalsIgnoreCase("")) {
                                    App.Loja_ID = o.getString("idl");
                                    String query = "UPDATE USU SET loja_id=" + DatabaseUtils.sqlEscapeString(App.Loja_ID);
                                    App.sqlHandler.executeQuery(query);
                                    Intent i2 = new Intent(StoreEditActivity.this, CampaignActivity.class);
                                    startActivity(i2);
                                }
                                    // Both success paths close this screen. A failure shows the
                                    // error and closes it too.
                                    finish();
                            }else {ToastManager.show(StoreEditActivity.this,o.getString("e"), Toast.LENGTH_LONG);Log.i("http", "Erro inicializando Loja"); finish();}break;
                    }
                }catch (JSONException e) {e.printStackTrace();}
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        // Turns on the map's own device-location layer, separate from the GPS listener used for
        // latlongStr.
        map.setMyLocationEnabled(true);
        // A location that arrived before the map was ready is shown now.
        posicionaMapa(latlongStr);
    }

    @Override
    public void onLocationChanged(Location location) {
        Double latitude = location.getLatitude();
        Double longitude = location.getLongitude();
        // Converting the doubles to strings gives text such as "-23.55,-46.63", the form that
        // posicionaMapa splits.
        latlongStr=latitude + "," + longitude;
        Log.e("map",latlongStr +"----3");
        EditText latlong  = (EditText) findViewById(R.id.store_latlong);
        latlong.setText(latlongStr);
        // Updates keep arriving within the set limits until onDestroy removes the listener, and
        // each one adds another marker.
        posicionaMapa(latlongStr);
    }
    public void setLocalizacao(String ll){
        if(ll.equalsIgnoreCase("")) {
                Log.e("map",ll +"----1");
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                String provider = LocationManager.GPS_PROVIDER;
                // GPS updates come at most every 2000 ms and only after 10 m of movement. Results
                // reach onLocationChanged.
                long tempoMinimo = 2000;
                float distanciaMinima = 10;
                locationManager.requestLocationUpdates(provider, tempoMinimo, distanciaMinima, StoreEditActivity.this);

        }else {
            Log.e("map",ll + "----2");
            posicionaMapa(ll);
        }
    }
    /**
     * Expects "lat,lng". For example "-23.55,-46.63" gives latitude -23.55 and longitude -46.63.
     * Text with no comma, or parts that are not numbers, is logged and ignored. Before the map is
     * ready nothing is done here, and onMapReady shows latlongStr.
     */
    public void posicionaMapa (String latlong){
        if(!latlong.equalsIgnoreCase("") && map != null){
            Double latitude;
            Double longitude;
            try {
                // Splitting "1.5,2.5,3" uses only the first two parts. A single part throws and is
                // handled below.
                latitude= Double.valueOf(latlong.split(",")[0]);
                longitude= Double.valueOf(latlong.split(",")[1]);
            }catch (Exception e){ Log.e("map","erro"); return;}
            LatLng ll = new LatLng(latitude,longitude);
            // Zoom level 13 centers on the point. Each call adds a marker, and none are removed.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 13));
            map.addMarker(new MarkerOptions()
                    .title("")
                    .snippet("")
                    .position(ll));
            Log.e("map",latlongStr +"7----");
        }
    }
    /**
     * Status and provider changes are not acted on. Only onLocationChanged updates the location.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

}
