/*
 * Offers the same form and waiting-state helpers as ActivityBase, but for an activity passed in
 * from outside, plus two static bitmap routines. The two-argument constructor sets the title,
 * wires the exit button and stores the activity through which every instance helper looks up its
 * views. One bitmap routine masks the image to a circle; the other center-crops it to a target
 * aspect ratio and scales it to the target size.
 */
package com.evrano.oneapp.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrano.oneapp.R;

public class Utils {

    Activity activity;
    Boolean flagWait=false;

    /**
     * Leaves activity unset. The instance helpers all look up views through it, so they need the
     * other constructor.
     */
    public Utils() {

    }

    public Utils(final Activity contexto,int titulo) {
        ((TextView) contexto.findViewById(R.id.action_bar_titulo)).setText(titulo);

        activity=contexto;

        contexto.findViewById(R.id.action_button_exit).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.finish();
            }
        });
    }

    /**
     * Returns the text. When the text is exactly empty, it marks the field with the error, focuses
     * it and returns "".
     */
    public String validate(int id_Text,String texto){
        EditText edit=(EditText) activity.findViewById(id_Text);
        String temp =edit.getText().toString();
        if (temp.equalsIgnoreCase("")){
            edit.setError(texto);
            edit.requestFocus();
            temp="";
        }
        return temp;
    }

    public String validateView(int id_View,String texto){
        TextView edit=(TextView) activity.findViewById(id_View);
        String temp =edit.getText().toString();
        if (temp.equalsIgnoreCase("")){
            if (!texto.equalsIgnoreCase("")) edit.setError(texto);
            edit.requestFocus();
            temp="";
        }
        return temp;
    }

    /**
     * Resolves the string resource first, then delegates to the String overload.
     */
    public void setTextView(int id_Text, int id_recursos){
        setTextView(id_Text,activity.getResources().getString(id_recursos));
    }

    public void setTextView(int id_Text, String texto){
        TextView temp=(TextView) activity.findViewById(id_Text);
        temp.setText(texto);
    }

    public EditText setEditText(int id_Text, String texto, String hint){
        EditText temp=(EditText) activity.findViewById(id_Text);
        temp.setHint(hint);
        temp.setText(texto);
        return temp;
    }

    public String getEditText(int id_Text){
        EditText temp=(EditText) activity.findViewById(id_Text);
        return temp.getText().toString();
    }

    public String getTextView(int id_Text){
        TextView temp=(TextView) activity.findViewById(id_Text);
        return temp.getText().toString();
    }

    /**
     * Hides the content while keeping its layout space and shows the progress view; false reverses
     * both.
     */
    public void bloqTela(Boolean flag) {
        if (flag) {
            flagWait=true;
            activity.findViewById(R.id.myProgress).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.backScreen).setVisibility(View.INVISIBLE);
        } else {
            activity.findViewById(R.id.myProgress).setVisibility(View.GONE);
            activity.findViewById(R.id.backScreen).setVisibility(View.VISIBLE);
            flagWait=false;
        }
    }

    /**
     * Overloads Object.wait by parameter type. A Boolean argument picks this method, which
     * disables backScreen and its children instead of blocking a thread.
     */
    public void wait(Boolean flag) {
        if (flag) {
            activity.findViewById(R.id.myProgress).setVisibility(View.VISIBLE);
            Utils.setViewAndChildrenEnabled(activity.findViewById(R.id.backScreen),false);
            flagWait=false;
        } else {
            activity.findViewById(R.id.myProgress).setVisibility(View.GONE);
            Utils.setViewAndChildrenEnabled(activity.findViewById(R.id.backScreen),true);
            activity.findViewById(R.id.backScreen).setVisibility(View.VISIBLE);
        }
    }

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


    /**
     * The output has the input's size, and pixels outside the circle stay transparent. The radius
     * is half the width, so for 200x100 the circle centered at (100,50) with radius 100 is cut off
     * at the top and bottom.
     */
    public static Bitmap imageRound(Bitmap bmp)
    {
        Bitmap circleBitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(bmp,  BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP);

        Paint paint = new Paint();
        paint.setShader(shader);

        Canvas c = new Canvas(circleBitmap);
        c.drawCircle(bmp.getWidth()/2,bmp.getHeight()/2, bmp.getWidth()/2, paint);
        return circleBitmap;
    }

    public static Bitmap imageRedimensiona(Bitmap bmp, Integer width_r,Integer height_r)
    {
        float pro_r=(float)width_r/(float)height_r;
        Bitmap bitmapfinal;
        int h=bmp.getHeight(), w=bmp.getWidth();
        int w_new=0,h_new=0,x=0,y=0;

        //recorta a menor escala
        if (w>(h*pro_r)){
            // When the source is wider than the target ratio, it keeps the full height and trims
            // equal side margins. For example, 400x300 to 100x100 gives ratio 1, a 300x300 crop at
            // x=50, then a scale to 100x100.
            w_new=(int)(h*pro_r);
            h_new=h;
            x=(w- w_new) / 2;
            y=0;
        }else{
            // When the source is taller or matches exactly, it keeps the full width and trims the
            // top and bottom. For example, 300x400 to 200x100 gives ratio 2 and a 300x150 crop at
            // y=125.
            w_new=w;
            h_new=(int) (w/pro_r);
            y=(h- h_new)/2;
            x=0;
        }

        //corrige a imagem primeiro
        Bitmap corrigida=Bitmap.createBitmap(bmp, x, y, w_new, h_new);

        //Reduz a imagem para o destino
        bitmapfinal = Bitmap.createScaledBitmap(corrigida,width_r, height_r, true);

        return bitmapfinal;
    }
}
