/*
 * Drives the wallet sign-in screen: it runs a device check on every resume, obtains a device
 * identifier, sends the wallet number and six-digit PIN to the login endpoint, and routes the
 * reply to the home screen, a first-login password change, an expired-PIN prompt or a one-time-PIN
 * dialog. Every network call goes through ApiRequestTask with this activity as the callback. The
 * two onResponse methods dispatch on HTTP status and on the request code handed to each task.
 * Actions that need an identifier first set pendingAction and then call checkPhonePermission,
 * which fills AppUtils.optionalValue before it runs performPendingAction, so pendingAction must be
 * set before the check. Login results, feature flags and app settings are written to
 * PreferenceStore and to static fields of AppUtils and ApiRequestTask, where later screens read
 * them.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.chaos.view.PinView;
import com.facebook.FacebookSdk;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.service.AlarmReceiver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.model.FeatureFlag;
import app.model.TransactionItem;
import app.wallet.ui.DebouncedClickListener;
import app.util.AesCipher;
import app.util.AppUtils;
import app.util.DeveloperOptions;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.util.RootDetector;

/**
 * Implements ApiCallback so that every ApiRequestTask started here posts its reply back to one of
 * the two onResponse overloads below, which hold all of the result handling for this screen.
 */
public class LoginActivity extends VoiceHomeActivity implements ApiCallback {
    private Button loginButton;
    private ImageButton helpButton, callButton, promotionButton, locationButton, backButton;
    private Button signUpButton, applyNowButton, pilotModeButton, forgetPasswordButton, chatBotButton;
    private EditText walletNoInput;
    /**
     * loginType is read from the LoginType preference at the end of initViews. A value of 1
     * enables the extra buttons, and 2 changes the forgot-password NIC label. pendingAction picks
     * what runs once an identifier is known: 0 login, 1 contact screen, 2 promotions, 3 locations,
     * 4 merchant categories, 5 device detection. Both fields default to 0.
     */
    private int loginType, pendingAction = 0;
    private PinView pinView;
    private TextView appVersionView;
    private LinearLayout gridLayout, hiddenLayout;
    /**
     * savedUser holds the decrypted wallet number from the last login. It prefills the input and,
     * when null or empty, selects the rooted-device message that does not assume an existing user.
     * errorMessage is shared scratch space for every error dialog.
     */
    private String errorMessage, savedUser;
    /**
     * Static, so other screens can read the transaction types from the last login. It is cleared
     * and refilled on every login reply that reaches the transaction loop, and is also serialized
     * to the Transaction preference.
     */
    public static ArrayList<TransactionItem> transactionTypes;
    /**
     * The PIN captured by sendLogin. When the user chooses to continue with an expired PIN, it is
     * sent back as oldPassword.
     */
    private String oldPassword;
    /**
     * True when the activity was started with ISPILOTMODE set. It is forwarded to HomeActivity in
     * the login success intent.
     */
    private boolean pilotMode;
    private PreferenceStore preferenceStore;
    private ForgotPasswordFragment forgotPasswordFragment;
    private FragmentManager fragmentManager;
    private AlertDialog.Builder alertBuilder;
    private RelativeLayout popupLayout;
    /**
     * Guards the status-100000 retry, so device detection is resent at most once for the lifetime
     * of this activity instance.
     */
    private boolean retryShown = false;

    private boolean isCustomer;
    private LoginOTPFragment loginOtpFragment;
    private PilotModeFragment pilotModeFragment;


    /**
     * Views and listeners are set up here. The device check itself is left to onResume, which
     * always follows onCreate on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.selrifen.wallet_new_theme.R.layout.activity_login);
        // Turns on Facebook SDK debug logging for every run of this screen.
        FacebookSdk.setIsDebugEnabled(true);
        initViews();

        DeveloperOptions.showDeveloperOptionsDialog(this);

    }

    /**
     * Device detection runs again on every return to this screen, not only on the first start, so
     * the verdict and the stored feature flags are refreshed each time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumeDeviceCheck();
        DeveloperOptions.showDeveloperOptionsDialog(this);
    }

    private void resumeDeviceCheck() {
        // Queues device detection before the permission check, because checkPhonePermission reads
        // pendingAction only after the identifier has been filled in.
        pendingAction = 5; // 5 = device detection
        checkPhonePermission();
    }

    private void loginWithPermissionCheck() {
        // Same ordering rule as resumeDeviceCheck: the action code must be set before
        // checkPhonePermission runs.
        pendingAction = 0; // 0 = login
        checkPhonePermission();
    }

    /**
     * Runs whatever is queued in pendingAction. Values 1 to 4 open an information screen with a
     * slide-in animation. Any value outside 0 to 5 does nothing. pendingAction is not reset
     * afterwards.
     */
    private void performPendingAction() {
        if (pendingAction == 0) {
            loadDeviceIdAndLogin();
        } else if (pendingAction == 1) {
            startActivity(new Intent(this, ContactUsActivity.class));
            overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
        } else if (pendingAction == 2) {
            startActivity(new Intent(this, PromotionCategoryActivity.class));
            overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
        } else if (pendingAction == 3) {
            startActivity(new Intent(this, LocationActivity.class));
            overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
        } else if (pendingAction == 4) {
            startActivity(new Intent(this, MerchantCategoryActivity.class));
            overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
        } else if (pendingAction == 5) {
            sendDeviceDetection(false);
        }
    }

    /**
     * Combines the local emulator and root verdicts into one flag, puts it into a JSON body and
     * posts to the device-detection endpoint. isRetry is passed to the task; the status-100000
     * branch of onResponse calls this again with true exactly once.
     */
    private void sendDeviceDetection(boolean isRetry) {
        List<Object> params = new ArrayList<>(2);

        boolean isEmulator = isEmulator();
        boolean isRootedOrSlow = isRootedOrSlowDevice();
        // The local verdict is true if either check fires. For example, a genuine phone whose root
        // scan takes 1.2 s still reports true through isRootedOrSlowDevice.
        boolean devErr = (isEmulator || isRootedOrSlow);

        // Hand-built body used when the shared template cannot be read. The verdict is
        // concatenated as a bare JSON boolean, giving a field such as "isSimulator":true.
        String dummyResponse =
                "{" +
                        "\"statusCode\":\"0\"," +
                        "\"message\":\"Error\"," +
                        "\"data\":\"\"," +
                        "\"isSimulator\":" + devErr +
                        "}";

        JSONObject errReady = null;
        // Prefers the shared ApiRequestTask.errorResponse template with isSimulator overwritten.
        // Any failure, including a null or malformed template, is swallowed and leaves the
        // hand-built body in place.
        try {
            String raw = ApiRequestTask.errorResponse;
            errReady = new JSONObject(raw);
            errReady.put("isSimulator", devErr);
            dummyResponse = errReady.toString();
        } catch (Throwable t) {
        }

        // Uses the constructor that takes a prepared body instead of a field map. The reply
        // arrives in the two-argument onResponse, which reads the device verdict, flags and
        // settings.
        ApiRequestTask detectTask = new ApiRequestTask(dummyResponse, "api/RootDeviceDetect/DeviceDetection", this, "POST", false, false, false, true,isRetry);
        detectTask.execute(params);
    }

    /**
     * Sends the NIC and wallet number with request code 15. The code-15 branch of the
     * three-argument onResponse shows the server message and, on success, closes the
     * forgot-password form.
     */
    private void requestForgotPassword(String nic, String mobileNo) {
        List<Object> params = new ArrayList<>(2);
        Map<String, String> data = new HashMap<String, String>();
        data.put("nic", nic);
        data.put("mobileNo", mobileNo);
        ApiRequestTask forgotPasswordTask = new ApiRequestTask(data, "api/login/ForgetPassword", this, 15, "POST", false, false, false);
        forgotPasswordTask.execute(params);
    }

    /**
     * Fills AppUtils.optionalValue with a device identifier, then runs the queued action. From
     * Android 10 the stored FCM preference value is used directly, with no prompt. Below that,
     * READ_PHONE_STATE is requested through Dexter and the value comes from
     * TelephonyManager.getDeviceId.
     */
    private void checkPhonePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppUtils.optionalValue = preferenceStore.getStringOrEmpty("FCM");

            performPendingAction();
        } else {
            Dexter.withActivity(this).withPermissions(Manifest.permission.READ_PHONE_STATE).withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // Skips any explanation screen and goes straight to the system permission
                    // prompt.
                    token.continuePermissionRequest();
                }

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // If the user denies without choosing never-ask-again, nothing runs.
                    // pendingAction stays as it was until the next check overwrites it.
                    if (report.areAllPermissionsGranted()) {
                        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        AppUtils.optionalValue = telManager.getDeviceId();

                        performPendingAction(); // run call/login/etc
                    }
                    // A permanently denied permission cannot be prompted for again, so AppUtils
                    // shows its own permission dialog instead.
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        AppUtils.showPermissionDialog(LoginActivity.this);
                    }
                }
            }).check();
        }
    }

    /**
     * Shown after a login reply with result 18. The hint text carries the stored wallet number in
     * masked form.
     */
    private void showOtpDialog() {
        fragmentManager = getSupportFragmentManager();
        loginOtpFragment = new LoginOTPFragment();

        String phoneNumber;
        phoneNumber = preferenceStore.getStringOrEmpty(getResources().getString(com.selrifen.wallet_new_theme.R.string.logged_user));

        // If the stored value is empty or cannot be decrypted, phoneNumber keeps the raw stored
        // string, which normally fails the length test below and is fully masked.
        try {
            phoneNumber = new String(LegacyAesCipher.decrypt(phoneNumber));
        } catch (Exception ex) {
        }
        // Only a 10-character value shows its last four characters: 0123456789 becomes ******6789.
        // Any other length, including empty, shows ten stars.
        String maskedNumber = (phoneNumber.length() == 10) ? "******" + phoneNumber.substring(phoneNumber.length() - 4, phoneNumber.length()) : "**********";
        String message = String.format(getResources().getString(com.selrifen.wallet_new_theme.R.string.enter_one_time_pin_send_to), maskedNumber);
        loginOtpFragment.setHintText(message);

        loginOtpFragment.setSubmitListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The fragment submits only when validateOtp returns false. A true result leaves
                // the dialog open so the user can correct the entry.
                if (!loginOtpFragment.validateOtp()) {
                    loginOtpFragment.submitOtp();
                }
            }
        });

        loginOtpFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Closing the OTP dialog also logs out. handleLoginResponse has already stored a
                // session key by this point, so the session is torn down rather than left
                // half-open.
                loginOtpFragment.dismiss();
                SessionManager.performLogout(LoginActivity.this);
            }
        });

        loginOtpFragment.show(fragmentManager, "request_money_fragment");
    }

    /**
     * Shown for login result 6. Change PIN opens the first-time password screen. Continue asks the
     * server, with request code 14, to keep the current PIN.
     */
    private void showChangePasswordDialog() {
        final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
        confirmation.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
        confirmation.setOkButtonText(getResources().getString(com.selrifen.wallet_new_theme.R.string.expire_change_pin));
        confirmation.setCancelButtonText(getResources().getString(com.selrifen.wallet_new_theme.R.string.expire_continue));
        confirmation.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.pin_expire_message));
        confirmation.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();
                Intent passIntent = new Intent(LoginActivity.this, PasswordChangeFirstActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("IsFirst", true);
                passIntent.putExtras(extras);
                startActivity(passIntent);
                overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
            }
        });
        confirmation.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();
                List<Object> params = new ArrayList<>(2);

                Map<String, String> data = new HashMap<String, String>();
                // oldPassword was captured by sendLogin just before the login that returned result
                // 6, so it is exactly the PIN the user typed.
                data.put("oldPassword", oldPassword);
                data.put("isContinueWithOldPassword", "true");

                // Request code 14 routes the reply to the matching branch of onResponse. Success
                // opens HomeActivity; failure shows the message and sends the user back to login.
                ApiRequestTask changePasswordTask = new ApiRequestTask(data, "api/login/ChangePassword", LoginActivity.this, 14, "POST", false);
                changePasswordTask.execute(params);
            }
        });

        confirmation.show(getFragmentManager(), "logout_fragment");
    }

    /**
     * Schedules a wake-up alarm for 00:01:01 on the next occurrence of the user's birthday,
     * delivered to AlarmReceiver. Only the month and day are used. An empty dateOfBirth neither
     * schedules nor cancels anything.
     */
    private void scheduleBirthdayAlarm(String dateOfBirth) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent notificationIntent = new Intent("android.media.action.DISPLAY_NOTIFICATION");
        notificationIntent.addCategory("android.intent.category.DEFAULT");
        // Request code 100 is also used by alarmIntent and cancelBirthdayAlarm. This
        // display-notification PendingIntent is cancelled below before any new alarm is set.
        PendingIntent notificationBroadcast = PendingIntent.getBroadcast(this, 100, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (!dateOfBirth.equals("")) {
            // dateOfBirth starts with yyyy-MM-dd
            String[] dateParts = dateOfBirth.substring(0, 10).split("-");
            int month = Integer.parseInt(dateParts[1]);
            int day = Integer.parseInt(dateParts[2]);
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            Calendar.getInstance().get(Calendar.MONTH);
            Calendar.getInstance().get(Calendar.MINUTE);
            Calendar.getInstance().get(Calendar.HOUR);
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.set(Calendar.DAY_OF_MONTH, day);
            // Calendar months are zero-based, so July (7) is stored as 6.
            alarmTime.set(Calendar.MONTH, month - 1);
            alarmTime.set(Calendar.YEAR, currentYear);
            alarmTime.set(Calendar.HOUR_OF_DAY, 0);
            alarmTime.set(Calendar.MINUTE, 1);
            alarmTime.set(Calendar.SECOND, 1);
            Calendar testTime = Calendar.getInstance();
            alarmManager.cancel(notificationBroadcast);
            Calendar.getInstance();
            testTime.add(Calendar.SECOND, 30);
            ComponentName receiver = new ComponentName(this, AlarmReceiver.class);
            // Enables the AlarmReceiver component without killing the app, so its broadcast can be
            // received even if the component was disabled.
            getPackageManager().setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 100, new Intent(this, AlarmReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            getSystemService(ALARM_SERVICE);
            // A negative difference means the birthday moment is still ahead this year. Example:
            // on 1 March with a birthday of 15 July, the alarm goes to 15 July this year; on 20
            // July it moves to 15 July next year.
            if (Calendar.getInstance().getTimeInMillis() - alarmTime.getTimeInMillis() < 0L) {
                // On API 23 and later, setExactAndAllowWhileIdle lets the alarm fire during Doze,
                // and both branches return right after scheduling.
                if (Build.VERSION.SDK_INT >= 23) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
                    return;
                }
            } else {
                // birthday already passed this year
                alarmTime.set(Calendar.YEAR, currentYear + 1);
                if (Build.VERSION.SDK_INT >= 23) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), alarmIntent);
                    return;
                }
            }
            // Reached only below API 23. This path schedules the display-notification broadcast
            // rather than the AlarmReceiver intent.
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), notificationBroadcast);
        }
    }

    /**
     * Resets shared session state, restores the last wallet number and wires every control. It
     * also handles the ISPILOTMODE and ISTIMEOUT extras, so it must run after setContentView and
     * before any reply arrives.
     */
    private void initViews() {
        // Clears leftovers from a previous session: the cached-data flag, the session key held in
        // AppUtils.suffix, and offline mode.
        ApiRequestTask.hasCachedData = false;
        AppUtils.suffix = "";
        ApiRequestTask.isOffline = false;
        preferenceStore = new PreferenceStore(this);
        // If no wallet number was stored, or it cannot be decrypted, savedUser stays null.
        // setText(null) then leaves the input empty.
        try {
            savedUser = new String(LegacyAesCipher.decrypt(preferenceStore.getStringOrEmpty(getResources().getString(com.selrifen.wallet_new_theme.R.string.logged_user))));
        } catch (Exception ex) {
        }
        // Marks the user as logged out. Only a completed login reply sets isLogout back to false.
        preferenceStore.putBoolean("isLogout", true);

        isCustomer = preferenceStore.getBooleanOrTrue("IS_CUSTOMER");

        transactionTypes = new ArrayList<TransactionItem>();
        appVersionView = (TextView) findViewById(com.selrifen.wallet_new_theme.R.id.tvAppVersionLogin);
        PackageInfo pInfo;
        // Shows the installed versionName and keeps it in AppUtils.optionalLabel. If the package
        // lookup fails, both are left unchanged.
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = "Version " + pInfo.versionName;
            appVersionView.setText(version);
            AppUtils.optionalLabel = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e1) {
        }
        loginButton = (Button) findViewById(com.selrifen.wallet_new_theme.R.id.btnLogin);
        walletNoInput = (EditText) findViewById(com.selrifen.wallet_new_theme.R.id.txtWalletNo);
        // Turns off long-press, text selection and the contextual action mode, so the wallet
        // number cannot be cut, copied or pasted. Returning false from onCreateActionMode stops
        // the menu from appearing.
        walletNoInput.setLongClickable(false);
        walletNoInput.setTextIsSelectable(false);
        walletNoInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {

            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });

        pinView = (PinView) findViewById(com.selrifen.wallet_new_theme.R.id.txtPin);
        // Caps wallet numbers at 10 characters, the same length at which the watcher below moves
        // focus on.
        walletNoInput.setFilters(createLengthFilters(10));
        walletNoInput.setLongClickable(false);
        walletNoInput.setText(savedUser);
        pinView.setCursorVisible(true);
        pinView.setAnimationEnable(true);

        popupLayout = (RelativeLayout) findViewById(com.selrifen.wallet_new_theme.R.id.popup);
        popupLayout.setVisibility(View.GONE);

        // Tapping the popup hides it. Tapping or focusing the wallet field shows it, and focusing
        // the PIN or entering the tenth digit hides it again.
        popupLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                popupLayout.setVisibility(View.GONE);
            }
        });

        walletNoInput.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                popupLayout.setVisibility(View.VISIBLE);
            }
        });

        walletNoInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    popupLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        pinView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    popupLayout.setVisibility(View.GONE);
                }
            }
        });

        walletNoInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When the tenth character is typed, focus jumps to the PIN so the user can keep
                // typing without tapping.
                if (walletNoInput.length() == 10) {
                    pinView.requestFocus();
                    popupLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        hiddenLayout = (LinearLayout) findViewById(com.selrifen.wallet_new_theme.R.id.hiddenId);

        // One shared error dialog, used by the Apply Now and Sign Up buttons for their coming-soon
        // message.
        final WalletError dialog = new WalletError();
        dialog.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });

        pinView.setAnimationEnable(true);

        pinView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Auto-submit: the sixth PIN digit starts a login as soon as any wallet number is
                // present. This path skips the login button's checks and its debounce.
                if (s.length() == 6) {
                    if (walletNoInput.getText().length() != 0) {
                        loginWithPermissionCheck();
                    }
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        loginButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                final WalletError dialog = new WalletError();
                dialog.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
                dialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Checks run in order: a missing field first, then a PIN of any length other than
                // six. For example, a four-digit PIN shows pin_error_message.
                if (walletNoInput.getText().length() == 0 || pinView.getText().length() == 0) {
                    dialog.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.login_error_message));
                    dialog.show(getFragmentManager(), "voucher_number_error");
                }
                else if (pinView.getText().length() != 6) {
                    dialog.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.pin_error_message));
                    dialog.show(getFragmentManager(), "voucher_number_error");
                } else {
                    loginWithPermissionCheck();

                }
            }
        });

        applyNowButton = (Button) findViewById(com.selrifen.wallet_new_theme.R.id.btnApplyNow);
        applyNowButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // Apply Now works only for loginType 1, and only when the ANOW flag stored by
                // onResponse is true; otherwise a coming-soon message appears. Like login, it
                // fills the device identifier before opening the next screen.
                if (loginType == 1) {
                    if (preferenceStore.getBooleanOrFalse("ANOW")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            AppUtils.optionalValue = preferenceStore.getStringOrEmpty("FCM");
                            startActivity(new Intent(LoginActivity.this, ApplyNowFirstActivity.class));
                            overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                        } else
                            Dexter.withActivity(LoginActivity.this).withPermissions(Manifest.permission.READ_PHONE_STATE).withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }

                                @SuppressLint("MissingPermission")
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if (report.areAllPermissionsGranted()) {
                                        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                        AppUtils.optionalValue = telManager.getDeviceId();
                                        startActivity(new Intent(LoginActivity.this, ApplyNowFirstActivity.class));
                                        overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                                    }
                                    if (report.isAnyPermissionPermanentlyDenied()) {
                                        AppUtils.showPermissionDialog(LoginActivity.this);
                                    }
                                }
                            }).check();
                    } else {
                        dialog.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.coming_soon));
                        dialog.show(getFragmentManager(), "verify_error");
                    }
                }

            }
        });

        signUpButton = (Button) findViewById(com.selrifen.wallet_new_theme.R.id.btnSignUp);
        signUpButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {


                // Same gate as Apply Now, keyed on the debitcard-signup flag. onResponse also uses
                // that flag to hide this button.
                if (loginType == 1) {
                    if (preferenceStore.getBooleanOrFalse("debitcard-signup")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            AppUtils.optionalValue = preferenceStore.getStringOrEmpty("FCM");
                            startActivity(new Intent(LoginActivity.this, DebitCardSignUpActivity.class));
                            overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                        } else
                            Dexter.withActivity(LoginActivity.this).withPermissions(Manifest.permission.READ_PHONE_STATE).withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }

                                @SuppressLint("MissingPermission")
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if (report.areAllPermissionsGranted()) {
                                        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                        AppUtils.optionalValue = telManager.getDeviceId();
                                        startActivity(new Intent(LoginActivity.this, DebitCardSignUpActivity.class));
                                        overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                                    }
                                    if (report.isAnyPermissionPermanentlyDenied()) {
                                        AppUtils.showPermissionDialog(LoginActivity.this);
                                    }
                                }
                            }).check();

                    } else {
                        dialog.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.coming_soon));
                        dialog.show(getFragmentManager(), "verify_error");
                    }
                }

            }
        });

        pilotModeButton = (Button) findViewById(com.selrifen.wallet_new_theme.R.id.btnPilotMode);
        pilotModeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Pilot mode opens a two-step fragment. Until isVerified is true, submit checks
                // the wallet fields and requests pilot access. After that, submit checks the PIN
                // and verifies the OTP. Each step proceeds only when its validate method returns
                // false.
                if (loginType == 1) {
                    fragmentManager = getSupportFragmentManager();
                    pilotModeFragment =
                            new PilotModeFragment();

                    pilotModeFragment.setSubmitListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            // The identifier is refreshed on every submit, so both pilot steps
                            // send a current value.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                AppUtils.optionalValue = preferenceStore.getStringOrEmpty("FCM");
                                if (pilotModeFragment.isVerified()) {
                                    if (!pilotModeFragment.validatePin()) {
                                        pilotModeFragment.verifyOtp();
                                    }
                                } else if (!pilotModeFragment.validateWalletFields()) {
                                    pilotModeFragment.requestPilotAccess();
                                }

                            } else
                                Dexter.withActivity(LoginActivity.this)
                                        .withPermissions(Manifest.permission.READ_PHONE_STATE).withListener(new MultiplePermissionsListener() {
                                            @Override
                                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                                token.continuePermissionRequest();
                                            }

                                            @SuppressLint("MissingPermission")
                                            @Override
                                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                                if (report.areAllPermissionsGranted()) {
                                                    TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                                    AppUtils.optionalValue = telManager.getDeviceId();
                                                    if (pilotModeFragment.isVerified()) {
                                                        if (!pilotModeFragment.validatePin()) {
                                                            pilotModeFragment.verifyOtp();
                                                        }
                                                    } else if (!pilotModeFragment.validateWalletFields()) {
                                                        pilotModeFragment.requestPilotAccess();
                                                    }
                                                }
                                                if (report.isAnyPermissionPermanentlyDenied()) {
                                                    AppUtils.showPermissionDialog(LoginActivity.this);
                                                }
                                            }
                                        }).check();
                        }
                    });

                    pilotModeFragment.setCloseListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            pilotModeFragment.dismiss();

                        }
                    });

                    pilotModeFragment.show(fragmentManager, "request_money_fragment");
                }

            }
        });

        // The chat button, like the other extra buttons, acts only when loginType is 1.
        chatBotButton = (Button) findViewById(com.selrifen.wallet_new_theme.R.id.btnChatBot);
        chatBotButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (loginType == 1) {
                    startActivity(new Intent(LoginActivity.this, WhatWalletDoActivity.class));
                    overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                }

            }
        });

        forgetPasswordButton = (Button) findViewById(com.selrifen.wallet_new_theme.R.id.btnForgetPassword);
        forgetPasswordButton.setPaintFlags(forgetPasswordButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgetPasswordButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Builds a new fragment on every tap so its fields start empty. loginType 2 gets
                // the NIC-or-BR label; every other type gets the plain NIC label.
                fragmentManager = getSupportFragmentManager();
                forgotPasswordFragment = new ForgotPasswordFragment();
                if (loginType == 2) {
                    forgotPasswordFragment.setWalletNoLabelText(getResources().getString(com.selrifen.wallet_new_theme.R.string.transfer_with_other_wallet_no));
                    forgotPasswordFragment.setNicLabelText(getResources().getString(com.selrifen.wallet_new_theme.R.string.nic_or_br_numbet));
                } else {
                    forgotPasswordFragment.setWalletNoLabelText(getResources().getString(com.selrifen.wallet_new_theme.R.string.transfer_with_other_wallet_no));
                    forgotPasswordFragment.setNicLabelText(getResources().getString(com.selrifen.wallet_new_theme.R.string.nic));
                }
                forgotPasswordFragment.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.forgot_password));
                forgotPasswordFragment.setSubmitListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // The identifier is filled in before the confirmation step, so the
                        // forgot-password request that follows carries one.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            AppUtils.optionalValue = preferenceStore.getStringOrEmpty("FCM");
                            showForgotPasswordConfirmation();
                        } else
                            Dexter.withActivity(LoginActivity.this).withPermissions(Manifest.permission.READ_PHONE_STATE).withListener(new MultiplePermissionsListener() {
                                @Override
                                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                    token.continuePermissionRequest();
                                }

                                @SuppressLint("MissingPermission")
                                @Override
                                public void onPermissionsChecked(MultiplePermissionsReport report) {
                                    if (report.areAllPermissionsGranted()) {
                                        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                        AppUtils.optionalValue = telManager.getDeviceId();
                                        showForgotPasswordConfirmation();
                                    }
                                    if (report.isAnyPermissionPermanentlyDenied()) {
                                        AppUtils.showPermissionDialog(LoginActivity.this);
                                    }
                                }
                            }).check();
                    }
                });
                forgotPasswordFragment.setCloseListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        forgotPasswordFragment.dismiss();

                    }
                });

                forgotPasswordFragment.show(fragmentManager, "request_money_fragment");

            }
        });

        // Each of the four icon buttons queues an action code and goes through the permission
        // check. Help queues 4, which opens the merchant category screen.
        helpButton = (ImageButton) findViewById(com.selrifen.wallet_new_theme.R.id.btnHelp);
        helpButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                pendingAction = 4;
                checkPhonePermission();
            }
        });
        callButton = (ImageButton) findViewById(com.selrifen.wallet_new_theme.R.id.btnCall);
        callButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                pendingAction = 1;
                checkPhonePermission();
            }
        });

        promotionButton = (ImageButton) findViewById(com.selrifen.wallet_new_theme.R.id.btnPromotion);
        promotionButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                pendingAction = 2;
                checkPhonePermission();
            }
        });

        locationButton = (ImageButton) findViewById(com.selrifen.wallet_new_theme.R.id.btnLocation);
        locationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                pendingAction = 3;
                checkPhonePermission();
            }
        });

        // Returns to the login-type chooser with a reverse slide animation.
        backButton = (ImageButton) findViewById(com.selrifen.wallet_new_theme.R.id.btnBack);
        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(LoginActivity.this, LoginSwitchActivity.class);
                startActivity(intent);
                overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_left, com.selrifen.wallet_new_theme.R.anim.push_out_right);
            }
        });

        // For login types other than 1, the grid is made fully transparent but stays in the
        // layout. That is why each of the extra buttons checks loginType == 1 itself.
        loginType = preferenceStore.getIntOrZero("LoginType");
        gridLayout = (LinearLayout) findViewById(com.selrifen.wallet_new_theme.R.id.btnGrid);
        if (loginType == 1) {
            gridLayout.setAlpha(1.0f);
            backButton.setBackground(getResources().getDrawable(com.selrifen.wallet_new_theme.R.drawable.switch_customer));
        } else {
            gridLayout.setAlpha(0.0f);
            backButton.setBackground(getResources().getDrawable(com.selrifen.wallet_new_theme.R.drawable.switch_agent));
        }


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A pilot-mode launch decrypts the stored pilot login reply and passes it to the login
            // handler with request code 1 and status 200, as if the server had just answered.
            pilotMode = extras.getBoolean("ISPILOTMODE", false);

            if (pilotMode) {
                String decTest = AesCipher.decrypt(ApiRequestTask.encryptedPilotResponse);
                onResponse(decTest, 1, 200);
            }

            // When ISTIMEOUT is true, a dialog states the idle limit in whole minutes: a
            // SessionTimer.timeoutMillis of 300000 gives "5". SessionManager.isTimeout is cleared
            // before the dialog is shown.
            if (getIntent().hasExtra("ISTIMEOUT")) {
                boolean needTimeOut = extras.getBoolean("ISTIMEOUT", false);

                if (needTimeOut) {


                    SessionManager.isTimeout = false;

                    final WalletError timeoutDialog = new WalletError();
                    timeoutDialog.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
                    String timeoutMinutes = "" + (SessionTimer.timeoutMillis / (60000));
                    timeoutDialog.setMessage(String.format(getResources().getString(com.selrifen.wallet_new_theme.R.string.logged_off_message1), timeoutMinutes));
                    timeoutDialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            timeoutDialog.dismiss();
                        }
                    });
                    timeoutDialog.show(getFragmentManager(), "verify_error");

                }
            }
        }

    }

    /**
     * Asks for confirmation only when validateInput returns false. OK sends the request with the
     * fragment's NIC and wallet number; Cancel only closes the confirmation.
     */
    private void showForgotPasswordConfirmation() {
        if (!forgotPasswordFragment.validateInput()) {
            final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
            confirmation.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
            confirmation.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.forgot_password_confirmation));
            confirmation.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    confirmation.dismiss();
                    requestForgotPassword(forgotPasswordFragment.getNic(), forgotPasswordFragment.getWalletNo());
                }
            });
            confirmation.setCancelListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    confirmation.dismiss();
                }
            });
            if (!confirmation.isAdded())
                confirmation.show(getFragmentManager(), "logout_fragment");

        }
    }

    /**
     * Stores the encrypted wallet number under logged_user before the request, so the next start
     * prefills it even if this login fails. Sends username, password, the FCM preference value and
     * loginType with request code 1.
     */
    public void sendLogin() {
        String key = null;
        try {
            // If encryption throws, key stays null and null is what gets stored.
            key = new String(LegacyAesCipher.encrypt(AppUtils.apiKey, walletNoInput.getText().toString().trim()));
        } catch (Exception ex) {
        }

        // Kept for the expired-PIN path, where Continue sends it back as oldPassword.
        oldPassword = pinView.getText().toString();

        PreferenceStore preferences = new PreferenceStore(this);
        preferences.putString(getResources().getString(com.selrifen.wallet_new_theme.R.string.logged_user), key);

        List<Object> params = new ArrayList<>(2);

        Map<String, String> data = new HashMap<String, String>();
        data.put("username", walletNoInput.getText().toString());
        data.put("password", pinView.getText().toString());
        data.put("DeviceRegistrationID", preferences.getStringOrEmpty("FCM"));
        data.put("loginType", "" + loginType);

        ApiRequestTask loginTask = new ApiRequestTask(data, "api/login/customermobilelogin", this, "POST", false, false, false, 1);
        loginTask.execute(params);
    }

    /**
     * Runs for pendingAction 0. Below Android 10, if READ_PHONE_STATE is missing, it requests the
     * permission with code 999 and returns; onRequestPermissionsResult calls back here once it is
     * granted. Both rationale branches make the same request.
     */
    @SuppressLint("HardwareIds")
    protected void loadDeviceIdAndLogin() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AppUtils.optionalValue = preferenceStore.getStringOrEmpty("FCM");
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                boolean showPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
                if (showPermission) {
                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_PHONE_STATE}, 999);
                } else {


                    ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.READ_PHONE_STATE}, 999);

                }
                return;

            } else {
                TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                AppUtils.optionalValue = telManager.getDeviceId();

            }
        }


        sendLogin();
    }

    /**
     * Stores the session from a login reply that needs a further step (results 6 and 18): timeout,
     * session key, profile, customer type and transaction types. A missing
     * tranactionExpirationTime aborts before anything is stored. Any later missing field stops
     * parsing partway, keeping what was written so far and leaving AppUtils.suffix unset.
     */
    public void handleLoginResponse(JSONObject data, JSONObject result) {
        try {
            String tranactionExpirationTime = data.getString("tranactionExpirationTime");
            // Converts minutes to milliseconds: "5" becomes 5 × 60 × 1000 = 300000. A non-numeric
            // value throws NumberFormatException, which this catch does not handle.
            AppUtils.timeoutMillis = Integer.valueOf(tranactionExpirationTime) * 60 * 1000;
            ApiRequestTask.forceCallback = true;
        } catch (JSONException e) {
            return;
        }

        String walletNo = null;
        try {
            walletNo = new String(LegacyAesCipher.encrypt(AppUtils.apiKey, walletNoInput.getText().toString().trim()));
        } catch (Exception ex) {
        }

        String key = null;
        try {
            // Writes the encrypted wallet number under logged_user again, replacing the value
            // sendLogin wrote from the same input.
            preferenceStore.putString(getResources().getString(com.selrifen.wallet_new_theme.R.string.logged_user), walletNo);

            key = data.getString("key").toString();

            try {
                new String(LegacyAesCipher.encrypt(AppUtils.apiKey, key));
            } catch (Exception ex) {
            }

            JSONObject customer = data.getJSONObject("customer");
            String userName = customer.getString("userName");
            preferenceStore.putString("WALLET_USER", userName);

            String cCcode = null;
            try {
                cCcode = new String(LegacyAesCipher.encrypt(AppUtils.apiKey, customer.getString("referenceCode")));
            } catch (Exception ex) {
            }

            ApiRequestTask.hasCachedData = customer.getBoolean("hasNewMoneyRequests");
            preferenceStore.putString("CC_CODE", cCcode);
            preferenceStore.putString("NAME", customer.getString("firstName"));
            preferenceStore.putBoolean("IS_TEEN", customer.getBoolean("isTeenAccount"));
            preferenceStore.putString("BD", customer.getString("dateOfBirth"));
            // CC_CODE is written twice. This later write of the plain referenceCode replaces the
            // encrypted value stored a few lines above.
            preferenceStore.putString("CC_CODE", customer.getString("referenceCode"));

            // A branchId of -1 marks a non-branch user. Any other value, including 0, marks a
            // branch user.
            if(customer.getInt("branchId") != -1) {
                preferenceStore.putBoolean("IS_BRANCH_USER",true);
            } else {
                preferenceStore.putBoolean("IS_BRANCH_USER",false);
            }

            // A reference code containing CU marks a customer. Before API 31 that schedules the
            // birthday alarm; any other code cancels it.
            if (customer.getString("referenceCode").contains("CU")) {
                preferenceStore.putBoolean("IS_CUSTOMER", true);
                if (Build.VERSION.SDK_INT < 31) {
                    scheduleBirthdayAlarm(customer.getString("dateOfBirth"));

                }
            } else {
                preferenceStore.putBoolean("IS_CUSTOMER", false);
                if (Build.VERSION.SDK_INT < 31) {
                    cancelBirthdayAlarm();
                }
            }
            preferenceStore.putString("CURRENCY", result.getString("baseCurrency"));
            ApiRequestTask.isLoggedIn = result.getBoolean("hasAdvertiesments");

            JSONArray transactionArray = data.getJSONArray("transactionTypes");
            transactionTypes.clear();
            // Reset to false before the loop, so it ends true only if this reply lists transaction
            // type code 8000.
            preferenceStore.putBoolean("ACCOUNT_ENABLE", false);
            for (int j = 0; j < transactionArray.length(); j++) {

                JSONObject place = transactionArray.getJSONObject(j);


                TransactionItem item = new TransactionItem();
                item.setTransactionTypeCode(place.getString("transactionTypeCode"));
                item.setTransactionTypeId(place.getString("transactionTypeID"));
                if (place.getString("transactionTypeCode").equals("8000")) {
                    preferenceStore.putBoolean("ACCOUNT_ENABLE", true);
                }
                item.setDescription(place.getString("description"));
                item.setTransactionTypeName(place.getString("transactionTypeName"));

                transactionTypes.add(item);

            }
            // Persists the refreshed list as a JSON array in the Transaction preference, alongside
            // the static field.
            Gson gson = new Gson();
            String json = gson.toJson(transactionTypes);
            preferenceStore.putString("Transaction", json);
            transactionTypes = transactionTypes;
            // The session key is published last, so it is set only when every field above parsed.
            AppUtils.suffix = key;

        } catch (JSONException e) {
        }

    }

    /**
     * Returns a one-element filter array. setFilters replaces any filters already on the view.
     */
    public InputFilter[] createLengthFilters(int maxLength) {
        return new InputFilter[]{new InputFilter.LengthFilter(maxLength)};
    }

    /**
     * Handles replies carrying the device verdict, feature flags and app settings. Statuses 401,
     * 408, 500 and 505 show an error whose OK leads back to the chooser. 100000 resends device
     * detection once. Anything else is parsed as JSON.
     */
    @Override
    public void onResponse(String result, int code) {
        // Built before the dispatch because four status branches and the JSON failure path all
        // show this same dialog.
        final WalletError settingsError = new WalletError();
        settingsError.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));

        settingsError.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.error_in_settings_loading));
        settingsError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                settingsError.dismiss();

                Intent intent = new Intent(LoginActivity.this, LoginSwitchActivity.class);
                startActivity(intent);
                overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_left, com.selrifen.wallet_new_theme.R.anim.push_out_right);
            }
        });


        if (code == 401 || code == 408) {

            settingsError.show(getFragmentManager(), "verify_error");
        } else if (code == 505 || code == 500) {
            settingsError.show(getFragmentManager(), "verify_error");
        } else if (code == 100000) {
            if (!retryShown) {
                retryShown = true;
                sendDeviceDetection(true);
            }
        } else {
            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("statusCode");

                // Success means statusCode equals ApiRequestTask.enabledValue; anything else shows
                // the server message.
                if (status.equals(ApiRequestTask.enabledValue)) {
                    List<FeatureFlag> restulList = new ArrayList<FeatureFlag>();

                    JSONObject data = json.getJSONObject("data");
                    boolean isRooted = data.getBoolean("isRootedDevice");
                    boolean isSimulator = data.getBoolean("isSimulator");
                    // Root takes priority over emulator. Each block shows a non-cancellable dialog
                    // whose only button opens the home screen. The dialogs do not finish this
                    // activity.
                    if (isRooted) {
                        String wallNo = savedUser;

                        // With no remembered wallet number, such as on a fresh install, a
                        // different rooted-device message is shown.
                        if (wallNo == null || wallNo.length() == 0 || wallNo.equals("")) {
                            alertBuilder = new AlertDialog.Builder(this);
                            alertBuilder.setCancelable(false);
                            alertBuilder.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
                            alertBuilder.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.error_rooted_check_exception));
                            alertBuilder.setPositiveButton(getResources().getString(com.selrifen.wallet_new_theme.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                                    startMain.addCategory(Intent.CATEGORY_HOME);
                                    startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(startMain);
                                }
                            });


                            alertBuilder.show();


                        } else {

                            alertBuilder = new AlertDialog.Builder(this);
                            alertBuilder.setCancelable(false);
                            alertBuilder.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
                            alertBuilder.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.error_rooted));
                            alertBuilder.setPositiveButton(getResources().getString(com.selrifen.wallet_new_theme.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                                    startMain.addCategory(Intent.CATEGORY_HOME);
                                    startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(startMain);
                                }
                            });


                            alertBuilder.show();

                        }
                    } else if (isSimulator) {
                        alertBuilder = new AlertDialog.Builder(this);
                        alertBuilder.setCancelable(false);
                        alertBuilder.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
                        alertBuilder.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.emulator_rooted_error));
                        alertBuilder.setPositiveButton(getResources().getString(com.selrifen.wallet_new_theme.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(startMain);
                            }
                        });


                        alertBuilder.show();

                    } else {
                        JSONArray featureArray = data.getJSONArray("featureFlags");


                        // Each known featureCode is copied to a boolean preference of the same
                        // name. A flag missing from this reply keeps its earlier stored value.
                        // Unknown codes are only added to restulList.
                        for (int i = 0; i < featureArray.length(); i++) {
                            JSONObject place = featureArray.getJSONObject(i);
                            FeatureFlag feature = new FeatureFlag();
                            feature.setActive(place.getBoolean("isActive"));
                            feature.setFeatureCode(place.getString("featureCode"));
                            feature.setFeatureName(place.getString("featureName"));


                            restulList.add(feature);

                            if (place.getString("featureCode").equals("certificate-pinning")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("certificate-pinning", true);

                                } else {
                                    preferenceStore.putBoolean("certificate-pinning", false);
                                }
                            } else if (place.getString("featureCode").equals("ANOW")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("ANOW", true);

                                } else {
                                    preferenceStore.putBoolean("ANOW", false);
                                }
                            } else if (place.getString("featureCode").equals("creditcard")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("creditcard", true);

                                } else {
                                    preferenceStore.putBoolean("creditcard", false);
                                }
                            } else if (place.getString("featureCode").equals("debitcard-signup")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("debitcard-signup", true);

                                } else {
                                    preferenceStore.putBoolean("debitcard-signup", false);
                                }
                                // Runs right after the flag is stored. The button is hidden only
                                // for loginType 1, and nothing here makes it visible again.
                                if (loginType == 1 && !preferenceStore.getBooleanOrFalse("debitcard-signup")) {
                                    signUpButton.setVisibility(View.GONE);

                                }
                            } else if (place.getString("featureCode").equals("OBCT")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("OBCT", true);

                                } else {
                                    preferenceStore.putBoolean("OBCT", false);
                                }
                            } else if (place.getString("featureCode").equals("CBP")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("CBP", true);

                                } else {
                                    preferenceStore.putBoolean("CBP", false);
                                }
                            }else if (place.getString("featureCode").equals("CreditCardPurchase")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("CreditCardPurchase", true);

                                } else {
                                    preferenceStore.putBoolean("CreditCardPurchase", false);
                                }
                            } else if (place.getString("featureCode").equals("TopUp")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("TopUp", true);

                                } else {
                                    preferenceStore.putBoolean("TopUp", false);
                                }
                            } else if (place.getString("featureCode").equals("SendMoney")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("SendMoney", true);

                                } else {
                                    preferenceStore.putBoolean("SendMoney", false);
                                }
                            } else if (place.getString("featureCode").equals("RequestMoney")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("RequestMoney", true);

                                } else {
                                    preferenceStore.putBoolean("RequestMoney", false);
                                }
                            } else if (place.getString("featureCode").equals("ReturnToBank")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("ReturnToBank", true);

                                } else {
                                    preferenceStore.putBoolean("ReturnToBank", false);
                                }
                            } else if (place.getString("featureCode").equals("CASABillPayment")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("CASABillPayment", true);

                                } else {
                                    preferenceStore.putBoolean("CASABillPayment", false);
                                }
                            } else if (place.getString("featureCode").equals("WalletBillPayment")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("WalletBillPayment", true);

                                } else {
                                    preferenceStore.putBoolean("WalletBillPayment", false);
                                }
                            } else if (place.getString("featureCode").equals("FundTransferWithinDFCC")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("FundTransferWithinDFCC", true);

                                } else {
                                    preferenceStore.putBoolean("FundTransferWithinDFCC", false);
                                }
                            } else if (place.getString("featureCode").equals("CasaToCasa")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("CasaToCasa", true);

                                } else {
                                    preferenceStore.putBoolean("CasaToCasa", false);
                                }
                            } else if (place.getString("featureCode").equals("EnableMigrationMsg")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("EnableMigrationMsg", true);

                                } else {
                                    preferenceStore.putBoolean("EnableMigrationMsg", false);
                                }
                            } else if (place.getString("featureCode").equals("EnableAddToFavorite")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putBoolean("EnableAddToFavorite", true);

                                } else {
                                    preferenceStore.putBoolean("EnableAddToFavorite", false);
                                }
                            } else if (place.getString("featureCode").equals("AndroidDownloadLink")) {
                                if (place.getBoolean("isActive")) {
                                    preferenceStore.putString("AndroidDownloadLink", place.getString("featureName"));

                                }
                            } else if (place.getString("featureCode").equals("MigrationMessageEnglish")) {

                                preferenceStore.putString("MigrationMessageEnglish", place.getString("featureName"));

                            } else if (place.getString("featureCode").equals("MigrationMessageSinhala")) {
                                preferenceStore.putString("MigrationMessageSinhala", place.getString("featureName"));

                            } else if (place.getString("featureCode").equals("MigrationMessageTamil")) {
                                preferenceStore.putString("MigrationMessageTamil", place.getString("featureName"));

                            }

                        }
                        // Chooses the migration text by the stored language code. Any code other
                        // than en-gb, si or ta leaves the message empty.
                        String qr = preferenceStore.getLanguage();
                        String message = "";
                        if (qr.equals("en-gb")) {
                            message = preferenceStore.getStringOrEmpty("MigrationMessageEnglish");
                        } else if (qr.equals("si")) {
                            message = preferenceStore.getStringOrEmpty("MigrationMessageSinhala");
                        } else if (qr.equals("ta")) {
                            message = preferenceStore.getStringOrEmpty("MigrationMessageTamil");
                        }



                // Reads the flag as stored, which may come from an earlier reply if this one omits
                // it. The dialog is reached only when the device passed both checks.
                if (preferenceStore.getBooleanOrFalse("EnableMigrationMsg")) {

                                alertBuilder = new AlertDialog.Builder(this);
                                alertBuilder.setCancelable(false);
                                alertBuilder.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
                                // Splits on LF or CRLF and finds the first line that starts with a
                                // note prefix in any of the three languages. Every line whose
                                // trimmed text equals that line is shown bold and red.
                                String[] lines = message.split("\\r?\\n");
                                String boldHeading = "";

                                for (String line : lines) {
                                    if (line.startsWith("NOTE:") || line.startsWith("සටහන:") || line.startsWith("குறிப்பு:")) {
                                        boldHeading = line.trim();
                                        break;
                                    }
                                }

                                SpannableStringBuilder spannableMessage = new SpannableStringBuilder();

                                for (int i = 0; i < lines.length; i++) {
                                    String line = lines[i];

                                    if (line.trim().equals(boldHeading)) {
                                        int start = spannableMessage.length();
                                        spannableMessage.append(line.trim());
                                        int end = spannableMessage.length();
                                        spannableMessage.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        spannableMessage.setSpan(new ForegroundColorSpan(0xFFFF0000), start, end,
                                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    } else {
                                        spannableMessage.append(line.trim());
                                    }

                                    // Lines are rejoined with a newline after each trimmed line.
                                    // The last newline is deleted below, so three input lines end
                                    // up with two separators.
                                    spannableMessage.append("\n");
                                }

                                if (spannableMessage.length() > 0) {
                                    spannableMessage.delete(spannableMessage.length() - 1, spannableMessage.length());
                                }
                                alertBuilder.setMessage(spannableMessage);



                                // The dialog cannot be cancelled and offers only this button. The
                                // stored AndroidDownloadLink opens if it is set; otherwise a
                                // default store address opens.
                                alertBuilder.setNegativeButton(getResources().getString(com.selrifen.wallet_new_theme.R.string.download_now), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        String url = "https://play.google.com/store";

                 if (!preferenceStore.getStringOrEmpty("AndroidDownloadLink").equals("")) {
                     url = preferenceStore.getStringOrEmpty("AndroidDownloadLink");
                 }
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        startActivity(i);
                                    }
                                });


                                alertBuilder.show();
                            }

                        // appSettings are read after the feature flags. Each known key is copied
                        // to its preference, CeftOTP as an int and the rest as strings.
                        JSONArray sttings = data.getJSONArray("appSettings");

                        for (int i = 0; i < sttings.length(); i++) {
                            JSONObject place = sttings.getJSONObject(i);
                            if (place.getString("key").equals("CeftOTP")) {
                                preferenceStore.putInt("CEFT_OTP", place.getInt("value"));
                            } else if (place.getString("key").equals("IRDBankCode")) {
                                preferenceStore.putString("CEFT_IRD_BANK_CODE", place.getString("value"));
                            } else if (place.getString("key").equals("IRDAccountNo")) {
                                preferenceStore.putString("CEFT_IRD_BANK_NO", place.getString("value"));
                            } else if (place.getString("key").equals("CeftApprovedBanksUrl")) {
                                preferenceStore.putString("CEFT_BANK_LINK", place.getString("value"));
                            } else if (place.getString("key").equals("CeftApprovedCCBankUrl")) {
                                preferenceStore.putString("CEFT_CC_BANK_LINK", place.getString("value"));
                            }else if (place.getString("key").equals("CeftCharge")) {
                                preferenceStore.putString("CeftCharge", place.getString("value"));
                            }else if (place.getString("key").equals("WalletLimit")) {
                                preferenceStore.putString("WalletLimit", place.getString("value"));
                            }
                            else if (place.getString("key").equals("Android_DialogNoRegex")) {
                                // The value must have exactly three #-separated segments, each
                                // containing a colon. For example, a:1#b:2#c:3 stores the three
                                // fixed keys as a, b and c, and stores a→1, b→2, c→3. Any other
                                // segment count stores nothing.
                                String value = place.getString("value"); // Full string
                                String[] segments = value.split("#");

                                if (segments.length == 3) {
                                    String[] seg1 = segments[0].split(":");
                                    preferenceStore.putString("Dialog_Mobile", seg1[0]);
                                    preferenceStore.putString(seg1[0], seg1[1]);

                                    String[] seg2 = segments[1].split(":");
                                    preferenceStore.putString("Dialog_DTV", seg2[0]);
                                    preferenceStore.putString(seg2[0], seg2[1]);

                                    String[] seg3 = segments[2].split(":");
                                    preferenceStore.putString("Dialog_DBN", seg3[0]);
                                    preferenceStore.putString(seg3[0], seg3[1]);
                                }
                            }else if (place.getString("key").equals("CreditCardPaymentCode")) {
                                preferenceStore.putString("CreditCardPaymentCode", place.getString("value"));
            } else if (place.getString("key").equals("HowToVideoList")) {
                                // The how-to video settings go into static ApiRequestTask fields
                                // rather than preferences, so they live only as long as the
                                // process.
                                ApiRequestTask.howToVideoList = place.getString("value");
                                            }else if (place.getString("key").equals("HowToVideoBaseUrl")) {
                                ApiRequestTask.howToVideoBaseUrl = place.getString("value");
                                            }
                        }


                    }
                } else {
                    // For any non-success status the server message is shown. When it is empty,
                    // the whole reply JSON is shown in its place.
                    String error = json.getString("message");
                    errorMessage = error;
                    if (error == null || error.length() == 0) {
                        errorMessage = getResources().getString(com.selrifen.wallet_new_theme.R.string.error_in_settings_loading);
                        errorMessage = json.toString();
                    }


                    final WalletError dialog = new WalletError();
                    dialog.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
                    dialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setMessage(errorMessage);
                    dialog.show(getFragmentManager(), "verify_error");
                }
            } catch (JSONException e) {
                // A malformed reply shows the settings error, whose OK leads back to the chooser.
                settingsError.show(getFragmentManager(), "verify_error");
            }
        }
    }

    /**
     * Dispatches first on HTTP status, then on request code: 1 login, 14 keep-old-PIN, 15 forgot
     * password, 999 device re-check. Status 401 or 408 offers to reopen this screen, 505 shows the
     * update message, and 500 shows the body as it is.
     */
    @Override
    public void onResponse(String result, int code, int statusCode) {


        final WalletError dialogTimeout = new WalletError();
        dialogTimeout.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
        dialogTimeout.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialogTimeout.dismiss();
                // Restarts this activity with ISTIMEOUT false, so initViews runs again without the
                // timeout dialog.
                Intent myIntent = new Intent(LoginActivity.this, LoginActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("ISTIMEOUT", false);
                myIntent.putExtras(extras);
                startActivity(myIntent);
            }
        });
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });

        if (statusCode == 401 || statusCode == 408) {

            dialogTimeout.setMessage(result);
            dialogTimeout.show(getFragmentManager(), "verify_error");
        } else if (statusCode == 505) {
            result = getResources().getString(com.selrifen.wallet_new_theme.R.string.update_available);
            errorDialog.setMessage(result);
            errorDialog.show(getFragmentManager(), "verify_error");
        } else if (statusCode == 500) {
            errorDialog.setMessage(result);
            errorDialog.show(getFragmentManager(), "verify_error");
        } else if (code == 1) {
            try {


                // Clears the PIN first, so a failed attempt leaves it empty and the six-digit
                // auto-submit cannot fire again with the old value.
                pinView.setText("");

                JSONObject json = new JSONObject(result);

                JSONObject data = json.getJSONObject("data");

                JSONObject result2 = data.getJSONObject("result");
                // Result 1 or 14 is a full login. Result 6 (expired PIN) and 18 (OTP needed) store
                // the session through handleLoginResponse before showing their dialog. Any other
                // value shows the reply message.
                if (result2.getString("result").equalsIgnoreCase("1") || result2.getString("result").equalsIgnoreCase("14")) {


                    JSONObject customerObj = data.getJSONObject("customer");
                          // Same branchId rule as handleLoginResponse: anything other than -1
                          // marks a branch user.
                          preferenceStore.putBoolean("IS_BRANCH_USER",customerObj.getInt("branchId") != -1);


                    String key = null;
                    String tranactionExpirationTime = data.getString("tranactionExpirationTime");
                    // Same conversion as handleLoginResponse: minutes from the server times 60000.
                    AppUtils.timeoutMillis = Integer.valueOf(tranactionExpirationTime) * 60 * 1000;
                    ApiRequestTask.forceCallback = true;
                    try {
                        key = new String(LegacyAesCipher.encrypt(AppUtils.apiKey, walletNoInput.getText().toString().trim()));
                    } catch (Exception e) {
                    }

                    // logged_user gets the encrypted wallet number. The key variable is then
                    // reused for the server session key, which ends up in AppUtils.suffix.
                    preferenceStore.putString(getResources().getString(com.selrifen.wallet_new_theme.R.string.logged_user), key);
                    key = data.getString("key").toString();
                    try {
                        new String(LegacyAesCipher.encrypt(AppUtils.apiKey, key));
                    } catch (Exception e) {
                    }

                    // Only this completed-login path clears isLogout. The OTP path below sets it
                    // to true.
                    preferenceStore.putBoolean("isLogout", false);
                    String cCcode = null;
                    try {
                        cCcode = new String(LegacyAesCipher.encrypt(AppUtils.apiKey, customerObj.getString("referenceCode")));
                    } catch (Exception e) {
                    }
                    ApiRequestTask.hasCachedData = customerObj.getBoolean("hasNewMoneyRequests");
                    preferenceStore.putString("BD", customerObj.getString("dateOfBirth"));
                    // Unlike handleLoginResponse, only the encrypted reference code is stored in
                    // CC_CODE here.
                    preferenceStore.putString("CC_CODE", cCcode);
                    if (customerObj.getString("referenceCode").contains("CU")) {
                        preferenceStore.putBoolean("IS_CUSTOMER", true);
                        if (Build.VERSION.SDK_INT < 31) {
                            scheduleBirthdayAlarm(customerObj.getString("dateOfBirth"));
                        }
                    } else {
                        preferenceStore.putBoolean("IS_CUSTOMER", false);
                        if (Build.VERSION.SDK_INT < 31) {
                            cancelBirthdayAlarm();
                        }
                    }
                    preferenceStore.putString("NAME", customerObj.getString("firstName"));
                    preferenceStore.putBoolean("IS_TEEN", customerObj.getBoolean("isTeenAccount"));
                    ApiRequestTask.isLoggedIn = result2.getBoolean("hasAdvertiesments");

                    preferenceStore.putString("CURRENCY", result2.getString("baseCurrency"));
                    // AGENT_TYPE is stored only on this full-login path.
                    preferenceStore.putInt("AGENT_TYPE", result2.getInt("businessEntityTypeId"));
                    JSONArray transactionArray = data.getJSONArray("transactionTypes");
                    transactionTypes.clear();
                    preferenceStore.putBoolean("ACCOUNT_ENABLE", false);
                    for (int i = 0; i < transactionArray.length(); i++) {

                        JSONObject place = transactionArray.getJSONObject(i);

                        TransactionItem item = new TransactionItem();
                        item.setTransactionTypeCode(place.getString("transactionTypeCode"));
                        item.setTransactionTypeId(place.getString("transactionTypeID"));
                        if (place.getString("transactionTypeCode").equals("8000")) {
                            preferenceStore.putBoolean("ACCOUNT_ENABLE", true);
                        }
                        item.setDescription(place.getString("description"));
                        item.setTransactionTypeName(place.getString("transactionTypeName"));
                        transactionTypes.add(item);

                    }
                    AppUtils.suffix = key;


                    Intent intent;
                    pinView.setText("");
                    Gson gson = new Gson();
                    String json1 = gson.toJson(transactionTypes);
                    preferenceStore.putString("Transaction", json1);
                    transactionTypes = transactionTypes;
                    AppUtils.suffix = key;

                    // isFirstLogin is compared as the string "true". A first login goes to the
                    // forced password change; every other login goes to HomeActivity with fragment
                    // 101, TYPE 0 and the pilot flag.
                    if (result2.getString("isFirstLogin").equals("true")) {
                        intent = new Intent(LoginActivity.this, PasswordChangeFirstActivity.class);
                        Bundle extras = new Bundle();
                        extras.putBoolean("IsFirst", true);
                        intent.putExtras(extras);
                    } else {

                        intent = new Intent(LoginActivity.this, HomeActivity.class);
                        Bundle extras = new Bundle();
                        extras.putInt("FragmentID", 101);
                        extras.putString("TYPE", "0");
                        extras.putBoolean("ISPILOTMODE", pilotMode);
                        intent.putExtras(extras);


                    }
                    startActivity(intent);
                    overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);
                } else if (result2.getString("result").equalsIgnoreCase("6")) {

                    // Result 6 keeps the stored session and lets the user either change the PIN or
                    // continue with it.
                    handleLoginResponse(data, result2);
                    preferenceStore.putBoolean("isLogout", false);
                    showChangePasswordDialog();
                }
                else if (result2.getString("result").equalsIgnoreCase("18")) {

                    // Result 18 keeps the user marked as logged out until the OTP step completes.
                    handleLoginResponse(data, result2);
                    preferenceStore.putBoolean("isLogout", true);
                    showOtpDialog();
                }else {
                    pinView.setText("");
                    String error = json.getString("message");
                    if (error == null || error.length() == 0)
                        error = getResources().getString(com.selrifen.wallet_new_theme.R.string.error);
                    errorDialog.setMessage(error);
                    errorDialog.show(getFragmentManager(), "verify_error");

                }
            } catch (JSONException e) {
                // Any missing field in a login reply is reported to the user as a network error.
                errorDialog.setMessage(getResources().getString(com.selrifen.wallet_new_theme.R.string.network_error_message));
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        } else if (code == 999) {

            // A reply that parses as JSON triggers a new device detection through the permission
            // check. An unparsable reply is ignored.
            try {
                new JSONObject(result);
                pendingAction=5;
                checkPhonePermission();
            } catch (JSONException e) {
            }
        } else if (code == 14) {

            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("statusCode");
                // Keeping the old PIN succeeded, so HomeActivity opens. On failure, the dialog's
                // OK sends the user back to login through SessionManager.
                if (status.equals(ApiRequestTask.enabledValue)) {
                    Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("TYPE", "0");
                    intent.putExtras(extras);
                    startActivity(intent);
                    overridePendingTransition(com.selrifen.wallet_new_theme.R.anim.pull_in_right, com.selrifen.wallet_new_theme.R.anim.push_out_left);

                } else {
                    String error = json.getString("message");
                    errorMessage = error;
                    if (error == null || error.length() == 0) {
                        errorMessage = getResources().getString(com.selrifen.wallet_new_theme.R.string.error);
                    }

                    final WalletError dialog = new WalletError();
                    dialog.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
                    dialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialog.dismiss();
                            SessionManager.redirectToLogin(LoginActivity.this);
                        }
                    });
                    dialog.setMessage(errorMessage);
                    dialog.show(getFragmentManager(), "verify_error");
                }
            } catch (JSONException e) {
            }
        } else if (code == 15) {

            try {
                JSONObject json = new JSONObject(result);
                String status = json.getString("statusCode");
                // On success the server message is shown, and OK also closes the forgot-password
                // form. On failure the form stays open for another try. Unparsable replies show
                // nothing.
                if (status.equals(ApiRequestTask.enabledValue)) {
                    String error = json.getString("message");
                    errorMessage = error;
                    if (error == null || error.length() == 0) {
                        errorMessage = getResources().getString(com.selrifen.wallet_new_theme.R.string.error);
                    }

                    final WalletError dialog = new WalletError();
                    dialog.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
                    dialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialog.dismiss();
                            if (forgotPasswordFragment != null) {
                                forgotPasswordFragment.dismiss();
                            }
                        }
                    });
                    dialog.setMessage(errorMessage);
                    dialog.show(getFragmentManager(), "verify_error");

                } else {
                    String error = json.getString("message");
                    errorMessage = error;
                    if (error == null || error.length() == 0) {
                        errorMessage = getResources().getString(com.selrifen.wallet_new_theme.R.string.error);
                    }

                    final WalletError dialog = new WalletError();
                    dialog.setTitle(getResources().getString(com.selrifen.wallet_new_theme.R.string.app_name));
                    dialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setMessage(errorMessage);
                    dialog.show(getFragmentManager(), "verify_error");
                }
            } catch (JSONException e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of closing the login screen, and
        // sets the inherited timeoutHandled flag.
        moveTaskToBack(true);
        timeoutHandled = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Resumes after the code-999 request made by loadDeviceIdAndLogin. pendingAction 0 retries
        // the login. Values 1 to 4 replay the matching button click, which goes through
        // checkPhonePermission again. Value 5 and any denial do nothing.
        if (grantResults.length > 0 && requestCode == 999
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (pendingAction == 0) {
                loadDeviceIdAndLogin();
            } else {

                if (pendingAction == 1) {
                    callButton.performClick();
                } else if (pendingAction == 2) {
                    promotionButton.performClick();
                } else if (pendingAction == 3) {
                    locationButton.performClick();
                } else if (pendingAction == 4) {
                    helpButton.performClick();
                }
            }
        }
    }

    /**
     * Rebuilds the same AlarmReceiver PendingIntent with request code 100, so AlarmManager.cancel
     * matches the alarm set by scheduleBirthdayAlarm. Any failure is swallowed.
     */
    public void cancelBirthdayAlarm() {
        try {
            Intent myIntent = new Intent(this, AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 100, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(ALARM_SERVICE);

            alarmManager.cancel(pendingIntent);
        } catch (Exception ex) {

        }
    }

    /**
     * If root apps are found, the answer depends only on the su binary check; otherwise it depends
     * only on the root binary check. Root apps alone therefore never make the result true.
     */
    public boolean isRootedDevice() {
        if (RootDetector.hasRootApps(this)) {


            if (RootDetector.hasSuBinary()) {
                return true;
            } else {
                return false;
            }
        } else {
            if (RootDetector.hasRootBinary()) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Treats a root scan that takes more than one second as suspicious. A scan of 1500 ms gives
     * true even when isRootedDevice returned false.
     */
    public boolean isRootedOrSlowDevice() {
        boolean result;
        long start = System.nanoTime();
        result = isRootedDevice();
        long duration = System.nanoTime() - start;
        // Integer division truncates, so 1,000,999,999 ns becomes 1000 ms, which is not over the
        // limit.
        long durationInMillis = duration / 1000000;
        if (durationInMillis > 1000) {
            result = true;
        }
        return result;
    }

    /**
     * Matches build properties against known emulator signatures. && binds tighter than ||, so the
     * first test needs both BRAND and DEVICE to start with generic, while each other test is
     * enough on its own. For example, a PRODUCT containing sdk anywhere returns true.
     */
    boolean isEmulator() {
        return Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                || Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.HARDWARE.equals("vbox86")
                || Build.HARDWARE.toLowerCase().contains("nox")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86") || Build.MODEL.toLowerCase().contains("droid4x")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.PRODUCT.contains("sdk_google")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("vbox86p") || Build.PRODUCT.contains("emulator")
                || Build.PRODUCT.contains("simulator") || Build.PRODUCT.toLowerCase().contains("nox")
                || Build.BOARD.toLowerCase().contains("nox")
                || Build.BOOTLOADER.toLowerCase().contains("nox")
                || Build.SERIAL.toLowerCase().contains("nox");
    }


}
