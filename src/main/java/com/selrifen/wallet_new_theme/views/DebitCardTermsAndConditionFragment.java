/*
 * Shows the debit card terms in a dialog and lets the user agree or disagree. The terms are
 * fetched with a single GET when the view is created. Agreeing closes the dialog and calls
 * verifyDebitCard on the host, so the host must be a DebitCardSignUpActivity. The close button is
 * disabled from the moment views are bound until a reply arrives on the three-argument callback,
 * and its listener comes from the host through setCloseListener. Replies use the same 401/408, 500
 * and statusCode handling as the other screens, with callID 200 selecting the terms text.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionTimer;
import app.wallet.ui.DebouncedClickListener;

import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class DebitCardTermsAndConditionFragment extends DialogFragment implements ApiCallback {

    private Button agreeButton, disagreeButton;
    private ImageButton closeButton;
    private TextView declarationText;
    private PreferenceStore sessionStore;
    private String loggedUserName;
    /**
     * Set by the host and read only in onViewCreated. It has to be supplied before the dialog's
     * view is created, or the close button will not react.
     */
    private DebouncedClickListener closeListener;

    /**
     * Sends an empty parameter map with GET, passing the host activity as context and this
     * fragment as the callback. The reply text is placed in declarationText.
     */
    private void loadTermsAndConditions() {
        List<String> configRequireList = new ArrayList<>(2);
        HashMap<String, String> params = new HashMap<String, String>();
        // The 200 here is the callID that onResponse switches on. Change both together.
        new ApiRequestTask(params ,"api/DebitCardOnboarding/GetApplyNowTermsAndCondition",getActivity(), this, 200, "GET",  false, false, false).execute(configRequireList) ;
    }

    public void bindViews(View view) {
        closeButton = view.findViewById(R.id.btnClose);
        // Close stays disabled until the three-argument onResponse runs; the other leaves it unchanged.
        closeButton.setEnabled(false);
        declarationText = view.findViewById(R.id.txtDeclaration);
        agreeButton = view.findViewById(R.id.btnAgree);
        disagreeButton = (Button) view.findViewById(R.id.btnDisAgree);

        // Disagree only closes the dialog; the host is not told anything.
        disagreeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        });

        agreeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // getDialog is checked because it can be null when the fragment is not showing as
                // a dialog. The dialog is dismissed before the host is cast to
                // DebitCardSignUpActivity; any other host throws ClassCastException.
                if (getDialog() != null) {
                    getDialog().dismiss();
                }

                ((DebitCardSignUpActivity) getActivity()).verifyDebitCard();

            }
        });
    }


    public void setCloseListener(DebouncedClickListener listener) {
        this.closeListener = listener;
    }

    /**
     * Left empty: this fragment acts only on the three-argument callback.
     */
    @Override
    public void onResponse(String result, int callID) {

    }

    @Override
    public void onResponse(String error, int callID, int responseCode) {
        closeButton.setEnabled(true);
        // Once the fragment has lost its activity, nothing but the close button is touched,
        // because the dialogs need the activity's resources and fragment manager.
        if (getActivity() != null) {

            final WalletError errorDialog = new WalletError();
            errorDialog.setTitle(getResources().getString(R.string.app_name));
            errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                errorDialog.dismiss();
                Intent intent = new Intent(getActivity(), LoginActivity.class);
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

            if (responseCode == 401 || responseCode == 408){

                if (!SessionTimer.sessionExpired) {
                    errorDialog.setMessage(error);
                    // Shown through the activity's platform fragment manager, not through a
                    // manager belonging to this fragment.
                    errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                }
            } else if(responseCode == 500){
                if (!SessionTimer.sessionExpired) {
                    verifyErrorDialog.setMessage(error);
                    verifyErrorDialog.show(getActivity().getFragmentManager(), "verify_error");
                }
            } else {
                // Only callID 200, the terms request, is handled. Any other id falls to default
                // and is ignored.
                switch (callID) {
                    case 200: {
                        try {
                            JSONObject responseObject = new JSONObject(error);
                            if(responseObject.getString("statusCode").equals(ApiRequestTask.enabledValue)){

                                // The data field is read as a string and shown as is. Linkify then
                                // turns web addresses, emails, phone numbers and map addresses in
                                // it into spans, and LinkMovementMethod makes those spans respond
                                // to taps.
                                String declarationTermsStr = responseObject.getString("data");
                                declarationText.setText("" + declarationTermsStr);
                                Linkify.addLinks(declarationText, Linkify.ALL);
                                declarationText.setMovementMethod(LinkMovementMethod.getInstance());

                            } else {
                                String msg = responseObject.getString("message");
                                verifyErrorDialog.setMessage(
                                        msg == null || msg.length() == 0 ?
                                                getResources().getString(R.string.error) : msg);
                                verifyErrorDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }
                        } catch (Exception e) {
                            // A body that is not JSON, or lacks statusCode, message or data, shows
                            // the network message here unless the session has expired.
                            error = getResources().getString(R.string.network_error_message);
                            if (!SessionTimer.sessionExpired) {
                                verifyErrorDialog.setMessage(error);
                                verifyErrorDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses no title bar and a Holo light dialog theme that enforces a minimum width.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_debit_card_terms_and_condition, container);
        bindViews(view);
        // Touches outside the dialog no longer close it; this does not affect the back key.
        getDialog().setCanceledOnTouchOutside(false);

        sessionStore = new PreferenceStore(getActivity());
        try {
            // A failed decrypt is swallowed and leaves loggedUserName null. The terms request does
            // not use the name.
            loggedUserName = new String(LegacyAesCipher.decrypt(sessionStore.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }

        // The request starts after bindViews, so closeButton already exists and is disabled when
        // the reply enables it again.
        loadTermsAndConditions();
        // Clears the theme's window background so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attaching the listener here means one set after view creation is never attached. A null
        // listener leaves the button with no click handler.
        closeButton.setOnClickListener(closeListener);
    }

}
