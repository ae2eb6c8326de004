/*
 * Confirms one pending purchase or gift card redeem, identified by the Ref extra, with a six-digit
 * PIN. onCreate decrypts the sender id and reads the customer flag before setupScreen binds the
 * toolbar buttons, reads the extras and wires the send button. Send checks the PIN and asks for
 * confirmation, and only then does OK post through executeTransaction or
 * executeGiftCardTransaction. The three-argument onResponse maps the HTTP status and the body's
 * statusCode to one of three dialogs: one that opens the login screen, one that only closes
 * itself, or one whose OK leaves this screen. SessionTimer.sessionExpired suppresses most of these
 * dialogs and is cleared in onResume.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

/**
 * PIN screen for confirming a pending purchase or gift card redeem identified by the Ref extra.
 * Both variants post to the same endpoint under request id 200, and the outcome is read in
 * onResponse.
 */
public class PurchasePinActivity extends VoiceHomeActivity implements ApiCallback {
    /**
     * Read when send is pressed and when each request is built; emptied once a reply body parses.
     */
    private EditText pinInput;
    private EditText referenceInput;
    private Button sendButton;
    private Toolbar toolbar;
    private TextView hotlistBadge;
    private ImageButton logOutButton;
    private ImageButton favoriteButton;
    private ImageView notificationButton;
    private RelativeLayout notificationLayout;
    private PreferenceStore prefStore;
    /**
     * Decides only whether the favorite button shows.
     */
    private boolean isCustomer;
    /**
     * senderId is set in onCreate before setupScreen and feeds the notification key, the sender
     * field and the transaction key; referenceNo and amount come from the launching intent.
     */
    private String referenceNo, senderId, amount;
    /**
     * Read from the IsGiftCard extra, false when it is absent; decides which request the
     * confirmation's OK sends.
     */
    private boolean isGiftCard;

    /**
     * Needs prefStore, isCustomer and senderId already set, which onCreate does before calling
     * setupScreen.
     */
    private void bindViews() {
        logOutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        hotlistBadge = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);

        if(isCustomer){
           favoriteButton.setVisibility(View.VISIBLE);
            // The badge flag key joins the sender id and a suffix: sender "S1" reads
            // "S1_NotificationPending", and the badge shows only when that flag is true. Both
            // branches treat the badge the same way.
            if(!prefStore.getBooleanOrFalse(senderId + "_" + "NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            }
            else{
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }
        else{
            favoriteButton.setVisibility(View.GONE);
            if(!prefStore.getBooleanOrFalse(senderId + "_" + "NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            }
            else{
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }

        notificationButton.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(PurchasePinActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logOutButton.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onSafeClick(View v) {
                // Logging out is handed to SessionManager.redirectToLogin.
                SessionManager.redirectToLogin(PurchasePinActivity.this);
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(PurchasePinActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

    }

    private void setupScreen() {
        bindViews();
        Intent intent = getIntent();

        // Null when the extra is absent; it is shown read-only in referenceInput and sent as
        // refNo.
        referenceNo = intent.getStringExtra("Ref");
        isGiftCard = intent.getBooleanExtra("IsGiftCard", false);
        // Only the gift card request sends this value.
        amount = intent.getStringExtra("Amount");

        sendButton = (Button) findViewById(R.id.btnSend);
        // The listener reads pinInput only when clicked, so assigning pinInput further down is
        // enough.
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                String message;
                // The empty check trims, but the length check below counts the raw text, so spaces
                // count toward six. For example, "12345" fails on length and "123456" reaches the
                // confirmation dialog.
                if (pinInput.getText().toString().trim().equalsIgnoreCase("")) {
                    message = getResources().getString(R.string.purchase_please_enter_valid_pin);
                    pinInput.setError(message);
                    pinInput.requestFocus();
                } else if (pinInput.getText().toString().length() != 6) {
                    message = getResources().getString(R.string.purchase_please_enter_valid_length_pin);
                    pinInput.setError(message);
                    pinInput.requestFocus();
                } else {

                    // Nothing is sent until the confirmation dialog's OK is pressed.
                    message = getResources().getString(R.string.puchase_pin_confirm);

                    final WalletAddToFavoriteConfirmation confirmDialog = new WalletAddToFavoriteConfirmation();
                    confirmDialog.setTitle(getResources().getString(R.string.app_name));
                    confirmDialog.setMessage(message);

                    confirmDialog.setOkListener(new DebouncedClickListener(){

                        @Override
                        public void onSafeClick(View v) {
                            confirmDialog.dismiss();
                            if(isGiftCard){
                                executeGiftCardTransaction();
                            }
                            else {
                                executeTransaction();
                            }
                        }
                    });
                    confirmDialog.setCancelListener(new DebouncedClickListener(){

                        @Override
                        public void onSafeClick(View v) {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show(getFragmentManager(), "logout_fragment");
                }
            }
        });

        pinInput = (EditText) findViewById(R.id.txtPinNo);
        referenceInput = (EditText) findViewById(R.id.txtReferenceNo);

        referenceInput.setText(referenceNo);
    }

    private void executeTransaction(){
        int timeout = 2;
        List<JSONObject> jsonObjects = new ArrayList<>(timeout);
        // Apart from this code, the gift card variant differs only by adding amount.
        String tokenType = "3001";
        Map<String, String> data = new HashMap<String, String>();
        data.put("typeCode", "6000");
        data.put("VerificationTypeCode", tokenType);
        data.put("pin", pinInput.getText().toString());
        data.put("refNo", referenceNo);

        // The key is the sender id followed by the current time in milliseconds: sender "S1" at
        // 1234 ms gives "S11234", so two requests in the same millisecond share a key.
        data.put("transaction_Key", senderId + String.valueOf(System.currentTimeMillis()));
        data.put("sender", senderId);

        // Request id 200 routes the reply to the parsing branch in onResponse.
        new ApiRequestTask(data, "api/Transactions/ExecuteTransactions", this, 200, "POST", false).execute(jsonObjects);
    }

    private void executeGiftCardTransaction(){
        int timeout = 2;
        List<JSONObject> jsonObjects = new ArrayList<>(timeout);
        String tokenType = "3002";
        Map<String, String> data = new HashMap<String, String>();
        data.put("typeCode", "6000");
        data.put("VerificationTypeCode", tokenType);
        data.put("pin", pinInput.getText().toString());
        data.put("refNo", referenceNo);
        data.put("amount", amount);

        data.put("transaction_Key", senderId + String.valueOf(System.currentTimeMillis()));
        data.put("sender", senderId);

        // Same endpoint and request id as executeTransaction, so one branch of onResponse reads
        // both replies.
        new ApiRequestTask(data, "api/Transactions/ExecuteTransactions", this, 200, "POST", false).execute(jsonObjects);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow goes through onBackPressed, so it finishes with the same slide
        // animation.
        onBackPressed();
        return true;
    }

    /**
     * Unused here; all replies come through the three-argument overload.
     */
    @Override
    public void onResponse(String response, int requestId) {

    }

    @Override
    public void onResponse(String errorMessage, int requestId, int statusCode) {
        // Shown for 401 and 408; OK opens LoginActivity with ISTIMEOUT set to false.
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener(){
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
                Intent i = new Intent(PurchasePinActivity.this, LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                i.putExtras(b);
                startActivity(i);
            }
        });

        // OK only closes it; used for 500, for failed or empty messages and for parse errors.
        final WalletError errDialog = new WalletError();
        errDialog.setTitle(getResources().getString(R.string.app_name));
        errDialog.setOkListener(new DebouncedClickListener(){
            @Override
            public void onSafeClick(View v) {
                errDialog.dismiss();
            }
        });

        // OK closes this screen through onBackPressed; shown when statusCode matches and a message
        // is present.
        final WalletError logout = new WalletError();
        logout.setTitle(getResources().getString(R.string.app_name));
        logout.setOkListener(new DebouncedClickListener(){
            @Override
            public void onSafeClick(View v) {
                logout.dismiss();
                onBackPressed();
            }
        });

        // 401 and 408 go to the login dialog and 500 to the plain error; any other status parses
        // the body by request id.
        switch (statusCode) {
            case 401:
            case 408:
                if(!SessionTimer.sessionExpired){
                    errorDialog.setMessage(errorMessage);
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
                break;
            case 500:
                if(!SessionTimer.sessionExpired){
                    errDialog.setMessage(errorMessage);
                    errDialog.show(getFragmentManager(), "verify_error");
                }
                break;
            default:
                switch (requestId) {
                    case 200:
                        JSONObject response = null;
                        try {
                            // The body sits in errorMessage and must be a JSON object with
                            // statusCode and message keys; a missing key throws into the catch.
                            response = new JSONObject(errorMessage);
                            // Cleared only after the body parses, so a retry needs the PIN typed
                            // again; a parse failure leaves it in place.
                            pinInput.setText("");
                            // The body's own statusCode, compared as a string with
                            // ApiRequestTask.enabledValue, chooses between the message dialog and
                            // the plain error.
                            if (response.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                                String responseMsg = response.getString("message");
                                // An empty message, or the text "null", counts as no message.
                                if (responseMsg == null || responseMsg.equals("") || responseMsg.equals("null")) {
                                    responseMsg = getResources().getString(R.string.communication_error_message_transfer);
                                    if(SessionTimer.sessionExpired){
                                        return;
                                    }
                                    // This message is shown by the shared show call after the
                                    // if/else.
                                    errDialog.setMessage(responseMsg);
                                }
                                else {
                                    if(!SessionTimer.sessionExpired){
                                        logout.setMessage(responseMsg);
                                        logout.show(getFragmentManager(), "verify_error");
                                    }
                                    // Returning here skips the shared show call, so only the
                                    // screen-closing dialog appears.
                                    return;
                                }

                            } else {
                                String responseMessage = response.getString("message");
                                if (responseMessage == null || responseMessage.equals("") || responseMessage.equals("null")) {
                                    responseMessage = getResources().getString(R.string.communication_error_message);
                                }
                                errDialog.setMessage(responseMessage);
                            }
                            // Shared by both branches that do not return; in the mismatch branch
                            // it runs whether or not the session has expired.
                            errDialog.show(getFragmentManager(), "verify_error");
                        }
                        catch(Exception e){
                            try{
                                // Any parse failure replaces the body with the network error
                                // string before the dialog is shown.
                                errorMessage = getResources().getString(R.string.network_error_message);
                                if(!SessionTimer.sessionExpired){
                                    errDialog.setMessage(errorMessage);
                                    errDialog.show(getFragmentManager(), "verify_error");
                                }
                                else{
                                    return;
                                }
                            }
                            catch(Exception e1){
                                errorMessage = getResources().getString(R.string.network_error_message);
                                if(!SessionTimer.sessionExpired){
                                    errDialog.setMessage(errorMessage);
                                    errDialog.show(getFragmentManager(), "verify_error");
                                }
                                else{
                                    return;
                                }
                            }
                        }
                        break;
                }

        }
    }

    @Override
    public void onBackPressed() {
        // Finishes first, then applies the reverse slide animation.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_pin);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        prefStore = new PreferenceStore(this);
        try {
            // If decryption throws, senderId stays null, and that null goes into the notification
            // key and the request fields.
            senderId = new String(LegacyAesCipher.decrypt(prefStore.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception ex) {

        }
        // Read with getBooleanOrTrue under IS_CUSTOMER.
        isCustomer = prefStore.getBooleanOrTrue("IS_CUSTOMER");

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Runs last, so bindViews sees prefStore, senderId and isCustomer already set.
        setupScreen();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every sessionExpired check in onResponse reads this flag, so clearing it on each resume
        // lets those dialogs show again; the inherited timeoutHandled flag is cleared too.
        SessionTimer.sessionExpired = false;
        timeoutHandled= false;
    }
}
