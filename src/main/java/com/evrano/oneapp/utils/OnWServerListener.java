/*
 * Callback that ConnServer and WServer invoke with the parsed JSON reply.
 */
package com.evrano.oneapp.utils;

import org.json.JSONObject;

public interface OnWServerListener {
    public void onSuccess(JSONObject result);
}
