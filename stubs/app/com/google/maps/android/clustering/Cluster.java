/*
 * Stand-in for maps-utils' Cluster (com.google.maps.android.clustering), whose served package needs
 * Google Maps (play-services-maps), which the registry does not serve: items near each other, shown
 * as one marker at their mean position.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
