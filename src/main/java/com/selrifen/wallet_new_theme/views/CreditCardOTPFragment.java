/*
 * A dialog that collects a one-time password and sends it with the card's details to verify a
 * credit card registration. The host passes submit and close listeners through setters, and
 * onViewCreated attaches them, so the setters must be called before the view is created.
 * onCreateView binds the views and decrypts the stored logged_user value into walletNo. verifyCard
 * sends the OTP with request code 300, and onResponse shows a login, success or retry dialog for
 * the result.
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

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionTimer;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.model.CreditCard;

public class CreditCardOTPFragment extends DialogFragment implements ApiCallback{

	private TextView titleView;
	private EditText otpField;
	private Button submitButton;
	private ImageButton closeButton;
	private DebouncedClickListener closeListener;
	private DebouncedClickListener submitListener;
	private boolean isCustomer;
	private String walletNo;

	private PreferenceStore preferences;
	private boolean isSubmitting;
	
	public CreditCardOTPFragment() {

	}

	/**
	 * Returns true when the OTP is invalid, i.e. shorter than 6 characters, and sets an error on
	 * the field. "12345" gives true and "123456" gives false; the zero-length test is already
	 * covered by the length check.
	 */
	public boolean validateOtp() {

		if ((otpField.getText().toString().length() == 0) || (otpField.getText().toString().length() < 6)) {

			otpField.setError(getResources().getString(R.string.error_credit_card_otp_empty_authcode));

			return true;
		}

		return false;
	}

	public void bindViews(View view) {

		titleView = (TextView) view.findViewById(R.id.txtTitle);
		otpField = (EditText) view.findViewById(R.id.txtOTP);
		submitButton = (Button) view.findViewById(R.id.btnSubmit);
		closeButton = (ImageButton) view.findViewById(R.id.btnClose);

	}
	
	/**
	 * Reads otpField, so the view must already be bound; walletNo is null if decryption failed in
	 * onCreateView.
	 */
	public void verifyCard(CreditCard card){
		List<String> jsonKeys = new ArrayList<String>(2);
		Map<String, String> jsonValues = new HashMap<String, String>();
		jsonValues.put("walletNo",walletNo);
		jsonValues.put("cardNumber",card.getCardNumber());
		jsonValues.put("cvv",card.getCvv());
		jsonValues.put("expDate",card.getExpDate());
		jsonValues.put("oneTimePassword",otpField.getText().toString());
		jsonValues.put("identificationNo",card.getIdentificationNo());
		// Unlike the activity's requests, this passes getActivity() as the context and this
		// fragment as the callback; request code 300 selects the branch in onResponse.
		new ApiRequestTask(jsonValues, "api/CreditCard/VerifyCreditCardRegistrationMessage", getActivity(), 300, "POST", this, false).execute(jsonKeys);
		
	
	}

	/**
	 * Must be set before onViewCreated runs; a later call does not reach the button.
	 */
	public void setCloseListener(DebouncedClickListener closeListener) {
		this.closeListener =  closeListener;
	}

	public void setSubmitListener(DebouncedClickListener submitListener) {
		this.submitListener =  submitListener;
	}

	@Override
	public void onResponse(String requestMessage, int requestCode) {
	}
	
	@Override
	public void onResponse(String responseMessage, int requestCode, int resultCode) {
		// The close button is re-enabled on every response, even when the fragment is no longer
		// attached.
		closeButton.setEnabled(true);
		// Every dialog below needs the activity's fragment manager, so a detached fragment stops
		// here.
		if (getActivity() == null) {
			return;
		}

		final WalletError loginError = new WalletError();
		loginError.setTitle(getResources().getString(R.string.app_name));
		loginError.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				loginError.dismiss();

					Intent intent = new Intent(getActivity(),LoginActivity.class); 		
		 			Bundle bundle = new Bundle();
		 			bundle.putBoolean("ISTIMEOUT", false);
		 			intent.putExtras(bundle);
		 			startActivity(intent);
			}
		});


		final WalletError cardRegistrationSuccessWallet = new WalletError();
		cardRegistrationSuccessWallet.setTitle(getResources().getString(R.string.app_name));
		cardRegistrationSuccessWallet.setOkListener(new DebouncedClickListener()  {
			@Override
			public void onSafeClick(View v) {
				cardRegistrationSuccessWallet.dismiss();

                    
				// On success, OK closes this dialog and opens CreditCardActivity. The cast means
				// the host must be a CreditCardAddActivity, or the animation call throws.
				if (getDialog() != null) {
					getDialog().dismiss();
					Intent intent = new Intent(getActivity(),CreditCardActivity.class);
					startActivity(intent);
					((CreditCardAddActivity)getActivity()).overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
				}

			}
		});


		final WalletError clearDataWallet= new WalletError();
		clearDataWallet.setTitle(getResources().getString(R.string.app_name));
		clearDataWallet.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				clearDataWallet.dismiss();
				
                    // Used for 500 errors, failed statuses and exceptions; clearing the field lets
                    // the user enter the OTP again.
                    otpField.setText("");
			}
		});


		if (resultCode == 401 || (resultCode == 408)) {

			if (!SessionTimer.sessionExpired) {
				loginError.setMessage(responseMessage);
				loginError.show(getActivity().getFragmentManager(), "verify_error");
			}

		} else if (resultCode == 500) {

			if (SessionTimer.sessionExpired) {
				return;
			}

			clearDataWallet.setMessage(responseMessage);
			clearDataWallet.show(getActivity().getFragmentManager(), "verify_error");

		} else {

			try{

				if (requestCode == 300) {
					JSONObject responseObj = new JSONObject(responseMessage);
					if(responseObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
						String responseMsg = responseObj.getString("message");
						// Empty or literal "null" messages are replaced with the communication
						// error text, but the success dialog is still used, so its OK still
						// navigates away.
						if((responseMsg!=null)&&(!responseMsg.equals(""))&&(!responseMsg.equals("null"))){
                            cardRegistrationSuccessWallet.setMessage(responseMsg);
							cardRegistrationSuccessWallet.show(getActivity().getFragmentManager(), "verify_error");
						}else{
							cardRegistrationSuccessWallet.setMessage(getResources().getString(R.string.communication_error_message));	
							cardRegistrationSuccessWallet.show(getActivity().getFragmentManager(), "verify_error");
								
						}

					}else{
						String responseMsg = responseObj.getString("message");
						// Only a null or "null" message is replaced here; an empty message is
						// shown as is.
						if((responseMsg==null)||(responseMsg.equals("null"))){
							responseMsg = getResources().getString(R.string.communication_error_message_transfer);
						}
						clearDataWallet.setMessage(responseMsg);
						clearDataWallet.show(getActivity().getFragmentManager(), "verify_error");
					}

				}

			}catch(Exception ex){
				if (SessionTimer.sessionExpired) {
					return;
				}

				responseMessage = getResources().getString(
						R.string.network_error_message);

				clearDataWallet.setMessage(responseMessage);
				clearDataWallet.show(getActivity().getFragmentManager(), "verify_error");
			}

		}


	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_credit_card_otp,
				container);

		bindViews(view);
		// prevent dialog from dismissing by touching outside
		getDialog().setCanceledOnTouchOutside(false);
		
		preferences = new PreferenceStore(getActivity());
		
		try{
		 // Decryption failure is swallowed, leaving walletNo null for verifyCard.
		 walletNo = new String(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(getResources().getString(R.string.logged_user))));
		}catch (Exception ex){

		}
		isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");



		getDialog().getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);



		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The listeners are whatever the host set beforehand; isSubmitting is reset each time the
		// view is created.
		submitButton.setOnClickListener(submitListener);
		closeButton.setOnClickListener(closeListener);
		isSubmitting = false;
	}


}
