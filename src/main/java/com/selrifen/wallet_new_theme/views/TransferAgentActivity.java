/*
 * Lets a logged-in user move money between two of their own accounts, picked from a "from" and a
 * "to" carousel, and blocks the other transfer modes according to stored permission flags.
 * onCreate decrypts the logged-in user and then calls setupTransferViews, which binds the views
 * and starts the funding-source request. Every request passes this activity as its ApiCallback
 * with a numeric tag: 121 for funding sources, 500 for the carousel transfer, 400 and 200 for the
 * other two execute methods. onResponse first checks the HTTP code and then branches on the tag.
 * The tag 121 branch refills fromAccounts and toAccounts in place; the expandable adapter and the
 * carousel adapters hold those same lists, and the send button reads them.
 */
package com.selrifen.wallet_new_theme.views;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.gtomato.android.ui.widget.CarouselView;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.ExpandableAccountAdapter;
import app.wallet.ui.TopupAdapter;
import com.gtomato.android.ui.transformer.CarouselTransformer;
import app.model.Account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the callback for every ApiRequestTask it starts, so one onResponse handles all replies
 * and tells them apart only by the request tag passed to the constructor.
 */
public class TransferAgentActivity extends VoiceHomeActivity implements ApiCallback {

    private ImageButton logoutButton;
    private ImageButton favoriteButton;
    private ImageView notificationButton;
    private TextView hotlistBadge;
    private RelativeLayout notificationLayout;
    private Toolbar toolbar;
    /**
     * Decrypted in onCreate and left null if decryption throws. It is sent as accountNo and as
     * sender, it prefixes every transaction_Key, and it prefixes the per-user notification
     * preference key, where a null turns the key into "null_NotificationPending".
     */
    private String loggedUser;
    private String fundingSourceAccount;
    /**
     * Set to the amount text by executeTransfer and executeWalletTransfer each time they post.
     */
    private String amount;
    private boolean isCustomer;
    /**
     * Read in setupTransferViews with getBooleanOrTrue. onGroupExpand checks walletTransferAllowed
     * for group 0 and transferFromWalletAllowed for group 1, and withOthersButton checks
     * casaToCasaAllowed.
     */
    private boolean walletTransferAllowed;
    private boolean transferFromWalletAllowed;
    private boolean casaToCasaAllowed;
    private PreferenceStore prefs;
    private String selectedFromAccount;
    private String selectedAmount;
    private ExpandableListView withOthersList;
    private LinearLayout selfTransferButton;
    private LinearLayout withOthersButton;
    private LinearLayout selfTransferLayout;
    private LinearLayout withOthersLayout;
    /**
     * -1 means no group has been expanded yet. Otherwise it holds the index of the open group,
     * which the next expand collapses.
     */
    private int expandedGroup = -1;
    private ExpandableAccountAdapter adapter;
    private CarouselView toCarousel;
    private CarouselView fromCarousel;
    private CarouselTransformer carouselTransformer;
    private Button sendButton;
    private EditText amountInput;
    /**
     * Created once in setupTransferViews and handed by reference to ExpandableAccountAdapter and
     * to the TopupAdapters. The tag 121 handler clears and refills these same objects, so
     * reassigning the fields would leave the adapters holding stale lists.
     */
    private ArrayList<Account> fromAccounts;
    private ArrayList<Account> toAccounts;
    private ProgressBar fromProgress;
    private ProgressBar toProgress;
    /**
     * Captured from the carousel positions when send is pressed. fromAccountNumber and
     * toAccountNumber are copied from them and later read by executeTransfer and the confirmation
     * text.
     */
    private Account selectedFromItem;
    private Account selectedToItem;
    private String fromAccountNumber;
    private String toAccountNumber;

    /**
     * Needs prefs, loggedUser and isCustomer set beforehand. isCustomer only decides whether the
     * favorite button is visible. Both branches set the badge the same way, showing it only when
     * the user's _NotificationPending flag is true.
     */
    private void bindViews() {
        logoutButton = findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = findViewById(R.id.btnNotification);
        hotlistBadge = findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);

        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if(!prefs.getBooleanOrFalse(loggedUser + "_NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            } else{
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if(!prefs.getBooleanOrFalse(loggedUser + "_NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            } else{
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }


        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(TransferAgentActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(TransferAgentActivity.this);
            }
        });
        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(TransferAgentActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    /**
     * Static, so it works on any activity; every transfer-mode switch calls it before changing
     * layouts.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        // A flags value of 0 requests a normal hide with no special hide conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private void setupTransferViews() {
        // isCustomer is read first, because bindViews shows the favorite button by it.
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");
        bindViews();
        // These lists must exist before loadFundingSources and before the adapter is built. The
        // tag 121 handler clears them, so a null here would throw inside that handler.
        fromAccounts = new ArrayList<>();
        toAccounts = new ArrayList<>();
        transferFromWalletAllowed = prefs.getBooleanOrTrue("ALLOW_TRANSFER_FROM_WALLET");
        walletTransferAllowed = prefs.getBooleanOrTrue("ALLOW_TRANSFER_TO_WALLET");
        casaToCasaAllowed = prefs.getBooleanOrTrue("ALLOW_CASA_TO_CASA");
        selfTransferButton = findViewById(R.id.btnYourSelf);
        withOthersButton = findViewById(R.id.btnWithOthers);
        selfTransferLayout = findViewById(R.id.layoutYourSelf);
        withOthersLayout = findViewById(R.id.layoutWithOthers);
        // The progress bars and carousels that the tag 121 handler uses are only bound further
        // down this method, so that handler relies on the reply arriving after setupTransferViews
        // has finished.
        loadFundingSources();

        // Hides selfTransferLayout and shows withOthersLayout, with no permission check and no new
        // request.
        selfTransferButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                selfTransferLayout.setVisibility(View.GONE);
                withOthersLayout.setVisibility(View.VISIBLE);
                hideKeyboard(TransferAgentActivity.this);
            }
        });

        // Does the reverse of selfTransferButton, but only when casaToCasaAllowed is true.
        // Otherwise it only shows the denied dialog and leaves both layouts as they are.
        withOthersButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                hideKeyboard(TransferAgentActivity.this);
                final WalletError dialog = new WalletError();
                dialog.setCancelable(false);
                dialog.setTitle(getResources().getString(R.string.app_name));
                dialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        dialog.dismiss();
                    }
                });
                if (!casaToCasaAllowed) {
                    dialog.setMessage(getResources().getString(R.string.transaction_denied));
                    dialog.show(getFragmentManager(), "verify_error");
                } else {
                    // Re-requests funding sources with tag 121 on every switch, so the carousels
                    // are rebuilt from a fresh reply each time this layout is shown.
                    loadFundingSources();
                    selfTransferLayout.setVisibility(View.VISIBLE);
                    withOthersLayout.setVisibility(View.GONE);
                }
            }
        });

        Resources res = getResources();
        // headers must have at least two entries, or headers[1] throws
        // ArrayIndexOutOfBoundsException.
        String[] headers = res.getStringArray(R.array.transfer_agent_headers);

        List<String> child = new ArrayList<>();
        child.add("");
        HashMap<String, List<String>> map = new HashMap<>();

        // Both headers map to the same one-element list holding an empty string, so each group has
        // exactly one child entry.
        map.put(headers[0], child);
        map.put(headers[1], child);
        withOthersList = (ExpandableListView) findViewById(R.id.listViewWithOthers);
        adapter = new ExpandableAccountAdapter(this, Arrays.asList(headers), map, fromAccounts, toAccounts);
        // With FOCUS_AFTER_DESCENDANTS, child views such as inputs inside the groups take focus
        // before the list itself does.
        withOthersList.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
        withOthersList.setAdapter(adapter);
        // Keeps at most one group open. For example, with group 0 open, expanding group 1
        // collapses 0 and sets expandedGroup to 1. The denied dialog's OK then collapses whichever
        // group expandedGroup names when OK is tapped.
        withOthersList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                if (expandedGroup != -1 && i != expandedGroup) { //if this is not first time accordion to open
                    withOthersList.collapseGroup(expandedGroup); //close the previously opened group
                }
                expandedGroup = i; //assign current opened group to expandedGroup variable
                final WalletError dialog = new WalletError();
                dialog.setCancelable(false);
                dialog.setTitle(getResources().getString(R.string.app_name));
                dialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        dialog.dismiss();
                        withOthersList.collapseGroup(expandedGroup);
                    }
                });
                // Both checks use the same dialog. They cannot both fire, because expandedGroup is
                // only 0 or 1 here.
                if (expandedGroup == 0 && !walletTransferAllowed) {
                    dialog.setMessage(getResources().getString(R.string.transaction_denied));
                    dialog.show(getFragmentManager(), "verify_error");
                }
                if (expandedGroup == 1 && !transferFromWalletAllowed) {
                    dialog.setMessage(getResources().getString(R.string.transaction_denied));
                    dialog.show(getFragmentManager(), "verify_error");
                }
            }
        });


        toCarousel = (CarouselView) findViewById((R.id.carouselTo));
        fromCarousel = (CarouselView) findViewById(R.id.carouselFrom);
        carouselTransformer = new CarouselTransformer();
        carouselTransformer.setScale(1f);
        fromCarousel.setTransformer(carouselTransformer);
        toCarousel.setTransformer(carouselTransformer);
        amountInput = findViewById(R.id.txtAmountYourSelf);
        // amountInput is the only text source for the send checks, executeTransfer and the
        // confirmation amount.
        amountInput.setFilters(new InputFilter[]{new DecimalInputFilter(7, 2)});
        // Turns off the long-press menu, so the field takes input through typing.
        amountInput.setLongClickable(false);
        sendButton = findViewById(R.id.btnSendYourSelf);
        fromProgress = findViewById(R.id.progressBarSliderFrom);
        toProgress = findViewById(R.id.progressBarSliderTo);


        // Checks run in a fixed order: empty lists, then an empty or zero amount, then identical
        // accounts, and only then the confirmation. The account numbers are refreshed only when
        // both lists are non-empty, and only that case reaches the later checks that read them.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromAccounts.size() != 0 && toAccounts.size() != 0) {
                    captureSelectedItems();
                    fromAccountNumber = selectedFromItem.getAccountNumber();
                    toAccountNumber = selectedToItem.getAccountNumber();
                }
                final WalletError dialog = new WalletError();
                dialog.setTitle(getResources().getString(R.string.app_name));
                dialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        dialog.dismiss();
                    }
                });

                if (fromAccounts.size() == 0 || toAccounts.size() == 0) {
                    dialog.setMessage(getResources().getString(R.string.funding_source_not_found));
                    dialog.show(getFragmentManager(), "verify_error");
                }
                // Second else if statement for checking if the amount field is empty and if 0 is entered.
                else if (amountInput.getText().toString().trim().equalsIgnoreCase("") || amountInput.getText().toString().trim().equalsIgnoreCase(".") || Float.parseFloat(amountInput.getText().toString()) == 0) {
                    dialog.setMessage(getResources().getString(R.string.error_transfer_send_money_empty_amount));
                    dialog.show(getFragmentManager(), "verify_error");
                } else if (fromAccountNumber.equals(toAccountNumber)) {
                    dialog.setMessage(getResources().getString(R.string.error_please_enter_valid_mobile_casa_to_casa));
                    dialog.show(getFragmentManager(), "verify_error");
                } else {
                    final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                    confirmation.setTitle(getResources().getString(R.string.app_name));
                    // BigDecimal is built from the raw text, and the CURRENCY preference is
                    // appended after one space. The format string receives the amount, the from
                    // account and the to account, in that order.
                    String formattedAmount = ApiRequestTask.formatAmount(new BigDecimal(amountInput.getText().toString())) + " " + prefs.getStringOrEmpty("CURRENCY");
                    confirmation.setMessage(String.format(getResources().getString(R.string.transfer_casa_to_casa_confirmation), formattedAmount, fromAccountNumber, toAccountNumber));
                    confirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            confirmation.dismiss();
                            // Reads the field again at OK time rather than reusing the text
                            // validated above. The account numbers come from the fields set when
                            // send was pressed.
                            executeTransfer(amountInput.getText().toString());
                        }
                    });
                    confirmation.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            confirmation.dismiss();
                        }
                    });
                    confirmation.show(getFragmentManager(), "logout_fragment");
                }
            }
        });
    }

    /**
     * Posts accountNo and TypeCode with an empty body list under tag 121, so the reply fills the
     * two account lists and the carousels. It runs at setup, when the self-transfer layout opens,
     * and after tag 200 and tag 400 replies.
     */
    private void loadFundingSources() {
        List<String> param = new ArrayList<>(2);
        Map<String, String> header = new HashMap<>();
        header.put("accountNo", loggedUser);
        header.put("TypeCode", "5007");
        ApiRequestTask requestTask = new ApiRequestTask(header, "api/BalanceInquiry/GetFundingSourcesCaSaToCaSa", this, 121, "POST", false);
        requestTask.execute(param);

    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onResponse(String callUrl, int tag) {


    }

    /**
     * The three dialogs are built on every call and at most one is shown. dialog goes to
     * LoginActivity with ISTIMEOUT false, dialogSuccess goes back through onBackPressed, and
     * dialogError only closes.
     */
    @Override
    public void onResponse(String result, int requestTag, int responseCode) {
        final WalletError dialog = new WalletError();
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
                Intent intent = new Intent(TransferAgentActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        final WalletError dialogSuccess = new WalletError();
        dialogSuccess.setTitle(getResources().getString(R.string.app_name));
        dialogSuccess.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialogSuccess.dismiss();
                onBackPressed();
            }
        });
        final WalletError dialogError = new WalletError();
        dialogError.setTitle(getResources().getString(R.string.app_name));
        dialogError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialogError.dismiss();
            }
        });
        // HTTP 401 and 408 show the server text with the go-to-login dialog, and 500 shows it with
        // the plain error dialog. Each returns before any tag branch runs, and shows nothing at
        // all while SessionTimer.sessionExpired is set.
        if (responseCode == 401 || responseCode == 408) {
            if (SessionTimer.sessionExpired) {
                return;
            }
            dialog.setMessage(result);
            dialog.show(getFragmentManager(), "verify_error");
            return;
        } else if (responseCode == 500) {
            if (SessionTimer.sessionExpired) {
                return;
            }
            dialogError.setMessage(result);
            dialogError.show(getFragmentManager(), "verify_error");
            return;
        }
        try {
            // The tag 200 reply comes from executeWalletTransfer. Funding sources are re-requested
            // before parsing, so the lists refresh whether the transfer succeeded or not. Success
            // means statusCode equals ApiRequestTask.enabledValue and a message that is not blank
            // and not the text null. Such a message goes to dialogSuccess and returns, and every
            // other outcome falls through to the dialogError show below.
            if (requestTag == 200) {
                loadFundingSources();
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    String status = resultJSON.getString("statusCode");
                    if (status.equals(ApiRequestTask.enabledValue)) {
                        String successmsg = resultJSON.getString("message");
                        // With a success status but no usable message, the transfer-specific
                        // communication error is shown instead of the generic one used for a
                        // failed status.
                        if (successmsg == null || successmsg.equals("") || successmsg.equals("null")) {
                            String errMsg = getResources().getString(R.string.communication_error_message_transfer);
                            if (SessionTimer.sessionExpired) {
                                return;
                            }
                            dialogError.setMessage(errMsg);
                        } else {
                            dialogSuccess.setMessage(successmsg);
                            dialogSuccess.show(getFragmentManager(), "verify_success");
                            return;
                        }
                    } else {
                        String errMsg = resultJSON.getString("message");
                        if (errMsg == null || errMsg.equals("") || errMsg.equals("null")) {
                            errMsg = getResources().getString(R.string.communication_error_message);
                        }
                        dialogError.setMessage(errMsg);
                    }
                    dialogError.show(getFragmentManager(), "verify_error");
                } catch (Exception e) {
                    String errMsg = getResources().getString(R.string.network_error_message);
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    dialogError.setMessage(errMsg);
                    dialogError.show(getFragmentManager(), "verify_error");
                }
            } else if (requestTag == 400) {
                loadFundingSources();
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    String status = resultJSON.getString("statusCode");
                    if (status.equals(ApiRequestTask.enabledValue)) {
                        String successmsg = resultJSON.getString("message");
                        if (successmsg == null || successmsg.equals("") || successmsg.equals("null")) {
                            String errMsg = getResources().getString(R.string.communication_error_message_transfer);
                            if (SessionTimer.sessionExpired) {
                                return;
                            }
                            dialogError.setMessage(errMsg);
                        } else {
                            dialogSuccess.setMessage(successmsg);
                            dialogSuccess.show(getFragmentManager(), "verify_success");
                            return;
                        }
                    } else {
                        String errMsg = resultJSON.getString("message");
                        if (errMsg == null || errMsg.equals("") || errMsg.equals("null")) {
                            errMsg = getResources().getString(R.string.communication_error_message);
                        }
                        dialogError.setMessage(errMsg);
                    }
                    dialogError.show(getFragmentManager(), "verify_error");
                } catch (Exception e) {
                    String errMsg = getResources().getString(R.string.network_error_message);
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    dialogError.setMessage(errMsg);
                    dialogError.show(getFragmentManager(), "verify_error");
                }
            } else if (requestTag == 500) {
                amountInput.setText("");
                try {
                    JSONObject resultJSON = new JSONObject(result);
                    String status = resultJSON.getString("statusCode");
                    if (status.equals(ApiRequestTask.enabledValue)) {
                        String successmsg = resultJSON.getString("message");
                        if (successmsg == null || successmsg.equals("") || successmsg.equals("null")) {
                            String errMsg = getResources().getString(R.string.communication_error_message_transfer);
                            if (SessionTimer.sessionExpired) {
                                return;
                            }
                            dialogError.setMessage(errMsg);
                        } else {
                            dialogSuccess.setMessage(successmsg);
                            dialogSuccess.show(getFragmentManager(), "verify_success");
                            return;
                        }
                    } else {
                        String errMsg = resultJSON.getString("message");
                        if (errMsg == null || errMsg.equals("") || errMsg.equals("null")) {
                            errMsg = getResources().getString(R.string.communication_error_message);
                        }
                        dialogError.setMessage(errMsg);
                    }
                    dialogError.show(getFragmentManager(), "verify_error");
                } catch (Exception e) {
                    String errMsg = getResources().getString(R.string.network_error_message);
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    dialogError.setMessage(errMsg);
                    dialogError.show(getFragmentManager(), "verify_error");
                }
            } else if (requestTag == 121) {
                fromProgress.setVisibility(View.GONE);
                toProgress.setVisibility(View.GONE);
                try {
                    fromAccounts.clear();
                    toAccounts.clear();
                    JSONObject resultJSON = new JSONObject(result);
                    String status = resultJSON.getString("statusCode");
                    if (status.equals(ApiRequestTask.enabledValue)) {
                        JSONObject data = resultJSON.getJSONObject("data");
                        JSONArray fromAccountDetails = data.getJSONArray("fromAccountDetails");
                        for (int i = 0; i < fromAccountDetails.length(); i++) {
                            JSONObject details = fromAccountDetails.getJSONObject(i);
                            Account account = new Account();
                            account.setBalance(details.getString("availableBalanceNew"));
                            // A missing balance, sent as the text null, becomes "0". Each Account
                            // also gets the home_title string as its title.
                            if (details.getString("availableBalanceNew") != null && !details.getString("availableBalanceNew").equals("null")) {
                                account.setBalance(details.getString("availableBalanceNew"));
                            } else {
                                account.setBalance("0");
                            }
                            account.setTitle(getResources().getString(R.string.home_title));
                            account.setAccountNumber(details.getString("accountNumber"));
                            account.setAccountType(details.getString("accountType"));
                            fromAccounts.add(account);
                        }
                        JSONArray toAccountDetails = data.getJSONArray("toAccountDetails");
                        for (int i = 0; i < toAccountDetails.length(); i++) {
                            JSONObject details = toAccountDetails.getJSONObject(i);
                            Account account = new Account();
                            account.setBalance(details.getString("availableBalanceNew"));
                            if (details.getString("availableBalanceNew") != null && !details.getString("availableBalanceNew").equals("null")) {
                                account.setBalance(details.getString("availableBalanceNew"));
                            } else {
                                account.setBalance("0");
                            }
                            account.setTitle(getResources().getString(R.string.home_title));
                            account.setAccountNumber(details.getString("accountNumber"));
                            account.setAccountType(details.getString("accountType"));
                            toAccounts.add(account);
                        }
                        // If either side has no accounts, funding_source_not_found is shown
                        // through dialogSuccess, whose OK calls onBackPressed and so returns to
                        // HomeActivity.
                        if (toAccountDetails.length() == 0 || fromAccountDetails.length() == 0) {
                            dialogSuccess.setMessage(getResources().getString(R.string.funding_source_not_found));
                            dialogSuccess.show(getFragmentManager(), "verify_error");
                        } else {
                            // Fresh TopupAdapters are created over the refilled lists. The send
                            // button then indexes those lists by carousel position.
                            fromCarousel.setAdapter(
                                    new TopupAdapter(TransferAgentActivity.this, fromAccounts)
                            );
                            toCarousel.setAdapter(
                                    new TopupAdapter(TransferAgentActivity.this, toAccounts)
                            );
                        }
                    } else {
                        String errMsg = resultJSON.getString("message");
                        if (errMsg == null || errMsg.equals("") || errMsg.equals("null")) {
                            errMsg = getResources().getString(R.string.communication_error_message);
                        }
                        dialogError.setMessage(errMsg);
                        dialogError.show(getFragmentManager(), "verify_error");
                    }
                } catch (Exception e) {
                    String errMsg = getResources().getString(R.string.network_error_message);
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    dialogError.setMessage(errMsg);
                    dialogError.show(getFragmentManager(), "verify_error");
                }
            }
        } catch (Exception e) {
            String errMsg = getResources().getString(R.string.network_error_message);
            if (SessionTimer.sessionExpired) {
                return;
            }
            dialogError.setMessage(errMsg);
            dialogError.show(getFragmentManager(), "verify_error");
        }
    }

    /**
     * Starts HomeActivity with a left-to-right transition and does not call super. The toolbar up
     * button and the success dialog both come through here.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(TransferAgentActivity.this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * prefs must be created before loggedUser is decrypted and before setupTransferViews, which
     * reads both. loggedUser comes from the preference named by the logged_user string resource.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_agent);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        prefs = new PreferenceStore(this);
        try {
            loggedUser = new String(
                    LegacyAesCipher.decrypt(prefs
                            .getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {

        }
        setSupportActionBar(toolbar);
        // The up arrow shows the home icon. onSupportNavigateUp sends it to onBackPressed, which
        // opens HomeActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setupTransferViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the static session flag and the inherited timeoutHandled each time the screen
        // comes back, so response dialogs can show again after a return.
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
    }

    /**
     * Posts a transfer between the two selected accounts under tag 500, with the raw amount text
     * and the account numbers captured at send time. transaction_Key is loggedUser followed by the
     * current milliseconds; for example, user u1 at 12345 ms gives u112345.
     */
    public void executeTransfer(String text) {
        List<String> param = new ArrayList<>(2);
        amount = text;
        Map<String, String> header = new HashMap<>();
        header.put("typeCode", "5007");
        header.put("fundingSourceAccountNumber", fromAccountNumber);
        header.put("fundingSourceReceiverAccountNumber", toAccountNumber);
        header.put("amount", text);
        header.put("transaction_Key", loggedUser + System.currentTimeMillis());
        header.put("sender", loggedUser);
        ApiRequestTask requestTask = new ApiRequestTask(header, "api/Transactions/ExecuteTransactions", this, 500, "POST", false);
        requestTask.execute(param);
    }

    /**
     * Uses each carousel's current position as a list index, so both lists must be non-empty and
     * the positions in range. The send handler calls it only when both lists have entries.
     */
    public void captureSelectedItems() {
        selectedFromItem = fromAccounts.get(fromCarousel.getCurrentPosition());
        selectedToItem = toAccounts.get(toCarousel.getCurrentPosition());
    }

    /**
     * Stores both arguments in fields and then posts with typeCode 5001 under tag 400. It sends a
     * single source account and no receiver, under the key FundingSourceAccountNumber with a
     * capital F, unlike executeTransfer.
     */
    public void executeFundingTransfer(String text, String amount) {
        selectedFromAccount = text;
        selectedAmount = amount;
        List<String> param = new ArrayList<>(2);
        Map<String, String> header = new HashMap<>();
        header.put("typeCode", "5001");
        header.put("amount", selectedAmount);
        header.put("FundingSourceAccountNumber", selectedFromAccount);
        header.put("transaction_Key", loggedUser + System.currentTimeMillis());
        header.put("sender", loggedUser);
        ApiRequestTask requestTask = new ApiRequestTask(header, "api/Transactions/ExecuteTransactions", this, 400, "POST", false);
        requestTask.execute(param);
    }

    /**
     * Posts with typeCode 1001 under tag 200, sending the given account as
     * FundingSourceAccountNumber. The reply re-requests funding sources before its status is
     * checked.
     */
    public void executeWalletTransfer(String text, String amt) {
        List<String> param = new ArrayList<>(2);
        fundingSourceAccount = text;
        amount = amt;
        Map<String, String> header = new HashMap<>();
        header.put("typeCode", "1001");
        header.put("FundingSourceAccountNumber", text);
        header.put("amount", amt);
        header.put("transaction_Key", loggedUser + System.currentTimeMillis());
        header.put("sender", loggedUser);
        ApiRequestTask requestTask = new ApiRequestTask(header, "api/Transactions/ExecuteTransactions", this, 200, "POST", false);
        requestTask.execute(param);
    }
}
