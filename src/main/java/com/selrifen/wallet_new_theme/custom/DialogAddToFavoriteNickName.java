/*
 * Dialog that asks the user for a favorite's nickname. The caller sets the title and the OK and
 * Cancel listeners before showing it. onCreateView inflates and binds the views, and onViewCreated
 * applies the stored title and listeners. Inside the OK listener, validateNickName and getNickName
 * can then check and read the entered text.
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
import android.widget.EditText;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;

import app.wallet.ui.DebouncedClickListener;

public class DialogAddToFavoriteNickName extends DialogFragment {
	private EditText nickNameField;
	private TextView titleView;
	private Button okButton;
	private Button cancelButton;

    private String title;

    private String okText;
    private String cancelText;

	
    private DebouncedClickListener okListener;
    private DebouncedClickListener cancelListener;

    /**
     * Only valid after onCreateView has bound the views; before that, nickNameField is null.
     */
    public String getNickName()
    {
    	return (nickNameField.getText().toString());
    }
    
	public void bindViews(View v) {
		titleView = (TextView) v.findViewById(R.id.tvConfirmTitle);
		nickNameField = (EditText) v.findViewById(R.id.txtNickName);
		okButton = (Button) v.findViewById(R.id.btnConfirmOk);
		cancelButton = (Button) v.findViewById(R.id.btnConfirmCancel);
	}
	
	public void setCancelListener(DebouncedClickListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void setOkListener(DebouncedClickListener okListener) {
		this.okListener = okListener;
	}


	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * An empty field gets an error message on the field itself and returns false. Text made only
	 * of spaces counts as entered.
	 */
	public boolean validateNickName()
	{
		if(nickNameField.getText().toString().length()==0)
		{
			nickNameField.setError(getResources().getString(R.string.please_enter_a_nickname));
			return false;
		}
		return true;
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
		View v = inflater.inflate(R.layout.activity_dialog_add_to_favorite_nick_name, container);
		bindViews(v);
		// Touches outside the dialog do not cancel it.
		getDialog().setCanceledOnTouchOutside(false);
		return v;
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		titleView.setText(title);
		// The listeners are read only here, so setter calls made after the view is created do not
		// reach the buttons.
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
