/*
 * Collects a credit card's number, expiry date and CVV, formats them as they are typed, checks
 * them and posts them to the card registration endpoint. A successful reply opens an OTP fragment
 * with the card details the server sent back. onCreate reads the logged user and the customer flag
 * from preferences before setupInputFields and setupVoiceInput run, because both branch on them.
 * Text watchers keep the number in dash-separated groups of four and the expiry in MM/YY form, and
 * move focus on once each is full. The send button runs the checks, asks for confirmation, then
 * calls sendRegistration, and onResponse turns the reply into an error dialog, a login prompt or
 * the OTP step.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.model.CreditCard;
import app.wallet.ui.DebouncedClickListener;

/**
 * Implements ApiCallback so that ApiRequestTask can hand both progress updates and the final reply
 * back to this screen.
 */
public class CreditCardAddActivity extends VoiceHomeActivity implements ApiCallback {
    private EditText cardNumberField;
    private EditText expireDateField;
    private EditText cvvField;
    private Button sendButton;
    private Toolbar toolbar;
    private ImageButton logOutButton;
    private ImageButton voiceButton;
    private ImageButton favoriteButton;
    private ImageView notificationButton;
    private TextView hotlistBadge;
    private String separator = "-";
    private InputFilter separatorFilter = new InputFilter() {
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {
            if (source != null && separator.contains(""+source))
                return "";
            return null;
        }
    };
    private FragmentManager fragmentManager;
    /**
     * A new fragment is created for each successful reply, and its submit and close listeners read
     * this field, so they act on the latest fragment.
     */
    private CreditCardOTPFragment otpFragment;
    /**
     * Filled from the data object of a successful registration reply and passed to the OTP
     * fragment. It stays null until such a reply arrives.
     */
    private CreditCard creditCard;
    private PreferenceStore preferences;
    /**
     * Used only as the prefix of the notification-pending preference key. When decryption fails it
     * is null, and string concatenation then builds the key "null_NotificationPending".
     */
    private String loggedUser;
    /**
     * Defaults to true when the preference is absent. When false, the voice and favorite buttons
     * are hidden.
     */
    private boolean isCustomer;
    private int agentType;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_card);
        toolbar = (Toolbar)findViewById(R.id.toolbar_home);
        // The store must exist before the calls below, because bindViews and setupVoiceInput read
        // preferences, loggedUser and isCustomer.
        preferences = new PreferenceStore(this);
        try {
            loggedUser = new String(LegacyAesCipher.decrypt(preferences
                    .getStringOrEmpty(getResources().getString(
                            R.string.logged_user))));
        } catch (Exception e) {
            // loggedUser stays null if it can't be read
        }
        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        agentType = preferences.getIntOrZero("AGENT_TYPE");
        setSupportActionBar(toolbar);
        // The action bar is non-null here because setSupportActionBar has just installed the
        // toolbar. The up arrow is routed through onSupportNavigateUp.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setupInputFields();
        setupVoiceInput();
    }

    /**
     * Finishes the screen and plays a slide-out animation. The toolbar's up arrow takes the same
     * path.
     */
    @Override
    public void onBackPressed() {
        this.finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Progress updates from the request are ignored; only the final reply handled in the other
     * onResponse matters.
     */
    @Override
    public void onResponse(String progressMessage, int progress, int max) {

    }

    /**
     * Only reached from the confirmation dialog, after the send button's checks have passed: a
     * 19-character number, and an expiry of at least 5 characters starting with a valid month and
     * a slash.
     */
    private void sendRegistration() {
        List headers = new ArrayList<>(2);
        Map<String, Object> stringMap = new HashMap();
        // Dashes added by the formatter are stripped, so "1234-5678-9012-3456" is sent as 16
        // digits.
        stringMap.put("cardNumber", cardNumberField.getText().toString().replaceAll("-", ""));
        stringMap.put("cvv", cvvField.getText().toString());
        String[] parts = expireDateField.getText().toString().split("/");
        // The expiry is sent year first: "07/27" splits into "07" and "27" and becomes "2707".
        String expireDate = parts[1]+parts[0];
        stringMap.put("expDate", expireDate);
        // The reply arrives through the ApiCallback methods of this activity, passed as this. An
        // accepted registration is handled in onResponse through the body's statusCode.
        new ApiRequestTask(stringMap, "api/CreditCard/CreditCardRegistration", this, "POST", false).execute(headers);
    }

    private void setupInputFields() {
        // Header views are bound first. Their visibility depends on the preference fields set in
        // onCreate.
        bindViews();

        cvvField = (EditText)findViewById(R.id.txtCVV);
        cvvField.setLongClickable(false);
        cvvField.setTextIsSelectable(false);
        // Returning false from onCreateActionMode stops the selection toolbar from starting.
        // Together with disabled long click and selection, this keeps cut, copy and paste off the
        // CVV field; the two fields below get the same treatment.
        cvvField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        cardNumberField = (EditText)findViewById(R.id.txtCardNo);
        cardNumberField.setLongClickable(false);
        cardNumberField.setTextIsSelectable(false);
        cardNumberField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        expireDateField = (EditText)findViewById(R.id.txtExpireDate);
        expireDateField.setLongClickable(false);
        expireDateField.setTextIsSelectable(false);
        expireDateField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        // The card number field gets focus first, and each watcher below passes focus on to the
        // next field once its own field is complete.
        cardNumberField.requestFocus();

        // Any touch event empties the field, including the down and up events of a single tap.
        // Returning false lets the normal touch handling, such as placing the cursor and opening
        // the keyboard, go on. The two listeners below do the same for expiry and CVV.
        cardNumberField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cardNumberField.setText("");
                return false;
            }
        });
        expireDateField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                expireDateField.setText("");
                return false;
            }
        });
        cvvField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                cvvField.setText("");
                return false;
            }
        });
        cardNumberField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // drop dashes that are not at a group boundary
                int i = 0;
                // A dash survives only at indexes 4, 9 and 14 (where i+1 is a multiple of 5), and
                // only when it is not the last character. So a trailing dash left after a
                // backspace is removed, and after a delete the groups are rebuilt. After a delete,
                // continue rechecks the same index, because the next character has shifted into
                // it.
                while (i < s.length()) {
                    if ('-' == s.charAt(i)) {
                        int next = i + 1;
                        if (next % 5 != 0 || next == s.length()) {
                            s.delete(i, next);
                            continue;
                        }
                    }
                    i++;
                }

                String digits = "0123456789";

                // Index 4 and every fifth index after it must hold a dash. If a digit sits there,
                // a dash is inserted before it. Typing "12345" gives "1234-5". Each edit to s runs
                // this watcher again, and the second pass finds nothing left to change.
                for (i = 4 /* comme on boucle bien avant +1 */; i < s.length(); i += 5) {
                    if (digits.indexOf(s.charAt(i)) >= 0) {
                        s.insert(i, "-");
                    }
                }

                // 19 characters is 16 digits plus 3 dashes, the same length the send button
                // requires.
                if(s.length() == 19) {
                    expireDateField.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        expireDateField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Five characters is a full MM/YY value such as "07/27", so focus moves to the
                // CVV.
                if(s.length() == 5) {
                    cvvField.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // start 1 with count 1 means the second month digit has just been typed, so a
                // slash is appended: "0" then "7" gives "07/". The setText call triggers this
                // method again with start 0, which matches neither branch. The cursor is then
                // moved to the end.
                if (count == 1 && start == 1) {
                    expireDateField.setText(expireDateField.getText() + "/");
                    expireDateField.setSelection(expireDateField.getText().length());
                }
                // start 2 with before 1 means the slash at index 2 was just deleted. The field is
                // then cut back to its first character, so backspacing "07/" leaves "0" instead of
                // "07".
                if (before == 1 && start == 2) {
                    expireDateField.setText(expireDateField.getText().subSequence(0, 1));
                    expireDateField.setSelection(expireDateField.getText().length());
                }
            }
        });
        sendButton = (Button)findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Checks run in field order, and only the first failure is flagged, with focus
                // moved to that field. The expiry check needs at least 5 characters and a month
                // from 01 to 12 followed by a slash. The CVV needs at least 3 characters.
                if(cardNumberField.getText().length() == 0) {
                    cardNumberField.requestFocus();
                    cardNumberField.setError(getResources().getString(R.string.error_credit_card_empty));
                } else if(cardNumberField.getText().length() < 19) {
                    cardNumberField.requestFocus();
                    cardNumberField.setError(getResources().getString(R.string.error_credit_card_length));
                } else if(expireDateField.getText().length() == 0) {
                    expireDateField.requestFocus();
                    expireDateField.setError(getResources().getString(R.string.error_expire_date_empty));
                } else if(expireDateField.getText().length() < 5 || !expireDateField.getText().toString().matches("(0[1-9]|1[0-2])/.*")) {
                    expireDateField.requestFocus();
                    expireDateField.setError(getResources().getString(R.string.error_expire_date_length));
                } else if(cvvField.getText().length() == 0) {
                    cvvField.requestFocus();
                    cvvField.setError(getResources().getString(R.string.error_cvv_empty));
                } else if(cvvField.getText().length() < 3) {
                    cvvField.requestFocus();
                    cvvField.setError(getResources().getString(R.string.error_cvv_length));
                } else {
                    final WalletAddToFavoriteConfirmation confirmDialog = new WalletAddToFavoriteConfirmation();
                    confirmDialog.setTitle(getResources().getString(R.string.app_name));
                    // The confirmation text includes the card number in its dashed form. The
                    // request is sent only from the OK button, after the dialog has closed.
                    confirmDialog.setMessage(String.format(getResources().getString(R.string.credit_card_add_confirmation), cardNumberField.getText().toString()));
                    confirmDialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            confirmDialog.dismiss();
                            sendRegistration();
                        }
                    });
                    confirmDialog.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            confirmDialog.dismiss();
                        }
                    });
                    confirmDialog.show(getFragmentManager(), "logout_fragment");
                }
            }
        });
    }

    @Override
    public void onResponse(String jsonString, int statusCode) {
        // Both dialogs are built up front, but each path below shows at most one of them.
        final WalletError loginDialog = new WalletError();
        loginDialog.setTitle(getResources().getString(R.string.app_name));

        loginDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                loginDialog.dismiss();
                // Confirming a 401 or 408 reply opens the login screen with ISTIMEOUT false. This
                // screen is not finished here.
                Intent intent = new Intent(CreditCardAddActivity.this, LoginActivity.class);
                Bundle bundles = new Bundle();
                bundles.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundles);
                startActivity(intent);
            }
        });

        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });

        // When the static SessionTimer.sessionExpired flag is set, no dialog is shown for 401, 408
        // or 500 replies. onResume sets the flag back to false.
        if(statusCode == 401 || statusCode == 408) {
            if(SessionTimer.sessionExpired) {
                return;
            }
            loginDialog.setMessage(jsonString);
            loginDialog.show(getFragmentManager(), "verify_error");
            return;
        } else if(statusCode == 500) {
            if(SessionTimer.sessionExpired) {
                return;
            }
            // For a 500 reply, the raw response body is shown as the message.
            errorDialog.setMessage(jsonString);
            errorDialog.show(getFragmentManager(), "verify_error");
            return;
        } else {
            try {
                JSONObject mainObject = new JSONObject(jsonString);
                // Any other status is parsed as JSON. Registration succeeds only when the body's
                // statusCode equals ApiRequestTask.enabledValue. A missing key or a body that is
                // not JSON throws an exception, which the catch below turns into the communication
                // error dialog.
                if (mainObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    // The input fields are cleared before the data object is read. So if "data" is
                    // missing, the fields are already empty when the communication error appears.
                    clearCardFields();
                    String message = mainObject.getString("message");
                    JSONObject validationNumbers = mainObject.getJSONObject("data");
                    if (message == null || message.length() == 0) {
                        message = getResources().getString(R.string.error);
                    }
                    creditCard = new CreditCard();
                    try {
                        creditCard.setCardNumber(validationNumbers.getString("cardNumber"));
                        creditCard.setCvv(validationNumbers.getString("cvv"));
                        creditCard.setExpDate(validationNumbers.getString("expDate"));
                        creditCard.setMid(validationNumbers.getString("mid"));
                        creditCard.setTid(validationNumbers.getString("tid"));
                        creditCard.setIdentificationNo(validationNumbers.getString("identificationNo"));
                    } catch (JSONException e) {
                        // a missing field leaves the remaining ones unset
                    }
                    // The card is built from the server's data object, not from the typed input,
                    // and the OTP fragment verifies it.
                    showOtpFragment(creditCard);
                    return;
                } else {
                    // A rejected registration shows the server's message, or the generic error
                    // string when the message is empty.
                    String message = mainObject.getString("message");
                    if (message == null || message.length() == 0) {
                        message = getResources().getString(R.string.error);
                    }
                    errorDialog.setMessage(message);
                    errorDialog.show(getFragmentManager(), "verify_error");
                    return;
                }
            } catch (Exception e) {
                if(SessionTimer.sessionExpired) {
                    return;
                }
                errorDialog.setMessage(getResources().getString(R.string.communication_error_message));
                errorDialog.show(getFragmentManager(), "verify_error");
                return;
            }
        }
    }

    /**
     * Uses the support fragment manager, while the dialogs in this class use the framework one.
     * Closing the fragment also finishes this screen through onBackPressed.
     */
    private void showOtpFragment(final CreditCard card) {
        fragmentManager = getSupportFragmentManager();
        otpFragment = new CreditCardOTPFragment();
        otpFragment.setSubmitListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // verifyCard runs only when validateOtp returns false, and it is given the card
                // built from the server reply.
                if(!otpFragment.validateOtp()) {
                    otpFragment.verifyCard(card);
                }
            }
        });
        otpFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                otpFragment.dismiss();
                onBackPressed();
            }
        });
        otpFragment.show(fragmentManager, "request_money_fragment");
    }

    /**
     * Clearing goes through the watchers. On empty text they find nothing to format and move no
     * focus.
     */
    private void clearCardFields() {
        cardNumberField.setText("");
        cvvField.setText("");
        expireDateField.setText("");
    }

    private void setupVoiceInput() {
        voiceButton = (ImageButton)findViewById(R.id.btnVoice);
        // For non-customers the button is hidden, but its listener is still attached.
        if(!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }
        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The microphone permission is requested on each tap. If permission is granted and
                // the ISVOICE preference is true, the speech recognizer opens; otherwise an error
                // dialog tells the user to enable the needed app.
                Dexter.withActivity(CreditCardAddActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    if(preferences.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        // The recognizer is asked for up to five free-form
                                        // results, under request code 1234. The button switches to
                                        // its "on" drawable until onActivityResult sees that code.
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        startActivityForResult(intent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError voiceErrorDialog = new WalletError();
                                        voiceErrorDialog.setTitle(getResources().getString(R.string.app_name));
                                        voiceErrorDialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                voiceErrorDialog.dismiss();
                                            }
                                        });
                                        voiceErrorDialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        voiceErrorDialog.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                // This is checked separately from the grant branch. It sends the
                                // user to a permission dialog when the microphone permission is
                                // permanently denied.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    // show a dialog
                                    AppUtils.showPermissionDialog(CreditCardAddActivity.this);
                                }

                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // The permission request continues without showing a rationale.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1234 puts the voice button back to its idle drawable, whatever the result
        // code. The recognition results themselves are not read here.
        switch (requestCode) {
            case 1234:
                voiceButton.setBackgroundResource(R.drawable.btn_voice);
                break;
            default:
                break;
        }

        // Every result, including 1234, is still passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void bindViews() {
        logOutButton = (ImageButton)findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton)findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        hotlistBadge = (TextView) findViewById(R.id.hotlist_hot);
        // Both branches show the notification badge only when the user's pending-notification
        // preference is true. They differ only in whether the favorite button is shown.
        if(isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if(!preferences.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if(!preferences.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }

        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(CreditCardAddActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logOutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Logging out is left entirely to SessionManager, which is given this activity.
                SessionManager.redirectToLogin(CreditCardAddActivity.this);
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(CreditCardAddActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting these static flags on each resume lets this screen show its session-related
        // dialogs again after an expiry handled elsewhere.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }
}
