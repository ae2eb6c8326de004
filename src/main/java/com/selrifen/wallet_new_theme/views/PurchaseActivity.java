/*
 * Runs the purchase screen, where the logged-in user asks another wallet number to pay an amount,
 * either as a regular purchase or as a gift-card purchase that needs a reference number. The send
 * listener validates the form and shows a confirmation dialog, and that dialog's OK button calls
 * one of two submit methods, which post to the same endpoint with different request codes.
 * onResponse sorts each reply first by HTTP status and then by request code. A successful
 * gift-card reply stores traceRef and leads to PurchasePinActivity. A successful regular reply
 * stores traceNumber and shows a waiting dialog that either a local broadcast or a timer ends, and
 * the timer also reveals a button that checks status with traceNumber. Contacts picked from the
 * phone book are normalized and either fill the number field directly or are offered as a list.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.LinearLayout;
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
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.wallet.ui.DebouncedClickListener;
import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class PurchaseActivity extends VoiceHomeActivity
        implements ApiCallback {

    /**
     * Installed as the support action bar in onCreate, where its home icon is set up as the up
     * button.
     */
    private Toolbar toolbar;
    /**
     * Created in onCreate before any view setup, and read for the logged-in user, the currency,
     * the customer flag, the agent type and the notification flag.
     */
    private PreferenceStore session;

    private ImageButton logoutButton16;
    private ImageButton favoriteButton;
    private ImageView notificationButton;
    private RelativeLayout notificationLayout15;
    /**
     * Decrypted in onCreate and left null if decryption throws. It serves as the request sender,
     * the number a user may not buy from, the prefix of the notification key and the prefix of the
     * gift-card transaction key.
     */
    private String loggedUserNo;
    /**
     * Read from IS_CUSTOMER in onCreate; in bindViews it decides only whether the favourite button
     * is shown.
     */
    private boolean isCustomer;
    private TextView hotlistBadge;
    private RelativeLayout regularHeader;
    private RelativeLayout giftHeader;
    private LinearLayout regularButton;
    private LinearLayout giftCardButton;
    /**
     * Picks the submit method, makes the reference number required and is passed to the pending
     * list and to PurchasePinActivity. Only the two header buttons change it.
     */
    private boolean isGiftCard;
    /**
     * Hidden during setup and shown again only by the timer that follows a successful regular
     * purchase.
     */
    private Button statusCheckButton;
    private LinearLayout billNoLayout;
    private Button sendButton;
    private EditText mobileNoField;
    private EditText amountField;
    private EditText billNoField;
    private EditText referenceNoField;
    private ImageButton contactButton;
    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver messageReceiver;
    /**
     * Set from the "data" field of a successful reply to request code 200 or 300, and sent to
     * PurchasePinActivity as "Ref".
     */
    private String traceRef = "";
    /**
     * Empty until a successful reply to request code 500 stores its "data" field;
     * checkPurchaseStatus sends it as "traceNumber".
     */
    private String traceNumber = "";
    /**
     * Created in bindViews, so it is already set by the time any reply or broadcast arrives; it is
     * shown as the non-cancelable waiting dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Built once in setupViews and reused for every contact that has more than one number.
     */
    private ContactNumberFragment contactFragment;
    private Button pendingButton;
    /**
     * Replaced with a new fragment on each tap of the pending button.
     */
    private PurchasePendingFragment pendingFragment;
    /**
     * Read from AGENT_TYPE in onCreate; setupViews compares it with 2 to hide both headers at
     * start.
     */
    private int agentType;

    /**
     * Looks up the header controls, sets the favourite button and the notification badge from
     * state that onCreate has already loaded, and wires the notification, logout and favourite
     * buttons.
     */
    private void bindViews() {
        this.progressDialog = new ProgressDialog(this);
        this.logoutButton16 = (ImageButton) findViewById(R.id.btnLogOut);
        this.favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        this.notificationButton = (ImageView) findViewById(R.id.btnNotification);
        this.hotlistBadge = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout15 = (RelativeLayout) findViewById(R.id.layoutNotification);

        if (this.isCustomer) {
            this.favoriteButton.setVisibility(View.VISIBLE);
            // Only the favourite button depends on isCustomer; the badge reads the same
            // preference key in both branches. A null loggedUserNo makes that key
            // "null_NotificationPending".
            if (session.getBooleanOrFalse(loggedUserNo + "_NotificationPending")) {
                this.hotlistBadge.setVisibility(View.VISIBLE);
            } else {
                this.hotlistBadge.setVisibility(View.GONE);
            }
        } else {
            this.favoriteButton.setVisibility(View.GONE);
            if (session.getBooleanOrFalse(loggedUserNo + "_NotificationPending")) {
                this.hotlistBadge.setVisibility(View.VISIBLE);
            } else {
                this.hotlistBadge.setVisibility(View.GONE);
            }
        }

        this.notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(PurchaseActivity.this, NotificationActivity.class);
                PurchaseActivity.this.startActivity(intent);
                PurchaseActivity.this.overridePendingTransition(R.anim.pull_in_right,
                        R.anim.push_out_left);
            }
        });
        this.logoutButton16.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Logging out is handed entirely to SessionManager.redirectToLogin with this
                // activity.
                SessionManager.redirectToLogin(PurchaseActivity.this);
            }
        });
        this.favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(PurchaseActivity.this, FavoriteActivity.class);
                PurchaseActivity.this.startActivity(intent);
                PurchaseActivity.this.overridePendingTransition(R.anim.pull_in_right,
                        R.anim.push_out_left);
            }
        });
    }

    /**
     * Binds the form and wires every listener. Listeners that use fields assigned further down,
     * such as referenceNoField, only run on a tap after this method has returned, so those fields
     * are set by then.
     */
    private void setupViews() {
        this.bindViews();
        this.regularHeader = (RelativeLayout) findViewById(R.id.headerRegularPurchase);
        this.giftHeader = (RelativeLayout) findViewById(R.id.headerGiftPurchase);

        // With agent type 2 both headers start hidden and stay hidden until a header button makes
        // one of them visible.
        if(this.agentType == 2){
            this.regularHeader.setVisibility(View.GONE);
            this.giftHeader.setVisibility(View.GONE);
        }


        this.regularButton = (LinearLayout) findViewById(R.id.btnWitRegular);
        this.giftCardButton = (LinearLayout) findViewById(R.id.btnWithGiftCard);
        this.billNoLayout = (LinearLayout) findViewById(R.id.layoutBillNo);
        // The screen starts in regular mode, so until a header button is tapped the reference
        // number is not required.
        this.isGiftCard = false;
        // Switching back to regular mode only changes the hint to say the reference is optional;
        // the send listener enforces the reference only while isGiftCard is true.
        this.regularButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                PurchaseActivity.this.regularHeader.setVisibility(View.VISIBLE);
                PurchaseActivity.this.giftHeader.setVisibility(View.GONE);

                PurchaseActivity.this.isGiftCard = false;
                PurchaseActivity.this.referenceNoField.setHint(
                        PurchaseActivity.this.getResources().getString(R.string.reference_no_optional));
            }
        });
        // Gift-card mode makes the reference required, and the send listener checks it before the
        // confirmation dialog.
        this.giftCardButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                PurchaseActivity.this.giftHeader.setVisibility(View.VISIBLE);
                PurchaseActivity.this.regularHeader.setVisibility(View.GONE);
                PurchaseActivity.this.isGiftCard = true;
                PurchaseActivity.this.referenceNoField.setHint(
                        PurchaseActivity.this.getResources().getString(R.string.reference_no));
            }
        });
        this.sendButton = (Button) findViewById(R.id.btnSend);
        this.pendingButton = (Button) findViewById(R.id.btnPending);

        this.statusCheckButton = (Button) findViewById(R.id.btnStatusCheck);
        this.statusCheckButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                PurchaseActivity.this.checkPurchaseStatus();
            }
        });

        // Stays hidden until a successful regular purchase has waited out its timer.
        this.statusCheckButton.setVisibility(View.GONE);
        this.pendingButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                FragmentManager fragmentManager = PurchaseActivity.this.getSupportFragmentManager();
                // Made on each tap, so the list follows the purchase type chosen last.
                pendingFragment = new PurchasePendingFragment(isGiftCard);

                // Taps reported through this callback trigger nothing on this screen; only the
                // close listener does something, by dismissing the fragment.
                pendingFragment.setCallback(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {

                    }
                });
                pendingFragment.setCloseListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        pendingFragment.dismiss();
                    }
                });

                pendingFragment.show(fragmentManager, "request_money_fragment");

            }
        });

        this.mobileNoField = (EditText) findViewById(R.id.txtMobileNo);
        this.amountField = (EditText) findViewById(R.id.txtAmount);
        this.amountField.setFilters(new InputFilter[]{new DecimalInputFilter(7, 2)});
        // Turning off long-click blocks the long-press selection and its copy/paste menu on the
        // amount field.
        this.amountField.setLongClickable(false);
        this.billNoField = (EditText) findViewById(R.id.txtBillNo);
        this.referenceNoField = (EditText) findViewById(R.id.txtReferenceNo);
        this.contactButton = (ImageButton) findViewById(R.id.btnContact);
        this.contactButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Asks for READ_CONTACTS through Dexter and opens the system contact picker only
                // when the permission is granted; the result arrives in onActivityResult.
                Dexter.withActivity(PurchaseActivity.this)
                        .withPermissions(Manifest.permission.READ_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                    // onActivityResult does not check this request code, so any
                                    // RESULT_OK result that reaches this activity is read as a
                                    // picked contact.
                                    startActivityForResult(intent, 1);
                                }
                                // check for permanent denial of any permission
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(PurchaseActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Goes on with the system permission prompt without showing any
                                // explanation of its own first.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });
        // Checks the fields in order: number, self-purchase, amount, then reference. The first
        // field that fails gets the error and the focus, and the confirmation dialog appears only
        // when all checks pass.
        this.sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                View focusView = null;

                // The trimmed number must have at least 10 characters, so a 9-character entry
                // fails here. The empty check is also covered by the length test.
                if (PurchaseActivity.this.mobileNoField.getText().toString().trim().equalsIgnoreCase("")
                        || PurchaseActivity.this.mobileNoField.getText().toString().trim().length() < 10) {

                    String errorMsg = PurchaseActivity.this.getResources().getString(
                            R.string.please_enter_valid_wallet_no
                    );
                    PurchaseActivity.this.mobileNoField.setError(errorMsg);

                    focusView = PurchaseActivity.this.mobileNoField;

                } else if (PurchaseActivity.this.mobileNoField.getText().toString().trim().equalsIgnoreCase(
                        PurchaseActivity.this.loggedUserNo)) {

                    String errorMsg = PurchaseActivity.this.getResources().getString(
                            R.string.error_please_enter_valid_mobile_purchase
                    );
                    PurchaseActivity.this.mobileNoField.setError(errorMsg);

                    focusView = PurchaseActivity.this.mobileNoField;

                } else if (PurchaseActivity.this.amountField.getText().toString().trim().equalsIgnoreCase("")
                        || PurchaseActivity.this.amountField.getText().toString().trim().equalsIgnoreCase(".")
                        || Float.parseFloat(PurchaseActivity.this.amountField.getText().toString()) == 0) {

                    String errorMsg = PurchaseActivity.this.getResources().getString(
                            R.string.error_transfer_send_money_empty_amount
                    );
                    PurchaseActivity.this.amountField.setError(errorMsg);
                    focusView = PurchaseActivity.this.amountField;

                } else if (PurchaseActivity.this.isGiftCard && PurchaseActivity.this.referenceNoField.getText().toString().trim().equalsIgnoreCase("")) {
                    String errorMsg = PurchaseActivity.this.getResources().getString(R.string.invalid_reference);
                    PurchaseActivity.this.referenceNoField.setError(errorMsg);
                    focusView = PurchaseActivity.this.referenceNoField;
                } else {
                    // The displayed amount is the BigDecimal of the raw text, formatted by
                    // ApiRequestTask.formatAmount, then a space, then the stored CURRENCY. For
                    // "25.5" that is the formatted 25.5 followed by the currency.
                    String amountToShow = ApiRequestTask.formatAmount(new BigDecimal(PurchaseActivity.this.amountField.getText().toString())) + " "
                            + PurchaseActivity.this.session.getStringOrEmpty("CURRENCY");

                    // Fills the puchase_confirm1 template with the formatted amount and the number
                    // exactly as typed.
                    String msg1 = String.format(PurchaseActivity.this.getResources().getString(
                            R.string.puchase_confirm1
                    ), amountToShow, PurchaseActivity.this.mobileNoField.getText().toString());

                    final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                    confirmation.setTitle(PurchaseActivity.this.getResources().getString(R.string.app_name));
                    confirmation.setMessage(msg1);
                    confirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            confirmation.dismiss();

                            // Reads isGiftCard when OK is tapped and sends the request that
                            // matches the mode.
                            if (PurchaseActivity.this.isGiftCard) {
                                PurchaseActivity.this.submitGiftCardPurchase();
                            }else {
                                PurchaseActivity.this.submitRegularPurchase();
                            }
                        }
                    });
                    confirmation.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            confirmation.dismiss();
                        }
                    });
                    confirmation.show(PurchaseActivity.this.getFragmentManager(), "logout_fragment");
                }

                // Only a failed check sets focusView, so the confirmation path leaves the focus
                // where it was.
                if (focusView != null) {
                    focusView.requestFocus();
                }

            }
        });

        // Created here once; onActivityResult hands it the list of numbers and the click listener
        // before each showing.
        this.contactFragment = new ContactNumberFragment(PurchaseActivity.this, 1000);
        this.contactFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                contactFragment.dismiss();
            }
        });

    }

    /**
     * Posts a gift-card request with request code 300, which onResponse handles in its 200/300
     * branch. It also sends the reference, the bill number and a transaction_Key made of
     * loggedUserNo followed by the current epoch milliseconds.
     */
    private void submitGiftCardPurchase() {
        // The list passed to execute stays empty; all request fields travel in the map.
        List parts = new ArrayList(2);
        Map<String, String> data = new HashMap<String, String>();
        // The typeCode value is the only thing besides request code 300 that sets this request
        // apart from a regular purchase on the same endpoint.
        data.put("typeCode", "3002");
        data.put("receiver", PurchaseActivity.this.mobileNoField.getText().toString());
        data.put("amount", PurchaseActivity.this.amountField.getText().toString());
        data.put("transaction_Key", PurchaseActivity.this.loggedUserNo + System.currentTimeMillis());
        data.put("sender", PurchaseActivity.this.loggedUserNo);
        data.put("RefNo", PurchaseActivity.this.referenceNoField.getText().toString());
        data.put("BillNo", PurchaseActivity.this.billNoField.getText().toString());

        ApiRequestTask requestTask = new ApiRequestTask(
                data,
                "api/Transactions/ExecuteTransactions",
                PurchaseActivity.this,
                300,
                "POST",
                false
        );
        requestTask.execute(parts);
    }

    /**
     * Posts a regular purchase with request code 500 and only four fields: type, receiver, amount
     * and sender. The reference, bill number and transaction key are not sent.
     */
    private void submitRegularPurchase() {
        List parts = new ArrayList(2);
        Map<String, String> data = new HashMap<String, String>();
        data.put("typeCode", "3000");
        data.put("receiver", PurchaseActivity.this.mobileNoField.getText().toString());
        data.put("amount", PurchaseActivity.this.amountField.getText().toString());
        data.put("sender", PurchaseActivity.this.loggedUserNo);


        ApiRequestTask requestTask = new ApiRequestTask(
                data,
                "api/Transactions/ExecuteTransactions",
                PurchaseActivity.this,
                500,
                "POST",
                false
        );
        requestTask.execute(parts);
    }

    /**
     * Strips everything except digits and '+' and, when at least 9 characters remain, keeps the
     * last 9 behind a leading "0". For example, "+12 345 678 901" becomes "+12345678901", whose
     * last nine are "345678901", giving "0345678901". Shorter values come back with only those
     * other characters removed.
     */
    private String normalizeMobileNo(String value) {
        value = value.replaceAll("[^\\d+]+", "");
        if (value.length() >= 9) {
            value = "0" + value.substring(value.length() - 9);
        }
        return value;
    }

    /**
     * Called from the gift-card success dialog, after it has copied the amount it still needs.
     */
    private void clearFields() {
        this.amountField.setText("");
        this.mobileNoField.setText("");
        this.billNoField.setText("");
        this.referenceNoField.setText("");
    }

    /**
     * Posts with request code 700 the number now in the mobile field, which may have been edited
     * since the purchase was sent, together with the stored traceNumber.
     */
    private void checkPurchaseStatus() {
        List parts = new ArrayList(2);
        Map<String, String> data = new HashMap<String, String>();
        data.put("accountNo", PurchaseActivity.this.mobileNoField.getText().toString());
        data.put("traceNumber", PurchaseActivity.this.traceNumber);
        ApiRequestTask requestTask = new ApiRequestTask(
                data,
                "api/Transactions/CheckPurchaseStatus",
                PurchaseActivity.this,
                700,
                "POST",
                false
        );
        requestTask.execute(parts);
    }

    /**
     * Routes the toolbar's up button through onBackPressed, which opens HomeActivity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }


    /**
     * Has no body; every reply is handled by the overload that also gets the HTTP status.
     */
    @Override
    public void onResponse(String response, int requestCode) {

    }

    /**
     * Builds three dialogs up front and shows at most one of them. errorFragment leads to
     * LoginActivity, sessionFragment only closes itself, and warningFragment opens
     * PurchasePinActivity. Status 401 or 408 chooses errorFragment, status 500 chooses
     * sessionFragment, and any other status is parsed as JSON and sent to the branch for its
     * request code.
     */
    @Override
    public void onResponse(String response, int requestCode, int statusCode) {

        final WalletError errorFragment = new WalletError();
        errorFragment.setTitle(PurchaseActivity.this.getResources().getString(R.string.app_name));
        errorFragment.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorFragment.dismiss();
                Intent intent = new Intent(PurchaseActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                // ISTIMEOUT is passed as false to LoginActivity.
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                PurchaseActivity.this.startActivity(intent);
            }
        });
        final WalletError sessionFragment = new WalletError();
        sessionFragment.setTitle(PurchaseActivity.this.getResources().getString(R.string.app_name));
        sessionFragment.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                sessionFragment.dismiss();
            }
        });

        final WalletError warningFragment = new WalletError();
        warningFragment.setTitle(PurchaseActivity.this.getResources().getString(R.string.app_name));
        warningFragment.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                warningFragment.dismiss();
                // The amount is read before clearFields empties the field, so PurchasePinActivity
                // still receives it.
                String amount = amountField.getText().toString();

                PurchaseActivity.this.clearFields();

                Intent intent = new Intent(PurchaseActivity.this, PurchasePinActivity.class);
                intent.putExtra("Ref", traceRef);
                intent.putExtra("IsGiftCard", isGiftCard);
                intent.putExtra("Amount", amount);
                PurchaseActivity.this.startActivity(intent);

                PurchaseActivity.this.overridePendingTransition(R.anim.pull_in_right,
                        R.anim.push_out_left);

            }
        });

        // The raw response body becomes the dialog text. Nothing is shown while
        // SessionTimer.sessionExpired is set.
        if (statusCode == 401 || statusCode == 408) {

            String errorMessage;
            if (!SessionTimer.sessionExpired) {
                errorMessage = response;
                errorFragment.setMessage(errorMessage);
                errorFragment.show(PurchaseActivity.this.getFragmentManager(), "verify_error");
            }

        } else if (statusCode == 500) {
            if (!SessionTimer.sessionExpired) {
                String errorMessage = response;
                sessionFragment.setMessage(errorMessage);
                sessionFragment.show(PurchaseActivity.this.getFragmentManager(), "verify_error");
            }

        } else {
            try {
                // Request code 300 comes from submitGiftCardPurchase; 200 is handled the same way.
                if (requestCode == 200 || requestCode == 300) {
                    try {
                        JSONObject json = new JSONObject(response);

                        // Success means the reply's statusCode string equals
                        // ApiRequestTask.enabledValue. A missing key makes getString throw, and
                        // the catch below turns that into the network error dialog.
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            String msg = json.getString("message");
                            // The check for the text "null" is needed because JSONObject.getString
                            // turns a JSON null into the string "null".
                            if (msg != null && !msg.equals("") && !msg.equals("null")) {
                                // The reference is stored before the dialog so that the dialog's
                                // OK handler can pass it on.
                                this.traceRef = json.getString("data");
                                if (!SessionTimer.sessionExpired) {
                                    warningFragment.setMessage(msg);
                                    warningFragment.show(PurchaseActivity.this.getFragmentManager(), "verify_error");
                                }
                                // Returns early so the shared show at the end of this branch
                                // doesn't display sessionFragment as well.
                                return;
                            } else {
                                String errorMessage = this.getResources().getString(R.string.communication_error_message_transfer);
                                if (!SessionTimer.sessionExpired) {
                                    sessionFragment.setMessage(errorMessage);
                                } else {
                                    return;
                                }
                            }
                        } else {
                            String msg = json.getString("message");
                            if (msg == null || msg.equals("") || msg.equals("null")) {
                                msg = this.getResources().getString(R.string.communication_error_message);
                            }

                            // Unlike the success paths, this failure path sets and shows its
                            // message without checking sessionExpired.
                            sessionFragment.setMessage(msg);
                        }

                        sessionFragment.show(PurchaseActivity.this.getFragmentManager(), "verify_error");

                    } catch (Exception e) {
                        String errorMessage1 = PurchaseActivity.this.getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            sessionFragment.setMessage(errorMessage1);
                            sessionFragment.show(PurchaseActivity.this.getFragmentManager(), "verify_error");
                        }
                    }
                }else if (requestCode == 500) {
                    try {
                        JSONObject json = new JSONObject(response);

                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            String msg = json.getString("message");
                            // traceNumber is stored before the message check, so it is kept even
                            // when the reply has no usable message.
                            this.traceNumber = json.getString("data");
                            if (msg != null && !msg.equals("") && !msg.equals("null")) {

                                // The waiting dialog cannot be cancelled by the user; only the
                                // broadcast receiver or the timer below dismisses it.
                                PurchaseActivity.this.progressDialog.setCancelable(false);
                                PurchaseActivity.this.progressDialog.setMessage(PurchaseActivity.this.getResources().getString(
                                        R.string.waiting_for_cumstomer_approval));

                                // Posts the show to the UI thread; when this already runs on the
                                // UI thread, runOnUiThread runs it at once.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (PurchaseActivity.this.progressDialog != null) {
                                            PurchaseActivity.this.progressDialog.show();
                                        }
                                    }
                                });

                                // A new Timer is made for each successful reply. Its task runs on
                                // the timer's own thread, so the UI work is posted back with
                                // runOnUiThread.
                                final Timer timer = new Timer();

                                // after two minutes stop waiting and offer a manual status check
                                timer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        PurchaseActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (PurchaseActivity.this.progressDialog != null) {
                                                    PurchaseActivity.this.progressDialog.dismiss();
                                                    if (PurchaseActivity.this.statusCheckButton != null) {
                                                        PurchaseActivity.this.statusCheckButton.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                                // Cancelling the timer after its single run ends the
                                                // timer's thread.
                                                timer.cancel();
                                            }
                                        });
                                    }
                                }, 120000);
                                // Returns early so sessionFragment is not shown over the waiting
                                // dialog.
                                return;

                            } else {
                                String errorMessage = this.getResources().getString(R.string.communication_error_message_transfer);
                                if (!SessionTimer.sessionExpired) {
                                    sessionFragment.setMessage(errorMessage);
                                } else {
                                    return;
                                }
                            }
                        } else {
                            String msg = json.getString("message");
                            if (msg == null || msg.equals("") || msg.equals("null")) {
                                msg = this.getResources().getString(R.string.communication_error_message);
                            }

                            sessionFragment.setMessage(msg);
                        }

                        sessionFragment.show(PurchaseActivity.this.getFragmentManager(), "verify_error");

                    } catch (Exception e) {
                        String errorMessage1 = PurchaseActivity.this.getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            sessionFragment.setMessage(errorMessage1);
                            sessionFragment.show(PurchaseActivity.this.getFragmentManager(), "verify_error");
                        }
                    }
                }else if (requestCode == 700) {
                    try {
                        JSONObject json = new JSONObject(response);

                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            String msg = json.getString("message");
                            if (msg != null && !msg.equals("") && !msg.equals("null")) {

                                if (!SessionTimer.sessionExpired) {
                                    sessionFragment.setMessage(msg);
                                } else {
                                    return;
                                }
                            } else {
                                String errorMessage = this.getResources().getString(R.string.communication_error_message_transfer);
                                if (!SessionTimer.sessionExpired) {
                                    sessionFragment.setMessage(errorMessage);
                                } else {
                                    return;
                                }
                            }
                        } else {
                            String msg = json.getString("message");
                            if (msg == null || msg.equals("") || msg.equals("null")) {
                                msg = this.getResources().getString(R.string.communication_error_message);
                            }

                            sessionFragment.setMessage(msg);
                        }

                        sessionFragment.show(PurchaseActivity.this.getFragmentManager(), "verify_error");

                    } catch (Exception e) {
                        String errorMessage1 = PurchaseActivity.this.getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            sessionFragment.setMessage(errorMessage1);
                            sessionFragment.show(PurchaseActivity.this.getFragmentManager(), "verify_error");
                        }
                    }
                }
            } catch (Exception e) {
                // showing the network error failed once; try it again
                String errorMessage = PurchaseActivity.this.getResources().getString(R.string.network_error_message);
                if (!SessionTimer.sessionExpired) {
                    sessionFragment.setMessage(errorMessage);
                    sessionFragment.show(PurchaseActivity.this.getFragmentManager(), "verify_error");
                }
            }
        }
    }

    /**
     * Handles a RESULT_OK result from the contact picker. Every phone number of the picked contact
     * is normalized: one number fills the mobile field, several open the choice list, and none
     * leaves the field as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {

            final ArrayList<String> contactIds = new ArrayList<String>();

            Uri uri = data.getData();
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            // Only the first row of the picked contact's cursor is read.
            if (cursor.moveToFirst()) {

                String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

                String hasNumber = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // HAS_PHONE_NUMBER counts as true only when it is "1"; any other value skips the
                // phone lookup.
                boolean result = Boolean.parseBoolean(hasNumber.equalsIgnoreCase("1") ? "true" : "false");

                if (result) {
                    // The selection is the contact's _ID read from the picked row, placed straight
                    // into the CONTACT_ID filter.
                    Cursor numbers = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactId, null, null);

                    while (numbers.moveToNext()) {
                        String number = numbers.getString(numbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        number = normalizeMobileNo(number);
                        contactIds.add(number);
                    }

                    numbers.close();
                }

                Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactId, null, null);

                while (emails.moveToNext()) {
                    String email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }

                emails.close();

            }

            // Closed after both nested queries have finished and been closed.
            cursor.close();

            // contactIds is final so the click listener can read it. The list position maps to the
            // same index because the same list is given to the fragment.
            if (contactIds.size() > 1) {
                this.contactFragment.setItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        PurchaseActivity.this.mobileNoField.setText(contactIds.get(position));
                        if (PurchaseActivity.this.contactFragment != null) {
                            PurchaseActivity.this.contactFragment.dismiss();
                        }
                    }
                });
                this.contactFragment.setAccountNames(contactIds);
                this.contactFragment.show(getFragmentManager(), "contact");
            } else if (contactIds.size() == 1) {
                this.mobileNoField.setText(contactIds.get(0));
            }
        }
    }

    /**
     * Does not call super; it starts HomeActivity with a slide-back animation. The broadcast
     * dialog and the up button also go through here.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(PurchaseActivity.this, HomeActivity.class));
        PurchaseActivity.this.overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Loads the session state first and then registers the receiver. The state is loaded before
     * setupViews, which reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        this.session = new PreferenceStore(PurchaseActivity.this);
        try {
            // The stored value is found under the key text from R.string.logged_user and decrypted
            // with LegacyAesCipher; any exception leaves loggedUserNo null.
            String value = LegacyAesCipher.decrypt(session.getStringOrEmpty(
                    PurchaseActivity.this.getResources().getString(R.string.logged_user)));
            loggedUserNo = new String(value);
        } catch (Exception e) {
            // loggedUserNo stays null when the stored value can't be decrypted
        }
        this.isCustomer = this.session.getBooleanOrTrue("IS_CUSTOMER");
        this.agentType = this.session.getIntOrZero("AGENT_TYPE");

        setSupportActionBar(toolbar);
        // The home drawable replaces the usual up arrow, and tapping it goes through
        // onSupportNavigateUp.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Any local broadcast with this action ends the wait. It dismisses the waiting dialog,
        // shows the MESSAGE extra and, on OK, goes home through onBackPressed. A timer that is
        // still pending can later reveal the status-check button anyway.
        this.messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (PurchaseActivity.this.progressDialog != null) {
                    PurchaseActivity.this.progressDialog.dismiss();
                }
                String message = intent.getStringExtra("MESSAGE");

                WalletError dialog = new WalletError();
                dialog.setTitle(PurchaseActivity.this.getResources().getString(R.string.app_name));
                dialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                });
                dialog.setMessage(message);
                dialog.show(PurchaseActivity.this.getFragmentManager(), "verify_error");

            }
        };

        // Only local broadcasts whose action is exactly "IntentFilterAction" reach the receiver.
        IntentFilter filter = new IntentFilter("IntentFilterAction");

        LocalBroadcastManager.getInstance(this).registerReceiver(PurchaseActivity.this.messageReceiver, filter);
        // setupViews runs last because bindViews reads loggedUserNo and isCustomer, and
        // setupViews reads agentType, all of which are set above.
        this.setupViews();
    }

    /**
     * Unregisters the receiver that onCreate registered, so it gets no broadcasts after the
     * activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(PurchaseActivity.this.messageReceiver);
        super.onDestroy();
    }

    /**
     * Clears the shared static flags on each resume, so the dialogs that check
     * SessionTimer.sessionExpired can be shown again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }
}
