/*
 * Shows transfer options as a grid of cards, each about a third of the parent's width. A type 1
 * card opens TransferAgentWalletActivity with the extra "Type" set to 0 and a type 2 card with
 * "Type" set to 1, each only if its preference flag allows it; otherwise an error dialog reports
 * the transaction as denied. A type -1 card hides its icon and title to leave a blank cell. Clicks
 * cast the context to TransferGridAgentActivity, so the adapter must be created with that
 * activity.
 */
package app.wallet.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.views.TransferAgentWalletActivity;
import com.selrifen.wallet_new_theme.views.TransferGridAgentActivity;

import java.util.ArrayList;
import java.util.List;

import app.util.PreferenceStore;
import app.model.TransferOption;

public class TransferGridAdapter2 extends RecyclerView.Adapter<app.wallet.ui.TransferGridAdapter2.TransferCardViewHolder> {
    private Context context;
    private LayoutInflater inflater;
    private List<TransferOption> items;

    private final PreferenceStore prefs;
    /**
     * Read once in the constructor; a preference change after the adapter is built is not seen
     * until a new adapter is created.
     */
    private final boolean  allowTransferFromWallet, allowTransferToWallet,  allowCasaToCasa;

    public TransferGridAdapter2(Context context, ArrayList<TransferOption> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;

        prefs = new PreferenceStore(context);
        allowTransferFromWallet = prefs.getBooleanOrTrue("ALLOW_TRANSFER_FROM_WALLET");
        allowTransferToWallet = prefs.getBooleanOrTrue("ALLOW_TRANSFER_TO_WALLET");
        allowCasaToCasa = prefs.getBooleanOrTrue("ALLOW_CASA_TO_CASA");

    }

    @Override
    public void onBindViewHolder(app.wallet.ui.TransferGridAdapter2.TransferCardViewHolder holder, final int position) {
        final TransferOption option = items.get(position);

        // Both views are made visible again because a holder reused from a type -1 position would
        // still have them hidden.
        holder.iconView.setVisibility(View.VISIBLE);
        holder.titleView.setVisibility(View.VISIBLE);
        final PreferenceStore prefs = new PreferenceStore(context);


        holder.titleView.setText(option.getTitle());

        // A new error dialog per bind, used by this card's click listener; being non-cancelable,
        // it closes only through its OK button.
        final WalletError error=new WalletError();
        error.setCancelable(false);
        error.setTitle(context.getResources().getString(com.karumi.dexter.R.string.app_name));
        error.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                error.dismiss();
            }
        });



        // Only types 1 and 2 set an icon and a click listener; type -1 and any other value leave
        // the holder's earlier icon and listener in place.
        switch (option.getType()) {
            case 1:
                final Intent intent = new Intent(context, TransferAgentWalletActivity.class);

                holder.iconView.setImageResource(R.drawable.agent_topup_bank);

                holder.cardView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // The card type maps to a different extra value: card type 1 sends Type 0,
                        // and card type 2 below sends Type 1.
                        intent.putExtra("Type", 0);


                        // The check runs at click time against the flag read when the adapter was
                        // built.
                        if(!allowTransferToWallet){
                            error.setMessage(context.getResources().getString(R.string.transaction_denied));
                            error.show(((TransferGridAgentActivity)context).getFragmentManager(),"verify_error");
                        }else{
                            context.startActivity(intent);
                            ((TransferGridAgentActivity)context).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        }


                    }
                });

                break;
            case 2:
                final Intent intent2 = new Intent(context, TransferAgentWalletActivity.class);

                holder.iconView.setImageResource(R.drawable.agent_return_bank);

                holder.cardView.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {

                        intent2.putExtra("Type", 1);


                        if(!allowTransferFromWallet){
                            error.setMessage(context.getResources().getString(R.string.transaction_denied));
                            error.show(((TransferGridAgentActivity)context).getFragmentManager(),"verify_error");
                        }else{
                            context.startActivity(intent2);
                            ((TransferGridAgentActivity)context).overridePendingTransition(R.anim.pull_in_right,R.anim.push_out_left);
                        }
                    }
                });
                break;
            case -1:
                holder.iconView.setVisibility(View.GONE);
                holder.titleView.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public app.wallet.ui.TransferGridAdapter2.TransferCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.view_grid_item_transfer, parent, false);
        // Example: a parent measured at 1080 px and a padding dimension of 16 px give cards 1080 /
        // 3 - 16 = 344 px wide.
        int cardWidth = parent.getMeasuredWidth() / 3 - context.getResources().getDimensionPixelSize(R.dimen.recycler_view_padding);
        app.wallet.ui.TransferGridAdapter2.TransferCardViewHolder vh = new app.wallet.ui.TransferGridAdapter2.TransferCardViewHolder(v, cardWidth);

        return vh;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class TransferCardViewHolder extends RecyclerView.ViewHolder {
        View cardView;
        TextView titleView;
        ImageView iconView;

        public TransferCardViewHolder(View itemView, int cardWidth) {
            super(itemView);
            cardView = itemView.findViewById(R.id.card);
            titleView = (TextView) itemView.findViewById(R.id.tvCard);
            iconView = (ImageView) itemView.findViewById(R.id.ivCard);
            // The width is written into the card's existing layout params before the card is laid
            // out, so the first layout pass uses it.
            cardView.getLayoutParams().width = cardWidth;
        }
    }
}
