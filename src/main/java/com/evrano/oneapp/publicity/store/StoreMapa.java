/*
 * Map screen that waits for the asynchronous GoogleMap and then either shows one point or loads
 * the stores of a category. The intent extras are read in onCreate, and onMapReady checks
 * "destino" first, so a category is used only when no destination came; with neither, the map
 * stays as it opened. Store loading runs the blocking WebClient request on its own thread and
 * switches to the UI thread before it touches the map.
 */
package com.evrano.oneapp.publicity.store;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WebClient;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map opened by SearchActivity. With "destino" ("lat,lng") it centres on that point with a marker;
 * with "Categoria_ID" it shows a marker for each store of that category.
 */
public class StoreMapa extends Activity implements OnMapReadyCallback {

    /**
     * Null until onMapReady. showLojas is only started from there, so the background reply always
     * finds it set.
     */
    GoogleMap map;
    String destino;
    String Categoria_ID;
    private Utils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_mapa);

        utils = new Utils(this, R.string.title_activity_map_store);

        destino = getIntent().getStringExtra("destino");
        Categoria_ID = getIntent().getStringExtra("Categoria_ID");

        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.store_mapa);
        // onMapReady is called on the main thread once the map is ready.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (destino != null) {
            // Malformed destino text gives null, and then there is no marker and the camera stays
            // where it is.
            LatLng ll = getLatLng(destino);
            if (ll != null) {
                // Zoom 15 for a single point, closer than the 13 used for a category.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
                map.addMarker(new MarkerOptions().title("").snippet("").position(ll));
            }
        } else if (Categoria_ID != null) {
            showLojas();
        }
    }

    /**
     * Same request as SearchActivity.showList: the stores of Categoria_ID, each row
     * [codigo, nome, latlong, descricao]. The camera goes to the first store with a location.
     */
    private void showLojas() {

        Thread tarefaPesada = new Thread() {
            public void run() {

                String acao = "8";

                // Built by plain concatenation; the locale part looks like "pt_BR" or "en_US".
                String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() +
                        "&u=" + App.deviceNumber +
                        "&p=" + App.Contrato_ID +
                        "&idc=" + Categoria_ID +
                        "&x=LOJA" +
                        "&a=" + acao;

                Log.d("mapa:", urlServer);

                WebClient cliente = new WebClient(urlServer);
                // Empty body. On a network failure this is "", so new JSONObject throws and the
                // catch below leaves the map without markers.
                final String respostaJSON = cliente.post("", true);

                Log.d("Retorno mapa:", "-----" + respostaJSON + "-------");

                // Markers and the camera may only be changed on the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            JSONArray dd = new JSONObject(respostaJSON).getJSONArray("dd");
                            boolean centrado = false;
                            for (int i = 0; i < dd.length(); i++) {
                                // Each row is an array; index 1 gives the title, 2 the location
                                // and 3 the snippet.
                                JSONArray lin = dd.getJSONArray(i);
                                LatLng ll = getLatLng(lin.getString(2));
                                // A store without a readable location gets no marker.
                                if (ll == null) continue;
                                map.addMarker(new MarkerOptions()
                                        .title(lin.getString(1))
                                        .snippet(lin.getString(3))
                                        .position(ll));
                                // Only the first readable store moves the camera; the rest only
                                // add markers.
                                if (!centrado) {
                                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 13));
                                    centrado = true;
                                }
                            }
                        } catch (JSONException e) {
                            Log.i("Erro", "------>" + e.getMessage());
                        }
                    }
                });
            }
        };
        tarefaPesada.start();
    }

    /**
     * "lat,lng" to a point, or null when the text is not two numbers split by a comma.
     */
    private LatLng getLatLng(String latlong) {
        try {
            // Example: "-23.5,-46.6" gives (-23.5, -46.6). Text without a comma throws
            // ArrayIndexOutOfBoundsException, non-numbers throw NumberFormatException, and null
            // throws NullPointerException, all caught below. Parts after the second comma are
            // ignored.
            return new LatLng(Double.valueOf(latlong.split(",")[0]), Double.valueOf(latlong.split(",")[1]));
        } catch (Exception e) {
            Log.e("map", "erro " + latlong);
            return null;
        }
    }
}
