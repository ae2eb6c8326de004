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

import o2.e_2;
import app.util.PicassoProvider;
import model.CreditCard;

import java.util.ArrayList;

/**
 * Cover-flow adapter showing each credit card's image and number.
 */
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
        View v = inflater.inflate(R.layout.item_creditcard_coverflow, parent, false);
        CardViewHolder viewHolder = new CardViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final CardViewHolder holder, int position) {

        CreditCard card = items.get(position);

        // The image request is made only for a non-null, non-empty url. Otherwise the image view
        // and progress bar are left as they were.
        String imagePath = card.getImageUrl();
        if(imagePath != null && ! imagePath.equals("")) {
            PicassoProvider.getPicasso(context)
                    .j(imagePath)
                    .d(R.drawable.loading)
                    .l(3000, 300)
                    .b()
                    .k()
                    .j()
                    .g(holder.cardImage, new e_2() {
                        @Override
                        public void onSuccess() {
                            // The holder parameter is final so this callback can reach it. Only
                            // success hides the bar.
                            holder.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void a() {

                        }
                    });
        }
        holder.numberText.setText(card.getCardNumber());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface CardItem {
    }

    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView numberText;
        private final ImageView cardImage;
        private final ProgressBar progressBar;

        CardViewHolder(View itemView) {
            super(itemView);
            numberText = itemView.findViewById(R.id.lblCardNumber);
            // The image view id comes from the com.chaos.view library's R, not the app's R, so the
            // item layout must use that id.
            cardImage = (ImageView) itemView.findViewById(com.chaos.view.R.id.image);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

            // Registered as the click listener, but onClick is empty, so taps have no effect.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Item clicks are not handled.
        }
    }
}
