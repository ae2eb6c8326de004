/*
 * Fills a three-column grid of merchants. Each cell is sized to a third of the parent's measured
 * width minus a padding dimension and shows the merchant's logo and business name. Logos load
 * through the shared Picasso instance, with a progress bar shown until the load succeeds or fails.
 * A merchant id of "-1" hides the cell's card and title. Tapping a visible cell starts
 * GiftCardStoreActivity with the merchant id and image URL, and needs the context to be a
 * GiftCardMerchantActivity.
 */
package app.wallet.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.views.GiftCardMerchantActivity;
import com.selrifen.wallet_new_theme.views.GiftCardStoreActivity;

import java.util.ArrayList;
import java.util.List;

import com.squareup.picasso.Callback;
import app.model.Merchant;
import app.util.PicassoProvider;

public class MerchantStoreAdapter extends RecyclerView.Adapter<MerchantStoreAdapter.StoreViewHolder>{

    private LayoutInflater inflater;

    private List<Merchant> merchants;

    private Context context;

    public MerchantStoreAdapter(Context context, ArrayList<Merchant> merchants){
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.merchants = merchants;
    }

    protected class StoreViewHolder extends RecyclerView.ViewHolder{
        ProgressBar progressBar;

        View cardView;

        TextView titleView;

        ImageView imageView;

        public StoreViewHolder(View itemView, int width) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card);
            titleView = (TextView) itemView.findViewById(R.id.tvCard);
            imageView = (ImageView) itemView.findViewById(R.id.ivCard);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar2);
            cardView.getLayoutParams().width = width;
        }
    }

    @Override
    public void onBindViewHolder(final StoreViewHolder holder, int position) {

        final Merchant merchant = merchants.get(position);
        // Ids are strings here, and equals is called on the id, so a null id throws
        // NullPointerException.
        if (merchant.getId().equals("-1")) {

            holder.titleView.setVisibility(View.GONE);
            holder.cardView.setVisibility(View.GONE);
        } else {

            holder.titleView.setVisibility(View.VISIBLE);
            holder.cardView.setVisibility(View.VISIBLE);

            String url = merchant.getImageUrl();

            // Cleared before loading so a reused holder does not show the previous merchant's logo
            // while the new one loads.
            holder.imageView.setImageDrawable(null);

            if (url != null && !url.equals("")) {
                holder.progressBar.setVisibility(View.VISIBLE);
                // Scales down to fit inside 80x80 pixels without enlarging smaller images. The
                // progress bar is hidden on both success and error.
                PicassoProvider.getPicasso(context)
                        .load(url)
                        .error(R.drawable.loading)
                        .noPlaceholder()
                        .resize(80, 80)
                        .centerInside()
                        .onlyScaleDown()
                        .into(holder.imageView,
                                new Callback() {

                                    @Override
                                    public void onSuccess() {
                                        holder.progressBar.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        holder.progressBar.setVisibility(View.GONE);

                                    }
                                });
            } else {
                // With no URL, any earlier load still pending on this view is cancelled so it
                // can't fill the image later.
                PicassoProvider.getPicasso(context).cancelRequest(holder.imageView);
                holder.progressBar.setVisibility(View.GONE);
            }

            holder.titleView.setText(merchant.getBusinessEntityName());

            holder.cardView.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {

                    Intent intent = new Intent(context, GiftCardStoreActivity.class);
                    // Both extras are read from the merchant at click time, under the keys
                    // MERCHANT_ID and MERCHANT_URL.
                    intent.putExtra("MERCHANT_ID", merchant.getId());
                    intent.putExtra("MERCHANT_URL", merchant.getImageUrl());
                    context.startActivity(intent);

                    ((GiftCardMerchantActivity) context).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });

        }
    }

    @Override
    public StoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_grid_custom_image, parent, false);

        int spanCount = 3; // 3 columns
        int paddingDp = context.getResources().getDimensionPixelSize(R.dimen.recycler_view_padding);
        int deviceWidth = parent.getMeasuredWidth(); // Get view width

        // E.g. a 720 px wide parent with 16 px padding gives 720 / 3 - 16 = 224 px per cell.
        return new StoreViewHolder(view, deviceWidth / spanCount - paddingDp);

    }

    @Override
    public int getItemCount() {
        return merchants.size();
    }
}
