/*
 * Lets a signed-in user change their password, and runs the header buttons around that form.
 * onCreate loads the preference store, decrypts the logged-in user name and reads the customer
 * flag. bindView then wires the header through initView, the three password fields, the OK button
 * and the voice button. A valid form is sent as a POST to api/login/ChangePassword, and the reply
 * comes back to onResponse, which picks a dialog first by HTTP status and then by the JSON
 * statusCode. The static SessionTimer.sessionExpired flag, reset in onResume, decides whether the
 * status-based error dialogs are shown.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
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
import app.wallet.ui.DebouncedClickListener;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

/**
 * Screen for changing the password of a signed-in user. The server's reply comes back through
 * onResponse, which is why the activity is its own ApiCallback.
 */
public class PasswordChangeActivity extends VoiceHomeActivity implements
        ApiCallback {


    /**
     * Found in onCreate and installed as the support action bar, which supplies the up arrow
     * handled by onSupportNavigateUp.
     */
    private Toolbar toolbar;

    /**
     * Long-press is turned off on all three in bindView. They are emptied as soon as a reply with
     * any status other than 401, 408 or 500 reaches onResponse, before its JSON is parsed.
     */
    private EditText txtOldPass, txtNewPass, txtConfirmPass;
    private Button btnOK;
    /**
     * Created in onCreate before bindView runs, because initView and the voice button read flags
     * from it.
     */
    private PreferenceStore securePrefs;
    /**
     * Decrypted from the stored preferences in onCreate, and left null if decryption throws. It
     * prefixes the per-user key for pending notifications, so a null value gives the key
     * "null_NotificationPending" through string concatenation.
     */
    private String loggedUser;
    /**
     * Read from the IS_CUSTOMER preference in onCreate, before bindView. It decides whether the
     * favorite and voice buttons stay visible.
     */
    private boolean isCustomer;
    private ImageView btnNotification;
    private ImageButton btnLogOut, btnFavorite, btnVoice;
    private TextView notificationCount;
    private RelativeLayout layoutNotification;

    /**
     * Must run after setContentView and after securePrefs, loggedUser and isCustomer are set,
     * because it reads all of them. Each header button gets a DebouncedClickListener, so its
     * action runs in onSafeClick.
     */
    private void initView() {
        btnLogOut = (ImageButton) findViewById(R.id.btnLogOut);
        btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
        btnNotification = (ImageView) findViewById(R.id.btnNotification);
        notificationCount = (TextView) findViewById(R.id.hotlist_hot);
        layoutNotification = (RelativeLayout) findViewById(R.id.layoutNotification);

        // The two branches differ only in whether the favorite button is visible. The notification
        // badge follows the same per-user flag either way: shown when the flag is true, hidden
        // otherwise.
        if (isCustomer) {
            btnFavorite.setVisibility(View.VISIBLE);
            if (securePrefs.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                notificationCount.setVisibility(View.VISIBLE);
            } else {
                notificationCount.setVisibility(View.GONE);
            }
        } else {
            btnFavorite.setVisibility(View.GONE);
            if (securePrefs.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                notificationCount.setVisibility(View.VISIBLE);
            } else {
                notificationCount.setVisibility(View.GONE);
            }
        }


        // Opens the notification list with the right-to-left slide that this screen uses for
        // forward navigation.
        btnNotification.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intentNoti = new Intent(PasswordChangeActivity.this, NotificationActivity.class);
                startActivity(intentNoti);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        // Logging out is left entirely to SessionManager.redirectToLogin. This screen does not
        // call finish here.
        btnLogOut.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(PasswordChangeActivity.this);
            }
        });

        btnFavorite.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(PasswordChangeActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

    }

    /**
     * Called once from onCreate. The header goes first through initView, then the form fields and
     * OK button, and last the voice button.
     */
    private void bindView() {
        initView();

        Bundle b = getIntent().getExtras();
        txtOldPass = (EditText) findViewById(R.id.txtOldPass);
        txtOldPass.setLongClickable(false);

        txtNewPass = (EditText) findViewById(R.id.txtNewPass);
        txtNewPass.setLongClickable(false);

        txtConfirmPass = (EditText) findViewById(R.id.txtConfirmPass);
        txtConfirmPass.setLongClickable(false);

        btnOK = (Button) findViewById(R.id.btnOK);

        btnOK.setOnClickListener(new DebouncedClickListener() {

            @Override
            public void onSafeClick(View v) {
                // Checks run in a fixed order and stop at the first failure, so only one field
                // gets focus and an error per tap. Only the new password must be exactly 6
                // characters. The confirmation must match the new password exactly, including
                // letter case and spaces.
                if (txtOldPass.getText().length() == 0) {
                    txtOldPass.requestFocus();
                    txtOldPass.setError(getResources().getString(
                            R.string.error_old_pw));
                } else if (txtNewPass.getText().length() == 0) {
                    txtNewPass.requestFocus();
                    txtNewPass.setError(getResources().getString(
                            R.string.error_new_pw));
                } else if (txtConfirmPass.getText().length() == 0) {
                    txtConfirmPass.requestFocus();
                    txtConfirmPass.setError(getResources().getString(
                            R.string.error_confirm_pw));
                } else if (txtNewPass.getText().length() != 6) {
                    txtNewPass.requestFocus();
                    txtNewPass.setError(getResources().getString(
                            R.string.error_new_pw_length));
                } else {
                    if (txtNewPass.getText().toString()
                            .equals(txtConfirmPass.getText().toString())) {
                        // The list passed to execute is empty. The old and new passwords travel in
                        // the map given to the ApiRequestTask constructor.
                        List list = new ArrayList<>(2);
                        Map<String, String> map = new HashMap<>();
                        // Sent as the string "false" on every request from this screen.
                        map.put("isContinueWithOldPassword", "false");
                        map.put("oldPassword", txtOldPass.getText().toString());
                        map.put("newPassword", txtNewPass.getText().toString());
                        // The reply for this POST is delivered to onResponse on this
                        // activity.
                        ApiRequestTask task = new ApiRequestTask(false, map, "api/login/ChangePassword", PasswordChangeActivity.this, "POST");
                        task.execute(list);


                    } else {
                        txtConfirmPass.requestFocus();
                        txtConfirmPass.setError(getResources().getString(
                                R.string.error_pw_new_and_old));
                    }
                }
            }
        });

        initVoiceButton();
    }

    /**
     * Called at the end of bindView, after isCustomer is known. For non-customers the button is
     * hidden, but its listener is still attached.
     */
    private void initVoiceButton() {
        btnVoice = findViewById(R.id.btnVoice);
        if (!isCustomer) {
            btnVoice.setVisibility(View.GONE);
        }

        btnVoice.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Each tap asks Dexter for RECORD_AUDIO. Speech input starts only when the grant
                // is reported and the ISVOICE preference is true. With the grant but ISVOICE
                // false, a dialog shows the google_app_enable message instead.
                Dexter.withActivity(PasswordChangeActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // check if all permissions are granted
                                if (report.areAllPermissionsGranted()) {
                                    if (securePrefs.getBooleanOrFalse("ISVOICE")) {

                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // Request code 1234 is matched in onActivityResult, which
                                        // swaps the button back to its normal drawable. The
                                        // on-state drawable set next stays until that result
                                        // arrives.
                                        startActivityForResult(intent, 1234);
                                        btnVoice.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError walletError = new WalletError();
                                        walletError.setTitle(getResources().getString(
                                                R.string.app_name));
                                        walletError.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                walletError.dismiss();
                                            }
                                        });
                                        walletError.setMessage(getResources().getString(
                                                R.string.google_app_enable));

                                        walletError.show(getFragmentManager(),
                                                "verify_error");
                                    }
                                }

                                // check for permanent denial of any permission
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    // Checked apart from the grant branch, so a permanent denial
                                    // opens the AppUtils permission dialog rather than starting
                                    // recognition.
                                    AppUtils.showPermissionDialog(PasswordChangeActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Lets Dexter go on to the system permission prompt without
                                // showing a rationale of its own.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });
    }

    /**
     * The toolbar up arrow does exactly what the back key does.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Statuses 401 and 408 show the server text in a dialog whose OK opens LoginActivity with
     * ISTIMEOUT false. Status 500 shows the text in a dialog that only closes. Any other status is
     * parsed as JSON: a statusCode equal to ApiRequestTask.enabledValue counts as success, and
     * anything else shows the server message. Both dialogs are built first so that the branches
     * below can reuse them.
     */
    @Override
    public void onResponse(String result, final int status) {

        final WalletError walletError = new WalletError();
        walletError.setTitle(getResources().getString(
                R.string.app_name));
        walletError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                walletError.dismiss();
                Intent in = new Intent(PasswordChangeActivity.this, LoginActivity.class);
                Bundle bun = new Bundle();
                bun.putBoolean("ISTIMEOUT", false);
                in.putExtras(bun);
                startActivity(in);
            }
        });

        final WalletError walletErrorNoTimeOut = new WalletError();
        walletErrorNoTimeOut.setTitle(getResources().getString(
                R.string.app_name));
        walletErrorNoTimeOut.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                walletErrorNoTimeOut.dismiss();
            }
        });

        // These status dialogs, and the catch block below, are skipped while
        // SessionTimer.sessionExpired is true. Replies parsed from JSON are shown whatever that
        // flag holds.
        if (status == 401 || status == 408) {
            if (!SessionTimer.sessionExpired) {
                walletError.setMessage(result);
                walletError.show(getFragmentManager(),
                        "verify_error");
            }
        } else if (status == 500) {
            if (!SessionTimer.sessionExpired) {
                walletErrorNoTimeOut.setMessage(result);
                walletErrorNoTimeOut.show(getFragmentManager(),
                        "verify_error");
            }
        } else {
            try {
                // The fields are cleared before parsing, so they end up empty even when the reply
                // is not valid JSON and the catch block runs.
                txtOldPass.setText("");
                txtNewPass.setText("");
                txtConfirmPass.setText("");
                JSONObject json = new JSONObject(result);
                // getString throws when statusCode or message is missing, which sends control to
                // the catch block and its communication_error_message text. An empty message falls
                // back to the generic error string.
                if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    String message = json.getString("message");
                    if (message == null || message.length() == 0) {
                        message = getResources().getString(R.string.error);
                    }

                    final WalletError walletError1 = new WalletError();
                    walletError1.setTitle(getResources().getString(
                            R.string.app_name));
                    walletError1.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            walletError1.dismiss();
                            // On success, OK starts LoginActivity with ISTIMEOUT false and then
                            // calls SessionManager.redirectToLogin, so a successful change leaves
                            // this screen through login.
                            Intent in = new Intent(PasswordChangeActivity.this, LoginActivity.class);
                            Bundle bun = new Bundle();
                            bun.putBoolean("ISTIMEOUT", false);
                            in.putExtras(bun);
                            startActivity(in);
                            SessionManager.redirectToLogin(PasswordChangeActivity.this);
                        }
                    });

                    walletError1
                            .setMessage(message);
                    walletError1.show(getFragmentManager(),
                            "verify_error");

                } else {
                    String message = json.getString("message");
                    if (message == null || message.length() == 0) {
                        message = getResources().getString(R.string.error);
                    }
                    walletErrorNoTimeOut
                            .setMessage(message);
                    walletErrorNoTimeOut.show(getFragmentManager(),
                            "verify_error");
                }


            } catch (Exception e) {
                // One generic message covers malformed JSON, missing keys and any other exception
                // raised in the parse block.
                if (!SessionTimer.sessionExpired) {
                    walletErrorNoTimeOut.setMessage(getResources().getString(
                            R.string.communication_error_message));
                    walletErrorNoTimeOut.show(getFragmentManager(),
                            "verify_error");
                }
            }

        }
    }

    /**
     * Left empty. Replies for this screen arrive in onResponse(String, int).
     */
    @Override
    public void onResponse(String output, int apiResult, int status) {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {

        // Only the speech request from initVoiceButton uses code 1234. The drawable is reset
        // whether recognition succeeded or was cancelled, and super still receives every result.
        if (requestCode == 1234) {
            btnVoice.setBackgroundResource(R.drawable.btn_voice);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Closes this screen with the left-to-right slide, the reverse of the forward animation used
     * when this screen opens other screens.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * The layout must be set before any findViewById, and securePrefs, loggedUser and isCustomer
     * must be ready before bindView reads them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        securePrefs = new PreferenceStore(this);

        try {
            loggedUser = new String(LegacyAesCipher
                    .decrypt(securePrefs.getStringOrEmpty(getResources().getString(
                            R.string.logged_user))));
        } catch (Exception e) {
            // loggedUser stays unset when the stored value cannot be read
        }
        isCustomer = securePrefs.getBooleanOrTrue("IS_CUSTOMER");
        setSupportActionBar(toolbar);
        // These calls rely on setSupportActionBar having just installed the toolbar. They show the
        // up arrow with the ic_back icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        bindView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing both flags lets the dialogs in onResponse appear again after the screen
        // returns to the foreground.
        SessionTimer.sessionExpired = false;
        // timeoutHandled is not declared in this class, so it comes from VoiceHomeActivity.
        timeoutHandled = false;
    }

}
