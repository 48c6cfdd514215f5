/*
 * Shows a login form, checks that both fields are filled and that a network is active, then sends
 * the credentials to App.urlBackoffice with WebClient on a background thread while a progress
 * dialog is shown. The reply is handled back on the UI thread. An empty reply or a missing "st"
 * value shows a server error toast. A "deny" shows the server's own message. Anything else stores
 * the contract fields in static App fields, sets App.logBackOffice and replaces the container with
 * Frag_Home. menuActivity is captured when the view is created, and both the worker thread and the
 * UI callback use it.
 */
package com.evrano.oneapp.backoffice;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evrano.oneapp.R;
import com.evrano.oneapp.menu.Frag_Home;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.ToastManager;
import com.evrano.oneapp.utils.WebClient;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragBackLogin extends Fragment {
    /**
     * Set from the form on each click and read later by the worker thread, so they always hold the
     * values of the latest submitted click.
     */
    String logintxt, senhatxt;
    /**
     * Captured in onCreateView so the worker thread and its callback have an Activity for system
     * services, dialogs, toasts and runOnUiThread without calling getActivity.
     */
    private Activity menuActivity = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        menuActivity = getActivity();
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.login_fragment, container, false);

        final EditText login = (EditText) v.findViewById(R.id.login);
        final EditText senha = (EditText) v.findViewById(R.id.senha);
        Button logar = (Button) v.findViewById(R.id.logar);

        logar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                logintxt = login.getText().toString();
                senhatxt = senha.getText().toString();

                // Login is checked before password, so a click with both fields empty flags only
                // the login field.
                if (logintxt.equals("")) {
                    login.setError("Insira o Login!");
                    login.requestFocus();
                } else if (senhatxt.equals("")) {
                    senha.setError("Insira a Senha!");
                    senha.requestFocus();
                } else {
                    ConnectivityManager conMgr = (ConnectivityManager)  menuActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                    // A null active network means there is no connection at all, so no dialog or
                    // thread is started.
                    if (conMgr.getActiveNetworkInfo() == null) {
                        Toast.makeText(menuActivity, "Sem conex\u00e3o", Toast.LENGTH_SHORT).show();
                    } else {
                        // An indeterminate dialog is shown before the thread starts and is
                        // dismissed only in the UI callback.
                        final ProgressDialog progress = ProgressDialog.show(menuActivity, getResources().getString(R.string.wait) + "...", getResources().getString(R.string.processing), true);
                        Thread requisicao = new Thread() {
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                            @Override
                            public void run() {

                                TelephonyManager tm = (TelephonyManager) menuActivity.getSystemService(Context.TELEPHONY_SERVICE);
                                String so;
                                so = Build.VERSION.RELEASE;
                                // The model goes into the URL without Uri.encode, so spaces are
                                // replaced by hand; for example "Moto G" becomes "Moto%20G".
                                String manufacturer = Build.MODEL.replace(" ", "%20");

                                // The locale, OS release, model, encoded login, device number and
                                // fixed codes go in the query string. The password is left out of
                                // the URL and is sent only as the POST body on the next line.
                                String urljson = App.urlBackoffice + "?i="+Locale.getDefault().toString()+"&v=" + so + "&m=" + manufacturer + "&l=" + Uri.encode(logintxt) + "&u=" + App.deviceNumber + "&a=GC&x=LOGIN&so=Android";
                                WebClient client = new WebClient(urljson);
                                // An empty string is treated below as "no reply from the server".
                                final String respostaJSON = client.post("s=" + Uri.encode(senhatxt), true);

                                // Dialogs, toasts and fragment transactions must run on the main
                                // thread, so all handling of the reply is posted there.
                                menuActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismissed before the isAdded check so the dialog closes
                                        // on every outcome, including the early return.
                                        progress.dismiss();
                                        // The user left (or rotated) the screen before the reply
                                        if (!isAdded()) return;
                                        // Empty defaults mean that a reply which is not JSON
                                        // leaves st empty and falls into the server error branch.
                                        String st = "", er = "", ms = "";
                                        if (respostaJSON.equals("")) {
                                            ToastManager.show(menuActivity, getResources().getString(R.string.No_connection_to_the_server), 2);
                                        } else {
                                            try {
                                                // Keys are read in order and the first missing one
                                                // throws. A deny reply that has "st", "e" and "m"
                                                // but no "c" therefore still shows its message, but
                                                // the App fields after "m" are not updated.
                                                JSONObject json = new JSONObject(respostaJSON);
                                                st = json.getString("st");
                                                er = json.getString("e");
                                                ms = json.getString("m");
                                                App.Contrato_ID = json.getString("c");
                                                App.Nome        = json.getString("pn");
                                                App.Contrato_Login = json.getString("l");
                                                App.Contrato_idPais = json.getString("pi");
                                                App.Contrato_PaisNome = json.getString("pt");
                                            } catch (JSONException e) {
                                                 e.printStackTrace();
                                            }
                                            if (st.equals("")) {
                                                ToastManager.show(menuActivity, getResources().getString(R.string.No_connection_to_the_server), 2);
                                            } else if (st.equalsIgnoreCase("deny")) {
                                                if (er.equals("noPermissao")) {
                                                    ToastManager.show(menuActivity,
                                                            ms, Toast.LENGTH_LONG);
                                                } else if (er.equals("noLogin")) {
                                                    ToastManager.show(menuActivity, ms, 2);
                                                } else if (er.equals("noServer")) {
                                                    ToastManager.show(menuActivity, ms, 2);
                                                }
                                            } else {
                                                    // Any non-empty "st" other than deny counts as
                                                    // success.
                                                    App.logBackOffice = true;
                                                    Fragment duedateFrag = new Frag_Home();
                                                    // Adding the transaction to the back stack lets Back
                                                    // return to this login screen.
                                                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                                                    ft.replace(R.id.container, duedateFrag);
                                                    ft.addToBackStack(null);
                                                    ft.commit();

                                            }
                                        }
                                    }
                                }); // runOnUiThread

                            }
                        };
                        requisicao.start();
                    }

                }
            }
        });
        return v;
    }
}
