/*
 * One static helper, so a caller makes and shows a toast in a single call. It keeps no state and
 * must run on a thread with a Looper, normally the main thread.
 */
package com.evrano.oneapp.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastManager {

    /**
     * duracao is the Toast duration the callers pass (Toast.LENGTH_LONG, and 2); the system shows
     * any value other than LENGTH_LONG as a short toast.
     */
    public static void show(Context context, String texto, int duracao) {
        Toast.makeText(context, texto, duracao).show();
    }
}
