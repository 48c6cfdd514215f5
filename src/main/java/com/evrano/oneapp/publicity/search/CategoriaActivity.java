/*
 * Shows the store categories fetched from the backoffice server and opens SearchActivity for the
 * one tapped. Each resume clears the list, shows a progress dialog and sends the request on a
 * worker thread. The JSON reply is parsed back on the UI thread, where each "dd" row becomes a
 * CategoriaListItens and the adapter and click listener are installed. Icons not yet in
 * App.PathIcon are fetched by DownloadImageTask, which writes them there as PNG and refreshes the
 * shared adapter, since CategoriaListAdapter reads icons only from that folder.
 */
package com.evrano.oneapp.publicity.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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

public class CategoriaActivity extends Activity
{
    /**
     * Filled only on the UI thread by showList; the same instance goes to the adapter and is read
     * by position in the click listener.
     */
    ArrayList<CategoriaListItens> List = new ArrayList<CategoriaListItens>();
    /**
     * Rebuilt on every showList. DownloadImageTask.onPostExecute runs on the UI thread after the
     * parsing runnable that set this field has returned, so it refreshes the current adapter.
     */
    public CategoriaListAdapter ListAdapter;
    ListView lvCustomList;
    /**
     * Holds the code of the last tapped row, sent to SearchActivity as the "Categoria_ID" extra.
     */
    public String Categoria_ID;
    /**
     * Scratch value reused for each row's icon path while parsing.
     */
    public File file;
    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        super.onCreate(savedInstanceState);//Isto sempre chamar quando criar uma Activity, chama a classe-mãe
        setContentView(R.layout.categoria_list);

        lvCustomList = (ListView) findViewById(R.id.list);
        utils = new Utils(this, R.string.title_categoria_list);

    }//OnCreate

    //--------------------------------------------------------------------------------

    private void showList() {

        // Final so the UI runnable can dismiss it; both exits of that runnable dismiss it.
        final ProgressDialog progress;
        progress = ProgressDialog.show(CategoriaActivity.this, getResources().getString(R.string.wait)+"...",
                getResources().getString(R.string.processing), true);

        // Cleared before the new request so a second resume does not append the rows again.
        List.clear();
        Thread tarefaPesada = new Thread() {
            public void run() {

                String acao = "10";

                // For example, with locale pt_BR the query reads
                // "?i=pt_BR&u=...&p=...&x=LOJA&a=10".
                String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() +
                        "&u=" + App.deviceNumber +
                        "&p=" + App.Contrato_ID +
                        "&x=LOJA" +
                        "&a=" + acao;

                Log.d("objeto:", urlServer);

                // Get JSON from WebClient

                WebClient cliente = new WebClient(urlServer);
                // Runs on the worker thread because Android forbids network calls on the main
                // thread.
                String respostaJSON = cliente.post("", true);

                Log.d("Retorno objeto:", "-----" + respostaJSON + "-------");

                // Views may only be touched on the UI thread, so all parsing and list setup
                // happens here.
                runOnUiThread(new Runnable() {
                    public void run() {
                        JSONObject json = null;
                        //Prepara
                        try {
                            // A reply that is not a JSON object ends here with the dialog closed
                            // and no adapter set.
                            json = new JSONObject(respostaJSON);
                        } catch (JSONException e) {
                            Log.d("Retorno Dados Erro:", e.getMessage());
                            e.printStackTrace();
                            progress.dismiss();
                            return;
                        }

                        // Each "dd" row is an array of code, name, icon path and link at indexes 0
                        // to 3. A short or non-array row throws and stops the loop; rows already
                        // added stay in List, but no adapter is set.
                        try {
                            // Prepara acesso ao array "dd"
                            JSONArray dd = json.getJSONArray("dd");
                            for (int i = 0; i < dd.length(); i++) {
                                JSONArray lin = dd.getJSONArray(i);

                                CategoriaListItens listItens = new CategoriaListItens();

                                listItens.setCodigo(lin.getString(0));
                                listItens.setName(lin.getString(1));
                                // Only the third "/"-separated segment is kept. For example,
                                // "img/cat/food.png" becomes "food.png". A path with fewer than
                                // three segments gives no icon.
                                listItens.setIcon(lin.getString(2).split("/").length > 2 ? lin.getString(2).split("/")[2] : "");
                                listItens.setLink(lin.getString(3));

                                // Load icon
                                String icon = listItens.getIcon();
                                // Same value as the row's link, passed to the download as its URL.
                                String link = lin.getString(3);

                                // An empty icon name makes this the icon folder itself; the empty
                                // check below keeps that case from downloading.
                                file = new File(App.PathIcon + icon);

                                // Downloads only when the row has an icon not cached yet, so an
                                // icon already on disk is never fetched again.
                                if(!icon.equals("") && !file.exists()) {
                                    loadImages(String.valueOf(icon),link);
                                }

                                List.add(listItens);
                            }

                            // Made only after the loop, so the list is shown once with every row
                            // present.
                            ListAdapter = new CategoriaListAdapter(CategoriaActivity.this, List);

                            //Atribuindo o adaptador à Lista
                            lvCustomList.setAdapter(ListAdapter);
                            lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> adapterView, View view, int posicao,long id) {

                                    // The position indexes List directly because the adapter's
                                    // items are exactly that list.
                                    CategoriaListItens cod = List.get(posicao);
                                    Categoria_ID = cod.getCodigo();

                                    Intent intent = new Intent(CategoriaActivity.this, SearchActivity.class);
                                    intent.putExtra("Categoria_ID", Categoria_ID);
                                    startActivity(intent);

                                }
                            });

                        } catch (JSONException e) {
                            Log.i("Erro", "------>" + e.getMessage());
                            e.printStackTrace();
                        }
                        // Reached both after success and after a JSON error inside the loop.
                        progress.dismiss();
                    }
                });
            }
        };
        tarefaPesada.start();
    }

    //--------------------------------------------------------------------------------

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first start and on every return from SearchActivity, so the categories are
        // fetched again each time.
        showList();
    }

    //--------------------------------------------------------------------------------

    /**
     * Starts a DownloadImageTask that downloads the icon at the given link
     * and stores it under the given file name
     */

    private void loadImages(String nameFile, String link)
    {
        DownloadImageTask downloadTask = new DownloadImageTask();
        // The order is link then file name, read as url[0] and url[1] in doInBackground.
        downloadTask.execute(new String[]{link,nameFile});
    }

    //--------------------------------------------------------------------------------

    /**
     * DownloadImageTask loads pictures in background and will update the list view once the process is done
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * Each task keeps its own name, set in doInBackground and used in onPostExecute to build
         * the save path.
         */
        protected String nameFile = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            this.nameFile = url[1];
            Bitmap posterBitmap = null;

            try {
                Log.e("Carregando: ", url[0]);

                URL newurl = new URL(url[0]);
                URLConnection conection = newurl.openConnection();
                conection.connect();

                InputStream input = new BufferedInputStream(newurl.openStream(),8192);
                // decodeStream returns null when the data is not a decodable image, and any
                // exception is logged and also yields null; onPostExecute skips saving in both
                // cases.
                posterBitmap = BitmapFactory.decodeStream(input);
                input.close();


            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }
            return posterBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.e("Carregou: ", bitmap + "--" +this.nameFile);

            // Store Photos on Phone
            if(!isCancelled() && bitmap != null) {

                // Same path that showList checks, so the next listing finds the icon cached and
                // skips the download.
                File file = new File(App.PathIcon + nameFile);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // Use the compress method on the BitMap object to write image to the OutputStream
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                    // Show the new picture on ListView
                    ListAdapter.notifyDataSetChanged();

                } catch (FileNotFoundException e) {
                    Log.i("info", "File not found " + e);
                } catch (IOException e) {
                    Log.i("info", "Exception while writing file " + e);
                } finally {
                    try {
                        // Closed in finally so the stream is released whether compress succeeds or
                        // throws.
                        if (fos != null) fos.close();
                    } catch (IOException ioe) {
                        Log.i("info", "Error while closing stream: " + ioe);
                    }
                }
            }

        }
    }

}//Fim da Activity
