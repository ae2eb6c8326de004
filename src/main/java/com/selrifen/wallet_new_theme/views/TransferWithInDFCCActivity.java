/*
 * Lets the user send money from one of their funding accounts to a 12-character receiver account.
 * onCreate decrypts the stored user and builds the form in setupViews, then asks for funding
 * sources (request 122), whose reply fills the carousel. The send button checks the inputs before
 * any network call. Every reply comes back through the three-argument onResponse, which branches
 * first on errorType and then on requestId; a successful 502 can offer a favourite (1000), and a
 * favourite whose account is no longer listed can be removed (400). Shared fields such as
 * accounts, transaction and pendingData carry state from one reply to the next step.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gtomato.android.ui.widget.CarouselView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.DialogAddToFavoriteNickName;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import com.gtomato.android.ui.transformer.CarouselTransformer;
import app.model.Account;
import app.model.Transaction;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.TopupAdapter;

/**
 * Transfer form for this screen. It loads the funding accounts into a carousel, checks the
 * receiver (request 501), and then runs the transfer (request 502) after the user confirms. It can
 * also add or remove a favourite. All request outcomes are routed through onResponse by
 * request id.
 */
public class TransferWithInDFCCActivity extends VoiceHomeActivity implements ApiCallback {
    /**
     * Shows one card per entry of accounts; its current position picks the funding account at
     * send, verify and execute time.
     */
    private CarouselView carousel;

    /**
     * Amount as typed, without grouping commas; executeTransfer sends this text, not lastAmount.
     */
    private EditText amountInput;
    /**
     * Receiver account number; the send check requires exactly 12 characters, and the watcher
     * below moves focus once 12 are typed.
     */
    private EditText toAccountInput;
    private ImageButton voiceButton;
    private CarouselTransformer carouselTransformer;
    private ProgressBar progressBar;
    private ArrayList<String> placeholders;
    private ArrayList<Account> accounts;
    private Button sendButton;
    private EditText remarkInput;
    /**
     * Read from session key IS_CUSTOMER, defaulting to true; it decides whether the favourites and
     * voice buttons are shown.
     */
    private boolean isCustomer;
    /**
     * True only when the launching intent carried ISFROMFEVORITE as true; onBackPressed uses it to
     * pick where to go back to.
     */
    private boolean fromFavorite;
    /**
     * Favourite being replayed, or null for a plain transfer; the request 122 reply compares its
     * account number against each funding source.
     */
    private Transaction transaction;
    private int selectedHotListSelection = -1;
    /**
     * Account number of the carousel's current card, refreshed on each send tap and again in
     * verifyReceiver and executeTransfer.
     */
    private String fundingSourceAccount;
    private ImageButton logOutButton;
    private TextView hotlistBadge;
    private PreferenceStore session;
    private String user;
    private boolean allowFundTransfer;
    private ImageView notificationIcon;
    private ImageButton favoriteButton;
    /**
     * Built in setupVoiceAndContact with a close listener that only dismisses it.
     */
    private ContactNumberFragment contactNumberFragment;
    private Toolbar toolbar;
/**
 * The data field of a successful 502 reply, later passed to showAddFavoriteDialog as the refNo for
 * the favourite.
 */
private String pendingData;

    /**
     * Must run after isCustomer, session and user are set, because both the button visibility and
     * the badge key depend on them.
     */
    private void bindViews() {
        logOutButton = findViewById(R.id.btnLogOut);
        favoriteButton = findViewById(R.id.btnFavorite);
        notificationIcon = findViewById(R.id.btnNotification);
        hotlistBadge = findViewById(R.id.hotlist_hot);


        // The badge rule is the same for both roles: it is shown only when the session flag for
        // this user's pending notification is true. Only the favourites button depends on
        // isCustomer.
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (!session.getBooleanOrFalse(user + "_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);

            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!session.getBooleanOrFalse(user + "_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);

            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }


        // Opens the notification list with a slide-in animation; the click goes through
        // DebouncedClickListener like every other button here.
        notificationIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent it = new Intent(TransferWithInDFCCActivity.this, NotificationActivity.class);
                startActivity(it);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        // Logging out is left to SessionManager.redirectToLogin.
        logOutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(TransferWithInDFCCActivity.this);
            }
        });

        // Hidden for non-customers above, so this listener only matters when isCustomer is true.
        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent it = new Intent(TransferWithInDFCCActivity.this, FavoriteActivity.class);
                startActivity(it);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    /**
     * Posts the reference and nickname to the add-favourite endpoint under request id 1000; the
     * reply is handled in the 1000 branch of onResponse.
     */
    @SuppressLint("StaticFieldLeak")
    private void addToFavorite(String refNo, String nickName) {

        ArrayList<Object> args = new ArrayList<Object>(2);
        String url = "api/AddToFavourite/AddToFavourite";
        Map<String, String> values = new HashMap<>();
        values.put("refNo", refNo);
        values.put("nickname", nickName);
        // The args list is passed to execute with nothing added to it; the request data travels in
        // values.
        new ApiRequestTask(values, url, this, 1000, "POST", false).execute(args);
    }


    /**
     * Posts the favourite's id as templateId under request id 400; a successful reply shows the
     * server message and OK then leaves the screen through onBackPressed.
     */
    @SuppressLint("StaticFieldLeak")
    private void removeFromFavorite(Transaction transaction) {
        ArrayList<Object> args = new ArrayList<Object>(2);
        String url = "api/AddToFavourite/RemoveFromFavourite";
        Map<String, String> values = new HashMap<>();
        // Concatenating with an empty string turns the id into its text form for the string map.
        values.put("templateId", transaction.getId() + "");
        new ApiRequestTask(values, url, this, 400, "POST", false).execute(args);

    }

    /**
     * Builds the form and wires the send button, then calls bindViews and setupVoiceAndContact
     * last, because both read isCustomer, which is set here.
     */
    private void setupViews() {

        this.accounts = new ArrayList<>();
        this.placeholders = new ArrayList<>();

        this.placeholders.add("");
        this.placeholders.add("");
        this.placeholders.add("");
        this.placeholders.add("");
        this.placeholders.add("");
        // Both flags default to true when the session has no value for them.
        this.isCustomer = session.getBooleanOrTrue("IS_CUSTOMER");
        this.allowFundTransfer = session.getBooleanOrTrue("ALLOW_FUND_TRANSFER_WITHIN_DFCC");

        this.carousel = (CarouselView) this.findViewById(R.id.carouselWithDFCC);
        this.carouselTransformer = new CarouselTransformer();

        // A scale of 1.0 keeps every carousel card at full size.
        this.carouselTransformer.setScale(1.0f);
        this.carousel.setTransformer(this.carouselTransformer);
        this.amountInput = (EditText) this.findViewById(R.id.txtAmountWithinDFCC);
        // DecimalInputFilter is built with 7 and 2, limiting what can be typed into the amount
        // field.
        amountInput.setFilters(new InputFilter[]{new DecimalInputFilter(7, 2)});
        this.amountInput.setLongClickable(false);
        this.toAccountInput = (EditText) this.findViewById(R.id.txtDFCCToAccount);
        this.toAccountInput.setLongClickable(false);

        // Only afterTextChanged does anything; the other two callbacks are required by TextWatcher
        // and left empty.
        this.toAccountInput.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing the twelfth character, the length the send check requires, jumps straight
                // to the amount field; shorter or longer text leaves focus where it is.
                if (editable.length() == 12) {

                    amountInput.requestFocus();
                }
            }
        });
        this.remarkInput = (EditText) this.findViewById(R.id.txtRemarkWithinDfcc);
        this.remarkInput.setLongClickable(false);
        Intent intent = getIntent();
        // Opened from a favourite: the favourite's amount, remark and receiver are copied into the
        // form, and transaction stays set for the request 122 reply.
        if ((getIntent().hasExtra("ISFROMFEVORITE")) && intent.getBooleanExtra("ISFROMFEVORITE", false)) {

            fromFavorite = intent.getBooleanExtra("ISFROMFEVORITE", false);
            transaction = intent.getParcelableExtra("Transaction");
            // Grouping commas are stripped so the field holds a plain number, e.g. "1,250.00"
            // becomes "1250.00".
            String amount = transaction.getAmount().replace(",", "");
            amountInput.setText(amount);
            remarkInput.setText(transaction.getRemark());
            toAccountInput.setText(transaction.getBeneficiaryAccountNo());
        }
        this.sendButton = (Button) this.findViewById(R.id.btnSendWithinDFCC);
        progressBar = (ProgressBar) this.findViewById(R.id.progressBarSliderWithDFCC);

        // Checks run in order and the first failure picks the alert text; only when all pass does
        // verifyReceiver run, with no alert shown.
        this.sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The funding account is read from the carousel card shown at the moment of the
                // tap.
                if (accounts.size() > 0)
                    fundingSourceAccount = accounts.get(carousel.getCurrentPosition()).getAccountNumber();

                final WalletError alert =
                        new WalletError();
                alert.setTitle(getResources().getString(R.string.app_name));
                alert.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        alert.dismiss();
                    }
                });
                // Starts as the no-funding-source text, which is what the user sees when accounts
                // is empty.
                String message = getResources().getString(R.string.funding_source_not_found);
                if (accounts.size() != 0) {
                    if (toAccountInput.getText().toString().length() == 0) {
                        message = getResources().getString(R.string.error_please_enter_account_no_to_transfer);
                    } else if (toAccountInput.getText().toString().length() != 12) {
                        message = getResources().getString(R.string.error_please_enter_valid_account_no_to_transfer);
                    } else if (toAccountInput.getText().toString().equals(fundingSourceAccount)) {
                        message = getResources().getString(R.string.error_please_enter_valid_mobile_casa_to_casa);
                    } else if (amountInput.getText().toString().trim().equalsIgnoreCase("") || amountInput.getText().toString().trim().equalsIgnoreCase(".") || Float.parseFloat(amountInput.getText().toString()) == 0) {
                        message = getResources().getString(R.string.error_transfer_send_money_empty_amount);
                    } else {

                        if (accounts.size() != 0) {
                            // The return skips the alert below; the next step is the 501 reply in
                            // onResponse.
                            verifyReceiver(amountInput.getText().toString());
                            return;
                        } else {
                            message = getResources().getString(R.string.funding_source_not_found);

                        }
                    }


                    alert.setMessage(message);
                    alert.show(getFragmentManager(), "verify_error");
                } else {
                    alert.setMessage(message);
                    alert.show(getFragmentManager(), "verify_error");
                }
            }
        });
        bindViews();
        setupVoiceAndContact();
    }

    /**
     * Requests the user's funding sources under id 122; the reply fills accounts and the carousel.
     * onCreate calls this after setupViews so the carousel and progress bar already exist.
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchFundingSources() {
        ArrayList<Object> args = new ArrayList<Object>(2);
        String url = "api/BalanceInquiry/GetFundingSources";
        Map<String, String> values = new HashMap<>();
        // The decrypted user from onCreate is sent as accountNo.
        values.put("accountNo", user);
        values.put("TypeCode", "1001");
        new ApiRequestTask(values, url, this, 122, "POST", false).execute(args);
    }

    /**
     * Asks for a nickname for the reference from the 502 reply; OK only proceeds when
     * validateNickName passes, and cancelling leaves the screen through onBackPressed.
     */
    private void showAddFavoriteDialog(String refNo) {

        final DialogAddToFavoriteNickName alert =
                new DialogAddToFavoriteNickName();
        alert.setTitle(getResources().getString(R.string.add_nickname));
        alert.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (alert.validateNickName()) {
                    alert.dismiss();
                    // The dialog is dismissed before the request starts; the server reply arrives
                    // in the 1000 branch of onResponse.
                    addToFavorite(refNo, alert.getNickName());
                }
            }
        });
        alert.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                alert.dismiss();
                onBackPressed();
            }
        });
        alert.show(getFragmentManager(), "verify_error");
    }

    /**
     * Sets up the voice button and the contact picker; called from setupViews after isCustomer is
     * known.
     */
    private void setupVoiceAndContact() {
        voiceButton = findViewById(R.id.btnVoice);

        // The voice button is hidden for non-customers, but its listener is still attached.
        if (!isCustomer)
            voiceButton.setVisibility(View.GONE);
        this.voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Dexter asks for RECORD_AUDIO first; speech recognition starts only once every
                // requested permission is granted.
                Dexter.withActivity(TransferWithInDFCCActivity.this)
                        .withPermissions(
                                Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continuing lets the system permission prompt appear again
                                // instead of a custom rationale.
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport response) {
                                if (response.areAllPermissionsGranted()) {
                                    // Even with the permission granted, the recognizer starts only
                                    // when the session flag ISVOICE is true; otherwise an alert is
                                    // shown.
                                    if (session.getBooleanOrFalse("ISVOICE")) {
                                        final Intent intents = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                                        intents.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        // The recognizer may return up to 5 candidate phrases.
                                        intents.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

                                        // Request code 1234 is the one onActivityResult checks to
                                        // reset the button image set on the next line.
                                        startActivityForResult(intents, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {

                                        final WalletError alert =
                                                new WalletError();
                                        alert.setTitle(getResources().getString(R.string.app_name));
                                        alert.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                alert.dismiss();
                                            }
                                        });
                                        alert.setMessage(getResources().getString(R.string.google_app_enable));
                                        alert.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                // Checked separately from the granted case, so a permanent denial
                                // leads to the app's permission dialog from AppUtils.
                                if (response.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(TransferWithInDFCCActivity.this);
                                }

                            }
                        }).check();


            }
        });


        // Only the close listener is set here.
        this.contactNumberFragment = new ContactNumberFragment(this, 1000);
        this.contactNumberFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                contactNumberFragment.dismiss();
            }
        });
    }


    /**
     * The toolbar's up arrow follows the same path as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }



    /**
     * Sends the receiver check (request 501) for the current carousel account and the typed
     * receiver account; the send button calls it only after its checks pass, and the 501 reply
     * decides whether executeTransfer runs.
     */
    @SuppressLint("StaticFieldLeak")
    public void verifyReceiver(String amount) {
        ArrayList<Object> args = new ArrayList<Object>(2);
        // Fails with an index error when accounts is empty; the send button only calls this when
        // accounts holds at least one entry.
        fundingSourceAccount = accounts.get(carousel.getCurrentPosition()).getAccountNumber();
        lastAmount = amount;
        String url = "api/Customer/FundTransferReceiverVerification";
        Map<String, String> values = new HashMap<>();
        values.put("typeCode", "5009");
        values.put("fundingSourceAccountNumber", fundingSourceAccount);
        values.put("fundingSourceReceiverAccountNumber", toAccountInput.getText().toString());
        values.put("amount", amount);
        values.put("sender", user);
        new ApiRequestTask(values, url, this, 501, "POST", false).execute(args);
    }
    private String lastAmount;
    /**
     * Runs the transfer (request 502) with the current form values; it is called only from the OK
     * button of the confirmation shown for a successful 501 reply.
     */
    @SuppressLint("StaticFieldLeak")
    public void executeTransfer() {
        // Re-reads the carousel position so the account sent matches the card on screen at confirm
        // time.
        fundingSourceAccount = accounts.get(carousel.getCurrentPosition()).getAccountNumber();
        ArrayList<Object> args = new ArrayList<Object>(2);
        String url = "api/Transactions/ExecuteTransactions";

        Map<String, String> values = new HashMap<>();
        values.put("typeCode", "5009");
        values.put("fundingSourceAccountNumber", fundingSourceAccount);
        values.put("fundingSourceReceiverAccountNumber", toAccountInput.getText().toString());
        // The amount and receiver are read from the fields again rather than from lastAmount.
        values.put("amount", amountInput.getText().toString());
        values.put("sender", user);
        values.put("Remark", remarkInput.getText().toString());


        // The reply lands in the 502 branch of onResponse, which stores the data field in
        // pendingData.
        new ApiRequestTask(values, url, this, 502, "POST", false).execute(args);
    }


    /**
     * Handles every request's reply. All dialogs are built first, then errorType 401/408 and 500
     * are handled before any parsing, and the remaining replies go by requestId.
     * SessionTimer.sessionExpired suppresses most dialogs, so nothing is stacked over an expired
     * session.
     */
    @Override
    public void onResponse(String message, int requestId, int errorType) {
        String title = getResources().getString(R.string.app_name);
        // Its OK opens LoginActivity with ISTIMEOUT false; it is shown for errorType 401 or 408.
        final WalletError timeOutDialog = new WalletError();

        timeOutDialog.setTitle(title);
        timeOutDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                timeOutDialog.dismiss();
                Intent it = new Intent(TransferWithInDFCCActivity.this, LoginActivity.class);
                Bundle bundleVal = new Bundle();
                bundleVal.putBoolean("ISTIMEOUT", false);
                it.putExtras(bundleVal);
                startActivity(it);
            }
        });
        final WalletError networkErrorDialog = new WalletError();
        networkErrorDialog.setTitle(getResources().getString(R.string.app_name));
        networkErrorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                networkErrorDialog.dismiss();
            }
        });
        // General alert for failed status codes, blank messages and parse errors; OK only
        // dismisses it.
        final WalletError alert =
                new WalletError();
        alert.setTitle(getResources().getString(R.string.app_name));
        alert.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                alert.dismiss();


            }
        });

        // Its OK dismisses it and leaves the screen through onBackPressed; used after favourite
        // changes and when no funding source exists.
        final WalletError addFavoriteDialog =
                new WalletError();
        addFavoriteDialog.setTitle(getResources().getString(R.string.app_name));
        addFavoriteDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                addFavoriteDialog.dismiss();
                onBackPressed();
            }
        });

        // Asks whether to save the finished transfer as a favourite; OK opens the nickname dialog
        // with pendingData, and cancel leaves the screen.
        final WalletAddToFavoriteConfirmation confirmFavoriteDialog =
                new WalletAddToFavoriteConfirmation();
        confirmFavoriteDialog.setTitle(getResources().getString(R.string.app_name));

        confirmFavoriteDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmFavoriteDialog.dismiss();
                // pendingData is read when OK is tapped, so it holds the data of the latest
                // successful 502 reply.
                showAddFavoriteDialog(pendingData);
            }
        });

        confirmFavoriteDialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmFavoriteDialog.dismiss();
                onBackPressed();
            }
        });
        String msg = "";

        // 401 and 408 lead to the login dialog, 500 to a dismiss-only dialog; neither parses the
        // message.
        if ((errorType == 401) || (errorType == 408)) {
            if (!SessionTimer.sessionExpired) {
                timeOutDialog.setMessage(message);
                timeOutDialog.show(getFragmentManager(), "verify_error");
            }

        } else if (errorType == 500) {
            if (!SessionTimer.sessionExpired) {
                networkErrorDialog.setMessage(message);
                networkErrorDialog.show(getFragmentManager(), "verify_error");
            }

        } else {
            // This outer catch covers exceptions the inner handlers do not, such as non-JSON
            // exceptions in the 400 branch, whose own catch takes only JSONException.
            try {
                // Receiver check: a non-blank success message is shown in a confirmation whose OK
                // starts executeTransfer; cancel just closes it.
                if (requestId == 501) {
                    try {
                        JSONObject jsonObj = new JSONObject(message);
                        String statusCode = jsonObj.getString("statusCode");
                        // A statusCode equal to ApiRequestTask.enabledValue counts as success. A
                        // missing statusCode or message key makes getString throw, which the catch
                        // turns into the network error text.
                        if ((statusCode.equals(ApiRequestTask.enabledValue))) {
                            msg = jsonObj.getString("message");
                            // The "null" comparison catches a JSON null, which getString returns
                            // as the text "null"; a blank or null message is shown as the transfer
                            // communication error.
                            if ((msg == null) || (msg.equals("")) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message_transfer);
                                if (!SessionTimer.sessionExpired) {
                                    alert.setMessage(msg);
                                    alert.show(getFragmentManager(), "verify_error");
                                }

                            } else {
                                final WalletAddToFavoriteConfirmation confirmation =
                                        new WalletAddToFavoriteConfirmation();
                                confirmation.setTitle(getResources().getString(R.string.app_name));

                                confirmation.setMessage(msg);
                                confirmation.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        confirmation.dismiss();
                                        // The transfer request is sent only after the user accepts
                                        // the server's text.
                                        executeTransfer();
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


                        } else {
                            // On a failed status the server message is shown, or the general
                            // communication error when it is blank.
                            msg = jsonObj.getString("message");
                            if ((msg == null) || (msg.equals("")) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message);
                            }
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }

                    } catch (Exception e) {
                        msg = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestId == 502) {
                    // Transfer result: with a non-blank success message the user is offered a
                    // favourite, or leaves the screen when EnableAddToFavorite is off.
                    try {
                        JSONObject jsonObj = new JSONObject(message);
                        String statusCode = jsonObj.getString("statusCode");
                        if ((statusCode.equals(ApiRequestTask.enabledValue))) {
                            msg = jsonObj.getString("message");
                            // Read before the blank-message check, so a reply with no data key
                            // throws here and shows the network error even when the transfer
                            // succeeded.
                            pendingData = jsonObj.getString("data");
                            if ((msg == null) || (msg.equals("")) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message_transfer);
                                if (!SessionTimer.sessionExpired) {
                                    final WalletError networkErrorDialog2 = new WalletError();
                                    networkErrorDialog2.setTitle(getResources().getString(R.string.app_name));
                                    networkErrorDialog2.setOkListener(new DebouncedClickListener() {
                                        @Override
                                        public void onSafeClick(View v) {
                                            networkErrorDialog2.dismiss();
                                        }
                                    });
                                    networkErrorDialog2.setMessage(msg);
                                    networkErrorDialog2.show(getFragmentManager(), "verify_error");
                                }
                            } else {
                                // The server's success text becomes the body of the add-favourite
                                // question.
                                confirmFavoriteDialog.setMessage(msg);

                                // EnableAddToFavorite defaults to false, so without it a
                                // successful transfer goes straight back.
                                if (session.getBooleanOrFalse("EnableAddToFavorite")) {
                                    confirmFavoriteDialog.show(getFragmentManager(), "favorite_fragment");
                                } else {
                                    onBackPressed();
                                }

                            }
                        } else {

                            msg = jsonObj.getString("message");
                            if ((msg == null) || (msg.equals("")) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message);
                            }
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }

                    } catch (Exception e) {
                        msg = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }

                    }
                } else if (requestId == 100) {
                    // A non-blank success message here is shown in the dialog whose OK leaves the
                    // screen.
                    try {
                        JSONObject jsonObj = new JSONObject(message);
                        String statusCode = jsonObj.getString("statusCode");
                        if ((statusCode.equals(ApiRequestTask.enabledValue))) {
                            msg = jsonObj.getString("message");
                            if ((msg == null) || (msg.equals("")) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message_transfer);

                                if (!SessionTimer.sessionExpired) {
                                    alert.setMessage(msg);
                                    alert.show(getFragmentManager(), "verify_error");
                                }

                            } else {

                                addFavoriteDialog.setMessage(msg);
                                addFavoriteDialog.show(getFragmentManager(), "favorite_fragment");

                            }
                        } else {
                            msg = jsonObj.getString("message");
                            if ((msg == null) || (msg.equals("")) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message);
                            }
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }

                    } catch (Exception e) {
                        msg = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }

                    }
                } else if (requestId == 122) {
                    // The spinner is hidden as soon as any reply arrives, whether it succeeds or
                    // not.
                    progressBar.setVisibility(View.GONE);
                    try {
                        // Clearing first keeps a repeated reply from duplicating cards; if parsing
                        // fails partway, accounts keeps the entries read so far.
                        this.accounts.clear();
                        JSONObject root = new JSONObject(message);
                        String statusCode = root.getString("statusCode");
                        if ((statusCode.equals(ApiRequestTask.enabledValue))) {
                            JSONArray entries = root.getJSONArray("data");
                            // position of the favourite's funding account, -1 when it is not listed
                            int selectedIndex = -1;

                            for (int i = 0; i < entries.length(); i++) {
                                JSONObject cur = entries.getJSONObject(i);
                                Account a = new Account();

                                a.setBalance(cur.getString("availableBalanceNew"));

                                // A JSON null balance, read as the text "null", is stored as "0".
                                String availableBalance = cur.getString("availableBalanceNew") != null && !cur.getString("availableBalanceNew").equals("null") ? cur.getString("availableBalanceNew") : "0";
                                a.setBalance(availableBalance);
                                a.setTitle(getResources().getString(R.string.home_title));
                                a.setAccountNumber(cur.getString("accountNumber"));
                                if (transaction != null) {
                                    // The match ignores case; with duplicates, the last matching
                                    // entry wins.
                                    if (cur.getString("accountNumber").equalsIgnoreCase(transaction.getAccountNumber())) {
                                        selectedIndex = i;
                                    }
                                }
                                a.setAccountType(cur.getString("accountType"));
                                this.accounts.add(a);
                            }
                            // Opened from a favourite whose funding account is not in the list,
                            // the user is offered to remove that favourite.
                            if (transaction != null && selectedIndex == -1) {
                                showNoLongerAvailable(transaction);
                            }
                            // An empty list shows the no-funding-source dialog, whose OK leaves
                            // the screen, and returns before any adapter is set.
                            if (entries.length() == 0) {
                                addFavoriteDialog.setMessage(getResources().getString(R.string.funding_source_not_found));
                                addFavoriteDialog.show(getFragmentManager(), "verify_error");
                                return;
                            }
                            // A new TopupAdapter is built over the freshly filled accounts list.
                            this.carousel.setAdapter(new TopupAdapter(this, this.accounts));
                            if (this.transaction != null) {

                                // When opened from a favourite, brings that favourite's funding
                                // account into view.
                                carousel.scrollToPosition(selectedIndex);
                            }

                        } else {
                            msg = root.getString("message");
                            if ((msg == null) || (msg.equals("")) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message);
                            }
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }

                    } catch (Exception e) {
                        msg = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }

                    }
                } else if (requestId == 1000) {
                    // Add-favourite reply: success shows the server text in the dialog that leaves
                    // the screen, and here a failure uses that dialog too.
                    try {
                        JSONObject jsonObj = new JSONObject(message);
                        String statusCode = jsonObj.getString("statusCode");

                        if ((statusCode.equals(ApiRequestTask.enabledValue))) {
                            msg = jsonObj.getString("message");
                            // Unlike the other branches, only null and "null" count as blank here,
                            // so an empty message is shown as it is.
                            if ((msg == null) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message_transfer);
                                if (!SessionTimer.sessionExpired) {
                                    alert.setMessage(msg);
                                    alert.show(getFragmentManager(), "verify_error");
                                }

                            } else {
                                addFavoriteDialog.setMessage(msg);
                                addFavoriteDialog.show(getFragmentManager(), "favorite_fragment");
                            }
                        } else {

                            msg = jsonObj.getString("message");
                            if ((msg == null) || (msg.equals("")) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message);
                            }

                            // A failure is shown in the dialog that leaves the screen, not in the
                            // plain alert.
                            addFavoriteDialog.setMessage(msg);
                            addFavoriteDialog.show(getFragmentManager(), "verify_error");


                        }

                    } catch (Exception e) {
                        msg = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }


                    }
                } else if (requestId == 400) {
                    // Remove-favourite reply: success shows the server text and OK leaves the
                    // screen; failure uses the plain alert.
                    try {
                        JSONObject jsonObj = new JSONObject(message);
                        String statusCode = jsonObj.getString("statusCode");

                        if ((statusCode.equals(ApiRequestTask.enabledValue))) {
                            msg = jsonObj.getString("message");
                            final WalletError removedDialog =
                                    new WalletError();
                            removedDialog.setTitle(getResources().getString(R.string.app_name));
                            removedDialog.setOkListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View v) {
                                    removedDialog.dismiss();
                                    onBackPressed();
                                }
                            });
                            // An empty message is passed on as it is; only null and "null" get the
                            // fallback text.
                            if ((msg == null) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message_transfer);
                            }
                            if (!SessionTimer.sessionExpired) {
                                removedDialog.setMessage(msg);
                                removedDialog.show(getFragmentManager(), "verify_error");
                            }
                        } else {
                            msg = jsonObj.getString("message");
                            if ((msg == null) || (msg.equals("")) || (msg.equals("null"))) {
                                msg = getResources().getString(R.string.communication_error_message);
                            }
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }

                    } catch (JSONException e) {
                        // A parse failure here shows the transfer communication error, not the
                        // network error used by the other branches.
                        msg = getResources().getString(R.string.communication_error_message_transfer);
                        if (!SessionTimer.sessionExpired) {
                            alert.setMessage(msg);
                            alert.show(getFragmentManager(), "verify_error");
                        }

                    }
                }
            } catch (Exception e) {
                // Like the inner handlers, shown only when the session has not expired.
                msg = getResources().getString(R.string.network_error_message);
                if (!SessionTimer.sessionExpired) {
                    alert.setMessage(msg);
                    alert.show(getFragmentManager(), "verify_error");
                }
            }

        }


    }

    /**
     * The two-argument callback from ApiCallback does nothing on this screen.
     */
    @Override
    public void onResponse(String message, int noticeId) {

    }

    /**
     * Asks whether to drop a favourite whose funding account is gone; OK sends the removal for
     * that transaction, cancel only closes the dialog.
     */
    public void showNoLongerAvailable(Transaction transaction) {

        final WalletAddToFavoriteConfirmation confirmation =
                new WalletAddToFavoriteConfirmation();
        confirmation.setTitle(getResources().getString(R.string.app_name));

        confirmation.setMessage(getResources().getString(R.string.this_transaction_no_longer_availble));
        confirmation.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();
                removeFromFavorite(transaction);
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

    /**
     * Only request 1234, the speech recognizer, is handled: the voice button gets its idle image
     * back and the result goes to the superclass; other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        if (requestCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
            super.onActivityResult(requestCode, resultCode, data);
        }

    }


    /**
     * Neither super nor finish is called; going back starts the favourites list when opened from a
     * favourite, otherwise the transfer grid, with a slide-back animation.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        if (!fromFavorite)
            intent = new Intent(this, TransferGridActivity.class);
        else
            intent = new Intent(this, FavoriteActivity.class);

        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * The order matters: session and user must be set before setupViews, which reads session
     * flags, and before fetchFundingSources, which sends user.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_transfer_within_dfcc);
        toolbar = findViewById(R.id.toolbar_home);
        // One PreferenceStore serves every session read on this screen.
        session = new PreferenceStore(this);
        try {
            // The stored user is kept encrypted under the logged_user key and decrypted with
            // LegacyAesCipher; any failure is swallowed below.
            String encryptedUser = session.getStringOrEmpty(getResources().getString(R.string.logged_user));
            user = new String(LegacyAesCipher.decrypt(encryptedUser));
        } catch (Exception e) {
            // user stays unset when the stored value cannot be decrypted
        }
        setSupportActionBar(toolbar);
        // Enables the toolbar's up arrow, which onSupportNavigateUp sends to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.setupViews();
        // The carousel stays empty until the 122 reply arrives.
        fetchFundingSources();
    }


    /**
     * Resets the expiry flags each time the screen comes back to the front, so the dialogs in
     * onResponse can show again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // clear the session expiry flags
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
    }

}
