/*
 * Feeds an expandable list with one group row per account and one child row per transaction of
 * that account. Group rows show the account number, formatted balance, currency, type and an arrow
 * that follows the expanded state. Child rows pick their layout from the transaction: a loading
 * row when the account has no transactions, a no-history row or a title row for the sentinel type
 * labels "-1" and "-2", and otherwise a history row filled with the type, a reformatted date and a
 * signed, colored amount. Group and child positions index straight into the account list and each
 * account's transaction list.
 */
package app.wallet.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.AppUtils;
import app.util.PreferenceStore;
import app.model.Account;
import app.model.Transaction;

public class AccountListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<Account> accounts;

    public AccountListAdapter(Context context, ArrayList<Account> accounts) {
        this.context = context;
        this.accounts = accounts;

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return accounts.get(groupPosition).getTransactions().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are the child position alone, so the same id repeats in every group; hasStableIds
        // reports false to match.
        return childPosition;
    }

    /**
     * Inflates a new view on every call instead of reusing convertView, so a recycled row built
     * from another of the four layouts is never bound as the wrong kind of row. The holder is only
     * a local bundle of the three history views and is not attached to the row.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        Account account = accounts.get(groupPosition);


        final ArrayList<Transaction> transactions = account.getTransactions();
        HistoryViewHolder holder = new HistoryViewHolder();
        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // The loading layout is the default and stays chosen when the account has no transactions,
        // which is the single child getChildrenCount reports for that case.
        int layoutRedId=R.layout.item_casa_loaading;
        if (transactions.size() == 0) {
            layoutRedId=R.layout.item_casa_loaading;
        } else {

            final Transaction transaction = transactions.get(childPosition);

            // "-1" marks an empty history, "-2" a title row
            if (transaction.getTypeLabel().equals("-1")) {
                layoutRedId=R.layout.list_item_no_history;

            } else if (transaction.getTypeLabel().equals("-2")) {
                layoutRedId=R.layout.list_item_title;
            }else{
                layoutRedId=R.layout.list_item_balance_history;
            }
        }



        // With a null parent, the layout_* attributes on the row root in the layout file are
        // ignored.
        convertView = infalInflater.inflate(layoutRedId, null);

        // Repeats the layout choice: only the history layout has txtDate, lblType and lblAmount,
        // so the loading, no-history and title rows must skip these lookups.
        if(transactions.size() != 0&&!transactions.get(childPosition).getTypeLabel().equals("-1")&&!transactions.get(childPosition).getTypeLabel().equals("-2")) {


            final Transaction transaction = transactions.get(childPosition);

            holder.dateLabel = (TextView) convertView.findViewById(R.id.txtDate);
            holder.typeLabel = (TextView) convertView.findViewById(R.id.lblType);
            holder.amountLabel = (TextView) convertView.findViewById(R.id.lblAmount);

            holder.typeLabel.setText(transaction.getTypeLabel());

            // Converts the timestamp to day, short month name and year; both formatters use the
            // default time zone, so the day is not shifted, and the month name follows the default
            // locale.
            SimpleDateFormat postFormater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat newFormater = new SimpleDateFormat("dd MMM yyyy");
            String newDateStr = transaction.getTransactionDate();
            try {
                // parse reads from the start of the string and ignores anything after the seconds,
                // so trailing fractions or zone text still convert.
                Date date = postFormater.parse(newDateStr);
                newDateStr = newFormater.format(date);
            } catch (ParseException e) {
                // keep the raw date when it cannot be parsed
            }


            PreferenceStore prefs = new PreferenceStore(context);
            // "C" is shown green with a leading plus and "D" red with a leading minus; any other
            // direction shows the bare amount in the layout's own color. Each form ends with a
            // space and the account's currency.
            if (transaction.getDirection().equals("C")) {
                holder.amountLabel.setTextColor(context.getResources().getColor(R.color.green));
                holder.amountLabel.setText(" + " + AppUtils.formatAmount(transaction.getAmount().toString()) + " " + account.getCurrency());
            } else if(transaction.getDirection().equals("D")){

                holder.amountLabel.setTextColor(Color.RED);
                        holder.amountLabel.setText(" - " + AppUtils.formatAmount(transaction.getAmount().toString()) + " " + account.getCurrency());
            }else{
                holder.amountLabel.setText(AppUtils.formatAmount(transaction.getAmount().toString()) + " " + account.getCurrency());
            }

            holder.dateLabel.setText(newDateStr);
        }




        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        ArrayList<Transaction> transactions = accounts.get(groupPosition).getTransactions();
        if (transactions.size() == 0) {
            return 1;
        } else {
            return transactions.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        return accounts.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return accounts.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Unlike child rows, this reuses convertView because every group uses the same layout; all
     * four labels and the arrow are set again on each call, so a reused view keeps nothing from
     * its previous account.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final Account account = (Account) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.item_header_casa, null);
        }
        TextView lblAccountType = (TextView) convertView.findViewById(R.id.lblAccountType);
        TextView lblCurrency = (TextView) convertView.findViewById(R.id.lblCurrency);
                 TextView lblBalance = (TextView) convertView.findViewById(R.id.lblBalance);
        TextView lblAccountNO = (TextView) convertView.findViewById(R.id.lblAccountNo);
        lblAccountNO.setText(account.getAccountNumber());
        lblBalance.setText(AppUtils.formatAmount(account.getBalance().toString()));

        PreferenceStore prefs = new PreferenceStore(context);
        lblCurrency.setText(account.getCurrency());
        lblAccountType.setText(account.getAccountType());

        ImageView img_arrow = (ImageView) convertView.findViewById(R.id.img_arrow);
        img_arrow.setImageResource(isExpanded ? R.drawable.ic_down_list : R.drawable.ic_right_list);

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

    /**
     * Groups the three history-row views for one getChildView call.
     */
    public class HistoryViewHolder {


        public TextView typeLabel;
        public TextView dateLabel;
        public TextView amountLabel;
    }
}
