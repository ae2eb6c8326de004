/*
 * Shows a confirmation summary of a CEFT transfer passed in as a parcel, and on OK posts it to the
 * transactions endpoint, then routes the user by the reply. onCreate loads the session user,
 * customer flag and fee from preferences and the transaction from the intent, then populateViews
 * binds and fills the screen and wires the buttons. An OK tap sets isBusy and calls
 * executeTransaction; the asynchronous reply arrives in onResponse, which clears isBusy and shows
 * at most one dialog whose OK leads to the OTP screen, home or login, or just closes it. Type code
 * 5012 changes both the labels and the account number format sent, and static session flags shared
 * with other screens decide whether error dialogs appear.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

import app.model.CeftTransaction;

public class CEFTTransactionSummaryActivity extends VoiceHomeActivity implements ApiCallback {
    /**
     * Parcelled transfer from the launching intent; it feeds both the displayed fields and the
     * request body, and is handed on as is to the OTP screen.
     */
    private CeftTransaction transaction;
    /**
     * Filled from the reply's "data" field when a success needs an OTP, and read only when the OTP
     * dialog's OK is tapped, so it must be set before that dialog is shown.
     */
    private String referenceNo;
    private LinearLayout pdfLayout;
    private LinearLayout remarkLayout;
    private PreferenceStore prefs;
    /**
     * Blocks duplicate submissions: set when a request goes out and cleared at the top of both
     * onResponse overloads.
     */
    private boolean isBusy = false;
    private Toolbar toolbar;
    private TextView notificationDot;
    private ImageButton voiceButton;

    private boolean isCustomer;
    private String loggedUser;
    private TextView dateText,titleText,receiverNoText,beneficiaryNameLabel;
    private TextView debitCardNoText;
    private TextView debitAmountText;
    private ImageButton logoutButton;
    private ImageButton favoriteButton;
    private ImageView notificationButton;
    private TextView feeText;
    private TextView remarkText;
    private TextView beneficiaryBankText;
    private TextView beneficiaryAccountNoText;
    private TextView beneficiaryNameText;
    private TextView mobileNoText;
    private Button cancelButton;
    private Button okButton;
    /**
     * Fee shown on the summary; the "0" default is replaced in onCreate by the stored CeftCharge
     * value before populateViews formats it.
     */
    private String ceftCharge = "0";
    private ImageView logoImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ceft_transaction_summary);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        prefs = new PreferenceStore(this);

        try {
            // If decryption throws, the exception is swallowed and loggedUser stays null; string
            // concatenation in bindViews then turns it into the key prefix "null".
            loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception ex) {
        }
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");

        // Read before populateViews, which formats it into the fee text.
        ceftCharge = prefs.getStringOrEmpty("CeftCharge");

        // The launching intent must carry extras with a CeftTransaction under "TRANSACTION";
        // otherwise getExtras() or the transaction is null and the views cannot be filled.
        transaction = (CeftTransaction) getIntent().getExtras().getParcelable("TRANSACTION");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Runs only after prefs, isCustomer, loggedUser, ceftCharge and transaction are all set,
        // since binding and filling the views read each of them.
        populateViews();
    }

    /**
     * Binds the toolbar buttons and wires notification and logout. The notification dot follows
     * the user's NotificationPending flag the same way in both branches, so isCustomer only
     * decides whether the favourite button shows.
     */
    private void bindViews() {


        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);

        notificationDot = (TextView) findViewById(R.id.hotlist_hot);
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);

            if (!prefs.getBooleanOrFalse(loggedUser + "_" + "NotificationPending")) {
                notificationDot.setVisibility(View.GONE);
            } else {
                notificationDot.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!prefs.getBooleanOrFalse(loggedUser + "_" + "NotificationPending")) {
                notificationDot.setVisibility(View.GONE);
            } else {
                notificationDot.setVisibility(View.VISIBLE);
            }
        }

        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(CEFTTransactionSummaryActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });


        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(CEFTTransactionSummaryActivity.this);
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation shares the back path, which finishes with the reverse slide animation.
        onBackPressed();
        return true;
    }

    /**
     * Builds the transfer request from the parcelled transaction. The reply comes back to
     * onResponse under task id 122.
     */
    private void executeTransaction() {

        // The header list goes out empty, wrapped as the single element of the List array that
        // execute receives.
        ArrayList headers = new ArrayList<>(2);
        Map<String, String> parameters = new HashMap<>();
        parameters.put("fundingSourceAccountNumber", transaction.getFundingAccountNumber());
        parameters.put("BankCode", transaction.getBankCode());
        // For type code 5012 dashes are stripped before sending, e.g. "1234-5678" goes out as
        // "12345678", while the summary screen keeps showing the dashed form; other types send the
        // number as stored.
        parameters.put("OtherAccountNumber", transaction.getVerificationTypeCode().equals("5012") ? transaction.getOtherAccountNumber().replaceAll("-","") : transaction.getOtherAccountNumber());
        parameters.put("BankCode", transaction.getBankCode());
        parameters.put("BeneficiaryName", transaction.getBeneficiaryName());
        parameters.put("Remark", transaction.getRemark());
        parameters.put("amount", transaction.getAmount());
        // Sender is the decrypted session user read in onCreate.
        parameters.put("sender", loggedUser);
        parameters.put("typeCode", transaction.getVerificationTypeCode());
        // The same flag decides in onResponse whether a success reply ends the flow or leads
        // to the OTP step.
        parameters.put("IsPreviousTransaction", String.valueOf(transaction.isPreviousTransaction()));
        parameters.put("UpPhoneNo", transaction.getMobileNo());

        // Task id 122 must match the branch in onResponse that parses this reply.
        new ApiRequestTask(parameters, "api/Transactions/ExecuteTransactions", CEFTTransactionSummaryActivity.this,
                122, "POST", false).execute(new List[]{headers});

    }
    /**
     * Binds the summary views and fills them from the transaction, preferences and the current
     * date, then attaches the cancel and OK handlers; bindViews and setupVoiceButton run first.
     */
    private void populateViews() {
        bindViews();
        setupVoiceButton();
        beneficiaryNameText = findViewById(R.id.lblBenificairyName);
        beneficiaryBankText = findViewById(R.id.lblBeneficiaryBank);
        beneficiaryAccountNoText = findViewById(R.id.lblBenificiaryAccountNo);
        beneficiaryNameLabel = findViewById(R.id.lblBenificairyNameLbl);
        remarkLayout = findViewById(R.id.layoutRemark);
        debitCardNoText = (TextView) findViewById(R.id.lblDebitCardNo);
        debitAmountText = (TextView) findViewById(R.id.lblDebitAmount);
        feeText = (TextView) findViewById(R.id.lblFee);
        remarkText = (TextView) findViewById(R.id.lblRemark);
        dateText = (TextView) findViewById(R.id.lblDate);
        logoImage = findViewById(R.id.imageView4);
        titleText = findViewById(R.id.textTitle);
        receiverNoText = findViewById(R.id.lblRecieverNo);
        mobileNoText = findViewById(R.id.lblBenificiaryMobileNo);
        cancelButton = (Button) findViewById(R.id.btnConfirmCancel);
        okButton = (Button) findViewById(R.id.btnConfirmOk);
        // The date shown is the device's date when the screen is built, as two-digit day and month
        // and four-digit year, not a date taken from the transaction.
        Date todayDate = Calendar.getInstance().getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
        String date = formatter.format(todayDate);
        dateText.setText(date);
        debitCardNoText.setText(transaction.getFundingAccountNumber());
        // Each amount is the stored CURRENCY text, a space, then AppUtils.formatAmount of the raw
        // string; the fee line uses the preference value, not a field of the transaction.
        debitAmountText.setText(prefs.getStringOrEmpty("CURRENCY") + " " + AppUtils.formatAmount(transaction.getAmount()));
        feeText.setText(prefs.getStringOrEmpty("CURRENCY") + " " + AppUtils.formatAmount(ceftCharge));

        beneficiaryBankText.setText(transaction.getBankName());
        beneficiaryAccountNoText.setText(transaction.getOtherAccountNumber());

        remarkText.setText(transaction.getRemark());

        beneficiaryNameText.setText(transaction.getBeneficiaryName());
        // Type code 5012 is shown as another bank's credit card payment: the logo hides and the
        // title, number label, name label and OK text are swapped; every other type keeps the
        // layout's default text.
        if(transaction.getVerificationTypeCode().equals("5012"))
        {
            logoImage.setVisibility(View.GONE);
            titleText.setText(getResources().getString(R.string.other_bank_credit_card_payments));
            receiverNoText.setText(getResources().getString(R.string.bill_credit_card_no));
            beneficiaryNameLabel.setText(getResources().getString(R.string.card_holder_name));
            okButton.setText(getResources().getString(R.string.utility_pay));
        }


        pdfLayout = (LinearLayout) findViewById(R.id.pdfLayout);




        cancelButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });

        okButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // An OK tap sends a request unless one is still in flight.
                if (isBusy) return;
                // The flag is reset only in the onResponse overloads, so OK does nothing until the
                // task reports back.
                isBusy = true;
                executeTransaction();
            }
        });

        mobileNoText.setText(transaction.getMobileNo());

    }

    /**
     * Hides the microphone for non-customers; each tap asks for RECORD_AUDIO and starts speech
     * recognition only when it is granted and the ISVOICE preference is on.
     */
    private void setupVoiceButton() {
        voiceButton = findViewById(R.id.btnVoice);

        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Dexter.withActivity(CEFTTransactionSummaryActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                                if (multiplePermissionsReport.areAllPermissionsGranted()) {

                                    if (prefs.getBooleanOrFalse("ISVOICE")) {
                                        // Asks for up to five free-form candidates; request code
                                        // 1234 is matched in onActivityResult to restore the
                                        // button's normal background when recognition returns.
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        startActivityForResult(intent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);

                                    } else {
                                        // With the permission granted but voice switched off, a
                                        // dialog carrying the google_app_enable message is shown
                                        // instead.
                                        final WalletError dialog = new WalletError();
                                        dialog.setTitle(getResources().getString(R.string.app_name));
                                        dialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        dialog.show(getFragmentManager(), "verify_error");
                                    }
                                }

                                // Checked apart from the grant, so a permanent denial brings up
                                // the settings prompt from AppUtils.
                                if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(CEFTTransactionSummaryActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                // Goes straight on to the system prompt without showing a
                                // rationale first.
                                permissionToken.continuePermissionRequest();
                            }
                        }).check();
            }
        });
    }

    @Override
    public void onResponse(String content, int taskId) {
        // Replies through this overload only release the busy flag; dialogs and navigation come
        // from the status-code overload.
        isBusy = false;
    }

    @Override
    public void onResponse(String content, int taskId, int statusCode) {
        // Every reply here releases the guard first, so OK can be tapped again whatever the
        // outcome.
        isBusy = false;

        // All dialogs are built on each call and at most one is shown: dialog2 leads to the login
        // screen with ISTIMEOUT false, dialog just closes, dialogOTP opens the OTP step and
        // dialogSuccess returns home.
        final WalletError dialog2 = new WalletError();
        dialog2.setTitle(getResources().getString(R.string.app_name));
        dialog2.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog2.dismiss();
                Intent intent = new Intent(CEFTTransactionSummaryActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        final WalletError dialog = new WalletError();
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });
        final WalletError dialogOTP = new WalletError();
        dialogOTP.setTitle(getResources().getString(R.string.app_name));
        dialogOTP.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialogOTP.dismiss();
                // Reads referenceNo at tap time, so it relies on the reply's "data" having been
                // stored before the dialog was shown.
                Intent intent = new Intent(CEFTTransactionSummaryActivity.this, CEFTOTPActivity.class);
                intent.putExtra("REFERENCE", referenceNo);
                intent.putExtra("TRANSACTION", transaction);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        final WalletError dialogSuccess = new WalletError();
        dialogSuccess.setTitle(getResources().getString(R.string.app_name));
        dialogSuccess.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialogSuccess.dismiss();
                Intent intent = new Intent(CEFTTransactionSummaryActivity.this, HomeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
            }
        });

        final WalletError dialogError = new WalletError();
        dialogError.setTitle(getResources().getString(R.string.app_name));
        dialogError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialogError.dismiss();
                onBackPressed();
            }
        });

        // 401 and 408 are routed to login and 500 shows a plain error; each is dropped without a
        // dialog when SessionTimer.sessionExpired is already set.
        if (statusCode == 401 || statusCode == 408) {
            if (SessionTimer.sessionExpired) return;
            dialog2.setMessage(content);
            dialog2.show(getFragmentManager(), "verify_error");
        } else if (statusCode == 500) {
            if (SessionTimer.sessionExpired) return;
            dialog.setMessage(content);
            dialog.show(getFragmentManager(), "verify_error");
        } else {
            // Any other status is parsed as JSON by task id; a malformed body or a missing key
            // makes getString or the parser throw, which lands in the catch below.
            try {
                if (taskId == 122) {
                    JSONObject jsonObject = new JSONObject(content);
                    // A reply counts as successful only when its "statusCode" equals
                    // ApiRequestTask.enabledValue.
                    if (jsonObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        String message = jsonObject.getString("message");
                        // A message that is absent or the literal text "null" is replaced by the
                        // transfer communication error, and the flow stops here before the OTP or
                        // success routing.
                        if (message == null || message.equals("null")) {
                            content = getResources().getString(R.string.communication_error_message_transfer);
                            if (SessionTimer.sessionExpired) return;
                            dialog.setMessage(content);
                            dialog.show(getFragmentManager(), "verify_error");
                            return;
                        }
                        // Previous transactions finish here and lead home; new ones need an OTP,
                        // so the reference from "data" is kept for the OTP screen.
                        if (transaction.isPreviousTransaction()) {
                            dialogSuccess.setMessage(message);
                            dialogSuccess.show(getFragmentManager(), "favorite_fragment");

                        } else {
                            referenceNo = jsonObject.getString("data");
                            dialogOTP.setMessage(message);
                            dialogOTP.show(getFragmentManager(), "favorite_fragment");
                        }


                    } else {
                        // Failed replies show the server message, or the generic error text when
                        // it is empty.
                        String message = jsonObject.getString("message");
                        if (message == null || message.length() == 0) {
                            message = getResources().getString(R.string.error);
                        }
                        dialog.setMessage(message);
                        dialog.show(getFragmentManager(), "verify_error");
                    }
                } else if (taskId == 200) {
                    // Task 200 only reports failures; a successful reply shows nothing.
                    JSONObject jsonObject1 = new JSONObject(content);
                    if (!jsonObject1.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        String message = jsonObject1.getString("message");
                        if (message == null || message.length() == 0) {
                            message = getResources().getString(R.string.error);
                        }
                        dialog.setMessage(message);
                        dialog.show(getFragmentManager(), "verify_error");
                    }
                }
            } catch (Exception ex) {
                // Parse errors and missing keys end here with the general communication error,
                // again suppressed when the session has expired.
                content = getResources().getString(R.string.communication_error_message);
                if (SessionTimer.sessionExpired) return;
                dialog.setMessage(content);
                dialog.show(getFragmentManager(), "verify_error");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1234 belongs to the speech request from setupVoiceButton; every result
        // still goes on to the superclass.
        if (requestCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Cancel, up navigation and the error dialog all come through here; finishing then applies
        // the slide-back animation.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are shared static state; clearing them on each resume lets the sessionExpired
        // checks in onResponse pass again once this screen is in front.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }
}
