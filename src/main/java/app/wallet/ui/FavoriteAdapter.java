/*
 * Shows the user's saved favourite transactions in a swipeable list. getView fills each row's
 * amount, date, nickname, icon and detail text. It wires a tap on the row surface to the hosting
 * activity's selection callback and attaches a delete listener. Deleting goes through a
 * confirmation dialog, whose OK handler removes the entry from the shared items list and then
 * tells the activity. The context given to the constructor must be a FavoriteActivity, because the
 * listeners cast it to reach the fragment manager and the activity callbacks.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.views.FavoriteActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.model.Transaction;
import app.util.PreferenceStore;

public class FavoriteAdapter extends BaseAdapter {

    ArrayList<Transaction> items;
    private LayoutInflater inflater = null;
    Context context;

    public FavoriteAdapter(Context context, ArrayList<Transaction> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds a new listener on every bind, capturing the row's position at that moment. That
     * position is later used to remove the entry by index, so it has to still point at the same
     * transaction when the dialog is confirmed.
     */
    private View.OnClickListener createDeleteListener(int p, FavoriteViewHolder holder) {
        return new FavoriteDeleteListener(this, holder, p);
    }

    /**
     * Picks the icon and detail text from the transaction's type code. Branches that break reach
     * the final setText; branches that return only set the icon and leave the detail view's text
     * as it was. A null type code throws NullPointerException, as a switch on a String does.
     */
    private void bindIconAndDetails(Transaction transaction, ImageView imageView, TextView detailView) {
        String code = transaction.getTypeCode();
        String details = "";
        String detail;

        switch (code) {
            case "1001":
            case "1002":
            case "1003":
            case "1006":
            case "5001":
            case "5004":
            case "5009":
                imageView.setImageResource(R.drawable.history_topup);
                // The remark is skipped when it is null and when it holds the literal text "null".
                // Only the description and a trailing space remain.
                if (transaction.getRemark() != null && !transaction.getRemark().equalsIgnoreCase("null")) {
                    details = transaction.getRemark();
                }

                // E.g. description "Reload" with a null remark gives "Reload ", and with remark
                // "cash" gives "Reload cash".
                detail = transaction.getDescription() + " " + details;
                break;

            case "3002":
            case "5006":
                imageView.setImageResource(R.drawable.history_gift);
                return;

            case "2002":
            case "2003":
            case "2006":
                imageView.setImageResource(R.drawable.history_withdraw);
                return;

            case "3001":
            case "3600":
            case "3700":
                imageView.setImageResource(R.drawable.history_purchase);
                return;

            // These codes set no icon. The utility type code is checked first, then the payment
            // channel, to pick the bill entry shown.
            case "4001":
            case "4003":
            case "4004":
                // equals is called on the transaction type code, so a null value throws here. The
                // bill info and its payment channel are only read when that code is not "4111".
                if (transaction.getTransactionTypeCode().equals("4111")) {
                    detail = transaction.getDescription() + " " + transaction.getUpCardNo();
                } else if (transaction.getBillInfo().getPaymentChannel().equals("1")) {
                    detail = transaction.getDescription() + " " + transaction.getUpPhoneNo();
                } else {
                    detail = transaction.getDescription() + " " + transaction.getUpAccNo();
                }
                break;

            case "4002":
            case "5012":
                imageView.setImageResource(R.drawable.bill_payment);
                detail = transaction.getDescription();
                break;

            case "5003":
            case "5007":
                imageView.setImageResource(R.drawable.history_transfer);
                return;

            case "5010":
            case "5011":
                imageView.setImageResource(R.drawable.history_transfer);
                detail = transaction.getDescription() + "\n" + transaction.getBankName();
                break;

            case "5002":
            case "5005":
                imageView.setImageResource(R.drawable.history_transfer_send);
                // Same remark rule as the top-up branch: a null or "null" remark leaves only the
                // description and a space.
                if (transaction.getRemark() != null && !transaction.getRemark().equalsIgnoreCase("null")) {
                    details = transaction.getRemark();
                }
                detail = transaction.getDescription() + " " + details;
                break;

            default:
                imageView.setImageResource(R.drawable.history_other);
                return;
        }

        detailView.setText(detail);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, and getViewTypeCount matches the count, so a row
        // view is only offered back as convertView for the same position.
        return position;
    }

    @Override
    public int getViewTypeCount() {

        // Kept at least 1 because ListView rejects a view type count below one. E.g. an empty list
        // still reports 1, and five items report 5.
        return Math.max(1, getCount());
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {

        View vi = convertView;
        FavoriteViewHolder holder = new FavoriteViewHolder();

        // a fresh holder has no views yet, so a new row is always inflated
        if (convertView == null || holder.detailsView == null) {
            vi = inflater.inflate(R.layout.list_item_favorite, null);
            holder = new FavoriteViewHolder();

            holder.detailsView = (TextView) vi.findViewById(R.id.txtDetails);
            holder.dateView = (TextView) vi.findViewById(R.id.txtDate);
            holder.mobileView = (TextView) vi.findViewById(R.id.txtMobileNo);
            holder.timeView = (TextView) vi.findViewById(R.id.txtTime);
            holder.amountView = (TextView) vi.findViewById(R.id.txtAmount);
            holder.swipeLayout = (SwipeLayout) vi.findViewById(R.id.swipe_layout);
            holder.deleteView = (TextView) vi.findViewById(R.id.delete);
            holder.nickNameView = (TextView) vi.findViewById(R.id.lblNickName);
            holder.iconView = (ImageView) vi.findViewById(R.id.imageView);
            vi.setTag(holder);
        } else {
            holder = (FavoriteViewHolder) vi.getTag();
        }

        Transaction transaction = items.get(position);

        // time
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd:hh:mm");
        SimpleDateFormat tf = new SimpleDateFormat("E, dd MMM yyyy HH:mm");

        // set time
        String date = transaction.getDate();

        // The stored text is parsed with yyyy-MM-dd:hh:mm (12-hour hh) and printed with 24-hour
        // HH. If it doesn't match, the ParseException is swallowed and the raw string is shown
        // unchanged.
        try {
            Date d = sdf.parse(date);
            date = tf.format(d);
        } catch (ParseException e) {
        }

        PreferenceStore preferenceStore = new PreferenceStore(context);

        // nick name
        if (transaction.getNickName() == null || transaction.getNickName().equals("null")
                || transaction.getNickName().length() == 0 || transaction.getNickName().equals("")) {
            // Hidden when the nickname is null, empty or the literal text "null". Both branches
            // set visibility explicitly.
            holder.nickNameView.setVisibility(View.GONE);
        } else {
            holder.nickNameView.setVisibility(View.VISIBLE);
            holder.nickNameView.setText(transaction.getNickName());
        }

        // The amount is shown as stored, followed by a space and the currency read from
        // preferences under "CURRENCY".
        holder.amountView.setText(transaction.getAmount()
                + " " + preferenceStore.getStringOrEmpty("CURRENCY"));
        holder.dateView.setText(date);


        bindIconAndDetails(transaction, holder.iconView, holder.detailsView);

        holder.deleteView.setOnClickListener(createDeleteListener(position, holder));

        holder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        // A final copy is needed because holder is reassigned above, and the anonymous listener
        // can only capture effectively final locals.
        final FavoriteViewHolder swipeHolder = holder;
        holder.swipeLayout.getSurfaceView().setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A tap on the surface only selects the favourite while the swipe layout is
                // closed, so tapping a row whose delete button is showing doesn't also select it.
                if (swipeHolder.swipeLayout.getOpenStatus() == SwipeLayout.Status.Close) {
                    ((FavoriteActivity) context).onFavouriteSelected(transaction);
                }
            }
        });

        return vi;
    }

    /**
     * Opens a confirmation dialog for one row's delete button. The nested OK and cancel listeners
     * use this listener's adapter, holder and position fields.
     */
    class FavoriteDeleteListener extends DebouncedClickListener {

        final FavoriteAdapter adapter;
        final FavoriteViewHolder holder;
        final int position;

        FavoriteDeleteListener(FavoriteAdapter adapter, FavoriteViewHolder holder, int position) {
            this.adapter = adapter;
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onSafeClick(View v) {


            WalletAddToFavoriteConfirmation dialog = new WalletAddToFavoriteConfirmation();
            dialog.setTitle(context.getResources().getString(R.string.app_name));
            dialog.setMessage(context.getResources().getString(R.string.confirm_msg_delete_favorite));
            dialog.setOkButtonText(context.getResources().getString(R.string.delete));
            dialog.setOkListener(new ConfirmDeleteListener(dialog));
            dialog.setCancelListener(new CancelDeleteListener(dialog));
            // Requires context to be a FavoriteActivity; any other context throws
            // ClassCastException on this cast.
            dialog.show(((FavoriteActivity) context).getFragmentManager(), "logout_fragment");
        }


        class ConfirmDeleteListener extends DebouncedClickListener {
            final WalletAddToFavoriteConfirmation confirmation;

            ConfirmDeleteListener(WalletAddToFavoriteConfirmation confirmation) {
                this.confirmation = confirmation;
            }

            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();

                holder.swipeLayout.close();
                // The transaction is read before remove so the entry handed to removeFavourite is
                // the one deleted. After remove, every later entry shifts down by one index.
                Transaction transaction = adapter.items.get(position);

                adapter.items.remove(position);

                ((FavoriteActivity) context).removeFavourite(transaction);
            }
        }

        /**
         * Dismisses the dialog and slides the row closed without touching the list.
         */
        class CancelDeleteListener extends DebouncedClickListener {

            final WalletAddToFavoriteConfirmation confirmation;

            CancelDeleteListener(WalletAddToFavoriteConfirmation confirmation) {
                this.confirmation = confirmation;
            }

            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();
                holder.swipeLayout.close();
            }
        }
    }

    /**
     * Row views are looked up once at inflation and stored with setTag, so getView can read them
     * back from a row view.
     */
    public class FavoriteViewHolder {
        public TextView detailsView;
        public TextView dateView;
        public TextView mobileView;
        public TextView timeView;
        public TextView amountView;
        public SwipeLayout swipeLayout;
        public TextView deleteView;
        public TextView nickNameView;
        public ImageView iconView;
    }
}
