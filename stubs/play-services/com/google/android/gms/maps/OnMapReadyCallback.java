// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps), part of Google Play
// services, whose host can't be had here.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
