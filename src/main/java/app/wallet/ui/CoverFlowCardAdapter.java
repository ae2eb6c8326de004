/*
 * Binds a list of CreditCard entries into RecyclerView rows, each showing a card image fetched
 * through the shared Picasso instance and the card's number. The adapter keeps a reference to the
 * caller's list, and getItemCount and onBindViewHolder both read it. onCreateViewHolder inflates a
 * row once and caches its views in a CardViewHolder. onBindViewHolder then rewrites the image
 * state and the number for whichever card the reused row now shows.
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

import com.selrifen.wallet_new_theme.R;

import com.squareup.picasso.Callback;
import app.util.PicassoProvider;
import app.model.CreditCard;

import java.util.ArrayList;

public class CoverFlowCardAdapter extends RecyclerView.Adapter<CoverFlowCardAdapter.CardViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<CreditCard> items;
    private final Context context;

    public CoverFlowCardAdapter(Context context, ArrayList<CreditCard> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // lets the root's layout params be resolved against it.
        View v = inflater.inflate(R.layout.item_creditcard_coverflow, parent, false);
        CardViewHolder viewHolder = new CardViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {

        // The position indexes the same list that getItemCount reports, so the list must not
        // change size without the adapter being notified.
        CreditCard card = items.get(position);

        // The image request is made only for a non-null, non-empty url. Otherwise any pending
        // request is cancelled, the image view is cleared and the progress bar is hidden.
        String imagePath = card.getImageUrl();
        if(imagePath != null && ! imagePath.equals("")) {
            // centerInside with onlyScaleDown shrinks a larger image to fit a 3000 by 300 box
            // while keeping its aspect ratio, and leaves smaller images at their own size; for
            // example, a 6000 by 300 image scales by 0.5 to 3000 by 150.
            PicassoProvider.getPicasso(context)
                    .load(imagePath)
                    .error(R.drawable.loading)
                    .resize(3000, 300)
                    .centerInside()
                    .onlyScaleDown()
                    .noPlaceholder()
                    .into(holder.cardImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            // The bar is hidden only on success; on error Picasso shows the
                            // loading drawable and the bar keeps its current visibility.
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        } else {
            PicassoProvider.getPicasso(context).cancelRequest(holder.cardImage);
            holder.cardImage.setImageDrawable(null);
            holder.progressBar.setVisibility(View.GONE);
        }
        holder.numberText.setText(card.getCardNumber());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface CardItem {
    }

    /**
     * The three child views are looked up once here, so binding never searches the layout again;
     * the holder registers itself as the row's click listener.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView numberText;
        private final ImageView cardImage;
        private final ProgressBar progressBar;

        CardViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.lblCardNumber);
            cardImage = (ImageView) itemView.findViewById(R.id.image);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Item clicks are not handled.
        }
    }
}
