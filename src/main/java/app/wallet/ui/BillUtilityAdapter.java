/*
 * Lists billers as cards in a three-column grid and, on tap, routes by the biller's transaction
 * types. A single type opens a payment activity directly, and more than one opens a
 * BillPaymentAccountFragment to choose from. An empty map does nothing. Each bind builds its own
 * PreferenceStore and error dialog, which only that card's click handler uses. The context must be
 * a BillPatmentUtilitySourceActivity, because the click path casts it to start activities and
 * reach its fragment managers.
 */
package app.wallet.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.views.BillPatmentUtilitySourceActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentAccountFragment;
import com.selrifen.wallet_new_theme.views.BillPaymentActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentCreditCardActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.util.PicassoProvider;
import app.util.PreferenceStore;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import app.model.BillInfo;

public class BillUtilityAdapter extends RecyclerView.Adapter<BillUtilityAdapter.UtilityViewHolder> {

    /**
     * Held by reference, not copied, so the click handler's later lookup reads whatever the list
     * holds at tap time.
     */
    private List<BillInfo> utilities;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Passed on unchanged as the "ISPILOTMODE" extra and to every BillPaymentAccountFragment this
     * adapter creates.
     */
    private boolean pilotMode = false;
    /**
     * Both fields are overwritten on each multi-type tap; the close listener dismisses whatever
     * accountFragment holds, which is the fragment shown last.
     */
    private FragmentManager fragmentManager;
    private BillPaymentAccountFragment accountFragment;

    public BillUtilityAdapter(Context context, ArrayList<BillInfo> cardList, boolean pilotMode) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.utilities = cardList;
        this.pilotMode = pilotMode;
    }

    @Override
    public int getItemCount() {
        return utilities.size();
    }

    @Override
    public void onBindViewHolder(final UtilityViewHolder holder, final int position) {
        final BillInfo card = utilities.get(position);
        final PreferenceStore pref = new PreferenceStore(context);
        // A non-cancelable dialog whose OK button only dismisses it; it is shown only when type
        // "5012" is tapped while the "CBP" preference is off.
        final WalletError walletError = new WalletError();
        walletError.setCancelable(false);
        walletError.setTitle(context.getResources().getString(R.string.app_name));
        walletError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                walletError.dismiss();
            }
        });

        // The title is set before the -1 check, so hidden placeholder entries also receive their
        // name.
        holder.title.setText(card.getName());
        // Id -1 marks a placeholder that stays in the list but is not drawn.
        if (card.getId() == -1) {
            holder.card.setVisibility(View.GONE);
        } else {
            holder.title.setVisibility(View.VISIBLE);
            holder.card.setVisibility(View.VISIBLE);
            String imagePath = card.getLogo();

            if (imagePath != null && !imagePath.equals("")) {
                // The logo load skips Picasso's memory cache and shrinks only images larger than
                // 80 by 80 px; the loading drawable shows until the result arrives.
                PicassoProvider.getPicasso(context).load(imagePath).placeholder(com.selrifen.wallet_new_theme.R.drawable.loading).centerInside()
                        .resize(80, 80)
                        .onlyScaleDown().memoryPolicy(MemoryPolicy.NO_CACHE).into(holder.image, new Callback() {

                    // The spinner is hidden whether the load succeeds or fails.
                    @Override
                    public void onSuccess() {
                        holder.progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        holder.progress.setVisibility(View.GONE);
                    }
                });
            } else {
                // Cancelling first stops an earlier load on this recycled ImageView from drawing a
                // previous biller's logo after the image is cleared.
                PicassoProvider.getPicasso(context).cancelRequest(holder.image);
                holder.image.setImageDrawable(null);
                holder.progress.setVisibility(View.GONE);
            }
            holder.card.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    // The item is fetched again using the position captured when this bind ran.
                    BillInfo card = utilities.get(position);
                    if (card.getTransactionTypes().size() == 1) {
                        // With exactly one entry, the first next() yields that entry: its key is
                        // the type code that picks the screen and is sent as "TypeCode".
                        Iterator<Map.Entry<String, String>> utilities = card.getTransactionTypes().entrySet().iterator();
                        Map.Entry<String, String> utility = utilities.next();
                        String typeCode = utility.getKey();
                        String name = utility.getValue();
                        Intent utilityActivity;
                        // Type code "5012" leads to the credit card payment screen only while the
                        // stored "CBP" flag is true; otherwise the coming-soon message is shown
                        // and the tap ends without navigating.
                        if (typeCode.equals("5012")) {
                            if (!pref.getBooleanOrFalse("CBP")) {
                                walletError.setMessage(context.getResources().getString(com.selrifen.wallet_new_theme.R.string.coming_soon));
                                // This dialog is shown through the activity's platform fragment
                                // manager, while the account fragment below uses the support
                                // manager.
                                walletError.show(((BillPatmentUtilitySourceActivity) context).getFragmentManager(), "verify_error");
                                return;
                            }
                            utilityActivity = new Intent(context, BillPaymentCreditCardActivity.class);
                        } else {
                            utilityActivity = new Intent(context, BillPaymentActivity.class);
                        }
                        utilityActivity.putExtra("TypeCode", typeCode);
                        // The whole BillInfo is attached as an extra, which putExtra accepts only
                        // for Serializable or Parcelable types.
                        utilityActivity.putExtra("Utility", card);
                        utilityActivity.putExtra("ISPILOTMODE", pilotMode);
                        // Always false for launches from this grid.
                        utilityActivity.putExtra("ISFROMFEVORITE", false);
                        ((BillPatmentUtilitySourceActivity) context).startActivity(utilityActivity);
                        ((BillPatmentUtilitySourceActivity) context).overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                    } else if (card.getTransactionTypes().size() > 1) {
                        // A new fragment gets the full type map and the biller and is shown under
                        // the tag "send_money_fragment". An empty map matches neither branch, so
                        // the tap has no effect.
                        fragmentManager = ((BillPatmentUtilitySourceActivity) context).getSupportFragmentManager();
                        accountFragment = new BillPaymentAccountFragment(pilotMode);
                        accountFragment.setData(card.getTransactionTypes(), card);
                        accountFragment.setCloseListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                accountFragment.dismiss();
                            }
                        });
                        accountFragment.show(fragmentManager, "send_money_fragment");
                    }
                }
            });
        }
    }

    @Override
    public UtilityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(com.selrifen.wallet_new_theme.R.layout.item_grid_custom_image, parent, false);
        // Example: a 1080 px parent and a 30 px padding give 360 - 30 = 330 px per card.
        final int width = parent.getMeasuredWidth() / 3;
        int paddingpx = context.getResources().getDimensionPixelSize(com.selrifen.wallet_new_theme.R.dimen.recycler_view_padding);
        return new UtilityViewHolder(view, width - paddingpx);
    }

    protected class UtilityViewHolder extends RecyclerView.ViewHolder {
        View card;
        TextView title;
        ImageView image;
        ProgressBar progress;

        public UtilityViewHolder(View view, int width) {
            super(view);
            card = view.findViewById(com.selrifen.wallet_new_theme.R.id.card);
            title = (TextView) view.findViewById(com.selrifen.wallet_new_theme.R.id.tvCard);
            image = (ImageView) view.findViewById(com.selrifen.wallet_new_theme.R.id.ivCard);
            progress = (ProgressBar) view.findViewById(com.selrifen.wallet_new_theme.R.id.progressBar2);
            // Set once per holder; the params come from inflating against the parent with
            // attachToRoot false.
            card.getLayoutParams().width = width;
        }
    }
}
