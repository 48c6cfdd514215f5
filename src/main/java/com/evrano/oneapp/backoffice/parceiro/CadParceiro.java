/*
 * Shows a partner registration form that either creates a new partner or edits an existing one,
 * depending on whether the starting Intent carries a Parceiro_ID extra. An existing partner is
 * loaded from the server and shown by setData, and save validates five fields before sending them.
 * Both requests go through rwStoreServer, whose single callback branches on the reply: rsp val
 * marks one field in error, rsp sv ends the form, and anything else is read as partner data. The
 * country is chosen on PaisesActivity and read back in onResume through that class's static
 * Pais_ID and Pais_Name.
 */
package com.evrano.oneapp.backoffice.parceiro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.evrano.oneapp.R;
import com.evrano.oneapp.menu.MenuActivity;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.ConnServer;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CadParceiro extends Activity {

    private Intent recebida;
    private Utils utils;

    /**
     * Comes from the "inicial" extra and decides whether a successful save opens MenuActivity or
     * just closes this form.
     */
    private Boolean inicial = false;

    /**
     * Null for a new partner, which also means getDados is never called.
     */
    private String Parceiro_ID;

    private View btnSalva;
    private PaisesActivity paisActivity;
    private EditText pais;
    /**
     * The country id sent on save; it holds whichever ran last of the contract default, setData or
     * a pick read in onResume.
     */
    private String Pais_ID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cad_parceiro);

        recebida = getIntent();

        inicial = recebida.getBooleanExtra("inicial", false);
        Parceiro_ID = recebida.getStringExtra("Parceiro_ID");

        pais = (EditText) findViewById(R.id.pais);
        pais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // No result is requested; the pick comes back through PaisesActivity's static
                // fields, which onResume reads.
                Intent intent = new Intent(CadParceiro.this, PaisesActivity.class);
                startActivity(intent);
            }
        });

        utils = new Utils(this, R.string.title_cad_parceiro);
        utils.setTextView(R.id.action_button_back, "");
        utils.setTextView(R.id.action_button_next, this.getResources().getString(R.string.save));

        btnSalva = findViewById(R.id.action_button_next);
        btnSalva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        paisActivity = new PaisesActivity();

        // Clears a country left from an earlier pick, so onResume cannot replace the contract
        // default or the partner's stored country with it.
        PaisesActivity.Pais_ID = null;

        // For a new partner the form is prefilled with the contract's country name, and the
        // contract login goes into the sponsor field.
        if(Parceiro_ID == null) {

            utils.setEditText(R.id.pais,
                    App.Contrato_PaisNome, this.getResources().getString(R.string.pais));

            utils.setEditText(R.id.patrocinador,
                    App.Contrato_Login, this.getResources().getString(R.string.patrocinador));

            Pais_ID = App.Contrato_idPais;

        }else {
            utils.bloqTela(true);
            // The partner's data arrives in the rwStoreServer callback and reaches setData through
            // its last branch.
            getDados();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after onCreate. A country picked on this form replaces the
        // current Pais_ID and the field text.
        if(PaisesActivity.Pais_ID != null) {
            Log.i("PAIS ESCOLHIDO", String.valueOf(PaisesActivity.Pais_ID) + " - " + PaisesActivity.Pais_Name);
            EditText pais = (EditText) findViewById(R.id.pais);
            pais.setText(PaisesActivity.Pais_Name);

            Pais_ID = PaisesActivity.Pais_ID;
        }
    }

    private void getDados() {
        JSONObject js = new JSONObject();
        try {
            js.put("i", Locale.getDefault().toString());
            // Uses the same identifying values as save, but with a = 1 and the partner id; the
            // reply falls through to setData.
            js.put("o", App.userNumber);
            js.put("u", App.deviceNumber);
            js.put("x", "VEND");
            js.put("a", "1");
            js.put("idp", Parceiro_ID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        rwStoreServer(js.toString(), "");
    }

    private void save() {

        // Fields are checked in screen order and an empty result from utils.validate stops the
        // save, so only the first failing field is flagged per tap.
        String patrocinador = utils.validate(R.id.patrocinador,
                this.getResources().getString(R.string.patrocinador));
        if(patrocinador.equalsIgnoreCase("")) {
            return;
        }
        String login = utils.validate(R.id.login,
                this.getResources().getString(R.string.login));
        if(login.equalsIgnoreCase("")) {
            return;
        }
        String nome = utils.validate(R.id.nome,
                this.getResources().getString(R.string.name));
        if(nome.equalsIgnoreCase("")) {
            return;
        }
        String documento_oficial = utils.validate(R.id.documento_oficial,
                this.getResources().getString(R.string.documento_oficial));
        if(documento_oficial.equalsIgnoreCase("")) {
            return;
        }
        String email = utils.validate(R.id.email,
                this.getResources().getString(R.string.email));
        if(email.equalsIgnoreCase("")) {
            return;
        }

        JSONObject js = new JSONObject();
        try {
            js.put("i", Locale.getDefault().toString());
            js.put("o", App.userNumber);
            js.put("u", App.deviceNumber);
            js.put("x", "VEND");
            js.put("a", "2");
            // A null Parceiro_ID or Pais_ID is left out of the JSON, because org.json removes a
            // key that is put with a null value.
            js.put("idp", Parceiro_ID);
            js.put("pais", Pais_ID);
            js.put("patrocinador", patrocinador);
            js.put("login", login);
            js.put("nome", nome);
            js.put("documento_oficial", documento_oficial);
            js.put("email", email);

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

                    // The server names one offending field in val; a name outside the four below
                    // marks no field and leaves the form as it is.
                    if (obj.getString("rsp").equalsIgnoreCase("val")) {

                        String arg = obj.getString("val");

                        if (arg.equals("patrocinador")) {
                            EditText campo = ((EditText) findViewById(R.id.patrocinador));
                            campo.setError(getResources().getString(R.string.patrocinador) + " " +
                                    getResources().getString(R.string.inexistente));
                            campo.requestFocus();
                        }

                        if (arg.equals("login")) {
                            EditText campo = ((EditText) findViewById(R.id.login));
                            campo.setError(getResources().getString(R.string.login) + " " +
                                    getResources().getString(R.string.existente));
                            campo.requestFocus();
                        }

                        if (arg.equals("doc_oficial")) {
                            EditText campo = ((EditText) findViewById(R.id.documento_oficial));
                            campo.setError(getResources().getString(R.string.documento_oficial) + " " +
                                    getResources().getString(R.string.existente));
                            campo.requestFocus();
                        }

                        if (arg.equals("email")) {
                            EditText campo = ((EditText) findViewById(R.id.email));
                            campo.setError(getResources().getString(R.string.email) + " " +
                                    getResources().getString(R.string.existente));
                            campo.requestFocus();
                        }
                    }else if (obj.getString("rsp").equalsIgnoreCase("sv")) {

                        // After a first registration the app goes on to the menu; otherwise this
                        // form is finished, which returns to the screen below it.
                        if (inicial) {
                            Intent i = new Intent();
                            i.setClass(CadParceiro.this, MenuActivity.class);
                            startActivity(i);
                        }else {
                            finish();
                        }

                    } else {
                        // Any other rsp, including the reply to getDados, is read as partner data.
                        setData(obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void setData(JSONObject o) {

        try {

            // dd is read before st is checked, so a reply without dd throws and leaves every field
            // unchanged.
            JSONObject dd = o.getJSONObject("dd");

            if (o.getString("st").equals("ok")) {

                Pais_ID = dd.getString("idPais");
                utils.setEditText(R.id.pais, dd.getString("paisNome"), this.getResources().getString(R.string.pais));
                utils.setEditText(R.id.patrocinador, dd.getString("patrocinador"), this.getResources().getString(R.string.patrocinador));
                utils.setEditText(R.id.login, dd.getString("login"), this.getResources().getString(R.string.login));
                utils.setEditText(R.id.nome, dd.getString("nome"), this.getResources().getString(R.string.name));
                utils.setEditText(R.id.documento_oficial, dd.getString("docOficial"), this.getResources().getString(R.string.documento_oficial));
                utils.setEditText(R.id.email, dd.getString("email"), this.getResources().getString(R.string.email));

                // origemCadastro 3 makes the form read-only: the save button loses its text and is
                // disabled, and every input, the country field included, is disabled too.
                if(dd.getString("origemCadastro").equals("3")){

                    utils.setTextView(R.id.action_button_next, "");

                    btnSalva.setEnabled(false);
                    pais.setEnabled(false);

                    ((EditText) findViewById(R.id.patrocinador)).setEnabled(false);
                    ((EditText) findViewById(R.id.login)).setEnabled(false);
                    ((EditText) findViewById(R.id.nome)).setEnabled(false);
                    ((EditText) findViewById(R.id.documento_oficial)).setEnabled(false);
                    ((EditText) findViewById(R.id.email)).setEnabled(false);

                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
