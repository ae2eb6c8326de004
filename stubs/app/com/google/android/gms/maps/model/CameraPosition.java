/*
 * Stand-in for Google Maps' CameraPosition (com.google.android.gms.maps.model), which the registry
 * does not serve: where the camera looks (target) and its zoom level. Nothing is drawn here, so
 * the tilt a Builder is given is not kept.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        // A null target is accepted here, while Google Maps' CameraPosition rejects it.
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
