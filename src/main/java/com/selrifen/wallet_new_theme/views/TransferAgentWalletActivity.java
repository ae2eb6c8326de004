/*
 * Loads the logged-in user's source and destination accounts, shows one list in a carousel, and
 * posts either a top-up or a transfer for the chosen account and the typed amount. onCreate
 * decrypts the stored user id, reads the Type extra and then calls initViews, which starts the
 * account request. The reply refills fromAccounts and toAccounts and binds one of them to the
 * carousel, depending on transferType. The send button validates the input, asks for confirmation
 * and calls executeTopUp or executeTransfer. Each of their replies shows a result dialog and
 * triggers a fresh account fetch. The static SessionTimer.sessionExpired flag, cleared in
 * onResume, keeps most error dialogs from appearing once a session has expired.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gtomato.android.ui.widget.CarouselView;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.TopupAdapter;
import app.model.Account;
import com.gtomato.android.ui.transformer.CarouselTransformer;

/**
 * Screen for either a top-up from a funding source or a transfer to another account, chosen by the
 * "Type" intent extra. Replies come back through onResponse, keyed by request code: 121 for
 * the account lists, 200 for a top-up and 400 for a transfer.
 */
public class TransferAgentWalletActivity extends VoiceHomeActivity implements ApiCallback {
    private Toolbar toolbar;
    /**
     * Decrypted user id, sent as accountNo, as sender and as the prefix of every transaction key;
     * stays null if decryption throws in onCreate.
     */
    private String loggedUser;
    /**
     * Set only by executeTransfer, together with transferAmount.
     */
    private String fundingSourceAccount;
    private String transferAmount;
    /**
     * Refreshed from selectedAccount on each send tap that passes the empty-list check.
     */
    private String selectedAccountNumber;
    private Button btnSend;
    private CarouselView carousel;
    private ProgressBar progressBar;
    /**
     * Filled from fromAccountDetails in the 121 reply and shown in the carousel when transferType
     * is 0.
     */
    private ArrayList<Account> fromAccounts;
    /**
     * Filled from toAccountDetails in the 121 reply and shown in the carousel for any other
     * transferType.
     */
    private ArrayList<Account> toAccounts;
    private CarouselTransformer transformer;
    /**
     * Read from IS_CUSTOMER with a default of true; only the favorite button's visibility depends
     * on it.
     */
    private boolean isCustomer;
    private ImageButton btnLogOut;
    private ImageButton btnFavorite;
    private RelativeLayout layoutNotification;
    private ImageView btnNotification;
    private Account selectedAccount;
    private EditText txtAmount;
    private TextView headerText;
    // 0: top up from a funding source, 1: transfer to another account
    private int transferType;
    private PreferenceStore preferences;
    private TextView notificationBadge;

    /**
     * Requires preferences, loggedUser and isCustomer to be set, because the badge key is built
     * from loggedUser and the favorite button depends on isCustomer. Both branches set the
     * notification badge from the same "_NotificationPending" flag.
     */
    private void initHeader() {
        btnLogOut = findViewById(R.id.btnLogOut);
        btnFavorite = findViewById(R.id.btnFavorite);
        btnNotification = findViewById(R.id.btnNotification);
        notificationBadge = findViewById(R.id.hotlist_hot);
        layoutNotification = findViewById(R.id.layoutNotification);
        //is customer
        if (isCustomer) {
            btnFavorite.setVisibility(View.VISIBLE);
            if (preferences.getBooleanOrFalse(loggedUser + "_NotificationPending"))
                notificationBadge.setVisibility(View.VISIBLE);
            else
                notificationBadge.setVisibility(View.GONE);
        } else {
            btnFavorite.setVisibility(View.GONE);
            if (preferences.getBooleanOrFalse(loggedUser + "_NotificationPending"))
                notificationBadge.setVisibility(View.VISIBLE);
            else
                notificationBadge.setVisibility(View.GONE);
        }
        // Every click handler on this screen puts its work in onSafeClick of a
        // DebouncedClickListener rather than in onClick.
        btnNotification.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent intent = new Intent(TransferAgentWalletActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        // Logging out is handed entirely to SessionManager.redirectToLogin; this screen is not
        // finished here.
        btnLogOut.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                SessionManager.redirectToLogin(TransferAgentWalletActivity.this);
            }
        });
        btnFavorite.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent intent = new Intent(TransferAgentWalletActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    /**
     * isCustomer is read before initHeader because initHeader branches on it. Both lists are
     * created before fetchFundingSources, so they already exist when the 121 reply clears and
     * fills them.
     */
    private void initViews() {
        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        initHeader();

        fromAccounts = new ArrayList<>();
        toAccounts = new ArrayList<>();

        fetchFundingSources();

        headerText = this.findViewById(R.id.textView);
        // Type 0 uses names[0] and every other value uses names[1], so the array needs at least
        // two entries.
        String[] names = getResources().getStringArray(R.array.transfer_agent_headers);

        if (transferType == 0)
            headerText.setText(names[0]);
        else headerText.setText(names[1]);
        carousel = this.findViewById(R.id.carouselWithDFCC);

        transformer = new CarouselTransformer();
        transformer.setScale(1.0f);
        carousel.setTransformer(transformer);

        txtAmount = this.findViewById(R.id.txtAmount);
        txtAmount.setFilters(new InputFilter[]{new DecimalInputFilter(7, 2)});
        txtAmount.setLongClickable(false);

        btnSend = this.findViewById(R.id.btnSend);

        progressBar = this.findViewById(R.id.progressBarSliderTo);

        // Send checks run in this order: the list for the current type must be non-empty, then the
        // amount must be usable, and only then is the confirmation dialog built. The request is
        // sent only from that dialog's OK button.
        btnSend.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                WalletError alert = new WalletError();
                alert.setTitle(getResources().getString(R.string.app_name));
                alert.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        alert.dismiss();
                    }
                });

                // The empty-list guard must come before updateSelectedAccount, which indexes the
                // list and would throw on an empty one.
                if (transferType == 0 && (fromAccounts == null || fromAccounts.size() == 0)) {
                    alert.setMessage(getResources().getString(R.string.funding_source_not_found));
                    alert.show(getFragmentManager(), "verify_error");
                    return;
                }
                if (transferType == 1 && (toAccounts == null || toAccounts.size() == 0)) {
                    alert.setMessage(getResources().getString(R.string.funding_source_not_found));
                    alert.show(getFragmentManager(), "verify_error");
                } else {
                    updateSelectedAccount();
                    selectedAccountNumber = selectedAccount.getAccountNumber();
                    // Short-circuit order matters. A blank field or a lone "." is rejected before
                    // parseFloat runs, since parseFloat would throw on either. "0.00" parses to 0
                    // and gets the empty-amount message, while "12.5" passes.
                    if (txtAmount.getText().toString().trim().equalsIgnoreCase("") || txtAmount.getText().toString().trim().equalsIgnoreCase(".") || Float.parseFloat(txtAmount.getText().toString()) == 0) {
                        alert.setMessage(getResources().getString(R.string.error_transfer_send_money_empty_amount));
                        alert.show(getFragmentManager(), "verify_error");
                    } else {
                        // The account shown at the moment of the tap is captured as final, so the
                        // OK listener uses it even if the carousel moves while the dialog is open.
                        final Account selected = transferType == 0 ? fromAccounts.get(carousel.getCurrentPosition()) : toAccounts.get(carousel.getCurrentPosition());
                        // The formatted amount is only for the message text; the request later
                        // sends the raw field text.
                        String amount = ApiRequestTask.formatAmount(new BigDecimal( txtAmount.getText().toString()));
                        preferences = new PreferenceStore(TransferAgentWalletActivity.this);
                        final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                        confirmation.setTitle(getResources().getString(R.string.app_name));
                        // The message shows the formatted amount, a space and the stored CURRENCY
                        // preference, followed by the account number.
                        String additional_text=amount + " "+preferences.getString("CURRENCY");
                        // Both strings are built, but only the one matching transferType is shown.
                        String topupString = String.format(getResources().getString(R.string.topup_message_confirmation_parameter),additional_text,selected.getAccountNumber());
                        String transferToString = String.format(getResources().getString(R.string.transfer_to_wallet_message_part),additional_text,selected.getAccountNumber());
                        if (transferType == 0)
                            confirmation.setMessage(topupString);
                        else
                            confirmation.setMessage(transferToString);
                        confirmation.setOkListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                // The amount string is passed before the field is cleared. Java
                                // strings are immutable, so clearing the field does not change
                                // what is sent.
                                confirmation.dismiss();
                                if (transferType == 0)
                                    executeTopUp(selected.getAccountNumber(), txtAmount.getText().toString());
                                else executeTransfer(selected.getAccountNumber(), txtAmount.getText().toString());
                                txtAmount.setText("");
                            }
                        });
                        confirmation.setCancelListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                confirmation.dismiss();
                            }
                        });
                        confirmation.show(getFragmentManager(), "logout_fragment");
                    }
                }
            }
        });


    }

    /**
     * Posts accountNo and TypeCode with request code 121, so the reply lands in the requestType
     * 121 branch of onResponse. Called from initViews and again after each top-up or transfer
     * reply, so the balances refresh. The list given to execute is empty; the form fields travel
     * in postparams.
     */
    private void fetchFundingSources() {
        ArrayList params = new ArrayList(2);
        Map<String, String> postparams = new HashMap<String, String>();
        postparams.put("accountNo", loggedUser);
        postparams.put("TypeCode", "5007");
        ApiRequestTask requestTask = new ApiRequestTask(postparams, "api/BalanceInquiry/GetFundingSourcesCaSaToCaSa", this, 121, "POST", false);
        requestTask.execute(params);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onResponse(String s, int i) {

    }

    /**
     * Reads from fromAccounts for a top-up (transferType 0) and from toAccounts otherwise.
     */
    public void updateSelectedAccount() {
        // carousel.getCurrentPosition() must be a valid index into the chosen list; the send
        // handler checks that the list is non-empty before calling this.
        selectedAccount = transferType == 0 ? fromAccounts.get(carousel.getCurrentPosition()) : toAccounts.get(carousel.getCurrentPosition());
    }

    /**
     * The status code is checked before the request code. A 401 or 408 shows sessionAlert, whose
     * OK opens LoginActivity with ISTIMEOUT false. A 500 shows the raw result in alert. Any other
     * code is parsed according to requestType. All three dialogs are built on every call, but at
     * most one is shown.
     */
    @Override
    public void onResponse(String result, int requestType, int responeCode) {
        final WalletError sessionAlert = new WalletError();
        sessionAlert.setTitle(getResources().getString(R.string.app_name));
        sessionAlert.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionAlert.dismiss();
                Intent intent = new Intent(TransferAgentWalletActivity.this, LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        final WalletError successAlert = new WalletError();
        successAlert.setTitle(getResources().getString(R.string.app_name));
        successAlert.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                successAlert.dismiss();
                TransferAgentWalletActivity.this.onBackPressed();
            }
        });
        final WalletError alert = new WalletError();
        alert.setTitle(getResources().getString(R.string.app_name));
        alert.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                alert.dismiss();
            }
        });
        // For 401, 408 and 500 nothing is shown once SessionTimer.sessionExpired is set.
        if (responeCode == 401 || responeCode == 408) {
            if (!SessionTimer.sessionExpired) {
                sessionAlert.setMessage(result);
                sessionAlert.show(getFragmentManager(), "verify_error");
            }
        } else if (responeCode == 500) {
            if (!SessionTimer.sessionExpired) {
                alert.setMessage(result);
                alert.show(getFragmentManager(), "verify_error");
            }
        } else {
            try {
                // Top-up reply. A statusCode equal to ApiRequestTask.enabledValue with a real
                // message shows successAlert, whose OK leaves the screen. A message of "", or the
                // literal text "null", counts as missing. For example, success with message "null"
                // shows communication_error_message_transfer, and a failed status with message ""
                // shows communication_error_message.
                if (requestType == 200) {
                    // The account fetch starts before the reply is parsed, so balances refresh
                    // whether the top-up succeeded or not.
                    fetchFundingSources();
                    try {
                        JSONObject responseObj = new JSONObject(result);
                        String status = responseObj.getString("statusCode");
                        if (status.equals(ApiRequestTask.enabledValue)) {
                            String message = responseObj.getString("message");
                            if (message != null && !message.equals("") && !message.equals("null")) {
                                successAlert.setMessage(message);
                                successAlert.show(getFragmentManager(), "verify_success");
                                return;
                            } else {
                                message = getResources().getString(R.string.communication_error_message_transfer);
                                // On success with no message and an expired session, the method
                                // returns without any dialog.
                                if (SessionTimer.sessionExpired) {
                                    return;
                                }
                                alert.setMessage(message);
                            }
                        } else {
                            String message = responseObj.getString("message");
                            if (message == null || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message);
                            }
                            alert.setMessage(message);
                        }
                        alert.show(getFragmentManager(), "verify_error");

                    } catch (Exception ee) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            alert.setMessage(message);
                            alert.show(getFragmentManager(), "verify_error");
                        }

                    }

                } else if (requestType == 400) {
                    fetchFundingSources();
                    try {
                        JSONObject responseObj = new JSONObject(result);
                        String status = responseObj.getString("statusCode");
                        if (status.equals(ApiRequestTask.enabledValue)) {
                            String message = responseObj.getString("message");
                            if (message != null && !message.equals("") && !message.equals("null")) {
                                successAlert.setMessage(message);
                                successAlert.show(getFragmentManager(), "verify_success");
                                return;
                            } else {
                                message = getResources().getString(R.string.communication_error_message_transfer);
                                if (SessionTimer.sessionExpired) {
                                    return;
                                }
                                alert.setMessage(message);
                            }
                        } else {
                            String message = responseObj.getString("message");
                            if (message == null || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message);
                            }
                            alert.setMessage(message);
                        }
                        alert.show(getFragmentManager(), "verify_error");


                    } catch (Exception ee) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            alert.setMessage(message);
                            alert.show(getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestType == 121) {
                    // The progress bar is hidden as soon as any account reply arrives, before
                    // parsing can fail.
                    progressBar.setVisibility(View.GONE);
                    try {
                        // Clearing both lists first makes each fetch replace the previous accounts
                        // instead of appending to them.
                        fromAccounts.clear();
                        toAccounts.clear();
                        JSONObject jsonObject = new JSONObject(result);
                        String status = jsonObject.getString("statusCode");
                        if (status.equals(ApiRequestTask.enabledValue)) {

                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONArray fromDetails = data.getJSONArray("fromAccountDetails");

                            for (int i = 0; i < fromDetails.length(); i++) {
                                JSONObject obj = fromDetails.getJSONObject(i);
                                Account acc = new Account();
                                acc.setBalance(obj.getString("availableBalanceNew"));
                                // org.json returns the text "null" for a JSON null, so a null
                                // balance becomes "0". A missing key makes getString throw, which
                                // leads to the network error message and may leave the lists
                                // partly filled.
                                if (obj.getString("availableBalanceNew") != null && !obj.getString("availableBalanceNew").equals("null"))
                                    acc.setBalance(obj.getString("availableBalanceNew"));
                                else
                                    acc.setBalance("0");
                                // Every account gets the same home_title string as its title.
                                acc.setTitle(getResources().getString(R.string.home_title));
                                acc.setAccountNumber(obj.getString("accountNumber"));
                                acc.setAccountType(obj.getString("accountType"));
                                fromAccounts.add(acc);
                            }
                            JSONArray toDetails = data.getJSONArray("toAccountDetails");

                            for (int i = 0; i < toDetails.length(); i++) {
                                JSONObject obj = toDetails.getJSONObject(i);
                                Account acc = new Account();
                                acc.setBalance(obj.getString("availableBalanceNew"));
                                if (obj.getString("availableBalanceNew") != null && !obj.getString("availableBalanceNew").equals("null"))
                                    acc.setBalance(obj.getString("availableBalanceNew"));
                                else
                                    acc.setBalance("0");
                                acc.setTitle(getResources().getString(R.string.home_title));
                                acc.setAccountNumber(obj.getString("accountNumber"));
                                acc.setAccountType(obj.getString("accountType"));
                                toAccounts.add(acc);
                            }
                            // If either list came back empty, an alert is shown and the carousel
                            // adapter is not replaced, even when the other list has entries.
                            if (toDetails.length() == 0 || fromDetails.length() == 0) {
                                alert.setMessage(getResources().getString(R.string.funding_source_not_found));
                                alert.show(getFragmentManager(), "verify_error");
                            } else {
                                // A new TopupAdapter over the list for the current type is built
                                // on each successful fetch.
                                if (transferType == 0) {

                                    TopupAdapter topupAdapter = new TopupAdapter(TransferAgentWalletActivity.this, fromAccounts);
                                    carousel.setAdapter(topupAdapter);
                                } else {

                                    TopupAdapter topupAdapter = new TopupAdapter(TransferAgentWalletActivity.this, toAccounts);
                                    carousel.setAdapter(topupAdapter);
                                }

                            }

                        } else {
                            // A failed statusCode shows the server's message, or
                            // communication_error_message when that message is "", "null" or
                            // absent as text.
                            String errorMessage = jsonObject.getString("message");
                            if (errorMessage == null || errorMessage.equals("") || errorMessage.equals("null"))
                                errorMessage = getResources().getString(R.string.communication_error_message);
                            alert.setMessage(errorMessage);
                            alert.show(getFragmentManager(), "verify_error");
                        }


                    } catch (Exception e) {

                        String errorMessage = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {

                            alert.setMessage(errorMessage);
                            alert.show(getFragmentManager(), "verify_error");
                        }


                    }
                }
            } catch (Exception ee) {
                String message = getResources().getString(R.string.network_error_message);

                if (!SessionTimer.sessionExpired) {
                    alert.setMessage(message);
                    alert.show(getFragmentManager(), "verify_error");
                }
            }

        }

    }

    /**
     * Posts to the same endpoint as executeTopUp but with its own typeCode and request code 400.
     * FundingSourceAccountNumber here holds the account chosen from toAccounts. The transaction
     * key is loggedUser followed directly by the current millisecond count, with no separator.
     */
    public void executeTransfer(String fundingSource, String amount) {

        this.fundingSourceAccount = fundingSource;
        this.transferAmount = amount;
        ArrayList params = new ArrayList(2);
        Map<String, String> postparams = new HashMap<String, String>();
        postparams.put("typeCode", "5001");
        postparams.put("amount", transferAmount);
        postparams.put("FundingSourceAccountNumber", fundingSourceAccount);
        postparams.put("transaction_Key", loggedUser + System.currentTimeMillis());
        postparams.put("sender", loggedUser);
        ApiRequestTask requestTask = new ApiRequestTask(postparams, "api/Transactions/ExecuteTransactions", this, 400, "POST", false);
        requestTask.execute(params);
    }

    /**
     * Uses request code 200 so its reply takes the top-up branch of onResponse; unlike
     * executeTransfer, it stores nothing in fields.
     */
    public void executeTopUp(String fundingSource, String amount) {

        ArrayList params = new ArrayList(2);
        Map<String, String> postparams = new HashMap<String, String>();
        postparams.put("typeCode", "1001");
        postparams.put("FundingSourceAccountNumber", fundingSource);
        postparams.put("amount", amount);
        postparams.put("transaction_Key", loggedUser + System.currentTimeMillis());
        postparams.put("sender", loggedUser);
        ApiRequestTask requestTask = new ApiRequestTask(postparams, "api/Transactions/ExecuteTransactions", this, 200, "POST", false);
        requestTask.execute(params);
    }

    /**
     * Also reached from the toolbar up button and from successAlert's OK, so each of them closes
     * the screen with the reverse slide.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * The decrypt call sits in a try with an empty catch, so any failure leaves loggedUser null,
     * and that null is then used in keys and request fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_agent_wallet);
        toolbar = (Toolbar) this.findViewById(R.id.toolbar_home);
        preferences = new PreferenceStore(this);
        try {
            loggedUser = new String(LegacyAesCipher.decrypt(preferences.getString(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }

        Bundle extras = getIntent().getExtras();
        // Without extras, or without a Type key, transferType stays 0, which selects the top-up
        // path.
        transferType = 0;
        if (extras != null) {
            transferType = extras.getInt("Type", 0);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Must run after preferences, loggedUser and transferType are set, because initViews
        // reads all three.
        initViews();

    }

    /**
     * Clears both static flags each time the screen comes back to the foreground, so dialogs
     * suppressed by a past expiry can appear again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled=false;
    }

}
