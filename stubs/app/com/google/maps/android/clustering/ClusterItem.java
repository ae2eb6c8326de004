/*
 * Stand-in for maps-utils' ClusterItem (com.google.maps.android.clustering), whose served package
 * needs Google Maps (play-services-maps), which the registry does not serve: one item that a
 * ClusterManager places on the map.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
