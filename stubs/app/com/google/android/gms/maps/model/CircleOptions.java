/*
 * Stand-in for Google Maps' CircleOptions (com.google.android.gms.maps.model), which the registry
 * does not serve: what a circle is made from (radius in metres, colours as ARGB, stroke in pixels).
 * Nothing is drawn here, so none of it is kept.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {
    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        return this;
    }

    public CircleOptions fillColor(int fillColor) {
        return this;
    }

    public CircleOptions strokeColor(int strokeColor) {
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth) {
        return this;
    }
}
