package app.wallet.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.views.AddFundingSourceActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentCategoryActivity;
import com.selrifen.wallet_new_theme.views.TransferGridActivity;

import java.util.ArrayList;

import app.model.MenuItem2;

/**
 * Action grid of the balance screen: transfer (id 2), bill payment (id 3) and funding source
 * (id 25); id -1 is a blank placeholder cell. The screens are told they come from the balance
 * screen and whether it runs in pilot mode. The context must be an Activity.
 */
public class MenuGridAdapter extends RecyclerView.Adapter<MenuGridAdapter.MenuViewHolder> {

    private Context context;
    private ArrayList<MenuItem2> items;
    private boolean isPilotMode;
    private LayoutInflater inflater;

    public MenuGridAdapter(Context context, ArrayList<MenuItem2> items, boolean isPilotMode) {
        this.context = context;
        this.items = items;
        this.isPilotMode = isPilotMode;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns null for ids without a screen, so a tap on them does nothing.
     */
    private Class<?> getScreen(int id) {
        switch (id) {
            case 2:
                return TransferGridActivity.class;
            case 3:
                return BillPaymentCategoryActivity.class;
            case 25:
                return AddFundingSourceActivity.class;
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        final MenuItem2 item = items.get(position);

        // A recycled holder may come from a placeholder cell that hid both views.
        holder.cardImage.setVisibility(View.VISIBLE);
        holder.cardText.setVisibility(View.VISIBLE);
        if (item.getId() == -1) {
            holder.cardImage.setVisibility(View.GONE);
            holder.cardText.setVisibility(View.GONE);
            holder.cardView.setOnClickListener(null);
            return;
        }
        holder.cardText.setText(item.getTitle());
        holder.cardImage.setImageResource(item.iconRes);
        holder.cardView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Class<?> screen = getScreen(item.getId());
                if (screen == null) {
                    return;
                }
                Intent intent = new Intent(context, screen);
                intent.putExtra("ISFROMBALANCE", true);
                intent.putExtra("ISPILOTMODE", isPilotMode);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.view_grid_item, parent, false);
        return new MenuViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class MenuViewHolder extends RecyclerView.ViewHolder {
        View cardView;
        TextView cardText;
        ImageView cardImage;

        public MenuViewHolder(View itemView) {
            super(itemView);
            this.cardView = itemView.findViewById(R.id.card);
            this.cardText = itemView.findViewById(R.id.tvCard);
            this.cardImage = itemView.findViewById(R.id.ivCard);
        }
    }
}
