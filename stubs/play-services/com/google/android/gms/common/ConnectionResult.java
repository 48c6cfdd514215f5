// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), whose host,
// the Play services app, can't be had here. Only the constant the app reads.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
