/*
 * Shows a dialog where the user enters an amount and picks one of their funding accounts from a
 * carousel. While the view is created it decrypts the logged-in user. It then either sends a
 * funding-source request through ApiRequestTask, with this fragment as the callback, or in offline
 * mode decrypts bundled JSON and passes it straight to onResponse. onResponse turns the JSON into
 * Account objects in fundingSources, binds them to the carousel, enables the close button and
 * hides the progress bar. It shows WalletError dialogs for HTTP 401, 408 and 500, for a failed
 * status and for unparsable data. The host sets its listeners before the view exists and reads the
 * choice through getSelectedSource, validateAmount and getAmount.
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

public class ReturnToBankFragment extends DialogFragment implements ApiCallback {

    private ImageButton closeButton;

    private EditText amountInput;

    private Button sendButton;

    private ProgressBar progressBar;

    /**
     * Its current position indexes fundingSources, which is handed to the adapter as the same list
     * object.
     */
    private CarouselView carousel;
    private CarouselTransformer carouselTransformer;
    /**
     * Set only by the Transaction constructor. When present, it prefills the amount and selects
     * the matching account after loading.
     */
    private Transaction transferRecord;

    private DebouncedClickListener closeListener, sendListener;
    private PreferenceStore securePrefs;
    
    /**
     * Sent as accountNo in the request. It stays null if decryption fails, because nothing else
     * assigns it.
     */
    private String loggedUser;

    /**
     * Filled by onResponse. It is empty until the first reply arrives, and getSelectedSource
     * returns null while it is empty.
     */
    private ArrayList<Account> fundingSources;
    /**
     * Set only by the boolean constructor; true uses bundled data instead of a network call.
     */
    private boolean offlineMode = false;

    /**
     * Used on recreation: online mode and no transfer record.
     */
    public ReturnToBankFragment() {
    }

    @SuppressLint("ValidFragment")
    public ReturnToBankFragment(boolean demo) {
        this.offlineMode = demo;
    }

    @SuppressLint("ValidFragment")
    public ReturnToBankFragment(Transaction transferRecord) {
        // Leaves offlineMode false, so a fragment built this way always fetches from the server.
        this.transferRecord = transferRecord;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar and applies a Holo light, minimum-width dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style
                .Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_return_to_bank, container);

        // Must run first, because onResponse may run synchronously below and uses the close
        // button, progress bar and carousel.
        initViews(view);
        getDialog().setCanceledOnTouchOutside(false);

        this.securePrefs = new PreferenceStore(getActivity());
        
        try {
            // Decrypted before the fetch, because fetchFundingSources sends it as accountNo.
            loggedUser = new String(LegacyAesCipher.decrypt(securePrefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
            // Failed to decrypt
        }
        
        // Created before either branch, since onResponse clears and fills it.
        fundingSources = new ArrayList<Account>();

        if (!offlineMode) {
            // Until the reply arrives, the close button stays disabled and the progress bar
            // visible.
            fetchFundingSources();
        }
        else {
            // The bundled data is decrypted and passed in with request code 121 and status 200. It
            // then takes the same parsing path as a live reply, while onCreateView is still
            // running.
            String jsonData = AesCipher.decrypt(ApiRequestTask.offlineFundingSources);
            onResponse(jsonData, 121, 200);
        }

        // A transparent window background lets the layout's own background show.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A listener the host has not set by this point leaves its button with no handler.
        sendButton.setOnClickListener(sendListener);
        closeButton.setOnClickListener(closeListener);
    }

    /**
     * Returns the account at the carousel's current position, or null while the list is empty.
     * With three accounts and the carousel on position 1, it returns the second account.
     */
    public Account getSelectedSource() {
        if (fundingSources.size() > 0) {
            return fundingSources.get(carousel.getCurrentPosition());
        }

        return null;
    }

    /**
     * Returns true and focuses the field when the amount is empty, a lone ".", or parses to zero;
     * otherwise it returns false. A lone "." is caught before parseFloat runs.
     */
    public boolean validateAmount() {
        if (amountInput.getText().toString().length() == 0
                || amountInput.getText().toString().trim().equalsIgnoreCase(".")
                || Float.parseFloat(amountInput.getText().toString())==0) {
            amountInput.setError(getResources().getString
                    (R.string.error_transfer_send_money_empty_amount));
            amountInput.requestFocus();
            return true;
        }

        return false;
    }

    /**
     * Only the amount is cleared; the carousel keeps its selection.
     */
    public void clearAmount() {
        amountInput.setText("");
    }

    public String getAmount() {
        return amountInput.getText().toString();
    }


    /**
     * Called from onCreateView before any reply can arrive.
     */
    public void initViews(View view) {

        carousel = (CarouselView)  view.findViewById(R.id.carousel);
        amountInput = (EditText) view.findViewById(R.id.txtAmount);
        amountInput.setFilters(new InputFilter[] { new DecimalInputFilter(7,2) });
        amountInput.setLongClickable(false);

        sendButton = (Button) view.findViewById(R.id.btnSend);
        closeButton = (ImageButton) view.findViewById(R.id.btnClose);
        // Stays disabled until onResponse runs, so the close button cannot be used while sources
        // load.
        closeButton.setEnabled(false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarSlider);

        carouselTransformer = new CarouselTransformer();
        carouselTransformer.setScale(1.0f);
        carousel.setTransformer(carouselTransformer);

        // Only the amount is prefilled here; the matching account is selected once the sources
        // load.
        if (transferRecord != null) {
            String amount = transferRecord.getAmount();
            // Strips commas, e.g. "2,000.50" becomes "2000.50".
            amount= amount.replace(",","");
            amountInput.setText(amount);
        }
    }

    public void setCloseListener(DebouncedClickListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setSendListener(DebouncedClickListener sendListener) {
        this.sendListener = sendListener;
    }

    private void fetchFundingSources() {
        ArrayList appUserData = new ArrayList(2);
        Map<String, String> appUserMap = new HashMap<String, String>();
        // Reads loggedUser, so it must run after the decryption in onCreateView.
        appUserMap.put("accountNo", loggedUser);
        appUserMap.put("TypeCode", "5001");
        // Request code 121 routes the reply to the matching case in onResponse.
        new ApiRequestTask(appUserMap, "api/BalanceInquiry/GetFundingSources", getActivity(), 121, "POST", this, false).execute(appUserData);
    }
    
    @Override
    public void onResponse(String postData, int requestCode) {

    }

    /**
     * Receives the fetch result; offline mode also calls it directly with status 200.
     */
    @Override
    public void onResponse(String response, int requestCode, int responseCode) {

        // Done before the activity check, so the dialog becomes closable and the spinner stops
        // even when nothing else runs.
        closeButton.setEnabled(true);
        progressBar.setVisibility(ProgressBar.GONE);

        // Returns when the fragment is detached, since everything below needs resources and a
        // fragment manager from the activity.
        if (getActivity() == null) {
            return;
        }

        // Three dialogs are prepared first; the status and the parse result below decide which one
        // appears.
        final WalletError walletDialog = new WalletError();
        walletDialog.setTitle(getResources().getString(R.string.app_name));
        walletDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                walletDialog.dismiss();

                // After the error is acknowledged, opens LoginActivity with ISTIMEOUT set to
                // false.
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                Bundle b=new Bundle();
                b.putBoolean("ISTIMEOUT",false);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        
        final WalletError walletDialogGeneric = new WalletError();
        walletDialogGeneric.setTitle(getResources().getString(R.string.app_name));
        walletDialogGeneric.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                walletDialogGeneric.dismiss();
            }
        });
        
        final WalletError dialogFundingFail = new WalletError();
        dialogFundingFail.setTitle(getResources().getString(R.string.app_name));
        dialogFundingFail.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialogFundingFail.dismiss();
                // Closing the failure dialog also closes this one, because there is no source to
                // pick.
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });
        
        // On 401 or 408 the login dialog shows the raw response, unless SessionTimer has already
        // flagged expiry, in which case nothing is shown.
        if (responseCode == 401 || responseCode == 408) {
            if (SessionTimer.sessionExpired) {
                return;
            }
            walletDialog.setMessage(response);
            walletDialog.show(getActivity().getFragmentManager(), "verify_error");
            return;
        }
        else if (responseCode == 500) {
            if (SessionTimer.sessionExpired) {
                return;
            }
            walletDialogGeneric.setMessage(response);
            walletDialogGeneric.show(getActivity().getFragmentManager(), "verify_error");
            return;
        }
        
        JSONObject jsonObject = null;

        // Only request code 121 is handled; any other code does nothing.
        switch (requestCode) {

            case 121:

                try {
                    jsonObject = new JSONObject(response);
                    // Success is a statusCode equal to ApiRequestTask.enabledValue; anything else
                    // shows the server's message.
                    if (jsonObject.getString("statusCode").equals(ApiRequestTask.enabledValue)){
                        JSONArray fundingArray = jsonObject.getJSONArray("data");

                        // Index of the funding source that matches the transfer's account; it
                        // stays -1 when none matches.
                        int transferAccountRawId = -1;
                        // Cleared so that a repeated reply replaces the list instead of appending
                        // to it.
                        fundingSources.clear();
                        for(int i=0;i<fundingArray.length();i++) {
                            JSONObject fundingObject = fundingArray.getJSONObject(i);

                            Account account = new Account();
                            account.setBalance(fundingObject.getString("availableBalanceNew"));

                            // A balance given as the literal string "null" is stored as "0".
                            if (fundingObject.getString("availableBalanceNew") != null && !fundingObject.getString("availableBalanceNew").equals("null")) {
                                account.setBalance(fundingObject.getString("availableBalanceNew"));
                            }
                            else {
                                account.setBalance("0");
                            }

                            account.setTitle(getResources().getString(R.string.home_title));

                            if (transferRecord != null) {
                                // Account numbers are matched without regard to case. If several
                                // match, the last index wins.
                                if (fundingObject.getString("accountNumber").equalsIgnoreCase(transferRecord.getAccountNumber())) {
                                    transferAccountRawId = i;
                                }
                            }

                            account.setAccountNumber(fundingObject.getString("accountNumber"));
                            account.setAccountType(fundingObject.getString("accountType"));

                            fundingSources.add(account);
                        }

                        // The transfer's account is not among the funding sources.
                        if (transferRecord != null && transferAccountRawId == -1) {
                            ((FavoriteActivity) getActivity()).showDeleteConfirmation(transferRecord);
                        }

                        // With an empty list, the failure dialog shows and the carousel gets no
                        // adapter. With a transfer record, this follows the delete confirmation
                        // above.
                        if (fundingArray.length() == 0) {
                            dialogFundingFail.setMessage(getResources().getString(R.string.funding_source_not_found));
                            dialogFundingFail.show(getActivity().getFragmentManager(), "verify_error");
                            return;
                        }

                        // Carousel positions therefore line up with indexes in fundingSources,
                        // which getSelectedSource relies on.
                        carousel.setAdapter(new TopupAdapter(getActivity(), fundingSources));

                        if (transferRecord != null)
                        {
                            // Scrolls to the transfer's account; e.g. a match at index 2 of four
                            // brings the third card into view.
                            carousel.scrollToPosition(transferAccountRawId);
                        }

                    }else{

                        // Falls back to the communication-error text when the message is missing,
                        // empty, or the literal "null".
                        String message=jsonObject.getString("message");
                        if(message==null || message.equals("") || message.equals("null")){

                            message=getResources().getString(R.string.communication_error_message);
                        }

                        walletDialogGeneric.setMessage(message);
                        walletDialogGeneric.show(getActivity().getFragmentManager(), "verify_error");
                    }

                }catch (Exception e){
                    // Any exception while parsing, a missing key included, ends here and shows the
                    // network-error message unless the session has expired.
                    response = getResources().getString(R.string.network_error_message);

                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    walletDialogGeneric.setMessage(response);
                    walletDialogGeneric.show(getActivity().getFragmentManager(), "verify_error");
                }


                break;

        }


    }

}
