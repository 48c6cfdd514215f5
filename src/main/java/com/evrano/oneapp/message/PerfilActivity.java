/*
 * Lets the user view and edit their own profile name, status and picture, kept on the server at
 * App.urlString. On start, getDados sends a load request through rwStoreServer. The reply either
 * goes to setData, which fills the fields, records the target picture size and shows or downloads
 * the picture, or, after a save, leaves the screen. A new picture comes from the camera or the
 * gallery through the context menu and onActivityResult, is cropped and scaled by
 * redimensionaImagem and written under App.PathPerfil. save() then sends its name and file path
 * along with the text fields.
 */
package com.evrano.oneapp.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.menu.MenuActivity;
import com.evrano.oneapp.utils.ConnServer;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PerfilActivity extends Activity
{
    private ImageView imagem;
    private Boolean temTexto = false;
    /**
     * File name and path of the picture to upload; save() sends both, so they stay empty until a
     * picture has been picked and written.
     */
    private String store_image_file = "";
    private String store_image_file_path = "";
    /**
     * Target picture size from the server's load reply; both stay 0 until then, and
     * redimensionaImagem ignores any picked picture while either is 0.
     */
    private int imgw;
    private int imgh;
    private Utils utils;
    /**
     * Taken from the "inicial" intent extra; after a successful save it chooses between opening
     * MenuActivity (true) and just finishing (false).
     */
    private Boolean inicial = false;
    /**
     * Name of the picture the server last reported, or empty when none passed the checks in
     * setData.
     */
    private String img = "";
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        inicial = getIntent().getBooleanExtra("inicial", false);
        this.imagem = (ImageView) findViewById(R.id.perfil_imagem);
        this.imagem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The context menu is registered on first click and opened at once, so the camera
                // and gallery choices appear on a plain tap.
                PerfilActivity.this.registerForContextMenu(v);
                v.showContextMenu();
            }
        });

        utils = new Utils(this, R.string.title_perfil);
        utils.bloqTela(true);

        utils.setTextView(R.id.action_button_back, "");
        utils.setTextView(R.id.action_button_next, getResources().getString(R.string.save));

        findViewById(R.id.action_button_next).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                save();
            }
        });

        // Loading starts at once, and the load reply must arrive before a picked picture can be
        // sized.
        getDados();
    }

    /**
     * Builds the load request ("a" = "1") and sends it without a file; the reply reaches setData
     * through the callback in rwStoreServer.
     */
    private void getDados()
    {
        JSONObject js = new JSONObject();
        try
        {
            js.put("i", java.util.Locale.getDefault().toString());
            js.put("o", App.userNumber);
            js.put("x", "PERF");
            js.put("a", "1");

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        rwStoreServer(js.toString(), "");
    }

    /**
     * Sends the edited name and status with the picture name ("a" = "2"), and passes the picture's
     * local path so ConnServer can send the file with the request.
     */
    private void save()
    {
        EditText name = (EditText) findViewById(R.id.perfil_name);
        EditText status = (EditText) findViewById(R.id.perfil_status);

        // Removes the local copy of the previous server picture, so the next load downloads it
        // again instead of showing a cached copy.
        if (!img.equals("")) {
            File file = new File(App.PathPerfil+img);
            file.delete();
        }

        JSONObject js = new JSONObject();

        try
        {
            js.put("i", java.util.Locale.getDefault().toString());
            js.put("o", App.userNumber);
            js.put("x", "PERF");
            js.put("a", "2");
            js.put("name", name.getText().toString());
            js.put("status", status.getText().toString());
            js.put("img", store_image_file);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        rwStoreServer(js.toString(),store_image_file_path);
    }

    /**
     * Each request gets a fresh ConnServer with the JSON text and an optional file path;
     * utils.wait(true) here is paired with wait(false) at the start of onSuccess.
     */
    private void rwStoreServer(String url, String arq)
    {
        ConnServer wServer = new ConnServer(App.urlString, url, arq, this);
        utils.wait(true);
        wServer.onWServerEvent(
                new OnWServerListener()
                {
                    @Override
                    public void onSuccess(JSONObject obj)
                    {
                        utils.wait(false);

                        try
                        {
                            // Only a reply whose "rsp" is "sv" is treated as the end of a save;
                            // any other reply, including the load reply, is handed to setData.
                            if (obj.getString("rsp").equalsIgnoreCase("sv"))
                            {
                                if (inicial)
                                {
                                    Intent i = new Intent();
                                    i.setClass(PerfilActivity.this, MenuActivity.class);
                                    startActivity(i);
                                }
                                else
                                {
                                    finish();
                                }
                            }
                            else
                            {
                                setData(obj);
                            }

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
    }


    /**
     * Reads the "dd" object first, so a reply without it throws JSONException and nothing is
     * shown. Labels, size and text fields are filled only when "st" is "ok".
     */
    private void setData(JSONObject json)
    {
        try
        {
            JSONObject dd = json.getJSONObject("dd");

            if (json.getString("st").equals("ok"))
            {
                this.imgw = dd.getInt("imgw");
                this.imgh = dd.getInt("imgh");

                this.utils.setTextView(R.id.perfil_image_explain, getResources().getString(R.string.perfil_image_explain));
                this.utils.setTextView(R.id.perfil_name_explain, getResources().getString(R.string.perfil_name_explain));
                this.utils.setTextView(R.id.perfil_status_explain, getResources().getString(R.string.perfil_status_explain));

                this.utils.setEditText(R.id.perfil_name, dd.getString("name"), getResources().getString(R.string.perfil_name));
                this.utils.setEditText(R.id.perfil_status, dd.getString("status"), getResources().getString(R.string.perfil_status));

                // A picture name is kept only if it resolves inside App.PathPerfil. If no local
                // copy exists, it is downloaded in the background, and that task shows it when
                // done.
                if (!dd.getString("img").equals("") && dentroDoPerfil(dd.getString("img"))) {
                    img = dd.getString("img");
                    String link = dd.getString("link");
                    this.file = new File(App.PathPerfil+img);
                    if (!this.file.exists()) loadImages(img, link);
                }
            }

            // Runs whatever "st" is: it shows a copy already on disk, rounded by Utils.imageRound.
            // Right after a download has started the file does not exist yet, so nothing is shown
            // here.
            if(!dd.getString("img").equalsIgnoreCase("") && dentroDoPerfil(dd.getString("img"))){
                File file = new File(App.PathPerfil+dd.getString("img"));
                if(file.exists()){
                    Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if(bmp != null){
                        PerfilActivity.this.imagem.setImageBitmap( Utils.imageRound(bmp) );
                    }
                }
            }

        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * True only when App.PathPerfil + nome, made canonical, lies under the canonical folder of
     * App.PathPerfil. For example, "a.png" passes, while "../a.png" resolves one level up and
     * fails; an IOException also gives false.
     */
    private static boolean dentroDoPerfil(String nome)
    {
        try
        {
            // The dummy name "x" makes getParent return the folder itself, whether or not
            // PathPerfil ends with a separator.
            String base = new File(App.PathPerfil + "x").getCanonicalFile().getParent();
            String alvo = new File(App.PathPerfil + nome).getCanonicalPath();
            if (base == null) return false;
            // The trailing separator stops a sibling folder whose name merely starts with the base
            // name from matching.
            String prefixo = base.endsWith(File.separator) ? base : base + File.separator;
            return alvo.startsWith(prefixo);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo)
    {
        MenuItem foto = contextMenu.add(R.string.tirar_foto);
        foto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent irParaCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // The camera writes its full-size picture to this file on external storage, named
                // from App.deviceNumber and the current time so each capture gets a new name.
                store_image_file = App.computeMD5Hash(App.deviceNumber + System.currentTimeMillis()) + ".png";
                store_image_file_path = Environment.getExternalStorageDirectory().toString() + "/" + store_image_file;

                File arquivo = new File(store_image_file_path);
                Uri localImagem = Uri.fromFile(arquivo);

                irParaCamera.putExtra(MediaStore.EXTRA_OUTPUT, localImagem);
                // Request code 1 marks a camera capture and request code 2 a gallery pick;
                // onActivityResult tells the two apart by these codes.
                startActivityForResult(irParaCamera, 1);

                return false;
            }
        });
        MenuItem galeria = contextMenu.add(R.string.galeria_imagens);
        galeria.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent pegaImg = new Intent(Intent.ACTION_GET_CONTENT);
                pegaImg.setType("image/*");
                startActivityForResult(pegaImg, 2);

                return false;
            }
        });

        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results that are not RESULT_OK, such as a cancelled capture or pick, are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            carregaImagem(store_image_file_path);
        }else if(resultCode == Activity.RESULT_OK && requestCode == 2){
            decodeUri(data.getData());
        }
    }

    /**
     * Decodes the camera file at full size; a null result from a missing or unreadable file makes
     * redimensionaImagem return early.
     */
    private void carregaImagem(String caminhoArquivo){
        Bitmap img = BitmapFactory.decodeFile(caminhoArquivo);
        redimensionaImagem(img);
    }

    /**
     * Opens the picked content read-only through the ContentResolver and decodes it at full size.
     * A FileNotFoundException or IOException ends the method quietly, and the descriptor is closed
     * in finally.
     */
    public void decodeUri(Uri uri) {
        Log.i("decodeUri", "entrou");
        ParcelFileDescriptor parcelFD = null;

        try {
            parcelFD = getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor imageSource = parcelFD.getFileDescriptor();

            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(imageSource, null, decodeOptions);

            BitmapFactory.Options o = new BitmapFactory.Options();
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(imageSource, null, o);

            redimensionaImagem(bitmap);
        }
        catch (FileNotFoundException e) {
        }
        catch (IOException e) {}
        finally {
            if (parcelFD != null)
                try { parcelFD.close(); }
                catch (IOException e) {}
        }
    }

    /**
     * Crops the centre to the imgw:imgh ratio, scales to exactly imgw x imgh, and shows the
     * result. It then writes it as PNG into the profile directory for save() to upload. Without a
     * decoded picture, or before a load has given the target size, it does nothing.
     */
    private void redimensionaImagem(Bitmap bitmap){
        Log.i("redimensionaImagem", "entrou");
        int wr = this.imgw;
        int hr = this.imgh;
        if (bitmap == null || wr == 0 || hr == 0) return;

        // Target aspect ratio. For example, imgw 200 and imgh 100 give pr = 2.0.
        float pr = ((float)wr)/((float)hr);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int wf,hf,x,y;

        // Crop the centre to the target aspect ratio
        if(w > h*pr){
            hf = h;
            wf = (int)(h * pr);

            x = ((w - wf)/2);
            y = 0;
        }else{
            wf = w;
            hf = (int)(w/pr);

            x = 0;
            y = ((h-hf)/2);
        }

        Bitmap bitmapfinal = Bitmap.createBitmap(bitmap, x, y, wf, hf);
        bitmapfinal = Bitmap.createScaledBitmap(bitmapfinal, wr, hr, true);

        PerfilActivity.this.imagem.setImageBitmap( Utils.imageRound(bitmapfinal) );
        Log.i("image", String.valueOf(bitmapfinal));

        // A fresh name and a path inside App.PathPerfil replace the camera values, so save()
        // uploads this scaled PNG rather than the raw capture.
        store_image_file = App.computeMD5Hash(App.deviceNumber + System.currentTimeMillis()) + ".png";
        store_image_file_path = App.PathPerfil + store_image_file;

        File file = new File(store_image_file_path);

        try
        {
            file.createNewFile();
            FileOutputStream  ostream = new FileOutputStream(file);
            bitmapfinal.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            ostream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Clearing the name on a write failure makes save() send an empty picture name.
            store_image_file = "";
        }
    }

    /**
     * Starts the background download; the URL and the local file name go in as params[0] and
     * params[1].
     */
    private void loadImages(String nameFile, String url) {
        DownloadImageTask downloadImageTask = new DownloadImageTask();
        downloadImageTask.execute(url, nameFile);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        protected String nameFile = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Any failure while connecting or decoding is only logged and gives a null bitmap, which
         * onPostExecute skips.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            nameFile = params[1];

            Bitmap bitmap = null;

            try {
                Log.e("Carregando: ", params[0]);
                URL url = new URL(params[0]);

                URLConnection conection = url.openConnection();
                conection.connect();

                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                bitmap = BitmapFactory.decodeStream(input);

                input.close();
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.e("Carregou: ", bitmap+"--"+nameFile);

            // The name is checked again before writing, so only files inside App.PathPerfil are
            // written. The picture is stored as PNG and shown rounded.
            if (!isCancelled() && bitmap != null && dentroDoPerfil(nameFile)) {
                File file = new File(App.PathPerfil + nameFile);
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    PerfilActivity.this.imagem.setImageBitmap( Utils.imageRound(bitmap) );
                } catch (FileNotFoundException e) {
                    Log.i("info", "File not found " + e);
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
        }
    }
}
