/*
 * Shows a wallet's transaction history as list rows and lets the list be narrowed by a text query.
 * The adapter holds two references: allTransactions, the full list given to the constructor, and
 * transactions, the list currently displayed. Both start as the same object, and the filter's
 * publishResults swaps only the displayed one. getView reads from the displayed list and fills in
 * details, amount and fee with the cached currency, date and reference. It also picks an icon from
 * the transaction code and offers a download button that opens the transfer summary screen for
 * that reference.
 */
package app.wallet.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.views.CEFTTransactionSuccessSummaryActivity;

import app.model.Transaction;
import app.util.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryAdapter extends BaseAdapter implements Filterable {

    private Context context;
    ArrayList<Transaction> transactions;
    private LayoutInflater inflater = null;
    TransactionFilter filter;
    /**
     * Every filter pass reads from this list rather than from the displayed one, so a narrower
     * query after a wider one still searches the full set.
     */
    List<Transaction> allTransactions;

    public TransactionHistoryAdapter(Context context, ArrayList<Transaction> transactions3) {
        this.context = context;
        this.transactions = transactions3;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Assigned after transactions, so both fields point at the same list object; the filter
        // later replaces only transactions.
        allTransactions = transactions;
    }

    public class TransactionViewHolder {
        public TextView detailsText;
        public TextView dateText;
        public TextView mobileText;
        public TextView timeText;
        public TextView refText;
        public RelativeLayout cellLayout;
        public TextView amountText;
        public TextView feeText;
        public ImageView icon;
        public Button downloadButton;

    }

    @Override
    public int getCount() {
        return transactions.size();
    }

    @Override
    public Filter getFilter() {
        // Created lazily on first request and reused afterwards, so all queries go through one
        // filter instance.
        if (filter == null) {
            filter = new TransactionFilter();
        }
        return filter;
    }

    private class TransactionFilter extends Filter {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {

            // Under Android's Filter contract this method runs on a worker thread, and
            // publishResults then runs on the UI thread with the returned results.
            FilterResults results = new FilterResults();
            //If there's nothing to filter on, return the original data for your list
            if (constraint != null && constraint.length() > 0) {
                ArrayList<Transaction> filterList = new ArrayList<>();
                for (int i = 0; i < allTransactions.size(); i++) {
                    // Case-insensitive substring match on reference or details; for example, the
                    // query "ab" keeps a transaction whose reference is "XAB12". Both getters must
                    // return non-null for every transaction, or toUpperCase throws.
                    if (allTransactions.get(i).getReference().toUpperCase().contains(constraint.toString().toUpperCase())
                        || allTransactions.get(i).getDetails().toUpperCase().contains(constraint.toString().toUpperCase())) {

                        // Matches are the source Transaction objects themselves, with all their
                        // fields.
                        filterList.add(allTransactions.get(i));
                    }
                }
                results.count = filterList.size();
                results.values = filterList;
            } else {
                // An empty or null query hands back the full list object itself, restoring the
                // original rows.
                results.count = allTransactions.size();
                results.values = allTransactions;
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            if (results.values != null) {
                // The cast relies on allTransactions holding the ArrayList passed to the
                // constructor and on the match branch building an ArrayList. Null values keep the
                // current list, but the view is refreshed either way.
                transactions = (ArrayList<Transaction>) results.values;
            }
            notifyDataSetChanged();
        }

    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the Transaction.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TransactionViewHolder viewHolder = new TransactionViewHolder();
        View vi = convertView;
        final TransactionViewHolder holder;

        // viewHolder was created just above, so its detailsText is null and this branch runs on
        // every call; the else branch that reuses a tagged holder is not reached.
        if (convertView == null || viewHolder.detailsText == null) {
            vi = inflater.inflate(R.layout.list_item_history, null);
            holder = new TransactionViewHolder();
            holder.detailsText = (TextView) vi.findViewById(R.id.txtDetails);
            holder.dateText = (TextView) vi.findViewById(R.id.txtDate);
            holder.mobileText = (TextView) vi.findViewById(R.id.txtMobileNo);
            holder.timeText = (TextView) vi.findViewById(R.id.txtTime);
            holder.refText = (TextView) vi.findViewById(R.id.txtRef);
            holder.cellLayout = (RelativeLayout) vi.findViewById(R.id.cell_layout);
            holder.amountText = (TextView) vi.findViewById(R.id.txtAmount);
            holder.feeText = (TextView) vi.findViewById(R.id.txtFee);
            holder.downloadButton = (Button) vi.findViewById(R.id.btnDownload);
            holder.icon = (ImageView) vi.findViewById(R.id.imageView);

            vi.setTag(holder);
        } else {
            holder = (TransactionViewHolder) vi.getTag();
        }

        final Transaction transaction = transactions.get(position);
        // A mobile number that is null, or the text "null" in any letter case, becomes blank, so
        // the details line shows only the details and a trailing space.
        String mobileNo = (transaction.getMobileNo() == null || transaction.getMobileNo().equalsIgnoreCase("null")) ? "" : transaction.getMobileNo();

        holder.detailsText.setText(transaction.getDetails() + " " + mobileNo);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-mm-dd:hh:mm");
        SimpleDateFormat newDateFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm");
        String date = transaction.getDate();

        PreferenceStore userPref = new PreferenceStore(context);
        // Amount and fee are shown exactly as the model returns them, each followed by the
        // currency read from preferences under "CURRENCY".
        holder.amountText.setText(transaction.getAmount() + " " + userPref.getStringOrEmpty("CURRENCY"));
        holder.feeText.setText(transaction.getFee() + " " + userPref.getStringOrEmpty("CURRENCY"));

        // The date string is displayed exactly as the model returns it.
        holder.dateText.setText(date);
        holder.refText.setText(transaction.getReference());

        // The code must be non-null here, because both the icon switch and the equals checks below
        // dereference it.
        setIconForCode(transaction.getCode(), holder.icon);

        // The download button is only offered for these action codes or a transaction with status 4000
        if (!transaction.getCode().equals("5012") &&
                !transaction.getCode().equals("5010") &&
                !transaction.getCode().equals("5011") &&
                !transaction.getCode().equals("4001") &&
                !transaction.getCode().equals("5009") &&
                !transaction.getCode().equals("4002") &&
                !transaction.getCode().equals("4003") &&
                !transaction.getCode().equals("4004") &&
                !transaction.getCode().equals("4090") &&
                !(transaction.getStatus() != null && transaction.getStatus().equals("4000"))) {
            // Reached only when the code is outside the listed set and the status is not "4000";
            // for example, code "3001" with a null status hides the button, while the same code
            // with status "4000" shows it.
            holder.downloadButton.setVisibility(View.GONE);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
        }

        // The listener is attached on every row, hidden or not, and captures this position's
        // transaction, so a click always opens the summary for the row it sits in.
        holder.downloadButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                String actionCode = transaction.getCode();

                Intent intent = null;

                intent = new Intent(context, CEFTTransactionSuccessSummaryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("REFERENCE", transaction.getReference());
                intent.putExtras(bundle);
                // FLAG_ACTIVITY_NEW_TASK lets the activity start even when the adapter's context
                // is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);


            }
        });

        return vi;
    }

    /**
     * Maps a code to a history drawable by grouping codes in a String switch. Codes that are not
     * listed, along with "8000" and "8001", fall through to history_other. A null code makes the
     * switch throw NullPointerException.
     */
    private void setIconForCode(String actionCode, ImageView icon) {
        int resource;

        switch (actionCode) {
            case "1001":
            case "1002":
            case "1003":
            case "1006":
            case "5001":
            case "5004":
            case "5009":
                resource = R.drawable.history_topup;
                break;
            case "2002":
            case "2003":
            case "2006":
                resource = R.drawable.history_withdraw;
                break;

            case "3001":
            case "3600":
            case "3700":
                resource = R.drawable.history_purchase;
                break;
            case "3002":
            case "5006":
                resource = R.drawable.history_gift;
                break;
            case "5002":
                resource = R.drawable.history_transfer_send;
                break;
            case "5003":
            case "5010":
            case "5011":
                resource = R.drawable.history_transfer;
                break;
            case "4001":
            case "4002":
            case "5012":
                resource = R.drawable.bill_payment;
                break;
            case "8000":
            case "8001":
            default:
                resource = R.drawable.history_other;
        }

        icon.setImageResource(resource);
    }

}
