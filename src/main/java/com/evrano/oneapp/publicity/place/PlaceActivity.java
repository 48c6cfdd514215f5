/*
 * Lists the places of one campaign. onCreate takes Camp_ID from the intent and requests the list
 * with action a=0, and the response fills three header texts and a ListView of PlaceListItens. A
 * tap on a row opens ObjetoActivity for that place's code, while a long press or the add menu item
 * opens CadPlace. The static dadosalterados flag links the two screens: CadPlace sets it after a
 * save, and onResume then reloads once and clears it.
 */
package com.evrano.oneapp.publicity.place;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.objeto.ObjetoActivity;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WServer;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceActivity extends ActionBarActivity {

    ListView lvCustomList;
    private Utils utils;


    /**
     * This list backs the adapter; it is cleared and refilled on each response that has dd, and
     * both click listeners index into it by position when clicked.
     */
    ArrayList<PlaceListItens> itensList = new ArrayList<PlaceListItens>();

    String Camp_ID = "";
    /**
     * Never assigned in this class, so it stays empty and the list request always sends an empty
     * idp.
     */
    String Place_ID = "";

    /**
     * Being static, CadPlace can set it without a reference to this activity; onCreate resets it,
     * so a value left from an earlier instance does not cause an extra reload.
     */
    static Boolean dadosalterados = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_list);
        overridePendingTransition(R.anim.in_right, R.anim.out_left);

        utils = new Utils(this, R.string.title_place);

        dadosalterados = false;

        lvCustomList = (ListView) findViewById(R.id.list);

        // Read before getDados, because the list URL includes idc.
        Camp_ID  = getIntent().getStringExtra("Camp_ID");
        getDados();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_place, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // add_objeto opens CadPlace with an empty Place_ID and this campaign's Camp_ID.
        int itemClicado = item.getItemId();switch (itemClicado) {
            case R.id.add_objeto:
                Intent i = new Intent(this, CadPlace.class);
                i.putExtra("Place_ID", "");
                i.putExtra("Camp_ID", Camp_ID);
                startActivity(i);
                break;
            default:
                break;
        }
        // The item is still passed to the superclass after the switch, and its return value is
        // what this method returns.
        return super.onOptionsItemSelected(item);
    }

    private void getDados() {
        String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() + "&u=" + App.deviceNumber + "&p=" + App.Contrato_ID +"&idc=" + Camp_ID + "&idp=" + Place_ID + "&x=PLAC&a=0";
        rwStoreServer(urlServer, "");
    }

    private void rwStoreServer(String urlServer, String arq) {
        WServer wServer = new WServer(urlServer, arq, this);
        wServer.onWServerEvent(new OnWServerListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // Any st value other than "ok" closes the screen, and so does a missing key,
                    // through the catch below.
                    if (obj.getString("st").equalsIgnoreCase("ok")) {
                        utils.setTextView(R.id.place_camp_name, obj.getString("camp"));
                        utils.setTextView(R.id.place_camp_datei, obj.getString("datai"));
                        utils.setTextView(R.id.place_camp_datef, obj.getString("dataf"));
                        // Without dd, the headers are updated but the previous adapter and
                        // itensList stay unchanged.
                        if(obj.has("dd")) {

                            JSONArray dd = obj.getJSONArray("dd");
                            // Cleared before refilling, so a reload triggered by dadosalterados
                            // does not append the same rows again.
                            itensList.clear();
                            for (int i = 0; i < dd.length(); i++) {
                                JSONArray lin = dd.getJSONArray(i);

                                PlaceListItens itens = new PlaceListItens();

                                // Item is a 1-based row number, so the third row of dd gets "3";
                                // each row is an array with the code at index 0 and the name at
                                // index 1.
                                itens.setItem(String.valueOf(i + 1));
                                itens.setCodigo(lin.getString(0));
                                itens.setName(lin.getString(1));
                                itensList.add(itens);
                            }

                            // A new adapter and new listeners are set on every load that has dd.
                            PlaceListAdapter placeListAdapter = new PlaceListAdapter(PlaceActivity.this, itensList);
                            lvCustomList.setAdapter(placeListAdapter);
                            lvCustomList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                    PlaceListItens cod = itensList.get(position);
                                    Intent i = new Intent(PlaceActivity.this, CadPlace.class);
                                    i.putExtra("Place_ID", cod.getCodigo());
                                    i.putExtra("Camp_ID", Camp_ID);
                                    startActivity(i);
                                    // Returning true consumes the long press, so the ordinary
                                    // click listener does not also fire for the same touch.
                                    return true;
                                }
                            });

                            lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    PlaceListItens cod = itensList.get(position);
                                    Intent i = new Intent(PlaceActivity.this, ObjetoActivity.class);
                                    // ObjetoActivity receives only Place_ID, not Camp_ID.
                                    i.putExtra("Place_ID", cod.getCodigo());
                                    startActivity(i);
                                }
                            });
                        }
                    }else{
                        finish();
                    }
                } catch (JSONException e) {
                    finish();
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, but the flag is false then, so the first load
        // is not repeated.
        if (dadosalterados) {
            dadosalterados = false;
            getDados();
        }
    }
}
