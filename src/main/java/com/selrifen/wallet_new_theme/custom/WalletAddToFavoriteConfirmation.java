/*
 * Confirmation dialog with a title, a message, and OK and Cancel buttons. The caller sets the
 * text, button labels and listeners through the setters before showing it. onCreateView inflates
 * and binds the views, and onViewCreated copies the stored values onto them.
 */
package com.selrifen.wallet_new_theme.custom;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;

import app.wallet.ui.DebouncedClickListener;

public class WalletAddToFavoriteConfirmation extends DialogFragment {
	private TextView messageView;
	private TextView titleView;
    private String title;
    private String message;
    private String extraText;
    private String okText;
    private String cancelText;
    
	private Button okButton;
    private Button cancelButton;
	
    private DebouncedClickListener okListener;
    private DebouncedClickListener cancelListener;


	/**
	 * The layout must contain all four ids, since onViewCreated uses each view.
	 */
	public void bindViews(View v) {
		titleView = (TextView) v.findViewById(R.id.tvConfirmTitle);
		messageView = (TextView) v.findViewById(R.id.tvConfirmMessage);
		okButton = (Button) v.findViewById(R.id.btnConfirmOk);
		cancelButton = (Button) v.findViewById(R.id.btnConfirmCancel);
	}
	
    public void setCancelListener(DebouncedClickListener cancelListener) {
    this.cancelListener = cancelListener;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setOkListener(DebouncedClickListener okListener) {
		this.okListener = okListener;
	}
	
	public void setExtraText(String vt) {
		extraText = vt;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public void setOkButtonText(String okText) {
		this.okText = okText;
	}

	public void setCancelButtonText(String cancelText) {
		this.cancelText = cancelText;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Holo light dialog theme with no title bar and a minimum width.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_dialog_add_fv_confirmation, container);
		bindViews(v);
		// Touches outside the dialog do not cancel it.
		getDialog().setCanceledOnTouchOutside(false);
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		titleView.setText(title);
		messageView.setText(message);
		// Values are copied only here, so setters called after the view is created are not
		// applied.
		okButton.setOnClickListener(okListener);
		cancelButton.setOnClickListener(cancelListener);
		
		// A null or empty label keeps the button's text from the layout.
		if ( ( okText!=null ) && ( !okText.equals("")))
			okButton.setText(okText);
		if ( ( cancelText!=null ) && ( !cancelText.equals("")))

			cancelButton.setText(cancelText);
	}

	@Override
	public void show(FragmentManager fragmentManager, String tag) {
		// Adds and commits the fragment directly. If the host's state was already saved, commit
		// throws IllegalStateException and the dialog is not shown.
		try {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(this, tag);
			ft.commit();
		} catch (IllegalStateException e) { 
			// state already saved; the dialog is not shown
		}
		
	}
}
