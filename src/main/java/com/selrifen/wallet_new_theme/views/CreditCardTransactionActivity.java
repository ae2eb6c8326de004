/*
 * Shows the transaction history of one credit card passed in the launching intent under
 * "CreditCard", split into pending, unbilled and posted-statement views. onCreate reads session
 * preferences and the card, builds the views and sends a history request tagged with task id 100.
 * The single onResponse callback parses that reply into adapter-backed lists and, for cards of
 * category "M", also fills a settlement-date spinner. Choosing a spinner entry sends a second
 * request tagged 200, whose reply fills the statement summary and the posted list; the tab buttons
 * only switch which of the three layouts is visible.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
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
import app.model.CardGroup;
import app.model.CardTransaction;
import app.model.CreditCard;
import app.model.KeyValueItem;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.CreditCardHistoryAdapter;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.UnbilledCreditCardAdapter;
import app.wallet.ui.UnbilledCreditCardListAdapter;

/**
 * Acts as its own ApiCallback for both requests and its own click listener for the tab buttons, so
 * onResponse dispatches on task id and onClick on view id. Lists and adapters are rebuilt from the
 * fields below when a matching response arrives.
 */
public class CreditCardTransactionActivity extends VoiceHomeActivity implements ApiCallback, View.OnClickListener {

    private Toolbar toolbar;
    /**
     * Opened in onCreate; later reads of flags, the notification marker and the currency all go
     * through it.
     */
    private PreferenceStore preferences;
    /**
     * Decrypted wallet identity read in onCreate, left null if decryption throws. It prefixes the
     * notification-pending preference key and is sent as walletNo in the posted-statement request.
     */
    private String loggedUser;
    /**
     * Both come from preferences and default to true when unset; isCustomer decides whether the
     * favorite and voice buttons are shown.
     */
    private boolean isCustomer, allowCreditCardPayment;
    /**
     * Card parcel from the launching intent; its category code picks the tab bar, and its wallet
     * and card numbers form the history request.
     */
    private CreditCard creditCard;

    private LinearLayout secondaryTabLayout; // ðŸ‘ˆ Secondary Tab Layout
    private LinearLayout tabLayout; // ðŸ‘ˆ Tab Layout
    private LinearLayout pendingLayout; // ðŸ‘ˆ Pending Layout
    private LinearLayout statementSummary; // ðŸ‘ˆ Statement Summary Layout
    private LinearLayout unbilledLayout; // ðŸ‘ˆ Unbilled Layout
    private LinearLayout postedLayout; // ðŸ‘ˆ Posted Layout

    private ExpandableListView unbilledList; // ðŸ‘ˆ Unbilled Expand List
    private ExpandableListView postedList; // ðŸ‘ˆ Posted Expand List
    private ListView pendingList; // ðŸ‘ˆ Pending List Transactions

    private Button unbilledTabButton; // ðŸ‘ˆ Unbilled Tab
    private Button pendingTabButton; // ðŸ‘ˆ Pending Tab
    private Button settlementTabButton; // ðŸ‘ˆ Settlement Tab
    private Button firstPendingButton; // ðŸ‘ˆ First Pending Button

    // ðŸ‘ˆ Top bar, settlement date and voice input buttons
    private ImageButton logoutButton, favoriteButton, settlementDateButton, voiceButton;
    private ImageView notificationButton;

    // ðŸ‘ˆ Badge TextView to show pending notifications
    private TextView hotlistBadge;

    /**
     * Filled only from a successful posted-statement reply, after the summary layout is made
     * visible.
     */
    private TextView openingBalanceText, closingBalanceText, minimumPaymentText, dueDateText;

    /**
     * unbilledGroups is cleared and refilled on each history reply for category "M";
     * statementGroups is cleared and refilled on each posted-statement reply that carries a
     * cardList.
     */
    private ArrayList<CardGroup> unbilledGroups, statementGroups; // ðŸ‘ˆ To store unbilled and statement transactions

    /**
     * Backs the pending ListView; when it holds real rows, index 0 is a marker row whose type is
     * "-1".
     */
    private ArrayList<CardTransaction> pendingTransactions; // ðŸ‘ˆ To store pending transactions

    /**
     * Spinner data: index 0 is the hint entry with key "0" and the settlement-date label, and each
     * later entry pairs a statementId key with an endDate label.
     */
    private ArrayList<KeyValueItem> settlementItems; // ðŸ‘ˆ To store settlement items

    /**
     * Built in setupSettlementSpinner directly over settlementItems, so the spinner shows whatever
     * that list holds.
     */
    private ArrayAdapter<KeyValueItem> settlementAdapter;

    /**
     * Opened through settlementDateButton, which forwards its taps here.
     */
    private Spinner settlementSpinner;

    // Currently expanded group positions of the unbilled and posted lists
    private int expandedUnbilledGroup;
    /**
     * Each value is written only by its own list's expand listener, so it holds the last group
     * expanded even after the user collapses that group by hand; collapsing an already collapsed
     * group there has no visible effect.
     */
    private int expandedPostedGroup;

    /**
     * Set once in initViews, true only for category "M"; onResponse reads it to decide whether
     * unbilled groups and settlement dates are parsed at all.
     */
    private boolean isUnbilledEnabled = false; // ðŸ‘ˆ To check if unbilled is enabled or not

    /**
     * Initializes the Top Button Actions like Navigate to Notification Activity and
     * Navigate to Login Activity
     * on hitting the Notification and Log Off Buttons.
     */
    private void bindTopButtons() {
        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);

        // ðŸ‘ˆ Initialize badge TextView for pending notifications
        hotlistBadge = findViewById(R.id.hotlist_hot);

        // ðŸ‘ˆ Show or hide favorite button and badge based on user status
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            // ðŸ‘ˆ If there are pending notifications, show the badge
            if (!preferences.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            // ðŸ‘ˆ Hide badge if no pending notifications
            if (!preferences.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }

        // DebouncedClickListener routes taps to onSafeClick; the slide animations are applied
        // right after startActivity so they govern this transition.
        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent i = new Intent(CreditCardTransactionActivity.this, NotificationActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        // Logout is delegated to SessionManager.redirectToLogin with this activity as the context.
        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(CreditCardTransactionActivity.this);
            }
        });
    }

    /**
     * Initializes all UI components of this activity.
     * Binds top buttons, sets up expandable lists, tab buttons,
     * spinner for settlement date, and voice button.
     */
    private void initViews() {
        // Top buttons come first; they read preferences and loggedUser, both set in onCreate
        // before initViews runs.
        bindTopButtons();

        // Fresh, empty lists are created here, and the parsing in onResponse writes into these
        // same instances.
        unbilledGroups = new ArrayList<>();
        statementGroups = new ArrayList<>();

        pendingTransactions = new ArrayList<>();

        settlementItems = new ArrayList<>();

        this.unbilledList = findViewById(R.id.listUnbilled);
        // FOCUS_AFTER_DESCENDANTS gives the list focus only when no child view wants it, so
        // focusable views inside rows can still take focus.
        this.unbilledList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Keeps at most one unbilled group open: expanding group 2 while group 0 is recorded
        // collapses 0 and records 2.
        this.unbilledList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapse the previously expanded group if it's different
                if (expandedUnbilledGroup != -1 && groupPosition != expandedUnbilledGroup) {
                    unbilledList.collapseGroup(expandedUnbilledGroup);
                }
                expandedUnbilledGroup = groupPosition;
            }
        });

        this.postedList = findViewById(R.id.listPosted);
        this.postedList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Same single-open rule for the posted statement list, with its own tracker so the two
        // lists never collapse each other's groups.
        this.postedList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapse the previously expanded group if it's different
                if (expandedPostedGroup != -1 && groupPosition != expandedPostedGroup) {
                    postedList.collapseGroup(expandedPostedGroup);
                }
                expandedPostedGroup = groupPosition;
            }
        });

        this.openingBalanceText = findViewById(R.id.lblOpeningBalance);
        this.closingBalanceText = findViewById(R.id.lblClosingBalance);
        this.minimumPaymentText = findViewById(R.id.lblMinimumAmount);
        this.dueDateText = findViewById(R.id.lblDueDate);

        this.statementSummary = findViewById(R.id.statementSummary);

        this.pendingList = findViewById(R.id.listPending);

        this.tabLayout = findViewById(R.id.tab);
        this.secondaryTabLayout = findViewById(R.id.tab2);
        this.pendingLayout = findViewById(R.id.layoutPending);
        this.firstPendingButton = findViewById(R.id.btnPending1);

        // Category "M" shows the three-tab bar and enables unbilled parsing; any other code shows
        // the secondary bar and disables firstPendingButton. getCardCategoryCode must not return
        // null here, since equals is called on it.
        if (creditCard.getCardCategoryCode().equals("M")) {
            this.isUnbilledEnabled = true;
            this.secondaryTabLayout.setVisibility(View.GONE);
            this.tabLayout.setVisibility(View.VISIBLE);
        } else {
            this.isUnbilledEnabled = false;
            this.secondaryTabLayout.setVisibility(View.VISIBLE);
            this.tabLayout.setVisibility(View.GONE);
            // Disabling blocks user taps, but performClick below still runs the listener, because
            // performClick does not check the enabled state.
            this.firstPendingButton.setEnabled(false);
        }

        this.unbilledTabButton = findViewById(R.id.btnUnbilled);
        this.pendingTabButton = findViewById(R.id.btnPending);
        this.settlementTabButton = findViewById(R.id.btnSettlement);

        this.unbilledLayout = findViewById(R.id.layoutUnbilled);
        this.postedLayout = findViewById(R.id.layoutPosted);

        // All four buttons share this activity's onClick, which switches on the view id.
        this.unbilledTabButton.setOnClickListener(this);
        this.pendingTabButton.setOnClickListener(this);
        this.settlementTabButton.setOnClickListener(this);
        this.firstPendingButton.setOnClickListener(this);
        // The listener must be registered before this synthetic click; the click runs onClick at
        // once, so non-"M" cards open on the pending layout.
        if (!this.isUnbilledEnabled) {
            this.firstPendingButton.performClick();
        }

        this.settlementSpinner = findViewById(R.id.spinnerSettlementDate);
        this.settlementDateButton = findViewById(R.id.btnSpinnerSettlementDate);
        // Forwards taps on the icon to the spinner so they open its dropdown.
        this.settlementDateButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                settlementSpinner.performClick();
            }
        });

        // Voice setup comes last and reads isCustomer, which onCreate sets before initViews.
        setupVoiceButton();
    }

    /**
     * Requests the Credit Card Transactions for the selected credit card
     * from the API; the response is handled in onResponse.
     */
    private void fetchCreditCardTransactions() {
        // The request data travels in requestMap; params is an empty list handed to execute as the
        // task's only argument.
        ArrayList params = new ArrayList<>(2);
        Map<String, String> requestMap = new HashMap<>();

        requestMap.put("walletNo", creditCard.getWalletNo());
        requestMap.put("cardNumber", creditCard.getCardNumber());
        // Asks for the first page: three transactions starting at position 0, both sent as
        // strings.
        requestMap.put("transactionCount", "3");
        requestMap.put("startPosition", "0");

        // Task id 100 is how onResponse recognises this reply and parses pending, unbilled and
        // posted data from it.
        ApiRequestTask apiRequestTask = new ApiRequestTask(requestMap, "api/CreditCard/GetCreditCardTransactionHistory",
                this, 100, "POST", false);
        apiRequestTask.execute(new List[]{params});
    }

    /**
     * Requests one statement for a spinner entry, sending the entry's key as statementId and
     * loggedUser as walletNo. The reply returns to onResponse under task id 200, which fills the
     * summary texts and the posted list.
     */
    private void fetchPostedTransactions(KeyValueItem settlementItem) {
        ArrayList params = new ArrayList<>(2);
        Map<String, String> requestMap = new HashMap<>();
        requestMap.put("walletNo", loggedUser);
        requestMap.put("statementId", settlementItem.getKey());

        ApiRequestTask apiRequestTask = new ApiRequestTask(requestMap,
                "api/CreditCard/PostedTransactionsByStatementId", this, 200, "POST", false);
        apiRequestTask.execute(new List[]{params});
    }

    /**
     * Builds the spinner adapter over settlementItems with index 0 acting as a grey,
     * non-selectable hint, then wires selection to fetchPostedTransactions. It runs only after the
     * history reply has filled settlementItems.
     */
    private void setupSettlementSpinner() {
        this.settlementAdapter = new ArrayAdapter<KeyValueItem>(
                CreditCardTransactionActivity.this,
                R.layout.small_spinner_item,
                settlementItems
        ) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Dropdown rows use the left-aligned layout set below; position 0 is drawn grey
                // and every other row in home_black.
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextColor(position == 0
                            ? Color.GRAY
                            : CreditCardTransactionActivity.this.getResources().getColor(R.color.home_black));
                }
                return view;
            }

            // Returning false for 0 makes the hint row unselectable in the open dropdown, although
            // the spinner still starts on it.
            @Override
            public boolean isEnabled(int position) {
                return position != 0; // Disable the first item
            }
        };

        // The summary stays hidden until a posted-statement reply succeeds and shows it.
        this.statementSummary.setVisibility(View.GONE);

        this.settlementAdapter.setDropDownViewResource(R.layout.spinner_item_left_align);
        this.settlementSpinner.setAdapter(this.settlementAdapter);
        this.settlementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                TextView tv = (TextView) view;
                if (tv != null && i == 0) {
                    tv.setTextColor(Color.GRAY);
                }
                // Every selection, including position 0 with key "0", sends a posted-transactions
                // request for the item's key.
                KeyValueItem item = settlementItems.get(i);
                fetchPostedTransactions(item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Do nothing
            }
        });
    }

    /**
     * Sets up the voice button to initiate speech recognition.
     * If the user is not a customer, the voice button is hidden.
     * The voice button requests the audio recording permission;
     * if permission is granted and speech recognition is enabled in preferences,
     * it starts the speech recognition activity; otherwise, it shows an error dialog.
     */
    private void setupVoiceButton() {
        this.voiceButton = findViewById(R.id.btnVoice);

        // Non-customers get the button hidden, but its click listener is still attached below.
        if (!this.isCustomer) {
            this.voiceButton.setVisibility(View.GONE);
        }
        this.voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Dexter checks RECORD_AUDIO on every tap and, when needed, shows the system
                // prompt before reporting to onPermissionsChecked.
                Dexter.withActivity(CreditCardTransactionActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO).withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                // Goes straight on to the system prompt without showing a custom
                                // rationale first.
                                permissionToken.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                if (multiplePermissionsReport.areAllPermissionsGranted()) {
                                    // Recognition also needs the "ISVOICE" flag, which reads as
                                    // false when unset; without it the user gets the
                                    // google_app_enable message instead.
                                    if (preferences.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // Request code 1234 is matched in onActivityResult, which
                                        // swaps the icon back from the "on" drawable set next.
                                        startActivityForResult(intent, 1234);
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
                                // Checked apart from the grant branch, so a permanently denied
                                // permission leads to AppUtils.showPermissionDialog whatever else
                                // happened.
                                if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(CreditCardTransactionActivity.this);
                                }
                            }
                        }).check();
            }
        });
    }

    /**
     * The toolbar back arrow behaves like the back key, including its slide-out animation;
     * returning true marks the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Two-argument form of ApiCallback; this screen does nothing with it and handles replies in
     * the status-code variant below.
     */
    @Override
    public void onResponse(String message, final int task) {
    }


    /**
     * Single handler for both requests. HTTP 401 or 408 shows a dialog whose OK opens
     * LoginActivity, 500 shows a dismiss-only dialog, and any other status is parsed by task id:
     * 100 fills pending data and, for "M" cards, unbilled and settlement data, while 200 fills the
     * statement view. The 401, 408, 500 and parse-failure dialogs are skipped while
     * SessionTimer.sessionExpired is true.
     */
    @Override
    public void onResponse(String response, final int task, final int statusCode) {
        // Built up front but shown only for 401 or 408; its OK dismisses it and opens
        // LoginActivity with ISTIMEOUT set to false.
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
                Intent intent = new Intent(CreditCardTransactionActivity.this, LoginActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("ISTIMEOUT", false);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });
        // Shared dismiss-only dialog for status 500, server-reported failures and parse errors.
        final WalletError errorDialog2 = new WalletError();
        errorDialog2.setTitle(getResources().getString(R.string.app_name));
        errorDialog2.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog2.dismiss();
            }
        });
        if (statusCode == 401 || statusCode == 408) {
            if (!SessionTimer.sessionExpired) {
                errorDialog.setMessage(response);
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        } else if (statusCode == 500) {
            if (!SessionTimer.sessionExpired) {
                errorDialog2.setMessage(response);
                errorDialog2.show(getFragmentManager(), "verify_error");
            }
        } else {
            // Set by a JSONException in either task branch, so one generic dialog is shown after
            // both.
            boolean showError = false;
            if (task == 100) {
                try {
                    JSONObject json = new JSONObject(response);
                    // Success means the body's statusCode string equals
                    // ApiRequestTask.enabledValue; anything else falls to the message dialog
                    // below.
                    if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        // Handle successful response

                        JSONObject data = json.getJSONObject("data");

                        // Pending data is read on every history reply before the category check,
                        // so a reply without data.pendingTransactions.content.txnList throws and
                        // ends in the generic error dialog.
                        JSONObject pendingTxnList = data.getJSONObject("pendingTransactions");
                        JSONObject pendingTxnListContent = pendingTxnList.getJSONObject("content");
                        JSONArray pendingTxnArray = pendingTxnListContent.getJSONArray("txnList");

                        // Unbilled and posted parsing runs only for category "M"; other cards use
                        // the pending data alone.
                        if (this.isUnbilledEnabled) {
                            JSONObject unbilledTxnList = data.getJSONObject("unbilledTransactions");
                            JSONObject postedTxnList = data.getJSONObject("postedTransactions");

                            JSONObject unbilledTxnContent = unbilledTxnList.getJSONObject("content");
                            // Posted data is a plain array of statements, unlike the unbilled
                            // content object that wraps cardList.
                            JSONArray postedTxnArrayContent = postedTxnList.getJSONArray("content");

                            JSONArray unbilledTxnArray = unbilledTxnContent.getJSONArray("cardList");

                            // Cleared before refilling so a repeated reply does not duplicate
                            // groups.
                            this.unbilledGroups.clear();

                            // With an empty cardList no adapter is set, leaving any earlier
                            // adapter on the list.
                            if (unbilledTxnArray.length() > 0) {
                                for (int i = 0; i < unbilledTxnArray.length(); i++) {

                                    JSONObject unbilledCards = unbilledTxnArray.getJSONObject(i);

                                    CardGroup cardGroup = new CardGroup();
                                    cardGroup.setCardNumber(unbilledCards.getString("cardNumber"));

                                    JSONArray cardTransactions = unbilledCards.getJSONArray("txnList");
                                    ArrayList<CardTransaction> transactions = new ArrayList<>();

                                    if (cardTransactions.length() > 0) {
                                        for (int j = 0; j < cardTransactions.length(); j++) {
                                            CardTransaction transaction = new CardTransaction();

                                            JSONObject transactionObj = cardTransactions.getJSONObject(j);
                                            transaction.setSettlementDate(transactionObj.getString("settlementDate"));
                                            transaction.setAmount(transactionObj.getString("txnAmount"));
                                            transaction.setCurrency(transactionObj.getString("txnCurrency"));
                                            transaction.setTxnDate(transactionObj.getString("txnDate"));
                                            transaction.setTxnDescription(transactionObj.getString("txnDescription"));
                                            transaction.setType(transactionObj.getString("crdr"));

                                            // Keeps a row only when its txnDate is non-empty and
                                            // not the text "null"; every field is read first, so a
                                            // missing key throws even for a row that would be
                                            // dropped.
                                            if (!transactionObj.getString("txnDate").isEmpty() &&
                                                    transactionObj.getString("txnDate") != null &&
                                                    !transactionObj.getString("txnDate").equals("null")) {
                                                transactions.add(transaction);
                                            }
                                        }
                                        // Marker rows for the adapter use the type as a flag. "-1" is
                                        // a single placeholder row when every row was dropped.
                                        // "-2" is a header row inserted at index 0 above real
                                        // rows. Only cards whose txnList is non-empty get a group
                                        // at all.
                                        if (transactions.size() == 0) {
                                            CardTransaction transaction = new CardTransaction();
                                            transaction.setType("-1"); // Indicate that no transactions are available
                                            transactions.add(transaction);
                                        } else if (transactions.size() > 0) {
                                            CardTransaction transaction = new CardTransaction();
                                            transaction.setType("-2");
                                            transactions.add(0, transaction);
                                        }
                                        // Example: a card with three rows, one with an empty
                                        // txnDate, yields [header "-2", row, row]; if all three
                                        // were dropped it yields only the "-1" row.
                                        cardGroup.setTransactions(transactions);
                                        this.unbilledGroups.add(cardGroup);
                                    }
                                }
                                // A new adapter is created over the same unbilledGroups list on
                                // each reply.
                                UnbilledCreditCardAdapter unbilledAdapter = new UnbilledCreditCardAdapter(CreditCardTransactionActivity.this, this.unbilledGroups);
                                this.unbilledList.setAdapter(unbilledAdapter);
                            }

                            // Statements are appended in reply order, each becoming a spinner item
                            // keyed by statementId and labelled with endDate.
                            for(int i = 0; i < postedTxnArrayContent.length(); i++) {
                                JSONObject postedTxnObj = postedTxnArrayContent.getJSONObject(i);
                                KeyValueItem item = new KeyValueItem(
                                        postedTxnObj.getString("statementId"),
                                        postedTxnObj.getString("endDate")
                                );
                                this.settlementItems.add(item);
                            }
                            // The hint entry is inserted at index 0 after the loop, shifting
                            // statements to positions 1 and up, which is what the adapter's
                            // position-0 rules assume.
                            this.settlementItems.add(0, new KeyValueItem("0", getResources().getString(R.string.settlement_date)));
                            // The spinner adapter is created only here, once the items exist.
                            setupSettlementSpinner();
                        }

                        // Pending rows are rebuilt on every history reply, whatever the card
                        // category.
                        this.pendingTransactions.clear();


                        // With no pending rows no adapter is set, so the pending list keeps
                        // whatever it showed before.
                        if (pendingTxnArray.length() > 0) {
                            for (int i = 0; i < pendingTxnArray.length(); i++) {
                                JSONObject transactionObj = pendingTxnArray.getJSONObject(i);
                                CardTransaction transaction = new CardTransaction();

                                // Pending rows are kept without the txnDate filter applied to
                                // unbilled rows.
                                transaction.setSettlementDate(transactionObj.getString("settlementDate"));
                                transaction.setAmount(transactionObj.getString("txnAmount"));
                                transaction.setCurrency(transactionObj.getString("txnCurrency"));
                                transaction.setTxnDate(transactionObj.getString("txnDate"));
                                transaction.setTxnDescription(transactionObj.getString("txnDescription"));
                                transaction.setType(transactionObj.getString("crdr"));

                                this.pendingTransactions.add(transaction);
                            }
                            // Reached only with at least one row, so a "-1" marker sits at index 0
                            // above the real pending rows; two pending rows give a list of three.
                            if (this.pendingTransactions.size() > 0) {
                                CardTransaction transaction = new CardTransaction();
                                transaction.setType("-1"); // Indicate that pending transactions are available
                                this.pendingTransactions.add(0, transaction);
                            }
                            CreditCardHistoryAdapter adapter = new CreditCardHistoryAdapter(CreditCardTransactionActivity.this, this.pendingTransactions);
                            this.pendingList.setAdapter(adapter);
                        }
                    } else {
                        // Server-reported failure: its message is shown, falling back to
                        // communication_error_message when empty or the text "null"; this dialog
                        // does not check sessionExpired.
                        String message = json.getString("message");
                        if (message == null || message.equals("") || message.equals("null")) {
                            message = getResources().getString(R.string.communication_error_message);
                        }
                        errorDialog2.setMessage(message);
                        errorDialog2.show(getFragmentManager(), "verify_error");
                    }
                } catch (JSONException e) {
                    showError = true;
                }
            } else if (task == 200) {
                try {
                    JSONObject json = new JSONObject(response);

                    // Same success test as for task 100; a reply that is not a success shows no
                    // dialog here.
                    if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        // Handle successful response
                        this.statementSummary.setVisibility(View.VISIBLE);
                        JSONObject data = json.getJSONObject("data");
                        JSONObject content = data.getJSONObject("content");

                        // Amounts pass through AppUtils.formatAmount and get the CURRENCY
                        // preference appended after a space; dueDate is shown as received.
                        String openingBalance = AppUtils.formatAmount(content.getString("openingBalance"));
                        String closingBalance = AppUtils.formatAmount(content.getString("closingBalance"));
                        String minimumPayment = AppUtils.formatAmount(content.getString("minimumPayment"));
                        String dueDate = content.getString("dueDate");
                        String currency = preferences.getString("CURRENCY");

                        closingBalanceText.setText(closingBalance + " " + currency);
                        openingBalanceText.setText(openingBalance + " " + currency);
                        minimumPaymentText.setText(minimumPayment + " " + currency);
                        dueDateText.setText(dueDate);

                        // A null or absent cardList skips the posted list update entirely.
                        if (!content.isNull("cardList")) {
                            JSONArray cardList = content.getJSONArray("cardList");

                            this.statementGroups.clear();


                            if (cardList.length() > 0) {
                                for (int j = 0; j < cardList.length(); j++) {

                                    JSONObject cardObj = cardList.getJSONObject(j);

                                    CardGroup cardGroup = new CardGroup();
                                    cardGroup.setCardNumber(cardObj.getString("cardNumber"));

                                    JSONArray transactionList = cardObj.getJSONArray("txnList");
                                    ArrayList<CardTransaction> transactions = new ArrayList<>();

                                    // As with unbilled data, only cards with a non-empty txnList
                                    // produce a group, and each group gets a "-2" header row at
                                    // index 0 above all its rows, none of them filtered.
                                    if (transactionList.length() > 0) {
                                        for (int k = 0; k < transactionList.length(); k++) {
                                            CardTransaction transaction = new CardTransaction();

                                            JSONObject transactionObj = transactionList.getJSONObject(k);
                                            transaction.setSettlementDate(transactionObj.getString("settlementDate"));
                                            transaction.setAmount(transactionObj.getString("txnAmount"));
                                            transaction.setCurrency(transactionObj.getString("txnCurrency"));
                                            transaction.setTxnDate(transactionObj.getString("txnDate"));
                                            transaction.setTxnDescription(transactionObj.getString("txnDescription"));
                                            transaction.setType(transactionObj.getString("crdr"));
                                            transactions.add(transaction);
                                        }
                                        if (transactionList.length() == 0) {
                                            CardTransaction transaction = new CardTransaction();
                                            transaction.setType("-1");
                                            transactions.add(transaction);
                                        } else if (transactionList.length() > 0) {
                                            CardTransaction transaction = new CardTransaction();
                                            transaction.setType("-2");
                                            transactions.add(0, transaction);
                                        }
                                        cardGroup.setTransactions(transactions);
                                        statementGroups.add(cardGroup);
                                    }
                                }
                                // The posted list uses the list-style adapter over
                                // statementGroups; invalidate requests a redraw after the swap.
                                UnbilledCreditCardListAdapter unbilledAdapter = new UnbilledCreditCardListAdapter(CreditCardTransactionActivity.this, statementGroups);

                                postedList.setAdapter(unbilledAdapter);
                                postedList.invalidate();
                            }

                        }
                    }
                } catch (JSONException e) {
                    showError = true;
                }
            }
            // Reached for JSON errors from either task; the transfer-specific communication
            // message is shown unless the session has already expired.
            if (showError) {
                String message = getResources().getString(R.string.communication_error_message_transfer);
                if (!SessionTimer.sessionExpired) {
                    errorDialog2.setMessage(message);
                    errorDialog2.show(getFragmentManager(), "verify_error");
                }
            }
        }
    }

    /**
     * Only the speech request (code 1234) is handled here, restoring the idle voice icon whatever
     * the result; every code is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the result from the speech recognition request
        if (requestCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // finish comes first and the reverse slide animation is applied right after it, the
        // opposite direction of the one used when opening notifications.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Each three-tab case paints its own button red with white text and the other two white with
     * black text, then shows exactly one of the unbilled, pending and posted layouts. The red
     * drawable matches the button's left, center or right tab shape.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnUnbilled:
                this.unbilledTabButton.setBackground(getResources().getDrawable(R.drawable.tab_center_red));
                this.unbilledTabButton.setTextColor(getResources().getColor(R.color.colorWhite));

                this.settlementTabButton.setBackground(getResources().getDrawable(R.drawable.tab_right_white));
                this.settlementTabButton.setTextColor(getResources().getColor(R.color.home_black));

                this.pendingTabButton.setBackground(getResources().getDrawable(R.drawable.tab_left_white));
                this.pendingTabButton.setTextColor(getResources().getColor(R.color.home_black));

                this.unbilledLayout.setVisibility(View.VISIBLE);
                this.pendingLayout.setVisibility(View.GONE);
                this.postedLayout.setVisibility(View.GONE);
                break;

            case R.id.btnPending:
                this.pendingTabButton.setBackground(getResources().getDrawable(R.drawable.tab_left_red));
                this.pendingTabButton.setTextColor(getResources().getColor(R.color.colorWhite));

                this.settlementTabButton.setBackground(getResources().getDrawable(R.drawable.tab_right_white));
                this.settlementTabButton.setTextColor(getResources().getColor(R.color.home_black));

                this.unbilledTabButton.setBackground(getResources().getDrawable(R.drawable.tab_center_white));
                this.unbilledTabButton.setTextColor(getResources().getColor(R.color.home_black));

                this.unbilledLayout.setVisibility(View.GONE);
                this.pendingLayout.setVisibility(View.VISIBLE);
                this.postedLayout.setVisibility(View.GONE);
                break;

            // Secondary-bar button: it only switches to the pending layout and restyles no
            // buttons.
            case R.id.btnPending1:
                this.postedLayout.setVisibility(View.GONE);
                this.unbilledLayout.setVisibility(View.GONE);
                this.pendingLayout.setVisibility(View.VISIBLE);
                break;

            case R.id.btnSettlement:
                this.settlementTabButton.setBackground(getResources().getDrawable(R.drawable.tab_right_red));
                this.settlementTabButton.setTextColor(getResources().getColor(R.color.colorWhite));

                this.pendingTabButton.setBackground(getResources().getDrawable(R.drawable.tab_left_white));
                this.pendingTabButton.setTextColor(getResources().getColor(R.color.home_black));

                this.unbilledTabButton.setBackground(getResources().getDrawable(R.drawable.tab_center_white));
                this.unbilledTabButton.setTextColor(getResources().getColor(R.color.home_black));

                this.unbilledLayout.setVisibility(View.GONE);
                this.pendingLayout.setVisibility(View.GONE);
                this.postedLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_transaction);
        toolbar = findViewById(R.id.toolbar_home);


        // Must exist before the reads below and before initViews, which reads flags through it.
        preferences = new PreferenceStore(this);

        try {
            // Decryption failures are swallowed, leaving loggedUser null for the preference keys
            // and requests built later.
            String encryptedUser = preferences.getString(getResources().getString(R.string.logged_user));
            loggedUser = new String(LegacyAesCipher.decrypt(encryptedUser));
        } catch (Exception e) {
        }

        // Both flags default to true when the preference is absent.
        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        allowCreditCardPayment = preferences.getBooleanOrTrue("ALLOW_CREDIT_CARD_PAYMENT");

        // creditCard must be read before initViews, which calls getCardCategoryCode on it.
        this.creditCard = this.getIntent().getExtras().getParcelable("CreditCard");

        // The toolbar becomes the action bar so the home-as-up arrow, drawn with ic_back, routes
        // to onSupportNavigateUp.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Views must be set up before the fetch, because the reply handler writes into the lists
        // and views that initViews creates.
        initViews();
        fetchCreditCardTransactions();
    }

    @Override
    protected void onResume() {
        // Each return to the screen clears the expired-session flag, which re-enables the error
        // dialogs gated on it, and resets the inherited timeoutHandled flag.
        super.onResume();
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
    }
}
