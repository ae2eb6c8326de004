/*
 * Shows unbilled credit card transactions in an ExpandableListView, grouped by card. Each
 * CardGroup header shows the card number and an expand arrow. Its CardTransaction list supplies
 * the child rows, and the type field picks a no-history notice, a title row or a signed amount
 * line. An empty transaction list counts as one child, so getChildrenCount and getChildView
 * together show a single loading row for it.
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

public class UnbilledCreditCardAdapter extends BaseExpandableListAdapter {

    private Context context;
    /**
     * Kept by reference, so each call reads the caller's current groups and their transaction
     * lists.
     */
    private List<CardGroup> groups;

    public UnbilledCreditCardAdapter(Context context, ArrayList<CardGroup> groups) {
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
        // Each call inflates a new row; the choice of layout below depends only on the list size
        // and the transaction's type.
        ArrayList<CardTransaction> list = groups.get(groupPosition).getTransactions();
        TransactionRowHolder holder = new TransactionRowHolder();
        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v;
        // An empty list reaches here only for the single child that getChildrenCount reports,
        // which becomes the loading row.
        if (list.size() == 0) {
            v = infalInflater.inflate(R.layout.item_casa_loaading, null);
        } else {
            CardTransaction transaction = list.get(childPosition);
            // Types "-1" and "-2" are marker entries in the list: "-1" shows a no-history row and
            // "-2" a title row, and neither fills the holder.
            if (transaction.getType().equals("-1")) {
                v = infalInflater.inflate(R.layout.list_item_no_history, null);
            } else if (transaction.getType().equals("-2")) {
                v = infalInflater.inflate(R.layout.list_item_unbilled_title, null);
            } else {
                v = infalInflater.inflate(R.layout.list_item_unbilled_credit_card_transaction, null);
                holder = new TransactionRowHolder();
                holder.date = (TextView) v.findViewById(R.id.txtDate);
                holder.date = (TextView) v.findViewById(R.id.txtDate);
                holder.setDate = (TextView) v.findViewById(R.id.txtSetDate);
                holder.merchant = (TextView) v.findViewById(R.id.txtMerchant);
                holder.amount = (TextView) v.findViewById(R.id.txtAmount);
                holder.cell = (LinearLayout) v.findViewById(R.id.cell_layout);

                // DR amounts are red with a leading " - ", and CR amounts are green with " + ".
                // Any other type keeps the layout's color and has no sign. For example, a DR whose
                // amount formats to "100.00" in "USD" shows " - 100.00 USD".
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
                // A date that is null, or is the literal text "null", becomes an empty string so
                // no "null" appears. txtDate shows the settlement date and txtSetDate the
                // transaction date.
                String postDate = transaction.getSettlementDate();
                String transactionDate = transaction.getTxnDate();
                postDate = (postDate == null || postDate.equals("null")) ? "" : postDate;
                transactionDate = (transactionDate == null || transactionDate.equals("null")) ? "" : transactionDate;
                holder.date.setText(postDate);
                holder.setDate.setText(transactionDate);
                holder.merchant.setText(transaction.getTxnDescription());

                // The filled holder is stored as the row's tag; marker and loading rows carry no
                // tag.
                v.setTag(holder);
            }
        }
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<CardTransaction> chList = groups.get(groupPosition).getTransactions();
        // Reporting one child for an empty list gives the group a row to draw the loading layout
        // in.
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
        // Header views are reused when handed in; the card number and arrow are rewritten on every
        // call, so no earlier group's values remain.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.item_header_unbilled_credit_card, null);
        }

        TextView textView = (TextView) convertView.findViewById(R.id.txtHeader);
        // The card number is shown exactly as the group holds it.
        textView.setText(group.getCardNumber());
        ImageView imgArrow = (ImageView) convertView.findViewById(R.id.img_arrow);
        // The arrow points down while expanded and right while collapsed.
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

    public class TransactionRowHolder {
        public TextView date;
        public TextView setDate;
        public TextView merchant;
        public TextView amount;
        public LinearLayout cell;
    }
}
