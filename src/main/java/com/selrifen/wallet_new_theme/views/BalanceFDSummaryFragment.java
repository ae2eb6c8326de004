/*
 * Shows a list of deposit accounts in a dialog. setDeposits must run before the dialog is shown:
 * it stores the list and saves a copy in the arguments. onCreate uses that copy only when the list
 * is still null, as after the system recreates the dialog. onCreateView calls setupList, which
 * puts one row of type "-1" at the head of a non-empty list and hands the list to the adapter.
 * onViewCreated then attaches the close listener to the button found in setupList.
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
import app.wallet.ui.CasaListAdapter;
import app.wallet.ui.DebouncedClickListener;

import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class BalanceFDSummaryFragment extends DialogFragment {
    /**
     * Null when the dialog is built by the no-argument constructor.
     */
    private final Context context;
    private PreferenceStore secureStorage;
    private String loggedUser;
    private ImageButton closeButton;
    private CasaListAdapter adapter;
    /**
     * The caller's own list, so the row that setupList inserts also appears in it.
     */
    private ArrayList<AccountItem> fdList;
    private ListView summaryList;
    private DebouncedClickListener clickListener;

    public BalanceFDSummaryFragment(Context appContext) {
        this.context = appContext;
    }

    /**
     * Used when the system recreates the dialog; onCreate then takes the deposits from the
     * arguments.
     */
    public BalanceFDSummaryFragment() {
        this(null);
    }

    public void setupList(View balanceDetailView)
    {
        closeButton = balanceDetailView.findViewById(R.id.btnClose);
        closeButton.setEnabled(true);
        summaryList = balanceDetailView.findViewById(R.id.listCASASummary);
        // An empty list gets no extra row. For example, three deposits become ["-1" row, d1, d2,
        // d3], so the adapter sees four items.
        if(fdList.size() > 0)
        {
            AccountItem item = new AccountItem();
            item.setAccountType("-1");
            fdList.add(0,item);
        }
        adapter = new CasaListAdapter(getActivity(), fdList);
        summaryList.setAdapter(adapter);
    }

    /**
     * A copy taken before setupList changes the list goes into the arguments, for a dialog that the
     * system recreates.
     */
    public void setDeposits(ArrayList<AccountItem> deposits)
    {
        fdList = deposits;
        Bundle arguments = new Bundle();
        arguments.putSerializable("deposits", new ArrayList<>(deposits));
        setArguments(arguments);
    }

    public void setCloseListener(DebouncedClickListener debouncedClickListener) {
        this.clickListener = debouncedClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
        // A recreated dialog has neither its caller's list nor its close listener. It builds on a
        // fresh copy of the arguments' list, and its close button dismisses it.
        if (fdList == null) {
            fdList = new ArrayList<>((ArrayList<AccountItem>) getArguments().getSerializable("deposits"));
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
        View view = inflater.inflate(R.layout.fragment_balance_fd_summary, container);
        setupList(view);
        // Taps outside the dialog do not close it, so only the close button dismisses it.
        getDialog().setCanceledOnTouchOutside(false);
        secureStorage = new PreferenceStore(getActivity());
        try {
            // If decrypting the stored user name throws, the exception is ignored and loggedUser
            // stays null.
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
        // On a dialog set up through setDeposits, this is the caller's listener, or null if
        // setCloseListener was never called.
        closeButton.setOnClickListener(clickListener);
    }
}
