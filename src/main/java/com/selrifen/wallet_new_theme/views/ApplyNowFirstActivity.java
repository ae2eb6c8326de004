/*
 * First step of the application: collects a mobile number and an identity number, typed as NIC or
 * passport through a spinner, and checks them locally before asking the server to validate the
 * customer. A TextWatcher keeps the identity field a valid prefix of the chosen format and
 * switches between text and number keyboards, while focus listeners and the send button apply the
 * full rules. validateCustomer records identificationType and POSTs the values. The two-argument
 * onResponse then opens ApplyNowKYCFirstActivity with the same values as extras, or shows an error
 * dialog.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SnowHomeActivity;
import app.wallet.ui.DebouncedClickListener;

public class ApplyNowFirstActivity extends SnowHomeActivity implements ApiCallback{
	
	private ImageView backButton;
	private Button sendButton;
	private EditText mobileNoField,identificationNoField;
	private Spinner numberTypeSpinner;
	private ArrayAdapter<String> numberTypeAdapter;
	/**
	 * Set by validateCustomer (1 for NIC, 2 for passport) and read in onResponse for the
	 * IdentificationType extra, so it reflects the last submitted choice.
	 */
	private int identificationType;
	/**
	 * Arrow button beside the spinner; clicking it opens the spinner's dropdown.
	 */
	private ImageButton numberTypeButton;



	@Override
	public boolean onSupportNavigateUp(){
		onBackPressed();
		return true;
	}

	/**
	 * Sends MobileNo, IdentificationNumber and IdType to the server. It is only reached from the
	 * send button after all local checks pass, so the spinner is at 1 or 2 here; position 1 maps
	 * to type 1 and any other position to 2.
	 */
	private void validateCustomer(){
		List<String> domain = new ArrayList<String>(2);
		Map<String, String> params = new HashMap<String, String>();
		params.put("MobileNo", mobileNoField.getText().toString());
		params.put("IdentificationNumber", identificationNoField.getText().toString());

		identificationType = 1;
		if(numberTypeSpinner.getSelectedItemPosition() == 1){
			identificationType = 1;
		}else{
			identificationType = 2;
		}

		params.put("IdType", ""+identificationType);

		// No service id is passed here, and this screen handles replies in the two-argument
		// onResponse.
		ApiRequestTask task = new ApiRequestTask(params, "api/ApplyNow/ValidateCustomer", this,"POST",false,true);
		Log.e("myTag", "This is my message");
		task.execute(domain);

	}
	
	private void initViews(){
		// One dialog instance is shared by the text watcher and the send button for the
		// select-a-type message.
		final WalletError dialog = new WalletError();
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				dialog.dismiss();
			}
		});

		mobileNoField = (EditText)findViewById(R.id.txtMobileNo);
		numberTypeSpinner = (Spinner)findViewById(R.id.spinnerNumberType);
		numberTypeButton = (ImageButton)findViewById(R.id.btnSpinnerNumberType);
		numberTypeButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				numberTypeSpinner.performClick();
			}
		});

		// Position 0 is a prompt, not a choice; positions 1 and 2 are NIC and passport, and the
		// rest of the class relies on these indexes.
		List<String> identificationTypes = new ArrayList<String>();
		identificationTypes.add(getResources().getString(R.string.select_nic_or_pp));
		identificationTypes.add(getResources().getString(R.string.nic));
		identificationTypes.add(getResources().getString(R.string.passport));


		numberTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item,identificationTypes){
			@Override
			public boolean isEnabled(int position){
				if(position == 0){
					return false;
				}else{
					return true;
				}
			}
			@Override
			public View getDropDownView(int position, View convertView,
										ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				if(position == 0){
					// Set the disable item text color
					tv.setTextColor(Color.GRAY);
				}
				else {
					tv.setTextColor(getResources().getColor(R.color.home_black));
				}
				return view;
			}
		};

		numberTypeAdapter.setDropDownViewResource(R.layout.spinner_item);
		identificationNoField = (EditText)findViewById(R.id.txtNumber);


		mobileNoField.requestFocus();
		// Leaving the mobile field with fewer than 10 characters marks it with an error, but focus
		// still moves on.
		mobileNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == false){
					if(mobileNoField.getText().toString().length() < 10){
						mobileNoField.setError(getResources().getString(R.string.please_enter_valid_mobile_no_length));
					}
				}
			}
		});

		identificationNoField.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit. setText inside this method fires the watcher again before
                // returning, so the outer call's final setSelection is the one that leaves the
                // cursor in place.
                String text = identificationNoField.getText().toString();
                int cursorPosition = identificationNoField.getSelectionStart();
                // Typing before a type is chosen shows the select-type dialog and empties the
                // field; the empty text then passes through the nested watcher call without
                // further change.
                if(text.length() > 0  && numberTypeSpinner.getSelectedItemPosition() == 0){

					dialog.setMessage(getResources().getString(R.string.select_nic_or_pp_error));
					dialog.show(getFragmentManager(), "verify_error");

					if(text.length() > 0){
						identificationNoField.setText("");
						identificationNoField.setSelection(0);
						cursorPosition = 0;
					}
				}else{
					// If the text is no longer a valid prefix of the chosen format, the character
					// just before the cursor, normally the one just typed, is removed. For NIC,
					// typing "A" after "12345678" gives "12345678A", which matches no partial
					// pattern, so it becomes "12345678" and the cursor moves from 9 to 8.
					if(text.length() > 0 && isValidPartialNumber(numberTypeSpinner.getSelectedItemPosition()) == false && cursorPosition > 0 ){
						StringBuilder builder = new StringBuilder(text);
						builder.deleteCharAt(cursorPosition-1);
						text = builder.toString();
						identificationNoField.setText("" + text);
						cursorPosition = cursorPosition - 1;
					}
				}
				// Positions that expect a letter (NIC suffix, passport prefix) get a text keyboard
				if(numberTypeSpinner.getSelectedItemPosition() == 1){
					// After nine NIC digits the cursor sits at 9, where the optional suffix letter
					// goes, so only that position gets the text keyboard; the getInputType checks
					// reset the type only when it actually changes.
					if(cursorPosition == 9 && identificationNoField.getInputType() != InputType.TYPE_CLASS_TEXT){
						identificationNoField.setInputType(InputType.TYPE_CLASS_TEXT);
					}else if(cursorPosition != 9 && identificationNoField.getInputType() != InputType.TYPE_CLASS_NUMBER){
						identificationNoField.setInputType(InputType.TYPE_CLASS_NUMBER);
					}

				}else if(numberTypeSpinner.getSelectedItemPosition() == 2){
					if(cursorPosition == 0 && identificationNoField.getInputType() != InputType.TYPE_CLASS_TEXT){
						identificationNoField.setInputType(InputType.TYPE_CLASS_TEXT);
					}else if(cursorPosition != 0 && identificationNoField.getInputType() != InputType.TYPE_CLASS_NUMBER){
						identificationNoField.setInputType(InputType.TYPE_CLASS_NUMBER);
					}

				}

                // Puts the cursor back where the edit left it: one less when a character was
                // removed, or 0 when the field was cleared.
                identificationNoField.setSelection(cursorPosition);

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

		identificationNoField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus == false){
					int nicNumLength = identificationNoField.getText().toString().length();

					// Only NIC is checked on focus loss; the passport format is checked when send
					// is pressed.
					if(numberTypeSpinner.getSelectedItemPosition() == 1 && isValidIdentificationNumber(1) == false){
						showNumberError();
					}
				}
			}
		});
		
		numberTypeSpinner.setAdapter(numberTypeAdapter);
		numberTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Changing the type clears the number and its error, so the partial checks for the
				// new type never run on text typed for the old one.
				identificationNoField.setText("");
				identificationNoField.setError(null);
				TextView selectedDropDownItemText = (TextView)view;
				// The selected prompt row is greyed to match its disabled look in the dropdown.
				if(position == 0){
					selectedDropDownItemText.setTextColor(Color.GRAY);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});

		sendButton = (Button)findViewById(R.id.btnSend);
		sendButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Checks run in order and stop at the first failure: empty mobile, mobile shorter
				// than 10, no type chosen, empty number for the type, then the full format for the
				// type. Only when all pass is validateCustomer called.
				if(mobileNoField.getText().length() == 0){
					mobileNoField.requestFocus();
					mobileNoField.setError(getResources().getString(R.string.error_empty_field));
				}
				else if(mobileNoField.getText().length() < 10){
					mobileNoField.requestFocus();
					mobileNoField.setError(getResources().getString(R.string.please_enter_valid_mobile_no_length));
				}
				else if(numberTypeSpinner.getSelectedItemPosition() == 0){
					numberTypeSpinner.requestFocus();
					dialog.setMessage(getResources().getString(R.string.select_nic_or_pp_error));
					dialog.show(getFragmentManager(), "verify_error");
				}
				else if(identificationNoField.getText().length() == 0 && numberTypeSpinner.getSelectedItemPosition() == 1){
					identificationNoField.requestFocus();
					identificationNoField.setError(getResources().getString(R.string.error_nic));
				}
				else if(identificationNoField.getText().length() == 0 && numberTypeSpinner.getSelectedItemPosition() == 2){
					identificationNoField.requestFocus();
					identificationNoField.setError(getResources().getString(R.string.error_passport));
				}
				else if(numberTypeSpinner.getSelectedItemPosition() == 1 && isValidIdentificationNumber(1) == false){
					identificationNoField.requestFocus();
					showNumberError();
				}else if(numberTypeSpinner.getSelectedItemPosition() == 2 && isValidIdentificationNumber(2) == false){
					identificationNoField.requestFocus();
					identificationNoField.setError(getResources().getString(R.string.passport_formate_error));
				}else{
					validateCustomer();
				}
			}
		});
	}

	/**
	 * Full-format check on the field text. Type 1 (NIC) accepts nine digits plus one suffix
	 * character, or exactly twelve digits such as "123456789012". Type 2 (passport) accepts one
	 * letter then seven digits, such as "N1234567". Any other type returns false.
	 */
	private boolean isValidIdentificationNumber(int type){
		String identificationNo = identificationNoField.getText().toString();
		if(type == 1){
			return identificationNo.matches("^[0-9]{9}[v,V,x,X]{1}$")
					|| identificationNo.matches("^[0-9]{12}$");
		}else if(type == 2){
			return identificationNo.matches("^[a-zA-Z]{1}[0-9]{7}$");
		}
		else return false;

	}

	/**
	 * Prefix check used while typing, looser than isValidIdentificationNumber. For NIC, "12345"
	 * passes as 1 to 12 digits and "123456789v" passes too; for passport, "N" and "N123" pass but
	 * "12" fails because the first character must be a letter. Empty text fails every pattern,
	 * which is why the watcher only calls this on non-empty text.
	 */
	private boolean isValidPartialNumber(int type){
		String identificationNo = identificationNoField.getText().toString();
		if(type == 1){
			return identificationNo.matches("^[0-9]{1,9}$")
					|| identificationNo.matches("^[0-9]{9}[vVxX]{1}$")
					|| identificationNo.matches("^[0-9]{1,12}$");
		}else if(type == 2){
			return identificationNo.matches("^[a-zA-Z]{1}$")
					|| identificationNo.matches("^[a-zA-Z]{1}[0-9]{1,7}$");
		}
		else return false;

	}
	/**
	 * Picks a NIC length message. Under 10 characters, such as "12345678", gets the less-than-10
	 * text. 10 or 11 characters with a digit at index 9, such as "1234567890", means a
	 * twelve-digit number is in progress and gets the less-than-12 text. Anything else gets the
	 * general length text.
	 */
	public void showNumberError(){
		if(identificationNoField.getText().length() < 10){
			identificationNoField.setError(getResources().getString(R.string.error_nic_less_than_10));
		}else if(identificationNoField.getText().length() < 12 && identificationNoField.getText().length() >= 10 && Character.isDigit(identificationNoField.getText().charAt(9))){
			identificationNoField.setError(getResources().getString(R.string.error_nic_less_than_12));
		}else{
			identificationNoField.setError(getResources().getString(R.string.error_nic_length));
		}
	}

	/**
	 * Does nothing; this screen's reply handling is in the two-argument overload.
	 */
	@Override
	public void onResponse(String response, int serviceId, int httpStatusCode){
	
	}
	
	/**
	 * Reply to validateCustomer. 401 or 408 shows the raw response, and OK goes to LoginActivity
	 * with ISTIMEOUT false; 500 shows the raw response. Otherwise a statusCode equal to
	 * ApiRequestTask.enabledValue moves on, and any other status shows the message field or the
	 * generic error text.
	 */
	@Override
	public void onResponse(String response, int httpStatusCode){
		final WalletError timeoutDialog = new WalletError();
		timeoutDialog.setTitle(getResources().getString(R.string.app_name));
		timeoutDialog.setOkListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				timeoutDialog.dismiss();
				Intent loginIntent = new Intent(ApplyNowFirstActivity.this, LoginActivity.class);
				Bundle extra = new Bundle();
				extra.putBoolean("ISTIMEOUT",false);
				loginIntent.putExtras(extra);
				startActivity(loginIntent);
			}
		});


		final WalletError errorDialog = new WalletError();
		errorDialog.setTitle(getResources().getString(R.string.app_name));
		errorDialog.setOkListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				errorDialog.dismiss();
			}
		});
		
		if(httpStatusCode == 401 || httpStatusCode == 408){
			timeoutDialog.setMessage(response);
			timeoutDialog.show(getFragmentManager(), "verify_error");
		}else if(httpStatusCode != 500){
			try{
				JSONObject json = new JSONObject(response);
				if(json.getString("statusCode").equals(ApiRequestTask.enabledValue)){
					// These extra keys are the ones ApplyNowDeclarationActivity reads. The number
					// and mobile are read from the fields when the reply arrives, and the type is
					// sent as a string such as "1".
					Intent intent = new Intent(ApplyNowFirstActivity.this, ApplyNowKYCFirstActivity.class);
					intent.putExtra("IdentificationNo", identificationNoField.getText().toString());
					intent.putExtra("MobileNo", mobileNoField.getText().toString());
					intent.putExtra("IdentificationType", ""+identificationType);
					startActivity(intent);
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

				}else{
					String message = json.getString("message");
					if(message == null || message.length() == 0){
						message = getResources().getString(R.string.error);
					}
					errorDialog.setMessage(message);
					errorDialog.show(getFragmentManager(), "verify_error");
				}
			} catch(Exception e){
				// Invalid JSON or a missing key lands here, and the reply is replaced by the
				// communication-error message.
				response = getResources().getString(R.string.communication_error_message);
				errorDialog.setMessage(response);
				errorDialog.show(getFragmentManager(), "verify_error");
			}
		}else{
			errorDialog.setMessage(response);
			errorDialog.show(getFragmentManager(), "verify_error");
		}
	}


	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_now_first);

		backButton = (ImageView)findViewById(R.id.btnBack);
		backButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// The on-screen back button finishes directly, without the transition
				// onBackPressed adds.
				finish();
			}
		});

		initViews();
	}
}
