/*
 * Runs a two-step dialog that first asks the server for pilot-mode access and then confirms it
 * with a one-time PIN. The name step posts the two form values under request code 200 and keeps
 * them in fields; a successful reply switches the dialog to the PIN step. The PIN is then posted
 * with the kept values under request code 300, and success closes the dialog and opens
 * LoginActivity with ISPILOTMODE set. Both replies arrive in the three-argument onResponse, which
 * branches on HTTP status and then on request code. The host must hand over the submit and close
 * listeners before the view is created, because onViewCreated attaches whatever is stored at that
 * moment.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

public class PilotModeFragment extends DialogFragment implements ApiCallback {
    private EditText nicField,walletNoField,otpField;
    private Button submitButton;
    private ImageButton closeButton;
    private DebouncedClickListener closeListener,submitListener;
    private TextView titleView,nicLabel,walletNoLabel;
    /**
     * customerName and mobileNo are copied from the form in requestPilotAccess and reused by
     * verifyOtp, so the PIN check sends the same values as the access request even if the fields
     * are edited in between; both stay null until that first request runs.
     */
    private String loggedUser,customerName,mobileNo;
    /**
     * verified becomes true only through showOtpEntry and is reset to false each time the view is
     * created.
     */
    private boolean isCustomer,verified;
    private RelativeLayout otpLayout,nameLayout;
    private PreferenceStore preferences;



    /**
     * Returns true when a field is invalid, so callers go on only when it returns false. Checks
     * stop at the first failure and mark only that field, in this order: wallet number empty,
     * wallet number shorter than 10 characters, NIC field empty. For example, a 9-character wallet
     * number gets the length error and the NIC field is not checked.
     */
    public boolean validateWalletFields() {
        EditText etWallet = walletNoField;
        if (etWallet.getText().toString().length() == 0) {
            etWallet.setError(getResources().getString(R.string.gift_card_please_enter_valid));
            return true;
        } else if (etWallet.getText().toString().length() < 10) {
            etWallet.setError(getResources().getString(R.string.please_enter_valid_mobile_no_length));
            return true;
        } else {
            EditText etNIC = nicField;
            int len = etNIC.getText().toString().length();
            if (len == 0) {
                etNIC.setError(getResources().getString(R.string.error_empty_field));
                return true;
            }
        }
        return false;
    }

    /**
     * As with validateWalletFields, true means the PIN was rejected. Blank or whitespace-only
     * input gets the empty-PIN error. Otherwise only text of exactly six characters passes, so 5
     * or 7 characters get the length error. That length is measured on the untrimmed text.
     */
    public boolean validatePin() {
        EditText etOtp = otpField;
        String value = etOtp.getText().toString().trim();
        if (value.equalsIgnoreCase("")) {
            etOtp.setError(getResources().getString(R.string.purchase_please_enter_valid_pin));
            etOtp.requestFocus();
            return true;
        } else if (etOtp.getText().toString().length() == 6) {
            return false;
        } else {
            etOtp.setError(getResources().getString(R.string.purchase_please_enter_valid_length_pin));
            etOtp.requestFocus();
            return true;
        }
    }

    /**
     * Every widget this class uses is looked up here, so it must run before any method that reads
     * these fields; onCreateView calls it right after inflating.
     */
    public void bindViews (View fragment) {
        this.titleView = (TextView) fragment.findViewById(R.id.txtTitle);
        this.nicField = (EditText) fragment.findViewById(R.id.txtNic);
        this.walletNoField = (EditText) fragment.findViewById(R.id.txtWalletNo);
        this.otpField = (EditText) fragment.findViewById(R.id.txtOTP);
        this.submitButton = (Button) fragment.findViewById(R.id.btnSubmit);
        this.closeButton = (ImageButton) fragment.findViewById(R.id.btnClose);

        this.nicLabel = (TextView) fragment.findViewById(R.id.lblNIC);
        this.walletNoLabel = (TextView) fragment.findViewById(R.id.lblWalletNo);

        this.otpLayout = (RelativeLayout) fragment.findViewById(R.id.layoutOTPEntry);
        this.nameLayout = (RelativeLayout) fragment.findViewById(R.id.layoutNameEntry);

    }

    /**
     * Left empty; replies for this dialog are handled in the three-argument overload below.
     */
    @Override
    public void onResponse(String tag, int requestCode) {}

    public boolean isVerified() {
        return this.verified;
    }
    /**
     * The entered values are saved first so verifyOtp can resend them. Request code 200 is what
     * onResponse uses to route the reply to the access-request branch. The list passed to execute
     * is empty, and the form values go to the task through the map.
     */
    void requestPilotAccess() {

        customerName = nicField.getText().toString();
        mobileNo = walletNoField.getText().toString();
        List<String> apiParams = new ArrayList(2);
        Map<String, String> valuesToSend = new HashMap();
        valuesToSend.put("customerName", nicField.getText().toString());

        valuesToSend.put("mobileNo", walletNoField.getText().toString());

        new ApiRequestTask(valuesToSend, "api/PilotMode/PilotModeAccessRequest", getActivity(), 200, "POST", this, Boolean.valueOf(false), false).execute(new List[]{apiParams});
    }

    /**
     * Must follow a successful requestPilotAccess, because it sends the saved name and number
     * rather than reading the form again. Request code 300 routes the reply to the PIN branch of
     * onResponse.
     */
    public void verifyOtp() {
        List<String> apiParams = new ArrayList(2);
        Map<String, String> valuesToSend = new HashMap();
        valuesToSend.put("customerName", customerName);
        valuesToSend.put("mobileNo", mobileNo);
        valuesToSend.put("pin", otpField.getText().toString());
        new ApiRequestTask(valuesToSend, "api/PilotMode/VerifyMessage", getActivity(), 300, "POST", this, Boolean.valueOf(false), false).execute(new List[]{apiParams});
    }

    /**
     * Only stored here. The listener reaches the button in onViewCreated, so a value set after the
     * view exists is not applied.
     */
    public void setCloseListener(DebouncedClickListener closeListener) {
        this.closeListener = closeListener;
    }

    public void showOtpEntry(boolean verified){
        this.verified = verified;

        nameLayout.setVisibility(View.GONE);
        otpLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Same rule as setCloseListener: it must be set before onViewCreated runs.
     */
    public void setSubmitListener(DebouncedClickListener submitListener) {
        this.submitListener = submitListener;
    }

    /**
     * Handles both requests. The close button is re-enabled first. Nothing else happens once the
     * fragment has no activity, because the dialogs below need the activity's resources and
     * fragment manager. Status 401 or 408 shows the body with a path back to login, 500 shows it
     * in a plain error dialog, and any other status is parsed according to the request code.
     */
    @Override
    public void onResponse(String response, int requestCode, int responseCode) {
        closeButton.setEnabled(true);
        if(getActivity() != null) {
            final WalletError timeoutError = new WalletError();
            timeoutError.setTitle(getResources().getString(R.string.app_name));
            timeoutError.setOkListener(new DebouncedClickListener() {
                public void onSafeClick(View v) {
                    timeoutError.dismiss();

                    Intent i = new Intent(PilotModeFragment.this.getActivity(), LoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ISTIMEOUT",false);
                    i.putExtras(bundle);
                    PilotModeFragment.this.startActivity(i);
                }
            });

            // Its OK button closes both this error and the pilot-mode dialog, so the user has to
            // start over.
            final WalletError errorDialog = new WalletError();
            errorDialog.setTitle(getResources().getString(R.string.app_name));
            errorDialog.setOkListener(new DebouncedClickListener() {
                public void onSafeClick(View v) {
                    errorDialog.dismiss();

                    if(PilotModeFragment.this.getDialog()!=null) {
                        PilotModeFragment.this.getDialog().dismiss();
                    }
                }
            });
            if (responseCode == 401 || responseCode == 408) {
                timeoutError.setMessage(response);
                timeoutError.show(getActivity().getFragmentManager(), "verify_error");
            } else if (responseCode == 500) {
                errorDialog.setMessage(response);
                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
            } else {
                // A statusCode equal to ApiRequestTask.enabledValue counts as success only when a
                // message is also present; an empty message or the text "null" is reported as a
                // communication error instead. Any parsing failure, including a missing statusCode
                // or message key, falls into the catch and shows the network error.
                if (requestCode == 200) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            String message = json.getString("message");
                            if (message == null || message.equals("") || message.equals("null")) {
                                errorDialog.setMessage(getResources().getString(R.string.communication_error_message));
                                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }else  {
                                // Hides the name step and shows the PIN step; showOtpEntry also
                                // sets verified to true.
                                nameLayout.setVisibility(View.GONE);
                                otpLayout.setVisibility(View.VISIBLE);
                                showOtpEntry(true);

                            }

                        } else {
                            // On a failed status only the text "null" is replaced by the fallback;
                            // an empty message is shown as it is.
                            String message = json.getString("message");
                            if (message == null || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message_transfer);
                            }
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    } catch (Exception e) {
                        errorDialog.setMessage(getResources().getString(R.string.network_error_message));
                        errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                    }
                }

                // Tested independently of the 200 branch, with the same success and message rules,
                // but here success ends the flow.
                if (requestCode == 300) {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            String message = json.getString("message");
                            if (message == null || message.equals("") || message.equals("null")) {
                                errorDialog.setMessage(getResources().getString(R.string.communication_error_message));
                                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }else  {
                                nameLayout.setVisibility(View.GONE);
                                otpLayout.setVisibility(View.VISIBLE);
                                // The dialog is dismissed before LoginActivity is started with
                                // ISPILOTMODE true, and the slide transition applies to that
                                // launch.
                                if(getDialog()!=null) {
                                    getDialog().dismiss();
                                }

                                Intent i = new Intent(getActivity(), LoginActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("ISPILOTMODE",true);
                                i.putExtras(bundle);
                                startActivity(i);
                                getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                            }

                        } else {
                            String message = json.getString("message");
                            if (message == null || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message_transfer);
                            }
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    } catch (Exception e) {
                        errorDialog.setMessage(getResources().getString(R.string.network_error_message));
                        errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_pilot_mode, container);
        bindViews(fragment);

        getDialog().setCanceledOnTouchOutside(false);

        preferences = new PreferenceStore(getActivity());

        // If the stored value cannot be decrypted, the exception is swallowed and loggedUser stays
        // null.
        try {
            this.loggedUser = new String(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {

        }

        this.isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        this.getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs on every view creation, so the dialog reopens on the name step with verified
        // cleared. The listeners held at this moment are the ones attached, and a listener that is
        // still null leaves its button without a click handler.
        super.onViewCreated(view, savedInstanceState);


        submitButton.setOnClickListener(submitListener);
        closeButton.setOnClickListener(closeListener);

        nameLayout.setVisibility(View.VISIBLE);
        otpLayout.setVisibility(View.GONE);
        verified = false;

    }


}
