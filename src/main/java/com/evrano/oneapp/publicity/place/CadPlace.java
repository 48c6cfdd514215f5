/*
 * Edits one place record of a campaign through the back office. On creation it asks the server for
 * the record with action a=1, and the button sends the entered name with action a=2. Both requests
 * go through rwStoreServer, whose one listener branches on the response's rsp field. The value
 * "sv" flags PlaceActivity's data as changed and closes this screen, and any other value fills the
 * labels and, when idc is non-empty, the edit fields.
 */
package com.evrano.oneapp.publicity.place;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WServer;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CadPlace extends Activity {
    private Utils utils;

    /**
     * Both IDs are replaced in onCreate by getStringExtra, so they are null when the extra is
     * absent, and string concatenation then writes the text null into the URL.
     */
    private String Camp_ID = "";
    private String Place_ID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cad_place);
        utils = new Utils(this, R.string.title_place);

        // Read before getDados, because the load URL is built from Place_ID; PlaceActivity passes
        // an empty Place_ID when adding a new place.
        Camp_ID = getIntent().getStringExtra("Camp_ID");
        Place_ID = getIntent().getStringExtra("Place_ID");
        getDados();

        Button btnInserir = (Button) findViewById(R.id.inserir);
        btnInserir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nome = utils.validate(R.id.camp_name,"Insert Name");

                // The result of validate is compared with the empty string, and an empty result
                // sends nothing, so the screen stays open.
                if(!(nome.equalsIgnoreCase(""))) {
                    // Only the name goes through Uri.encode, so spaces or an ampersand in it
                    // cannot split the query; the other values are concatenated as they are.
                    String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() + "&u=" + App.deviceNumber + "&p=" + App.Contrato_ID + "&idc=" + Camp_ID + "&idp=" + Place_ID + "&nam=" + Uri.encode(nome) + "&x=CAMP&a=2";
                    save(urlServer);
                }
            }
        });
    }

    /**
     * Empty override, so the back key does nothing; the screen finishes itself only after an "sv"
     * response.
     */
    @Override
    public void onBackPressed() {
    }

    private void save(String urlServer) {
        rwStoreServer(urlServer, "");
    }

    private void getDados() {
        // Load request with action a=1; unlike the save URL, it carries no idc.
        String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() + "&u=" + App.deviceNumber + "&p=" + App.Contrato_ID  + "&idp=" + Place_ID +"&x=CAMP&a=1";
        rwStoreServer(urlServer, "");
    }

    private void rwStoreServer(String urlServer, String arq) {
        WServer wServer = new WServer(urlServer, arq, this);
        wServer.onWServerEvent(new OnWServerListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    if (obj.getString("rsp")
                            .equalsIgnoreCase("sv")) {
                        // This static flag is read in PlaceActivity.onResume, which reloads its
                        // list once and clears the flag.
                        PlaceActivity.dadosalterados = true;
                        finish();
                        // The return skips the log line below, which is written after every other
                        // response.
                        return;
                    }else{
                        JSONObject lb = obj.getJSONObject("lb");
                        utils.setTextView(R.id.camp_name_explain, lb.getString("camp_name_explain"));
                        utils.setTextView(R.id.camp_datai_explain, lb.getString("camp_datai_explain"));
                        utils.setTextView(R.id.camp_dataf_explain, lb.getString("data_fim_explain"));

                        // The edit fields are filled from dd only when idc is non-empty; with an
                        // empty idc, only the three explanation labels are set.
                        if (!obj.getString("idc").equalsIgnoreCase("")) {
                            JSONObject dd = obj.getJSONObject("dd");
                            utils.setEditText(R.id.camp_name, dd.getString("nome"), lb.getString("name"));
                            utils.setEditText(R.id.camp_datai, dd.getString("datai"), lb.getString("Data_Inicio"));
                            utils.setEditText(R.id.camp_dataf, dd.getString("dataf"), lb.getString("Data_Fim"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.e("http", "Sucess fora");
            }
        });
    }

}
