/*
 * Stand-in for Google Maps' CameraUpdate (com.google.android.gms.maps), which the registry does not
 * serve: a change of the camera, applied to its current position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final Float zoom;
    private final float zoomBy;

    CameraUpdate(CameraPosition position, LatLng target, Float zoom, float zoomBy) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    CameraPosition apply(CameraPosition current) {
        if (position != null) {
            return position;
        }
        // Adds zoomBy without clamping; the real map keeps zoom within its limits.
        return new CameraPosition(target != null ? target : current.target,
                zoom != null ? zoom : current.zoom + zoomBy);
    }
}
