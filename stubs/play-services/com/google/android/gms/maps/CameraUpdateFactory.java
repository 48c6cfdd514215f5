// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps), part of Google Play
// services, whose host can't be had here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
