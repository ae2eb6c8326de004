/*
 * Collects a one-time code of six or more characters for debit card sign-up, asks the user to
 * confirm, then posts the code with the account, identification and mobile numbers taken from the
 * launching intent. onCreate reads those three extras before initViews wires the inputs, so every
 * request built later sends them. A 120-second countdown starts with the screen and starts again
 * whenever a new code is requested. Server replies come back through the two onResponse methods:
 * 401 and 408 lead to a dialog that opens login, 500 to a plain error dialog, and any other code
 * to a JSON body whose statusCode decides success.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import app.config.SessionTimer;
import app.config.SnowHomeActivity;
import app.wallet.ui.DebouncedClickListener;

/**
 * Passes itself as the callback for both of its requests, so their replies come back to the
 * onResponse methods below.
 */
public class DebitCardOTPActivity extends SnowHomeActivity implements ApiCallback {

    private String accountNo, identificationNo, mobileNo ;
    private TextView  countDownText ;
    private CountDownTimer countDownTimer ;
    private Button verifyButton, regenerateButton ;
    private LinearLayout countDownLayout ;
    private EditText otpInput ;
    /**
     * Text that the OTP filter refuses. The filter compares each inserted chunk as a whole, so
     * what matters is whether a chunk is a substring of this value.
     */
    private String disallowedChars = "-" ;
    private InputFilter otpInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Drops an insertion only when the whole inserted chunk is found inside
            // disallowedChars. Typing '-' returns an empty replacement, so the keystroke is lost.
            // Typing '5' returns null, so Android keeps the text as entered.
            if (source != null && disallowedChars.contains(""+ source)) {
                return "";
            }
            return null;
        }
    };

    private void initViews(){
        countDownLayout = findViewById(R.id.layoutCountDown) ;
        countDownText = findViewById(R.id.txtCount) ;
        otpInput = findViewById(R.id.txtOTP) ;
        // setFilters replaces the view's whole filter array, so any filter declared on this view
        // in the layout no longer applies.
        otpInput.setFilters(new InputFilter[]{otpInputFilter});
        regenerateButton = findViewById(R.id.btnRegenerateOTP) ;
        verifyButton = findViewById(R.id.btnVerifyOTP) ;

        verifyButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Checks run in order. An empty field gets the empty-code message. Then anything
                // shorter than six characters gets the length message, for example '12345' with
                // length 5. Six or more characters pass.
                if(otpInput.getText().length() == 0){
                    otpInput.requestFocus();
                    otpInput.setError(getResources().getString(R.string.please_otp_empty));
                } else if(otpInput.getText().length() < 6){
                    otpInput.requestFocus();
                    otpInput.setError(getResources().getString(R.string.please_otp_length));
                } else {
                    // The code is sent only after the user confirms. Cancel just closes the dialog
                    // and leaves the typed code in place.
                    final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation() ;
                    confirmation.setTitle(getResources().getString(R.string.app_name));
                    confirmation.setMessage(getResources().getString(R.string.debit_card_sign_up_confirmation));

                    confirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            // The dialog is closed first. The request then starts with whatever
                            // the field holds at that moment.
                            confirmation.dismiss();
                            validateOtp();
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
        // By the time this listener runs, countDownTimer has been assigned further down in
        // initViews, because clicks only arrive after onCreate returns.
        regenerateButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                requestOtpRegeneration() ;
                // start() sets a fresh end time 120 s from now, so the visible count goes back to
                // about 119 even if the previous countdown had not ended.
                countDownTimer.start();
            }
        });
        // Runs 120000 ms in total with a tick every 1000 ms, and starts as soon as the screen is
        // built.
        countDownTimer = new CountDownTimer(120000, 1000) {

            public void onTick(long millisUntilFinished) {
                countDownLayout.setVisibility(View.VISIBLE);
                // Integer division drops the fraction, so 119500 ms left shows as 119.
                countDownText.setText(""+millisUntilFinished / 1000);
            }

            public void onFinish() {
                countDownLayout.setVisibility(View.GONE);
            }
        }.start();
    }

    /**
     * Asks for a new code using mobileNo only; the account and identification numbers are not
     * sent. Uses POST, callID 200 and an empty list as the execute argument.
     */
    private void requestOtpRegeneration(){
        List<String> misCallMessage = new ArrayList<>(2) ;
        Map<String,String> params = new HashMap<String,String>();
        params.put("MobileNo", mobileNo);
        new ApiRequestTask(params,"api/DebitCardOnboarding/RegenerateOTP",this, 200, "POST",false, false).execute(misCallMessage) ;
    }

    private void clearOtpInput(){
        otpInput.setText("");
    }


    private void validateOtp(){

        // The empty list is only the execute argument; the map carries all the form fields. This
        // constructor takes no callID, unlike the one in the regeneration request.
        List<String> misCallMessage = new ArrayList<>(2) ;
        Map<String,String> params = new HashMap<String,String>();
        params.put("AccountNo", accountNo);
        params.put("Nic", identificationNo);
        params.put("MobileNo", mobileNo);
        // The code is read from the field when the request is sent, which is after the
        // confirmation, not when the verify button was tapped.
        params.put("OTP", otpInput.getText().toString());
        new ApiRequestTask(params,"api/DebitCardOnboarding/ValidateOTP", this, "POST",false, false).execute(misCallMessage) ;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up behaves like back: it finishes the screen with the slide-out animation.
        onBackPressed();
        return true ;
    }

    @Override
    public void onResponse(String result, int responseCode) {

        // Both dialogs are built for every reply, but at most one of them is shown. errorDialog
        // handles 401/408, and verifyErrorDialog handles 500 and failed or unreadable bodies.
        final WalletError errorDialog = new WalletError() ;

        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                errorDialog.dismiss();
                // Login is started without finishing this screen, with ISTIMEOUT false in the
                // extras.
                Intent intent = new Intent(DebitCardOTPActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final WalletError verifyErrorDialog = new WalletError();
        verifyErrorDialog.setTitle(getResources().getString(R.string.app_name));
        verifyErrorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                verifyErrorDialog.dismiss();
            }
        });

        if (responseCode == 401 || responseCode == 408) {
            errorDialog.setMessage(result);
            errorDialog.show(getFragmentManager(), "verify_error");
        } else if(responseCode == 500){
            verifyErrorDialog.setMessage(result);
            verifyErrorDialog.show(getFragmentManager(), "verify_error");
        } else {
            try {

                // The field is cleared before parsing, so the typed code is gone even when the
                // body turns out not to be JSON.
                clearOtpInput();
                JSONObject responseJson = new JSONObject(result) ;
                // A statusCode equal to ApiRequestTask.enabledValue means success. Any other value
                // shows the server message in an error dialog.
                if(responseJson.getString("statusCode").equals(ApiRequestTask.enabledValue)){

                    String msg = responseJson.getString("message");
                    // getJSONObject throws when data is missing or is not an object. A reply with
                    // a matching statusCode then goes to the communication-error dialog instead of
                    // the success one.
                    JSONObject responseArray = responseJson.getJSONObject("data");
                    // An empty message falls back to the generic error string, so the dialog never
                    // shows blank text.
                    msg = msg == null || msg.length() == 0 ? getResources().getString(R.string.error) : msg;
                    // on success the server message is shown, then the user is sent back to login
                    final WalletError statusErrorDialog = new WalletError();
                    statusErrorDialog.setTitle(getResources().getString(R.string.app_name));
                    statusErrorDialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            statusErrorDialog.dismiss();
                            Intent intent = new Intent(DebitCardOTPActivity.this, LoginActivity.class);
                            startActivity(intent);
                            // finish() removes this screen from the back stack, so backing out of
                            // login does not return to code entry.
                            finish();

                        }
                    });
                    statusErrorDialog.setMessage(msg);
                    statusErrorDialog.show(getFragmentManager(), "verify_error");
                } else {
                    String msg = responseJson.getString("message");
                    verifyErrorDialog.setMessage(
                            msg == null || msg.length() == 0 ?
                                    getResources().getString(R.string.error) : msg);
                    verifyErrorDialog.show(getFragmentManager(), "verify_error");
                }

            } catch (Exception e) {
                // Any exception while parsing ends here with the generic communication message.
                // This includes a missing statusCode or message key.
                result = getResources().getString(R.string.communication_error_message);
                verifyErrorDialog.setMessage(result);
                verifyErrorDialog.show(getFragmentManager(), "verify_error");
            }
        }
    }

    @Override
    public void onResponse(String error, int callID, int responseCode) {
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {
                errorDialog.dismiss();
                Intent intent = new Intent(DebitCardOTPActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final WalletError verifyErrorDialog = new WalletError();
        verifyErrorDialog.setTitle(getResources().getString(R.string.app_name));
        verifyErrorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                verifyErrorDialog.dismiss();
            }
        });

        // In this handler, every dialog is skipped while SessionTimer.sessionExpired is set.
        if (responseCode == 401 || responseCode == 408){

            if (!SessionTimer.sessionExpired) {
                errorDialog.setMessage(error);
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        } else if(responseCode == 500){
            if (!SessionTimer.sessionExpired) {
                verifyErrorDialog.setMessage(error);
                verifyErrorDialog.show(getFragmentManager(), "verify_error");
            }
        } else {
            try {
                // Both statusCode outcomes show the server message in the same dismiss-only
                // dialog. Nothing on this path moves to login or closes the screen.
                clearOtpInput();
                JSONObject errorObject = new JSONObject(error);
                if(errorObject.getString("statusCode").equals(ApiRequestTask.enabledValue)){
                    String msg1 = errorObject.getString("message");
                    verifyErrorDialog.setMessage(
                            msg1 == null || msg1.length() == 0 ?
                                    getResources().getString(R.string.error) : msg1);
                    verifyErrorDialog.show(getFragmentManager(), "verify_error");
                } else {
                    String msg2 = errorObject.getString("message");
                    verifyErrorDialog.setMessage(
                            msg2 == null || msg2.length() == 0 ?
                                    getResources().getString(R.string.error) : msg2);
                    verifyErrorDialog.show(getFragmentManager(), "verify_error");
                }
            } catch (Exception e) {
                error = getResources().getString(R.string.communication_error_message);
                if (!SessionTimer.sessionExpired) {
                    verifyErrorDialog.setMessage(error);
                    verifyErrorDialog.show(getFragmentManager(), "verify_error");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        // The animation is applied after finish, so the screen slides out to the right as it
        // closes.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debit_card_otp);

        ImageView backButton = findViewById(R.id.btnBack);

        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // The on-screen back arrow finishes directly, without the slide animation that
                // onBackPressed adds.
                finish();
            }
        });

        // All three extras are read before initViews and used unchanged in later requests. An
        // absent extra comes back as null and goes into the request map as null.
        mobileNo = getIntent().getStringExtra("MobileNo") ;
        identificationNo = getIntent().getStringExtra("IdentificationNo") ;
        accountNo = getIntent().getStringExtra("AccountNo") ;

        initViews();
    }
}
