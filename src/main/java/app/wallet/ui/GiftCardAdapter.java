/*
 * Lists gift cards. Each row shows the amount with the stored currency, an optional wish, a
 * merchant logo and a banner image loaded through the shared Picasso instance. Rows are reused
 * through the holder kept in the view's tag. A non-empty image URL given to the constructor
 * replaces every card's merchant logo and keeps the wish hidden; when that URL is null or empty,
 * each card's own merchant image and wish are used. Each progress bar is hidden once its image
 * loads.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

import com.squareup.picasso.Callback;
import app.model.GiftCard;
import app.util.AppUtils;
import app.util.PicassoProvider;
import app.util.PreferenceStore;

public class GiftCardAdapter extends BaseAdapter {
    ArrayList<GiftCard> items;
    private Context context;
    private LayoutInflater inflater = null;
    /**
     * Image used as the logo for all rows. Null or "" means each card's merchant file path is used
     * instead.
     */
    private String fallbackImageUrl = "";

    public class GiftCardViewHolder {
        public ImageView logoView;
        public TextView amountView;
        public TextView wishView;
        public ImageView bannerView;
        public RelativeLayout layout;
        public ProgressBar bannerProgress;
        public ProgressBar logoProgress;
    }

    public GiftCardAdapter(Context context, ArrayList<GiftCard> items, String giftCardImageUrl) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fallbackImageUrl = giftCardImageUrl;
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
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        GiftCardViewHolder holder = new GiftCardViewHolder();

        // A reused convertView already carries its holder in the tag, so only a null convertView
        // inflates a new row.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.item_gift_card_cell, null);
            holder = new GiftCardViewHolder();
            holder.logoView = (ImageView) vi.findViewById(R.id.imgMerchantLogo);
            holder.amountView = (TextView) vi.findViewById(R.id.txtAmount);
            holder.wishView = (TextView) vi.findViewById(R.id.txtWish);
            holder.bannerView = (ImageView) vi.findViewById(R.id.imgGiftBanner);
            holder.layout = (RelativeLayout) vi.findViewById(R.id.layout);
            holder.bannerProgress = (ProgressBar) vi.findViewById(R.id.progressBarBanner);
            holder.logoProgress = (ProgressBar) vi.findViewById(R.id.progressBarMerchant);

            vi.setTag(holder);
        } else {
            holder = (GiftCardViewHolder) vi.getTag();
        }
        // Reset to hidden on every bind so a reused row never keeps a wish from an earlier card.
        // It is shown again only in the branch below.
        holder.wishView.setVisibility(View.GONE);

        final GiftCard card = items.get(position);
        PreferenceStore preferenceStore = new PreferenceStore(context);
        // toString is called on the card's amount, so a card with a null amount throws
        // NullPointerException here.
        holder.amountView.setText(AppUtils.formatAmount(card.getAmount().toString())
                + " " + preferenceStore.getStringOrEmpty("CURRENCY"));

        // without a given image the card's own logo and wish are shown
        String logoUrl = fallbackImageUrl;
        // E.g. a constructor URL of "" and a card with merchant path P and wish "Enjoy" loads P
        // and shows "Enjoy". A non-empty constructor URL loads that URL for every row and leaves
        // the wish hidden.
        if (fallbackImageUrl == null || fallbackImageUrl.equals("")) {
            logoUrl = card.getMerchantFilePath();

            if (card.getWish() == null || card.getWish().length() == 0) {
                holder.wishView.setVisibility(View.GONE);
            } else {
                holder.wishView.setVisibility(View.VISIBLE);
                holder.wishView.setText(card.getWish());
            }

        }




        final String bannerUrl = card.getGiftCardFilePath();
        final GiftCardViewHolder logoHolder = holder;
        if (logoUrl != null && !logoUrl.equals("")) {
            // Scales the logo down to at most 70x70 pixels with center crop, never enlarging it.
            // On error the loading drawable is shown and the progress bar keeps its current
            // visibility.
            PicassoProvider.getPicasso(context)
                    .load(logoUrl)
                    .error(R.drawable.loading)
                    .noPlaceholder()
                    .resize(70, 70)
                    .onlyScaleDown()
                    .centerCrop()
                    .noFade()
                    .into(holder.logoView,
                            new Callback() {
                                @Override
                                public void onSuccess() {
                                    logoHolder.logoProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });
        } else {
            // Cancels any load still pending on this reused ImageView, so an earlier row's image
            // can't arrive later, then clears the image.
            PicassoProvider.getPicasso(context).cancelRequest(holder.logoView);
            holder.logoView.setImageDrawable(null);
        }
        final GiftCardViewHolder bannerHolder = holder;
        if (bannerUrl != null && !bannerUrl.equals("")) {

            // fit() sizes the banner to the ImageView's measured bounds, waiting for layout if
            // needed. The nologo drawable is shown on error.
            PicassoProvider.getPicasso(context)
                    .load(bannerUrl)
                    .error(R.drawable.nologo)
                    .noPlaceholder()
                    .centerCrop()
                    .fit()
                    .noFade()
                    .into(holder.bannerView,
                            new Callback() {

                                @Override
                                public void onSuccess() {
                                    bannerHolder.bannerProgress.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError(Exception e) {

                                }
                            });

        } else {
            PicassoProvider.getPicasso(context).cancelRequest(holder.bannerView);
            holder.bannerView.setImageDrawable(null);
        }

        return vi;
    }
}
