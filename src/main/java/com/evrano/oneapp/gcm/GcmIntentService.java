package com.evrano.oneapp.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.evrano.oneapp.R;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.message.frmLogin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles GCM intents passed on by GcmBroadcastReceiver. Every path must end by releasing its wake
 * lock.
 */
public class GcmIntentService extends IntentService {

    /**
     * A single fixed id, so each new notification replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public static final String TAG = "push";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);
        Log.e(TAG, "onHandleIntent");

        // An empty bundle falls straight through to the wake-lock release.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just ignore
             * any message types you're not interested in, or that you don't
             * recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString(),"");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            	sendNotification("Deleted messages on server: " + extras.toString(),"");
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	String jStr = extras.getString("message");
				JSONObject o;
				try {
					o = new JSONObject(jStr);
					
					// The payload is stored in App before any key is read, so it is kept even when
					// "uo" is missing.
					App.msgRxGCM = o;
					App.rxGCM = true;
					
					String uo = o.getString("uo");
					String us = App.User_ID_Selec;
					
					// The notification and outside sound play when a talk is open with a different
					// user than "uo", or when neither talk nor contacts is open. A talk open with
					// the same user, or contacts open, plays only the inside sound.
					Boolean condAudioAlto = (App.talkActive && !uo.equalsIgnoreCase(us)) || !App.talkActive && !App.contatosAberta; 
					
					Log.e(TAG, (!App.talkActive && !App.contatosAberta) +""+ !uo.equalsIgnoreCase(us) +" App:"+ App.Rodando +" User:"+ App.User_ID_Selec +" Contatos:"+ App.contatosAberta +" Talk:"+ App.talkActive +" User:"+ o.getString("uo") +" User:"+ condAudioAlto);
					if (condAudioAlto){
						sendNotification(o.getString("nm"), o.getString("ct"));
					    MediaPlayer mp = MediaPlayer.create(this, R.raw.rx_mess_outside);
					    mp.start();
					}else {
					    MediaPlayer mp = MediaPlayer.create(this, R.raw.rx_mess_inside);
					    mp.start();
					}					
					
					
				} catch (JSONException e1) {
					// A non-JSON message or a missing "uo", "nm" or "ct" key is only logged, and
					// no sound plays.
					Log.d(TAG, TAG + e1.getMessage());
				}
               
                Log.i(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    // This is just one simple example of what you might choose to do with
    // a GCM message.
    private void sendNotification(String Nome, String Texto) {
    	
    	Log.i(TAG, "nome:" + Nome);
    	Log.i(TAG, "treta:" + Texto);

        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);        
 
        // Build Notify
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this,frmLogin.class), 0);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(Nome)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(Texto))
				.setContentText(Texto);
		mBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

    }
}
