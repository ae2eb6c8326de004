/*
 * Stand-in for Google Maps' BitmapDescriptor (com.google.android.gms.maps.model), which the
 * registry does not serve: the image of a marker. Nothing is drawn here, so the image is not kept.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
