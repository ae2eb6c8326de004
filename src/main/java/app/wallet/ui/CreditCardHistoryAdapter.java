/*
 * Lists card transactions in a ListView-style widget, with position 0 as a title row and every
 * later position as a transaction row. A transaction row shows the date, the description and a
 * signed, coloured amount. getView ignores the recycled view and inflates a fresh layout on each
 * call, so a row's kind depends only on its position. The list's first entry is read but never
 * shown as a transaction, because its position belongs to the title.
 */
package app.wallet.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;

import app.util.AppUtils;
import app.model.CardTransaction;

import java.util.ArrayList;

public class CreditCardHistoryAdapter extends BaseAdapter {

    ArrayList<CardTransaction> items;
    private Context context;
    private LayoutInflater inflater =null;

    public CreditCardHistoryAdapter(Context context, ArrayList<CardTransaction> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int i) {
        // The boxed position itself is returned as the item, and getItemId uses the position as
        // the id.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        TransactionViewHolder viewHolder = new TransactionViewHolder();

        CardTransaction transaction = items.get(i);

        // The convertView argument is overwritten in both branches, so a title view can never be
        // reused at a transaction position or the other way round.
        if(i == 0){
            //Title
            view = inflater.inflate(R.layout.list_item_credit_card_history_title, null);
        }
        else {
            view = inflater.inflate(R.layout.list_item_credit_card_transaction, null);
            viewHolder = new TransactionViewHolder();
            viewHolder.dateText = (TextView) view.findViewById(R.id.txtDate);
            viewHolder.merchantText = (TextView) view.findViewById(R.id.txtMerchant);
            viewHolder.amountText = (TextView) view.findViewById(R.id.txtAmount);
            viewHolder.cellLayout = (LinearLayout) view.findViewById(R.id.cell_layout);

            // The type code picks the sign and colour: "DR" gives a red "- " prefix, "CR" a green
            // "+ " prefix, and anything else an unsigned amount in the default colour. For
            // example, a DR amount in USD reads "- ", then AppUtils.formatAmount's text, then "
            // USD". getType must not return null, since equals is called on its result.
            if(transaction.getType().equals("DR")) {
                viewHolder.amountText.setTextColor(Color.RED);
                viewHolder.amountText.setText("- " + AppUtils.formatAmount(transaction.getAmount()) + " " + transaction.getCurrency());
            }
            else if(transaction.getType().equals("CR")) {
                viewHolder.amountText.setTextColor(context.getResources().getColor(R.color.green));
                viewHolder.amountText.setText("+ " + AppUtils.formatAmount(transaction.getAmount()) + " " + transaction.getCurrency());
            }
            else {
                viewHolder.amountText.setText(AppUtils.formatAmount(transaction.getAmount()) + " " + transaction.getCurrency());
            }

            viewHolder.dateText.setText(transaction.getTxnDate());
            viewHolder.merchantText.setText(transaction.getTxnDescription());
            view.setTag(viewHolder);
        }
        return view;
    }
    /**
     * Holds the transaction row's views; it is filled right after inflation and stored as that
     * view's tag.
     */
    public class TransactionViewHolder {

        public TextView dateText, merchantText, amountText;
        public LinearLayout cellLayout;
    }
}
