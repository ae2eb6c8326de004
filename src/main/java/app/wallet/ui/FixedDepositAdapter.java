/*
 * Shows fixed deposit accounts in an ExpandableListView. Each Account is a group header with
 * account number, currency, formatted balance and an expand arrow. Its FdDetail list supplies the
 * child rows with interest rate, maturity date and tenure. Ids are the plain positions and
 * hasStableIds returns false, so ids say nothing across data changes; the account list is kept by
 * reference and read on each call.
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
import app.util.PreferenceStore;
import app.model.Account;
import app.model.FdDetail;

public class FixedDepositAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<Account> deposits;

    public FixedDepositAdapter(Context context, ArrayList<Account> deposits) {
        this.context = context;
        this.deposits = deposits;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children come straight from the account's FdDetail list, so childPosition must be below
        // that list's size.
        ArrayList<FdDetail> chList = deposits.get(groupPosition).getFdDetails();
        return chList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Each call inflates a new item_fd row; the holder is local and only gathers the three
        // text views filled below.
        ArrayList<FdDetail> list = deposits.get(groupPosition).getFdDetails();
        FixedDepositViewHolder holder = new FixedDepositViewHolder();
        LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inf.inflate(R.layout.item_fd, null);
        holder.interestRate = (TextView) v.findViewById(R.id.txtInterestRate);
        holder.maturityDate = (TextView) v.findViewById(R.id.txtMaturityDate);
        holder.tenure = (TextView) v.findViewById(R.id.txtTenure);

        FdDetail item = list.get(childPosition);
        // The rate is shown with a spaced percent sign, so a rate of 6.5 reads "6.5 %".
        holder.interestRate.setText(item.getInterestRate() + " %");
        // The maturity date arrives as a date-time text without zone and is shown as two-digit
        // day, short month name and four-digit year. With no Locale given, the month name follows
        // the device's default locale.
        SimpleDateFormat parseFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        SimpleDateFormat displayFormat = new SimpleDateFormat("dd MMM yyyy");
        String date = item.getMaturityDate();
        // If parsing fails, the caught exception leaves date holding the received text, which is
        // then shown unchanged.
        try {
            Date mDate = parseFormat.parse(date);
            date = displayFormat.format(mDate);
        } catch (ParseException e) {
        }

        holder.maturityDate.setText(date);
        holder.tenure.setText(item.getTenure());
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An account whose detail list is empty has no child rows, so expanding it shows nothing
        // below the header.
        return deposits.get(groupPosition).getFdDetails().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return deposits.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return deposits.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        Account group = (Account) getGroup(groupPosition);
        // Header views are reused: inflation happens only when none is handed in, and every field
        // is rewritten below so no earlier account's values remain.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.item_header_casa, null);
        }
        TextView tvAccountType = (TextView) convertView.findViewById(R.id.lblAccountType);
        TextView tvAccountCurrency = (TextView) convertView.findViewById(R.id.lblCurrency);
        TextView tvBalance = (TextView) convertView.findViewById(R.id.lblBalance);
        TextView tvAccountNo = (TextView) convertView.findViewById(R.id.lblAccountNo);

        tvAccountNo.setText(group.getAccountNumber());
        // The balance is turned into a string and then passed to AppUtils.formatAmount for
        // display.
        String formattedAmount = AppUtils.formatAmount(group.getBalance().toString());
        tvBalance.setText(formattedAmount);
        PreferenceStore pref = new PreferenceStore(context);

        tvAccountCurrency.setText(group.getCurrency());
        // The account type label is hidden on every deposit header.
        tvAccountType.setVisibility(View.GONE);

        ImageView imgArrow = (ImageView) convertView.findViewById(R.id.img_arrow);
        // The arrow points down while the group is expanded and right while it is collapsed.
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

    public class FixedDepositViewHolder {
        public TextView maturityDate;
        public TextView interestRate;
        public TextView tenure;
    }
}
