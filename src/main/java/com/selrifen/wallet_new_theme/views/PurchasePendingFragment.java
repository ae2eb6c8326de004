/*
 * Shows a dialog listing the signed-in sender's pending purchase or gift card redeem requests, and
 * lets the user pick one to confirm with a PIN. onCreateView binds the views, decrypts the sender
 * id from preferences and starts one of two loaders, chosen by giftCardMode. The three-argument
 * onResponse hides the spinner, re-enables the close button and either shows an error dialog or
 * parses the JSON array into the shared requests list, which is bound through
 * PendingRequestAdapter. Tapping a row's confirm area closes the dialog and opens
 * PurchasePinActivity with that row's reference number. The close button's listener has to be
 * supplied through setCloseListener before the view is created.
 */
package com.selrifen.wallet_new_theme.views;

import android.annotation.SuppressLint;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionTimer;
import app.util.LegacyAesCipher;
import app.util.AppUtils;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

import app.model.PendingRequest;

/**
 * Dialog listing pending requests for the logged-in sender. Replies from both loaders arrive in
 * onResponse under request id 121 and are turned into rows there.
 */
public class PurchasePendingFragment extends DialogFragment implements ApiCallback {
    private ListView listView;
    private TextView emptyLabel;
    private TextView titleLabel;
    private ImageButton btnClose;
    /**
     * closeListener is attached to the close button in onViewCreated; callback is only stored, by
     * setCallback.
     */
    private DebouncedClickListener closeListener, callback;
    /**
     * Created in onCreateView and cleared and refilled in onResponse; each adapter built there
     * holds this same list object.
     */
    private ArrayList<PendingRequest> requests;

    private String senderId;
    private PreferenceStore prefStore;
    private ProgressBar progressBar;
    /**
     * Set only by the one-argument constructor; false picks the purchase loader.
     */
    private boolean giftCardMode = false;

    public PurchasePendingFragment() {
    }

    /**
     * The flag lives only in a field and not in fragment arguments, so an instance the system
     * recreates through the empty constructor loads purchases.
     */
    @SuppressLint("ValidFragment")
    public PurchasePendingFragment(boolean giftCardMode) {
        this.giftCardMode = giftCardMode;
    }

    /**
     * Builds one row per PendingRequest from the list it is given; getItem and getItemId return
     * the position itself rather than the request.
     */
    public class PendingRequestAdapter extends BaseAdapter {

        private Context context;

        private LayoutInflater inflater = null;

        ArrayList<PendingRequest> requests;

        public PendingRequestAdapter(Context context, ArrayList<PendingRequest> requests) {
            this.context = context;
            this.requests = requests;
            // Looked up once per adapter and reused for every row it inflates.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return requests.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parentView) {

            ViewHolder holder = new ViewHolder();

            final PendingRequest request = requests.get(position);
            if(position+1 < getCount())
                requests.get(position+1);

            if (view == null || holder.mobileNoText == null) {

                view = inflater.inflate(R.layout.item_pending_request, null);

                holder = new ViewHolder();

                holder.mobileNoText = (TextView) view.findViewById(R.id.lblMobileNo);
                holder.currencyText = (TextView) view.findViewById(R.id.lblCurrency);
                holder.amountText = (TextView) view.findViewById(R.id.lblAmount);
                holder.dateText = (TextView) view.findViewById(R.id.lblDate);
                holder.cellLayout = (LinearLayout)view.findViewById(R.id.cell_layout);
                holder.confirmCancelButton = (Button)view.findViewById(R.id.btnConfirmCancel);
                holder.confirmOkLayout = (LinearLayout)view.findViewById(R.id.btnConfirmOk);
                holder.referenceText = (TextView)view.findViewById(R.id.lblReference);

                // The tag keeps the holder with the view so a recycled row can hand its widgets
                // back without more findViewById calls.
                view.setTag(holder);
            } else {
                // get holder back...much faster than inflate
                holder = (ViewHolder) view.getTag();
            }

            holder.mobileNoText.setText(request.getReceiverAccountNumber());
            holder.referenceText.setText(request.getReferenceNo());
            // The amount is turned into a string and passed through AppUtils.formatAmount before
            // display.
            holder.amountText.setText(AppUtils.formatAmount(request.getTransactionAmount().toString()));

            PreferenceStore prefStore = new PreferenceStore(context);
            // The currency is one stored preference under the CURRENCY key, read with
            // getStringOrEmpty, and shown on every row rather than taken from the request.
            holder.currencyText.setText(prefStore.getStringOrEmpty("CURRENCY"));

            String timeStamp = request.getCreatedDate();
            // Format date time to show to user
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat targetFormat = new SimpleDateFormat("E, dd MMM yyyy HH:mm");
            try {
                // DateFormat.parse reads from the start of the string and ignores trailing text,
                // so a value with fractional seconds after the pattern still converts; a value
                // that does not match throws, and timeStamp keeps the raw server string. Day and
                // month names use the device's default locale.
                timeStamp = targetFormat.format(fmt.parse(timeStamp));
            } catch (ParseException e) {

            }
            holder.dateText.setText(timeStamp);

            // Closes the dialog before starting the PIN screen for this reference.
            holder.confirmOkLayout.setOnClickListener(new DebouncedClickListener(){
                @Override
                public void onSafeClick(View v) {
                    dismiss();
                    Intent intent = new Intent(getActivity(), PurchasePinActivity.class);
                    // PurchasePinActivity also reads IsGiftCard and Amount; with only Ref set here
                    // they arrive as false and null.
                    intent.putExtra("Ref", request.getReferenceNo());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                };
            });

            holder.confirmCancelButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                }
            });

            return view;
        }

        public class ViewHolder {
            public TextView mobileNoText;
            public TextView amountText;
            public TextView currencyText;
            public TextView dateText;
            public LinearLayout cellLayout;
            public Button confirmCancelButton;
            public LinearLayout confirmOkLayout;
            public TextView referenceText;
        }
    }

    /**
     * Posts the sender id and returns at once; the reply arrives later through the callback passed
     * as this.
     */
    private void loadPendingPurchases() {
        int timeout = 2;
        List<JSONObject> jsonObjects = new ArrayList<JSONObject>(timeout);
        Map<String, String> data = new HashMap<String, String>();
        data.put("sender", senderId);

        // Request id 121 routes the reply to the parsing branch in onResponse.
        new ApiRequestTask(data, "api/Purchase/GetAllPurchaseRequestsBySender", getActivity(), 121, "POST", this, Boolean.FALSE).execute(jsonObjects);
    }

    /**
     * Same request shape and request id as loadPendingPurchases, so both replies go through the
     * same parser and must carry the same field names.
     */
    private void loadPendingGiftCardRedeems() {
        int timeout = 2;
        List<JSONObject> jsonObjects = new ArrayList<JSONObject>(timeout);
        Map<String, String> data = new HashMap<String, String>();
        data.put("sender", senderId);

        new ApiRequestTask(data, "api/Purchase/GetAllPendingRedeemGiftCardRequests", getActivity(), 121, "POST", this, Boolean.FALSE).execute(jsonObjects);
    }

    /**
     * Runs before either loader starts, so the progress bar, close button, list and empty label
     * are bound by the time onResponse reads them.
     */
    public void bindViews(View page) {
        btnClose = (ImageButton) page.findViewById(R.id.btnClose);
        // Re-enabled in onResponse. Until then the dialog cannot be closed with this button.
        btnClose.setEnabled(false);
        listView = (ListView) page.findViewById(R.id.listPendingRequests);
        progressBar = (ProgressBar) page.findViewById(R.id.progressBar);
        emptyLabel = (TextView) page.findViewById(R.id.lblEmpty);
        // Hidden until a reply holding an empty array arrives.
        emptyLabel.setVisibility(View.GONE);
        titleLabel = (TextView) page.findViewById(R.id.lblTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog without a title bar
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View page = inflater.inflate(R.layout.fragment_pending_transaction, container);

        bindViews(page);
        // Outside taps do not close the dialog, and the close button stays disabled until onResponse
        // runs. The dialog stays up until a reply arrives or the back key is used.
        getDialog().setCanceledOnTouchOutside(false);

        // Created before the load starts so onResponse always has a list to clear.
        requests = new ArrayList<>();

        prefStore = new PreferenceStore(getActivity());

        try {
            // The stored logged-user value is decrypted to get the sender id; if decryption
            // throws, senderId stays null and that null is what the loader puts in the request
            // map.
            senderId = new String(LegacyAesCipher.decrypt(prefStore.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception ex) {

        }

        // Both loaders end in the same parsing branch, so only the endpoint differs.
        if(giftCardMode){
            loadPendingGiftCardRedeems();
        }
        else{
            loadPendingPurchases();
        }

        // A transparent window background leaves only the inflated layout's own drawing visible.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return page;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // closeListener is read at this moment, so setCloseListener must be called before the view
        // is created; a later call never reaches the button, and with none set the button has no
        // listener.
        btnClose.setOnClickListener(closeListener);
    }

    public void setCloseListener(DebouncedClickListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setCallback(DebouncedClickListener callback) {
        this.callback = callback;
    }

    /**
     * The two-argument callback does nothing here; every reply is handled by the three-argument
     * overload.
     */
    @Override
    public void onResponse(String response, int requestId) {

    }

    @Override
    public void onResponse(String errorMessage, int requestId, int statusCode) {
        // Done before the activity check, so the spinner stops and the close button works again
        // even when the fragment has lost its activity.
        progressBar.setVisibility(View.GONE);
        btnClose.setEnabled(true);
        // A detached fragment cannot use getResources or its activity's fragment manager, so
        // handling stops here.
        if(getActivity() == null){
            return;
        }

        // Used for 401 and 408; its OK button opens LoginActivity with ISTIMEOUT set to false.
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
                Intent i = new Intent(getActivity(), LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                i.putExtras(b);
                startActivity(i);
            }
        });

        // Used for 500 and for replies that fail to parse; its OK button starts
        // loadPendingPurchases again.
        final WalletError errDialog = new WalletError();
        errDialog.setTitle(getResources().getString(R.string.app_name));
        errDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errDialog.dismiss();
                loadPendingPurchases();
            }
        });

        // HTTP status picks the path: 401 or 408 shows the login dialog, 500 shows the retry
        // dialog, and any other status, 200 included, parses the body by request id. Both dialogs
        // stay hidden while SessionTimer.sessionExpired is set.
        switch (statusCode) {
            case 401:
            case 408:
                if(!SessionTimer.sessionExpired){
                    errorDialog.setMessage(errorMessage);
                    errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                }
                break;
            case 500:
                if(!SessionTimer.sessionExpired){
                    errDialog.setMessage(errorMessage);
                    errDialog.show(getActivity().getFragmentManager(), "verify_error");
                }
                break;
            default:
                // Only id 121 is handled; another id leaves the list as it was.
                switch (requestId) {
                    case 121:
                        JSONArray responseJsonArray = null;
                        try {
                            // Here errorMessage holds the response body, which must be a JSON
                            // array: "[]" gives no rows and shows the empty label, while an object
                            // or plain text throws into the catch.
                            responseJsonArray = new JSONArray(errorMessage);
                            JSONObject transferMoneyResponseObject = null;
                            // Cleared before the loop so a repeated load replaces the rows instead
                            // of appending to them.
                            requests.clear();
                            for (int i = 0; i < responseJsonArray.length(); i++) {
                                // Get the JSON object representing the pending request
                                transferMoneyResponseObject = responseJsonArray.getJSONObject(i);
                                PendingRequest request = new PendingRequest();
                                // getString throws when a key is missing, so one incomplete
                                // element sends the whole reply to the catch, leaving the rows
                                // already parsed in requests.
                                request.setReferenceNo(transferMoneyResponseObject.getString("transactionReferenceNo"));
                                request.setReceiverAccountNumber(transferMoneyResponseObject.getString("receiverAccountNumber"));
                                request.setSenderAccountNumber(transferMoneyResponseObject.getString("senderAccountNumber"));
                                request.setBillNo(transferMoneyResponseObject.getString("billNo"));
                                request.setCreatedDate(transferMoneyResponseObject.getString("createdDate"));
                                request.setMerchantReferenceNo(transferMoneyResponseObject.getString("merchantReferenceNo"));
                                request.setTransactionAmount(transferMoneyResponseObject.getString("transactionAmount"));
                                requests.add(request);
                            }
                            // For example, three elements bind an adapter with three rows, and
                            // zero elements show the empty label instead.
                            if (responseJsonArray.length() == 0) {
                                // Inform the user that there are no pending requests
                                emptyLabel.setVisibility(View.VISIBLE);
                                errDialog.setMessage(getResources().getString(R.string.funding_source_not_found));
                            } else {
                                emptyLabel.setVisibility(View.GONE);
                                // A new adapter is built for each reply, over the same shared
                                // list.
                                PendingRequestAdapter adapter = new PendingRequestAdapter(getActivity(), requests);
                                listView.setHeaderDividersEnabled(true);
                                listView.setAdapter(adapter);
                            }
                        }
                        catch(Exception e){
                            // Any parse failure replaces the body with the network error string;
                            // when the session has expired, handling returns without showing a
                            // dialog.
                            errorMessage = getResources().getString(R.string.network_error_message);
                            if(!SessionTimer.sessionExpired){
                                errDialog.setMessage(errorMessage);
                                errDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }
                            else{
                                return;
                            }
                        }

                        break;
                }


        }
    }
}
