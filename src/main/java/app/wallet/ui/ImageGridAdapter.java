/*
 * Binds GridItem entries into a RecyclerView grid of cards. Each card shows a display name and an
 * image loaded from a file path or URI through the app's Picasso instance. onCreateViewHolder
 * wires each ImageViewHolder to the listener given to the adapter, and a tap reports the holder's
 * adapter position back through ImageClickListener.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import app.util.PicassoProvider;
import app.model.GridItem;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

public class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageViewHolder> {

    private ArrayList<GridItem> items;
    private ImageClickListener listener;
    private Context context;


    public ImageGridAdapter(Context context, ArrayList<GridItem> images, ImageClickListener clickListener){
        this.context = context;
        items = images;
        listener = clickListener;
    }



    public void onBindViewHolder(final ImageViewHolder holder, final int position) {

        GridItem item = items.get(position);

        // An entity code of "-1" marks a placeholder whose card is hidden; it still counts in
        // getItemCount.
        if(item.getBusinessEntityCode().equals("-1"))
        {
            holder.card.setVisibility(View.GONE);
        }
        else
        {
            // Holders are recycled, so a card hidden for a placeholder must be made visible again
            // here.
            holder.card.setVisibility(View.VISIBLE);
            holder.title.setText(item.getDisplayName());
            String imageUri = item.getFilePath();

            // A null path, the literal text "null" or an empty string skip loading and clear the
            // image instead.
            if (imageUri != null && !imageUri.equals("null") && !imageUri.equals("")) {


                // Loads into a 75 by 75 box, scaled to fit inside it and only ever shrunk, so
                // smaller images keep their size. A failed load shows the loading drawable, and
                // either outcome hides the progress bar.
                PicassoProvider.getPicasso(this.context).load(imageUri)
                        .error(R.drawable.loading)
                        .noPlaceholder().resize(75, 75)
                        .centerInside()
                        .onlyScaleDown()
                        .into(holder.image, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.progress.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError(Exception e) {
                                holder.progress.setVisibility(View.GONE);
                            }
                        });
            } else {
                // Cancels any load still pending for this recycled ImageView, so an earlier item's
                // image cannot land on this row.
                PicassoProvider.getPicasso(this.context).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
                holder.progress.setVisibility(View.GONE);
            }
        }
    }

    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_grid_custom_image, null);
        ImageViewHolder imageViewHolder = new ImageViewHolder(view, listener);
        return imageViewHolder;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView image;
        TextView title;
        ProgressBar progress;
        View card;

        ImageClickListener listener;

        public ImageViewHolder(View itemView, ImageClickListener listener) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ivCard);
            title = (TextView) itemView.findViewById(R.id.tvCard);
            progress = (ProgressBar)itemView.findViewById(R.id.progressBar2);
            card = (View) itemView.findViewById(R.id.card);

            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Reports the holder's current adapter position, which can be RecyclerView.NO_POSITION
            // while the item is being removed or a data change is not yet laid out. The listener
            // must not be null.
            this.listener.onItemClick(getAdapterPosition());
        }
    }

    public interface ImageClickListener {
        void onItemClick(int position);
    }
}
