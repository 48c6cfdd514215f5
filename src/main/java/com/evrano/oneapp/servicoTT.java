/*
 * Minimal Android service that only logs a message when created and refuses binding.
 */
package com.evrano.oneapp;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class servicoTT extends Service {

    public servicoTT() {
    }
    // Método invocado ao criar o serviço
    @Override
    public void onCreate() {
        Log.i("servico", "Criou servico");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service can only be started.
        return null;
    }
}
