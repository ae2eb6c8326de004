/*
 * Binds transfer options to cards in a three-column RecyclerView grid on the main transfer screen.
 * The constructor captures two "allow" flags, two "enabled" flags and whether the user is logged
 * out. For a logged-out user, each active card opens a register-now dialog. Otherwise, types 2 and
 * 3 check their enabled flag, which gives a temporary-unavailable message, then their allow flag,
 * which gives a denied message, before launching the transfer activity. Type 1 opens a popup,
 * built by setupTabs, that offers accounts or credit cards, and the choice is gated by flags read
 * at click time. Every click path casts the context to TransferGridActivity.
 */
package app.wallet.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import app.model.TransferOption;
import app.popup.ActionItem;
import app.popup.ActionPopup;
import app.util.PreferenceStore;

import com.karumi.dexter.R;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.views.BillPatmentUtilitySourceActivity;
import com.selrifen.wallet_new_theme.views.TransferCEFTActivity;
import com.selrifen.wallet_new_theme.views.TransferGridActivity;
import com.selrifen.wallet_new_theme.views.TransferWithInDFCCActivity;
import com.selrifen.wallet_new_theme.views.TransferWithYourSelfActivity;

import java.util.ArrayList;
import java.util.List;

public class TransferGridAdapter extends RecyclerView.Adapter<TransferGridAdapter.TransferViewHolder> {
    private List<TransferOption> items;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Shared by all cards: each view holder's constructor rebuilds it, and the field keeps the
     * most recently built popup, which type-1 clicks show.
     */
    private ActionPopup tabSelector;

    private boolean casaToCasaEnabled;
    private boolean fundTransferWithinDfccEnabled;
    private final PreferenceStore settings;
    /**
     * Captured once; all three card types branch on it before any flag check.
     */
    private Boolean loggedOut = false;
    private final boolean allowCasaToCasa;
    private final boolean allowFundTransferWithinDfcc;

    public TransferGridAdapter(Context context, ArrayList<TransferOption> items, boolean loggedOut) {
        this.context = context;
        this.inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        settings = new PreferenceStore(context);
        // The "allow" pair gives the denied message and the "enabled" pair gives the temporary
        // message; all four are read only here, so they reflect settings at construction.
        this.allowCasaToCasa = settings.getBooleanOrTrue("ALLOW_CASA_TO_CASA");
        this.allowFundTransferWithinDfcc = settings.getBooleanOrTrue("ALLOW_FUND_TRANSFER_WITHIN_DFCC");
        this.casaToCasaEnabled = settings.getBooleanOrFalse("CasaToCasa");
        this.fundTransferWithinDfccEnabled = settings.getBooleanOrFalse("FundTransferWithinDFCC");
        this.loggedOut = loggedOut;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(TransferGridAdapter.TransferViewHolder holder, int position) {
        // A fresh register dialog is built per bind and shared by that card's click listener;
        // isAdded checks below stop it from being shown twice.
        final WalletAddToFavoriteConfirmation registerDialog = new WalletAddToFavoriteConfirmation();
        registerDialog.setTitle(context.getResources().getString(R.string.app_name));
        registerDialog.setOkButtonText(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.register_now));
        registerDialog.setCancelButtonText(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.later));

        registerDialog.setMessage(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.register_now_to_use_this_feature));
        // OK dismisses the dialog, then opens the registration web page through an ACTION_VIEW
        // intent.
        registerDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                registerDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.examplebank.example/products/mobile-pay/#inquire-now"));
                context.startActivity(intent);
            }
        });
        registerDialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                registerDialog.dismiss();
            }
        });

        // The item is fetched only after the register dialog is set up; the dialog itself does not
        // depend on it.
        TransferOption item = this.items.get(position);

        // Visibility is reset because a recycled holder may have been hidden by an earlier type -1
        // bind.
        holder.cardIcon.setVisibility(View.VISIBLE);
        holder.cardLabel.setVisibility(View.VISIBLE);
        PreferenceStore settings = new PreferenceStore(context);
        holder.cardLabel.setText(item.getTitle());

        // One error dialog per bind, reused by whichever message branch the click takes.
        final WalletError errorDialog = new WalletError();
        errorDialog.setCancelable(false);
        errorDialog.setTitle(context.getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });
        // Types 1 to 3 get an icon and a click listener; type -1 is hidden; any other type keeps
        // only its label.
        switch (item.getType()) {
            // A placeholder entry keeps its grid slot but shows nothing.
            case -1:
                holder.cardIcon.setVisibility(View.GONE);
                holder.cardLabel.setVisibility(View.GONE);
                break;
            case 1:
                holder.cardIcon.setImageResource(com.selrifen.wallet_new_theme.R.drawable.other_bank);
                Intent intent =  new Intent(context, TransferCEFTActivity.class);
                holder.card.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        if(!loggedOut){
                            // For logged-in users, type 1 only shows the popup, anchored to the
                            // icon; the popup's item listener in setupTabs decides what opens
                            // next.
                            tabSelector.show(holder.cardIcon);
                        }else {
                            // Repeated taps while the dialog is on screen do nothing, because
                            // showing a fragment that is already added would fail.
                            if (!registerDialog.isAdded()) {
                                registerDialog.show(((TransferGridActivity)context).getFragmentManager(), "logout_fragment");
                            }
                        }

                        }
                    });
                break;
            case 2:
                final Intent casaToCasaIntent =  new Intent(context, TransferWithInDFCCActivity.class);
                holder.cardIcon.setImageResource(com.selrifen.wallet_new_theme.R.drawable.withn_dfcc);
                holder.card.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        if (!loggedOut) {
                            // Enabled is checked before allowed. For example, enabled true and
                            // allowed false gives the denied message, while enabled false gives
                            // the temporary message whatever the allowed flag says.
                            if (!fundTransferWithinDfccEnabled) {
                                errorDialog.setMessage(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.transaction_temporary));
                                errorDialog.show(((TransferGridActivity) context).getFragmentManager(), "verify_error");
                            } else {
                                if (allowFundTransferWithinDfcc) {
                                    context.startActivity(casaToCasaIntent);
                                    ((TransferGridActivity) context).overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                                } else {
                                    errorDialog.setMessage(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.transaction_denied));
                                    errorDialog.show(((TransferGridActivity) context).getFragmentManager(), "verify_error");
                                }
                            }
                        } else {
                            if (!registerDialog.isAdded()) {
                                registerDialog.show(((TransferGridActivity) context).getFragmentManager(), "logout_fragment");
                            }
                        }
                    }
                });
                break;
            case 3:
                final Intent withYourSelfIntent = new Intent(context, TransferWithYourSelfActivity.class);
                holder.cardIcon.setImageResource(com.selrifen.wallet_new_theme.R.drawable.with_yourself);
                holder.card.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        if (!loggedOut) {
                            // The same two-step check as type 2, using the casa-to-casa pair of
                            // flags.
                            if (!casaToCasaEnabled) {
                                errorDialog.setMessage(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.transaction_temporary));
                                errorDialog.show(((TransferGridActivity) context).getFragmentManager(), "verify_error");
                            } else {
                                if (allowCasaToCasa) {
                                    // The slide transition is overridden right after the launch so
                                    // that it applies to this screen change.
                                    context.startActivity(withYourSelfIntent);
                                    ((TransferGridActivity) context).overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                                } else {
                                    errorDialog.setMessage(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.transaction_denied));
                                    errorDialog.show(((TransferGridActivity) context).getFragmentManager(), "verify_error");
                                }
                            }
                        } else {
                            if (!registerDialog.isAdded()) {
                                registerDialog.show(((TransferGridActivity) context).getFragmentManager(), "logout_fragment");
                            }
                        }
                    }
                });
                break;
        }

    }

    @Override
    public TransferViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(com.selrifen.wallet_new_theme.R.layout.view_grid_item_transfer, parent, false);

        // Three columns: a parent 1080 px wide with a padding of 24 px gives 336 px per card.
        int width = (parent.getMeasuredWidth() / 3) - context.getResources().getDimensionPixelSize(com.selrifen.wallet_new_theme.R.dimen.recycler_view_padding);

        return new TransferViewHolder(view, width);
    }

    protected class TransferViewHolder extends RecyclerView.ViewHolder {
        View card;
        TextView cardLabel;
        ImageView cardIcon;

        public TransferViewHolder(View itemView, int width) {
            super(itemView);
            this.card = itemView.findViewById(com.selrifen.wallet_new_theme.R.id.card);
            this.cardLabel = (TextView) itemView.findViewById(com.selrifen.wallet_new_theme.R.id.tvCard);
            this.cardIcon = (ImageView) itemView.findViewById(com.selrifen.wallet_new_theme.R.id.ivCard);
            View card = this.card;
            // Layout params exist because the view was inflated against its parent, so the width
            // can be set directly.
            card.getLayoutParams().width = width;
            // Building a holder also rebuilds the shared type-1 popup through setupTabs.
            setupTabs();
        }
    }

    // Popup shown for transfers to other banks: to accounts or to credit cards
    public void setupTabs() {
        // The tab titles here must match the resource strings compared in onItemClick, since
        // selection is dispatched by title text.
        ActionItem accountsTab = new ActionItem(1, context.getResources().getString(com.selrifen.wallet_new_theme.R.string.tooltip_accounts));
        ActionItem creditCardsTab = new ActionItem(2, context.getResources().getString(com.selrifen.wallet_new_theme.R.string.tooltip_credit_card));

        tabSelector = new ActionPopup(context, 1);
        tabSelector.setColor(ContextCompat.getColor(context, com.selrifen.wallet_new_theme.R.color.gray));
        tabSelector.setTextColorRes(com.selrifen.wallet_new_theme.R.color.tabBtnColor);
        tabSelector.setDividerColor(ContextCompat.getColor(context, com.selrifen.wallet_new_theme.R.color.colorWhite));
        tabSelector.setDividerEnabled(true);
        tabSelector.addActionItems(accountsTab, creditCardsTab);

        // Runs when the user picks a popup entry.
        tabSelector.setOnItemClickListener(new ActionPopup.OnItemClickListener() {
            @Override
            public void onItemClick(ActionItem selectedItem) {

                // A new error dialog is built for each selection, so no state carries over between
                // picks.
                final WalletError errorDialog = new WalletError();
                errorDialog.setCancelable(false);
                errorDialog.setTitle(context.getResources().getString(R.string.app_name));
                errorDialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        errorDialog.dismiss();
                    }
                });

                // The accounts branch reads the OBCT flag at click time, unlike the constructor
                // flags, so it sees the current stored value.
                if (selectedItem.getTitle().equals(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.tooltip_accounts))) {
                    boolean cebft = settings.getBooleanOrFalse("OBCT");
                    if (cebft) {
                        Intent intent =  new Intent(context, TransferCEFTActivity.class);
                        context.startActivity(intent);
                        ((TransferGridActivity) context).overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                    } else {
                        errorDialog.setMessage(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.coming_soon));
                        errorDialog.show(((TransferGridActivity) context).getFragmentManager(), "verify_error");
                    }
                } else if (selectedItem.getTitle().equals(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.tooltip_credit_card))) {
                    // The credit-card branch is gated the same way, by CBP read at click time.
                    boolean cardPayments = settings.getBooleanOrFalse("CBP");
                    if (cardPayments) {
                        Intent intent = new Intent(context, BillPatmentUtilitySourceActivity.class);
                        Bundle bundle = new Bundle();
                        // The bill payment source screen gets FROM_TRANSFER set to true in its
                        // extras bundle.
                        bundle.putBoolean("FROM_TRANSFER", true);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        ((TransferGridActivity) context).overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                    } else {
                        // A disabled feature shows the coming-soon message rather than a denied
                        // one.
                        errorDialog.setMessage(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.coming_soon));
                        errorDialog.show(((TransferGridActivity) context).getFragmentManager(), "verify_error");
                    }
                }
            }
        });

        // The dismiss listener does nothing; closing the popup leaves the grid unchanged.
        tabSelector.setOnDismissListener(new ActionPopup.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
    }

}
