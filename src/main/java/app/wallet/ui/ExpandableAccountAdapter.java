/*
 * Feeds an ExpandableListView whose groups are header strings. Children are looked up in the
 * children map by that string, so every header needs a map entry or getChildrenCount and getChild
 * throw a NullPointerException. Group views are recycled and only retitled. Child views are
 * rebuilt on every call, each wiring a fresh carousel adapter, an amount filter and a new
 * TransferButtonListener bound to the group position. Any group position other than 0 gets
 * fundingAccounts and the "to account" label.
 */
package app.wallet.ui;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gtomato.android.ui.transformer.CarouselTransformer;
import com.gtomato.android.ui.widget.CarouselView;
import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.model.Account;
import app.util.DecimalInputFilter;
import app.util.PreferenceStore;

/**
 * Wallet transfers of TransferAgentActivity as an expandable list. Group 0 tops up the wallet from
 * one of accounts, group 1 returns wallet money to one of fundingAccounts. A group's child holds
 * the account carousel, the amount and Send, which TransferButtonListener handles with the group
 * position as its mode.
 */
public class ExpandableAccountAdapter extends BaseExpandableListAdapter {
    Context context;
    private List<String> headers;
    private HashMap<String, List<String>> children;
    ArrayList<Account> accounts;
    ArrayList<Account> fundingAccounts;
    // TransferButtonListener sets this on each click, before it reads the currency.
    PreferenceStore prefs;

    public ExpandableAccountAdapter(Context context, List<String> headers, HashMap<String, List<String>> children,
                                    ArrayList<Account> accounts, ArrayList<Account> fundingAccounts) {
        this.context = context;
        this.headers = headers;
        this.children = children;
        this.accounts = accounts;
        this.fundingAccounts = fundingAccounts;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children.get(headers.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group_transfer, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.lblGroupTitle);
        title.setText(headers.get(groupPosition));
        // A recycled group view is reused as offered, because only its title differs between
        // positions.
        return convertView;
    }

    /**
     * A new child is built on each call, so its carousel always shows the current entries of the
     * group's list.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Inflating with the parent and attachToRoot false lets the row's layout params resolve
        // against the list without adding the view to it twice.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_transfer_account, parent, false);
        TextView accountLabel = (TextView) view.findViewById(R.id.lblChildAccount);
        CarouselView carousel = (CarouselView) view.findViewById(R.id.carouselChild);
        EditText amountField = (EditText) view.findViewById(R.id.txtChildAmount);
        Button sendButton = (Button) view.findViewById(R.id.btnChildSend);

        // Group 0 reads "from account"; every other position, not just 1, reads "to account".
        accountLabel.setText(context.getResources().getString(groupPosition == 0 ? R.string.transfer_from_account : R.string.transfer_to_account));
        CarouselTransformer transformer = new CarouselTransformer();
        transformer.setScale(1f);
        carousel.setTransformer(transformer);
        carousel.setAdapter(new TopupAdapter(context, groupPosition == 0 ? accounts : fundingAccounts));
        amountField.setFilters(new InputFilter[]{new DecimalInputFilter(7, 2)});
        // Turning long click off removes the field's text selection menu, and with it the paste
        // option.
        amountField.setLongClickable(false);
        // A new listener is made with every child build, so it always holds the amount field and
        // carousel currently on screen, never those of a discarded child.
        sendButton.setOnClickListener(new TransferButtonListener(this, groupPosition, amountField, carousel));
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
