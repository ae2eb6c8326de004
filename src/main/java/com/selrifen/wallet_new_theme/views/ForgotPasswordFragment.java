/*
 * Dialog that collects a wallet number and an NIC value for password recovery, with its title,
 * label texts and button listeners supplied by the host through setters before it is shown.
 * onCreateView inflates and binds the views and reads the login type from preferences.
 * onViewCreated then applies the stored setter values, so the setters must run before the view
 * exists. validateInput marks the first empty or malformed field with an error. onResponse turns
 * API results into WalletError dialogs, sending 401 and 408 failures back to LoginActivity.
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

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

public class ForgotPasswordFragment extends DialogFragment implements ApiCallback
{
    private EditText nicField;
    private EditText walletNoField;
    private Button submitButton;
    private String title;
    private ImageButton closeButton;
    private TextView titleView;
    private TextView nicLabel;
    private TextView walletNoLabel;
    private int loginType;
    private String loggedUser;
    private PreferenceStore prefs;
    private DebouncedClickListener submitListener;
    private DebouncedClickListener closeListener;
    private String nicLabelText;
    private String walletNoLabelText;
    /**
     * Returns true when input is rejected and false when it passes, so callers go ahead only on
     * false. Fields are checked wallet number first, then NIC, and only the first failure gets an
     * error. The empty-NIC message depends on loginType: value 1 gets the NIC-only text and any
     * other value gets the alternative string.
     */
    public boolean validateInput(){

        if (walletNoField.getText().toString().length() == 0) {
            walletNoField.setError(this.getResources().getString(R.string.error_wallet_no));
            return true;
        }else if (nicField.getText().toString().length() == 0) {
            if(loginType == 1)
                nicField.setError(this.getResources().getString(R.string.error_nic));
            else
                nicField.setError(this.getResources().getString(R.string.error_nic_or_br));
            return true;
        } else if(loginType ==1 && (nicField.getText().length()<10 || (nicField.getText().length()==11 || nicField.getText().length()>12))){
            nicField.setError(this.getResources().getString(R.string.error_nic));
            return true;
        }
        return false;
    }
    public String getNic(){
        return  nicField.getText().toString();
    }

    public String getWalletNo(){
        return  walletNoField.getText().toString();
    }

    @Override
    public void onResponse(String url, int requestCode) {


    }
    /**
     * Must run on the freshly inflated view before onViewCreated, which dereferences the buttons
     * and labels assigned here.
     */
    public void bindViews(View view){

        titleView = (TextView) view.findViewById(R.id.txtTitle);
        nicField =(EditText)view.findViewById(R.id.txtNic);
        walletNoField = (EditText)view.findViewById(R.id.txtWalletNo);
        submitButton = (Button) view.findViewById(R.id.btnSubmit);
        closeButton = (ImageButton) view.findViewById(R.id.btnClose);

        nicLabel = (TextView) view.findViewById(R.id.lblNIC);
        walletNoLabel = (TextView) view.findViewById(R.id.lblWalletNo);
    }

    public void setCloseListener(DebouncedClickListener closeListener) {
        this.closeListener = closeListener;
    }

    public void setWalletNoLabelText(String walletNoLabelText) {
        this.walletNoLabelText = walletNoLabelText;
    }

    public void setNicLabelText(String nicLabelText) {
        this.nicLabelText = nicLabelText;
    }

    public void setSubmitListener(DebouncedClickListener submitListener) {
        this.submitListener = submitListener;
    }

    public void setTitle(String title) {
        this.title=title;
    }

    /**
     * Builds two dialogs up front. The first returns to LoginActivity with ISTIMEOUT false on OK
     * and is used for 401 and 408. The second only dismisses and is used for 500 and request-level
     * errors. Only request id 121 is parsed; any other id falls through the switch with nothing
     * shown.
     */
    @Override
    public void onResponse(String result, int id, int status_code) {
        // Re-enabled on every response, before any branch or early return.
        closeButton.setEnabled(true);
        final WalletError alertDialog=new WalletError();
        alertDialog.setTitle(this.getResources().getString(R.string.app_name));
        alertDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                alertDialog.dismiss();
                Intent i = new Intent(getActivity(), LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                i.putExtras(b);
                startActivity(i);
            }
        });
        final WalletError alertDialogError=new WalletError();
        alertDialogError.setTitle(this.getResources().getString(R.string.app_name));
        alertDialogError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                alertDialogError.dismiss();
            }
        });
        if( status_code == 401 || status_code  == 408 ){
            alertDialog.setMessage(result);
            alertDialog.show(getActivity().getFragmentManager(), "verify_error");
            return;
        }
        if( status_code == 500 ){
            alertDialogError.setMessage(result);
            alertDialogError.show(getActivity().getFragmentManager(), "verify_error");
            return;
        }
        switch (id){
            case 121:
                try
                {

                    JSONObject obj;
                    obj=new JSONObject(result);
                    // On success the data array is only fetched, so a missing or non-array data
                    // field throws and lands in the catch as a network error.
                    if(obj.getString("statusCode").equals(ApiRequestTask.enabledValue))
                    {
                        obj.getJSONArray("data");
                    }
                    else
                    {
                        String err_message=obj.getString("message");
                        // A server message that is empty or the literal text null is replaced by
                        // the generic communication error.
                        if(err_message==null || err_message.equals("") || err_message.equals("null"))
                            err_message= getResources().getString(R.string.communication_error_message);
                        alertDialogError.setMessage(err_message);
                        alertDialogError.show(getActivity().getFragmentManager(), "verify_error");
                    }
                }
                catch (Exception e)
                {
                    // Any parse failure, such as invalid JSON or a missing statusCode or message
                    // key, shows the network error text.
                    String message= getResources().getString(R.string.network_error_message);
                    alertDialogError.setMessage(message);
                    alertDialogError.show(getActivity().getFragmentManager(), "verify_error");
                }
                break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Removes the title bar; the Holo light minimum-width dialog theme sets the window size.
        int style = DialogFragment.STYLE_NO_TITLE;
        setStyle(style, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_forgot_password, container);
        bindViews(view);
        getDialog().setCanceledOnTouchOutside(false);
        prefs = new PreferenceStore(getActivity());
        try {
            // A failed decrypt is swallowed and leaves loggedUser null.
            loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) { }
        // Read on each view creation; validateInput checks against this value, so the NIC rules
        // follow the login type stored when the dialog was built.
        loginType=prefs.getIntOrZero("LoginType");
        // With a transparent window background, only the inflated layout draws a visible
        // background.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return  view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Listeners, title and labels come from fields filled by the setters, so calling a setter
        // after this point does not change the shown dialog.
        super.onViewCreated(view, savedInstanceState);
        submitButton.setOnClickListener(submitListener);
        closeButton.setOnClickListener(closeListener);
        titleView.setText(title);
        walletNoLabel.setText(walletNoLabelText);
        nicLabel.setText(nicLabelText);
    }
}
