/*
 * Binds Account entries into RecyclerView cards showing a balance with a currency, a title and the
 * account number. Each bind reads the currency and a bill-payment flag from PreferenceStore, so
 * changes to those preferences show up whenever rows are bound again. When the flag is set, the
 * card at position 0 gets the home title, a different background and white number text; every
 * other card gets the generic account title and background.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;

import app.api.ApiRequestTask;
import app.model.Account;
import app.util.PreferenceStore;

import java.math.BigDecimal;
import java.util.ArrayList;

public class TopUpAdapter extends RecyclerView.Adapter<TopUpAdapter.TopUpViewHolder> {

    private LayoutInflater inflater;
    private ArrayList<Account> items;
    private final Context context;

    public TopUpAdapter(Context context, ArrayList<Account> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public TopUpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.item_topup_coverflow, parent, false);
        TopUpViewHolder viewHolder = new TopUpViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(TopUpViewHolder holder, int position) {

        Account topup = items.get(position);

        // A null balance shows "0.00". Otherwise the balance's toString is parsed into a
        // BigDecimal for ApiRequestTask.formatAmount, so that string must be a valid decimal or
        // the constructor throws NumberFormatException.
        String amount = "0.00";
        if (topup.getBalance() != null) {
            amount = ApiRequestTask.formatAmount(new BigDecimal(topup.getBalance().toString()));
        }

        // A new store is created and read on every bind rather than once per adapter.
        PreferenceStore prefs = new PreferenceStore(context);
        String currency = prefs.getStringOrEmpty("CURRENCY");
        boolean billPayment = prefs.getBooleanOrFalse("WalletBillPayment");

        holder.amountText.setText(amount +" " + currency
        );


        // Both conditions are required: with the flag off, position 0 gets the same title and
        // background as every other row.
        if (position == 0 && billPayment) {
            holder.accountNameText.setText(context.getResources().getString(R.string.home_title));
            holder.background.setBackgroundResource(R.drawable.bg_fs_w);
            holder.accountNoText.setTextColor(context.getResources().getColor(R.color.colorWhite));
        }
        else {
            holder.accountNameText.setText(context.getResources().getString(R.string.account));
            holder.background.setBackgroundResource(R.drawable.bg_fs);
        }
        holder.accountNoText.setText(topup.getAccountNumber());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface TopUpItem {
    }

    /**
     * The four views are looked up once per holder, and the holder registers itself as the row's
     * click listener.
     */
    public class TopUpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView amountText;
        private final TextView accountNameText;
        private final TextView accountNoText;
        private final LinearLayout background;

        TopUpViewHolder(View itemView) {
            super(itemView);

            amountText = itemView.findViewById(R.id.lblAmount);
            accountNameText = itemView.findViewById(R.id.lblFSAccName);
            accountNoText = itemView.findViewById(R.id.lblFSAccNo);
            background = itemView.findViewById(R.id.background);


            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Item clicks are not handled.
        }
    }
}
