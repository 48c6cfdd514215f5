/*
 * Lists store categories fetched from the backoffice and lets the user pick one. Each onResume
 * calls showList, which clears the list, shows a progress dialog and starts a thread that posts
 * action 10 through WebClient. The reply is parsed back on the UI thread, where each row of the
 * "dd" array becomes a CategoriaListItens. Icons missing from App.PathIcon are fetched by
 * DownloadImageTask, which saves them as PNG and refreshes the adapter. Tapping a row stores its
 * code and name in static fields and finishes the activity.
 */
package com.evrano.oneapp.publicity.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.search.CategoriaListAdapter;
import com.evrano.oneapp.publicity.search.CategoriaListItens;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WebClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chosen category is kept after the activity finishes only through the static Categoria_ID and
 * Categoria_Name fields.
 */
public class StoreCategoryActivity extends Activity {

    /**
     * Backing list for the adapter. It is cleared and refilled only on the UI thread, and item
     * clicks index into it by position.
     */
    ArrayList<CategoriaListItens> List = new ArrayList<CategoriaListItens>();
    ListView lvCustomList;
    public CategoriaListAdapter ListAdapter;
    /**
     * Set from the tapped row just before finish, and null until a row is tapped.
     */
    public static String Categoria_ID;
    public static String Categoria_Name;
    /**
     * Reused for each row's icon path while parsing, only to test whether that file already
     * exists.
     */
    public File file;

    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.categoria_list);
        lvCustomList = (ListView) findViewById(R.id.list);

        utils = new Utils( this, R.string.title_categoria_list);

    }



    /**
     * The network call runs on a plain thread so the UI thread is not blocked. All view and list
     * changes are posted back through runOnUiThread.
     */
    private void showList() {

        // Indeterminate, and shown before the thread starts. It is dismissed both on the
        // parse-failure path and after the list is built.
        final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.wait)+"...", getResources().getString(R.string.processing ), true);

        // Runs on the UI thread before the fetch, so repeated onResume calls do not append
        // duplicate rows.
        List.clear();

        // Segundo plano Status Busca dados
        Thread tarefaPesada = new Thread() {

            public void run() {

                String acao="10";

                // Unlike the help screen, this request also carries the contract id as p. x=LOJA
                // with a=10 selects the category list.
                String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() + "&u=" + App.deviceNumber + "&p=" + App.Contrato_ID + "&x=LOJA" + "&a=" + acao;
                Log.d("objeto:", urlServer);

                WebClient client = new WebClient(urlServer);

                // Post
                final String respostaJSON = client.post("", true);
                Log.d("Retorno objeto:","-----"+respostaJSON+"-------");

                // metodo abaixo atualiza o conteudo dos componentes da tela.
                runOnUiThread(new Runnable() {
                    public void run() {

                    // Atualiza os dados na tela
                        JSONObject json = null;
                        try {
                            // A reply that does not parse as a JSON object ends here: the dialog
                            // is dismissed and no rows are added.
                            json = new JSONObject(respostaJSON);
                        } catch (JSONException e) {
                            Log.d("Retorno Dados Erro:", e.getMessage() );
                            e.printStackTrace();
                            progress.dismiss();
                            return;
                        }


                        /////////////////////////////////////////////////////////////////

                        try {

                            JSONArray ja = json.getJSONArray("dd");

                            for(int i=0; i<ja.length(); i++) {
                                // Each row is an array read by position: 0 is the code, 1 the
                                // name, 2 the icon path and 3 a link that also serves as the
                                // icon's download URL.
                                JSONArray lin = ja.getJSONArray(i);
                                CategoriaListItens listItens = new CategoriaListItens();

                                listItens.setCodigo(lin.getString(0));
                                listItens.setName(lin.getString(1));

                                // The icon name is the third segment of the path. For example,
                                // "x/y/icon.png" gives "icon.png"; a shorter path gives no icon.
                                listItens.setIcon(lin.getString(2).split("/").length > 2 ? lin.getString(2).split("/")[2] : "");
                                listItens.setLink(lin.getString(3));

                                //////////////////////////////////////////////

                                if (!listItens.getIcon().equals("")){
                                    // An icon is downloaded only when the path yields a name and
                                    // no file of that name exists yet, so a cached icon is not
                                    // fetched again.
                                    String iconx = listItens.getIcon();
                                    String link = lin.getString(3);

                                    file = new File(App.PathIcon + iconx);

                                    // verifica se arquivo existe.
                                    if (!file.exists()) {
                                        // carrega icon
                                        loadImages(String.valueOf(iconx), link);
                                    }
                                }

                                //////////////////////////////////////////////

                                List.add(listItens);
                            }

                            // Setting the Adapter with the ListView
                            ListAdapter = new CategoriaListAdapter(StoreCategoryActivity.this, List);
                            // A fresh adapter is made each time the list is rebuilt, so
                            // DownloadImageTask refreshes the current one.
                            lvCustomList.setAdapter(ListAdapter);
                            lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int posicao, long l) {
                                    // posicao maps straight into List because the adapter was
                                    // built over that same list.
                                    CategoriaListItens cod = List.get(posicao);

                                    Categoria_ID =cod.getCodigo();
                                    Categoria_Name=cod.getName();
                                    finish();
                                }
                            });

                        } catch (JSONException e) {
                            Log.i("Erro", "------>" + e.getMessage());
                            e.printStackTrace();
                        }
/////////////////////////////////////////////


                        progress.dismiss();
                    }
                });
            }
        };

        // Returns at once; the dialog stays up until the posted runnable finishes.
        tarefaPesada.start();
    }

    @Override
    protected void onResume() {
        // Because the list loads here, it is fetched again each time the activity returns to the
        // foreground, not just at creation.
        super.onResume();

        // Preenche o lista
        showList();
    }





    ////////// Carrega imagens
    private void loadImages(String NomeFile, String url) {
        // One task per missing icon. The URL goes first and the file name second, matching the
        // order doInBackground reads params.
        DownloadImageTask downloadImageTask = new DownloadImageTask();
        downloadImageTask.execute(url, NomeFile);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Held per task so onPostExecute knows which file to write; each download has its own
         * instance.
         */
        protected String NomeFile="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            NomeFile = params[1];
            Bitmap bitmap = null;
            try {
                Log.e("Carregando: ", params[0]);

                URL url = new URL(params[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // Read through an 8 KB buffer. decodeStream yields null for data that is not an
                // image.
                InputStream input = new BufferedInputStream(url.openStream(), 8192);
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                // Any failure is logged and the task returns null, which onPostExecute skips.
                Log.e("Error: ", e.getMessage());
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {


            Log.e("Carregou: ", result + "--" + NomeFile);

            FileOutputStream out = null;
            // Nothing is written when the download failed or the task was cancelled.
            if(!isCancelled() && result != null) {
                File file = new File(App.PathIcon + NomeFile);

                try {
                    out = new FileOutputStream(file);
                    result.compress(Bitmap.CompressFormat.PNG, 100, out);

                    // ListAdapter is already set here. onPostExecute runs on the UI thread and
                    // cannot start until the parsing runnable that assigned the adapter has
                    // returned.
                    ListAdapter.notifyDataSetChanged();

                } catch (FileNotFoundException e) {
                    Log.i("info", "File not found " + e);
                } catch (IOException e) {
                    Log.i("info", "Exception while writing file " + e);
                } finally {
                    // The stream is closed even when writing fails, so no file handle is left
                    // open.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        Log.i("info", "Error while closing stream: " + e);
                    }
                }
            }
        }
    }






}
