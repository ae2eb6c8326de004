/*
 * Shows send-money and request-money cards in a grid, each about a third of the parent's width,
 * and decides what a tap does. When the registered flag passed in is true, every card tap shows a
 * prompt whose OK button opens a web page and whose cancel button just closes it. Otherwise a type
 * 1 card calls showSendMoneyConfirmation and a type 2 card calls showRequestMoneyConfirmation on
 * the hosting TransferGridActivity, but only when both the feature's enabled flag and its allow
 * flag are true. The context must be that activity, because every tap path casts to it.
 */
package app.wallet.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.views.TransferGridActivity;

import java.util.ArrayList;
import java.util.List;

import app.util.PreferenceStore;
import app.model.TransferOption;

public class WalletGridAdapter extends RecyclerView.Adapter<app.wallet.ui.WalletGridAdapter.WalletCardViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<TransferOption> items;
    private final PreferenceStore prefs;
    /**
     * All four flags are read once in the constructor, so preference changes after construction
     * are not seen by this adapter.
     */
    private final boolean  allowRequestMoney, allowSendMoney, sendMoneyEnabled, requestMoneyEnabled;
    /**
     * Unboxed in the click handler, so a null passed to the constructor throws when a card is
     * tapped rather than when the adapter is built.
     */
    private Boolean registered = false;

    public WalletGridAdapter(Context context, ArrayList<TransferOption> items,Boolean registered) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;

        prefs = new PreferenceStore(context);
        allowRequestMoney = prefs.getBooleanOrTrue("ALLOW_REQUEST_MONEY");
        allowSendMoney = prefs.getBooleanOrTrue("ALLOW_SEND_MONEY");
        sendMoneyEnabled = prefs.getBooleanOrFalse("SendMoney");
        requestMoneyEnabled = prefs.getBooleanOrFalse("RequestMoney");
        this.registered= registered;
    }

    @Override
    public void onBindViewHolder(app.wallet.ui.WalletGridAdapter.WalletCardViewHolder holder, final int position) {

        // A new register prompt is built on each bind and captured by this card's click listener,
        // so each card shows its own dialog instance.
        final WalletAddToFavoriteConfirmation registerDialog=new WalletAddToFavoriteConfirmation();
        registerDialog.setTitle(context.getResources().getString(com.karumi.dexter.R.string.app_name));
        registerDialog.setOkButtonText(context.getResources().getString(R.string.register_now));
        registerDialog.setCancelButtonText(context.getResources().getString(R.string.later));

        registerDialog.setMessage(context.getResources().getString(R.string.register_now_to_use_this_feature));

        registerDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                registerDialog.dismiss();

                // The page is opened through ACTION_VIEW, so whichever installed app handles web
                // addresses shows it; the prompt is dismissed first.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bank.example/products/virtual-wallet/#inquire-now"));
                context.startActivity(browserIntent);
            }
        });
        registerDialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                registerDialog.dismiss();
            }
        });
        final TransferOption option = items.get(position);
        // Visibility is restored because a holder reused from a type -1 position would still have
        // both views hidden.
        holder.iconView.setVisibility(View.VISIBLE);
        holder.titleView.setVisibility(View.VISIBLE);
        final PreferenceStore prefs = new PreferenceStore(context);

        final WalletError error=new WalletError();
        error.setCancelable(false);
        error.setTitle(context.getResources().getString(com.karumi.dexter.R.string.app_name));
        error.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                error.dismiss();
            }
        });


        holder.titleView.setText(option.getTitle());
        // This switch only sets the icon; the click listener below is attached for every type,
        // including -1.
        switch (option.getType()) {
            case 1:
                holder.iconView.setImageResource(R.drawable.send_money);

                break;
            case 2:
                holder.iconView.setImageResource(R.drawable.request_money);
                break;
            case -1:
                holder.iconView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
                break;
        }

        holder.cardView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // The registered check comes before any type check, so even a blank type -1 cell
                // shows the prompt; with the flag false, a type -1 card matches no case and does
                // nothing.
                if(registered) {
                    // Skips showing when this dialog instance is already added, so a second tap
                    // while it is open does not add the same fragment twice.
                    if(!registerDialog.isAdded()) {
                        registerDialog.show(((TransferGridActivity) context).getFragmentManager(), "logout_fragment");
                    }
                }else {
                    switch (option.getType()) {
                        case 1:

                            // The enabled flag is checked before the allow flag: SendMoney false
                            // gives the temporary message even when ALLOW_SEND_MONEY is true, and
                            // only SendMoney true with ALLOW_SEND_MONEY false gives the denied
                            // message.
                            if (sendMoneyEnabled) {
                                if (allowSendMoney) {
                                    ((TransferGridActivity) context).showSendMoneyConfirmation();
                                } else {
                                    error.setMessage(context.getResources().getString(R.string.transaction_denied));
                                    error.show(((TransferGridActivity) context).getFragmentManager(), "verify_error");
                                }
                            } else {
                                error.setMessage(context.getResources().getString(R.string.transaction_temporary));
                                error.show(((TransferGridActivity) context).getFragmentManager(), "verify_error");
                            }
                            break;
                        case 2:

                            // Requests follow the same order: RequestMoney chooses between the
                            // temporary message and the ALLOW_REQUEST_MONEY check.
                            if (requestMoneyEnabled) {
                                if (allowRequestMoney) {
                                    ((TransferGridActivity) context).showRequestMoneyConfirmation();
                                } else {
                                    error.setMessage(context.getResources().getString(R.string.transaction_denied));
                                    error.show(((TransferGridActivity) context).getFragmentManager(), "verify_error");
                                }
                            } else {
                                error.setMessage(context.getResources().getString(R.string.transaction_temporary));
                                error.show(((TransferGridActivity) context).getFragmentManager(), "verify_error");
                            }


                            break;
                    }

                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public app.wallet.ui.WalletGridAdapter.WalletCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.view_grid_item_transfer, parent, false);
        // Same sizing as the transfer grid: a third of the parent's measured width minus the
        // recycler padding dimension, applied to the card in the holder.
        int cardWidth = parent.getMeasuredWidth() / 3 - context.getResources().getDimensionPixelSize(R.dimen.recycler_view_padding);
        app.wallet.ui.WalletGridAdapter.WalletCardViewHolder vh = new app.wallet.ui.WalletGridAdapter.WalletCardViewHolder(v, cardWidth);
        return vh;
    }

    protected class WalletCardViewHolder extends RecyclerView.ViewHolder {
        View cardView;
        TextView titleView;
        ImageView iconView;

        public  WalletCardViewHolder(View itemView, int cardWidth) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card);
            titleView = (TextView) itemView.findViewById(R.id.tvCard);
            iconView = (ImageView) itemView.findViewById(R.id.ivCard);
            cardView.getLayoutParams().width = cardWidth;
        }
    }
}
