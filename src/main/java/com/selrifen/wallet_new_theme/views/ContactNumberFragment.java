/*
 * Shows a dialog listing plain strings supplied by the caller, with a close button and a row-click
 * callback. The caller builds it, sets the names and both listeners, then shows it; onCreateView
 * builds the list adapter from the names and onViewCreated attaches the listeners. The names
 * survive recreation through the saved state bundle, but the listeners, context and mode do not.
 */
package com.selrifen.wallet_new_theme.views;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

import app.wallet.ui.DebouncedClickListener;
import app.model.Account;

public class ContactNumberFragment extends DialogFragment {
    private Context context;
    private ImageButton closeButton;
    private ListView accountsList;
    private DebouncedClickListener closeListener;
    private ArrayList<String> accountNames;
    private AdapterView.OnItemClickListener itemClickListener;
    private ArrayList<Account> accounts;
    private int mode;

    /**
     * Empty constructor used when the framework recreates the fragment; context and mode are then
     * left unset.
     */
    public ContactNumberFragment() {
       }

    @SuppressLint("ValidFragment")
    public ContactNumberFragment(Context context, int mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * accountNames must already be set or restored here, since the adapter reads its size as soon
     * as the list draws.
     */
    public void initViews(View view) {

        accountsList = (ListView) view.findViewById(R.id.listAccounts);
        closeButton = (ImageButton) view.findViewById(R.id.btnClose);
        ContactNumberFragment.AccountAdapter dataAdapter = new ContactNumberFragment.AccountAdapter(accountNames);
        accountsList.setAdapter(dataAdapter);
    }

    public void setCloseListener(DebouncedClickListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setAccountNames(ArrayList<String> accountNames) {
        this.accountNames = accountNames;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        // Restores names only when none were set in code, so names given before showing take
        // precedence over the saved copy.
        if (accountNames == null && savedInstanceState != null) {
            accountNames = savedInstanceState.getStringArrayList("accountNames");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("accountNames", accountNames);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_utility_account, container);
        initViews(view);
        // Touches outside the dialog don't dismiss it, so closing goes through the close button's
        // listener; the transparent window background lets only the layout's own background show.
        getDialog().setCanceledOnTouchOutside(false);
        accounts = new ArrayList<>();
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners must be set before the view is created; a null one leaves the button or rows
        // without a handler.
        closeButton.setOnClickListener(closeListener);
        accountsList.setOnItemClickListener(itemClickListener);
    }

    /**
     * Adapts the caller's name list directly, with no copy; every row reports id 0, so a click
     * handler must use the position to pick the item.
     */
    public class AccountAdapter extends BaseAdapter {
        private final ArrayList<String> items;

        public AccountAdapter(ArrayList<String> list) {
            this.items = list;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View v = view;
            // A recycled row view is reused; a new row is inflated only when the list passes none.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                v = inflater.inflate(R.layout.simple_list_item, viewGroup, false);
            }
            String s = getItem(i);

            ((TextView) v.findViewById(R.id.txtName)).setText(s);
            return v;
        }
    }

}
