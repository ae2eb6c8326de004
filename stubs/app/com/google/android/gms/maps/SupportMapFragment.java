/*
 * Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), which the registry
 * does not serve. Its view is a blank panel where the map would be; getMapAsync hands the fragment's
 * GoogleMap to the callback on the main thread, as the real map does once it is ready.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap googleMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapPanel = new FrameLayout(inflater.getContext());
        mapPanel.setBackgroundColor(Color.LTGRAY);
        return mapPanel;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        // Any calling thread is accepted here, while Google Maps throws unless getMapAsync is
        // called on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(googleMap);
            }
        });
    }
}
