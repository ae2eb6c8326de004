/*
 * Shows unbilled credit card transactions per card in an ExpandableListView. Each CardGroup header
 * shows the card number with an expand arrow. Its CardTransaction list feeds the child rows, and
 * the type field decides whether a row is a no-history notice, a title row or an amount line. A
 * group with no transactions reports one child, and getChildView fills it with a loading layout,
 * so those two methods must keep the same rule.
 */
package app.wallet.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import app.model.CardGroup;
import app.model.CardTransaction;

public class UnbilledCreditCardListAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Held by reference, so every call reads the caller's current groups and transaction lists.
     */
    private List<CardGroup> groups;

    public UnbilledCreditCardListAdapter(Context context, ArrayList<CardGroup> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        ArrayList<CardTransaction> chList = groups.get(groupPosition).getTransactions();
        return chList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on each call; which layout is used depends only on the list size
        // and the transaction's type.
        ArrayList<CardTransaction> list = groups.get(groupPosition).getTransactions();
        TransactionViewHolder holder = new TransactionViewHolder();
        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        // Only an empty group reaches this branch, through the single child that getChildrenCount
        // reports, and it shows the loading layout.
        if (list.size() == 0) {
            v = infalInflater.inflate(R.layout.item_casa_loaading, null);
        } else {
            CardTransaction transaction = list.get(childPosition);
            // Type "-1" marks an entry that shows the no-history layout and "-2" one that shows
            // the title layout; neither uses the holder.
            if (transaction.getType().equals("-1")) {
                v = infalInflater.inflate(R.layout.list_item_no_history, null);
            } else if (transaction.getType().equals("-2")) {
                v = infalInflater.inflate(R.layout.list_item_unbilled_title, null);
            } else {
                v = infalInflater.inflate(R.layout.list_item_unbilled_credit_card_transaction, null);
                holder = new TransactionViewHolder();
                holder.date = (TextView) v.findViewById(R.id.txtDate);
                holder.date = (TextView) v.findViewById(R.id.txtDate);
                holder.setDate = (TextView) v.findViewById(R.id.txtSetDate);
                holder.merchant = (TextView) v.findViewById(R.id.txtMerchant);
                holder.amount = (TextView) v.findViewById(R.id.txtAmount);
                holder.cell = (LinearLayout) v.findViewById(R.id.cell_layout);

                // A DR line is red and prefixed " - ", and a CR line is green and prefixed " + ".
                // Any other type gets no sign and the layout's color. For example, a CR whose
                // amount formats to "42.50" in "EUR" reads " + 42.50 EUR".
                if (transaction.getType().equals("DR")) {
                    String formattedAmount = AppUtils.formatAmount(transaction.getAmount());
                    holder.amount.setTextColor(Color.RED);
                    holder.amount.setText(" - " + formattedAmount + " " + transaction.getCurrency());
                } else if (transaction.getType().equals("CR")) {
                    String formattedAmount = AppUtils.formatAmount(transaction.getAmount());

                    holder.amount.setTextColor(context.getResources().getColor(R.color.green));
                    holder.amount.setText(" + " + formattedAmount + " " + transaction.getCurrency());
                } else {
                    String formattedAmount = AppUtils.formatAmount(transaction.getAmount());
                    holder.amount.setText(formattedAmount + " " + transaction.getCurrency());
                }
                // Null dates and the literal text "null" both become empty strings before display.
                // txtDate receives the settlement date and txtSetDate the transaction date.
                String postDate = transaction.getSettlementDate();
                String transactionDate = transaction.getTxnDate();
                postDate = (postDate == null || postDate.equals("null")) ? "" : postDate;
                transactionDate = (transactionDate == null || transactionDate.equals("null")) ? "" : transactionDate;
                holder.date.setText(postDate);
                holder.setDate.setText(transactionDate);
                holder.merchant.setText(transaction.getTxnDescription());

                // The holder is attached as the row's tag; loading and marker rows are returned
                // without one.
                v.setTag(holder);
            }
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<CardTransaction> chList = groups.get(groupPosition).getTransactions();
        // An empty list still yields one child, so expanding the group shows the loading row and
        // not nothing.
        if (chList.size() == 0) return 1;
        return chList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        CardGroup group = (CardGroup) getGroup(groupPosition);
        // Header views are reused when one is handed in; the card number and arrow are set on
        // every call, so no earlier group's values remain.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.item_header_unbilled_credit_card, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.txtHeader);
        // The card number is displayed as the group provides it.
        textView.setText(group.getCardNumber());
        ImageView imgArrow = (ImageView) convertView.findViewById(R.id.img_arrow);
        // The arrow points down for an expanded group and right for a collapsed one.
        if (isExpanded) {
            imgArrow.setImageResource(R.drawable.ic_down_list);
        } else {
            imgArrow.setImageResource(R.drawable.ic_right_list);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public class TransactionViewHolder {
        public TextView date;
        public TextView setDate;
        public TextView merchant;
        public TextView amount;
        public LinearLayout cell;
    }
}
