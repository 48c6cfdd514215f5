package com.evrano.oneapp.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evrano.oneapp.R;
import com.evrano.oneapp.contatos.Contatos;
import com.evrano.oneapp.utils.ToastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment que contem a lista com os contatos para conversar e solicitar cadastro de novo contato
 */
public class FragChat extends Fragment  {

    private ContactListAdapter contactListAdapter;
    private Activity menuActivity = null;
    ListView lvCustomList;
    // Cria objeto da classe sqlHandler
    SqlHandler sqlHandler;
    private ProgressDialog dialog;
    private String imagem;
    public File file;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so click listeners and dialogs created later use this activity.
        menuActivity = getActivity();

        // True while the contact list is on screen. It is set here and in onResume, and cleared in
        // onPause and onStop.
        App.contatosAberta=true;
        setHasOptionsMenu(true);

        View v = inflater.inflate(R.layout.chat_fragment, container, false);
        lvCustomList = (ListView) v.findViewById(R.id.list);

        // Instancia o objeto da classe SqlHandler
        sqlHandler = new SqlHandler(menuActivity);

        // Cria um listener para o botão Perfil e o associa a ele
        v.findViewById(R.id.btn_rod_perfil).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(menuActivity, PerfilActivity.class);
                        startActivity(i);
                    }
                });

        // Cria um listener para o botão Contatos e o associa a ele
        v.findViewById(R.id.btn_rod_contatos).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(menuActivity, Contatos.class);
                        startActivity(i);
                    }
                });
        // cria e registra uma implementação para a interface do KeepAlive
        App.appKeep.setOnRxMensagem(new keepAlive.RxMensagem() {
            @Override
            public void OnRxMensagem() {
                Log.i("http", "PASSANDO PELO ON ATUALIZA");
                showList();
            }
        });
        showList();
        return v;
    }

    /**
     * método nativo executado ao retomar o Fragment. Seta váriaveis e
     * verifica se tem mensagens pendentes.
     */
    @Override
    public void onResume() {
        App.contatosAberta = true;
        Log.i("http", "RODANDO ON RESUME DA FRAGCHAT");
        // Checks for pending messages before showList reads the table.
        App.appKeep.verifyPendencies(true);
        super.onResume();
        showList();

    }

    /**
     * Método nativo executado ao pausar o Fragment, seta algumas variaveis
     */
    @Override
    public void onPause() {
        Log.i("http", "RODANDO ON PAUSE DA FRAGCHAT");
        App.contatosAberta = false;
        super.onPause();
    }

    /**
     * método nativo executado quando o Fragment deixa de ficar visível, seta algumas variaveis
     */
    @Override
    public void onStop() {
        Log.i("http", "OnStop");
        App.contatosAberta = false;
        super.onStop();
    }

    /**
     *  metodo responsavel por trazer a lista com os contatos cadastrados no banco de dados
     *  para o app, percorre a tabela e adciona itens a uma ArrayList a partir dos dados
     *  selecionados na tabela. Alem disso seta uma ação para quando feito um click em qualquer item da lista
     *  (passa para a Conversation os dados do contato selecionado)
     */
    ArrayList<ContactListItems> contactList = new ArrayList<ContactListItems>();
    public void showList() {
        // showList runs from onResume, the keep-alive callback and addItem. Clearing first keeps
        // rows from being added twice.
        contactList.clear();
        // Select All Query
        String query = "SELECT * FROM PHONE_CONTACTS ";
        // Obtem os dados da tabela
        Cursor cursor = sqlHandler.selectQuery(query);
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    ContactListItems contactListItems = new ContactListItems();
                    contactListItems.setName(cursor.getString(cursor.getColumnIndex("name")));
                    contactListItems.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                    contactListItems.setNotRead(cursor.getInt(cursor.getColumnIndex("notread")));
                    contactListItems.setLastTalk(cursor.getString(cursor.getColumnIndex("lasttalk")));
                    contactListItems.setMsgStatus(cursor.getString(cursor.getColumnIndex("msgstatus")));

                    String link = cursor.getString(cursor.getColumnIndex("image"));
                    if(!link.equals("")){
                        imagem = link.split("/")[5];
                        file = new File(App.PathPerfil + imagem);
                        // Downloads only when no cached copy exists under App.PathPerfil. The row
                        // is added with the name right away, and the image shows after the task
                        // saves it.
                        if(!file.exists()) {
                            loadImages(imagem, link);
                        }
                    }else{
                        // Resets the field reused across rows, so a contact without a link never
                        // inherits the previous row's image.
                        imagem="";
                    }
                    contactListItems.setImagem(imagem);
                    contactList.add(contactListItems);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        // A new adapter is built on every call, so DownloadImageTask notifies whichever adapter is
        // current when it finishes.
        contactListAdapter = new ContactListAdapter(getActivity(), contactList);
        lvCustomList.setAdapter(contactListAdapter);

        /**
         * Cria um listener para quando qualquer item da ListView for clicado: informa
         * as variaveis com os dados daquele contato pegos do Array contactList da posição selecionada,
         * atualiza o campo notread da linha daquele item pra zero e
         * abre a Activity Conversation
         */
        lvCustomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                App.User_ID_Selec = contactList.get(position).user_id;
                App.User_Name_select = contactList.get(position).name;
                App.User_Imagem_select = contactList.get(position).imagem;
                App.User_Status_select = contactList.get(position).status;
                Log.i("info", "List click " + contactList.get(position).name);

                Intent intent = new Intent(menuActivity, Conversation.class);

                // Doubling single quotes keeps an id such as O'Neil a single SQL literal:
                // 'O''Neil'. Unread count is cleared before Conversation opens.
                String query = "UPDATE PHONE_CONTACTS set notread='0' WHERE User_ID='" + String.valueOf(App.User_ID_Selec).replace("'", "''") + "'";
                App.sqlHandler.executeQuery(query);

                startActivity(intent);

            }
        });

    }

    /**
     * Metodo utilizado para passar para o servidor os dados referente a solicitação de novo contato,
     * a mensagem enviada é uma string construída a partir dos dados contidos
     * nas váriaveis globais do app e concatenada com algumas outras informações,
     *
     * Recebe como retorno a confirmação do servidor, si a solicitação for ok,
     * o novo contato sera criado na tabela
     *
     * @param path parâmetros da requisição
     */
    public void webJson(String path) {
        final AsyncHttpClient client = new AsyncHttpClient();
        // Cria e passa a mensagem pra ser enviada
        Log.i("info", App.urlString + path);
        //mostra a animação da progressbar
        dialog = ProgressDialog.show(menuActivity, "", "Checking...", true);

        // Responses whose Content-Type is not in this list go to onFailure instead of onSuccess.
        String[] allowedContentTypes = new String[]{"text/json;charset=UTF-8", "text/html; charset=UTF-8", "text/html", "text/json", "image/png", "image/jpeg"};
        RequestParams params = null;

        // montado o post da mensagem
        client.post(App.urlString + path, params, new BinaryHttpResponseHandler(allowedContentTypes) {
            // The server reply is read from the "Content" response header; the body bytes are not
            // used.
            public void onSuccess(int statusCode, Header[] head, byte[] bytes) {
                //pegando dados do cabeçalho recebido
                String hContent = "";
                for (int i = 0; i < head.length; i++) {
                    if (head[i].getName().equals("Content"))
                        hContent = head[i].getValue();
                }
                if (hContent.toString().equalsIgnoreCase("")) {
                    // With no Content header nothing is added, and onFinish still dismisses the
                    // progress dialog.
                    Log.i("info", "Sem Resposta");
                } else {
                    Log.i("info", hContent);
                    dialog.dismiss();
                    try {
                        JSONObject json = new JSONObject(hContent);
                        // Only replies with bit 0x10 set in "fc" are handled. For example, fc=0x13
                        // is handled and fc=0x0F is ignored without any message.
                        if ((json.getInt("fc") & 0x10) == 0x10) {
                            // verifica o valor recebido no campo "st", significa que o numero digitado não exite
                            if (!json.getString("st").trim().equalsIgnoreCase("ok")) {
                                CreateDialog();
                                ToastManager.show(menuActivity,
                                        getString(R.string.invalid_number), Toast.LENGTH_LONG);

                            } else {
                                // passa para o metodo para criar o contato no banco de dados
                                addItem(json.getString("l"), json.getString("n"), json.getString("i"), json.getString("v"), json.getString("s"));

                                Log.i("info", "AddContact Ok");
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply or a missing key ends here, shows the network toast
                        // and reopens the entry dialog.
                        Log.i("info", "Falha" + e.getMessage());
                        ToastManager.show(menuActivity,
                                getString(R.string.net_not_found), Toast.LENGTH_LONG);
                        CreateDialog();
                    }
                }
            }

            public void onFailure(Throwable e) {
                dialog.dismiss();
                Toast.makeText(menuActivity, "Connecting Error - " + e.getMessage(), Toast.LENGTH_SHORT).show();
                Log.i("info", "Falha de Rede " + e.toString());
                CreateDialog();
            }

            public void onFinish() {
                // Runs after both success and failure, which covers the empty-header path that
                // never dismisses the dialog.
                dialog.dismiss();
                Log.i("info", "Conect End");
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {
        inflator.inflate(R.menu.menu_contatos, menu);

        super.onCreateOptionsMenu(menu, inflator);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case R.id.add_contatos:
                CreateDialog();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);

        }

        return ret;
    }

    /**
     * Builds and shows the "add contact" dialog. It is also called again after empty input, an
     * invalid number or a failed request.
     */
    protected Dialog CreateDialog() {
        LayoutInflater factory = LayoutInflater.from(menuActivity);
        final View textEntryView = factory.inflate(R.layout.dialog_add, null);
        textEntryView.setBackgroundColor(0xFF0000);

        final EditText userInput = (EditText) textEntryView.findViewById(R.id.number_entry);
        AlertDialog.Builder addContacts = new AlertDialog.Builder(menuActivity);

        addContacts.setTitle(R.string.add_contact)
                .setView(textEntryView)
                .setCancelable(true);

        addContacts.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Empty input reopens a fresh dialog instead of sending a request.
                if (userInput.getText().toString().equals("")) {
                    CreateDialog();
                } else {
                    // The typed number goes into the query string URL-encoded.
                    webJson("?u=" + App.userNumber + "&n=" + Uri.encode(userInput.getText().toString()) + "&u=" + App.deviceNumber+"&x=ADCT");
                }
            }
        });

        addContacts.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        return addContacts.show();
    }

    /**
     * Cria o novo contato na tabela PHONE_CONTACTS e atualiza a lista
     */
    private void addItem(String Name, String Number, String Imagem, String Version, String Status) {
        // Single quotes in every value are doubled so each stays one SQL literal. notread and
        // lasttalk are left to their column defaults.
        String query = "INSERT INTO PHONE_CONTACTS(name,user_id,image,version,msgstatus) values ('"
                + Name.replace("'", "''") + "','" + Number.replace("'", "''") + "','"
                + Imagem.replace("'", "''") + "','" + Version.replace("'", "''") + "','"
                + Status.replace("'", "''") + "')";
        sqlHandler.executeQuery(query);
        Log.i("banco", "query " + query);
        // Re-reads the table so the new contact appears in the list.
        showList();
    }


    // baixa imagem do servidor

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        protected String nameFile = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // params[0] is the URL and params[1] is the file name, matching the order used in
            // loadImages.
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
                // Any failure leaves bitmap null, so onPostExecute writes nothing and a later
                // showList tries the download again.
                Log.e("Error: ", String.valueOf(e.getMessage()));
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.e("Carregou: ", bitmap + "--" + nameFile);

            if (!isCancelled() && bitmap != null) {

                // Saved under the same name showList checks, so later calls find the file and skip
                // the download.
                File file = new File(App.PathPerfil + nameFile);

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    // Redraws the list so rows pick up the newly saved file.
                    contactListAdapter.notifyDataSetChanged();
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

    private void loadImages(String nameFile, String url) {

        DownloadImageTask downloadImageTask = new DownloadImageTask();
        downloadImageTask.execute(url, nameFile);

    }

    public void refresh(){
        showList();
    }
}
