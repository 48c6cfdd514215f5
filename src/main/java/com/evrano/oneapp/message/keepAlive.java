/*
 * Runs the app's messaging loop: a 100 ms handler tick drives login retries, send retries, a stall
 * timeout, the recording counter and push-message intake. verifyPendencies reads the TALK table
 * and hands one outgoing row, plus lists of ids still awaiting confirmation, to enviaMensagem.
 * enviaMensagem hex-encodes a JSON packet into webJson, which posts it and reads the reply's JSON
 * from a "Content" response header. The reply's fc bit mask decides whether to confirm a sent row,
 * store a received message through addItem, update statuses or finish login. waitMessage is shared
 * by all of these so that only one request is in flight at a time, and received audio is queued
 * and played in order by TocaProximo.
 */
package com.evrano.oneapp.message;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance is expected to live for the app, and the constructor publishes it in appKeep; TALK
 * status values used here are 0 waiting to be sent, 1 sent or received but not yet confirmed, 2
 * confirmed and 3 failed.
 */
public class keepAlive {

    /**
     * A Handler created with no Looper argument binds to the constructing thread's Looper, so the
     * object must be built on a thread that has one, such as the main thread.
     */
    private Handler h = new Handler();
    /**
     * True from the moment webJson starts a request until liberaKeep clears it on success, failure
     * or finish; while it is set, verifyPendencies sends nothing.
     */
    private boolean   waitMessage=false;
    /**
     * Counts loop seconds toward App.interval for the periodic login check.
     */
    private int ticks=0;
    /**
     * Counts loop seconds spent with waitMessage set; once it passes MAX_TIMEOUT the flag is
     * cleared so sending can resume.
     */
    private int timeout=0;
    static final int MAX_TIMEOUT=50; // segundos
    private String idRegistro;
    /**
     * Counts 100 ms ticks while a recording is running; reset whenever recording is not active.
     */
    private int recordingDecSec=0;
    /**
     * Counts 100 ms ticks; the per-second block runs when it passes 10.
     */
    private Integer mSec=0;
    /**
     * Set by verifyPendencies to the number of TALK rows with status below 2.
     */
    protected Integer waitConfirmNum=0;
    public static keepAlive appKeep=null;
    /**
     * Profile version taken from the "vs" field of the last parsed reply or push message; addItem
     * compares it with the contact's stored version.
     */
    private String PerfilVersion;

    /**
     * Single player for received audio; its completion listener chains to the next queued file.
     */
    MediaPlayer mPlayer=new MediaPlayer();
    /**
     * Queue of received audio file names relative to App.PathAudio, played from the head.
     */
    List<String> contents=new ArrayList<String>();

    public keepAlive(){
        // Publishes this instance before the loop starts, so other code can reach it through
        // appKeep.
        appKeep=this;

        // Starts the repeating 100 ms loop immediately.
        keep();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer a) {
                // When one clip ends the next queued clip starts, so clips play back to back until
                // the queue is empty.
                TocaProximo();
            }
        });
    }

    // Escapa aspas simples para uso em literais SQL
    private static String sqlText(String value) {
        // Doubling each quote keeps a value inside its '...' literal, e.g. O'Neil becomes O''Neil;
        // null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    // Verifica se o arquivo resolvido fica dentro da pasta base
    private static boolean staysInFolder(String base, File file) {
        try {
            // Appending "x" and taking the parent of the canonical path turns a base ending in a
            // separator into its canonical folder, e.g. base "/data/audio/" becomes
            // "/data/audio/x" and then "/data/audio".
            File dir = new File(base + "x").getCanonicalFile().getParentFile();
            if (dir == null) {
                return false;
            }
            // Adding the trailing separator makes "/data/audio" match "/data/audio/a.m4a" but not
            // "/data/audioX/a.m4a".
            String prefix = dir.getPath().endsWith(File.separator) ? dir.getPath() : dir.getPath() + File.separator;
            // Canonical paths resolve ".." and links, so a name such as "../f" resolves outside
            // the folder and fails the prefix test.
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            // Any failure to resolve counts as outside the folder, so the caller refuses the file.
            return false;
        }
    }

    /**
     * Called once per loop second with the current count and returns the new count; with
     * Authenticate at 2 and no request waiting, it sets the interval to 3 and calls verifyLogin
     * each time the count passes the interval.
     */
    private Integer autenticationProcess(Integer ticks) {
                            // Autenticação do usuário
        if (App.Authenticate<2){ticks=0;}   // Sem código enviado não há o que verificar
        if (ticks > App.interval) {       // Define um temporizador para autenticar a cada
            ticks = 0;                    // Intervalo
            if (!waitMessage && App.Authenticate<=2 && App.Authenticate>0) {
                if (App.Authenticate==1){
                    App.interval=300;
                }else{
                    App.interval=3;
                }
                verifyLogin();
            }
        }
        // The +1 advances the counter by one second; after a reset it returns 1.
        return ticks+1;
    }

    /**
     * Each run reschedules itself by calling keep() again, so the work below repeats about every
     * 100 ms on the handler's thread for as long as the app runs.
     */
    public Runnable keep() {

        h.postDelayed(new Runnable() {

            public void run() {
                //------------------------------------
                        // 100 milisegundos
                //------------------------------------
                mSec++;
                // The block runs when the counter reaches 11 and resets it, so each "second" is
                // eleven ticks.
                if (mSec>10) {
                            // 1 Segundo
                    mSec = 0;
                    ticks=autenticationProcess(ticks);
                    if (waitMessage) {
                        timeout = timeout + 1;
                    }else{
                        timeout=0;
                    }
                    // With MAX_TIMEOUT at 50, a request still pending after 51 counted seconds is
                    // treated as lost and waitMessage is cleared.
                    if (timeout>MAX_TIMEOUT) {
                            // Estourou o limite maximo, tenta reestabelecer
                            // Mensagem perdida
                        timeout = 0;
                        Log.i("keep", "Falha de rede desconhecida.");
                        waitMessage=false;
                    }
                    // msgTimePendente is a retry countdown in seconds; it is set by addItem for
                    // outgoing messages and triggers one pending-message check when it reaches
                    // zero.
                    if (App.msgTimePendente>0) {
                        App.msgTimePendente--;
                        if (App.msgTimePendente == 0) {
                            verifyPendencies();
                        }
                    }
                }

                // Recording status 2 during an open conversation advances the on-screen counter by
                // one every eleven ticks.
                if (App.talkActive && App.recordingStatus==2) {
                    recordingDecSec++;
                    if (recordingDecSec>10) {
                        recordingDecSec=0;
                        Conversation.updateCounter(1);
                    }
                }else{
                    recordingDecSec=0;
                }
                if (App.rxGCM){
                    Log.i("push","TEmporiza "+mSec);
                    // A push message stored in App.msgRxGCM is handled on this thread; addItemGCM
                    // clears App.rxGCM first so it is handled once.
                    addItemGCM();
                }
               h.postDelayed(keep(), 100);
            }
        }, 100);

        return null;

    }

    /**
     * Concatenates Integer.toHexString of each byte of the platform-default encoding with no
     * separator, e.g. "AB" becomes "4142".
     */
    private String hexEncode(String a) {
        byte[] b=a.getBytes();
        String r="";
        for (int i=0;i<b.length;i++){
            r=r+Integer.toHexString(b[i]);
        }
        return r;
    }


    /**
     * Sends a login request: name and user number are URI-encoded, and x is GTKC before any code
     * exists (Authenticate 0), otherwise the confirmation code saved in App.cnfTorpedo from the
     * previous reply.
     */
    public void verifyLogin() {
        if (App.Authenticate==0){
            webJson("?n=" + Uri.encode(App.UserName_Selec) + "&p=" + App.deviceNumber + "&u=" + Uri.encode(App.userNumber) + "&x=GTKC","");
        }else{
            webJson("?n=" + Uri.encode(App.UserName_Selec) + "&p=" + App.deviceNumber + "&u=" + Uri.encode(App.userNumber) + "&x=" + App.cnfTorpedo,"");
        }
    }

    /**
     * Ends the single in-flight request so verifyPendencies may send again; the handler calls it
     * on success, failure and finish, so running it more than once is harmless.
     */
    private void liberaKeep() {
        Log.e("DEBUG", "NO LIBERA KEEP");
        if (waitMessage) {
            waitMessage=false;
        }
    }

    public void webJsonCode(String Parametro, String arq, int timeout){
        webJson("?msg="+hexEncode(Parametro),arq,0);
    }

    public void webJson(String Parametro, String arq){
        webJson(Parametro,arq,0);
    }

    /**
     * Sets waitMessage, then posts App.urlString plus the parameter string with an optional file
     * upload; a timeout of 0 keeps the client default.
     */
    public void webJson(final String Param, String arq, int timeout) {

        waitMessage=true;
        Log.e("http", "TX : waitMessage = true " +App.urlString+Param );

        String vParametro;
        // Newlines are replaced because the parameters become part of the URL.
        vParametro=Param.replace("\n", " ");
        AsyncHttpClient client = new AsyncHttpClient();

        if (timeout!=0){client.setTimeout(timeout);}

        RequestParams params = new RequestParams();
        params.put("allowedContentTypes", "text/json");
        // A non-empty arq names a file under App.PathAudio that is uploaded as "userfile" with a
        // very long timeout.
        if (!arq.equalsIgnoreCase("")) {
            client.setTimeout(1000000);
            File myFile = new File( App.PathAudio+arq );
            try {
                params.put("userfile", myFile);
                params.put("allowedContentTypes", "audio/mpeg");

            } catch (FileNotFoundException e11) {
                Log.i("info", "Erro:" + e11 );
                // If the file cannot be opened, no request is made, so waitMessage is cleared
                // here; otherwise the next send would wait for the 50 second timeout.
                waitMessage=false;
                return;
            }
        }
        String[] allowedContentTypes = new String[] { "text/json;charset=UTF-8", "text/html; charset=UTF-8", "text/html", "text/json","audio/mpeg","image/png", "image/jpeg" };

        client.post(App.urlString+vParametro, params, new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int Status, Header[] head, byte[] bytes) {
                int iva;
                String hType="";
                String hContent="";

                liberaKeep();

                // The JSON reply travels in a response header named "Content", not in the body;
                // the body carries a media file when Content-Type is audio/mpeg.
                for (iva=0;iva<head.length;iva++){
                    if (head[iva].getName().equals("Content-Type"))
                        hType=head[iva].getValue();
                    if (head[iva].getName().equals("Content"))
                        hContent=head[iva].getValue();
                }
                if (hContent.toString().equalsIgnoreCase("")){
                    Log.i("http", "Sem Resposta");
                }else {
        			/* Process the JSON */
                    Log.d("http", "RX : " + hContent.toString());
                    Log.d("http", "RX Body : " + new String(bytes));
                    try {
                        // getString throws for a missing key, so a reply lacking il, ct or vs is
                        // dropped as a whole and goes to the JSONException handler.
                        JSONObject o = new JSONObject(hContent);
                        String id=o.getString("il");
                        String ct=o.getString("ct");
                        PerfilVersion = o.getString("vs");

                        if (hType.equalsIgnoreCase("audio/mpeg")) {
                            Log.i("info","Audio/Mpeg");
                            File outFile;
                            String nameFile="";
                            // Audio is saved as R_<ie>.m4a and ct is replaced with that name, so
                            // the TALK row stores the local file name; images and videos are saved
                            // as p_<ct> and keep ct.
                            if (o.getString("tp").equals("Audio")) {
                                nameFile="R_"+o.getString("ie")+".m4a";
                                ct=nameFile;
                            } else if (o.getString("tp").equals("Imagem")||
                                       o.getString("tp").equals("Video")) {
                                nameFile="p_"+o.getString("ct");
                                ct=o.getString("ct");
                            }
                            outFile = new File(App.PathAudio+nameFile);
                            FileOutputStream fos = null;
                            try {
                                // Names come from the server, so the file is written only if it
                                // resolves inside App.PathAudio; otherwise it is logged and
                                // skipped like an unopenable file.
                                if (!staysInFolder(App.PathAudio, outFile)) {
                                    throw new FileNotFoundException(nameFile);
                                }
                                fos = new FileOutputStream(outFile);
                                fos.write(bytes);
                            } catch (FileNotFoundException e) {
                                Log.i("info", "File not found" + e);
                            } catch (IOException e) {
                                Log.i("info", "Exception while writing file " + e);
                            } finally {
                                try {
                                    if(fos != null) {
                                        fos.close();
                                    }
                                } catch (IOException ioe) {
                                    Log.i("info", "Error while closing stream: " + ioe);
                                }
                            }
                        }
                        int func=0;
                        // fc is a bit mask: 1 confirms our sent message, 2 carries a received
                        // message, 4 carries confirmations only, 8 is a login reply; e.g. fc 3
                        // runs both the confirmation and the receive steps.
                        func=o.getInt("fc")&1; // Retorno sudagem padrão
                        if (func==1){
                            // il echoes the local TALK id we sent and is is the server id assigned
                            // to it.
                            saveSenderConfirm(id,o.getString("is"));
                        }

                        Log.d("http", "RX : " + String.valueOf(func));
                        func=o.getInt("fc")&2; // Retorno Recebimento
                        // ce and ac are comma lists of server ids, e.g. "12,15"; each listed row
                        // gets status 2.
                        String ce=o.getString("ce");
                        if (func==2){
                            // The received message is stored with direction R and status 1; ct is
                            // the text or the local media file name set above.
                            addItem(o.getString("ie"),getTimeNow(),o.getString("uo"),o.getString("nm"),o.getString("tp"),"R","1",ct,false);
                            Log.i("http", "getstring: " + o.getString("st"));
                            if (!ce.equalsIgnoreCase("")){
                                String[] confirm=ce.split(",");
                                for (int a=0;a<confirm.length;a++) {
                                    updateStatus(confirm[a], "2");
                                }
                            }
                            String ac=o.getString("ac");
                            if (!ac.equalsIgnoreCase("")){
                                String[] confirm=ac.split(",");
                                for (int a=0;a<confirm.length;a++) {
                                    updateStatus(confirm[a], "2");
                                }
                            }
                        }else {
                            // Bits 4 and 8 are only checked when bit 2 is clear.
                            func = o.getInt("fc") & 4; // Retorno Confirmação de Recebimento
                            if (func == 4) {
                                Log.i("http", "getstring: " + o.getString("st"));
                                if (!ce.equalsIgnoreCase("")){
                                    String[] confirm=ce.split(",");
                                    for (int a=0;a<confirm.length;a++) {
                                        updateStatus(confirm[a], "2");
                                    }
                                }
                                String ac=o.getString("ac");
                                if (!ac.equalsIgnoreCase("")){
                                    String[] confirm=ac.split(",");
                                    for (int a=0;a<confirm.length;a++) {
                                        updateStatus(confirm[a], "2");
                                    }
                                }
                            }
                            func = o.getInt("fc") & 8; // Retorno Login
                            if (func == 8) {
                                Log.i("http", "getstring: " + o.getString("st"));
                                // On "ok" the user is recorded in USU, the store id "lo" is saved,
                                // Authenticate becomes 4 and the login screen continues.
                                if (o.getString("st").equalsIgnoreCase("ok")){
                                            // é ok
                                    Log.i("http", "é ok");
                                    Log.i("http", "Gravando");
                                            // registra primeira autentificação
                                    App.sqlHandler.executeQuery("INSERT INTO USU (user_id,name,loja_id) values ('" + sqlText(App.userNumber) + "','" + sqlText(App.UserName_Selec) + "','" + sqlText(o.getString("lo")) + "')");
                                    App.Loja_ID=o.getString("lo");
                                    App.Authenticate=4; // Status OK
                                    App.interval=2;
                                    Log.i("http", "Gravado");
                                    frmLogin.startExt();
                                }else {
                                        // Não é ok
                                    App.cnfTorpedo=o.getString("ct"); // Código de autenticação
                                    frmLogin.setResposta(o.getString("st"), "");
                                }
                            }
                        }


                    } catch(JSONException e) {

                        Log.i("http", "Falha"+e.getMessage());
                        // Only during first login (Authenticate 0) is a parse error shown on the
                        // login screen.
                        if (App.Authenticate==0){
                            frmLogin.setResposta("neterror",e.getMessage());
                        }
                        liberaKeep();

                    }
                }
            }

            @Override
            public void onProgress(int tx, int total) {
                Log.i("info", "Enviando "+tx+"/"+total);
            }

            @Override
            public void onFailure(int Status, Header[] head, byte[] bytes, Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)

                if (App.Authenticate<2) {
                    // Before authentication is complete the login screen shows the network error.
                    frmLogin.setResposta("neterror",e.getMessage());
                }
                liberaKeep();
                Log.i("info", "Falha de Rede "+e.toString());
                // idRegistro holds the local id of the last message sent by enviaMensagem, so that
                // row is marked failed; status 3 keeps it out of the status < 2 scan, so it is not
                // retried.
                falhaEnvio(idRegistro);
            }

            @Override
            public void onFinish() {
                liberaKeep();
            }

        });

    }

    private void falhaEnvio(String Id) {
        String sisSQL;
        // Status 3 marks a send that failed at the network level.
        sisSQL="UPDATE TALK SET status='3' WHERE id='"+sqlText(Id)+"'";
        Log.i("info", "Falha envio Update ID- "+Id);
        App.sqlHandler.executeQuery(sisSQL);
        if (App.talkActive) {
            Conversation.refresh();
        }
    }

    private void saveSenderConfirm(String id,String ids) {
        String sisSQL;
        // Status 1 with the server id stored lets later replies reach the row through id_srv.
        sisSQL="UPDATE TALK SET status='1',id_srv='"+sqlText(ids)+"' WHERE id='"+sqlText(id)+"'";
        Log.i("info", "Update ID- "+id+"ids="+ids);
        App.sqlHandler.executeQuery(sisSQL);
        if (App.talkActive) {
            Conversation.refresh();
        }
    }

    private void updateStatus(String ids,String st) {
        String sisSQL;
        // Rows are addressed by server id, so ids from ce/ac lists update the matching local rows.
        sisSQL="UPDATE TALK SET status='"+sqlText(st)+"' WHERE id_srv='"+sqlText(ids)+"'";
        App.sqlHandler.executeQuery(sisSQL);
        if (App.talkActive) {
            Conversation.refresh();
        }
    }


    /**
     * Local time as yyyy-MM-dd HH:mm:ss; Locale.US keeps the digits ASCII whatever the device
     * language.
     */
    public String getTimeNow() {
        //getting currentDate
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return df.format(c.getTime()); //formattedDate have current date/time
    }

    /**
     * Stores one TALK row and updates the contact; dir "T" is outgoing and "R" incoming; GCM true
     * skips the duplicate check, audio queue and pending-message check.
     */
    public void addItem(String id_srv,String time, String user_id, String name, String type, String dir,String status,String content,boolean GCM)
    {
        Boolean sinaliza;

        if (!GCM) {
            Log.i("add", "addItem : " + content);
            if (dir == "R") {
                // An incoming message sets buscaMsg, so the next verifyPendencies contacts the
                // server even when nothing is waiting to be sent.
                App.buscaMsg=true;
                verifyPendencies();
                        // Confirma se os dados não foram salvos previamente
                String sql = "SELECT id FROM TALK WHERE id_srv='" + sqlText(id_srv) + "'";
                Cursor c1 = App.sqlHandler.selectQuery(sql);
                // A message already stored under this server id is not inserted again; only its
                // status is set back to 1 and pending work is rechecked.
                if (c1 != null && c1.getCount()!=0){
                    c1.close();
                    Log.i("add", "Já existe");
                    sql = "UPDATE TALK SET status='1' WHERE id_srv='"+sqlText(id_srv)+"'";
                    App.sqlHandler.executeQuery(sql);
                    verifyPendencies();
                    return;
                }
                c1.close();
                // Senders turn newlines into <BR> (see enviaMensagem), so they are restored here.
                content = content.replaceAll("(<BR>)", "\n");
            }

                    // Áudio recebido: enfileira para reprodução
            if (dir == "R" && type.equalsIgnoreCase("audio")) {
                contents.add(content);
                String sql = "SELECT hearnow FROM PHONE_CONTACTS WHERE user_id='" + sqlText(user_id) + "'";
                Cursor c1 = App.sqlHandler.selectQuery(sql);
                // Playback starts only when nothing is playing and the sender's contact has
                // hearnow set to 1; otherwise the file waits until a completion event or a later
                // call plays it.
                if (!mPlayer.isPlaying() && c1.moveToFirst() && c1.getInt(c1.getColumnIndex("hearnow"))==1) {
                    TocaProximo();
                }
                c1.close();
            }
        }

        String sisSQL;
        // The local id is the current time in milliseconds, so rows inserted in the same
        // millisecond share an id.
        sisSQL="INSERT INTO TALK(id,user_id,name,dir,type,time_event,status,id_srv,content) values ('" + System.currentTimeMillis() + "','" + sqlText(user_id) + "','" + sqlText(name) + "','" + sqlText(dir) + "','" + sqlText(type) + "','" + sqlText(time) + "','" + sqlText(status) + "','" + sqlText(id_srv) + "','" + sqlText(content) + "')";
        App.sqlHandler.executeQuery(sisSQL);

        if (dir=="T") {
            Log.e("add","é transmissão");
            Log.e("add","App.txPendent");
                    // Transmissão
            if (App.msgTimePendente == 0) {
                // Starts the retry countdown only if none is running, so repeated sends do not
                // push it back.
                App.msgTimePendente=App.tempoDeNovaTentativa;
            }
            if (!waitMessage) {
                Log.d("add","é transmissão, rodando verify");
                verifyPendencies();
            }
        }else{

            Log.e("add","é recebimento");
            sisSQL="SELECT user_id,notread,image,version FROM PHONE_CONTACTS WHERE user_id='" + sqlText(user_id) + "'";
            Cursor c2=App.sqlHandler.selectQuery(sisSQL);
            // Unread counts rise unless the conversation with this same user is open on screen.
            sinaliza = (!App.talkActive||!user_id.equalsIgnoreCase(App.User_ID_Selec));
            String version="";
            String image="";
            // A sender not yet in PHONE_CONTACTS is added with version '0'; version then stays "",
            // so any non-empty PerfilVersion triggers a profile fetch below.
            if (c2 != null && c2.getCount() == 0) {
                            // Contato não existe
                String notread="0";
                if (sinaliza){notread="1";}
                sisSQL="INSERT INTO PHONE_CONTACTS (User_ID,lasttalk,notread,name,image,version) values ('"+sqlText(user_id)+"','"+sqlText(time)+"','"+notread+"','"+sqlText(name)+"','','0')";
                App.sqlHandler.executeQuery(sisSQL);
            }else{
                c2.moveToFirst();
                version=c2.getString(c2.getColumnIndex("version"));
                image=c2.getString(c2.getColumnIndex("image"));
                int pd = c2.getInt(c2.getColumnIndex("notread"));
                // Contato ja existe
                if (sinaliza){
                    pd++;
                }
                sisSQL="UPDATE PHONE_CONTACTS SET lasttalk='"+sqlText(time)+"',notread='"+String.valueOf(pd)+"' WHERE User_ID='"+sqlText(user_id)+"'";
                App.sqlHandler.executeQuery(sisSQL);
            }
            c2.close();
            Log.i("VERSAO",version+" - "+PerfilVersion);
            // PerfilVersion comes from the reply or push message being handled; a mismatch with
            // the stored version requests the sender's profile.
            if (!PerfilVersion.equals(version)){ // ( Versão RX != Versão BD então buscar novo perfil)
                dadosPerfil(user_id,image);
            }

            // The contact list listener runs only while that screen is open.
            if (App.contatosAberta){
                rxMensagem.OnRxMensagem();
            }
        }
        if (App.talkActive) {
            Conversation.refresh();
        }
    }

    /**
     * Asks the server for the profile of user_id; imageLocal is the contact's current image value,
     * and the literal "link" is treated specially.
     */
    public void dadosPerfil(final String user_id, final String imageLocal){
        // The device locale goes in i and x=PERF selects the profile request.
        String urlParametros = "?i="+Locale.getDefault().toString()+"&o="+user_id+"&x=PERF&a=1";  // Dados Package Passe Objeto desejado na variavel user_id

        AsyncHttpClient client = new AsyncHttpClient();
        String vParametro;
        vParametro=(App.urlString+urlParametros).replace("\n", " ");

        RequestParams params = new RequestParams();
        params.put("allowedContentTypes", "text/json");
        String[] allowedContentTypes = new String[] { "text/json;charset=UTF-8", "text/html; charset=UTF-8", "text/html", "text/json","image/png", "image/jpeg" };

        if (timeout!=0){client.setTimeout(timeout);}
        client.post(vParametro, params, new BinaryHttpResponseHandler(allowedContentTypes) {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int Status, Header[] head, byte[] bytes) {
                int iva;
                String hContent = "";

                Log.i("info", String.valueOf(head.length));
                Log.i("http", String.valueOf(head[0]));
                Log.i("http", String.valueOf(head[1]));
                for (iva = 0; iva < head.length; iva++) {
                    if (head[iva].getName().equals("Content"))
                        hContent = head[iva].getValue();
                }
                if (hContent.toString().equalsIgnoreCase("")) {
                    Log.i("http", "Sem Resposta");
                } else {
                    /* Process the JSON */
                    Log.d("Retorno objeto: ", hContent.toString());
                    try {
                        Log.i("DADOS PERFIL SUCCESS", "------------------");
                        JSONObject o = new JSONObject(hContent);
                        // dd is read before st is checked, so a reply without dd is dropped even
                        // when st is not ok.
                        JSONObject dd= o.getJSONObject("dd");

                        if (o.getString("st").equals("ok")) {
                            String link = dd.getString("link");
                            String name = dd.getString("name");
                            String version = dd.getString("version");
                            String status = dd.getString("status");
                            String sql = "UPDATE PHONE_CONTACTS SET ";
                            // A previous local image file is deleted only when it exists and
                            // resolves inside App.PathPerfil.
                            if(!imageLocal.equals("link")&&!imageLocal.equals("")){
                                File outFile;

                                outFile = new File(App.PathPerfil+imageLocal);
                                if(outFile.exists() && staysInFolder(App.PathPerfil, outFile)){
                                    outFile.delete();
                                }
                            }
                            // When imageLocal is "link" the stored image column is left as is;
                            // otherwise it is replaced with the new link.
                            if(!imageLocal.equals("link")) {
                                sql = sql + "image='" + sqlText(link) + "', ";
                            }
                            sql = sql + "name='" + sqlText(name) + "', version='" + sqlText(version) + "', msgstatus='" + sqlText(status) + "' WHERE user_id='" + sqlText(user_id) + "'";
                            App.sqlHandler.executeQuery(sql);
                        }
                    } catch (JSONException e) {
                        Log.i("http", "Falha" + e.getMessage());
                    }
                }
            }

            @Override
            public void onProgress(int tx, int total) {
                Log.i("info", "Enviando " + tx + "/" + total);
            }

            @Override
            public void onFailure(Throwable e) {
                // called when response HTTP status is "4XX" (eg. 401, 403, 404)
                Log.i("info", "Falha de Rede " + e.toString());

            }
            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Listener with a no-op default; code that needs new-message events overrides OnRxMensagem and
     * registers through setOnRxMensagem.
     */
    public static class RxMensagem {
        public void OnRxMensagem(){

        }
    }

    public void setOnRxMensagem(RxMensagem rxMensagem){
        this.rxMensagem=rxMensagem;
    }

    public RxMensagem rxMensagem;


    /**
     * Handles a push message saved in App.msgRxGCM: Text messages are stored directly from the
     * payload, while other types make verifyPendencies fetch them from the server.
     */
    public void addItemGCM() {
        App.rxGCM = false;
        JSONObject o = App.msgRxGCM;
        Log.i("addg","Add Gcm");

        try {
            if (o.getString("tp").equalsIgnoreCase("Text")) {
                Log.i("addItemGCM","----------------------------");
                PerfilVersion = o.getString("vs");
                Log.i("VERSAO PERFIL GCM",PerfilVersion);
                // GCM true skips the duplicate check and audio queueing, since the content arrived
                // in the push payload itself.
                addItem(o.getString("ie"), getTimeNow(), o.getString("uo"), o.getString("nm"), o.getString("tp"), "R", "1", o.getString("ct"), true);
            } else {
                App.buscaMsg = true;
                verifyPendencies();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void verifyPendencies(){
        verifyPendencies(false);
    }

    /**
     * When no request is in flight, sends the oldest waiting message or a keep-alive with
     * confirmation lists; VerifRx true forces a keep-alive even when nothing is pending.
     */
    public void verifyPendencies(boolean VerifRx) {
        String sql;

        if (!waitMessage) { // Torpedo não ocupado
            sql="SELECT * FROM TALK WHERE status < 2";
            Cursor c1=App.sqlHandler.selectQuery(sql);
            Log.e("http", "verificando pendencias");
            String waitConfirm="";
            String confirmRx="";
            String id="";
            String fc="Keep";
            String ud="";
            String ct="";
            String tp="";

            if (c1 != null && c1.getCount()!=0) {
                if (c1.moveToFirst()) {
                    do {
                        String dir=c1.getString(c1.getColumnIndex("dir"));
                        String st = c1.getString(c1.getColumnIndex("status"));
                        String id_srv=c1.getString(c1.getColumnIndex("id_srv"));
                        // Only the first status 0 row in cursor order is sent per call; the others
                        // wait for later calls.
                        if (st.equals("0")) { // mensagens para envio
                            if (fc.equalsIgnoreCase("Keep")) {
                                fc="Add";
                                id=c1.getString(c1.getColumnIndex("id"));
                                ud=c1.getString(c1.getColumnIndex("user_id"));
                                ct=c1.getString(c1.getColumnIndex("content"));
                                tp=c1.getString(c1.getColumnIndex("type"));
                            }
                        }else{ // Lista de pendencias general
                            // Status 1 rows go into two lists: our sent messages still awaiting
                            // confirmation (pd) and received ones we have yet to acknowledge (cr).
                            if (dir.equalsIgnoreCase("T")) {
                                waitConfirm=waitConfirm+id_srv+",";
                            }else{
                                confirmRx=confirmRx+id_srv+",";
                            }
                        }
                    }while (c1.moveToNext());
                }
                if (!waitConfirm.equals("")) {
                    // Trims the trailing comma, e.g. "12,15," becomes "12,15".
                    waitConfirm=waitConfirm.substring(0, waitConfirm.length() - 1);
                }
                if (!confirmRx.equals("")) {
                    confirmRx=confirmRx.substring(0, confirmRx.length() - 1);
                }
            }
            c1.close();
            waitConfirmNum=c1.getCount();
            Log.e("http", "waitConfirm="+String.valueOf(c1.getCount()));
            // buscaMsg is consumed here, so one incoming notice leads to one server request.
            if (fc.equalsIgnoreCase("Add")||App.buscaMsg) { // Se necessário adicionar mensagem
                if (App.buscaMsg) {
                    App.buscaMsg=false;
                }
                enviaMensagem(fc,id,tp,ud,ct,confirmRx,waitConfirm);
            }else{
                      if (VerifRx) {
                           // Busca
                           enviaMensagem();
                      }
            }
        }
    }

    private void enviaMensagem() {
        enviaMensagem("Keep","","","","","","");
    }

    /**
     * Packs the request as a single-quoted JSON array, hex-encodes it into msg and sends it
     * through webJson; for non-text types ct is a file name under App.PathAudio that is uploaded
     * with the request.
     */
    private void enviaMensagem(String fc,String id,String tp, String ud, String ct, String confirmRx, String waitConfirm) {
        String nm="";
        // Remembered so onFailure can mark this row with status 3.
        idRegistro=id;
        // Newlines become <BR> in the packet; addItem turns them back on receipt.
        String s=ct.replaceAll("\n", "<BR>");
        if (!tp.equalsIgnoreCase("Text")) {

            nm=s;
        }

        String str = "[{'fc':'" + fc + "','tp':'" + tp + "','il':'" + id + "','uo':'" + App.userNumber + "','ud':'" + ud + "','ct':'" + frmLogin.jsonText(s) + "','ky':'" + App.deviceNumber + "','cr':'" + confirmRx + "','pd':'" + waitConfirm + "','x':'GTSD'}]";//pacote JSON sem criptografia
        Log.d("http", "TX : " + str);
        Log.d("http", "Enviando para o servidor uma requisição do tipo:"+fc);
        try {
            URLEncoder.encode(s, "UTF-8");

            webJson("?msg=" + hexEncode(str)+"&t=",nm);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the head of the queue and removes it before prepare, so a file that fails to play is
     * dropped rather than retried; errors are only printed, and playback then stops until the next
     * addItem starts it.
     */
    private void TocaProximo() {
        if (contents.size()>0) {
            Log.i("audio","Entrou"+contents.size());
            try {
                mPlayer.reset();
                mPlayer.setDataSource(App.PathAudio+contents.get(0));
                contents.remove(0);
                mPlayer.prepare();
                mPlayer.start();
                Log.i("audio", "Start");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
