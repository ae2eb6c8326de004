/*
 * Forces a password change and lets the user leave this screen only by logging out. onCreate sets
 * up the toolbar, the preferences and the decrypted user name. bindView then reads the IsFirst
 * extra, shows the error_pw_expire message when it is false, and wires the same form checks as
 * PasswordChangeActivity. A valid form is posted to api/login/ChangePassword, and onResponse
 * handles the reply the same way as that screen, except that success goes on to HomeActivity. Back
 * and the toolbar up arrow both end in logout.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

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
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

/**
 * Implements ApiCallback so that ApiRequestTask can hand the reply to onResponse.
 */
public class PasswordChangeFirstActivity extends VoiceHomeActivity implements
        ApiCallback {


    private Toolbar toolbar;

    private EditText txtOldPass, txtNewPass, txtConfirmPass;
    private Button btnOK;
    /**
     * Stays false when the intent has no extras or no IsFirst key, because Bundle.getBoolean
     * returns false for a missing key. False makes bindView show the expiry dialog.
     */
    private boolean isFirstLogin;
    private PreferenceStore securePrefs;
    private String loggedUser;

    private void bindView() {

        Bundle b = getIntent().getExtras();
        if (b != null) {
            isFirstLogin = b.getBoolean("IsFirst");
        }

        // The dialog appears on top of the form. Dismissing it only closes the dialog and leaves
        // the user on this screen.
        if (!isFirstLogin) {
            final WalletError walletError2 = new WalletError();
            walletError2.setTitle(getResources().getString(
                    R.string.app_name));
            walletError2.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    walletError2.dismiss();
                }
            });

            String message = getResources().getString(R.string.error_pw_expire);

            walletError2
                    .setMessage(message);
            walletError2.show(getFragmentManager(),
                    "verify_error");
        }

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
                // Same rules as PasswordChangeActivity: checks stop at the first failure, the new
                // password must be exactly 6 characters, and the confirmation must match it
                // exactly.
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
                        // The list for execute is empty. The credentials go in the map passed to
                        // the constructor, with isContinueWithOldPassword always the string
                        // "false".
                        List list = new ArrayList<>(2);
                        Map<String, String> map = new HashMap<>();
                        map.put("isContinueWithOldPassword", "false");
                        map.put("oldPassword", txtOldPass.getText().toString());
                        map.put("newPassword", txtNewPass.getText().toString());
                        // The reply is delivered to onResponse on this activity.
                        ApiRequestTask task = new ApiRequestTask(false, map, "api/login/ChangePassword", PasswordChangeFirstActivity.this, "POST");
                        task.execute(list);


                    } else {
                        txtConfirmPass.requestFocus();
                        txtConfirmPass.setError(getResources().getString(
                                R.string.error_pw_new_and_old));
                    }
                }
            }
        });


    }

    /**
     * Used by back navigation, and so also by the up arrow. Leaving this screen without changing
     * the password always goes through SessionManager.redirectToLogin.
     */
    private void logout() {

        SessionManager.redirectToLogin(this);
    }

    /**
     * Routed through onBackPressed, so the up arrow logs the user out instead of going back.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Same dispatch as PasswordChangeActivity. Statuses 401 and 408 lead to LoginActivity with
     * ISTIMEOUT false, and 500 shows a dialog that only closes. Those dialogs and the catch block
     * are suppressed while SessionTimer.sessionExpired is true. Any other status is parsed as JSON
     * after the fields are cleared.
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
                Intent in = new Intent(PasswordChangeFirstActivity.this, LoginActivity.class);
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
                txtOldPass.setText("");
                txtNewPass.setText("");
                txtConfirmPass.setText("");
                JSONObject json = new JSONObject(result);
                // On success this screen goes on to HomeActivity rather than to login.
                // HomeActivity must read the FragmentID and TYPE extras set below.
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
                            // FragmentID 101 and TYPE "0" are passed unchanged to HomeActivity.
                            // This screen does not call finish before starting it.
                            Intent in = new Intent(PasswordChangeFirstActivity.this, HomeActivity.class);
                            Bundle bun = new Bundle();
                            bun.putInt("FragmentID", 101);
                            bun.putString("TYPE", "0");
                            in.putExtras(bun);
                            startActivity(in);
                            overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        }
                    });

                    walletError1
                            .setMessage(message);
                    walletError1.show(getFragmentManager(),
                            "verify_error");

                } else {
                    // A missing statusCode or message throws into the catch block. An empty
                    // message falls back to the generic error string, and the user stays on the
                    // form.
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
     * Left empty. Replies for this screen arrive in the two-argument onResponse.
     */
    @Override
    public void onResponse(String output, int apiResult, int status) {

    }

    /**
     * Back never returns to the previous screen. It always goes through logout.
     */
    @Override
    public void onBackPressed() {
        logout();
    }

    /**
     * The layout must be set before findViewById, and securePrefs before bindView. Unlike
     * PasswordChangeActivity, this screen has no customer flag and no header buttons to set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_change_first);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        securePrefs = new PreferenceStore(this);

        try {
            loggedUser = new String(LegacyAesCipher
                    .decrypt(securePrefs.getStringOrEmpty(getResources().getString(
                            R.string.logged_user))));
        } catch (Exception e) {
            // loggedUser stays unset when the stored value cannot be read
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);


        bindView();

    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionTimer.sessionExpired = false;
        // Both flags are cleared on every resume so that the status-based dialogs in onResponse
        // can appear again. timeoutHandled comes from VoiceHomeActivity.
        timeoutHandled = false;
    }

}
