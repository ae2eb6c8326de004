/*
 * Lets a signed-in user send a top-up amount to another wallet number and reports the server's
 * reply in dialogs. onCreate decrypts the logged-in user id from preferences, sets up the toolbar
 * and calls setupViews, which wires the header buttons, the contact picker and the send button.
 * The contact button asks for READ_CONTACTS through Dexter and opens the system contact picker,
 * whose result comes back in onActivityResult and fills the number field. Send validates both
 * fields, asks for confirmation, then executeTopup posts the transaction with this activity as the
 * ApiCallback, so the reply arrives in onResponse. The shared flag SessionTimer.sessionExpired
 * stops dialogs from showing, and onResume clears it.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.math.BigDecimal;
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
import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

/**
 * Screen for one top-up: inputs are validated here, sent through ApiRequestTask, and the reply
 * comes back to this class as the ApiCallback.
 */
public class AgentTopupActivity extends VoiceHomeActivity implements ApiCallback {

    private Toolbar toolbar;
    private PreferenceStore session;
    private String userId;

    private boolean isCustomer;
    private ImageButton logoutButton3;
    private ImageButton favoriteButton;
    private TextView notificationBadge;
    private RelativeLayout notificationLayout2;
    private ImageView notificationButton;

    private Button sendButton;
    private EditText mobileNumberInput;
    private EditText amountInput;
    private ImageButton contactButton;
    /**
     * Built once in setupViews and reused each time a picked contact has more than one phone
     * number.
     */
    private ContactNumberFragment contactPicker;
    private String responseData = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_topup);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        session = new PreferenceStore(this);
        // If reading or decrypting the stored user fails, the exception is swallowed and userId
        // stays null; it is then used both as the own-number check and as the prefix of the
        // notification key.
        try {
            userId = new String(LegacyAesCipher.decrypt(
                    session.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }
        // Read once here; bindViews uses it to show or hide the favorite button.
        isCustomer = session.getBooleanOrTrue("IS_CUSTOMER");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // bindViews reads isCustomer and userId, so it must run after both are set above.
        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing these flags on return lets onResponse show dialogs again after a session
        // timeout was handled elsewhere.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow, drawn as a home icon, takes the same route as back, which opens
        // HomeActivity.
        onBackPressed();
        return true;
    }

    private void setupViews() {
        bindViews();
        sendButton = (Button) findViewById(R.id.btnSend);
        mobileNumberInput = (EditText) findViewById(R.id.txtMobileNo);
        amountInput = (EditText) findViewById(R.id.txtAmount);
        amountInput.setFilters(new InputFilter[]{new DecimalInputFilter(7, 2)});
        // Turning off long-press removes the text selection menu, so an amount can't be pasted
        // through it.
        amountInput.setLongClickable(false);

        contactButton = (ImageButton) findViewById(R.id.btnContact);
        contactButton.setOnClickListener(new app.wallet.ui.DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                Dexter.withActivity(AgentTopupActivity.this)
                        .withPermissions(new String[]{"android.permission.READ_CONTACTS"})
                        .withListener(new MultiplePermissionsListener() {
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> requests, PermissionToken token) {
                                // Continues straight to the system permission prompt without
                                // showing a custom rationale first.
                                token.continuePermissionRequest();
                            }

                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // Request code 1 is sent, but onActivityResult checks only the
                                // result code, not this code.
                                if (report.areAllPermissionsGranted()) {
                                    Intent pickIntent = new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI);
                                    AgentTopupActivity.this.startActivityForResult(pickIntent, 1);
                                }

                                // Checked separately from the grant, so a permanently denied
                                // permission sends the user to AppUtils' permission dialog instead
                                // of the picker.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(AgentTopupActivity.this);
                                }

                            }
                        }).check();
            }
        });

        sendButton.setOnClickListener(new app.wallet.ui.DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                View focusView = null;
                // Checks run in order (empty number, fewer than 10 characters, own number,
                // amount), and only the first failure gets an error and focus; for example "12345"
                // stops at the length check and the amount is not examined.
                if (mobileNumberInput.getText().toString().trim().equalsIgnoreCase("")) {
                    mobileNumberInput.setError(getResources().getString(R.string.please_enter_valid_wallet_no));
                    focusView = mobileNumberInput;
                } else if (mobileNumberInput.getText().toString().trim().length() < 10) {
                    mobileNumberInput.setError(getResources().getString(R.string.please_enter_valid_wallet_no_length));
                    focusView = mobileNumberInput;
                } else if (mobileNumberInput.getText().toString().trim().equalsIgnoreCase(userId)) {
                    // Topping up one's own wallet is not allowed
                    mobileNumberInput.setError(getResources().getString(R.string.error_please_enter_valid_mobile_top_up));
                    focusView = mobileNumberInput;
                } else if (!amountInput.getText().toString().trim().equalsIgnoreCase("")
                        && !amountInput.getText().toString().trim().equalsIgnoreCase(".")
                        && Float.parseFloat(amountInput.getText().toString()) != 0) {
                    // Builds the amount text for the confirmation, such as the formatted amount
                    // followed by a space and the stored CURRENCY value.
                    final String topupAmount = ApiRequestTask.formatAmount(new BigDecimal(amountInput.getText().toString()))
                            + " " + session.getStringOrEmpty("CURRENCY");
                    String confirmMessage = String.format(getResources().getString(R.string.topup_confirm1),
                            topupAmount, mobileNumberInput.getText().toString());
                    final WalletAddToFavoriteConfirmation walletConfirmation = new WalletAddToFavoriteConfirmation();
                    walletConfirmation.setTitle(getResources().getString(R.string.app_name));
                    walletConfirmation.setMessage(confirmMessage);
                    walletConfirmation.setOkListener(new app.wallet.ui.DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View confirmView) {
                            // The dialog is dismissed before the request starts, and the request
                            // is sent only from this OK button.
                            walletConfirmation.dismiss();
                            executeTopup();
                        }
                    });
                    walletConfirmation.setCancelListener(new app.wallet.ui.DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View cancelView) {
                            walletConfirmation.dismiss();
                        }
                    });
                    walletConfirmation.show(getFragmentManager(), "logout_fragment");
                    // The valid path returns here because focusView is still null; every other
                    // branch sets it, so the requestFocus below is reached only after an error.
                    return;
                } else {
                    amountInput.setError(getResources().getString(R.string.error_transfer_send_money_empty_amount));
                    focusView = amountInput;
                }

                focusView.requestFocus();
            }
        });

        // The close button only dismisses the picker and leaves the number field unchanged.
        contactPicker = new ContactNumberFragment(this, 1000);
        contactPicker.setCloseListener(new app.wallet.ui.DebouncedClickListener() {
            public void onSafeClick(View view) {
                contactPicker.dismiss();
            }
        });
    }

    // Strips everything except digits and '+' and keeps the last nine digits behind a leading zero
    private String formatMobileNumber(String phoneNumber) {
        String prefix = "0";
        String cleaned = phoneNumber.replaceAll("[^\\d+]+", "");
        // Numbers shorter than nine characters come back cleaned but without the zero prefix.
        // Example: "+94 71-234 5678" cleans to "+94712345678", length 12, offset 3, giving
        // "0712345678".
        if (cleaned.length() >= 9) {
            int offset = cleaned.length() - 9;
            cleaned = prefix + cleaned.substring(offset);
        }
        return cleaned;
    }

    /**
     * Called when the user closes the dialog that shows the transaction's reply message, so the
     * form is ready for a new top-up.
     */
    private void clearInputs() {
        amountInput.setText("");
        mobileNumberInput.setText("");
    }

    private void executeTopup() {
        // Passed to execute with no entries; all request data travels in parameterMap.
        List<String> params = new ArrayList<String>(2);
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        boolean agentTopup = session.getBooleanOrTrue("ALLOW_AGENT_TOPUP");
        boolean merchantTopup = session.getBooleanOrTrue("ALLOW_MERCHANT_TOPUP");
        // The agent flag wins when both are set; when both are false no typeCode is put in the
        // request.
        if (agentTopup) {
            String typeCode = "1002";
            parameterMap.put("typeCode", typeCode);
        } else if (merchantTopup) {
            String typeCode = "1006";
            parameterMap.put("typeCode", typeCode);
        }
        parameterMap.put("receiver", mobileNumberInput.getText().toString());
        parameterMap.put("amount", amountInput.getText().toString());
        // The key is userId followed by the current millisecond clock, so two sends by the same
        // user in different milliseconds get different keys.
        parameterMap.put("transaction_Key", userId + String.valueOf(System.currentTimeMillis()));
        parameterMap.put("sender", userId);
        // The 200 passed here is the resultType that onResponse requires before it parses a
        // reply. If it differs, every response other than 401, 408 or 500 is ignored.
        ApiRequestTask requestTask = new ApiRequestTask(parameterMap, "api/Transactions/ExecuteTransactions", this, 200, "POST", false);
        requestTask.execute(params);
    }

    public void bindViews() {
        logoutButton3 = findViewById(R.id.btnLogOut);
        favoriteButton = findViewById(R.id.btnFavorite);
        notificationButton = findViewById(R.id.btnNotification);
        notificationBadge = findViewById(R.id.hotlist_hot);
        notificationLayout2 = findViewById(R.id.layoutNotification);

        // Both branches set the badge the same way; only the favorite button's visibility depends
        // on isCustomer.
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            // The badge follows the per-user key "<userId>_NotificationPending"; true shows it and
            // false hides it.
            if (!session.getBooleanOrFalse(userId + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!session.getBooleanOrFalse(userId + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        }

        notificationButton.setOnClickListener(new app.wallet.ui.DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(AgentTopupActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logoutButton3.setOnClickListener(new app.wallet.ui.DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Logout is handed to SessionManager.redirectToLogin; this screen keeps no logout
                // logic of its own.
                SessionManager.redirectToLogin(AgentTopupActivity.this);
            }
        });

        favoriteButton.setOnClickListener(new app.wallet.ui.DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(AgentTopupActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    /**
     * All three dialogs are built on every call, but at most one is shown. 401 and 408 go to the
     * login dialog, 500 shows the raw response, and any other code is parsed as JSON only when
     * resultType is 200.
     */
    @Override
    public void onResponse(String response, final int resultType, int httpStatusCode) {

        final WalletError sessionExpiredDialog = new WalletError();
        sessionExpiredDialog.setTitle(getResources().getString(R.string.app_name));
        sessionExpiredDialog.setOkListener(new app.wallet.ui.DebouncedClickListener() {
            // Opens LoginActivity with ISTIMEOUT set to false.
            public void onSafeClick(View view) {
                sessionExpiredDialog.dismiss();
                Intent intent = new Intent(AgentTopupActivity.this, LoginActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("ISTIMEOUT", false);
                intent.putExtras(extras);
                startActivity(intent);
            }
        });

        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new app.wallet.ui.DebouncedClickListener() {
            public void onSafeClick(View view) {
                errorDialog.dismiss();
            }
        });

        final WalletError transactionErrorDialog = new WalletError();
        transactionErrorDialog.setTitle(getResources().getString(R.string.app_name));
        transactionErrorDialog.setOkListener(new app.wallet.ui.DebouncedClickListener() {
            public void onSafeClick(View view) {
                transactionErrorDialog.dismiss();
                clearInputs();
            }
        });

        // Example: a 408 with no expired session shows the raw response in the login dialog; a 500
        // while the session is expired shows nothing.
        if (httpStatusCode != 401 && httpStatusCode != 408) {
            if (httpStatusCode == 500) {
                if (SessionTimer.sessionExpired) {
                    return;
                }
            } else {
                if (resultType != 200) {
                    return;
                }
                String message;
                try {
                    JSONObject responseJson = new JSONObject(response);
                    String statusCode = responseJson.getString("statusCode");
                    // When statusCode equals ApiRequestTask.enabledValue and a real message is
                    // present, that message is shown in the dialog whose OK clears the inputs.
                    // Empty text or the literal "null" counts as no message.
                    if (statusCode.equals(ApiRequestTask.enabledValue)) {
                        message = responseJson.getString("message");
                        if (message != null && !message.equals("") && !message.equals("null")) {
                            responseData = responseJson.getString("data");
                            if (!SessionTimer.sessionExpired) {
                                transactionErrorDialog.setMessage(message);
                                transactionErrorDialog.show(getFragmentManager(), "verify_error");
                            }
                            return;
                        }

                        // A matching status with no usable message falls back to the transfer
                        // communication error in the plain error dialog.
                        message = getResources().getString(R.string.communication_error_message_transfer);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                    } else {
                        // For any other status, the server's message is shown if it is usable,
                        // otherwise the generic communication error.
                        message = responseJson.getString("message");
                        if (message == null || message.equals("") || message.equals("null")) {
                            message = getResources().getString(R.string.communication_error_message);
                        }
                    }
                    errorDialog.setMessage(message);
                    errorDialog.show(getFragmentManager(), "verify_error");
                    return;
                } catch (Exception parseError) {
                    // A response that is not valid JSON, or that lacks a field read with
                    // getString, ends here and shows the network error text.
                    try {
                        String networkMessage = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        errorDialog.setMessage(networkMessage);
                        errorDialog.show(getFragmentManager(), "verify_error");
                        return;
                    } catch (Exception dialogError) {
                        // If showing the dialog itself throws, the network error text replaces the
                        // response and the code falls through to the generic display below.
                        response = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) return;
                    }
                }
            }

            errorDialog.setMessage(response);
            errorDialog.show(getFragmentManager(), "verify_error");
        } else if (!SessionTimer.sessionExpired) {
            sessionExpiredDialog.setMessage(response);
            sessionExpiredDialog.show(getFragmentManager(), "verify_error");
        }
    }

    /**
     * Does nothing; this screen handles replies only through the three-argument overload.
     */
    @Override
    public void onResponse(String response, int resultType) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK; a cancelled pick leaves the number field unchanged.
        if (resultCode == -1) {
            final ArrayList<String> phoneNumbers = new ArrayList();
            Uri contactUri = data.getData();
            Cursor contactCursor = this.getContentResolver().query(contactUri, null, null, null, null);
            // Only the first row of the picked contact's URI is read.
            if (contactCursor.moveToFirst()) {
                contactCursor.getString(contactCursor.getColumnIndex("display_name"));
                String contactId = contactCursor.getString(contactCursor.getColumnIndex("_id"));
                // The contacts column stores "1" for a contact with at least one number; any other
                // value skips the phone query.
                boolean hasPhoneNumber = Boolean.parseBoolean(contactCursor.getString(contactCursor.getColumnIndex("has_phone_number")).equalsIgnoreCase("1") ? "true" : "false");
                if (hasPhoneNumber) {
                    // Each phone row for this contact id is passed through formatMobileNumber, so
                    // the list holds the normalized numbers in the order the cursor returns them.
                    Cursor phoneCursor = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = ?", new String[]{contactId}, null);

                    while (phoneCursor.moveToNext()) {
                        phoneNumbers.add(formatMobileNumber(phoneCursor.getString(phoneCursor.getColumnIndex("data1"))));
                    }

                    phoneCursor.close();
                }

                Cursor emailCursor = this.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, "contact_id = ?", new String[]{contactId}, null);

                while (emailCursor.moveToNext()) {
                    emailCursor.getString(emailCursor.getColumnIndex("data1"));
                }

                emailCursor.close();
            }

            contactCursor.close();
            // Several numbers open the picker, exactly one is filled in directly, and none leaves
            // the field as it was.
            if (phoneNumbers.size() > 1) {
                // Let the user choose when the contact has several numbers
                contactPicker.setItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes the same list given to setAccountNames, so the chosen
                        // row maps to the matching normalized number.
                        mobileNumberInput.setText(phoneNumbers.get(position));
                        if (contactPicker != null) {
                            contactPicker.dismiss();
                        }

                    }
                });
                contactPicker.setAccountNames(phoneNumbers);
                contactPicker.show(getFragmentManager(), "contact");
            } else if (phoneNumbers.size() == 1) {
                this.mobileNumberInput.setText(phoneNumbers.get(0));
            }

        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so this screen isn't finished here; back and up both start
        // HomeActivity with a slide-in-from-left animation.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
}
