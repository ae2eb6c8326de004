/*
 * Feeds a ListView-style widget with one row per CreditCard, showing the number, the product name,
 * an active or inactive label and a logo loaded with Picasso. getView follows the convert-view
 * pattern. A new row is inflated and its child views are cached in a CreditCardViewHolder stored
 * as the view's tag, while a recycled row reads that holder back from its tag. Each call then
 * writes every text field from the card at that position and either starts an image load or clears
 * the image.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;

import com.squareup.picasso.Callback;
import app.util.PicassoProvider;
import app.model.CreditCard;

import java.util.ArrayList;

public class CreditCardAdapter extends BaseAdapter {

    ArrayList<CreditCard> items;
    private Context context;
    private LayoutInflater inflater =null;

    public CreditCardAdapter(Context context, ArrayList<CreditCard> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The count comes straight from the shared list, so the widget asks getView for positions
        // 0 to size minus one.
        return items.size();
    }
    @Override
    public Object getItem(int i) {
        // The boxed position itself is returned as the item, and getItemId likewise uses the
        // position as the id.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        CreditCardViewHolder viewHolder = new CreditCardViewHolder();
        if(view == null){
            // With a null parent the inflater does not apply layout params from the list to the
            // row's root element.
            view = inflater.inflate(R.layout.list_item_credit_card, null);
            viewHolder = new CreditCardViewHolder();
            viewHolder.nameText = (TextView) view.findViewById(R.id.txtName);
            viewHolder.numberText = (TextView) view.findViewById(R.id.txtCreditCardNumber);
            viewHolder.activeText = (TextView) view.findViewById(R.id.txtIsActive);
            viewHolder.cardImage = (ImageView) view.findViewById(R.id.imgCreditCrad);
            viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progressBarBanner);
            viewHolder.cellLayout = (LinearLayout) view.findViewById(R.id.cell_layout);
            // The tag ties the holder to this row view, so the else branch can recover it when the
            // widget passes the view back for reuse.
            view.setTag(viewHolder);
        }
        else {
            viewHolder = (CreditCardViewHolder) view.getTag();
        }

        CreditCard item = items.get(i);

        viewHolder.numberText.setText(item.getCardNumber());
        viewHolder.nameText.setText(item.getCardProduct());

        // The label starts as the active string and is swapped only for an inactive card, which is
        // also the only case that sets the text colour.
        String active = context.getResources().getString(R.string.active);
        if(! item.isActive())
        {
            active =  context.getResources().getString(R.string.inactive);
            viewHolder.activeText.setTextColor(context.getResources().getColor((R.color.home_menu_text)));
        }

        viewHolder.activeText.setText(active);

        String imagePath = item.getImageUrl();
        // An image loads only for a non-null, non-empty url. Otherwise any earlier request on the
        // recycled row is cancelled, the image is cleared and the progress bar is not touched.
        if(imagePath != null && ! imagePath.equals(""))
        {
            // A final copy is needed because the anonymous Callback captures it, and viewHolder is
            // reassigned earlier in the method, so it is not effectively final.
            final CreditCardViewHolder viewHolderCard = viewHolder;
            // fit() defers the load until the ImageView is measured and scales to its bounds;
            // centerInside keeps the whole logo visible at its aspect ratio, and noFade shows it
            // at once.
            PicassoProvider.getPicasso(context)
                    .load(imagePath)
                    .error(R.drawable.nologo)
                    .noPlaceholder()
                    .centerInside()
                    .fit()
                    .noFade()
                    .into(viewHolder.cardImage, new Callback() {
                        @Override
                        public void onSuccess() {

                            viewHolderCard.progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        }
        else
        {
            PicassoProvider.getPicasso(context).cancelRequest(viewHolder.cardImage);
            viewHolder.cardImage.setImageDrawable(null);
        }

        return view;

    }
    /**
     * Field bag attached to each row through setTag; its fields are filled once, when the row is
     * first inflated.
     */
    public class CreditCardViewHolder {

        public TextView nameText, numberText, activeText;
        public LinearLayout cellLayout;
        public ImageView cardImage;
        public ProgressBar progressBar;
    }
}
