/*
 * Dialog fragment with a title, a message and one OK button. Callers set the title, message and
 * listener first, then call show. onCreateView inflates the layout and binds the three views.
 * onViewCreated then copies the stored values into them, so a setter called after the view exists
 * changes nothing on screen.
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

/**
 * Single-button alert that shows a title and a message.
 */
public class WalletError extends DialogFragment {

	private TextView messageView;
	private TextView titleView;
	private Button okButton;
    private String title;
    private String message;
    private DebouncedClickListener okListener;
	
	/**
	 * Must run before onViewCreated reads these fields; onCreateView calls it right after
	 * inflating.
	 */
	public void bindViews(View v) {
		titleView = (TextView) v.findViewById(R.id.tvAlertTitle);
		messageView = (TextView) v.findViewById(R.id.tvAlertMessage);
		okButton = (Button) v.findViewById(R.id.btnAlertOk);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOkListener(DebouncedClickListener okListener) {
		this.okListener = okListener;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate because DialogFragment needs the style in place before it builds the
		// dialog.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);

		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_dialog_alert, container);
		bindViews(v);
		// Outside taps do not dismiss the alert; only the button or back close it.
		getDialog().setCanceledOnTouchOutside(false);
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		// A null title or message leaves that text view empty.
		titleView.setText(title);
		messageView.setText(message);
        // With no listener set, tapping OK does nothing.
        okButton.setOnClickListener(okListener);

	}

	/**
	 * Replaces the framework show, so a call after the state is saved drops the alert instead of
	 * crashing.
	 */
	@Override
	public void show(FragmentManager fragmentManager, String tag) {
		try {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(this, tag);
			ft.commit();
		} catch (IllegalStateException e) { 
			// state already saved; the dialog is not shown
		}
		
	}

	
}
