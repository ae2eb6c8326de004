/*
 * Runs the one-time-pin step of a transfer. The sender account is read from preferences and shown
 * masked in the instruction, and CountDownService is started so that its broadcasts drive a
 * countdown while the screen is in the foreground. Verify posts the pin with the sender, reference
 * and verification type, and Regenerate asks for a new pin and starts the service again. Every
 * reply comes into onResponse, which branches first on the HTTP status and then on the request
 * code. A successful execution either goes back, offers add-to-favourite, or shows a message whose
 * OK opens a screen chosen by the verification type code.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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
import com.selrifen.wallet_new_theme.custom.DialogAddToFavoriteNickName;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.service.CountDownService;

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
import app.model.CeftTransaction;
import app.wallet.ui.DebouncedClickListener;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

/**
 * OTP step of a CEFT transaction: the user enters the pin sent to the sender's account, which is
 * submitted to ExecuteTransactions, and can ask for a new pin. onResponse tells replies apart
 * by request code: 100 execute, 200 regenerate, 1000 add favourite.
 */
public class CEFTOTPActivity extends VoiceHomeActivity implements ApiCallback {

    private Toolbar toolbar;
    private TextView headerText,instructionText,titleText,countDownText;

    private ImageView logoImage,notificationButton;

    /**
     * reference comes from the REFERENCE intent extra and is sent with the execute, regenerate and
     * add-favourite requests. senderAccount holds the decrypted logged-in user and stays null if
     * decryption throws.
     */
    private String reference,senderAccount;
    /**
     * Read in setupViews from IS_CUSTOMER before bindViews and setupVoiceInput run, because both
     * of them use it to hide the favourite and voice buttons.
     */
    private boolean isCustomer;

    private EditText otpInput;

    private int maxOtpAttempts;
    private ImageButton favoriteButton,voiceButton,logoutButton;

    private Button verifyButton,regenerateButton;

    /**
     * Visible only when the per-account flag senderAccount + "_NotificationPending" is true.
     */
    private TextView hotlistBadge;

    private PreferenceStore prefs;

    private String hyphen = "-";

    /**
     * Hidden at start and after each request. It becomes visible only when a countdown broadcast
     * carries a nonzero value.
     */
    private LinearLayout countDownLayout;

    /**
     * Parcelable from the intent. Its verification type code decides the extra request field, the
     * title, and which screen the dialogs lead to.
     */
    private CeftTransaction transaction;

    private InputFilter hyphenFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if(source != null && hyphen.contains(""+ source)){
                return "";
            }
            return null;
        }
    };

    /*
        Activity Contract Start
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ceft_otp);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);

        // prefs must exist before the account is decrypted and before setupViews reads the
        // customer and attempt settings.
        prefs = new PreferenceStore(this);

        try {
            // The decrypted bytes become a String in the platform default charset. Any exception
            // is swallowed, which leaves senderAccount null.
            senderAccount = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Both extras are read before setupViews, which reads
        // transaction.getVerificationTypeCode() right away.
        reference = getIntent().getStringExtra("REFERENCE");
        transaction = getIntent().getExtras().getParcelable("TRANSACTION");

        setupViews();
        // Starting the service here makes the countdown for the first pin begin as soon as the
        // screen opens.
        startService(new Intent(this, CountDownService.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Broadcasts sent while paused are not received,
        // and the view catches up on the next broadcast after resuming.
        unregisterReceiver(countDownReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResponse suppresses its dialogs while sessionExpired is set, so both flags are
        // cleared each time the screen returns to the foreground.
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
        IntentFilter filter = new IntentFilter(CountDownService.COUNTDOWN_BR);
        // From API 33 the export flag can be passed. RECEIVER_NOT_EXPORTED keeps broadcasts from
        // other apps out of the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(countDownReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(countDownReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops the countdown before the activity is torn down, so the service does not outlive
        // this screen.
        stopService(new Intent(this, CountDownService.class));

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        // The left-slide animation is applied after finish so that the exit looks like going back.
        overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow takes the same exit path as the back key.
        onBackPressed();
        return true;
    }

    /*
        Activity Contract End
     */

    /*
        Private Methods Start
     */

    private void bindViews() {
        logoutButton = (ImageButton)this.findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton)this.findViewById(R.id.btnFavorite);

        notificationButton = (ImageView) this.findViewById(R.id.btnNotification);

        hotlistBadge = (TextView) findViewById(R.id.hotlist_hot);

        // The badge logic is the same in both branches. Only the favourite button's visibility
        // depends on isCustomer.
        if(isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);

            if(!prefs.getBooleanOrFalse(senderAccount+"_NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            }else{
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }else{
            favoriteButton.setVisibility(View.GONE);

            if(!prefs.getBooleanOrFalse(senderAccount+"_NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            }else{
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }

        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(CEFTOTPActivity.this,NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right,R.anim.push_out_left);
            }
        });

        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(CEFTOTPActivity.this);
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(CEFTOTPActivity.this,FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right,R.anim.push_out_left);
            }
        });
    }

    private void setupViews(){
        // A missing IS_CUSTOMER flag counts as a customer. CEFT_OTP defaults to 3 when unset.
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");
        maxOtpAttempts = prefs.getIntOrDefault("CEFT_OTP",3);

        headerText = (TextView) findViewById(R.id.textViewTi);
        instructionText = (TextView) findViewById(R.id.txtLBL);
        // Keeps only the last four characters behind six asterisks, so "1234567890" becomes
        // "******7890". The account must have at least four characters.
        String account = "******"+senderAccount.substring(senderAccount.length()-4,senderAccount.length());
        String str = String.format(getResources().getString(R.string.enter_one_time_pin_send_to),account);
        instructionText.setText(str);

        logoImage = (ImageView) findViewById(R.id.imageView4);
        titleText = (TextView) findViewById(R.id.textTitle);

        // For the type code "5012" the logo is hidden and the title is replaced. Any other code
        // keeps the layout's defaults.
        if (transaction.getVerificationTypeCode().equals("5012")){
            logoImage.setVisibility(View.GONE);
            titleText.setText(getResources().getString(R.string.other_bank_credit_card_payments));
        }


        countDownLayout = (LinearLayout) findViewById(R.id.layoutCountDown);
        countDownText = (TextView) findViewById(R.id.txtCount);
        otpInput = (EditText)findViewById(R.id.txtOTP);

        regenerateButton = (Button)findViewById(R.id.btnRegenerateOTP);
        verifyButton = (Button)findViewById(R.id.btnVerifyOTP);

        verifyButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // An empty field gets the empty-pin error and one to five characters get the
                // length error. Six or more characters go on to executeTransaction, and no upper
                // bound is checked here.
                if(otpInput.getText().length() == 0) {
                    otpInput.requestFocus();
                    otpInput.setError(getResources().getString(R.string.please_otp_empty));
                }else if(otpInput.getText().length() < 6) {
                    otpInput.requestFocus();
                    otpInput.setError(getResources().getString(R.string.please_otp_length));
                } else {
                    executeTransaction();
                }
            }
        });
        regenerateButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The countdown is hidden at once. The restarted service re-shows it when its next
                // nonzero broadcast arrives.
                regenerateOtp();
                countDownLayout.setVisibility(View.GONE);
            }
        });

        countDownLayout.setVisibility(View.GONE);

        // Both calls rely on isCustomer, which is read at the top of this method.
        bindViews();
        setupVoiceInput();
    }

    /**
     * Turns milliseconds into m:ss. For 125000: seconds is 125, minutes is 2, and the remainder 5
     * is padded to "05", giving "2:05". For non-negative input the remainder is 0 to 59, so a
     * two-digit string is kept whole and a single digit gets a leading zero.
     */
    private String formatCountdown(long millis) {
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;

        String strSec = Long.toString(seconds);
        if (strSec.length() >= 2)
            strSec = strSec.substring(0, 2);
        else
            strSec = "0" + strSec;

        return minutes + ":" + strSec;
    }

    private void regenerateOtp(){
        // The list passed to execute is empty. The request body is carried in the map.
        ArrayList list = new ArrayList<>(2);

        Map<String, String> map = new HashMap<String, String>();
        // These keys are capitalized, unlike the keys in executeTransaction's map. Each endpoint
        // receives its keys exactly as written.
        map.put("Sender", senderAccount);
        map.put("RefNo", reference);

        // Request code 200 routes the reply to the regenerate branch of onResponse.
        new ApiRequestTask(map,"api/Ceft/RegenerateOTP", this,  200,"POST", false).execute(list);
        // Starts CountDownService again so that a countdown runs for the new pin.
        startService(new Intent(this, CountDownService.class));
    }

    private void clearOtpInput(){
        // Called on every execute and regenerate reply, so a pin that has been used is never left
        // in the field.
        otpInput.setText("");
    }

    /**
     * OK dismisses the dialog only when the nickname validates, then posts it with the reference.
     * Cancel leaves for the bill-payment category or transfer grid screen.
     */
    private void showAddFavouriteDialog(final String refNo) {
        final DialogAddToFavoriteNickName dialog = new DialogAddToFavoriteNickName();
        dialog.setTitle(getResources().getString(R.string.add_nickname));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if(dialog.validateNickName()){
                    dialog.dismiss();
                    addFavourite(refNo,dialog.getNickName());
                }
            }
        });
        dialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                Intent intent;

                // This is the same routing rule used by the confirmation and service-error dialogs
                // in onResponse: code "5012" goes to bill-payment categories, and anything else
                // goes to the transfer grid.
                if (transaction.getVerificationTypeCode().equals("5012")) {
                    intent = new Intent(CEFTOTPActivity.this,BillPaymentCategoryActivity.class);
                } else {
                    intent = new Intent(CEFTOTPActivity.this,TransferGridActivity.class);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
            }
        });
        dialog.show(getFragmentManager(), "verify_error");
    }

    private void addFavourite(String ref,String nickName){
        ArrayList list = new ArrayList<>(2);

        Map<String, String> map = new HashMap<String, String>();
        // Lower-case keys "refNo" and "nickname" are sent as written to the add-favourite
        // endpoint.
        map.put("refNo", ref);
        map.put("nickname", nickName);

        // Request code 1000 routes the reply to the add-favourite branch of onResponse.
        new ApiRequestTask(map,"api/AddToFavourite/AddToFavouriteV1", this,  1000,"POST", false).execute(list);
    }

    private void setupVoiceInput() {
        voiceButton = (ImageButton) findViewById(R.id.btnVoice);
        // Non-customers get the button hidden, but its listener is still attached below.
        if(!isCustomer){
            voiceButton.setVisibility(View.GONE);
        }
        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Dexter requests RECORD_AUDIO. Speech recognition starts only if the permission
                // is granted and the ISVOICE preference is true, otherwise a dismiss-only error is
                // shown.
                Dexter
                    .withActivity(CEFTOTPActivity.this)
                    .withPermissions(Manifest.permission.RECORD_AUDIO)
                    .withListener(new MultiplePermissionsListener() {
                    @Override public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            if(prefs.getBooleanOrFalse("ISVOICE")) {
                                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                // Asks for up to five free-form results. Request code 1234
                                // identifies them when they return to the activity.
                                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                startActivityForResult(intent, 1234);
                                // The button switches to its "on" drawable as soon as recognition
                                // is launched.
                                voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                            } else {
                                final WalletError error = new WalletError();
                                error.setTitle(getResources().getString(R.string.app_name));
                                error.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        error.dismiss();
                                    }
                                });
                                error.setMessage(getResources().getString(R.string.google_app_enable));
                                error.show(getFragmentManager(), "verify_error");
                            }
                        }

                        // This is checked apart from the grant result, so a permanent denial shows
                        // AppUtils' permission dialog.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.showPermissionDialog(CEFTOTPActivity.this);
                        }
                    }

                    @Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissionRequest, PermissionToken token) {
                        // The request goes on without showing any rationale first.
                        token.continuePermissionRequest();
                    }
                }).check();
            }
        });
    }

    private void executeTransaction(){
        ArrayList list = new ArrayList<>(2);
        Map<String, String> map = new HashMap<String, String>();
        map.put("sender", senderAccount);
        // The type code is fixed for every execute request from this screen.
        map.put("typeCode", "6000");

        // Only for "5012" is the other account number sent, with hyphens stripped. For example
        // "123-456-789" becomes "123456789".
        if (transaction.getVerificationTypeCode().equals("5012")){
            map.put("OtherAccountNumber",transaction.getOtherAccountNumber().replaceAll("-",""));
        }

        map.put("VerificationTypeCode", transaction.getVerificationTypeCode());
        map.put("refNo", reference);
        // The pin is sent as typed, after the click handler has checked that it is at least six
        // characters long.
        map.put("pin", otpInput.getText().toString());

        // Request code 100 routes the reply to the execute branch of onResponse.
        new ApiRequestTask(map, "api/Transactions/ExecuteTransactions", this, 100, "POST", false).execute(list);
    }

    /**
     * Broadcasts without extras are ignored. If the "countdown" long is missing or 0, the layout
     * is hidden; otherwise it is shown as m:ss.
     */
    private void updateCountDown(Intent intent){
        Bundle extras = intent.getExtras();

        if(extras != null){

            long time = intent.getLongExtra("countdown",0);

            if (time == 0){
                countDownLayout.setVisibility(View.GONE);
            }else{
                countDownLayout.setVisibility(View.VISIBLE);
                String current = formatCountdown(time);
                countDownText.setText(current);
            }

        }
    }

    /*
        Private Methods End
     */

    private BroadcastReceiver countDownReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered without a handler, so onReceive runs on the main thread, where touching
            // the views is allowed.
            updateCountDown(intent);
        }
    };

    /*
        ApiCallback Start
     */

    @Override
    public void onResponse(String response,int requestCode, int statusCode) {

        WalletError error;

        // All four dialogs are built on every reply, but at most one of them is shown. Each branch
        // below picks one.
        final WalletError sessionTimeout = new WalletError();
        sessionTimeout.setTitle(getResources().getString(R.string.app_name));
        sessionTimeout.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionTimeout.dismiss();
                Intent intent = new Intent(CEFTOTPActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                // Opens LoginActivity with ISTIMEOUT set to false once the session dialog is
                // acknowledged.
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
        confirmation.setTitle(getResources().getString(R.string.app_name));
        confirmation.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();
                // Accepting the confirmation opens the nickname dialog for this screen's
                // reference.
                showAddFavouriteDialog(reference);
            }
        });
        confirmation.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();
                Intent intent;
                if (transaction.getVerificationTypeCode().equals("5012")) {
                    intent = new Intent(CEFTOTPActivity.this,BillPaymentCategoryActivity.class);
                } else {
                    intent = new Intent(CEFTOTPActivity.this,TransferGridActivity.class);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
            }
        });

        // Its OK leaves this screen, so it is used for outcomes after which a retry makes no
        // sense.
        final WalletError serviceError = new WalletError();
        serviceError.setTitle(getResources().getString(R.string.app_name));
        serviceError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                serviceError.dismiss();
                Intent intent;
                if (transaction.getVerificationTypeCode().equals("5012")) {
                    intent = new Intent(CEFTOTPActivity.this,BillPaymentCategoryActivity.class);
                } else {
                    intent = new Intent(CEFTOTPActivity.this,TransferGridActivity.class);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
            }
        });
        // Dismiss-only, so the user stays on this screen and can enter or request a pin again.
        error = new WalletError();
        error.setTitle(getResources().getString(R.string.app_name));
        error.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                error.dismiss();
            }
        });
        // The HTTP status is checked before the request code, so a 401, 408 or 500 is handled the
        // same way for all three requests. While SessionTimer.sessionExpired is set, these dialogs
        // are skipped.
        if (statusCode == 401 || statusCode == 408){
            if(SessionTimer.sessionExpired){
                return;
            }

            sessionTimeout.setMessage(response);
            sessionTimeout.show(getFragmentManager(), "verify_error");
        }else if(statusCode == 500){
            if(SessionTimer.sessionExpired){
                return;
            }

            // For a 500 the raw response body is shown as the message.
            error.setMessage(response);
            error.show(getFragmentManager(), "verify_error");
        }else{
            try{
                if(requestCode == 100){
                    // The pin and the countdown are cleared whatever the outcome of the execution.
                    clearOtpInput();
                    countDownLayout.setVisibility(View.GONE);
                    JSONObject json = new JSONObject(response);
                    // Success is decided by comparing the reply's statusCode text with
                    // ApiRequestTask.enabledValue.
                    if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        String msg = json.getString("message");

                        // org.json's getString turns a JSON null into the text "null", so that
                        // case falls back to the generic transfer error, just like an empty
                        // message.
                        if(msg == null || msg.equals("null") || msg.length() == 0){
                            String str = getResources().getString(R.string.communication_error_message_transfer);

                            if(SessionTimer.sessionExpired){
                                return;
                            }

                            error.setMessage(str);
                            error.show(getFragmentManager(), "verify_error");
                        }else{
                            // A "5012" success shows the message in the dialog that leaves the
                            // screen. Other types show the add-to-favourite confirmation only when
                            // EnableAddToFavorite is true, otherwise they go straight back.
                            if (transaction.getVerificationTypeCode().equals("5012")){
                                serviceError.setMessage(msg);
                                serviceError.show(getFragmentManager(), "verify_error");
                            }else {

                                confirmation.setMessage(msg);

                                if(prefs.getBooleanOrFalse("EnableAddToFavorite")){
                                    confirmation.show(getFragmentManager(), "favorite_fragment");
                                }else{
                                    onBackPressed();
                                }
                            }

                        }
                    } else {
                        // For status "3" the dismiss-only dialog keeps the user here to retry. Any
                        // other failure uses serviceError, which leaves the screen.
                        if (json.getString("statusCode").equals("3")){
                            String msg = json.getString("message");

                            if(msg != null && msg.length() != 0){

                            }else{
                                msg = getResources().getString(R.string.error);
                            }

                            error.setMessage(msg);
                            error.show(getFragmentManager(), "verify_error");
                        }else{
                            String msg = json.getString("message");

                            if(msg != null && msg.length() != 0){

                            }else{
                                msg = getResources().getString(R.string.error);
                            }

                            serviceError.setMessage(msg);
                            serviceError.show(getFragmentManager(), "verify_error");
                        }
                    }
                }else if(requestCode == 200){
                    // On both success and failure the server message is shown, or the generic
                    // error text when it is empty. The dismiss-only dialog keeps the user here to
                    // enter the new pin.
                    clearOtpInput();

                    JSONObject json = new JSONObject(response);
                    if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        String msg = json.getString("message");

                        if(msg != null && msg.length() != 0){

                        }else{
                            msg = getResources().getString(R.string.error);
                        }

                        error.setMessage(msg);
                        error.show(getFragmentManager(), "verify_error");
                    } else {
                        String msg = json.getString("message");

                        if(msg != null && msg.length() != 0){

                        }else{
                            msg = getResources().getString(R.string.error);
                        }

                        error.setMessage(msg);
                        error.show(getFragmentManager(), "verify_error");
                    }

                }else if(requestCode == 1000) {
                    // The add-favourite reply always ends in serviceError, whose OK leaves the
                    // screen. A parse failure shows the network error text instead.
                    JSONObject json;
                    try {
                        json = new JSONObject(response);
                        if(json.getString("statusCode").equals(ApiRequestTask.enabledValue)){

                            String msg = json.getString("message");
                            // On success only the "null" text is replaced and an empty message is
                            // shown as is. On failure both empty and "null" get the communication
                            // error text.
                            if(msg != null && !msg.equals("null")){

                            }else{
                                msg = getResources().getString(R.string.communication_error_message_transfer);
                            }
                            serviceError.setMessage(msg);
                        }else {
                            String msg = json.getString("message");
                            if(msg == null || msg.equals("") || msg.equals("null")){
                                msg = getResources().getString(R.string.communication_error_message);
                            }
                            serviceError.setMessage(msg);
                        }
                        serviceError.show(getFragmentManager(), "verify_error");
                    } catch (Exception e) {
                        String str = getResources().getString(R.string.network_error_message);

                        if(SessionTimer.sessionExpired){
                            return;
                        }

                        serviceError.setMessage(str);
                        serviceError.show(getFragmentManager(), "verify_error");
                    }
                }
            } catch (Exception e) {
                // This catches parse failures and missing keys in the execute and regenerate
                // replies, which get the generic communication error unless the session has
                // expired.
                String str = getResources().getString(R.string.communication_error_message);

                if(SessionTimer.sessionExpired){
                    return;
                }

                error.setMessage(str);
                error.show(getFragmentManager(), "verify_error");
            }
        }
    }

    @Override
    public void onResponse(String para,int requestCode) {

    }


    /*
        ApiCallback End
     */

}
