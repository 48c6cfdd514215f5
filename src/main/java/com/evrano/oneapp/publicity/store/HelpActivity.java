/*
 * Shows a paged help screen whose texts come from the backoffice server, not from local resources.
 * onCreate wires the next, back and exit buttons to a ViewAnimator, locks the screen through utils
 * and then calls getDados. getDados builds the request URL and hands it to rwStoreServer. Its
 * WServer listener passes a reply tagged "lb" to setData, which fills the help_text1 to
 * help_text26 views. The current page is held only in the animator's displayed-child index.
 */
package com.evrano.oneapp.publicity.store;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.OnWServerListener;
import com.evrano.oneapp.utils.Utils;
import com.evrano.oneapp.utils.WServer;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walks the user through help panels. On the panel at index 4 the next button reads save, and
 * pressing it there closes the activity.
 */
public class HelpActivity extends Activity {

    // controle para navegar entre os paineis.
    ViewAnimator animator;
    //Declara os objetos para as animações
    Animation inDireita, outEsquerda, inEsquerda, outDireita;
    private Utils utils;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // Must exist before getDados runs, because rwStoreServer calls utils.wait on it.
        utils = new Utils( this, R.string.hello);


        TextView titulo;

        titulo = (TextView) findViewById(R.id.action_bar_titulo);
        titulo.setText(R.string.title_activity_map_store);

        // Inicia objetos da animação
        animator  = (ViewAnimator)findViewById(R.id.animator);
        //Instancia os objetos para animação
        inDireita  = AnimationUtils.loadAnimation(this, R.anim.in_right);
        outEsquerda = AnimationUtils.loadAnimation(this, R.anim.out_left);
        inEsquerda = AnimationUtils.loadAnimation(this, R.anim.in_left);
        outDireita = AnimationUtils.loadAnimation(this, R.anim.out_right);

        // Next and back both go through MudaPagina, which clamps the index and picks the slide
        // direction.
        findViewById(R.id.action_button_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MudaPagina(true);
            }
        });

        findViewById(R.id.action_button_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MudaPagina(false);
            }
        });

        findViewById(R.id.action_button_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });


        // Bloqueia tela
        utils.bloqTela(true);

        // Busca os dados para tela
        getDados();
    }





    /**
     * Moves the animator one panel forward (frente true) or back, keeps the index between 0 and 4,
     * then relabels the next button. Example: going forward from index 3, showNext lands on 4 and
     * the button reads save. Pressing next again hits case 4, which finishes the activity, and the
     * >3 guard returns before any further animation.
     */
    private void MudaPagina(boolean frente) {

        Log.i("deb", "Index ativo = " + animator.getDisplayedChild() );

        // Determina para onde vai ser movimentado.
        if(frente) {

            // Going forward from the last panel closes the screen instead of moving. The guard
            // below then stops the method, so showNext is not called.
            switch (animator.getDisplayedChild() ){

                case 4:
                    this.finish();
                    break;

            }

            // se já esta na ultima página retorna
            if (animator.getDisplayedChild()>3)
                return;

            //Seta a animacao de entrada para direita
            animator.setInAnimation(inDireita);

            //Seta a animacao de saida para esquerda
            animator.setOutAnimation(outEsquerda);

            //Anima o proximo conteudo
            animator.showNext();

        } else {

            // se já esta na primeira página retorna
            if (animator.getDisplayedChild()<1)
                return;

            //Seta a animacao de entrada para esquerda
            animator.setInAnimation(inEsquerda);

            //Seta a animacao de saida para  direita
            animator.setOutAnimation(outDireita);

            //Anima o conteudo anterior
            animator.showPrevious();

        }

        // Muda o botão da ultima página
        Button menuItem = (Button) findViewById(R.id.action_button_next);
        // Checked after the move, so the label matches the panel now shown. Going back from 4 to 3
        // restores the action_next text.
        if (animator.getDisplayedChild()==4)
            menuItem.setText(this.getResources().getString(R.string.save));
        else {
            if (menuItem != null)
                menuItem.setText(this.getResources().getString(R.string.action_next));
        }


    }


    // Busca os dados para montar a tela
    public void getDados(){

        // Action code sent as the a parameter. This screen requests action 9 with x=LOJA.
        String acao="9";

        // i: Idioma 2 digitos + _ + Pais 2 digitos pt_BR
        // u: número do dispositivo
        // a: ação

        String urlServer = App.urlBackoffice + "?i=" + Locale.getDefault().toString() + "&u=" + App.deviceNumber + "&x=LOJA" + "&a=" + acao;
        // No body is posted; all request data travels in the query string.
        rwStoreServer(urlServer, "");
    }


    /**
     * Looks up the view by its resource id and replaces its text. The id must belong to a TextView
     * in activity_help.
     */
    private void setTextView( int tag, String text){
        TextView textView;
        textView= (TextView)findViewById(tag);
        textView.setText(text);
    }

    /**
     * Copies the 26 strings under the "lb" object of the reply into the matching help_text views,
     * in order. getString throws on a missing key, so the first absent key leaves that view and
     * every later one with its layout text.
     */
    private void setData(JSONObject dRetorno){

        //////////////////////////////////////////////////////////////
        /// Dados retornos
        try {
            JSONObject jlb = dRetorno.getJSONObject("lb");
            setTextView(R.id.help_text1, jlb.getString("help_text1"));
            setTextView(R.id.help_text2, jlb.getString("help_text2"));
            setTextView(R.id.help_text3, jlb.getString("help_text3"));
            setTextView(R.id.help_text4, jlb.getString("help_text4"));
            setTextView(R.id.help_text5, jlb.getString("help_text5"));
            setTextView(R.id.help_text6, jlb.getString("help_text6"));
            setTextView(R.id.help_text7, jlb.getString("help_text7"));
            setTextView(R.id.help_text8, jlb.getString("help_text8"));
            setTextView(R.id.help_text9, jlb.getString("help_text9"));
            setTextView(R.id.help_text10, jlb.getString("help_text10"));
            setTextView(R.id.help_text11, jlb.getString("help_text11"));
            setTextView(R.id.help_text12, jlb.getString("help_text12"));
            setTextView(R.id.help_text13, jlb.getString("help_text13"));
            setTextView(R.id.help_text14, jlb.getString("help_text14"));
            setTextView(R.id.help_text15, jlb.getString("help_text15"));
            setTextView(R.id.help_text16, jlb.getString("help_text16"));
            setTextView(R.id.help_text17, jlb.getString("help_text17"));
            setTextView(R.id.help_text18, jlb.getString("help_text18"));
            setTextView(R.id.help_text19, jlb.getString("help_text19"));
            setTextView(R.id.help_text20, jlb.getString("help_text20"));
            setTextView(R.id.help_text21, jlb.getString("help_text21"));
            setTextView(R.id.help_text22, jlb.getString("help_text22"));
            setTextView(R.id.help_text23, jlb.getString("help_text23"));
            setTextView(R.id.help_text24, jlb.getString("help_text24"));
            setTextView(R.id.help_text25, jlb.getString("help_text25"));
            setTextView(R.id.help_text26, jlb.getString("help_text26"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /////// WebServer //////////////////////////////////////////////////////////////////
    ///// read/write Manager WEB


    private void rwStoreServer(String metodo, String param){
        // Sends the request built in getDados (metodo holds the full URL, param the body) and
        // routes the JSON reply. utils.wait(true) is set before the listener is registered and is
        // switched off at the start of onSuccess.
        WServer wServer;
        String urlServer =  metodo ;
        wServer = new WServer(urlServer, param, this);
        utils.wait(true);

        wServer.onWServerEvent(new OnWServerListener() {
            @Override
            public void onSuccess(JSONObject json) {

                utils.wait(false);

                //////////////////////////////////////////////////////////////

                try {

                    // The "rsp" field names the kind of reply. If it is absent, getString throws,
                    // control lands in the catch and the screen is left untouched.
                    String rsp = json.getString("rsp");

                    switch (rsp){
                        // Only "lb" replies are handled; any other rsp value falls through the
                        // switch and is ignored.
                        case "lb":
                            Log.i("http", "lb");
                            setData(json);
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }
        });

    }


}
