/*
 * Adapts one BranchLocation to the map clustering library, which calls getPosition, getTitle and
 * getSnippet to place and label markers; the icon resource and the branch are read back through
 * their getters.
 */
package app.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A place of the locator map as a clusterable marker: where it is, its icon and tint, and the
 * place it stands for.
 */
public class LocationClusterItem implements ClusterItem {

    /**
     * All fields are final, so an item never changes after construction, and a moved or renamed
     * place needs a new item.
     */
    private final LatLng position;
    private final String title;
    private final int iconResource;
    private final int markerTint;
    private final BranchLocation branchLocation;

    public LocationClusterItem(LatLng position, String title, int iconResource, int markerTint,
                               BranchLocation branchLocation) {
        this.position = position;
        this.title = title;
        this.iconResource = iconResource;
        this.markerTint = markerTint;
        this.branchLocation = branchLocation;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /**
     * The place's name.
     */
    @Override
    public String getSnippet() {
        // The title is fixed at construction, but the snippet is read from the branch on every
        // call, so branchLocation must not be null.
        return branchLocation.getName();
    }

    public int getIconResource() {
        return iconResource;
    }

    public BranchLocation getBranchLocation() {
        return branchLocation;
    }
}
