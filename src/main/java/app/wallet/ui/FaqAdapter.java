/*
 * Feeds a list view with FAQ rows. The constructor keeps the item list and a layout inflater, and
 * getCount sizes the list from that list. getView inflates a row from list_item_faq, stores a
 * holder of its text views in the view's tag, and fills the question and answer labels. Each label
 * starts with a localized prefix from the string resources.
 */
package app.wallet.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

import app.model.FaqItem;

public class FaqAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater = null;
    ArrayList<FaqItem> items;
    /**
     * Assigned the same list object as items, not a copy, so any change made to items is also
     * visible through this field.
     */
    private final ArrayList<FaqItem> itemSnapshot;

    public class FaqViewHolder {
        public TextView questionView;
        public TextView answerView;
        public RelativeLayout cellLayout;
    }

    public FaqAdapter(Context context, ArrayList<FaqItem> items) {
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemSnapshot = this.items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the index itself rather than the FaqItem. Row content is read directly from
        // items inside getView.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        FaqViewHolder holder = new FaqViewHolder();

        // a fresh holder has no views yet, so a new row is always inflated
        if (convertView == null || holder.questionView == null) {
            vi = inflater.inflate(R.layout.list_item_faq, null);
            holder = new FaqViewHolder();
            holder.questionView = (TextView) vi.findViewById(R.id.txtQestion);
            holder.answerView = (TextView) vi.findViewById(R.id.txtAnswer);
            holder.cellLayout = (RelativeLayout) vi.findViewById(R.id.cell_layout);
            vi.setTag(holder);
        } else {
            holder = (FaqViewHolder) vi.getTag();
        }

        FaqItem item = items.get(position);
        // Each label is the localized prefix, one space, then the item's text, so a row reads like
        // "<question label> <question>".
        holder.questionView.setText(context.getResources().getString(R.string.question) + " " + item.getQuestion());
        holder.answerView.setText(context.getResources().getString(R.string.answer) + " " + item.getAnswer());

        return vi;
    }

}
