/*
 * Shows loan accounts as groups and their LoanDetail entries as children, reading both straight
 * from the loans list on every call, so that list must not change without the view being told.
 * Group views are recycled and refreshed with the account number, balance, currency, type and an
 * arrow that follows the expanded state. Child views are inflated new on each call and fill seven
 * text fields, with amounts passed through AppUtils.formatAmount plus the detail's currency, and
 * dates passed through formatDate.
 */
package app.wallet.ui;

import android.content.Context;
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
import app.model.Account;
import app.model.LoanDetail;

/**
 * Expandable list of loan accounts, each expanding into its loan details.
 */
public class LoanExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<Account> loans;

    public LoanExpandableAdapter(Context context, ArrayList<Account> loans) {
        this.context = context;
        this.loans = loans;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // getLoanDetails must not return null, here or in getChildrenCount, since both dereference
        // it.
        ArrayList<LoanDetail> chList = loans.get(groupPosition).getLoanDetails();
        return chList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ArrayList<LoanDetail> list = loans.get(groupPosition).getLoanDetails();
        LoanViewHolder holder = new LoanViewHolder();
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inf.inflate(R.layout.item_loan, null);
        holder.loanAmount = (TextView) v.findViewById(R.id.txtLoanAmount);
        holder.outstandingAmount = (TextView) v.findViewById(R.id.txtOutstandingAmount);
        holder.dueAmount = (TextView) v.findViewById(R.id.txtDueAmount);
        holder.nextDueDate = (TextView) v.findViewById(R.id.txtNextDueDate);
        holder.overDueDays = (TextView) v.findViewById(R.id.txtOverDueDays);
        holder.startDate = (TextView) v.findViewById(R.id.txtStartDate);
        holder.endDate = (TextView) v.findViewById(R.id.txtEndDate);

        LoanDetail item = list.get(childPosition);
        holder.loanAmount.setText(AppUtils.formatAmount(item.getLoanAmount()) + " " + item.getCurrency());
        holder.outstandingAmount.setText(AppUtils.formatAmount(item.getOutstandingAmount()) + " " + item.getCurrency());
        holder.dueAmount.setText(AppUtils.formatAmount(item.getDueAmount()) + " " + item.getCurrency());
        holder.nextDueDate.setText(formatDate(item.getNextDueDate()));
        holder.overDueDays.setText(item.getOverDueDays());
        holder.startDate.setText(formatDate(item.getStartDate()));
        holder.endDate.setText(formatDate(item.getEndDate()));
        return v;
    }

    /**
     * Parses the yyyy-MM-dd'T'HH:mm:ss form and renders it as day, short month name and year, with
     * the month name in the device's default locale. Text that does not parse, such as a bare date
     * without the time part, comes back unchanged.
     */
    private String formatDate(String date) {
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy");
        try {
            // parse reads from the start of the string and ignores trailing text, so any suffix
            // after the seconds, such as a fraction or a zone, is dropped rather than rejected.
            Date mDate = parseFormat.parse(date);
            date = displayFormat.format(mDate);
        } catch (ParseException e) {
        }
        return date;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return loans.get(groupPosition).getLoanDetails().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return loans.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return loans.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Account group = (Account) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.item_header_casa, null);
        }
        TextView tvAccountType = (TextView) convertView.findViewById(R.id.lblAccountType);
        TextView tvAccountCurrency = (TextView) convertView.findViewById(R.id.lblCurrency);
        TextView tvBalance = (TextView) convertView.findViewById(R.id.lblBalance);
        TextView tvAccountNo = (TextView) convertView.findViewById(R.id.lblAccountNo);

        tvAccountNo.setText(group.getAccountNumber());
        tvBalance.setText(AppUtils.formatAmount(group.getBalance().toString()));
        tvAccountCurrency.setText(group.getCurrency());
        tvAccountType.setText(group.getAccountType());

        ImageView imgArrow = (ImageView) convertView.findViewById(R.id.img_arrow);
        // The arrow is set on both branches because a recycled header may still show the arrow of
        // another group's state.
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

    /**
     * Groups the seven text views of one child; a new holder is filled on each getChildView call
     * and is not stored on the view.
     */
    public class LoanViewHolder {
        public TextView loanAmount;
        public TextView outstandingAmount;
        public TextView dueAmount;
        public TextView nextDueDate;
        public TextView overDueDays;
        public TextView startDate;
        public TextView endDate;
    }
}
