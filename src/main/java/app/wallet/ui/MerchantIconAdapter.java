/*
 * Binds MerchantCategory entries into a RecyclerView grid of cards with a name and a fixed icon.
 * onBindViewHolder hides placeholder entries and otherwise maps the category id to a drawable.
 * Each MerchantViewHolder forwards taps as an adapter position to the CategoryClickListener passed
 * to the adapter.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.MerchantCategory;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

/**
 * Grid of merchant categories; the id is the category code that picks the icon.
 */
public class MerchantIconAdapter extends RecyclerView.Adapter<MerchantIconAdapter.MerchantViewHolder> {

    private ArrayList<MerchantCategory> items;
    private CategoryClickListener listener;
    private Context context;


    public MerchantIconAdapter(Context context, ArrayList<MerchantCategory> categories, CategoryClickListener clickListener) {
        this.context = context;
        items = categories;
        listener = clickListener;
    }


    public void onBindViewHolder(final MerchantViewHolder holder, final int position) {

        MerchantCategory item = items.get(position);

        // An id of -1 marks a placeholder: its card is hidden but it still takes a slot in
        // getItemCount.
        if(item.getId() == -1)
        {
            holder.card.setVisibility(View.GONE);
        }
        else
        {
            // Holders are recycled, so the card is made visible again after a placeholder may have
            // hidden it.
            holder.card.setVisibility(View.VISIBLE);
            holder.title.setText(item.getName());


            // Ids 2 to 6 each have their own drawable; any other id, such as 1 or 7, falls to the
            // default icon.
            switch (item.getId()) {
                case 2: {
                    holder.icon.setImageResource(R.drawable.merchant_dining);
                    break;
                }
                case 3: {
                    holder.icon.setImageResource(R.drawable.merchant_shopping);
                    break;
                }
                case 4: {
                    holder.icon.setImageResource(R.drawable.merchant_lifestyles);
                    break;
                }
                case 5: {
                    holder.icon.setImageResource(R.drawable.merchant_helth);
                    break;
                }
                case 6: {
                    holder.icon.setImageResource(R.drawable.merchant_travel_and_leisure);
                    break;
                }
                case -1:{
                    holder.title.setVisibility(View.GONE);
                    holder.icon.setVisibility(View.GONE);
                    break;
                }
                // Covers every id without its own case, including 0 and negative ids other than
                // -1.
                default:{
                    holder.icon.setImageResource(R.drawable.merchant_other);
                    break;
                }
            }

        }

    }

    public MerchantViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.view_grid_item, null);
        MerchantViewHolder holder = new MerchantViewHolder(view, listener);
        return holder;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class MerchantViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        ImageView icon;
        TextView title;
        View card;

        CategoryClickListener listener;

        /**
         * Looks up the icon, title and card views once per holder and sends taps on the whole item
         * view to onClick.
         */
        public MerchantViewHolder(View itemView, CategoryClickListener listener) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.ivCard);
            title = (TextView) itemView.findViewById(R.id.tvCard);
            card = (View)itemView.findViewById(R.id.card);

            this.listener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // The position can be RecyclerView.NO_POSITION if the item is gone or not yet laid
            // out; the listener must not be null.
            this.listener.onCategoryClick(getAdapterPosition());
        }
    }

    public interface CategoryClickListener {
        void onCategoryClick(int position);
    }
}
