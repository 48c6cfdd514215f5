/*
 * Shows the places of the campaign given by the Cod_Campaign extra and rebuilds the list on every
 * onResume. showList fetches the list through WebClient on a background thread while an
 * indeterminate progress dialog is shown. It then parses the JSON and fills the ListView on the UI
 * thread. A tap stores the row's code in Cod_Place and opens the list's context menu, whose two
 * items start ObjetoActivity or CadPlace with that code. Cod_Place is shared state between the tap
 * listener and the menu listeners, so a tap must set it before either item is chosen.
 */
package com.evrano.oneapp.publicity.place;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.objeto.ObjetoActivity;
import com.evrano.oneapp.utils.WebClient;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaceActivityBack extends ActionBarActivity {

    ListView lvCustomList;

    /**
     * Cleared on the UI thread when showList starts, and refilled by the UI-thread Runnable once
     * the response arrives.
     */
    ArrayList<PlaceListItens> placeList = new ArrayList<PlaceListItens>();

    /**
     * Set from getStringExtra, so it is null when the extra is absent.
     */
    String Cod_Campaign;
    /**
     * Set by a row tap and read later by both context menu item listeners.
     */
    String Cod_Place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Called before super.onCreate, with the in_left and out_right pair, the reverse of the
        // pair used by PlaceActivity.
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
        Cod_Campaign   = getIntent().getStringExtra("Cod_Campaign");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.place_list);

        lvCustomList = (ListView) findViewById(R.id.list);

        // Registering lets view.showContextMenu in the tap listener open the menu built in
        // onCreateContextMenu; a long press on a row opens the same menu.
        registerForContextMenu(lvCustomList);
    }

    private void showList() {

        // The dialog is dismissed in the UI Runnable on both exits: when the response cannot be
        // parsed, and after the list is built or the build fails.
        final ProgressDialog progress = ProgressDialog.show(
                this, getResources().getString(R.string.wait) + "...",
                getResources().getString(R.string.processing), true);
        // Cleared before the thread starts, so each rebuild from onResume begins with an empty
        // list.
        placeList.clear();

        final Thread tarefaPesada = new Thread() {
            public void run() {

                String acao = "0";
                String idc  =  Cod_Campaign;

                // Unlike PlaceActivity's request, this URL has no p parameter and no idp, only idc
                // with a=0; a null Cod_Campaign appears as the text null.
                String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() + "&u=" + App.deviceNumber + "&idc=" + idc  + "&x=PLAC&a=" + acao;
                Log.d("objeto:", urlServer);

                WebClient client = new WebClient(urlServer);

                // The request runs on the worker thread, and its result reaches the UI thread only
                // through this final local.
                final String respostaJSON = client.post("", true);
                Log.d("Retorno objeto:","-----"+respostaJSON+"-------");
                // Parsing and every view change run inside this Runnable, on the UI thread, as
                // Android requires for touching views.
                runOnUiThread(new Runnable() {
                    public void run() {
                        JSONObject json = null;
                        try {
                            json = new JSONObject(respostaJSON);
                        } catch (JSONException e) {
                            Log.d("Retorno Dados Erro:", e.getMessage());
                            e.printStackTrace();
                        }
                        // Unparsable response: nothing to list
                        if (json == null) {
                            progress.dismiss();
                            return;
                        }
                        try {
                            // Each dd row is an array with the code at index 0 and the name at
                            // index 2; index 1 is not read here, unlike in PlaceActivity.
                            JSONArray dd = json.getJSONArray("dd");
                            for(int i=0;i<dd.length();i++){
                                JSONArray lin = dd.getJSONArray(i);

                                PlaceListItens placeListItens = new PlaceListItens();

                                placeListItens.setCodigo( lin.getString(0));
                                placeListItens.setName  ( lin.getString(2));

                                placeList.add(placeListItens);
                            }

                            PlaceListAdapter placeListAdapter = new PlaceListAdapter(PlaceActivityBack.this, placeList);
                            lvCustomList.setAdapter(placeListAdapter);

                            // The tap records the row's code before opening the menu, which is
                            // what gives the menu items their Cod_Place.
                            lvCustomList.setOnItemClickListener( new AdapterView.OnItemClickListener(){
                                public void onItemClick(AdapterView<?> adapterView, View view, int posicao, long id) {
                                    PlaceListItens cod = placeList.get(posicao);
                                    Cod_Place   = cod.getCodigo();
                                    view.showContextMenu();
                                }
                            });
                        } catch (JSONException e) {
                            Log.i("Erro","------>"+e.getMessage());
                            e.printStackTrace();
                        }
                        progress.dismiss();
                    }
                });
            }
        };
        // showList returns at once, and the list appears only when the Runnable runs.
        tarefaPesada.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and again after returning from any screen opened here, so edits
        // made in CadPlace show without the flag PlaceActivity uses.
        showList();
    }
    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        MenuItem objeto = menu.add("Open Object");
        objeto.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem i) {
                Intent irParaObejto = new Intent(PlaceActivityBack.this, ObjetoActivity.class);
                irParaObejto.putExtra("Place_ID", Cod_Place);
                startActivity(irParaObejto);
                // Returning false lets Android continue dispatch to onContextItemSelected, which
                // this class does not override.
                return false;
            }
        });

        MenuItem edit = menu.add("Edit Place");
        edit.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem i) {
                Intent irParaObejto = new Intent(PlaceActivityBack.this, CadPlace.class);
                // Both menu items pass the code under the key "Place_ID".
                irParaObejto.putExtra("Place_ID", Cod_Place);
                irParaObejto.putExtra("Camp_ID", Cod_Campaign);
                startActivity(irParaObejto);
                return false;
            }
        });

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_place, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemClicado = item.getItemId();switch (itemClicado) {
            // add_objeto opens CadPlace with this screen's campaign code as Camp_ID.
            case R.id.add_objeto:
                Intent intent = new Intent(this, CadPlace.class);
                // Unlike the Edit Place menu item, no Place_ID extra is added, so CadPlace reads
                // null for it.
                intent.putExtra("Camp_ID", Cod_Campaign);
                startActivity(intent);

                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
