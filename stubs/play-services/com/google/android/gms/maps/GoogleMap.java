// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps), part of Google Play services,
// whose host (the Play services app and its map servers) can't be had here. It draws nothing: it
// keeps its markers and camera, and getMarkers/getCameraTarget/getCameraZoom read them back.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private CameraUpdate camera;

    /**
     * Ignored here; Play services draws the my-location layer.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setMapType(int type) {
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }

    /**
     * Returns no Marker, unlike Play services.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    public LatLng getCameraTarget() {
        return camera == null ? null : camera.target;
    }

    public float getCameraZoom() {
        return camera == null ? 0 : camera.zoom;
    }
}
