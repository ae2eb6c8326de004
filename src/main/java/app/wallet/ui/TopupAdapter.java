/*
 * Binds each account to a card showing its balance with the stored currency, a localized account
 * label and the account number. The holder looks up its three text views once in its constructor,
 * and onBindViewHolder only sets their text.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import app.api.ApiRequestTask;
import app.model.Account;
import app.util.PreferenceStore;

public class TopupAdapter extends RecyclerView.Adapter<TopupAdapter.TopupViewHolder> {

    private LayoutInflater inflater;

    private ArrayList<Account> items;

    private final Context context;

    public TopupAdapter(Context context, ArrayList<Account> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(TopupViewHolder holder, int position) {
        Account account = items.get(position);

        // This default is shown when the balance is null. Otherwise the balance is converted
        // through its string form to BigDecimal and formatted by ApiRequestTask.formatAmount.
        String amount = "0" + ".00";
        if (account.getBalance() != null) {
            // new BigDecimal throws NumberFormatException if the balance's toString is not a plain
            // decimal number.
            amount = ApiRequestTask.formatAmount(new BigDecimal(
                    account.getBalance().toString()));
        }

        PreferenceStore preferenceStore = new PreferenceStore(context);

        holder.amountView.setText(amount
                + " " + preferenceStore.getStringOrEmpty("CURRENCY"));
        // Every card shows the same account label; only the amount and the account number differ
        // from one account to the next.
        holder.accountNameView.setText(context.getResources().getString(R.string.account));
        holder.accountNoView.setText(account.getAccountNumber());
    }

    @Override
    public TopupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = inflater.inflate(R.layout.item_topup_coverflow, parent, false);

        TopupViewHolder vh = new TopupViewHolder(itemView);
        return vh;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface TopupListener {

    }


    public class TopupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView amountView;
        private final TextView accountNameView;
        private final TextView accountNoView;


        TopupViewHolder(View itemView) {
            super(itemView);
            amountView = (TextView) itemView.findViewById(R.id.lblAmount);
            accountNameView = (TextView) itemView.findViewById(R.id.lblFSAccName);
            accountNoView = (TextView) itemView.findViewById(R.id.lblFSAccNo);

            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
        }


    }
}
