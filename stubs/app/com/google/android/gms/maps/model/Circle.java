/*
 * Stand-in for Google Maps' Circle (com.google.android.gms.maps.model), which the registry does not
 * serve: a circle kept on the map, whose centre can move.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;
    private LatLng center;

    public Circle(CircleOptions options) {
        this.options = options;
        this.center = options.getCenter();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public double getRadius() {
        return options.getRadius();
    }
}
