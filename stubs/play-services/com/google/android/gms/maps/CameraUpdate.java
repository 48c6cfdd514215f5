// Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), part of Google Play services,
// whose host can't be had here. Holds the target and zoom it moves the camera to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
