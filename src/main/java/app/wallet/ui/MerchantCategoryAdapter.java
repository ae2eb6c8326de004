/*
 * Fills a three-column grid of gift card merchant categories. onCreateViewHolder sizes each cell
 * to a third of the parent's measured width minus a padding dimension. onBindViewHolder sets the
 * category name and an icon chosen by category id. Tapping a cell starts GiftCardMerchantActivity
 * with that category's merchants as a parcelable list, so the context must be a
 * GiftCardMechantCategoryActivity for the transition cast.
 */
package app.wallet.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.views.GiftCardMechantCategoryActivity;
import com.selrifen.wallet_new_theme.views.GiftCardMerchantActivity;

import java.util.ArrayList;
import java.util.List;

import app.model.MerchantCategory;

public class MerchantCategoryAdapter extends RecyclerView.Adapter<MerchantCategoryAdapter.MerchantCategoryViewHolder>{

    private LayoutInflater inflater;

    private List<MerchantCategory> categories;

    private Context context;

    public MerchantCategoryAdapter(Context context, ArrayList<MerchantCategory> categories){
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = categories;
    }

    protected class MerchantCategoryViewHolder extends RecyclerView.ViewHolder{

        View cardView;

        TextView titleView;

        ImageView iconView;

        /**
         * width is written into the card's layout params before the view is laid out, so each cell
         * created in onCreateViewHolder gets the width computed there.
         */
        public MerchantCategoryViewHolder(View itemView, int width) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card);
            titleView = (TextView) itemView.findViewById(R.id.tvCard);
            iconView = (ImageView) itemView.findViewById(R.id.ivCard);
            cardView.getLayoutParams().width = width;
        }
    }

    @Override
    public void onBindViewHolder(MerchantCategoryViewHolder holder, int position) {
        final MerchantCategory category = categories.get(position);
        holder.titleView.setText(category.getName());

        int categoryId = category.getId();
        // An id of -1 hides both title and icon for the cell. The click listener below is still
        // set for it.
        if (categoryId!= -1){
            holder.titleView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            // Ids 2 to 6 map to fixed icons; any other id except -1 gets the generic merchant
            // icon.
            switch (categoryId)  {
                case 2 :
                    holder.iconView.setImageResource(R.drawable.merchant_dining);
                    break;
                case 3:
                    holder.iconView.setImageResource(R.drawable.merchant_shopping);
                    break;
                case 4:
                    holder.iconView.setImageResource(R.drawable.merchant_lifestyles);
                    break;
                case 5:
                    holder.iconView.setImageResource(R.drawable.merchant_helth);
                    break;
                case 6:
                    holder.iconView.setImageResource(R.drawable.merchant_travel_and_leisure);
                    break;
                default:
                    holder.iconView.setImageResource(R.drawable.merchant_other);
                    break;

            }

        } else {

            holder.titleView.setVisibility(View.GONE);
            holder.iconView.setVisibility(View.GONE);
        }

        holder.cardView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                Intent intent = new Intent(context, GiftCardMerchantActivity.class);
                // The category's merchants are passed under the "Merchants" key as an ArrayList of
                // Parcelables.
                intent.putParcelableArrayListExtra("Merchants", category.getMerchants());
                context.startActivity(intent);
                ((GiftCardMechantCategoryActivity) context).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    @Override
    public MerchantCategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.view_grid_item, parent, false);

        int spanCount = 3;
        int paddingDp = context.getResources().getDimensionPixelSize(R.dimen.recycler_view_padding);
        int deviceWidth = parent.getMeasuredWidth(); // Get view width

        // E.g. a parent measured at 1080 px with 24 px padding gives 1080 / 3 - 24 = 336 px.
        // Integer division drops any remainder.
        return new MerchantCategoryViewHolder(view, deviceWidth / spanCount - paddingDp);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
