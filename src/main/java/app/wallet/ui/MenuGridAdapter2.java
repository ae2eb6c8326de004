/*
 * Binds MenuItem2 entries to grid cells. On a tap it resolves the item's id to an Activity class,
 * builds an Intent carrying ISPILOTMODE and hands it to open, which subclasses override to change
 * how the screen is started. Because getScreen runs on every tap, the IS_CUSTOMER preference read
 * for id 2 reflects its value at click time, not at bind time. The fragment is used only inside
 * open, which starts the activity and applies the slide transition on the fragment's host.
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
import com.selrifen.wallet_new_theme.views.AddFundingSourceActivity;
import com.selrifen.wallet_new_theme.views.AgentTopupActivity;
import com.selrifen.wallet_new_theme.views.AgentWithdrawalActivity;
import com.selrifen.wallet_new_theme.views.BalanceActivity;
import com.selrifen.wallet_new_theme.views.BillPatmentUtilitySourceActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentCategoryActivity;
import com.selrifen.wallet_new_theme.views.ContactUsActivity;
import com.selrifen.wallet_new_theme.views.CreditCardActivity;
import com.selrifen.wallet_new_theme.views.FAQActivity;
import com.selrifen.wallet_new_theme.views.GiftCardMechantCategoryActivity;
import com.selrifen.wallet_new_theme.views.HistoryActivity;
import com.selrifen.wallet_new_theme.views.HomeFragment;
import com.selrifen.wallet_new_theme.views.SettingsActivity;
import com.selrifen.wallet_new_theme.views.TransferGridActivity;
import com.selrifen.wallet_new_theme.views.TransferGridAgentActivity;

import java.util.ArrayList;

import app.model.MenuItem2;
import app.util.PreferenceStore;

/**
 * Home screen menu grid. Each MenuItem2 id picks the screen a tap opens; id -1 is a blank
 * placeholder cell. The screens get ISPILOTMODE set for temporary customers.
 */
public class MenuGridAdapter2 extends RecyclerView.Adapter<MenuGridAdapter2.MenuViewHolder> {

    private HomeFragment fragment;
    private Context context;
    private ArrayList<MenuItem2> items;
    /**
     * Passed straight through as the ISPILOTMODE extra, and also picks the biller screen for id 3.
     */
    private boolean isTemporaryCustomer;
    private LayoutInflater inflater;

    public MenuGridAdapter2(HomeFragment fragment, Context context, ArrayList<MenuItem2> items, boolean isTemporaryCustomer) {
        this.fragment = fragment;
        this.context = context;
        this.items = items;
        this.isTemporaryCustomer = isTemporaryCustomer;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Returns null for ids without a screen, so a tap on them does nothing.
     */
    private Class<?> getScreen(int id) {
        switch (id) {
            case 1:
                return BalanceActivity.class;
            case 2:
                // Agents have their own transfer grid.
                return new PreferenceStore(context).getBooleanOrTrue("IS_CUSTOMER") ? TransferGridActivity.class : TransferGridAgentActivity.class;
            case 3:
                // Demo users get the pilot billers, as from Balance.
                return isTemporaryCustomer ? BillPatmentUtilitySourceActivity.class : BillPaymentCategoryActivity.class;
            case 4:
                return FAQActivity.class;
            case 5:
                return HistoryActivity.class;
            case 6:
                return SettingsActivity.class;
            case 7:
                return GiftCardMechantCategoryActivity.class;
            case 8:
                return ContactUsActivity.class;
            case 20:
                return AgentWithdrawalActivity.class;
            case 21:
                return AgentTopupActivity.class;
            case 24:
                return CreditCardActivity.class;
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
        // A placeholder cell keeps its grid slot but shows nothing. Clearing the click listener
        // stops a recycled listener from opening the previous tile's screen.
        if (item.getId() == -1) {
            holder.cardImage.setVisibility(View.GONE);
            holder.cardText.setVisibility(View.GONE);
            holder.cardView.setOnClickListener(null);
            return;
        }
        holder.cardText.setText(item.getTitle());
        // iconRes is read as a field, not through a getter, and must be a drawable resource id for
        // setImageResource.
        holder.cardImage.setImageResource(item.iconRes);
        holder.cardView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The screen is resolved at tap time; an id with no mapped screen gives a visible
                // tile that ignores taps.
                Class<?> screen = getScreen(item.getId());
                if (screen == null) {
                    return;
                }
                Intent intent = new Intent(context, screen);
                intent.putExtra("ISPILOTMODE", isTemporaryCustomer);
                // The Intent goes through the overridable open rather than being started here, so
                // a subclass can add extras or use another host.
                open(intent);
            }
        });
    }

    protected void open(Intent intent) {
        // This needs a non-null fragment that is still attached, since getActivity returns null
        // after a detach.
        fragment.startActivity(intent);
        fragment.getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View itemView = inflater.inflate(R.layout.view_grid_item, parent, false);
        return new MenuViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the card container, label and icon, looked up once per inflated cell, so binding does
     * no findViewById.
     */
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
