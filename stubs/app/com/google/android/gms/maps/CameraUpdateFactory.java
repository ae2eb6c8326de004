/*
 * Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps), which the registry
 * does not serve.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Builds camera updates without the initialisation that Google Maps requires before any of these
 * calls.
 */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(null, latLng, zoom, 0);
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null, null, 0);
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate(null, null, null, 1);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, null, zoom, 0);
    }
}
