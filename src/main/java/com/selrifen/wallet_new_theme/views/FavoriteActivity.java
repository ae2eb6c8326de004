/*
 * Shows the signed-in user's saved favourite transactions and lets them be replayed, removed, or
 * saved as new favourites after a completed payment. On creation and on every resume it posts the
 * user name to the favourite-list endpoint. The reply arrives in onResponse(String, int), which
 * builds Transaction objects and binds them to a FavoriteAdapter. Tapping a favourite routes on
 * its type code either to an in-place dialog fragment (top-up, send money, return to bank) or to
 * another activity; the dialogs store amount, receiver and account in fields that the execute
 * methods read after confirmation. Every other request carries a response id that
 * onResponse(String, int, int) branches on, which can end in a nickname dialog that adds the
 * finished transaction as a favourite.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.DialogAddToFavoriteNickName;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.math.BigDecimal;
import java.text.DecimalFormat;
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
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.FavoriteAdapter;

import app.model.Account;
import app.model.BillInfo;
import app.model.BillingField;
import app.model.Transaction;

/**
 * Acts as the ApiCallback for every request it starts, so replies to list, add, remove and
 * transaction calls all come back to the two onResponse overloads below.
 */
public class FavoriteActivity extends VoiceHomeActivity implements ApiCallback {
    // UI Components
    private Toolbar toolbar;
    /**
     * Bound in initViews; it gets an adapter only once a successful list reply has been parsed.
     */
    private ListView listView;
    /**
     * Stays null until the first list reply that has at least one entry; after that it is rebuilt
     * on every successful list reply.
     */
    private FavoriteAdapter adapter;
    /**
     * Backing list handed to the adapter. It is cleared and refilled only on a successful list
     * reply, so a failed reply leaves the previous entries on screen.
     */
    private ArrayList<Transaction> favourites;

    private ImageButton logoutButton;
    private ImageButton favoriteButton;
    private ImageView notificationButton;
    private TextView notificationBadge;
    private RelativeLayout notificationLayout;
    private ImageButton voiceButton;

    // Preferences and Config
    private PreferenceStore preferences;
    /**
     * Decrypted from preferences in initComponents. It is sent as sender in every transaction
     * request, forms the prefix of the pending-notification preference key, and starts every
     * transaction_Key. If decryption throws it stays null, and string concatenation then yields
     * keys such as "null_NotificationPending".
     */
    private String userName;
    /**
     * Read with a default of true, so a missing preference treats the user as a customer.
     */
    private boolean isCustomer;
    /**
     * Also defaults to true; it is only consulted for customers when the top-up send button is
     * pressed.
     */
    private boolean allowTopUp;
    /**
     * This flag and the five below default to false, so a missing preference blocks that family of
     * favourite type codes in onFavouriteSelected.
     */
    private boolean topUpEnabled;
    private boolean sendMoneyEnabled;
    private boolean returnToBankEnabled;
    private boolean fundTransferEnabled;
    private boolean walletBillPaymentEnabled;
    private boolean casaBillPaymentEnabled;

    // Temporary Data Holders
    private String topUpAmount;
    /**
     * Written when a dialog's send button passes validation, and read later by executeSendMoney
     * after the user confirms. The same pattern holds for the other amount, receiver and account
     * fields here, so the execute methods depend on those fields being set first.
     */
    private String sendAmount;
    private String sendReceiver;
    private String returnAmount;
    /**
     * Holds the data string from the last successful transaction reply. The favourite confirmation
     * hands it to showNicknameDialog as the reference number, and from there it reaches
     * addToFavourite.
     */
    private String addFavouriteData;
    private Account topUpAccount;
    private Account returnAccount;

    // Fragments and Dialogs
    private TopUpFragment topUpFragment;
    private SendMoneyFragment sendMoneyFragment;
    private ReturnToBankFragment returnToBankFragment;
    /**
     * Set to the support fragment manager by the top-up and return-to-bank dialogs, which show
     * through it. The confirmations and error dialogs use getFragmentManager instead.
     */
    private FragmentManager fragmentManager;

    // ============================================================================
    // LIFECYCLE METHODS
    // ============================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        // Must run before the fetch, because fetchFavouriteList reads userName and the reply
        // handler writes into favourites and listView, which are set up here.
        initComponents();
        fetchFavouriteList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears both shared timeout flags before fetching. While SessionTimer.sessionExpired is
        // true, the reply handlers suppress their dialogs, so resetting it lets results and errors
        // show again.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
        // The list is fetched again on every resume, so changes made in screens opened from here,
        // such as bill payment, appear on return.
        fetchFavouriteList();
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the default finish is skipped and HomeActivity is started on top
        // with a left slide. The response handler also calls this method to leave the screen after
        // a transaction when add-to-favourite is disabled.
        Intent intent = new Intent(FavoriteActivity.this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up control, which initComponents shows with a home icon, behaves exactly
        // like back.
        onBackPressed();
        return true;
    }

    // ============================================================================
    // INITIALIZATION
    // ============================================================================

    private void initComponents() {
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        // Must be created before the decrypt below and before loadPreferences, because both read
        // from it.
        preferences = new PreferenceStore(this);

        try {
            // Reads the encrypted login name stored under the key held in the logged_user string
            // resource, decrypts it to bytes and builds a String with the platform default
            // charset. Any failure is swallowed and userName stays null.
            userName = new String(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) { }

        // Must run before initViews, because bindViews and setupVoiceButton branch on isCustomer,
        // and bindViews also builds a preference key from userName.
        loadPreferences();
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        initViews();
    }

    private void loadPreferences() {
        // The two account preferences default to true and the six feature flags default to false,
        // so an absent flag disables the matching favourite type.
        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        allowTopUp = preferences.getBooleanOrTrue("ALLOW_TOP_UP");
        topUpEnabled = preferences.getBooleanOrFalse("TopUp");
        sendMoneyEnabled = preferences.getBooleanOrFalse("SendMoney");
        returnToBankEnabled = preferences.getBooleanOrFalse("ReturnToBank");
        fundTransferEnabled = preferences.getBooleanOrFalse("FundTransferWithinDFCC");
        walletBillPaymentEnabled = preferences.getBooleanOrFalse("WalletBillPayment");
        casaBillPaymentEnabled = preferences.getBooleanOrFalse("CASABillPayment");
    }

    private void initViews() {
        bindViews();
        // Created before any request is sent, because the list reply handler clears and fills this
        // list directly.
        favourites = new ArrayList<>();
        listView = (ListView) findViewById(R.id.listTransactionHistory);
        setupVoiceButton();
    }

    private void bindViews() {
        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        notificationBadge = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);

        // The favourite button shows only for customers. In both branches the badge shows when the
        // per-user boolean "<userName>_NotificationPending" is true and is hidden when it is false
        // or absent.
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (!preferences.getBooleanOrFalse(userName + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!preferences.getBooleanOrFalse(userName + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        }

        // Opens the notification screen with a right-to-left slide.
        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent intent = new Intent(FavoriteActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Delegates the whole logout flow to SessionManager.
                SessionManager.redirectToLogin(FavoriteActivity.this);
            }
        });
    }

    private void setupVoiceButton() {
        voiceButton = (ImageButton) findViewById(R.id.btnVoice);

        // Non-customers only have the button hidden; the listener below is still attached.
        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Asks Dexter for RECORD_AUDIO each time the button is pressed, and the report
                // callback below decides what to do.
                Dexter.withActivity(FavoriteActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // With permission granted, a true "ISVOICE" preference starts a
                                // free-form speech recognizer for up to five results under request
                                // code 1234. The button switches to its "on" drawable until
                                // onActivityResult receives that code and resets it.
                                if (report.areAllPermissionsGranted()) {
                                    if (preferences.getBooleanOrFalse("ISVOICE")) {
                                        Intent speechRecognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
                                        speechRecognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        startActivityForResult(speechRecognizerIntent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError errorDialog = new WalletError();
                                        errorDialog.setTitle(getResources().getString(R.string.app_name));
                                        errorDialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                errorDialog.dismiss();
                                            }
                                        });
                                        errorDialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        errorDialog.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                // Checked separately from the grant check above, so a permanent
                                // denial always leads to the AppUtils permission dialog.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(FavoriteActivity.this);
                                }
                            }
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> requests, PermissionToken token) {
                                // Skips any custom rationale and lets the system permission prompt
                                // continue.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });
    }

    // ============================================================================
    // API CALLS
    // ============================================================================

    private void fetchFavouriteList() {
        // reqParam is passed to execute empty, as it is in every request below; the request fields
        // travel in the data map.
        ArrayList<Object> reqParam = new ArrayList<>(2);
        Map<String, String> data = new HashMap<>();
        // The user name is the only field, so the list depends on userName having been decrypted
        // in initComponents.
        data.put("userName", userName);

        ApiRequestTask task = null;

        try {
            // Unlike the calls below, this one passes no response id. onResponse(String, int) parses
            // the favourite list shape (a data array of userFavourite entries), while
            // onResponse(String, int, int) branches on the ids 100 to 500.
            task = new ApiRequestTask(false, data,
                    "api/AddToFavourite/GetFavouriteListV1", FavoriteActivity.this, "POST");
        } catch (Exception e) {}

        task.execute(reqParam);
    }

    /**
     * Called only from the nickname dialog. The reference number is the data string saved from a
     * transaction reply, and the reply comes back under id 500.
     */
    private void addToFavourite(String refNo, String nickname) {
        ArrayList<Object> reqParam = new ArrayList<>(2);
        Map<String, String> data = new HashMap<>();
        data.put("refNo", refNo);
        data.put("nickname", nickname);

        ApiRequestTask task = new ApiRequestTask(data,
                "api/AddToFavourite/AddToFavourite", FavoriteActivity.this, 500, "POST", false);
        task.execute(reqParam);
    }

    private void removeFromFavourite(Transaction account) {
        ArrayList<Object> reqParam = new ArrayList<>(2);
        Map<String, String> data = new HashMap<>();
        // Sends the favourite's numeric id as text; for example id 42 becomes "42". The reply
        // comes back under id 100.
        data.put("templateId", account.getId() + "");

        ApiRequestTask task = new ApiRequestTask(data,
                "api/AddToFavourite/RemoveFromFavourite", FavoriteActivity.this, 100, "POST", false);
        task.execute(reqParam);
    }

    /**
     * Type 1001 is the top-up code that onFavouriteSelected routes to the top-up dialog. The
     * funding account and amount are the values that dialog stored just before confirmation.
     */
    private void executeTopUp() {
        ArrayList<Object> reqParam = new ArrayList<>(2);
        Map<String, String> data = new HashMap<>();
        data.put("typeCode", "1001");
        data.put("sender", userName);
        data.put("FundingSourceAccountNumber", topUpAccount.getAccountNumber());
        data.put("amount", topUpAmount);
        // The key is the user name followed by the current epoch milliseconds, e.g. "user1" and
        // 123456 give "user1123456", so repeated submits from one user get different keys.
        data.put("transaction_Key", userName + System.currentTimeMillis());

        ApiRequestTask task = new ApiRequestTask(data,
                "api/Transactions/ExecuteTransactions", FavoriteActivity.this, 300, "POST", false);
        task.execute(reqParam);
    }

    /**
     * Type 5001 sends returnAccount and returnAmount, which the return-to-bank dialog stored. The
     * reply comes back under id 400.
     */
    private void executeReturnToBank() {
        ArrayList<Object> reqParam = new ArrayList<>(2);
        Map<String, String> data = new HashMap<>();
        data.put("typeCode", "5001");
        data.put("sender", userName);
        data.put("FundingSourceAccountNumber", returnAccount.getAccountNumber());
        data.put("amount", returnAmount);
        data.put("transaction_Key", userName + System.currentTimeMillis());

        ApiRequestTask task = new ApiRequestTask(data,
                "api/Transactions/ExecuteTransactions", FavoriteActivity.this, 400, "POST", false);
        task.execute(reqParam);
    }

    /**
     * Type 5002 has no funding account field. It sends the receiver wallet and amount stored by
     * the send-money dialog, and the reply comes back under id 200.
     */
    public void executeSendMoney() {
        ArrayList<Object> reqParam = new ArrayList<>(2);
        Map<String, String> data = new HashMap<>();
        data.put("typeCode", "5002");
        data.put("receiver", sendReceiver);
        data.put("amount", sendAmount);
        data.put("transaction_Key", userName + System.currentTimeMillis());
        data.put("sender", userName);

        ApiRequestTask task = new ApiRequestTask(data,
                "api/Transactions/ExecuteTransactions", this, 200, "POST", false);
        task.execute(reqParam);
    }

    // ============================================================================
    // USER INTERACTION HANDLERS
    // ============================================================================

    public void onFavouriteSelected(Transaction transaction) {
        // One non-cancelable error dialog is built up front and shown by whichever branch finds
        // its feature flag off. A type code that matches none of the branches below does nothing
        // at all.
        final WalletError errorDialog = new WalletError();
        errorDialog.setCancelable(false);
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });

        // Type codes are compared ignoring case. Top-up, send money (5002 or 5005) and return to
        // bank open dialog fragments on this screen, and the remaining codes start other
        // activities.
        if (transaction.getTypeCode().equalsIgnoreCase("1001")) {
            if (topUpEnabled) {
                showTopUpDialog(transaction);
            } else {
                errorDialog.setMessage(getResources().getString(R.string.transaction_temporary));
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        } else if (transaction.getTypeCode().equalsIgnoreCase("5002") || transaction.getTypeCode().equalsIgnoreCase("5005")) {
            if (sendMoneyEnabled) {
                showSendMoneyDialog(transaction);
            } else {
                errorDialog.setMessage(getResources().getString(R.string.transaction_temporary));
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        } else if (transaction.getTypeCode().equalsIgnoreCase("5001")) {
            if (returnToBankEnabled) {
                showReturnToBankDialog(transaction);
            } else {
                errorDialog.setMessage(getResources().getString(R.string.transaction_temporary));
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        } else if (transaction.getTypeCode().equalsIgnoreCase("4001") || transaction.getTypeCode().equalsIgnoreCase("4003") || transaction.getTypeCode().equalsIgnoreCase("4004")) {
            // Because && binds tighter than ||, this reads (4004 and CASA off) or (4003 and wallet
            // off), and 4001 is never blocked. For example, 4003 with walletBillPaymentEnabled
            // false shows the error, while 4004 with casaBillPaymentEnabled true opens the payment
            // screen.
            if (transaction.getTypeCode().equalsIgnoreCase("4004") && !casaBillPaymentEnabled || transaction.getTypeCode().equalsIgnoreCase("4003") && !walletBillPaymentEnabled) {
                errorDialog.setMessage(getResources().getString(R.string.transaction_temporary));
                errorDialog.show(getFragmentManager(), "verify_error");
            } else {
                Intent intent = new Intent(this, BillPaymentActivity.class);
                // The TypeCode extra carries the transaction type code filled from utilityTypeCode
                // in the list reply, not the typeCode used for routing above.
                intent.putExtra("TypeCode", transaction.getTransactionTypeCode());
                // Bill payments receive the favourite under the "Utility" key, while the transfer
                // and card screens below receive it under "Transaction".
                intent.putExtra("Utility", transaction);
                intent.putExtra("ISPILOTMODE", false);
                intent.putExtra("ISFROMFEVORITE", true);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        } else if (transaction.getTypeCode().equalsIgnoreCase("5011") || transaction.getTypeCode().equalsIgnoreCase("5010")) {
            Intent intent = new Intent(this, TransferCEFTActivity.class);
            intent.putExtra("TypeCode", transaction.getTransactionTypeCode());
            intent.putExtra("Transaction", transaction);
            intent.putExtra("ISPILOTMODE", false);
            intent.putExtra("ISFROMFEVORITE", true);
            startActivity(intent);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        } else if (transaction.getTypeCode().equalsIgnoreCase("5009")) {
            // 5009 is gated by the fundTransferEnabled flag loaded from preferences.
            if (!fundTransferEnabled) {
                errorDialog.setMessage(getResources().getString(R.string.transaction_temporary));
                errorDialog.show(getFragmentManager(), "verify_error");
            } else {
                Intent intent = new Intent(this, TransferWithInDFCCActivity.class);
                intent.putExtra("TypeCode", transaction.getTransactionTypeCode());
                intent.putExtra("Transaction", transaction);
                intent.putExtra("ISPILOTMODE", false);
                intent.putExtra("ISFROMFEVORITE", true);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        } else if (transaction.getTypeCode().equalsIgnoreCase("5012")) {
            Intent intent = new Intent(this, BillPaymentCreditCardActivity.class);
            intent.putExtra("TypeCode", transaction.getTransactionTypeCode());
            intent.putExtra("Transaction", transaction);
            intent.putExtra("ISPILOTMODE", false);
            intent.putExtra("ISFROMFEVORITE", true);
            startActivity(intent);
            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
        }
    }

    public void removeFavourite(Transaction transaction) {
        // Public entry point for removal; the result is handled by the id 100 branch of
        // onResponse.
        removeFromFavourite(transaction);
    }

    // ============================================================================
    // DIALOG METHODS
    // ============================================================================

    private void showNicknameDialog(final String refNo) {
        final DialogAddToFavoriteNickName dialog = new DialogAddToFavoriteNickName();
        dialog.setTitle(getResources().getString(R.string.add_nickname));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The dialog stays open until validateNickName returns true. Only then is the
                // nickname sent along with the stored reference number.
                if (dialog.validateNickName()) {
                    dialog.dismiss();
                    addToFavourite(refNo, dialog.getNickName());
                }
            }
        });

        dialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show(getFragmentManager(), "verify_error");
    }

    private void showTopUpDialog(Transaction transaction) {
        fragmentManager = getSupportFragmentManager();
        // A new fragment is built on each tap and replaces the field, so later dismiss calls reach
        // only the newest top-up dialog.
        topUpFragment = new TopUpFragment(transaction);
        topUpFragment.setSendListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                final WalletError errorDialog = new WalletError();
                errorDialog.setTitle(getResources().getString(R.string.app_name));
                errorDialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        errorDialog.dismiss();
                    }
                });

                // Customers whose ALLOW_TOP_UP preference is false are refused here even though
                // the dialog opened. Non-customers skip this check.
                if (isCustomer && !allowTopUp) {
                    errorDialog.setMessage(getResources().getString(R.string.transaction_denied));
                    errorDialog.show(getFragmentManager(), "verify_error");
                } else if (!topUpFragment.validateAmount()) {
                    topUpAmount = topUpFragment.getAmountText();
                    Account source = topUpFragment.getSelectedSource();
                    if (source != null) {
                        topUpAccount = topUpFragment.getSelectedSource();
                        final WalletAddToFavoriteConfirmation logoutFragment = new WalletAddToFavoriteConfirmation();
                        logoutFragment.setTitle(getResources().getString(R.string.app_name));
                        // Depends on validateAmount having accepted the text, since new BigDecimal
                        // throws NumberFormatException on text that is not a number. The amount is
                        // formatted by ApiRequestTask.formatAmount and followed by the stored
                        // CURRENCY preference.
                        String amount = ApiRequestTask.formatAmount(new BigDecimal(topUpFragment.getAmountText())) + " " + preferences.getStringOrEmpty("CURRENCY");
                        logoutFragment.setMessage(String.format(getResources().getString(R.string.topup_message_confirmation_parameter), amount, topUpAccount.getAccountNumber()));
                        logoutFragment.setOkListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                // The dialog is dismissed before the request goes out.
                                // executeTopUp then reads topUpAccount and topUpAmount, which were
                                // set just above.
                                logoutFragment.dismiss();
                                executeTopUp();
                            }
                        });
                        logoutFragment.setCancelListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                logoutFragment.dismiss();
                            }
                        });
                        logoutFragment.show(getFragmentManager(), "logout_fragment");
                    }
                }
            }
        });

        topUpFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                topUpFragment.dismiss();
            }
        });

        // The isAdded guard keeps the top-up dialog from being added twice if it is already
        // attached.
        if (!topUpFragment.isAdded()) {
            topUpFragment.show(fragmentManager, "send_money_fragment");
        }
    }

    private void showSendMoneyDialog(Transaction transaction) {
        sendMoneyFragment = new SendMoneyFragment(transaction);
        // Continues only when validate returns false. It stores the amount and wallet number in
        // fields, because executeSendMoney and the id 200 retry path read them later.
        sendMoneyFragment.setSendListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!sendMoneyFragment.validate()) {
                    sendAmount = sendMoneyFragment.getAmount();
                    sendReceiver = sendMoneyFragment.getWalletNumber();
                    // Formatted separately for the confirmation text; sendAmount keeps the raw
                    // text that is sent.
                    String amount = ApiRequestTask.formatAmount(new BigDecimal(sendAmount));

                    final WalletAddToFavoriteConfirmation logoutFragment = new WalletAddToFavoriteConfirmation();
                    logoutFragment.setTitle(getResources().getString(R.string.app_name));
                    String amountStr = amount + " " + preferences.getStringOrEmpty("CURRENCY");
                    logoutFragment.setMessage(String.format(getResources().getString(R.string.transfer_send_money_confirmation_parameterized), amountStr, sendReceiver));
                    logoutFragment.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            logoutFragment.dismiss();
                            executeSendMoney();
                        }
                    });
                    logoutFragment.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            logoutFragment.dismiss();
                        }
                    });
                    logoutFragment.show(getFragmentManager(), "logout_fragment");
                }
            }
        });

        sendMoneyFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sendMoneyFragment.dismiss();
            }
        });

        if (!sendMoneyFragment.isAdded()) {
            // Unlike the top-up and return-to-bank dialogs, this one is shown through the platform
            // fragment manager.
            sendMoneyFragment.show(getFragmentManager(), "send_money_fragment");
        }
    }

    private void showReturnToBankDialog(Transaction transaction) {
        fragmentManager = getSupportFragmentManager();
        returnToBankFragment = new ReturnToBankFragment(transaction);
        returnToBankFragment.setSendListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Follows the same rules as top-up: it continues only when validateAmount returns
                // false and a source account is selected. It has no customer permission check.
                if (!returnToBankFragment.validateAmount()) {
                    returnAmount = returnToBankFragment.getAmount();
                    Account source = returnToBankFragment.getSelectedSource();
                    if (source != null) {
                        returnAccount = returnToBankFragment.getSelectedSource();
                        final WalletAddToFavoriteConfirmation logoutFragment = new WalletAddToFavoriteConfirmation();
                        logoutFragment.setTitle(getResources().getString(R.string.app_name));
                        String amount = ApiRequestTask.formatAmount(new BigDecimal(returnToBankFragment.getAmount())) + " " + preferences.getStringOrEmpty("CURRENCY");
                        // The message is built from the transfer_to_wallet_message_part resource,
                        // with the formatted amount and the selected account number.
                        logoutFragment.setMessage(String.format(getResources().getString(R.string.transfer_to_wallet_message_part), amount, returnAccount.getAccountNumber()));
                        logoutFragment.setOkListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                logoutFragment.dismiss();
                                executeReturnToBank();
                            }
                        });
                        logoutFragment.setCancelListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                logoutFragment.dismiss();
                            }
                        });
                        logoutFragment.show(getFragmentManager(), "logout_fragment");
                    }
                }
            }
        });

        returnToBankFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                returnToBankFragment.dismiss();
            }
        });

        getFragmentManager().executePendingTransactions();
        if (!returnToBankFragment.isAdded()) {
            returnToBankFragment.show(fragmentManager, "return_to_bank_fragment");
        }
    }

    public void showDeleteConfirmation(final Transaction transaction) {
        // Built for a favourite that can no longer be used. Confirming removes it through the id
        // 100 request.
        final WalletAddToFavoriteConfirmation logoutFragment = new WalletAddToFavoriteConfirmation();
        logoutFragment.setTitle(getResources().getString(R.string.app_name));
        logoutFragment.setMessage(getResources().getString(R.string.this_transaction_no_longer_availble));
        logoutFragment.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                logoutFragment.dismiss();
                removeFromFavourite(transaction);

                // The top-up and return-to-bank fragments are dismissed whenever a previous tap
                // has created them; the send-money fragment is left as it is.
                if (topUpFragment != null) {
                    topUpFragment.dismiss();
                }

                if (returnToBankFragment != null) {
                    returnToBankFragment.dismiss();
                }
            }
        });

        logoutFragment.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                logoutFragment.dismiss();
            }
        });
        logoutFragment.show(getFragmentManager(), "logout_fragment");
    }

    // ============================================================================
    // API CALLBACK
    // ============================================================================

    @Override
    public void onResponse(String response, int statusCode) {
        final WalletError sessionExpiredFragment = new WalletError();
        sessionExpiredFragment.setTitle(getResources().getString(R.string.app_name));
        // Confirming the session dialog opens LoginActivity with ISTIMEOUT set to false.
        sessionExpiredFragment.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionExpiredFragment.dismiss();
                Intent intent = new Intent(FavoriteActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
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

        if (statusCode == 401 || statusCode == 408) {
            // When the session is already marked expired, the dialog is suppressed so that only
            // one expiry notice appears.
            if (!SessionTimer.sessionExpired) {
                sessionExpiredFragment.setMessage(response);
                sessionExpiredFragment.show(getFragmentManager(), "verify_error");
            }
            return;
        } else if (statusCode == 500) {
            if (SessionTimer.sessionExpired) {
                return;
            }
        } else {
            try {
                JSONObject jObject = new JSONObject(response);
                // Success is decided by comparing the body's statusCode field as text with
                // ApiRequestTask.enabledValue, not by the HTTP status.
                if (jObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    favourites.clear();
                    JSONArray jArray = jObject.getJSONArray("data");

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = jArray.getJSONObject(i);
                        // Most fields sit under each entry's userFavourite object, while
                        // requiredFields is read from the outer entry.
                        JSONObject favouriteObj = obj.getJSONObject("userFavourite");
                        Transaction transaction = new Transaction();
                        transaction.setId(favouriteObj.getInt("id"));
                        transaction.setNickName(favouriteObj.getString("nickname"));
                        // A JSON null type name comes back from getString as the text "null" and
                        // is shown as "Unknown".
                        transaction.setDescription(favouriteObj.getString("transactionTypeName").equals("null") ? "Unknown" : favouriteObj.getString("transactionTypeName"));
                        transaction.setBeneficiaryAccountNo(favouriteObj.getString("receiver"));
                        transaction.setSender(favouriteObj.getString("sender"));
                        transaction.setAccountNumber(favouriteObj.getString("accountNumber"));
                        transaction.setRefNo(favouriteObj.getString("refNo"));
                        transaction.setRemark(favouriteObj.getString("remark"));
                        transaction.setBankName(favouriteObj.getString("bankName"));
                        transaction.setBankCode(favouriteObj.getString("bankCode"));
                        transaction.setTypeCode(favouriteObj.getString("typeCode"));
                        transaction.setBeneficiaryName(favouriteObj.getString("beneficiaryName"));
                        // For text shaped like yyyy-MM-ddTHH:mm:ss, characters 0 to 9 give the day
                        // and 11 to 15 the hour and minute, joined with a space. The text must be
                        // at least 16 characters long.
                        transaction.setDate(favouriteObj.getString("createdDate").substring(0, 10) + " " + favouriteObj.getString("createdDate").substring(11, 16));
                        double amount = Double.parseDouble(favouriteObj.getString("amount").toString());
                        ApiRequestTask.formatAmountOrZero(amount);
                        // The displayed amount is formatted from a BigDecimal of the raw text, so
                        // no double rounding affects it.
                        transaction.setAmount(ApiRequestTask.formatAmount(new BigDecimal(favouriteObj.getString("amount").toString())));

                        BillInfo billInfo = new BillInfo();
                        // utilityTypeCode is stored on the transaction itself and is later passed
                        // as the TypeCode extra to the payment and transfer screens.
                        transaction.setTransactionTypeCode(favouriteObj.getString("utilityTypeCode"));
                        billInfo.setBusinessEntityCode(favouriteObj.getString("businessEntityCode"));
                        billInfo.setBillCode(favouriteObj.getString("billCode"));
                        billInfo.setTransactionTypeName(favouriteObj.getString("transactionTypeName"));
                        billInfo.setLogo(favouriteObj.getString("logo"));
                        billInfo.setPaymentChannel(favouriteObj.getString("paymentChannel"));
                        billInfo.setUtilityCode(favouriteObj.getString("utilityCode"));
                        transaction.setUpAccNo(favouriteObj.getString("upAccNo"));
                        transaction.setUpCardNo(favouriteObj.getString("upCardNo"));
                        transaction.setUpInvoiceNo(favouriteObj.getString("upInvoiceNo"));
                        transaction.setUpPhoneNo(favouriteObj.getString("upPhoneNo"));
                        transaction.setUpPolicyNo(favouriteObj.getString("upPolicyNo"));
                        transaction.setUpRefNo(favouriteObj.getString("upRefNo"));

                        ArrayList<BillingField> billingFields = new ArrayList<>();
                        // isNull is true both when the key is missing and when it is JSON null,
                        // and in either case the bill info gets an empty field list.
                        if (!obj.isNull("requiredFields")) {
                            // The value is read with getString and parsed again, so it works
                            // whether the server sends a JSON array or text that holds one.
                            JSONArray fArray = new JSONArray(obj.getString("requiredFields"));
                            for (int j = 0; j < fArray.length(); j++) {
                                JSONObject jObj = fArray.getJSONObject(j);
                                BillingField billingField = new BillingField();
                                billingField.setId(jObj.getInt("billingAttributeId"));
                                billingField.setName(jObj.getString("billingAttributeName"));
                                billingField.setLength(jObj.getInt("length"));
                                billingFields.add(billingField);
                            }
                        }

                        billInfo.setRequiredFields(billingFields);
                        transaction.setBillInfo(billInfo);
                        favourites.add(transaction);
                    }

                    // An empty first reply leaves the list with no adapter. If an earlier reply
                    // had entries, an empty one still swaps in a new adapter, which clears the
                    // rows.
                    if (favourites.size() > 0 || adapter != null) {
                        adapter = new FavoriteAdapter(this, favourites);
                        listView.setAdapter(adapter);
                    }
                    return;
                } else {
                    String msg = jObject.getString("message");
                    // An empty or "null" server message is replaced by the generic communication
                    // error.
                    if (msg != null && !msg.equals("") && !msg.equals("null")) {
                        errorDialog.setMessage(msg);
                    } else {
                        errorDialog.setMessage(getResources().getString(R.string.communication_error_message));
                    }
                    errorDialog.show(getFragmentManager(), "verify_error");
                    return;
                }
            } catch (JSONException e) {
                // A malformed body is reported with the transfer error text at the end of the
                // method, unless the session has already expired.
                response = getResources().getString(R.string.communication_error_message_transfer);
                if (SessionTimer.sessionExpired) {
                    return;
                }
            }
        }
        errorDialog.setMessage(response);
        errorDialog.show(getFragmentManager(), "verify_error");
    }

    @Override
    public void onResponse(String response, final int responseId, int statusCode) {
        final WalletError sessionExpiredFragment = new WalletError();
        sessionExpiredFragment.setTitle(getResources().getString(R.string.app_name));
        sessionExpiredFragment.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionExpiredFragment.dismiss();
                Intent intent = new Intent(FavoriteActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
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

        // This one confirmation is used by the success paths of ids 200, 201, 300 and 400. Its OK
        // button opens the nickname dialog with whatever addFavouriteData holds when it is tapped.
        final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
        confirmation.setTitle(getResources().getString(R.string.app_name));
        confirmation.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();
                showNicknameDialog(addFavouriteData);
            }
        });
        confirmation.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();
            }
        });

        // Session handling matches the list handler: 401 or 408 shows the login dialog once, and a
        // 500 reply with a live session falls through to show the raw body.
        if (statusCode == 401 || statusCode == 408) {
            if (!SessionTimer.sessionExpired) {
                sessionExpiredFragment.setMessage(response);
                sessionExpiredFragment.show(getFragmentManager(), "verify_error");
            }
            return;
        } else if (statusCode == 500) {
            if (SessionTimer.sessionExpired) {
                return;
            }
        } else if (responseId == 100) {
            try {
                // The list is refreshed before the reply is even parsed, so it reloads whether or
                // not the removal succeeded.
                fetchFavouriteList();
                JSONObject jObject = new JSONObject(response);
                if (jObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    String msg = jObject.getString("message");
                    // Only null or the text "null" is replaced here; an empty message is shown as
                    // an empty dialog.
                    if (msg == null || msg.equals("null")) {
                        msg = getResources().getString(R.string.communication_error_message_transfer);
                    }

                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    errorDialog.setMessage(msg);
                    errorDialog.show(getFragmentManager(), "verify_error");
                } else {
                    String msg = jObject.getString("message");
                    if (msg != null && !msg.equals("") && !msg.equals("null")) {
                        errorDialog.setMessage(msg);
                    } else {
                        errorDialog.setMessage(getResources().getString(R.string.communication_error_message));
                    }
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
                return;
            } catch (JSONException e) {
                response = getResources().getString(R.string.communication_error_message_transfer);
                if (SessionTimer.sessionExpired) {
                    return;
                }
            }
        } else if (responseId == 200) {
            try {
                JSONObject jObject = new JSONObject(response);
                if (jObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    if (sendMoneyFragment != null) {
                        sendMoneyFragment.dismiss();
                    }
                    String msg = jObject.getString("message");
                    if (msg != null && !msg.equals("null")) {
                        // Stores the transaction reference from the reply so the favourite
                        // confirmation can offer to save it. With EnableAddToFavorite off, the
                        // user is sent home at once through onBackPressed.
                        addFavouriteData = jObject.getString("data");
                        confirmation.setMessage(msg);
                        if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                            confirmation.show(getFragmentManager(), "favorite_fragment");
                        } else {
                            onBackPressed();
                        }
                    } else {
                        response = getResources().getString(R.string.communication_error_message_transfer);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        errorDialog.setMessage(response);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    }
                    return;
                } else {
                    JSONObject customerData = jObject.optJSONObject("data");

                    // Only a failed send whose data object has isTemporyCustomer equal to the text
                    // "true" offers the retry. When data is absent or not an object, or the flag is
                    // missing, the server message is shown instead.
                    if (customerData != null && "true".equals(customerData.optString("isTemporyCustomer"))) {
                        if (sendMoneyFragment != null) {
                            sendMoneyFragment.dismiss();
                        }

                        // Parses the raw amount stored by the send dialog again to build the retry
                        // message.
                        BigDecimal transferAmount = new BigDecimal(sendAmount);
                        // The pattern always shows two decimals and has no required integer digit,
                        // so 1234.5 becomes "1,234.50" and 0.5 becomes ".50".
                        DecimalFormat formattingStyle = new DecimalFormat("###,###,###.00");
                        String commaSepTrasnAmount = formattingStyle.format(transferAmount);
                        String msg = String.format(getResources().getString(R.string.transfer_message_with_parameters), commaSepTrasnAmount + " " + preferences.getStringOrEmpty("CURRENCY"), sendReceiver);

                        final WalletAddToFavoriteConfirmation logoutFragment = new WalletAddToFavoriteConfirmation();
                        logoutFragment.setTitle(getResources().getString(R.string.app_name));
                        logoutFragment.setMessage(msg);
                        logoutFragment.setOkButtonText(getResources().getString(R.string.ok_msg));
                        logoutFragment.setOkListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                logoutFragment.dismiss();
                                // The retry is sent as type 5005 with the same receiver and
                                // amount, without a transaction_Key, and its reply comes back
                                // under id 201.
                                ArrayList<Object> reqParam = new ArrayList<>(2);
                                Map<String, String> data = new HashMap<String, String>();
                                data.put("typeCode", "5005");
                                data.put("receiver", sendReceiver);
                                data.put("amount", sendAmount);
                                try {
                                    data.put("sender", userName);
                                } catch (Exception e) {
                                }

                                ApiRequestTask task = new ApiRequestTask(data,
                                        "api/Transactions/ExecuteTransactions", FavoriteActivity.this, 201, "POST", false);
                                task.execute(reqParam);
                            }
                        });
                        logoutFragment.setCancelListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                logoutFragment.dismiss();
                            }
                        });
                        logoutFragment.show(getFragmentManager(), "logout_fragment");
                    } else {
                        String msg = jObject.getString("message");
                        if (msg == null || msg.equals("null")) {
                            msg = getResources().getString(R.string.communication_error_message_transfer);
                        }

                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        errorDialog.setMessage(msg);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    }
                    return;
                }
            } catch (JSONException e) {
                response = getResources().getString(R.string.communication_error_message_transfer);
                if (SessionTimer.sessionExpired) {
                    return;
                }
            }
        } else if (responseId == 201) {
            try {
                JSONObject jObject = new JSONObject(response);
                if (jObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    String msg = jObject.getString("message");
                    if (msg == null || msg.equals("") || msg.equals("null")) {
                        response = getResources().getString(R.string.communication_error_message_transfer);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        errorDialog.setMessage(response);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    } else {
                        addFavouriteData = jObject.getString("data");
                        confirmation.setMessage(msg);
                        if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                            confirmation.show(getFragmentManager(), "favorite_fragment");
                        } else {
                            onBackPressed();
                        }
                    }
                } else {
                    String msg = jObject.getString("message");
                    if (msg != null && !msg.equals("") && !msg.equals("null")) {
                        errorDialog.setMessage(msg);
                    } else {
                        errorDialog.setMessage(getResources().getString(R.string.communication_error_message));
                    }
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
                return;
            } catch (Exception e) {
                response = getResources().getString(R.string.network_error_message);
                if (SessionTimer.sessionExpired) {
                    return;
                }
            }
        } else if (responseId == 300) {
            try {
                JSONObject jObject = new JSONObject(response);
                if (jObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    if (topUpFragment != null) {
                        topUpFragment.dismiss();
                    }
                    String msg = jObject.getString("message");
                    if (msg == null || msg.equals("") || msg.equals("null")) {
                        response = getResources().getString(R.string.communication_error_message_transfer);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        errorDialog.setMessage(response);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    } else {
                        addFavouriteData = jObject.getString("data");
                        confirmation.setMessage(msg);
                        if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                            confirmation.show(getFragmentManager(), "favorite_fragment");
                        } else {
                            onBackPressed();
                        }
                    }
                } else {
                    String msg = jObject.getString("message");
                    if (msg != null && !msg.equals("") && !msg.equals("null")) {
                        errorDialog.setMessage(msg);
                    } else {
                        errorDialog.setMessage(getResources().getString(R.string.communication_error_message));
                    }
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
                return;
            } catch (Exception e) {
                response = getResources().getString(R.string.network_error_message);
                if (SessionTimer.sessionExpired) {
                    return;
                }
            }
        } else if (responseId == 400) {
            try {
                JSONObject jObject = new JSONObject(response);
                if (jObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    // On success the return-to-bank dialog is dismissed. Only null or the text
                    // "null" counts as a missing message, so an empty one goes into the
                    // confirmation.
                    if (returnToBankFragment != null) {
                        returnToBankFragment.dismiss();
                    }
                    String msg = jObject.getString("message");
                    if (msg == null || msg.equals("null")) {
                        response = getResources().getString(R.string.communication_error_message_transfer);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        errorDialog.setMessage(response);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    } else {
                        addFavouriteData = jObject.getString("data");
                        confirmation.setMessage(msg);
                        if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                            confirmation.show(getFragmentManager(), "favorite_fragment");
                        } else {
                            onBackPressed();
                        }
                    }
                } else {
                    String msg = jObject.getString("message");
                    if (msg != null && !msg.equals("") && !msg.equals("null")) {
                        errorDialog.setMessage(msg);
                    } else {
                        errorDialog.setMessage(getResources().getString(R.string.communication_error_message));
                    }
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
                return;
            } catch (Exception e) {
                response = getResources().getString(R.string.network_error_message);
                if (SessionTimer.sessionExpired) {
                    return;
                }
            }
        } else if (responseId == 500) {
            try {
                // The list is reloaded first, so a newly added favourite appears whatever the
                // reply says.
                fetchFavouriteList();
                JSONObject jObject = new JSONObject(response);
                if (jObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    // A successful add closes any top-up dialog that is still open and then shows
                    // the server message in the error dialog.
                    if (topUpFragment != null) {
                        topUpFragment.dismiss();
                    }
                    String msg = jObject.getString("message");
                    if (msg == null || msg.equals("null")) {
                        msg = getResources().getString(R.string.communication_error_message_transfer);
                    }

                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    errorDialog.setMessage(msg);
                    errorDialog.show(getFragmentManager(), "verify_error");
                } else {
                    String msg = jObject.getString("message");
                    if (msg != null && !msg.equals("") && !msg.equals("null")) {
                        errorDialog.setMessage(msg);
                    } else {
                        errorDialog.setMessage(getResources().getString(R.string.communication_error_message));
                    }
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
                return;
            } catch (Exception e) {
                response = getResources().getString(R.string.network_error_message);
                if (SessionTimer.sessionExpired) {
                    return;
                }
            }
        } else {
            // Replies with an id this handler does not know are dropped silently.
            return;
        }
        // Reached by a 500 reply while the session is live, and by caught parse failures whose
        // message was replaced above.
        errorDialog.setMessage(response);
        errorDialog.show(getFragmentManager(), "verify_error");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            // Only the button drawable is reset here; the recognized phrases in data are not read
            // in this method, and everything is then passed on to super.
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
