/*
 * Lists the stores of the current contract and opens the item screen for the one tapped. onCreate
 * sends a request through ConnServer, and the success callback turns each returned row into a
 * StoreListItens, starts a background download for any icon not yet on disk, then binds the filled
 * list to the ListView through StoreListAdapter. Each downloaded icon is written under
 * App.PathStore and the adapter is refreshed so rows reread it. The chosen store reaches
 * ItensActivity only through App.Store_ID and App.Store_Name.
 */
package com.evrano.oneapp.backoffice.loja;

import android.app.Activity;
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
import com.evrano.oneapp.utils.ConnServer;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;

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

public class StoreActivity extends Activity {

    public StoreListAdapter ListAdapter;
    ListView lvCustomList;
    /**
     * Filled by the server callback and shared by reference with the adapter and the click
     * handler, so ListView positions index straight into it.
     */
    ArrayList<StoreListItens> List = new ArrayList<>();
    private Utils utils;
    /**
     * Reassigned for every row during parsing; after the loop it holds the last row's icon file.
     */
    public File file;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_list);

        lvCustomList = (ListView) findViewById(R.id.list);
        utils = new Utils(this, R.string.loja);
        utils.bloqTela(true);

        getDados();

    }

    private void getDados() {
        // The request carries the device locale (for example en_US), the device number and the
        // contract id, plus fixed x and a values.
        JSONObject js = new JSONObject();
        try {
            js.put("i", Locale.getDefault().toString());
            js.put("u", App.deviceNumber);
            js.put("p", App.Contrato_ID);
            js.put("x", "VEND");
            js.put("a", "4");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rwStoreServer(js.toString(), "");
    }

    private void rwStoreServer(String args, String ini) {

        ConnServer wServer = new ConnServer(App.urlBackoffice, args, ini, this);
        utils.wait(true);

        wServer.onWServerEvent(new OnWServerListener() {

            @Override
            public void onSuccess(JSONObject obj) {

                utils.wait(false);

                try {

                    // Each element of dd is itself an array: index 0 is the code, 1 the name and 3
                    // the image link; index 2 is not read.
                    JSONArray dd = obj.getJSONArray("dd");
                    for (int i = 0; i < dd.length(); i++) {

                        JSONArray lin = dd.getJSONArray(i);

                        StoreListItens listItens = new StoreListItens();
                        listItens.setCodigo(lin.getString(0));
                        listItens.setName(lin.getString(1));
                        listItens.setLink(lin.getString(3));

                        // The icon name comes from the code, so code 17 gives 17.png at
                        // App.PathStore + "17.png"; because the path is joined by plain
                        // concatenation, PathStore must end with a separator.
                        final String icon = lin.getString(0) + ".png";
                        listItens.setIcon(icon);

                        String link = lin.getString(3);

                        file = new File(App.PathStore + icon);
                        // An icon already on disk is reused; a missing one is fetched
                        // asynchronously, so its row first renders with no image until the
                        // download finishes.
                        if(!file.exists()) {
                            loadImages(String.valueOf(icon), link);
                        }

                        List.add(listItens);
                    }

                    // Built once all rows are in List; the adapter holds that same list, so a
                    // finished download only needs notifyDataSetChanged.
                    ListAdapter = new StoreListAdapter(StoreActivity.this, List);
                    lvCustomList.setAdapter(ListAdapter);

                    lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener()  {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view,
                                                int posicao, long id) {
                            // posicao indexes List directly because the adapter shows it in order,
                            // without filtering.
                            StoreListItens cod = List.get(posicao);
                            App.Store_ID = cod.getCodigo();
                            App.Store_Name = cod.getName();
                            // No extras go on the Intent, so ItensActivity receives the selection
                            // only through the two App fields set above.
                            Intent intent = new Intent(StoreActivity.this, ItensActivity.class);
                            startActivity(intent);
                        }
                    });

                } catch (JSONException e) {
                    // A malformed row or a missing dd ends parsing here; rows already added stay
                    // in List, but the adapter and click listener are never set, and downloads
                    // already started still run.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Starts one AsyncTask per missing icon; with AsyncTask's default executor these run one after
     * another.
     */
    private void loadImages(final String nameFile, String url) {
        DownloadImageTask downloadImageTask = new DownloadImageTask();
        downloadImageTask.execute(url, nameFile);
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Written on the worker thread in doInBackground and read in onPostExecute on the main
         * thread; AsyncTask runs those two calls in that order.
         */
        protected String nameFile = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... parametros) {
            nameFile = parametros[1];
            Bitmap bitmap = null;
            try {
                Log.e("Carregando: ", parametros[0]);
                URL url = new URL(parametros[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                InputStream input = new BufferedInputStream(url.openStream(),8192);
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap resultado) {

            Log.e("Carregou: ", resultado + "--" + nameFile);

            // a failed download yields no bitmap to save
            if(!isCancelled() && resultado != null){

                File file = new File(App.PathStore + nameFile);
                FileOutputStream fos = null;

                try {
                    fos = new FileOutputStream(file);
                    // PNG is lossless, so compress ignores the quality value of 100.
                    resultado.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    // Refreshes the list so getView rereads the file that was just written.
                    // Null when a malformed entry ended the listing before the adapter was set.
                    if (ListAdapter != null)
                        ListAdapter.notifyDataSetChanged();
                } catch (FileNotFoundException e) {
                    Log.i("info", "File not found " +  e);
                } catch (IOException e) {
                    Log.i("info", "Exception while writing file " + e);
                } finally {
                    // The stream is closed whether the write succeeded or failed; an error on
                    // close is only logged.
                    if(fos != null) {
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
