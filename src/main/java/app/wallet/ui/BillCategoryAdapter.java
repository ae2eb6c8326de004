/*
 * Shows merchant categories as cards in a three-column RecyclerView grid and opens the utility
 * screen for the tapped category. onCreateViewHolder fixes each card's width from the parent's
 * measured width. onBindViewHolder fills the title and logo and attaches the click handler that
 * starts the next activity with the category's id and name.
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
import com.selrifen.wallet_new_theme.views.BillPatmentUtilitySourceActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentCategoryActivity;

import java.util.ArrayList;
import java.util.List;

import app.util.PicassoProvider;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import app.model.MerchantCategory;

public class BillCategoryAdapter extends RecyclerView.Adapter<BillCategoryAdapter.CategoryViewHolder> {

    /**
     * Kept by reference from the constructor, so getItemCount and onBindViewHolder always read the
     * caller's current list; changes show only after the adapter is notified.
     */
    private List<MerchantCategory> categories;
    private Context context;
    private LayoutInflater inflater;

    public BillCategoryAdapter(Context context, ArrayList<MerchantCategory> cardList) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = cardList;
    }

    @Override
    public void onBindViewHolder(final CategoryViewHolder holder, int position) {
        final MerchantCategory card = categories.get(position);
        // An id of -1 marks an entry that keeps its position in the list but is not drawn; GONE
        // also removes the card's space from the layout.
        if (card.getId() == -1) {
            holder.card.setVisibility(View.GONE);
        } else {
            holder.card.setVisibility(View.VISIBLE);
            holder.title.setText(card.getName());
            String imagePath = card.getCategoryLogo();
            if (imagePath != null && !imagePath.equals("")) {

                // The logo loads without reading or writing Picasso's memory cache. centerInside
                // with onlyScaleDown shrinks only images larger than 80 by 80 px to fit, and
                // smaller ones keep their size; the loading drawable shows until the load
                // finishes.
                PicassoProvider.getPicasso(context).load(imagePath).placeholder(R.drawable.loading).centerInside()
                        .resize(80, 80)
                        .onlyScaleDown().memoryPolicy(MemoryPolicy.NO_CACHE).into(holder.image, new Callback() {

                    // The spinner is hidden on both success and failure, so a failed load leaves
                    // the placeholder without an endless spinner.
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
                // With no logo, any load still pending on this recycled ImageView is cancelled so
                // it cannot later draw an earlier category's image, and then the image is cleared.
                PicassoProvider.getPicasso(context).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
                holder.progress.setVisibility(View.GONE);
            }
            holder.card.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    Intent sendMoney = new Intent(context, BillPatmentUtilitySourceActivity.class);
                    // Both values travel as strings: concatenation turns id 7 into "7" and a null
                    // name into "null".
                    sendMoney.putExtra("CATEGORY_ID", "" + card.getId());
                    sendMoney.putExtra("CATEGORY_NAME", "" + card.getName());
                    // The context must be a BillPaymentCategoryActivity, because right after the
                    // start it is cast to that type to apply the slide-in transition; any other
                    // context throws ClassCastException here.
                    context.startActivity(sendMoney);
                    ((BillPaymentCategoryActivity) context).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });
        }
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_grid_custom_image, parent, false);
        // Example: a parent measured at 1080 px with a 30 px padding dimension gives 1080 / 3 =
        // 360, so each card is 330 px wide.
        final int width = parent.getMeasuredWidth() / 3;
        int paddingpx = context.getResources().getDimensionPixelSize(R.dimen.recycler_view_padding);
        return new CategoryViewHolder(view, width - paddingpx);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    protected class CategoryViewHolder extends RecyclerView.ViewHolder {
        View card;
        TextView title;
        ImageView image;
        ProgressBar progress;

        public CategoryViewHolder(View view, int width) {
            super(view);
            card = view.findViewById(R.id.card);
            title = (TextView) view.findViewById(R.id.tvCard);
            image = (ImageView) view.findViewById(R.id.ivCard);
            progress = (ProgressBar) view.findViewById(R.id.progressBar2);
            // The layout params exist because the row was inflated against the parent with
            // attachToRoot false, and setting the width here runs once per holder, not on every
            // bind.
            card.getLayoutParams().width = width;
        }
    }
}
