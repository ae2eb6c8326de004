/*
 * Dialog that asks for a one-time password and posts it with the stored user name. The caller
 * supplies the hint text and the submit and close click handlers through the setters, and
 * onViewCreated attaches them. validateOtp and submitOtp are public. submitOtp sends the request
 * under code 300, and the reply comes back through the three-argument onResponse. That method
 * opens HomeActivity on success, or shows a WalletError that either reopens LoginActivity (status
 * 401 or 408) or logs out. The user name is decrypted from preferences in onCreateView.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.config.SessionManager;

import app.wallet.ui.DebouncedClickListener;

import app.api.ApiRequestTask;
import app.api.ApiCallback;

import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class LoginOTPFragment extends DialogFragment implements ApiCallback {
    private boolean isSubmitting;

    private boolean isCustomer;

    private DebouncedClickListener submitListener;

    private DebouncedClickListener closeListener;

    private PreferenceStore preferenceStore;

    private TextView titleText;

    private TextView otpLabel;

    private EditText otpInput;

    private Button submitButton;

    private ImageButton closeButton;

    private String hintText;

    private String userName;

    /**
     * Returns true when the input is invalid and sets an error on the field, so callers should
     * submit only on false. Empty text gives the empty-OTP error. Fewer than six characters gives
     * the length error ("12345" returns true). Six or more pass, with no upper limit ("1234567"
     * returns false).
     */
    public boolean validateOtp() {
        if (this.otpInput.getText().toString().length() == 0) {
            this.otpInput.setError(getResources().getString(R.string.error_credit_card_otp_empty));
            return true;
        } else if (this.otpInput.getText().toString().length() >= 6) {
            return false;
        } else {
            this.otpInput.setError(getResources().getString(R.string.error_credit_card_otp_length));
            return true;
        }
    }

    /**
     * Every other method here uses these views, so this must run first; onCreateView calls it
     * right after inflating.
     */
    public void bindViews(View view) {
        this.titleText = (TextView) view.findViewById(R.id.txtTitle);
        this.otpLabel = (TextView) view.findViewById(R.id.lblOTP);
        this.otpInput = (EditText) view.findViewById(R.id.txtOTP);
        this.submitButton = (Button) view.findViewById(R.id.btnSubmit);
        this.closeButton = (ImageButton) view.findViewById(R.id.btnClose);
    }

    public void submitOtp() {
        // The empty list is only passed to execute; the request data travels in hashMap.
        List<String> arrayList = new ArrayList(2);
        Map<String, String> hashMap = new HashMap();
        // userName stays null if decryption failed in onCreateView, and null is then put in the
        // map.
        hashMap.put("userName", this.userName);
        hashMap.put("otp", this.otpInput.getText().toString());
        // Request code 300 is what the three-argument onResponse checks to recognise this reply.
        new ApiRequestTask(hashMap, "api/login/ValidateImeiOtp", getActivity(), 300, "POST", (ApiCallback) this, Boolean.valueOf(false)).execute(new List[]{arrayList});
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_login_otp, viewGroup);
        bindViews(inflate);
        // A tap outside the dialog does not dismiss it; only the close handler or a response path
        // closes it.
        getDialog().setCanceledOnTouchOutside(false);
        PreferenceStore preferenceStore = new PreferenceStore(getActivity());
        this.preferenceStore = preferenceStore;
        try {
            // Any decryption failure is swallowed, leaving userName null.
            this.userName = new String(LegacyAesCipher.decrypt(preferenceStore.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception unused) {
        }
        this.isCustomer = this.preferenceStore.getBooleanOrTrue("IS_CUSTOMER");
        // With a transparent window background, only the inflated layout's own background shows.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return inflate;
    }

    /**
     * Ignored; this class acts only on the three-argument callback.
     */
    @Override
    public void onResponse(String url, int requestCode) {

    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The setters must be called before the view is created; a handler set later is not
        // attached, and a null one leaves the button without a click handler.
        this.submitButton.setOnClickListener(this.submitListener);
        this.closeButton.setOnClickListener(this.closeListener);
        this.otpLabel.setText(this.hintText);
        // isSubmitting is reset each time the view is created.
        this.isSubmitting = false;
    }

    public void setCloseListener(DebouncedClickListener clickHandler) {
        this.closeListener = clickHandler;
    }

    public void setHintText(String str) {
        this.hintText = str;
    }

    public void setSubmitListener(DebouncedClickListener clickHandler) {
        this.submitListener = clickHandler;
    }


    @Override
    public void onResponse(String str, int requestCode, int statusCode) {
        // The close button is re-enabled on every reply, even when the activity is gone and
        // nothing else runs.
        this.closeButton.setEnabled(true);
        if (getActivity() != null) {
            // loginDialog sends the user to LoginActivity with ISTIMEOUT false; errorDialog closes
            // itself and this dialog, then logs out through SessionManager.
            final WalletError loginDialog = new WalletError();
            loginDialog.setTitle(getResources().getString(R.string.app_name));
            loginDialog.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {
                    loginDialog.dismiss();
                    Intent intent = new Intent(LoginOTPFragment.this.getActivity(), LoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ISTIMEOUT", false);
                    intent.putExtras(bundle);
                    LoginOTPFragment.this.startActivity(intent);
                }
            });
            final WalletError errorDialog = new WalletError();
            errorDialog.setTitle(getResources().getString(R.string.app_name));
            errorDialog.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {
                    errorDialog.dismiss();
                    if (LoginOTPFragment.this.getDialog() != null) {
                        LoginOTPFragment.this.getDialog().dismiss();
                    }
                    SessionManager.performLogout(LoginOTPFragment.this.getActivity());
                }
            });
            // 401 and 408 show the raw body in loginDialog. Among other statuses, 500 skips
            // parsing and shows the raw body in errorDialog. A reply whose request code is not 300
            // is dropped, and a code-300 reply is parsed as JSON.
            if (statusCode == 401 || statusCode == 408) {
                loginDialog.setMessage(str);
                loginDialog.show(getActivity().getFragmentManager(), "verify_error");
                return;
            }
            String message = str;
            if (statusCode != 500) {
                if (requestCode != 300) {
                    return;
                }
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    // Success is a "statusCode" field equal to ApiRequestTask.enabledValue; any
                    // other value shows the server's "message" in errorDialog.
                    if (jSONObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        // On success, isLogout is stored as true before HomeActivity opens with
                        // TYPE "0".
                        this.preferenceStore.putBoolean("isLogout", true);
                        if (getDialog() != null) {
                            getDialog().dismiss();
                        }
                        Intent intent = new Intent(getActivity(), HomeActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("TYPE", "0");
                        intent.putExtras(bundle);
                        startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        return;
                    }
                    String string = jSONObject.getString("message");
                    // getString returns a JSON null as the text "null", which is replaced here
                    // with the transfer communication error.
                    if (string == null || string.equals("null")) {
                        string = getResources().getString(R.string.communication_error_message_transfer);
                    }
                    errorDialog.setMessage(string);
                    errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                    return;
                } catch (Exception unused) {
                    message = getResources().getString(R.string.network_error_message);
                }
            }
            errorDialog.setMessage(message);
            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
        }
    }
}
