package com.evrano.oneapp.publicity.objeto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.utils.WebClient;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen to create an object from a title, a text and a picture taken with the camera or picked
 * from the gallery. Saving sends the title and text to the backoffice server.
 */
public class CadCampanha extends Activity{

    private String caminhoArquivo;
    private Bitmap fotoReduziada;
    private ImageView imagem;    
    String titulo;
    String texto;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.cad_objeto);
        // The camera may outlive this screen: its photo's path comes back from the saved state.
        if (savedInstanceState != null)
            caminhoArquivo = savedInstanceState.getString("caminhoArquivo");

        imagem = (ImageView) findViewById(R.id.imagem); // imageView que recebera a imagem

        EditText editTitulo = (EditText) findViewById(R.id.titulo);

        EditText editTexto = (EditText) findViewById(R.id.texto);
        
        final Button btnInserir = (Button) findViewById(R.id.inserir); // botao inserir para inserir o objeto

        btnInserir.setOnClickListener(
        		new View.OnClickListener() {
		        	public void onClick(View v) {	            		        		            	
	            		
	            		titulo = editTitulo.getText().toString();

	            		texto = editTexto.getText().toString();	            		
	            		
	            		// The title is checked before the text, so only the first empty field gets
	            		// the error and the focus. Nothing is sent until both are filled.
	            		if (titulo.equals("")) {
	            			editTitulo.setError("Insert Title!");
	            			editTitulo.requestFocus();
	            		} else if (texto.equals("")){
	            			editTexto.setError("Insert Text!");
	            			editTexto.requestFocus();
	            		} else {	            		            		
	            		// Fixed action and ids, passed to the server as query values.
	            		String acao = "2";
	            		String idp = "1";
	            		String ido = "13";
	            		
	            		rwStoreServer(acao, idp, ido);
            		
            		}
	            }
            }
         );   
        
        imagem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {                
                // The menu is registered on the tapped view only at tap time, then opened at once.
                registerForContextMenu(v); //chama a opcao de menu para selecionar o aparelho fotografico ou album de fotografia para selecionar a imagem que aparecera no ImageView apresentado            
                v.showContextMenu();
            }
        });

    }    

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("caminhoArquivo", caminhoArquivo);
    }
            
 // Menu para a selecao de objeto que aparecera no ImageView
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        MenuItem item = menu.add("Tirar Foto");
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent irParaCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The file is named by the current time in milliseconds, so each photo gets a new
                // file. The path is kept in a field because onActivityResult reads the photo from
                // there.
                caminhoArquivo = Environment.getExternalStorageDirectory().toString() + "/" + System.currentTimeMillis() + ".png"; //chama o caminho onde a imagem tirada pela camera do aparelho sera armazenado
                File arquivo = new File(caminhoArquivo); //cria um File para armazenar a imagem
                Uri localImagem = Uri.fromFile(arquivo);
                // With EXTRA_OUTPUT the camera writes the full image to that file.
                irParaCamera.putExtra(MediaStore.EXTRA_OUTPUT, localImagem); 
                // Request code 1 means camera and 2 means gallery. onActivityResult branches on
                // these values.
                startActivityForResult(irParaCamera, 1);
                return false;
            }
        });
        
        MenuItem item2 = menu.add("Abrir Galeria ");
        item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent pegaImg = new Intent(Intent.ACTION_GET_CONTENT); // chama intent para buscar imagens
                pegaImg.setType("image/*"); // tipo imagem definido
                startActivityForResult(pegaImg,2);
                return false;
            }
        });
        
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
// Funcao para carrega a imagem no ImageView
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        // A cancelled or unknown request clears the pending camera path.
        if (resultCode == Activity.RESULT_OK && requestCode == 1){
            carregaImagem(caminhoArquivo);
        } else if (resultCode == Activity.RESULT_OK && requestCode == 2){
        	// A gallery result carries the picked image's content Uri in the Intent data.
        	decodeUri(data.getData());
        }
        else {
            caminhoArquivo = null;
        }
    }
    
// carrega a imagem no imagemView a partir do caminho que foi definido para as imagens tiradas pela camera do aparelho
    private void carregaImagem(String caminhoArquivo) {
        Bitmap foto = BitmapFactory.decodeFile(caminhoArquivo); //define o tipo bitmap para a imagem 
        // No file written by the camera decodes to null, and the image stays unchanged.
        if (foto == null)
            return;
        // The copy is scaled to exactly 300x300 whatever the source shape. The view gets the
        // full-size bitmap.
        fotoReduziada = Bitmap.createScaledBitmap(foto, 300, 300, true); // cria miniatura da imagem selecionada pela camera e define o tamnho
        imagem.setImageBitmap(foto); // coloca a imagem no imageView
    }
    
 // decondifica a imagem selecionada pelo album
    public void decodeUri(Uri selectedImage) {
        ParcelFileDescriptor parcelFD = null;
        try {
            //find the file with content resolver
            parcelFD = getContentResolver().openFileDescriptor(selectedImage, "r");
            FileDescriptor imageSource = parcelFD.getFileDescriptor();

            Log.i("decoreUri", imageSource.toString());
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Reads only width and height without allocating pixels, so even a huge image costs
            // little here.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(imageSource, null, o);

            //set the scale
            final int REQUIRED_SIZE = 1024;
            // Halves both sides until both are under 1024, doubling the scale each time. For
            // 3000x2000 the steps are 1500x1000 and then 750x500, so scale is 4. The result is
            // always a power of two.
            int width_tmp = o.outWidth
                            , height_tmp = o.outHeight;
            int scale = 1;
            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            while (true) { 
                if (width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE) break;
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            // The same descriptor is decoded again, now with the computed sample size. It must
            // still be open, which holds because the finally block closes it only afterwards.
            decodificaComEscala(o2, scale, imageSource);
        } catch (FileNotFoundException e) {
        } finally {
            if (parcelFD != null)
                try {
                    parcelFD.close();
                } catch (IOException e) {
                    // ignored
                }
        }
    }

    private void decodificaComEscala(BitmapFactory.Options o2, int scale, FileDescriptor imageSource) {
        o2.inSampleSize = scale;
        Bitmap bitmap = BitmapFactory.decodeFileDescriptor(imageSource, null, o2);
        // Content that is not an image decodes to null and leaves the image unchanged.
        if (bitmap == null)
            return;
        fotoReduziada = Bitmap.createScaledBitmap(bitmap, 300, 300, true);
        imagem.setImageBitmap(bitmap); //coloca a imagem no imageView
    }
    
    private void rwStoreServer(String acao, String idPlace, String idObjeto) {

        // The dialog is shown on the UI thread. The network call runs on a separate thread, which
        // returns to the UI thread to dismiss the dialog and read the reply.
        final ProgressDialog progress = ProgressDialog.show(this,
                "Aguarde...", "Buscando Dados...", true);

        Thread tarefaPesada = new Thread() {
            public void run() {
            	
            	// These shadow the title and text fields, so the values sent are read from the
            	// views again.
            	TextView titulo = (TextView) findViewById(R.id.titulo);
            	TextView texto = (TextView) findViewById(R.id.texto);
                
            	// Uri.encode percent-encodes the user text, so an & or = typed in it cannot split
            	// the query.
            	String urlServer = App.urlBackoffice
                        + "?i=" + Locale.getDefault().toString()                       
                        + "&u=" + App.deviceNumber
                        + "&idp=" + idPlace
                        + "&ido=" + idObjeto
                        + "&lang=" + idPlace
                        + "&img=" + idObjeto
                        + "&tit=" + Uri.encode(String.valueOf(titulo.getText()))
                        + "&txt=" + Uri.encode(String.valueOf(texto.getText()))
                        + "&x=OBJT"
                        + "&a=" + acao;
                
            	Log.d("objeto:", urlServer);    
            	
                WebClient conteudoHttp = new WebClient(urlServer);

                // Blocks this worker thread until the server answers.
                final String respostaJSON = conteudoHttp.post("", true);

                Log.d("Retorno objeto:", "-----" + respostaJSON + "-------");

                runOnUiThread(new Runnable() {
                    public void run() {
                        progress.dismiss();
                        JSONObject json = null;
                        try {
                            // A reply that is not valid JSON leaves json null and ends the
                            // handler, with the dialog already dismissed.
                            json = new JSONObject(respostaJSON);
                        } catch (JSONException e1) {
                            Log.d("Retorno Extrato Erro:", e1.getMessage());
                            e1.printStackTrace();
                        }
                        // resposta invalida do servidor
                        if (json == null) {
                            return;
                        }
                        Log.d("Retorno Extrato:", json.toString());
                        try {
                            // Only a case-insensitive "ok" in "st" counts as saved. A missing key
                            // throws and is just logged.
                            if (json.getString("st").equalsIgnoreCase("ok")) {
                                Log.d("Retorno Extrato:",
                                        "Dados Salvos");                          
                            }
                        } catch (JSONException e) {
                            Log.i("Erro", "------>" + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        tarefaPesada.start();
    }
}
