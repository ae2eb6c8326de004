/*
 * Collects a six-character PIN for one pending withdrawal and submits it. The reference arrives in
 * the "Ref" intent extra. onCreate loads preferences, the decrypted user id and the customer flag,
 * then setupViews wires the header buttons and the send button. Send validates the PIN and asks
 * for confirmation, after which submitWithdrawal posts the transaction with request code 200 and
 * onResponse turns the reply into one of three dialogs. onResume clears the shared session flags
 * so those dialogs can show again.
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
 * Extends VoiceHomeActivity, whose static timeoutHandled flag is reset in onResume.
 */
public class AgentWithdrawalPinActivity extends VoiceHomeActivity implements ApiCallback {

    private PreferenceStore prefs;
    private Toolbar toolbar;
    private String userId;
    private Button btnSend;
    private EditText txtPinNo, txtReferenceNo;

    private String referenceNo;

    private RelativeLayout layoutNotification;
    private ImageButton btnFavorite, btnLogOut;
    private ImageView btnNotification;
    private TextView hotlistHot;

    /**
     * Read from "IS_CUSTOMER" in onCreate, defaulting to true when the preference is absent.
     */
    private boolean isCustomer;

    /**
     * Setup user interface elements including click listeners for menu buttons.
     */
    private void bindViews() {
        btnLogOut = (ImageButton) findViewById(R.id.btnLogOut);
        btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
        btnNotification = (ImageView) findViewById(R.id.btnNotification);
        hotlistHot = (TextView) findViewById(R.id.hotlist_hot);
        layoutNotification = (RelativeLayout) findViewById(R.id.layoutNotification);

        // Only the favorite button depends on isCustomer. The badge follows the per-user flag
        // keyed by userId plus "_NotificationPending" either way.
        if (isCustomer) {
            btnFavorite.setVisibility(View.VISIBLE);
            if (!prefs.getBooleanOrFalse(userId + "_NotificationPending")) {
                hotlistHot.setVisibility(View.GONE);
            } else {
                hotlistHot.setVisibility(View.VISIBLE);
            }
        } else {
            btnFavorite.setVisibility(View.GONE);
            if (!prefs.getBooleanOrFalse(userId + "_NotificationPending")) {
                hotlistHot.setVisibility(View.GONE);
            } else {
                hotlistHot.setVisibility(View.VISIBLE);
            }
        }

        // The notification and favorite buttons slide the next screen in from the right, the same
        // animation the pending list uses to open this screen.
        btnNotification.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View arg0) {
                Intent intent = new Intent(AgentWithdrawalPinActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        btnLogOut.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View arg0) {
                // Logout goes through SessionManager.redirectToLogin with this activity as the
                // context.
                SessionManager.redirectToLogin(AgentWithdrawalPinActivity.this);
            }
        });

        btnFavorite.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View arg0) {
                Intent intent = new Intent(AgentWithdrawalPinActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    private void setupViews() {
        bindViews();

        //Binding UI Controls
        Intent prevIntent = getIntent();
        // Set by the pending list's confirm button; it is null if the activity is started without
        // "Ref".
        referenceNo = prevIntent.getStringExtra("Ref");

        btnSend = (Button) findViewById(R.id.btnSend);
        txtPinNo = (EditText) findViewById(R.id.txtPinNo);
        txtReferenceNo = (EditText) findViewById(R.id.txtReferenceNo);
        // Shown in the reference field and kept in referenceNo; submitWithdrawal sends the kept
        // value, so edits to the field are not submitted.
        txtReferenceNo.setText(referenceNo);

        btnSend.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                String errorMessage = "";
                // Empty or whitespace-only input fails first, and only then is the raw, untrimmed
                // length checked: "1234" gets the length message, while exactly six characters go
                // on to the confirmation dialog.
                if (txtPinNo.getText().toString().trim().equalsIgnoreCase("")) {
                    errorMessage = getResources().getString(R.string.purchase_please_enter_valid_pin);
                    txtPinNo.setError(errorMessage);
                    txtPinNo.requestFocus();
                } else if (txtPinNo.getText().toString().length() != 6) {
                    errorMessage = getResources().getString(R.string.purchase_please_enter_valid_length_pin);
                    txtPinNo.setError(errorMessage);
                    txtPinNo.requestFocus();
                } else {
                    String msg = getResources().getString(R.string.puchase_pin_confirm);
                    final WalletAddToFavoriteConfirmation confirmDialog = new WalletAddToFavoriteConfirmation();
                    confirmDialog.setTitle(getResources().getString(R.string.app_name));
                    confirmDialog.setMessage(msg);
                    // Only OK submits; cancel just closes the dialog and leaves the PIN in place.
                    confirmDialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            confirmDialog.dismiss();
                            submitWithdrawal();
                        }
                    });
                    confirmDialog.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show(getFragmentManager(), "logout_fragment");
                    return;
                }
            }
        });
    }

    private void submitWithdrawal() {
        String VerificationTypeCode = "";
        String urlWebService = "api/Transactions/ExecuteTransactions";
        List<String> cmdArray = new ArrayList<>(2);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("typeCode", "6000");

        // Both flags default to true when unset, so 2002 is sent unless ALLOW_AGENT_WITHDRAWAL is
        // stored false; 2006 follows if the merchant flag allows it, and with both false no
        // VerificationTypeCode is sent.
        boolean agentVerification = prefs.getBooleanOrTrue("ALLOW_AGENT_WITHDRAWAL");
        boolean merchantVerification = prefs.getBooleanOrTrue("ALLOW_MERCHANT_WITHDRAWAL");
        if (agentVerification) {
            VerificationTypeCode = "2002";
            parameters.put("VerificationTypeCode", VerificationTypeCode);
        } else if (merchantVerification) {
            VerificationTypeCode = "2006";
            parameters.put("VerificationTypeCode", VerificationTypeCode);
        }

        // The PIN is sent as typed, without trimming.
        parameters.put("pin", txtPinNo.getText().toString());
        parameters.put("refNo", referenceNo);
        // The key is userId followed directly by the current epoch milliseconds, so user "u1" at
        // 1000 ms gives "u11000"; the same userId is also the sender.
        parameters.put("transaction_Key", userId + System.currentTimeMillis());
        parameters.put("sender", userId);

        // Request code 200 is the one case onResponse parses.
        new ApiRequestTask(parameters, urlWebService, this, 200, "POST", false).execute(cmdArray);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onResponse(String commandDescription, int requestCode) {
    }

    @Override
    public void onResponse(String response, int requestCode, int statusCode) {
        // Three dialogs are built per reply and at most one is shown: loginDialog opens
        // LoginActivity, verifyErrorDialog only closes itself, and errorDialog closes itself and
        // then leaves this screen through onBackPressed.
        final WalletError loginDialog = new WalletError();
        loginDialog.setTitle(getResources().getString(R.string.app_name));
        loginDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                loginDialog.dismiss();
                Intent loginIntent = new Intent(AgentWithdrawalPinActivity.this, LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                loginIntent.putExtras(b);
                startActivity(loginIntent);
            }
        });

        final WalletError verifyErrorDialog = new WalletError();
        verifyErrorDialog.setTitle(getResources().getString(R.string.app_name));
        verifyErrorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                verifyErrorDialog.dismiss();
            }
        });

        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
                onBackPressed();
            }
        });
        // Same status split as the pending list: 401 or 408 asks for login, 500 shows the server
        // text, and anything else is parsed as JSON.
        if (statusCode == 401 || statusCode == 408) {
            if (!SessionTimer.sessionExpired) {
                loginDialog.setMessage(response);
                loginDialog.show(getFragmentManager(), "verify_error");
            }
        } else if (statusCode == 500) {
            if (!SessionTimer.sessionExpired) {
                verifyErrorDialog.setMessage(response);
                verifyErrorDialog.show(getFragmentManager(), "verify_error");
            }
        } else {
            try {
                switch (requestCode) {
                    case 200:
                        JSONObject jsonResp = new JSONObject(response);
                        // Any parsable reply clears the PIN field before the outcome is known, so
                        // a retry needs the PIN typed again.
                        txtPinNo.setText("");
                        // A statusCode equal to ApiRequestTask.enabledValue with a real message
                        // shows errorDialog, whose OK leaves the screen; a blank or literal "null"
                        // message shows the transfer communication error instead and keeps the
                        // user here.
                        if (jsonResp.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            String message = jsonResp.getString("message");
                            if (message != null && !(message.equals("")) && !(message.equals("null"))) {
                                if (!SessionTimer.sessionExpired) {
                                    errorDialog.setMessage(message);
                                    errorDialog.show(getFragmentManager(), "verify_error");
                                }
                            } else {
                                message = getResources().getString(R.string.communication_error_message_transfer);
                                if (!SessionTimer.sessionExpired) {
                                    verifyErrorDialog.setMessage(message);
                                    verifyErrorDialog.show(getFragmentManager(), "verify_error");
                                }
                            }
                        } else {
                            // Any other statusCode shows the server message, or the generic
                            // communication error when it is blank or "null"; this branch does not
                            // check SessionTimer.sessionExpired.
                            String message = jsonResp.getString("message");
                            if (message == null || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message);
                            }
                            verifyErrorDialog.setMessage(message);
                            verifyErrorDialog.show(getFragmentManager(), "verify_error");
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // JSON errors such as a missing "statusCode" key land here and show the network
                // error; the inner catch repeats the same dialog if the first attempt throws.
                try {
                    String message = getResources().getString(R.string.network_error_message);
                    if (!SessionTimer.sessionExpired) {
                        verifyErrorDialog.setMessage(message);
                        verifyErrorDialog.show(getFragmentManager(), "verify_error");
                    }
                } catch (Exception e1) {
                    response = getResources().getString(R.string.network_error_message);
                    if (!SessionTimer.sessionExpired) {
                        verifyErrorDialog.setMessage(response);
                        verifyErrorDialog.show(getFragmentManager(), "verify_error");
                    }
                }
            }
        }
    }

    /**
     * Back always finishes with the slide-right animation. onSupportNavigateUp() routes here too.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_withdrawal_pin);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);

        // prefs, userId and isCustomer must be ready before setupViews, because bindViews reads
        // all three.
        prefs = new PreferenceStore(AgentWithdrawalPinActivity.this);
        try {
            // If decryption throws, userId stays null, and string concatenation then writes it as
            // "null" in the notification key and the transaction key.
            userId = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");

        // The toolbar is installed as the action bar before the up-arrow settings, because
        // getSupportActionBar returns it only after this call.
        setSupportActionBar(toolbar);
        //Enbable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        //Call the helper method to set up the page
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are static and shared across screens; clearing them on each resume re-enables
        // the dialogs that check SessionTimer.sessionExpired.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }
}
