/*
 * Shows promotions in a ListView-style widget, one row per Promotion with the business name, an
 * expiry line and a banner image. Rows follow the convert-view pattern, keeping a
 * PromotionViewHolder in each view's tag. The expiry timestamp is parsed and rewritten as "Till",
 * an ordinal day from ordinalSuffixes and the full month name. A banner loads only while
 * promoFilter is null or empty; otherwise the image is cleared.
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

import com.squareup.picasso.Callback;
import app.util.PicassoProvider;
import app.util.PreferenceStore;
import app.model.Promotion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PromotionAdapter extends BaseAdapter {
    ArrayList<Promotion> items;
    private Context context;
    private LayoutInflater inflater =null;
    /**
     * When this is non-empty, imagePath stays empty and getView takes the clearing branch instead
     * of loading a banner.
     */
    private String promoFilter = "";

    /**
     * Indexed directly by the day of the month, 1 to 31; entry 0 only fills the slot so that each
     * index equals its day.
     */
    static String[] ordinalSuffixes = {
            "0th","1st", "2nd", "3rd", "4th", "5th", "6th", "7th", "8th", "9th", "10th", "11th", "12th", "13th", "14th", "15th",
            "16th", "17th", "18th", "19th", "20th", "21st", "22nd", "23rd", "24th", "25th", "26th", "27th", "28th", "29th", "30th", "31st"
    };
    public PromotionAdapter(Context context, ArrayList<Promotion> items) {

        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int i) {
        // The boxed position itself is returned as the item, and getItemId uses the position as
        // the id.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        PromotionViewHolder viewHolder = new PromotionViewHolder();
        if (view == null) {
            view = inflater.inflate(R.layout.item_promotion_cell, null);
            viewHolder = new PromotionViewHolder();
            viewHolder.nameText = (TextView) view.findViewById(R.id.txtName);
            viewHolder.dateText = (TextView) view.findViewById(R.id.txtDate);
            viewHolder.bannerImage = (ImageView) view.findViewById(R.id.imgGiftBanner);
            viewHolder.contentLayout = (RelativeLayout) view.findViewById(R.id.layout);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBarBanner);
            view.setTag(viewHolder);
        }
        else {
            // A recycled row reuses the holder that was stored in its tag when it was first
            // inflated.
            viewHolder = (PromotionViewHolder) view.getTag();
        }
        new PreferenceStore(context);
        Promotion promotion = items.get(i);
        viewHolder.nameText.setText(promotion.getBusinessEntityName());

        String month = "";
        String day = "";

        try {
            // The text must hold the date, a literal T, then hours, minutes and seconds. If
            // parsing fails, the ParseException is swallowed and day and month stay empty, so the
            // row reads "Till" followed only by spaces. With no locale given, the month name comes
            // out in the device's default language.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            Date date = dateFormat.parse(promotion.getExpireDate());

            // The same formatter is reused to print the parsed date; "MMMM" gives the full month
            // name rather than an abbreviation.
            dateFormat.applyPattern("MMMM");
            month = dateFormat.format(date);

            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // cal.DAY_OF_MONTH is the static Calendar field reached through an instance and yields
            // 1 to 31. For example, an expiry on the 3rd of March gives ordinalSuffixes[3] = "3rd"
            // and the text "Till 3rd March".
            int dayInteger = cal.get(cal.DAY_OF_MONTH);
            day = ordinalSuffixes[dayInteger];
        } catch (ParseException e) {
        }
        viewHolder.dateText.setText("Till " + day + " " + month);

        String imagePath = "";
        if(promoFilter == null || promoFilter.equals(""))
        {
            imagePath = promotion.getBanner();
        }

        if(imagePath != null && ! imagePath.equals(""))
        {
            // A final copy is needed for the anonymous Callback, because viewHolder is reassigned
            // earlier and so is not effectively final.
            final PromotionViewHolder viewHolderPromo = viewHolder;
            // fit with centerCrop scales the banner to fill the measured ImageView and trims the
            // overflowing edges.
            PicassoProvider.getPicasso(context)
                    .load(imagePath)
                    .error(R.drawable.nologo)
                    .noPlaceholder()
                    .centerCrop()
                    .fit()
                    .noFade()
                    .into(viewHolder.bannerImage, new Callback() {
                        @Override
                        public void onSuccess() {

                            viewHolderPromo.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        }
        else
        {
            // On a recycled row this stops any banner still loading from an earlier position,
            // clears the image and hides the progress bar.
            PicassoProvider.getPicasso(context).cancelRequest(viewHolder.bannerImage);
            viewHolder.bannerImage.setImageDrawable(null);
            viewHolder.progressBar.setVisibility(View.GONE);
        }
        return view;
    }

    public class PromotionViewHolder {

        public TextView nameText, dateText;
        public ImageView bannerImage;
        public RelativeLayout contentLayout;
        public ProgressBar progressBar;
    }
}
