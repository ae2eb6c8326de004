/*
 * Shows a customer's savings and current accounts together in one dialog list. setAccounts must
 * run before the dialog is shown: it stores the lists and saves copies in the arguments. onCreate
 * falls back to those copies only when the lists are still null, as after the system recreates the
 * dialog. onCreateView calls setupList, which adds header rows, merges both groups into one list
 * and gives it to the adapter. onViewCreated then attaches the close listener to the button that
 * setupList found, so setupList must run first.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

import app.model.AccountItem;
import app.wallet.ui.CasaSummaryAdapter;
import app.wallet.ui.DebouncedClickListener;

import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class BalanceCASASummaryFragment extends DialogFragment {
    /**
     * Null when the dialog is built by the no-argument constructor.
     */
    private final Context context;
    private PreferenceStore secureStorage;
    private String loggedUser;
    private ImageButton closeButton;
    private CasaSummaryAdapter adapter;
    /**
     * Both must be non-null before setupList runs; they come from setAccounts or from the
     * arguments in onCreate.
     */
    private ArrayList<AccountItem> savingsAccounts,currentAccounts;
    private ListView summaryList;
    private DebouncedClickListener clickListener;

    public BalanceCASASummaryFragment(Context appContext) {
        this.context = appContext;
    }

    /**
     * Used when the system recreates the dialog; onCreate then takes the lists from the arguments.
     */
    public BalanceCASASummaryFragment() {
        this(null);
    }

    public void setupList(View balanceDetailView)
    {
        closeButton = balanceDetailView.findViewById(R.id.btnClose);
        closeButton.setEnabled(true);
        summaryList = balanceDetailView.findViewById(R.id.listCASASummary);
        // A non-empty group gets a header row of type "-2" named from a string resource and a row
        // of type "-1"; an empty group gets neither. For example, two savings accounts and no
        // current ones give [header, "-1" row, s1, s2].
        if(savingsAccounts.size() > 0)
        {
            AccountItem item = new AccountItem();
            item.setAccountType("-2");
            item.setAccountName(getResources().getString((R.string.savings_accounts)));
            savingsAccounts.add(0,item);
            AccountItem dummyItem = new AccountItem();
            dummyItem.setAccountType("-1");
            savingsAccounts.add(1,dummyItem);
        }
        if(currentAccounts.size() > 0)
        {
            AccountItem item = new AccountItem();
            item.setAccountType("-2");
            item.setAccountName(getResources().getString((R.string.current_accounts)));
            currentAccounts.add(0,item);
            AccountItem dummyItem = new AccountItem();
            dummyItem.setAccountType("-1");
            currentAccounts.add(1,dummyItem);
        }
        // After this, savingsAccounts holds the whole display list, with the savings group first
        // and the current group after it.
        savingsAccounts.addAll(currentAccounts);
        adapter = new CasaSummaryAdapter(getActivity(), savingsAccounts);
        summaryList.setAdapter(adapter);
    }

    /**
     * The lists are kept by reference, not copied, so setupList later changes the caller's lists.
     * Copies taken before that go into the arguments, for a dialog that the system recreates.
     */
    public void setAccounts(ArrayList<AccountItem> savingsAccounts,ArrayList<AccountItem> currentAccounts)
    {
        this.currentAccounts = currentAccounts;
        this.savingsAccounts = savingsAccounts;
        Bundle arguments = new Bundle();
        arguments.putSerializable("savingsAccounts", new ArrayList<>(savingsAccounts));
        arguments.putSerializable("currentAccounts", new ArrayList<>(currentAccounts));
        setArguments(arguments);
    }

    public void setCloseListener(DebouncedClickListener debouncedClickListener) {
        this.clickListener = debouncedClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        // A recreated dialog has neither its caller's lists nor its close listener. It builds on
        // fresh copies of the arguments' lists, and its close button dismisses it.
        if (savingsAccounts == null) {
            savingsAccounts = new ArrayList<>((ArrayList<AccountItem>) getArguments().getSerializable("savingsAccounts"));
            currentAccounts = new ArrayList<>((ArrayList<AccountItem>) getArguments().getSerializable("currentAccounts"));
            clickListener = new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    dismiss();
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_balance_casa_summary, container);
        setupList(view);
        // Taps outside the dialog do not close it, so it closes only through the close button's
        // listener.
        getDialog().setCanceledOnTouchOutside(false);
        secureStorage = new PreferenceStore(getActivity());
        try {
            // The stored user name is decrypted here; if decryption throws, the exception is
            // swallowed and loggedUser stays null.
            loggedUser = new String(LegacyAesCipher.decrypt(secureStorage.getStringOrEmpty(getResources().getString((R.string.logged_user)))));
        } catch (Exception e)
        { }
        // Makes the dialog window draw no background of its own behind the inflated layout.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The listener is the caller's from setCloseListener, or the dismissing one from onCreate.
        // If setAccounts was used and setCloseListener never called, the field is null and the
        // button gets no listener.
        closeButton.setOnClickListener(clickListener);
    }
}
