/*
 * Stand-in for Google Maps' Circle (com.google.android.gms.maps.model), which the registry does not
 * serve: a circle on the map. Nothing is drawn here, so it keeps nothing and moving it does nothing.
 */
package com.google.android.gms.maps.model;

public final class Circle {
    public void setCenter(LatLng center) {
    }
}
