package com.evrano.oneapp.publicity.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.publicity.store.StoreMapa;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WebClient;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the stores in one category. Tapping a row opens a context menu that routes to the store on
 * StoreMapa.
 */
public class SearchActivity extends Activity
{
    ArrayList<SearchListItens> List = new ArrayList<SearchListItens>();
    ListView lvCustomList;
    private Utils utils;
    /**
     * destino and Empresa_ID hold the row the context menu was opened on. The context menu item
     * reads them when clicked.
     */
    String destino;
    String Empresa_ID;
    String Categoria_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

        Intent intent = getIntent();
        // Read before super.onCreate. If the extra is absent this field is null, and the query
        // sends "idc=null".
        Categoria_ID  = intent.getStringExtra("Categoria_ID");
        super.onCreate(savedInstanceState);//Isto sempre chamar quando criar uma Activity, chama a classe-mãe
        setContentView(R.layout.search_list);

        lvCustomList = (ListView) findViewById(R.id.list);
        utils = new Utils(this, R.string.title_search_list);

        // Needed so that view.showContextMenu() in the click listener finds a menu. A long press
        // opens the same menu, and onCreateContextMenu takes the pressed row.
        registerForContextMenu(lvCustomList);
    }//OnCreate

    //--------------------------------------------------------------------------------

    private void showList() {

        // Same flow as CategoriaActivity.showList, filtered by Categoria_ID through "idc".
        final ProgressDialog progress;
        progress = ProgressDialog.show(SearchActivity.this, getResources().getString(R.string.wait)+"...",
                getResources().getString(R.string.processing), true);

        List.clear();
        Thread tarefaPesada = new Thread() {
            public void run() {

                String acao = "8";

                String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() +
                        "&u=" + App.deviceNumber +
                        "&p=" + App.Contrato_ID +
                        "&idc=" + Categoria_ID +
                        "&x=LOJA" +
                        "&a=" + acao;

                Log.d("objeto:", urlServer);

                // Get JSON from WebClient

                WebClient cliente = new WebClient(urlServer);
                String respostaJSON = cliente.post("", true);

                Log.d("Retorno objeto:", "-----" + respostaJSON + "-------");

                runOnUiThread(new Runnable() {
                    public void run() {
                        JSONObject json = null;
                        //Prepara
                        try {
                            json = new JSONObject(respostaJSON);
                        } catch (JSONException e) {
                            Log.d("Retorno Dados Erro:", e.getMessage());
                            e.printStackTrace();
                            progress.dismiss();
                            return;
                        }

                        // Row layout is [codigo, name, latLang, descricao]. Note that index 2 is
                        // the location and index 3 is the description.
                        try {
                            // Prepara acesso ao array "dd"
                            JSONArray dd = json.getJSONArray("dd");
                            for (int i = 0; i < dd.length(); i++) {
                                JSONArray lin = dd.getJSONArray(i);

                                SearchListItens listItens = new SearchListItens();

                                listItens.setCodigo(lin.getString(0));
                                listItens.setName(lin.getString(1));
                                listItens.setDescricao(lin.getString(3));
                                listItens.setLatLang(lin.getString(2));

                                List.add(listItens);
                            }
                            SearchListAdapter ListAdapter = new SearchListAdapter(SearchActivity.this, List);

                            //Atribuindo o adaptador à Lista
                            lvCustomList.setAdapter(ListAdapter);
                            lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> adapterView, View view, int posicao,long id) {

                                    // The row fields are stored before the menu opens, because the
                                    // menu listener reads these fields rather than the row.
                                    SearchListItens cod = List.get(posicao);
                                    destino = cod.getLatLang();
                                    Empresa_ID = cod.getCodigo();
                                    view.showContextMenu();
                                }
                            });

                        } catch (JSONException e) {
                            Log.i("Erro", "------>" + e.getMessage());
                            e.printStackTrace();
                        }
                        // Reached after success and after a JSONException alike, so the dialog
                        // closes in both cases.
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
        showList();
    }

    //--------------------------------------------------------------------------------

    /*
        Setar um gerenciado de evento para cada um dos opições do MenuContext
        Cria-se uma variável (Objeto) opção do menuContext e define-se suas propriedades,
        nome, descrição, etc e abaixo chama o " x.setOnMenuItemClickListener"
        e implementa o valor  do qual o onMenuItemClick retorna.
    */

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // The row the menu was opened on, by a tap or a long press.
        SearchListItens cod = List.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        destino = cod.getLatLang();
        Empresa_ID = cod.getCodigo();
        // The item is rebuilt each time the menu opens. Its listener reads destino and Empresa_ID
        // at click time.
        MenuItem rota = menu.add("Traçar Rota");
        rota.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent irParaObejto = new Intent(SearchActivity.this, StoreMapa.class);
                irParaObejto.putExtra("destino", destino);
                irParaObejto.putExtra("Empresa_ID",Empresa_ID );
                startActivity(irParaObejto);
                // Returning false leaves the click unconsumed, so onContextItemSelected is still
                // called.
                return false;
            }
        });

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    //--------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemClicado = item.getItemId();
        switch (itemClicado) {
            // Sends the category rather than a destination.
            case R.id.add_objeto:
                Intent intent = new Intent(SearchActivity.this, StoreMapa.class);
                intent.putExtra("Categoria_ID", Categoria_ID);
                startActivity(intent);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}//Fim da Activity
