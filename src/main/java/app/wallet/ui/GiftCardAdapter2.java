/*
 * Binds a list of received gift cards to rows of a list widget. getView inflates a fresh row on
 * each call and fills it with the card's formatted amount plus the cached currency, the sender,
 * the reference and the reformatted expiry date. It then loads the merchant logo and the card
 * banner asynchronously through the shared Picasso instance. When a card carries a wish message, a
 * button in the row opens a dialog fragment that shows it. The constructor keeps the caller's list
 * by reference, so callers that change that list must call notifyDataSetChanged.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.views.GiftCardReceivedActivity;
import com.selrifen.wallet_new_theme.views.GiftCardWishFragment;

import com.squareup.picasso.Callback;
import app.model.GiftCard;
import app.util.AppUtils;
import app.util.PicassoProvider;
import app.util.PreferenceStore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class GiftCardAdapter2 extends BaseAdapter {
    private Context context;
    ArrayList<GiftCard> giftCards;
    private LayoutInflater inflater = null;
    /**
     * While this is empty, getView takes the logo from the card's merchant path and may show the
     * wish button; any other value is loaded as the logo URL for every row and leaves the wish
     * button hidden.
     */
    private String filterText = "";

    public GiftCardAdapter2(Context context, ArrayList<GiftCard> giftCards) {
        this.context = context;
        this.giftCards = giftCards;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    public class GiftCardViewHolder {
        public TextView amountText;
        public TextView receivedText;
        public TextView validDateText;
        public TextView referenceText;
        public ImageView logoImage;
        public ImageView bannerImage;
        public ProgressBar merchantProgress;
        public ProgressBar bannerProgress;
        public ImageButton wishButton;
        public RelativeLayout cellLayout;
    }

    @Override
    public int getCount() {
        // The count follows the backing list's current size, so any change the caller makes to
        // that list shows up on the next layout pass.
        return giftCards.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position boxed as an Integer, not the GiftCard; callers that need the card
        // must index giftCards themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GiftCardViewHolder viewHolder = new GiftCardViewHolder();
        View vi = convertView;
        final GiftCardViewHolder holder;

        // A new row is inflated on every call and convertView is not reused, so no state carries
        // over from a previously bound card.
        vi = inflater.inflate(R.layout.item_my_gift_card_cell, null);

        holder = new GiftCardViewHolder();
        holder.logoImage = (ImageView) vi.findViewById(R.id.imgMerchantLogo);
        holder.amountText = (TextView) vi.findViewById(R.id.txtAmount);
        holder.wishButton = (ImageButton) vi.findViewById(R.id.btnWish);
        holder.receivedText = (TextView) vi.findViewById(R.id.txtRecieved);
        holder.validDateText = (TextView) vi.findViewById(R.id.txtValidDate);
        holder.referenceText = (TextView) vi.findViewById(R.id.txtReference);
        holder.bannerImage = (ImageView) vi.findViewById(R.id.imgGiftBanner);
        holder.cellLayout = (RelativeLayout) vi.findViewById(R.id.layout);
        holder.bannerProgress = (ProgressBar) vi.findViewById(R.id.progressBarBanner);
        holder.merchantProgress = (ProgressBar) vi.findViewById(R.id.progressBarMerchant);
        vi.setTag(holder);

        // Hidden by default so rows without a wish never show the button; only the wish branch
        // below makes it visible.
        holder.wishButton.setVisibility(View.GONE);


        PreferenceStore userCache = new PreferenceStore(context);
        final GiftCard giftCard = giftCards.get(position);
        // The amount goes through AppUtils.formatAmount, then the currency stored in preferences
        // under "CURRENCY" is appended after a space.
        holder.amountText.setText(AppUtils.formatAmount(giftCard.getAmount().toString()) + " " + userCache.getStringOrEmpty("CURRENCY"));

        String logoUrl = filterText;
        if (filterText == null || filterText.equals("")) {
            logoUrl = giftCard.getMerchantFilePath();
            // A wish counts as absent when it is null, empty, or the literal text "null".
            if (giftCard.getWish() == null || giftCard.getWish().length() == 0 || giftCard.getWish().equals("null")) {
                holder.wishButton.setVisibility(View.GONE);
            } else {
                holder.wishButton.setVisibility(View.VISIBLE);

                holder.referenceText.setText(giftCard.getReferenceNumber());

                // One fragment is created per bind and reused by every click on this row's button.
                final GiftCardWishFragment wishFragment = new GiftCardWishFragment();


                holder.wishButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        wishFragment.setWishMessage(giftCard.getWish());

                        wishFragment.setCloseListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                wishFragment.dismiss();
                            }
                        });
                        // The cast requires the adapter to be built with a
                        // GiftCardReceivedActivity as its context; any other context throws
                        // ClassCastException on click.
                        wishFragment.show(((GiftCardReceivedActivity) context).getFragmentManager(), "send_money_fragment");
                    }
                });


            }
        }

        holder.referenceText.setText(giftCard.getReferenceNumber());
        // Parses the timestamp in the US locale and rewrites it as weekday, day, abbreviated month
        // and year; if parsing fails, the catch leaves the raw validTo string to be shown
        // unchanged.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss", Locale.US);
        SimpleDateFormat newDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
        String date = giftCard.getValidTo();
        holder.receivedText.setText(giftCard.getSenderName());

        try {
            date = newDateFormat.format(dateFormat.parse(date));
        } catch (ParseException e) {
        }
        holder.validDateText.setText(date);

        String url = giftCard.getGiftCardFilePath();

        if (logoUrl != null && !logoUrl.equals("")) {
            // The logo is cropped to a 70 by 70 pixel box and only scaled down, so smaller images
            // are not enlarged; on failure the loading drawable is shown and the progress bar
            // stays visible because onError does nothing.
            PicassoProvider.getPicasso(context)
                    .load(logoUrl)
                    .error(R.drawable.loading)
                    .noPlaceholder()
                    .resize(70, 70)
                    .onlyScaleDown().centerCrop().noFade()
                    .into(holder.logoImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.merchantProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
        }

        if (url != null && !url.equals("")) {
            // fit() sizes the banner to the ImageView's measured bounds, so the load waits for
            // layout; on failure nologo is shown and the banner progress bar remains visible.
            PicassoProvider.getPicasso(context)
                    .load(url)
                    .error(R.drawable.nologo)
                    .noPlaceholder().centerCrop().fit()
                    .noFade()
                    .into(holder.bannerImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.bannerProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
        }

        Animation shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
        // The shake runs on every bind, including rows where the button is GONE, where it has no
        // visible effect.
        holder.wishButton.startAnimation(shakeAnimation);

        return vi;
    }



}
