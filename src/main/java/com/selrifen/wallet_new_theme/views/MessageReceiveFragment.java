/*
 * Shows a dialog with an OTP string and submit and close buttons whose click handlers come from
 * the caller. The caller sets the handlers and the OTP through the setters before the dialog is
 * shown, because onViewCreated copies them onto the views. onCreateView inflates the layout, binds
 * the views, blocks dismissal on outside taps, and loads the decrypted logged-in user and the
 * customer flag from preferences.
 */
package com.selrifen.wallet_new_theme.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selrifen.wallet_new_theme.R;

import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

public class MessageReceiveFragment extends DialogFragment {
	private TextView otpText;
	private Button submitButton;
	private ImageButton closeButton;

	private DebouncedClickListener closeListener;
	private DebouncedClickListener submitListener;

	private PreferenceStore preferences;
	private String loggedUser;
	private boolean isCustomer;
	private String otp;

	/**
	 * This must run before onViewCreated, which uses all three fields.
	 */
	public void bindViews(View root){
		otpText = (TextView) root.findViewById(R.id.txtOTP);
		submitButton = (Button) root.findViewById(R.id.btnSubmit);
		closeButton = (ImageButton) root.findViewById(R.id.btnClose);
	}
	
	public void setCloseListener(DebouncedClickListener closeListener) {
		this.closeListener = closeListener;
	}

	public void setSubmitListener(DebouncedClickListener submitListener) {
		this.submitListener = submitListener;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// This removes the title bar and uses a minimum-width dialog theme.
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_sms_otp, container);
		bindViews(rootView);

		// This stops a tap outside the dialog from closing it, so it closes only through the
		// buttons' listeners.
		getDialog().setCanceledOnTouchOutside(false);
		
		preferences = new PreferenceStore(getActivity());
		try {
			// If decryption throws, the error is swallowed and loggedUser stays null.
			loggedUser = new String(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(getResources()
					.getString(R.string.logged_user))));
		} catch (Exception e1) {
		}
		isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
		
		// A transparent window background lets the layout's own background set the dialog's look.
		getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A listener that is null here leaves the button with no click handler.
		submitButton.setOnClickListener(submitListener);
		closeButton.setOnClickListener(closeListener);
		otpText.setText(otp);
	}

	
}
