/*
 * Shows a dialog listing the logged-in merchant's pending cash withdrawals and hands a chosen one
 * to the PIN screen. onCreateView binds the views, decrypts the logged user from preferences and
 * posts a request. The reply comes back through onResponse, which refills the shared withdrawals
 * list and gives it to a new PendingWithdrawalAdapter. Each row's confirm button dismisses this
 * dialog and starts AgentWithdrawalPinActivity with the row's reference under "Ref". The close
 * button stays disabled until a reply arrives, and its listener must be set through
 * setCloseListener before the view is created.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionTimer;
import app.model.PendingRequest;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

/**
 * Implements ApiCallback so the request started in loadPendingWithdrawals reports back to this
 * instance through onResponse.
 */
public class AgentWithdrawalPendingFragment extends DialogFragment implements ApiCallback {

    private ImageButton btnClose;
    private ListView listPendingRequests;
    private ProgressBar progressBar;
    private TextView lblEmpty, lblTitle;

    private PreferenceStore prefs;
    private String userId, loggedUser;

    /**
     * Created once in onCreateView and shared by reference with every adapter built in onResponse;
     * each successful reply clears and refills it rather than replacing it.
     */
    private ArrayList<PendingRequest> withdrawals;

    /**
     * Only attached in onViewCreated, so a value set after the view exists never reaches the
     * button.
     */
    private DebouncedClickListener closeListener; // close button listener

    private DebouncedClickListener confirmListener; // confirm listener

    /**
     * Posts the logged user as "sender" with request code 121, the only code onResponse parses,
     * and passes this fragment as the callback; loggedUser is still null if decryption failed in
     * onCreateView.
     */
    private void loadPendingWithdrawals() {
        String urlWebService = "api/CashWithdrawal/GetAllCashWithdrawalsByMerchant";
        List<String> cmdArray = new ArrayList<>(2);

        Map<String, String> parameters = new HashMap<>();
        parameters.put("sender", loggedUser);
        new ApiRequestTask(parameters, urlWebService, getActivity(),
                121, "POST", this, Boolean.FALSE).execute(cmdArray);
    }

    /**
     * Must run before loadPendingWithdrawals, because onResponse touches progressBar and btnClose
     * as soon as a reply arrives.
     */
    public void bindViews(View view) {

        // Binding UI Controls
        lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        listPendingRequests = (ListView) view.findViewById(R.id.listPendingRequests);

        btnClose = (ImageButton) view.findViewById(R.id.btnClose);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Setup Empty view
        lblEmpty = (TextView) view.findViewById(R.id.lblEmpty);
        // Hidden until a reply shows the list is empty.
        lblEmpty.setVisibility(View.GONE);

        // Close stays disabled until the request completes
        btnClose.setEnabled(false);
    }

    @Override
    public void onResponse(String commandDescription, int requestCode) {

    }

    public void setCloseListener(DebouncedClickListener listener) {
        closeListener = listener;
    }

    public void setConfirmListener(DebouncedClickListener listener) {
        confirmListener = listener;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public void onResponse(String response, int requestCode, int statusCode) {
        // Progress and the close button are restored before the activity check, so a reply that
        // arrives after detaching still leaves the dialog closable.
        progressBar.setVisibility(View.GONE); // hide progress
        btnClose.setEnabled(true);
        if (getActivity() == null) {
            return;
        }
        // Both dialogs are built on every reply but at most one is shown; the session dialog's OK
        // sends the user to LoginActivity with ISTIMEOUT set to false.
        final WalletError sessionDialog = new WalletError();
        sessionDialog.setTitle(getResources().getString(R.string.app_name));
        sessionDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionDialog.dismiss();
                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                loginIntent.putExtras(b);
                startActivity(loginIntent);
            }
        });
        // Its OK button reruns the whole fetch, so a 500 or a parse failure can be retried from
        // the dialog.
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
                loadPendingWithdrawals();
            }
        });
        // 401 and 408 are treated as session problems and 500 as a server error, and every other
        // status falls through to parsing; all dialogs here are suppressed while
        // SessionTimer.sessionExpired is set.
        if (statusCode == 401 || statusCode == 408) {
            if (!SessionTimer.sessionExpired) {
                sessionDialog.setMessage(response);
                sessionDialog.show(getActivity().getFragmentManager(), "verify_error");
            }
        } else if (statusCode == 500) {
            if (!SessionTimer.sessionExpired) {
                errorDialog.setMessage(response);
                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
            }
        } else {
            try {
                switch (requestCode) {
                    case 121:

                        // Fetch the pending requests from web service for current user
                        JSONArray json_pendingRequests = new JSONArray(response);
                        // Clearing first keeps repeated fetches from stacking duplicates; if a
                        // later getString throws because a key is missing, the list keeps only the
                        // rows parsed before it and the catch shows the network error.
                        withdrawals.clear();
                        PendingRequest request;
                        for (int i = 0; i < json_pendingRequests.length(); i++) {
                            JSONObject details = json_pendingRequests.getJSONObject(i);
                            request = new PendingRequest();
                            request.setReferenceNo(details.getString("transactionReferenceNo"));
                            request.setReceiverAccountNumber(details.getString("receiverAccountNumber"));
                            request.setSenderAccountNumber(details.getString("senderAccountNumber"));
                            String serviceName = details.getString("createdDate");
                            request.setCreatedDate(serviceName);
                            request.setTransactionAmount(details.getString("transactionAmount"));
                            // Add to list
                            withdrawals.add(request);
                        }
                        // For a reply of "[]" the loop adds nothing, so the empty label is shown
                        // and the list keeps whatever adapter it already had.
                        if (json_pendingRequests.length() == 0) {
                            lblEmpty.setVisibility(View.VISIBLE);
                            String errorMessage = getResources().getString(R.string.funding_source_not_found);
                            errorDialog.setMessage(errorMessage);
                        } else {
                            lblEmpty.setVisibility(View.GONE);
                            // Create adapter
                            PendingWithdrawalAdapter adapter = new PendingWithdrawalAdapter(getActivity(), withdrawals);
                            listPendingRequests.setHeaderDividersEnabled(true);
                            listPendingRequests.setAdapter(adapter);
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any exception while parsing, including a JSONException from a body that is not
                // an array, replaces the server text with the generic network message.
                response = getResources().getString(R.string.network_error_message);
                if (!SessionTimer.sessionExpired) {
                    errorDialog.setMessage(response);
                    errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar and uses a Holo light dialog theme with a minimum width.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pending_withdrawal, container);
        bindViews(view); // bind viewa
        // Taps outside do not close it; the close button and a row's confirm action are the ways
        // out.
        getDialog().setCanceledOnTouchOutside(false);
        // Must exist before loadPendingWithdrawals, since onResponse clears and fills it.
        withdrawals = new ArrayList<PendingRequest>();
        prefs = new PreferenceStore(getActivity());
        try {
            // The stored value is decrypted with LegacyAesCipher; on any exception the empty catch
            // leaves loggedUser unchanged.
            loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }

        loadPendingWithdrawals(); // load remote data
        // A transparent window background means only the inflated layout's own background is
        // visible.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If setCloseListener was never called, null is passed here and the button has no click
        // action.
        btnClose.setOnClickListener(closeListener);
    }

    /**
     * Non-static inner class, so row clicks can call the fragment's getDialog, getActivity and
     * startActivity.
     */
    public class PendingWithdrawalAdapter extends BaseAdapter {

        private Context context;
        ArrayList<PendingRequest> items;
        private LayoutInflater inflater = null;

        public PendingWithdrawalAdapter(Context _c, ArrayList<PendingRequest> pending_requests) {
            this.context = _c;
            this.items = pending_requests;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the PendingRequest; code needing the row
            // data must index items.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = new ViewHolder();
            items.get(position);
            if ((position + 1) < getCount()) {
                items.get(position + 1);
            }
            if (convertView != null && holder.mobileNo != null) {
                holder = (ViewHolder) convertView.getTag();
            } else {
                convertView = this.inflater.inflate(R.layout.item_pending_request, null);
                // Store our child views in this holder
                holder = new ViewHolder();
                holder.mobileNo = (TextView) convertView.findViewById(R.id.lblMobileNo);
                holder.reference = (TextView) convertView.findViewById(R.id.lblReference);
                holder.currency = (TextView) convertView.findViewById(R.id.lblCurrency);
                holder.amount = (TextView) convertView.findViewById(R.id.lblAmount);
                holder.date = (TextView) convertView.findViewById(R.id.lblDate);
                holder.cellLayout = (LinearLayout) convertView.findViewById(R.id.cell_layout);
                holder.cancelButton = (Button) convertView.findViewById(R.id.btnConfirmCancel);
                holder.confirmButton = (LinearLayout) convertView.findViewById(R.id.btnConfirmOk);
                // cache the view object inside holder
                convertView.setTag(holder);
            }

            final PendingRequest request = items.get(position);
            holder.mobileNo.setText(request.getReceiverAccountNumber());
            holder.reference.setText(request.getReferenceNo());
            String amount = request.getTransactionAmount().toString();
            // The amount string goes through AppUtils.formatAmount, and the currency label is read
            // from the "CURRENCY" preference for every row.
            holder.amount.setText(AppUtils.formatAmount(amount));

            PreferenceStore prefs = new PreferenceStore(context);
            holder.currency.setText(prefs.getStringOrEmpty("CURRENCY"));

            // createdDate is parsed with the pattern yyyy-MM-dd'T'HH:mm:ss and reformatted as
            // weekday, day, month name, year and 24-hour time, both in the default locale and time
            // zone; on ParseException the raw string is shown unchanged.
            DateFormat day_month_year_hours = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            DateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm");
            String dateString = request.getCreatedDate();
            Date date;
            try {
                date = day_month_year_hours.parse(dateString);
                dateString = formatter.format(date);
            } catch (ParseException e) {
            }

            holder.date.setText(dateString);

            holder.confirmButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(final View v) {
                    // The list dialog is closed first; the PIN screen then reads this row's
                    // reference back from the "Ref" extra.
                    if (getDialog() != null) {
                        getDialog().dismiss();// dismiss the dialog
                    }
                    // navigate to confirm screen
                    Intent intent = new Intent(getActivity(), AgentWithdrawalPinActivity.class);
                    intent.putExtra("Ref", request.getReferenceNo());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            });
            holder.cancelButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(final View v) {

                }
            });

            return convertView;
        }

        /**
         * Holds one row's child views and is stored as that row's tag.
         */
        public class ViewHolder {
            public TextView mobileNo;
            public TextView reference;
            public TextView currency;
            public TextView amount;
            public TextView date;
            public LinearLayout cellLayout;
            public Button cancelButton;
            public LinearLayout confirmButton;
        }
    }
}
