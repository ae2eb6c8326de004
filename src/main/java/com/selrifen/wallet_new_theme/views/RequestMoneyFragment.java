/*
 * Shows a dialog listing pending money requests for the logged-in account and lets the user pay or
 * reject each one. onCreateView decrypts the stored account and calls loadRequests, which posts
 * with request code 121; the reply fills the shared requests list and binds a RequestAdapter. Each
 * row's buttons open a yes/no confirmation, record the choice in selectedRequest, then call
 * acceptRequest (code 200) or rejectRequest (code 300). Every reply returns to the three-argument
 * onResponse, which branches first on HTTP status, then on request code, and in most outcomes
 * reloads the list and home balance.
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
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionTimer;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

import app.model.MoneyRequest;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is the ApiCallback for every request it sends, so list, pay, follow-up and reject
 * replies all arrive in the same onResponse and are told apart only by the request code passed to
 * ApiRequestTask.
 */
public class RequestMoneyFragment extends DialogFragment implements ApiCallback
{
    private PreferenceStore sessionPrefs;
    /**
     * Decrypted account of the logged-in user, sent as the sender in every request; it stays null
     * if decryption throws in onCreateView.
     */
    private String senderAccount;
    /**
     * One list instance shared with each adapter; onResponse clears and refills it on every 121
     * reply instead of replacing it.
     */
    private ArrayList<MoneyRequest> requests;
    private ListView pendingList;
    /**
     * Disabled in bindViews and re-enabled at the top of onResponse, so the dialog cannot be
     * closed until the first reply arrives.
     */
    private ImageButton closeButton;
    private TextView emptyLabel;
    private ProgressBar progressBar;
    /**
     * Checked for null before each loadBalance call.
     */
    private HomeFragment homeFragment;

    /**
     * Inner (non-static) so its row listeners can call the fragment's acceptRequest and
     * rejectRequest and write selectedRequest.
     */
    public class RequestAdapter extends BaseAdapter {
        Context context;
        ArrayList<MoneyRequest> requests;
        private LayoutInflater inflater=null;
        /**
         * Keeps the caller's list reference, so the row count follows whatever the fragment puts
         * into that list.
         */
        public RequestAdapter(Context context, ArrayList<MoneyRequest> requests) {
            this.context = context;
            this.requests = requests;
            // The context must be the hosting HomeActivity, because the row listeners cast it to
            // show their confirmations.
            inflater = ( LayoutInflater )context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        @Override
        public int getCount() {
            return requests.size();
        }
        @Override
        public Object getItem(int pos) {
            return pos;
        }
        @Override
        public long getItemId(int pos) {
            return pos;
        }
        /**
         * Groups the row's child views; it is stored as the row's tag after lookup.
         */
        public class ViewHolder {
            public TextView nameView;
            public TextView amountView;
            public TextView dateView;
            public TextView currencyView;
            public LinearLayout cellLayout;
            public Button confirmButton;
            public Button cancelButton;
        }
        /**
         * Inflates a new row on every call, fills it from the request at this position, and gives
         * its buttons listeners that capture that same request.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            MoneyRequest request = requests.get(position);
            MoneyRequest nextRequest = null;
            if ((position + 1) < getCount()){
                nextRequest = requests.get(position + 1);
            }
            View rowView;
            rowView = inflater.inflate(R.layout.item_request_money, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.lblRequesterName);
            holder.currencyView = (TextView) rowView.findViewById(R.id.lblCurrency);
            holder.amountView = (TextView) rowView.findViewById(R.id.lblAmount);
            holder.dateView = (TextView) rowView.findViewById(R.id.lblDate);
            holder.cellLayout = (LinearLayout) rowView.findViewById(R.id.cell_layout);
            holder.cancelButton = (Button) rowView.findViewById(R.id.btnConfirmCancel);
            holder.confirmButton = (Button) rowView.findViewById(R.id.btnConfirmOk);
            rowView.setTag(holder);
            // For requester name X and account 123 this gives "X(123) " followed by the localized
            // requested text.
            String message = request.getRequesterName()+"(" + request.getRequesterAccountNo() + ") " + context.getResources().getString(R.string.request_money_requested);
            holder.nameView.setText(message);
            holder.amountView.setText(AppUtils.formatAmount(request.getAmount().toString()));
            final PreferenceStore prefs = new PreferenceStore(context);
            // Currency label comes from the CURRENCY preference, the same key the confirmations
            // use.
            holder.currencyView.setText(prefs.getStringOrEmpty("CURRENCY"));
            // Converts the server timestamp (no time zone) into weekday, day, month, year, hour
            // and minute; if parsing fails the raw string is shown unchanged.
            DateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            DateFormat sdfDestination = new SimpleDateFormat("E, dd MMM yyyy HH:mm");
            String dateToSet = request.getCreatedDate();
            try{
                Date date = sdfSource.parse(dateToSet);
                dateToSet = sdfDestination.format(date);
            } catch (ParseException ex) {
                // Do Nothing.
            }
            holder.dateView.setText(dateToSet);
            // Final copies so the anonymous listeners below can read the amount and requester
            // account.
            final String finalStr2 = request.getAmount();
            final String finalStr3 = request.getRequesterAccountNo();

            final MoneyRequest finalTransaction = request;

            // Pay flow: asks for confirmation showing the amount and requester account; the amount
            // defaults to "0" when the server sent null, so the BigDecimal parse succeeds in that
            // case.
            holder.confirmButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {
                    final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                    confirmation.setTitle(context.getResources().getString(R.string.app_name));
                    String amountFormatted = ApiRequestTask.formatAmount(new BigDecimal(finalStr2));
                    confirmation.setOkButtonText(context.getResources().getString(R.string.yes));
                    confirmation.setCancelButtonText(context.getResources().getString(R.string.no));
                    String amountWithCurrency = amountFormatted + " " + prefs.getStringOrEmpty("CURRENCY");
                    confirmation.setMessage(String.format(getResources().getString(R.string.transfer_send_money_confirmation_parameterized), amountWithCurrency, finalStr3));
                    confirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            confirmation.dismiss();
                            // Set before sending because the 200 reply path reads selectedRequest
                            // to build the temporary-customer follow-up.
                            selectedRequest = finalTransaction;
                            acceptRequest(finalTransaction);
                        }
                    });
                    confirmation.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            confirmation.dismiss();
                        }
                    });
                    // Uses the activity's framework fragment manager through the HomeActivity
                    // cast; any other context type would throw ClassCastException here.
                    confirmation.show(((HomeActivity) context).getFragmentManager(), "logout_fragment");
                }
            });


            // Reject flow: same confirmation shape as paying, but its OK sends rejectRequest,
            // whose reply comes back under code 300.
            holder.cancelButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {
                    final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                    confirmation.setTitle(context.getResources().getString(R.string.app_name));
                    confirmation.setOkButtonText(context.getResources().getString(R.string.yes));
                    confirmation.setCancelButtonText(context.getResources().getString(R.string.no));
                    String amountFormatted = ApiRequestTask.formatAmount(new BigDecimal(finalStr2));
                    String amountWithCurrency = amountFormatted + " " + prefs.getStringOrEmpty("CURRENCY");

                    confirmation.setMessage(String.format(getResources().getString(R.string.transfer_reject_request_money_confirmation_parameter), amountWithCurrency, finalStr3));
                    confirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            confirmation.dismiss();
                            selectedRequest = finalTransaction;
                            rejectRequest(finalTransaction);
                        }
                    });
                    confirmation.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            confirmation.dismiss();
                        }
                    });
                    confirmation.show(((HomeActivity) context).getFragmentManager(), "logout_fragment");
                }
            });

            return rowView;
        }
    }
    /**
     * Required by ApiCallback; every request here has a request code, so nothing arrives here.
     */
    @Override
    public void onResponse(String jsonStr, int statusCode) {

}

/**
 * Last request the user confirmed; only the 200/201 reply path reads it.
 */
MoneyRequest selectedRequest;
// responseCode identifies the request that was sent, statusCode is the HTTP status
@Override
public void onResponse(String jsonStr, int responseCode, int statusCode) {
    // Runs before the activity check so the spinner hides and closing is allowed whatever the
    // outcome.
    progressBar.setVisibility(View.GONE);
    closeButton.setEnabled(true);
    // Once detached, getResources and getFragmentManager are unavailable, so the reply is dropped.
    if (getActivity() == null)
        return;
    // Three dialogs are prepared up front and at most one is shown per reply; this one's OK opens
    // LoginActivity with ISTIMEOUT set to false.
    final WalletError logoutError = new WalletError();
    logoutError.setTitle(getResources().getString(R.string.app_name));
    logoutError.setOkListener(new DebouncedClickListener() {
        @Override
        public void onSafeClick(View view) {
            logoutError.dismiss();
            Intent intent = new Intent(RequestMoneyFragment.this.getActivity(), LoginActivity.class);
            Bundle extras = new Bundle();
            extras.putBoolean("ISTIMEOUT", false);
            intent.putExtras(extras);
            startActivity(intent);
        }
    });
    // OK on this dialog reloads the pending list and, when a home fragment is set, its balance.
    final WalletError verifyError = new WalletError();
    verifyError.setTitle(getResources().getString(R.string.app_name));
    verifyError.setOkListener(new DebouncedClickListener() {
        @Override
        public void onSafeClick(View view) {
            verifyError.dismiss();
            loadRequests();
            if(homeFragment != null)
            homeFragment.loadBalance();
        }
    });
    // Same OK behaviour as verifyError; it is used for replies whose statusCode field matches
    // ApiRequestTask.enabledValue.
    final WalletError viewError = new WalletError();
    viewError.setTitle(getResources().getString(R.string.app_name));
    viewError.setOkListener(new DebouncedClickListener() {
        @Override
        public void onSafeClick(View view) {
            viewError.dismiss();
            loadRequests();
            if(homeFragment != null)
            homeFragment.loadBalance();
        }
    });
    // HTTP 401 and 408 both lead to the login dialog showing the raw response body; no dialog
    // appears when SessionTimer.sessionExpired is set.
    if (statusCode == 401)
    {
        if (SessionTimer.sessionExpired)
            return;
        logoutError.setMessage(jsonStr);
        logoutError.show(getActivity().getFragmentManager(), "verify_error");
        return;
    }
    if (statusCode == 408)
    {
        if (SessionTimer.sessionExpired)
            return;
        logoutError.setMessage(jsonStr);
        logoutError.show(getActivity().getFragmentManager(), "verify_error");
        return;
    }
    // HTTP 500 shows the raw body in the reload dialog instead of sending the user to login.
    if (statusCode == 500)
    {
        if (SessionTimer.sessionExpired)
            return;
        verifyError.setMessage(jsonStr);
        verifyError.show(getActivity().getFragmentManager(), "verify_error");
        return;
    }
    // All other statuses are handled by request code; any JSON or number parsing error jumps to
    // the catch below.
    try
    {
        // 200 is the direct payment from acceptRequest and 201 the follow-up payment sent from the
        // temporary-customer prompt.
        if (responseCode == 200 || responseCode == 201)
        {
            final JSONObject jObject = new JSONObject(jsonStr);
            // The statusCode field is compared as text with ApiRequestTask.enabledValue; on a
            // match the server message is shown and the rest of the branch is skipped.
            if(jObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                String message = jObject.getString("message");
                // org.json returns a JSON null as the text "null", so both checks fall back to the
                // localized transfer error.
                if (message == null || message.equals("null")) {
                    message = getResources().getString(R.string.communication_error_message_transfer);
                }

                if (SessionTimer.sessionExpired)
                    return;
                viewError.setMessage(message);
                viewError.show(getActivity().getFragmentManager(), "verify_error");
                return;
            }
            JSONObject transactionData = jObject.getJSONObject("data");
            if(transactionData != null) {
                // getString turns a JSON boolean true into "true", so either a boolean or a string
                // value triggers the follow-up prompt.
                if ("true".equals(transactionData.getString("isTemporyCustomer"))) {
                    BigDecimal amount = new BigDecimal(selectedRequest.getAmount());
                    // For amount "1234.5" this gives "1,234.50"; for "0.5" it gives ".50", since
                    // the integer part has no required digit.
                    DecimalFormat format = new DecimalFormat("###,###,###.00");
                    String result = format.format(amount);
                    String amountWithCurrency = result + " " + sessionPrefs.getStringOrEmpty("CURRENCY");
                    String message = String.format(getResources().getString(R.string.transfer_message_with_parameters), amountWithCurrency, selectedRequest.getRequesterAccountNo());
                    final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                    confirmation.setTitle(getResources().getString(R.string.app_name));
                    confirmation.setMessage(message);
                    confirmation.setOkButtonText(getResources().getString(R.string.ok_msg));
                    confirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            confirmation.dismiss();
                            // Confirming sends a second transaction with typeCode 5005 and request
                            // code 201, so its reply re-enters this same branch.
                            ArrayList<String> emptyList = new ArrayList<String>(2);
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("typeCode", "5005");
                            params.put("receiver", selectedRequest.getRequesterAccountNo());
                            params.put("amount", selectedRequest.getAmount());
                            params.put("isRequestMoney", "true");
                            params.put("requestMoneyId", selectedRequest.getRequestMoneyId());
                            try {
                                params.put("sender", senderAccount );
                            } catch (Exception ex) {

                            }
                            new ApiRequestTask(params, "api/Transactions/ExecuteTransactions", getActivity(), 201, "POST", RequestMoneyFragment.this, false).execute(emptyList);
                        }
                    });
                    confirmation.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            confirmation.dismiss();
                        }
                    });
                    confirmation.show(getActivity().getFragmentManager(), "logout_fragment");
                    // Prevents falling through to the generic message dialog below.
                    return;
                }
            }
            // Reached when the statusCode does not match and no follow-up is needed; the message
            // is shown and OK reloads list and balance.
            String message = jObject.getString("message");
            if (message == null || message.equals("null")) {
                message = getResources().getString(R.string.communication_error_message_transfer);
            }

            if (SessionTimer.sessionExpired)
                return;
            verifyError.setMessage(message);
            verifyError.show(getActivity().getFragmentManager(), "verify_error");
        }
        else if (responseCode == 300) {
            // Reply to rejectRequest.
            final JSONObject jObject = new JSONObject(jsonStr);
            if(jObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                // A matching statusCode reloads directly with no dialog.
                loadRequests();
                if(homeFragment != null)
                homeFragment.loadBalance();
            } else {
                // getJSONObject throws when data is absent or not an object, which sends control
                // to the catch and its network error message.
                jObject.getJSONObject("data");
                String message = jObject.getString("message");
                if(message == null || message.equals("null"))
                {
                    message = getResources().getString(R.string.communication_error_message_transfer);
                }

                if (SessionTimer.sessionExpired)
                    return;
                verifyError.setMessage(message);
                verifyError.show(getActivity().getFragmentManager(), "verify_error");
            }
        }
        else if (responseCode == 121) // pending money requests
        {
            // The 121 reply is a top-level JSON array of requests.
            JSONArray jsonArray = new JSONArray(jsonStr);
            // Clearing first keeps reloads from duplicating rows in the shared list.
            requests.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonobject = jsonArray.getJSONObject(i);
                final MoneyRequest request = new MoneyRequest();
                request.setAmount(jsonobject.getString("amount"));
                // A JSON null amount becomes "0", so later BigDecimal parsing in the row handlers
                // does not fail on it.
                String amount = "0";
                if((jsonobject.getString("amount") != null) && !jsonobject.getString("amount").equals("null")) {
                    amount = jsonobject.getString("amount");
                }
                request.setAmount(amount);
                request.setDescription(jsonobject.getString("description"));
                request.setReceiverAccountNo(jsonobject.getString("receiverAccountNo"));
                // getInt and getBoolean throw if a field is missing or not convertible, aborting
                // the loop into the catch with the list only partly refilled and the previous
                // adapter still attached.
                request.setReceiverId(jsonobject.getInt("receiverID"));
                request.setRequesterName(jsonobject.getString("requesterName"));
                request.setRequesterAccountNo(jsonobject.getString("requesterAccountNo"));
                request.setRequestMoneyId(jsonobject.getString("requestMoneyID"));
                request.setSeenByUser(jsonobject.getBoolean("seenByUser"));
                request.setStatus(jsonobject.getInt("status"));
                request.setCreatedDate(jsonobject.getString("createdDate"));
                requests.add(request);
            }
            // With no requests the empty label is shown, the adapter removed, and the return skips
            // adapter creation.
            if(jsonArray.length() == 0) {
                emptyLabel.setVisibility(View.VISIBLE);
                pendingList.setAdapter(null);
                String string = getResources().getString(R.string.funding_source_not_found);
                verifyError.setMessage(string);
                return;
            } else {
                emptyLabel.setVisibility(View.GONE);
            }
            // A new adapter is built on every reload over the same list instance.
            RequestAdapter adapter = new RequestAdapter(getActivity(), requests);
            pendingList.setHeaderDividersEnabled(true);
            pendingList.setAdapter(adapter);
        }
    }
    catch(Exception e)
    {
        String message = getResources().getString(R.string.network_error_message);
        if (SessionTimer.sessionExpired)
            return;
        verifyError.setMessage(message);
        verifyError.show(getActivity().getFragmentManager(), "verify_error");
    }
}

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Untitled Holo light dialog theme with a minimum width.
    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
}

/**
 * Must run before any reply is handled, since onResponse touches the views it assigns.
 */
public void bindViews(View view){
    closeButton = (ImageButton)view.findViewById(R.id.btnClose);
    closeButton.setEnabled(false);
    pendingList = (ListView)view.findViewById(R.id.listPendingRequests);
    progressBar = (ProgressBar)view.findViewById(R.id.progressBar);
    emptyLabel = (TextView)view.findViewById(R.id.lblEmpty);
    emptyLabel.setVisibility(View.GONE);
}

/**
 * Supplied by the host before the dialog is shown; onViewCreated attaches it to the close button,
 * and a null value leaves the button without a listener.
 */
private DebouncedClickListener closeListener;
public void setCloseListener(DebouncedClickListener closeListener) {
    this.closeListener = closeListener;
}

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view =  inflater.inflate(R.layout.fragment_request_money, container);
    bindViews(view);
    // Touches outside the dialog do not dismiss it.
    getDialog().setCanceledOnTouchOutside(false);
    requests = new ArrayList<MoneyRequest>();
    sessionPrefs = new PreferenceStore(getActivity());
    try {
        // The logged_user preference is decrypted with LegacyAesCipher; on any exception
        // senderAccount stays null.
        senderAccount = new String(LegacyAesCipher.decrypt(sessionPrefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
    } catch (Exception ex) {

    }
    // Cleared before the first load of this dialog.
    ApiRequestTask.hasCachedData = false;
    // The list is requested before the view is returned; its reply arrives in onResponse under
    // code 121.
    loadRequests();
    getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    return view;
}

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Attached here, after onCreateView, using whatever listener setCloseListener stored.
    closeButton.setOnClickListener(closeListener);
}

/**
 * Posts the account under the key Sender; its reply is handled by the 121 branch.
 */
private void loadRequests(){
    ArrayList<String> emptyList = new ArrayList<String>(2);
    Map<String, String> params = new HashMap<String, String>();
    params.put("Sender", senderAccount);
    new ApiRequestTask(params, "api/RequestMoney/GetAllMoneyRequestsByAccountNumber", getActivity(), 121, "POST", RequestMoneyFragment.this, false).execute(emptyList);
}

/**
 * Pays the request with typeCode 5002 under request code 200, handled by the 200/201 branch.
 */
final void acceptRequest(MoneyRequest finalTransaction){
    ArrayList<String> emptyList = new ArrayList<String>(2);
    Map<String, String> params = new HashMap<String, String>();
    params.put("typeCode", "5002");
    params.put("receiver", finalTransaction.getRequesterAccountNo());
    params.put("amount", finalTransaction.getAmount());
    String sender = senderAccount;
    params.put("isRequestMoney", "true");
    params.put("requestMoneyId", finalTransaction.getRequestMoneyId());
    // The key is the sender text followed by the current milliseconds, e.g. "1001" and 123456 give
    // "1001123456"; a null sender gives a "null" prefix.
    params.put("transaction_Key", sender + System.currentTimeMillis());
    params.put("sender", senderAccount);
    new ApiRequestTask(params, "api/Transactions/ExecuteTransactions", getActivity(), 200, "POST", RequestMoneyFragment.this, false).execute(emptyList);
}

/**
 * Sends every stored field of the request back to the server under request code 300.
 */
final void rejectRequest(MoneyRequest finalTransaction) {
    ArrayList<String> emptyList = new ArrayList<String>(2);
    Map<String, String> params = new HashMap<String, String>();
    params.put("requestMoneyID", finalTransaction.getRequestMoneyId());
    params.put("requesterName", finalTransaction.getRequesterName());
    params.put("requesterAccountNo", finalTransaction.getRequesterAccountNo());
    params.put("receiverAccountNo", finalTransaction.getReceiverAccountNo());
    params.put("amount", finalTransaction.getAmount());
    params.put("description", finalTransaction.getDescription());
    // Concatenation with "" turns the int status into text, e.g. 0 becomes "0".
    params.put("status", finalTransaction.getStatus() + "");
    new ApiRequestTask(params, "api/RequestMoney/RejectRequetMoney", getActivity(), 300, "POST", RequestMoneyFragment.this, false).execute(emptyList);
}

}
