/*
 * Draws map markers for LocationClusterItem points through the Maps clustering utility. A single
 * item becomes a square, padded bitmap of the item's icon resource, titled with its snippet. A
 * group becomes a badge with a count over the backgroundRes drawable, and grouping happens only
 * for clusters of more than five items.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.selrifen.wallet_new_theme.R;

import app.model.LocationClusterItem;

public class MarkerClusterRenderer extends DefaultClusterRenderer<LocationClusterItem> {
    /**
     * Shared by every single-item render, with imageView as its content view, so each render swaps
     * the image and then snapshots the view.
     */
    private final IconGenerator iconGenerator;
    private final ImageView imageView;
    private final int markerWidth;
    private final int markerHeight;
    Context context;
    /**
     * Drawable for cluster badges; setBackgroundRes changes it for clusters drawn after the call.
     */
    int backgroundRes;

    public MarkerClusterRenderer(Context context, GoogleMap map,
                                 ClusterManager<LocationClusterItem> clusterManager, int backgroundRes) {
        super(context, map, clusterManager);

        iconGenerator = new IconGenerator(context.getApplicationContext());
        imageView = new ImageView(context.getApplicationContext());
        markerWidth = (int) context.getResources().getDimension(R.dimen.custom_marker_image);
        // Both sides come from the same dimension, so the image area is square.
        markerHeight = (int) context.getResources().getDimension(R.dimen.custom_marker_image);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(markerWidth, markerHeight));

        int padding = (int) context.getResources().getDimension(R.dimen.custom_marker_padding);
        imageView.setPadding(padding, padding, padding, padding);
        // With no background, the bitmap shows only the padded image.
        iconGenerator.setBackground(null);
        iconGenerator.setContentView(imageView);

        this.context = context;
        this.backgroundRes = backgroundRes;
    }

    @Override
    protected void onBeforeClusterItemRendered(LocationClusterItem item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
        // Setting the image and building the bitmap happen together because the view is shared;
        // the icon reflects whichever image was set last.
        imageView.setImageResource(item.getIconResource());
        Bitmap icon = iconGenerator.makeIcon();

        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(item.getSnippet());

    }

    public void setBackgroundRes(int res) {
        this.backgroundRes = res;
    }

    @Override
    public int getMinClusterSize() {

        return super.getMinClusterSize();
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<LocationClusterItem> cluster, MarkerOptions markerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions);
        // A fresh generator per cluster, since the background and layout are set on it each time.
        IconGenerator mClusterIconGenerator = new IconGenerator(context);
        cluster.getSize();
        mClusterIconGenerator.setBackground(context.getResources().getDrawable(backgroundRes));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.cluster_view, null, false);
        TextView textView = (TextView) layout.findViewById(R.id.text);
        String text = String.valueOf(cluster.getSize());
        // Counts above 99 show "+99": 150 items read "+99", while 42 items read "42".
        if (cluster.getSize() > 99)
            text = "+99";

        textView.setText(text);
        mClusterIconGenerator.setContentView(layout);
        mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon()));
    }

    @Override
    protected void onClusterRendered(Cluster<LocationClusterItem> cluster, Marker marker) {
        super.onClusterRendered(cluster, marker);
    }

    @Override
    public void setMinClusterSize(int minClusterSize) {
        // The argument is ignored and the minimum is always set to 5.
        super.setMinClusterSize(5);
    }

    @Override
    protected boolean shouldRenderAsCluster(Cluster<LocationClusterItem> cluster) {
        // The threshold is fixed here and does not consult getMinClusterSize(): 5 nearby items
        // draw as separate markers, while 6 draw as one cluster.
        return cluster.getSize() > 5;
    }

}
