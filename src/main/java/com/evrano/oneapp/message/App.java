/*
 * Holds process-wide state as static fields that the other classes read and write directly: server
 * URLs, contract and device identifiers, the contact selected in chat, advert state and storage
 * paths. onCreate builds a folder tree on external storage and stores each absolute path with a
 * trailing slash, reads the device id and then creates the shared SqlHandler, AnunciosMensagem and
 * keepAlive instances. The Path fields are empty until onCreate has run. computeMD5Hash is a
 * standalone helper that turns a string into lowercase hexadecimal.
 */
package com.evrano.oneapp.message;

import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class App extends Application {
	
	// Horários definidos para a consulta e anúncios.
	static final int TIME_PUBLICITY = 15000, TIME_ANUNCIO = 1000;
	
	public static AnunciosMensagem anuncios;
	
	public static SqlHandler sqlHandler;
	
	public static String urlString = "http://app2.mensageiro.example";
	public static String urlBackoffice = "http://app2.mensageiro.example";
	public static boolean logBackOffice = false;
	
	public static String Contrato_ID = "54257";
	public static String Contrato_Login = "";
	public static String Contrato_idPais = "";
	public static String Contrato_PaisNome = "";
	public static String idioma = "1";
	
	public static String Store_ID = "";
	public static String Store_Name = "";
	
	public static int interval = 2;

	/**
	 * True while AnunciosMensagem has a request pending or a cool-down running; AnunciosMensagem
	 * sets and clears it.
	 */
	public static boolean intervaloAnuncio = false;
	
	public static String regid;
	
	// Número de celular do usuário e ID do celular do mesmo
    public  static String userNumber = "556511111111";
    public static String deviceNumber = "999999999999";
    
    // Dados para configurar usuário sendo ou acompanhado no chat e contatos
	public static String User_ID_Selec = "";
	public static String User_Name_select = "";
	public static String User_Imagem_select = "";
	public static String User_Status_select = "";
	public static String UserName_Selec = "";
	
	// Dados do perfil
	public static String Nome = "";
	public static String Perfil_Imagem = "";
	
	
	public static keepAlive     appKeep       = null;
	
	
	public static int recordingStatus = 0; 
	
	public static boolean talkActive			= false;
	
	
	
	public static boolean contatosAberta 	   = false;
	/**
	 * Four slots filled by AnunciosMensagem.setAnuncioMsg in this order: image file name, link,
	 * title, text. They stay as empty strings until the first advert arrives.
	 */
	public static String[] anuncioMsg 		   = new String[]{"","","",""};
	public static Integer msgTimePendente 	   = 0;
	public static Integer tempoDeNovaTentativa = 5;
	public static String Loja_ID			   = "";
	public static boolean Rodando 			   = false;
	
	public static String fileName = "";


	public static int    Authenticate = 0;
	public static String cnfTorpedo   = "";
	
	public static String PathApp	  = "";
	public static String PathAudio	  = "";
	/**
	 * Folder where advert images are cached by name; AnunciosMensagem uses a file's presence here
	 * to decide whether to download.
	 */
	public static String PathPublicity= "";
	public static String PathTrade    = "";
	public static String PathIcon 	  = "";
	public static String PathPerfil   = "";
	public static String PathStore    = "";
	
	public static JSONObject msgRxGCM = null;
	
	public static boolean rxGCM 	  = false;
	public static boolean buscaMsg    = false;
    
    static ProgressDialog      progress = null;
	
    // Todas as pastas que o aplicativo vai utilizar para armazenar arquivos
    private static final String AUDIO_RECORDER_FOLDER = "MensageiroApp/msg_media";
    private static final String PUB_ANUNCIO_FOLDER = "MensageiroApp/publicity";
    private static final String PUB_TRADE_FOLDER = "MensageiroApp/trade";
    private static final String APPLICATION_FOLDER = "MensageiroApp";
    private static final String ICON_FOLDER = "MensageiroApp/publicity/icon";
    private static final String PERFIL_FOLDER = "MensageiroApp/perfil_files";
    private static final String STORE_FOLDER ="MensageiroApp/store";
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// All folders below are created under the external storage root, nested inside
		// APPLICATION_FOLDER.
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File( filepath, APPLICATION_FOLDER );
        if( !file.exists() )
            file.mkdirs();
        // The trailing slash lets callers append a bare file name, as in PathPublicity +
        // "banner.png".
        PathApp = file.getAbsolutePath() + "/";
        
		File f = new File(filepath, AUDIO_RECORDER_FOLDER);
		if( !f.exists() )
			f.mkdirs();
		
		PathAudio = f.getAbsolutePath() + "/";
		
		File p = new File(filepath, PUB_ANUNCIO_FOLDER);
        if( !p.exists() )
        	p.mkdirs();
        
		PathPublicity = p.getAbsolutePath() + "/";
		
		File t = new File(filepath, PUB_TRADE_FOLDER);
        if( !t.exists() )
        	t.mkdirs();
        
		PathTrade = t.getAbsolutePath() + "/";         
		
		File l = new File(filepath, ICON_FOLDER);
        if( !l.exists() )
        	 l.mkdirs();
        
		PathIcon = l.getAbsolutePath() + "/";
		
		File i = new File(filepath, PERFIL_FOLDER);
        if( !i.exists() )
        	i.mkdirs();
        
		PathPerfil = i.getAbsolutePath() + "/";
		
		File s = new File(filepath, STORE_FOLDER);
        if( !s.exists() )
        	s.mkdirs();
        
		PathStore = s.getAbsolutePath() + "/";
        
		
		// getDeviceId can return null, for example on devices without telephony, so the fallback
		// below is needed before deviceNumber goes into request URLs.
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Service.TELEPHONY_SERVICE);
		deviceNumber  = tm.getDeviceId();
		if ( deviceNumber == null )  deviceNumber = "99999999999999999999";
				// Caso o ID do dispositivo seja nulo coloca um valor como padrão.
		
		sqlHandler = new SqlHandler(this);
		
		// One shared instance for the whole process; AnunciosMensagem keeps its own activity and
		// delay, so every screen that uses it shares them.
		anuncios = new AnunciosMensagem();
		
		
		appKeep       = new keepAlive();
		
	}
	
	
	// Gera o HASH MD5 do texto em hexadecimal
	public static String computeMD5Hash(String superSenha) {
		
		String MD5Hash = "";
	
		try {
		
			MessageDigest md = MessageDigest.getInstance( "MD5" );
			md.update( superSenha.getBytes() );
			byte[] messageDigest = md.digest();
			MD5Hash = "" ;
			StringBuffer hexString = new StringBuffer();
		
			for ( int i = 0 ; i < messageDigest.length ; i++ ) {
				// The 0xFF mask stops sign extension: the byte -1 would give "ffffffff" unmasked,
				// but gives 255 and so "ff" once masked.
				String hex = Integer.toHexString( 0xFF & messageDigest[i] );
				
				// Pads to two digits so each byte always takes two characters: 0x0A gives "a",
				// which becomes "0a".
				while ( hex.length() < 2 ) {
					hex = "0" + hex;
				}
				
				hexString.append( hex );
			}
			
			MD5Hash = String.valueOf( hexString );
		
		} catch ( NoSuchAlgorithmException e ) {
			e.printStackTrace();
		}
		
		return MD5Hash;
	}

}
