/*
 * Shows the profile of the contact chosen elsewhere, read from the App.User_*_select fields, and
 * its "hearnow" flag from the contacts table. Tapping the picture opens ImageViewPerfil. Toggling
 * the switch writes the new flag straight to PHONE_CONTACTS, and setData reads it back when the
 * screen is created.
 */
package com.evrano.oneapp.message;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import com.evrano.oneapp.R;
import com.evrano.oneapp.utils.Utils;

import java.io.File;

@SuppressWarnings("deprecation")
public class PerfilConversation extends Activity
{
    private ImageView imagem;
    private Utils utils;
    private Boolean inicial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil_conversation);

        inicial = getIntent().getBooleanExtra("inicial", false);
        this.imagem = (ImageView) findViewById(R.id.perfil_imagem);
        this.imagem.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent i = new Intent(PerfilConversation.this,ImageViewPerfil.class);
                startActivity(i);

            }
        });

        final Switch talk = (Switch) findViewById(R.id.switch_onoff);
        talk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The switch state is stored as 1 for on and 0 for off in the hearnow column for
                // the selected user.
                Integer hearnow = (talk.isChecked()) ? 1 : 0;
                Log.i("hearnow", String.valueOf(hearnow));
                String query = "UPDATE "+ SqlDbHelper.CONT_TABLE+
                        " SET hearnow='"+hearnow+
                        "' WHERE user_id='"+ String.valueOf(App.User_ID_Selec).replace("'", "''") +"'";

                App.sqlHandler.executeQuery(query);
            }
        });

        utils = new Utils(this, R.string.title_perfil);
        utils.bloqTela(true);
        setData();
    }

    private void setData(){
        this.utils.wait(false);

        this.utils.setTextView(R.id.perfil_image_explain, App.User_Name_select);

        this.utils.setTextView(R.id.perfil_celular_explain, getResources().getString(R.string.telefone));
        this.utils.setTextView(R.id.perfil_celular, App.User_ID_Selec);
        this.utils.setTextView(R.id.perfil_status_explain, getResources().getString(R.string.status));
        this.utils.setTextView(R.id.perfil_status, App.User_Status_select);
        this.utils.setTextView(R.id.perfil_talk_explain, getResources().getString(R.string.talk));

        // The picture is shown only when a name is set and the file already exists under
        // App.PathPerfil; nothing is downloaded here.
        if(!App.User_Imagem_select.equalsIgnoreCase("")){
            File file = new File(App.PathPerfil+App.User_Imagem_select);
            if(file.exists()){
                Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
                if(bmp != null){
                    this.imagem.setImageBitmap( utils.imageRound(bmp) );
                }
            }
        }

        // Reads back the same column the switch writes, using the same quote doubling.
        String query = "SELECT hearnow FROM "+SqlDbHelper.CONT_TABLE+
        " WHERE user_id='"+String.valueOf(App.User_ID_Selec).replace("'", "''")+"'";
        Cursor c1 = App.sqlHandler.selectQuery(query);
        c1.moveToFirst();
        Switch talk = (Switch) findViewById(R.id.switch_onoff);
        // Only a stored 1 turns the switch on; any other value leaves it off.
        talk.setChecked( (c1.getInt( c1.getColumnIndex("hearnow") )  == 1) ? true : false);
        c1.close();
    }
}
