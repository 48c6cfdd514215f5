/*
 * Broadcast receiver whose onReceive callback takes no action on the context or intent it is
 * handed.
 */
package com.evrano.oneapp.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceberSms extends BroadcastReceiver {

    private static final String CATEGORIA = "keep";

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
