/*
 * Base activity that loads the objeto_list layout, makes the exit button finish the screen and
 * records itself in a static field. Subclasses use its helpers to set the title, read required
 * text fields, fill views, and enter or leave a waiting state shown through the myProgress and
 * backScreen views. Each helper casts the view it looks up, so every id must name a view of the
 * expected type.
 */
package com.evrano.oneapp.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrano.oneapp.R;

public class ActivityBase extends Activity {

    public static Activity activity;
    Boolean flagWait=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.objeto_list);

        // Static, so it holds the most recently created instance, and each onCreate overwrites it.
        this.activity=this;

        findViewById(R.id.action_button_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            finish();
            }
        });
    }

    public void setTitulo(int id_recursos){
        ((TextView) findViewById(R.id.action_bar_titulo)).setText(id_recursos);
    }

    /**
     * Returns the field text. When the text is exactly empty, it shows the error on the field,
     * moves focus there and returns "", so callers stop when they get "". Text made only of spaces
     * passes.
     */
    public String validate(int id_Text,String texto){
        EditText edit=(EditText) findViewById(id_Text);
        String temp =edit.getText().toString();
        if (temp.equalsIgnoreCase("")){
            edit.setError(texto);
            edit.requestFocus();
            temp="";
        }
        return temp;
    }

    /**
     * Works on any TextView. An empty texto skips the error mark but still moves focus.
     */
    public String validateView(int id_View,String texto){
        TextView edit=(TextView) findViewById(id_View);
        String temp =edit.getText().toString();
        if (temp.equalsIgnoreCase("")){
            if (!texto.equalsIgnoreCase("")) edit.setError(texto);
            edit.requestFocus();
            temp="";
        }
        return temp;
    }

    public void setTextView(int id_Text, String txt){
        TextView temp=(TextView) findViewById(id_Text);
        temp.setText(txt);
    }
    public EditText setEditText(int id_Text, String txt, String hint){
        EditText temp=(EditText) findViewById(id_Text);
        temp.setHint(hint);
        temp.setText(txt);
        return temp;
    }

    /**
     * INVISIBLE hides backScreen but keeps its layout space, so restoring it with false does not
     * shift other views.
     */
    public void bloqTela(Boolean flag) {
        if (flag) {
            flagWait=true;
            findViewById(R.id.myProgress).setVisibility(View.VISIBLE);
            findViewById(R.id.backScreen).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.myProgress).setVisibility(View.GONE);
            findViewById(R.id.backScreen).setVisibility(View.VISIBLE);
            flagWait=false;
        }
    }

    /**
     * Unlike bloqTela, this keeps backScreen visible and only disables it, so the content stays
     * readable while taps are ignored.
     */
    public void espere(Boolean flag) {
        if (flag) {
            findViewById(R.id.myProgress).setVisibility(View.VISIBLE);
            ActivityBase.setViewAndChildrenEnabled(findViewById(R.id.backScreen),false);
            flagWait=false;
        } else {
            findViewById(R.id.myProgress).setVisibility(View.GONE);
            ActivityBase.setViewAndChildrenEnabled(findViewById(R.id.backScreen),true);
            findViewById(R.id.backScreen).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recurses depth first through every descendant. A view that is not a group ends the
     * recursion.
     */
    private static void setViewAndChildrenEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int idx = 0; idx < viewGroup.getChildCount(); idx++) {
                View child = viewGroup.getChildAt(idx);
                setViewAndChildrenEnabled(child, enabled);
            }
        }
    }

}
