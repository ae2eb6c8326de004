/*
 * Shows a dialog where the user enters a top-up amount and picks a funding source from a carousel.
 * onCreateView binds the views and decrypts the logged-in account number. It then either requests
 * funding sources with request code 121, or, when built with useCachedData, passes the decrypted
 * cached blob straight to onResponse as a 200 reply. onResponse turns 401/408 into a dialog that
 * leads to LoginActivity and 500 into an error dialog. For code 121 it rebuilds fundingSources and
 * sets the carousel adapter. The host supplies the send and close listeners and reads the result
 * through getAmountText, validateAmount and getSelectedSource.
 */
package com.selrifen.wallet_new_theme.views;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.gtomato.android.ui.widget.CarouselView;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import com.gtomato.android.ui.transformer.CarouselTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionTimer;
import app.util.AesCipher;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.TopupAdapter;

import app.model.Account;
import app.model.Transaction;

public class TopUpFragment extends DialogFragment implements ApiCallback {

    private EditText amountInput;
    private Button sendButton;
    private ImageButton closeButton;
    private ProgressBar progressBar;
    private CarouselView carousel;
    private DebouncedClickListener sendListener;
    private DebouncedClickListener closeListener;
    /**
     * When true, the funding-source request is skipped and ApiRequestTask.dataBlobT is used as the
     * response.
     */
    private boolean useCachedData = false;
    private CarouselTransformer carouselTransformer;
    private ArrayList<Account> fundingSources;
    private PreferenceStore prefs;
    private String loggedUser;
    /**
     * When set, its amount fills the input and the carousel scrolls to the funding source with the
     * same account number.
     */
    private Transaction selectedAccount;

    public TopUpFragment() {
    }

    @SuppressLint("ValidFragment")
    public TopUpFragment(Transaction selectedAccount){
        this.selectedAccount = selectedAccount;
    }

    @SuppressLint("ValidFragment")
    public TopUpFragment(boolean useCachedData) {
        this.useCachedData = useCachedData;
    }

    /**
     * The reply comes back through this fragment's ApiCallback as onResponse(msg, 121,
     * statusCode). The 121 passed here must match the case in that switch.
     */
    private void loadFundingSources() {
        ArrayList<String> headerPreffix = new ArrayList<>(2);
        Map<String, String> params = new HashMap<>();
        params.put("accountNo", loggedUser);
        params.put("TypeCode", "1001");
        ApiRequestTask rt = new ApiRequestTask(params,
                "api/BalanceInquiry/GetFundingSources", this.getActivity(), 121, "POST", this,false);
        rt.execute(headerPreffix);
    }

    /**
     * Returns true when the amount is invalid, after setting an error on the field. Cases: "" and
     * "." are caught by the first two tests, before parseFloat, which would throw on them. "0.00"
     * parses to 0 and is also rejected. The "." test trims but the others do not.
     */
    public boolean validateAmount() {
        if (amountInput.getText().toString().length() == 0 || amountInput.getText().toString().trim().equalsIgnoreCase(".") || Float.parseFloat(amountInput.getText().toString()) == 0) {

            amountInput.setError(getResources().getString(R.string.error_transfer_send_money_empty_amount));
            amountInput.requestFocus();
            return true;
        }
        return false;
    }

    public void clearAmount() {
        amountInput.setText("");
    }

    public String getAmountText() {
        return amountInput.getText().toString();
    }

    @Override
    public void onResponse(String msg, int requestCode) {

    }

    /**
     * fundingSources is created in onCreateView, so call this only after the view exists. An empty
     * list returns null; otherwise the item at the carousel's current position is returned.
     */
    public Account getSelectedSource() {
        if (fundingSources.size() > 0) {
            return fundingSources.get(carousel.getCurrentPosition());
        }
        return null;
    }

    /**
     * Runs inside onCreateView, before fundingSources or loggedUser are set.
     */
    public void bindViews(View view) {
        carousel = (CarouselView) view.findViewById(R.id.carousel);
        amountInput = (EditText) view.findViewById(R.id.txtAmount);
        amountInput.setFilters(new InputFilter[]{new DecimalInputFilter(7,2)});
        amountInput.setLongClickable(false);
        sendButton = (Button) view.findViewById(R.id.btnSend);
        closeButton = (ImageButton) view.findViewById(R.id.btnClose);
        // Close stays disabled until onResponse runs, so the dialog cannot be closed while the
        // funding-source load is pending.
        closeButton.setEnabled(false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarSlider);
        carouselTransformer = new CarouselTransformer();
        carouselTransformer.setScale(1.f);
        carousel.setTransformer(carouselTransformer);
        if(selectedAccount!=null){
            // Strips grouping commas so the value parses as a number, e.g. "1,250.00" becomes
            // "1250.00".
            String amount = selectedAccount.getAmount().replace(",", "");
            amountInput.setText(amount);
        }else{
            amountInput.setText("");
        }


    }

    public void setCloseListener(DebouncedClickListener listener) {
        closeListener = listener;
    }

    public void setSendListener(DebouncedClickListener listener) {
        sendListener = listener;
    }

    /**
     * This overload does all the response handling; the two-argument one is empty. It first
     * re-enables Close and hides the progress bar. If the fragment has no activity any more,
     * nothing else happens.
     */
    @Override
    public void onResponse(String msg, int requestCode, int statusCode) {
        closeButton.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        if (getActivity() != null) {
            final WalletError sessionDialog = new WalletError();
            sessionDialog.setTitle(getResources().getString(R.string.app_name));
            sessionDialog.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    sessionDialog.dismiss();
                    Intent nextScreen = new Intent(getActivity(), LoginActivity.class);
                    Bundle postdata = new Bundle();
                    postdata.putBoolean("ISTIMEOUT", false);
                    nextScreen.putExtras(postdata);
                    startActivity(nextScreen);
                }
            });
            final WalletError errorDialog = new WalletError();
            errorDialog.setTitle(getResources().getString(R.string.app_name));
            errorDialog.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    errorDialog.dismiss();
                }
            });
            final WalletError emptyDialog = new WalletError();
            emptyDialog.setTitle(getResources().getString(R.string.app_name));
            emptyDialog.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    emptyDialog.dismiss();
                    if(getDialog()!=null){
                        getDialog().dismiss();
                    }

                }
            });
            // For session (401/408) and server (500) errors no dialog is shown once
            // SessionTimer.sessionExpired is set.
            if (statusCode == 401 || statusCode == 408) {
                if(SessionTimer.sessionExpired) return;
                sessionDialog.setMessage(msg);
                sessionDialog.show(getActivity().getFragmentManager(), "verify_error");
                return;
            } else if (statusCode == 500) {
                if(SessionTimer.sessionExpired) return;
                errorDialog.setMessage(msg);
                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                return;
            }

            switch (requestCode) {
                case 121:
                    try {
                        JSONObject response = new JSONObject(msg);
                        String status = response.getString("statusCode");
                        if(status.equals(ApiRequestTask.enabledValue)){
                            JSONArray data = response.getJSONArray("data");

                            // The list is cleared first so a repeated response replaces the
                            // sources instead of adding duplicates. selected stays -1 unless an
                            // account number matches selectedAccount, ignoring case.
                            fundingSources.clear();
                            int selected = -1;
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject json_obj = data.getJSONObject(i);
                                Account a = new Account();
                                a.setBalance(json_obj.getString("availableBalanceNew"));
                                // Replaces the value set on the line above, turning a missing or
                                // literal "null" balance into "0".
                                a.setBalance(json_obj.getString("availableBalanceNew") != null && !json_obj.getString("availableBalanceNew").equals("null") ? json_obj.getString("availableBalanceNew") : "0");
                                a.setTitle(getResources().getString(R.string.home_title));
                                a.setAccountNumber(json_obj.getString("accountNumber"));
                                if(selectedAccount!=null){
                                    if(json_obj.getString("accountNumber").equalsIgnoreCase(selectedAccount.getAccountNumber())) selected = i;
                                }
                                a.setAccountType(json_obj.getString("accountType"));
                                fundingSources.add(a);
                            }
                            // A preselected account with no matching funding source is passed to
                            // the host's showDeleteConfirmation. This cast requires the host
                            // activity to be FavoriteActivity.
                            if(selectedAccount!=null && selected == -1){
                                ((FavoriteActivity)getActivity()).showDeleteConfirmation(selectedAccount);
                            }
                            // When the list is empty, the emptyDialog's OK closes both itself and
                            // this top-up dialog.
                            if(data.length()==0){
                                emptyDialog.setMessage(getResources().getString(R.string.funding_source_not_found));
                                emptyDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }else{
                                carousel.setAdapter(new TopupAdapter(getActivity(), fundingSources));
                                if(selectedAccount!=null) carousel.scrollToPosition(selected);
                            }
                        }else{

                            final String message = response.getString("message");
                            // An empty or literal "null" server message is replaced by the generic
                            // communication error text.
                            errorDialog.setMessage(message == null || message.equals("") || message.equals("null") ? getResources().getString(R.string.communication_error_message) : message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }



                    } catch (Exception e) {
                        // Any parsing error in the 121 branch, including a missing key, is shown
                        // as a network error unless the session has expired.
                        msg = getResources().getString(R.string.network_error_message);
                        if(SessionTimer.sessionExpired) return;
                        errorDialog.setMessage(msg);
                        errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                    }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // this will make DialogFragment use theme with no title bar
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_top_up,
                container);
        bindViews(view);
        // Only Close or the host's own listeners can end the dialog; a tap outside it does not.
        getDialog().setCanceledOnTouchOutside(false);
        fundingSources = new ArrayList<>();
        prefs = new PreferenceStore(getActivity());

        try {
            loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }

        if (!useCachedData) {
            loadFundingSources();
        } else {

            // The cached reply is handled synchronously before the view is returned, so the
            // carousel is filled and Close is enabled straight away.
            onResponse(AesCipher.decrypt(ApiRequestTask.dataBlobT), 121, 200);
        }
        // A transparent window background lets the layout's own shape show instead of the theme's
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached only here. Set them with setSendListener and setCloseListener
        // before the dialog is shown; a listener set after this point is never attached.
        sendButton.setOnClickListener(sendListener);
        closeButton.setOnClickListener(closeListener);
    }


}
