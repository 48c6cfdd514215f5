// Stand-in for Google Maps' MapFragment (com.google.android.gms.maps), part of Google Play services,
// whose host (the Play services app and its map servers) can't be had here. It shows a plain view
// and hands its one GoogleMap to getMapAsync and getMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    /**
     * Calls back before returning; Play services calls back later, on the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    public GoogleMap getMap() {
        return map;
    }
}
