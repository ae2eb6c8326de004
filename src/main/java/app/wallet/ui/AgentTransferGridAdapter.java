/*
 * Binds agent transfer options to cards in a three-column RecyclerView grid. The constructor reads
 * three permission flags from PreferenceStore once. onBindViewHolder sets each card's label, hides
 * cards of type -1, and wires type 1 to either open TransferWithYourSelfActivity or show a denied
 * dialog, depending on allowCasaToCasa. onCreateViewHolder sizes each card to a third of the
 * parent's width minus padding. The click path casts the context to TransferGridAgentActivity, so
 * the adapter must be created with that activity.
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

import app.model.TransferOption;
import app.util.PreferenceStore;

import com.karumi.dexter.R;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.views.TransferGridAgentActivity;
import com.selrifen.wallet_new_theme.views.TransferWithYourSelfActivity;

import java.util.ArrayList;
import java.util.List;

public class AgentTransferGridAdapter extends RecyclerView.Adapter<AgentTransferGridAdapter.AgentViewHolder> {
    private List<TransferOption> items;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Kept as a field only to read the flags below.
     */
    private final PreferenceStore settings;
    private final boolean allowTransferFromWallet;
    private final boolean allowTransferToWallet;
    private final boolean allowCasaToCasa;

    public AgentTransferGridAdapter(Context context, ArrayList<TransferOption> items) {
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        settings = new PreferenceStore(context);
        // The flags are final and read only here, so a change to the stored setting reaches this
        // adapter only when a new one is constructed.
        this.allowTransferFromWallet = settings.getBooleanOrTrue("ALLOW_TRANSFER_FROM_WALLET");
        this.allowTransferToWallet = settings.getBooleanOrTrue("ALLOW_TRANSFER_TO_WALLET");
        this.allowCasaToCasa = settings.getBooleanOrTrue("ALLOW_CASA_TO_CASA");

    }

    @Override
    public void onBindViewHolder(AgentTransferGridAdapter.AgentViewHolder holder, int position) {
        // Position indexes the list directly, and getItemCount reports the same list's size, so
        // positions always stay in range.
        TransferOption item = this.items.get(position);

        // Recycled holders may have been hidden by an earlier type -1 bind, so both views are made
        // visible again before the type is checked.
        holder.cardIcon.setVisibility(View.VISIBLE);
        holder.cardLabel.setVisibility(View.VISIBLE);
        PreferenceStore settings = new PreferenceStore(context);
        holder.cardLabel.setText(item.getTitle());

        // A new error dialog is built on each bind and captured by that card's click listener, so
        // each card shows its own instance.
        final WalletError errorDialog = new WalletError();
        errorDialog.setCancelable(false);
        errorDialog.setTitle(context.getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });
        // Types other than -1 and 1 get only the label; no icon or click listener is set for them
        // here.
        switch (item.getType()) {
            // Type -1 entries are blank placeholders: the card keeps its grid slot but shows
            // neither icon nor text.
            case -1:
                holder.cardIcon.setVisibility(View.GONE);
                holder.cardLabel.setVisibility(View.GONE);
                break;
            case 1:
                final Intent intent =  new Intent(context, TransferWithYourSelfActivity.class);
                holder.cardIcon.setImageResource(com.selrifen.wallet_new_theme.R.drawable.with_yourself);
                holder.card.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        // The flag was captured at construction, so this check uses the setting as
                        // it was when the adapter was built.
                        if (!allowCasaToCasa) {
                            errorDialog.setMessage(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.transaction_denied));
                            // The cast requires the context to be TransferGridAgentActivity; the
                            // dialog goes on that activity's fragment manager under the tag
                            // "verify_error".
                            errorDialog.show(((TransferGridAgentActivity) context).getFragmentManager(), "verify_error");
                        } else {
                            // The transition override must follow startActivity so that the new
                            // screen slides in from the right.
                            context.startActivity(intent);
                            ((TransferGridAgentActivity) context).overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                        }
                    }
                });
                break;
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public AgentTransferGridAdapter.AgentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(com.selrifen.wallet_new_theme.R.layout.view_grid_item_transfer, parent, false);

        // Three cards share a row. For example, a parent measured at 1080 px with a padding of 24
        // px gives 1080 / 3 - 24 = 336 px per card. If the parent has not been measured yet, its
        // width reads 0 and the result is negative.
        int width = (parent.getMeasuredWidth() / 3) - context.getResources().getDimensionPixelSize(com.selrifen.wallet_new_theme.R.dimen.recycler_view_padding);

        return new AgentViewHolder(view, width);
    }

    protected class AgentViewHolder extends RecyclerView.ViewHolder {
        View card;
        TextView cardLabel;
        ImageView cardIcon;

        public AgentViewHolder(View itemView, int width) {
            super(itemView);
            this.card = itemView.findViewById(com.selrifen.wallet_new_theme.R.id.card);
            this.cardLabel = (TextView) itemView.findViewById(com.selrifen.wallet_new_theme.R.id.tvCard);
            this.cardIcon = (ImageView) itemView.findViewById(com.selrifen.wallet_new_theme.R.id.ivCard);
            View card = this.card;
            // Inflating with the parent but without attaching still produces layout params, so
            // they are non-null here and the width can be set in place.
            card.getLayoutParams().width = width;
        }
    }
}
