/*
 * Lets a wallet user choose which of their bank accounts serve as funding sources. On create it
 * reads the logged-in mobile number and flags, builds two lists, and requests all accounts. The
 * reply fills the available list from bankAccounts and the active list from fundingSources, and
 * keeps a copy of the active list as the saved baseline. The user ticks rows and moves them
 * between lists with the up and down buttons; each move recomputes the difference from the
 * baseline and enables Send only when there is one. Send posts the whole active list, and both
 * replies arrive in onResponse, told apart by their result code.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.AccountAdapter;
import app.wallet.ui.DebouncedClickListener;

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

import app.model.Account;

//All Call Back methods will be overrided and logic will be written in this class.Regardless of success or failure


public class AddFundingSourceActivity extends VoiceHomeActivity implements ApiCallback {

    /**
     * Accounts currently in the funding-source list; this whole list, not the difference, is what
     * Send posts. The up and down buttons may replace it with a new list object, so adapters and
     * click listeners read the field again rather than holding on to one list.
     */
    private ArrayList<Account> activeFundings;
    /**
     * Bank accounts not in the funding-source list, filled from the bankAccounts array of the
     * account reply.
     */
    private ArrayList<Account> availableFundings;
    /**
     * Funding sources as last returned by the server, kept as a shallow copy so later moves
     * between the two lists leave it unchanged; computeFundingChanges compares against it.
     */
    private ArrayList<Account> originalFundingSources;
    private ArrayList<Account> originalAvailableFundings;
    /**
     * Results of the last computeFundingChanges run, rebuilt from scratch on every call.
     */
    private ArrayList<Account> toAddFundings;
    private ArrayList<Account> toRemoveFundings;

    private ListView listActiveFunds;
    private ListView listAvailableFunds;
    private ProgressBar progressBarActive;
    private ProgressBar progressBarAvailable;
    private AccountAdapter activeAdapter;
    private AccountAdapter availableAdapter;

    private ImageView btnUp;
    private ImageView btnDown;
    private Button sendButton;

    private PreferenceStore session;
    private Toolbar toolbar;

    private String mobileNo;
    private ImageButton logoutButton2;
    private ImageButton favoriteButton;
    private TextView hotlistHot;
    private ImageView notificationButton;
    private ImageButton voiceButton;

    /**
     * Read once in onCreate. Pilot mode makes the notification and favorite buttons ignore taps
     * and sends logout straight to the login screen.
     */
    private boolean isCustomer = false;
    private boolean isPilotMode = false;
    private boolean isFromBalance = false;

    /**
     * Reads isCustomer, isPilotMode, session and mobileNo, so it must run after onCreate has set
     * them. The badge shows only when this number's NotificationPending flag is true, and the
     * favorite button only for customers.
     */
    private void bindViews() {
        logoutButton2 = findViewById(R.id.btnLogOut);
        favoriteButton = findViewById(R.id.btnFavorite);
        notificationButton = findViewById(R.id.btnNotification);
        hotlistHot = findViewById(R.id.hotlist_hot);

        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (!session.getBooleanOrFalse(mobileNo + "_NotificationPending")) {
                hotlistHot.setVisibility(View.GONE);
            } else {
                hotlistHot.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!session.getBooleanOrFalse(mobileNo + "_NotificationPending")) {
                hotlistHot.setVisibility(View.GONE);
            } else {
                hotlistHot.setVisibility(View.VISIBLE);
            }
        }

        notificationButton.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                if (!isPilotMode) {
                    Intent intent = new Intent(AddFundingSourceActivity.this, NotificationActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });

        // Outside pilot mode logout goes through SessionManager. In pilot mode it only opens the
        // login screen with a slide-back transition, and this activity is not finished.
        logoutButton2.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                if (!isPilotMode) {
                    SessionManager.redirectToLogin(AddFundingSourceActivity.this);
                } else {
                    Intent intent = new Intent(AddFundingSourceActivity.this, LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_left,
                            R.anim.push_out_right);
                }
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                if (!isPilotMode) {
                    Intent intent = new Intent(AddFundingSourceActivity.this, FavoriteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });
    }

    /**
     * Builds a JSON body with the mobile number and one entry per active account carrying its
     * branch, account number, type, category and ID. It posts this with result code 300 so
     * onResponse handles the reply as a save. An account moved out of the active list is dropped
     * only by being absent from this array.
     */
    private void saveFundingSources() {
        ArrayList<ApiCallback> listeners = new ArrayList<ApiCallback>(2);
        Map<String, String> params = new HashMap<String, String>();

        String payload = "";
        try {
            JSONObject body = new JSONObject();

            body.put("MobileNo", mobileNo);
            JSONArray allSources = new JSONArray();

            for (int i = 0; i < activeFundings.size(); i++) {
                Account account = activeFundings.get(i);
                JSONObject source = new JSONObject();
                source.put("branchCode", account.getBranchCode());
                source.put("fundingSourceAccountNo", account.getFundingSourceAccountNo());
                source.put("fsbAccountType", account.getFsbAccountType());
                source.put("fsbAccountCategory", account.getFsbAccountCategory());
                source.put("fsbAccountID", account.getFsbAccountId());
                allSources.put(source);
            }
            body.put("fundingSources", allSources);

            payload = body.toString();
        } catch (JSONException e) {
        }
        new ApiRequestTask(params, payload, "api/FundingSourceMaintenance/ManageFundingSources", this, 300, "POST", true).
                execute(listeners);

    }

    // Collects accounts added to or removed from the saved funding sources and toggles the send button
    private void computeFundingChanges() {
        toAddFundings = new ArrayList<Account>();
        toRemoveFundings = new ArrayList<Account>();

        // Matching is by fundingSourceAccountNo only. Example: baseline {A, B} and active {B, C}
        // give toAdd {C} and toRemove {A}, so Send is enabled. Moving C down and A back up
        // restores {A, B} in any order, both lists end empty and Send is disabled again.
        for (int i = 0; i < activeFundings.size(); i++) {
            Account account = activeFundings.get(i);
            boolean exists = false;

            for (int j = 0; j < originalFundingSources.size(); j++) {
                if (originalFundingSources.get(j).getFundingSourceAccountNo().equals(account.getFundingSourceAccountNo())) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                toAddFundings.add(account);
            }
        }

        for (int j = 0; j < originalFundingSources.size(); j++) {
            Account account = originalFundingSources.get(j);
            boolean exists = false;

            for (int i = 0; i < activeFundings.size(); i++) {
                if (activeFundings.get(i).getFundingSourceAccountNo().equals(account.getFundingSourceAccountNo())) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                toRemoveFundings.add(account);
            }
        }

        if (toAddFundings.size() == 0 && toRemoveFundings.size() == 0) {
            disableSendButton();
        } else {
            enableSendButton();
        }
    }

    /**
     * Greys the button with a zero-length alpha animation held at 0.5. Because of fillAfter, the
     * half opacity stays after the animation ends; setEnabled is what actually blocks taps.
     */
    private void disableSendButton() {
        sendButton.setEnabled(false);
        final Animation animation = new AlphaAnimation(0.5f, 0.5f);
        animation.setDuration(0);
        animation.setFillAfter(true);
        sendButton.startAnimation(animation);
    }

    /**
     * Mirrors disableSendButton with a held alpha of 1, which replaces the half-opacity animation.
     */
    private void enableSendButton() {
        sendButton.setEnabled(true);
        final Animation animation = new AlphaAnimation(1, 1);
        animation.setDuration(0);
        animation.setFillAfter(true);
        sendButton.startAnimation(animation);
    }

    /**
     * Asks for all accounts of the logged-in number as form parameters with result code 200. The
     * reply replaces both lists and the baseline, and the retry dialog after a save calls this
     * again.
     */
    private void fetchAllAccounts() {
        ArrayList<ApiCallback> listeners = new ArrayList<ApiCallback>(2);
        Map<String, String> params = new HashMap<String, String>();
        params.put("MobileNo", mobileNo);
        new ApiRequestTask(params, "api/FundingSourceMaintenance/GetAllAccounts", this, 200, "POST", false).
                execute(listeners);
    }

    /**
     * Must run after onCreate has read the session and flags, because bindViews and
     * setupVoiceButton read them. Both lists start empty until the account reply fills them. Send
     * starts disabled since nothing differs from the baseline yet.
     */
    private void initLists() {
        progressBarActive = findViewById(R.id.progressBarActive);
        progressBarAvailable = findViewById(R.id.progressBarAvailbale);

        listActiveFunds = findViewById(R.id.listActiveFunds);
        listAvailableFunds = findViewById(R.id.listAvailableFunds);
        bindViews();

        activeFundings = new ArrayList<Account>();
        availableFundings = new ArrayList<Account>();
        originalFundingSources = new ArrayList<Account>();

        // Mode 1 pairs the available list with its adapter and click listener; mode 2 pairs the
        // active list with its own.
        availableAdapter = new AccountAdapter(this, R.layout.list_add_funds_item_row, availableFundings, 1);
        listAvailableFunds.setAdapter(availableAdapter);
        listAvailableFunds.setItemsCanFocus(false);
        listAvailableFunds.setOnItemClickListener(new ModeItemClickListener(1));

        activeAdapter = new AccountAdapter(this, R.layout.list_add_funds_item_row, activeFundings, 2);
        listActiveFunds.setAdapter(activeAdapter);
        listActiveFunds.setItemsCanFocus(false);
        listActiveFunds.setOnItemClickListener(new ModeItemClickListener(2));

        sendButton = findViewById(R.id.btnSend);
        disableSendButton();

        btnUp = findViewById(R.id.btnUp);
        btnUp.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                // Splits the available accounts into ticked ones (list_1, with their tick cleared)
                // and the rest (list_2), keeping their order.
                ArrayList<Account> list_1 = new ArrayList<Account>();
                ArrayList<Account> list_2 = new ArrayList<Account>();

                for (int i = 0; i < availableFundings.size(); i++) {
                    Account account = availableFundings.get(i);
                    if (account.isSelected()) {
                        account.setSelected(false);
                        list_1.add(account);
                    } else {
                        list_2.add(account);
                    }
                }

                // Nothing happens when no row is ticked. Otherwise availableFundings becomes the
                // new list_2 object, so refreshAdapters must rebuild both adapters on the current
                // fields before the difference is recomputed.
                if (list_1.size() > 0) {
                    availableFundings = list_2;
                    activeFundings.addAll(list_1);
                    refreshAdapters();
                    computeFundingChanges();
                }
            }
        });

        btnDown = findViewById(R.id.btnDown);
        btnDown.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                // Same split as the up button, applied to the active list, so ticked accounts move
                // back to the available list.
                ArrayList<Account> list_1 = new ArrayList<Account>();
                ArrayList<Account> list_2 = new ArrayList<Account>();

                for (int i = 0; i < activeFundings.size(); i++) {
                    Account account = activeFundings.get(i);
                    if (account.isSelected()) {
                        account.setSelected(false);
                        list_1.add(account);
                    } else {
                        list_2.add(account);
                    }
                }

                if (list_1.size() > 0) {
                    activeFundings = list_2;
                    availableFundings.addAll(list_1);
                    refreshAdapters();
                    computeFundingChanges();
                }
            }
        });

        // Send is not disabled on tap; it stays enabled until the save reply arrives and
        // onResponse disables it.
        sendButton.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                saveFundingSources();
            }
        });

        setupVoiceButton();
    }

    /**
     * The button is hidden for non-customers and in pilot mode, but its click listener is still
     * attached.
     */
    private void setupVoiceButton() {
        voiceButton = findViewById(R.id.btnVoice);
        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }
        if (isPilotMode) {
            voiceButton.setVisibility(View.GONE);
        }

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                // Asks for microphone permission through Dexter on each tap. Speech input starts
                // only when the permission is granted and the ISVOICE preference is set; otherwise
                // an info dialog is shown.
                Dexter.withActivity(AddFundingSourceActivity.this)
                        .withPermissions(
                                Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {

                                if (report.areAllPermissionsGranted()) {
                                    if (session.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // Request code 1234 is matched in onActivityResult, which
                                        // switches the button back from its "on" drawable whatever
                                        // the result.
                                        startActivityForResult(intent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError dialog = new WalletError();
                                        dialog.setTitle(getResources().getString(R.string.app_name));
                                        dialog.setOkListener(new DebouncedClickListener() {
                                            public void onSafeClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        dialog.show(getFragmentManager(), "verify_error");
                                    }

                                }
                                // This is checked separately from the granted branch, so a
                                // permanently denied microphone permission shows the app's
                                // permission dialog instead of doing nothing.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(AddFundingSourceActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // No rationale is shown; the request simply continues.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });
    }

    /**
     * Creates fresh adapters over the current list fields and reattaches the click listeners. The
     * up and down buttons need this because they replace the list objects the old adapters were
     * built on.
     */
    private void refreshAdapters() {
        availableAdapter = new AccountAdapter(AddFundingSourceActivity.this,
                R.layout.list_add_funds_item_row,
                availableFundings, 1);
        listAvailableFunds.setAdapter(availableAdapter);
        listAvailableFunds.setItemsCanFocus(false);
        listAvailableFunds.setOnItemClickListener(new ModeItemClickListener(1));

        activeAdapter = new AccountAdapter(AddFundingSourceActivity.this,
                R.layout.list_add_funds_item_row,
                activeFundings, 2);
        listActiveFunds.setAdapter(activeAdapter);
        listActiveFunds.setItemsCanFocus(false);
        listActiveFunds.setOnItemClickListener(new ModeItemClickListener(2));
    }

    // Overriding Api Call Backs

    @Override
    public void onResponse(String uri, int resultCode) {

    }

    /**
     * Handles the replies to both requests. Four dialogs are prepared first. sessionDialog sends
     * the user to login, errorDialog only closes, retryDialog closes and fetches all accounts
     * again, and exitDialog closes and finishes this activity.
     */
    @Override
    public void onResponse(String response, int resultCode, int httpStatus) {

        final WalletError sessionDialog = new WalletError();
        sessionDialog.setTitle(getResources().getString(R.string.app_name));
        sessionDialog.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                sessionDialog.dismiss();
                Intent intent = new Intent(AddFundingSourceActivity.this, LoginActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });

        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });

        final WalletError exitDialog = new WalletError();
        exitDialog.setTitle(getResources().getString(R.string.app_name));
        exitDialog.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                exitDialog.dismiss();
                finish();
            }
        });

        final WalletError retryDialog = new WalletError();
        retryDialog.setTitle(getResources().getString(R.string.app_name));
        retryDialog.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                retryDialog.dismiss();
                fetchAllAccounts();
            }
        });

        // HTTP 401, 408 and 500 each show the server text in sessionDialog and stop. If the
        // session timer has already marked the session expired, nothing is shown.
        if (httpStatus == 401) {
            if (SessionTimer.sessionExpired) return;
            sessionDialog.setMessage(response);
            sessionDialog.show(getFragmentManager(), "verify_error");
            return;
        } else if (httpStatus == 408) {
            if (SessionTimer.sessionExpired) return;
            sessionDialog.setMessage(response);
            sessionDialog.show(getFragmentManager(), "verify_error");
            return;
        } else if (httpStatus == 500) {
            if (SessionTimer.sessionExpired) return;
            sessionDialog.setMessage(response);
            sessionDialog.show(getFragmentManager(), "verify_error");
            return;
        }

        try {
            // Result code 200 is the account listing from fetchAllAccounts, and 300 is the save
            // reply from saveFundingSources. Any other code is ignored, and the progress bars are
            // hidden only on the listing path.
            if (resultCode == 200) {
                progressBarActive.setVisibility(View.GONE);
                progressBarAvailable.setVisibility(View.GONE);

                JSONObject obj = new JSONObject(response);
                // A statusCode equal to ApiRequestTask.enabledValue marks success. Both lists are
                // cleared in place, so adapters still bound to these same list objects show the
                // new rows after invalidateViews.
                if (obj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    JSONObject data = obj.getJSONObject("data");
                    JSONArray bankAccounts = data.getJSONArray("bankAccounts");
                    JSONArray fundingSources = data.getJSONArray("fundingSources");
                    activeFundings.clear();
                    availableFundings.clear();

                    // An entry missing any of the six keys read here throws JSONException. That
                    // lands in the catch below, which shows the network error message.
                    for (int i = 0; i < bankAccounts.length(); i++) {
                        JSONObject ele = bankAccounts.getJSONObject(i);
                        Account account = new Account();

                        account.setTitle(getResources().getString(R.string.home_title));
                        account.setFundingSourceAccountNo(ele.getString("fundingSourceAccountNo"));
                        account.setFsbAccountType(ele.getString("fsbAccountType"));
                        account.setFsbAccountId(ele.getString("fsbAccountID"));
                        account.setBranchCode(ele.getString("branchCode"));
                        account.setAccountCasaStatus(ele.getString("accountCASAStatus"));
                        account.setFsbAccountCategory(ele.getString("fsbAccountCategory"));
                        availableFundings.add(account);
                    }

                    for (int i = 0; i < fundingSources.length(); i++) {
                        JSONObject ele = fundingSources.getJSONObject(i);
                        Account account = new Account();

                        account.setTitle(getResources().getString(R.string.home_title));
                        account.setFundingSourceAccountNo(ele.getString("fundingSourceAccountNo"));
                        account.setFsbAccountType(ele.getString("fsbAccountType"));
                        account.setFsbAccountId(ele.getString("fsbAccountID"));
                        account.setBranchCode(ele.getString("branchCode"));
                        account.setAccountCasaStatus(ele.getString("accountCASAStatus"));
                        account.setFsbAccountCategory(ele.getString("fsbAccountCategory"));
                        activeFundings.add(account);
                    }

                    // The baseline is reset on every successful listing, so after a save and
                    // refetch, changes are measured from the server's current list.
                    originalAvailableFundings = (ArrayList<Account>) availableFundings.clone();
                    originalFundingSources = (ArrayList<Account>) activeFundings.clone();

                    listAvailableFunds.invalidateViews();
                    listActiveFunds.invalidateViews();
                } else {
                    // A missing, empty or literal "null" message falls back to the communication
                    // error text.
                    String message = obj.getString("message");
                    errorDialog.setMessage(
                            message != null &&
                                    !message.equals("") &&
                                    !message.equals("null") ?
                                    message :
                                    getResources().getString(R.string.communication_error_message)
                    );
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            } else if (resultCode == 300) {
                JSONObject object = new JSONObject(response);
                // Send is disabled before any check. A save reply whose statusCode is not
                // enabledValue enables it again and shows the error dialog below.
                disableSendButton();
                if (!object.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    enableSendButton();
                }
                // On a successful save the message appears in retryDialog, whose OK reloads the
                // accounts and baseline from the server. A failed save shows it in errorDialog and
                // leaves the lists as edited. An empty message falls back to the generic error
                // text.
                JSONObject obj = new JSONObject(response);
                if (obj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    String message = obj.getString("message");
                    retryDialog.setMessage(
                            message != null && message.length() != 0
                                    ? message : getResources().getString(R.string.error)
                    );
                    retryDialog.show(getFragmentManager(), "verify_error");
                } else {
                    String message = obj.getString("message");
                    errorDialog.setMessage(
                            message != null && message.length() != 0
                                    ? message : getResources().getString(R.string.error)
                    );
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            }
        } catch (Exception e) {
            // Malformed JSON or missing keys in either reply end up here. The network error is
            // shown unless the session has expired.
            String message = getResources().getString(R.string.network_error_message);
            if (SessionTimer.sessionExpired) return;

            errorDialog.setMessage(message);
            errorDialog.show(getFragmentManager(), "verify_error");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234)
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Closes the screen with a slide-right transition; onSupportNavigateUp routes the toolbar
     * arrow here as well.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left,
                R.anim.push_out_right);
    }

    /**
     * Order matters here. The session store and mobileNo must be ready before initLists, whose
     * bindViews reads the notification flag. initLists must also create the lists and progress
     * bars before fetchAllAccounts, whose reply fills them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_funding_source);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        session = new PreferenceStore(AddFundingSourceActivity.this);

        // The logged-in user is stored encrypted under a key named by a string resource. If
        // reading or decrypting throws, the exception is swallowed and mobileNo stays null.
        try {
            String loggedUserEncrypted = session.getStringOrEmpty(getResources().getString(R.string.logged_user));
            String loggedUserDecrypted = LegacyAesCipher.decrypt(loggedUserEncrypted);
            mobileNo = new String(loggedUserDecrypted);
        } catch (Exception e) {
        }
        isCustomer = session.getBooleanOrTrue("IS_CUSTOMER");

        // Without extras, or without either key, the matching flag stays false.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (getIntent().hasExtra("ISPILOTMODE")) {
                isPilotMode = bundle.getBoolean("ISPILOTMODE", false);
            } else {
                isPilotMode = false;
            }
            if (getIntent().hasExtra("ISFROMBALANCE")) {
                isFromBalance = bundle.getBoolean("ISFROMBALANCE", false);
            } else {
                isFromBalance = false;
            }
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // When opened from the balance screen, the up indicator is a back arrow instead of the
        // home icon; either way it only closes this screen.
        if (isFromBalance) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        }
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        initLists();
        fetchAllAccounts();
    }

    /**
     * Toggles the tick on a tapped row. Mode 1 works on availableFundings and mode 2 on
     * activeFundings. Both are read from the fields at tap time, so they follow the lists the up
     * and down buttons install.
     */
    private class ModeItemClickListener implements AdapterView.OnItemClickListener {
        private final int mode;

        public ModeItemClickListener(int mode) {
            this.mode = mode;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

            ArrayList<Account> fundingSources = mode == 1 ?
                    availableFundings : activeFundings;
            Account account = fundingSources.get(position);
            if (account.isSelected()) {
                account.setSelected(false);
            } else {
                account.setSelected(true);
            }

            // Only the tapped list gets a new adapter, so its row redraws with the new tick state
            // while the other list is left as it is.
            if (mode == 1) {
                AccountAdapter adapter_1 = new AccountAdapter(AddFundingSourceActivity.this,
                        R.layout.list_add_funds_item_row,
                        availableFundings, 1);
                listAvailableFunds.setAdapter(adapter_1);
                listAvailableFunds.setOnItemClickListener(new ModeItemClickListener(1));
            } else {
                AccountAdapter adapter_1 = new AccountAdapter(AddFundingSourceActivity.this,
                        R.layout.list_add_funds_item_row,
                        activeFundings, 2);
                listActiveFunds.setAdapter(adapter_1);
                listActiveFunds.setOnItemClickListener(new ModeItemClickListener(2));
            }
        }
    }
}
