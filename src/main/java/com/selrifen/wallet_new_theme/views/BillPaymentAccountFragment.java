/*
 * Shows a dialog listing the bill providers of one utility and, when a row is tapped, opens
 * BillPaymentActivity with that provider's key, the utility and the pilot flag. The caller must
 * call setData before the view is built, because bindViews builds the adapter from the provider
 * map, and setCloseListener before onViewCreated, which attaches it to the close button. When the
 * system recreates the fragment without setData, onCreate rebuilds providers, utility and pilot
 * flag from the saved state that onSaveInstanceState wrote as parallel key and value lists.
 */
package com.selrifen.wallet_new_theme.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.wallet.ui.DebouncedClickListener;

import app.model.Account;
import app.model.BillInfo;

public class BillPaymentAccountFragment
        extends DialogFragment {
    private ListView accountList;
    private ArrayList<Account> accounts;
    private ImageButton closeButton;
    private DebouncedClickListener closeListener;
    private boolean isPilotMode = false;
    /**
     * Each key is sent as "TypeCode" when its row is tapped, and each value is the label shown in
     * the row; the map's iteration order gives the row order.
     */
    private Map<String, String> providers;
    private BillInfo utility;

    public BillPaymentAccountFragment() {}

    /**
     * A fragment the system recreates goes through the no-argument constructor, so isPilotMode is
     * then read back from the saved state.
     */
    @SuppressLint({"ValidFragment"})
    public BillPaymentAccountFragment(boolean isPilotMode) {
        this.isPilotMode = isPilotMode;
    }

    public void bindViews(View view) {
        this.accountList = ((ListView) view.findViewById(R.id.listAccounts));
        this.closeButton = ((ImageButton) view.findViewById(R.id.btnClose));
        // The adapter copies the map's entries once, here, so a later setData call does not change
        // rows that are already shown.
        final AccountAdapter accountAdapter = new AccountAdapter(this.providers);
        this.accountList.setAdapter(accountAdapter);
        this.accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // getDialog returns null when the fragment is not shown as a dialog, so the
                // dismiss is guarded.
                if (BillPaymentAccountFragment.this.getDialog() != null) {
                    BillPaymentAccountFragment.this.getDialog().dismiss();
                }
                Intent intent = new Intent(BillPaymentAccountFragment.this.getActivity(), BillPaymentActivity.class);
                // The key of the tapped entry is passed, not its label: for an entry with key "E1"
                // and value "Electric", "E1" is sent and "Electric" is only what the row showed.
                intent.putExtra("TypeCode", accountAdapter.getItem(position).getKey());
                intent.putExtra("Utility", BillPaymentAccountFragment.this.utility);
                intent.putExtra("ISPILOTMODE", BillPaymentAccountFragment.this.isPilotMode);
                // This path always sends false for the favorite flag.
                intent.putExtra("ISFROMFEVORITE", false);
                BillPaymentAccountFragment.this.getActivity().startActivity(intent);
                ((BillPatmentUtilitySourceActivity) BillPaymentAccountFragment.this.getActivity()).overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    public void setCloseListener(DebouncedClickListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setData(Map<String, String> providers, BillInfo utility) {
        this.providers = providers;
        this.utility = utility;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when providers is still null, which is the case for a fragment the system
        // rebuilt through the no-argument constructor rather than one filled by setData.
        if (savedInstanceState != null && this.providers == null) {
            ArrayList<String> keys = savedInstanceState.getStringArrayList("providerKeys");
            ArrayList<String> values = savedInstanceState.getStringArrayList("providerValues");
            if (keys != null && values != null) {
                Map<String, String> restored = new LinkedHashMap<String, String>();
                // The loop stops at the shorter list: with 3 keys and 2 values, only the first two
                // pairs are restored.
                for (int i = 0; i < keys.size() && i < values.size(); i++) {
                    restored.put(keys.get(i), values.get(i));
                }
                this.providers = restored;
            }
            this.utility = savedInstanceState.getParcelable("Utility");
            // Falls back to the current field value when the key is absent from the bundle.
            this.isPilotMode = savedInstanceState.getBoolean("ISPILOTMODE", this.isPilotMode);
        }
        // Runs in onCreate because the style has to be set before the dialog is created.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_utility_account, container);
        bindViews(view);
        // A tap outside the dialog does not close it, so it closes only through the close button
        // or a row tap.
        getDialog().setCanceledOnTouchOutside(false);
        this.accounts = new ArrayList();
        // A transparent window background leaves the layout's own drawing as the only visible
        // frame.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return view;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is attached here, after onCreateView has bound closeButton, so
        // setCloseListener must come before this point or the button gets a null listener.
        this.closeButton.setOnClickListener(this.closeListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.providers != null) {
            // keySet and values of the same unmodified map iterate in matching order, so index i
            // in both lists forms one pair for onCreate to rebuild.
            outState.putStringArrayList("providerKeys", new ArrayList<String>(this.providers.keySet()));
            outState.putStringArrayList("providerValues", new ArrayList<String>(this.providers.values()));
        }
        outState.putParcelable("Utility", this.utility);
        outState.putBoolean("ISPILOTMODE", this.isPilotMode);
    }

    public class AccountAdapter
            extends BaseAdapter {
        private final ArrayList<Map.Entry<String, String>> entries = new ArrayList();

        public AccountAdapter(Map<String, String> providers) {
            this.entries.addAll(providers.entrySet());
        }

        public Map.Entry<String, String> getItem(int position) {
            return (Map.Entry) this.entries.get(position);
        }

        public int getCount() {
            return this.entries.size();
        }

        public long getItemId(int position) {
            return 0L;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            // Reuses a recycled row when one is given and inflates a new one only when none is.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                itemView = inflater.inflate(R.layout.simple_list_item, parent, false);
            }
            Map.Entry<String, String> item = getItem(position);
            ((TextView) itemView.findViewById(R.id.txtName)).setText(item.getValue());
            return itemView;
        }
    }
}
