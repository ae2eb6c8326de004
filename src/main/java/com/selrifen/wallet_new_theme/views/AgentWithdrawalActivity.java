/*
 * Collects a receiving wallet number and an amount, asks the user to confirm, then posts a
 * withdrawal transaction and shows the server's answer in dialogs. onCreate reads the logged user
 * and the customer flag from preferences before initViews, because the header buttons and the send
 * checks depend on them. The contact button asks for READ_CONTACTS; onActivityResult then reads
 * the chosen contact's numbers, normalizes them, and either fills the field or offers a list to
 * pick from. A confirmed send runs submitWithdrawal, which passes this activity as the request
 * callback. onResponse handles the reply, and when the reply carries a message it stores the
 * returned reference for the PIN screen.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

/**
 * Screen where the user enters a wallet number and an amount, confirms, and posts a withdrawal
 * transaction. The server reply comes back through onResponse.
 */
public class AgentWithdrawalActivity extends VoiceHomeActivity implements ApiCallback {

	private ImageButton contactButton;
	private EditText mobileNoField;
	private EditText amountField;
	private AgentWithdrawalPendingFragment pendingFragment;
	private ContactNumberFragment contactNumberFragment;
	private Toolbar toolbar;
	private Button sendButton;
	private Button pendingButton;
	private PreferenceStore pref;
	/**
	 * Decrypted user id. It prefixes the notification flag key and the transaction key, is sent as
	 * "sender", and the send handler rejects an entered number equal to it.
	 */
	private String logged_user;
	/**
	 * Starts empty. It is set from the reply's "data" field on the message-bearing success path
	 * and handed to the PIN screen as "Ref".
	 */
	private String reference_no = "";
	private ImageButton logOutButton;
	private ImageButton favoriteButton;
	private RelativeLayout notificationLayout;
	private ImageView notificationButton;
	private TextView hotListHotView;
	/**
	 * Only decides whether the favorite button is shown.
	 */
	private boolean isCustomer;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agent_withdrawal);
		toolbar=(Toolbar) findViewById(R.id.toolbar_home);
		pref = new PreferenceStore(this);

		try {
			// The preference key comes from a string resource, and the stored value is encrypted.
			logged_user = new String(LegacyAesCipher.decrypt(pref.getStringOrEmpty(getResources().getString(R.string.logged_user))));
		}catch(Exception ex){
			// logged_user stays null when it cannot be read
		}

		// A missing preference counts as a customer, because the default is true.
		isCustomer = pref.getBooleanOrTrue("IS_CUSTOMER");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Must run after pref, logged_user and isCustomer are set, since bindViews reads all
		// three.
		initViews();
	}

	private void bindViews() {
		logOutButton = (ImageButton) findViewById(R.id.btnLogOut);
		favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
		notificationButton = (ImageView) findViewById(R.id.btnNotification);
		hotListHotView = (TextView) findViewById(R.id.hotlist_hot);
		notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);
		// Both branches set the notification badge the same way; only the favorite button's
		// visibility differs.
		if(isCustomer) {
			favoriteButton.setVisibility(View.VISIBLE);

			// The badge shows only when "<user>_NotificationPending" is true. A missing flag reads
			// as false and hides it.
			if (!pref.getBooleanOrFalse(logged_user + "_NotificationPending")) {
				hotListHotView.setVisibility(View.GONE);
			}
			else {
				hotListHotView.setVisibility(View.VISIBLE);
			}
		}
		else {
			favoriteButton.setVisibility(View.GONE);
			if (!pref.getBooleanOrFalse(logged_user + "_NotificationPending")) {
				hotListHotView.setVisibility(View.GONE);
			}else {
				hotListHotView.setVisibility(View.VISIBLE);
			}
		}

		notificationButton.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				Intent nextActivity = new Intent(AgentWithdrawalActivity.this, NotificationActivity.class);
				startActivity(nextActivity);
				overridePendingTransition (R.anim.pull_in_right, R.anim.push_out_left);
			}
		});

		logOutButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				SessionManager.redirectToLogin(AgentWithdrawalActivity.this);
			}
		});

		favoriteButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				Intent nextActivity = new Intent(AgentWithdrawalActivity.this, FavoriteActivity.class);
				startActivity(nextActivity);
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			}
		});
	}

	private void initViews() {
		bindViews();
		sendButton = (Button) findViewById(R.id.btnSend);
		pendingButton = (Button) findViewById(R.id.btnPending);
		// A single pending fragment is created per activity and reused on each click, with its
		// listeners set again before every show.
		pendingFragment = new AgentWithdrawalPendingFragment();
		pendingButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				FragmentManager fm = getSupportFragmentManager();
				// setUserId receives the text of the withdrawal_pending string resource.
				pendingFragment.setUserId(getResources().getString(R.string.withdrawal_pending));
				pendingFragment.setConfirmListener(new DebouncedClickListener() {
					@Override
					public void onSafeClick(View v) {
					}
				});
				pendingFragment.setCloseListener(new DebouncedClickListener() {
					@Override
					public void onSafeClick(View v) {
						pendingFragment.dismiss();
					}
				});
				pendingFragment.show(fm, "request_money_fragment");
			}
		});
		mobileNoField = (EditText) findViewById(R.id.txtMobileNo);
		amountField = (EditText) findViewById(R.id.txtAmount);
		amountField.setFilters(new InputFilter[] { new DecimalInputFilter(7, 2) });
		// Turning off long-click removes the long-press selection and paste menu, so only typed
		// input goes through the decimal filter.
		amountField.setLongClickable(false);

		contactButton = (ImageButton) findViewById(R.id.btnContact);
		contactButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// The rationale callback continues the request straight away, without showing any
				// explanation first.
				Dexter.withActivity(AgentWithdrawalActivity.this).withPermissions(android.Manifest.permission.READ_CONTACTS).withListener(new MultiplePermissionsListener() {
					@Override
					public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
						token.continuePermissionRequest();
					}

					@Override
					public void onPermissionsChecked(MultiplePermissionsReport report) {
						if(report.areAllPermissionsGranted()) {
							Intent intent = new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
							// Request code 1 is not checked in onActivityResult, which looks only
							// at resultCode.
							startActivityForResult(intent, 1);
						}
						// This check is independent of the grant check, so a report can trigger
						// the picker, the settings dialog, or neither.
						if(report.isAnyPermissionPermanentlyDenied()){
							AppUtils.showPermissionDialog(AgentWithdrawalActivity.this);
						}
					}
				}).check();
			}
		});

		sendButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				View view;
				// The checks run in order, and the first failure sets an error on its field; the
				// focus request after the chain then moves to that field.
				if (mobileNoField.getText().toString().trim().equalsIgnoreCase("")) {
					String errorString = getResources().getString(R.string.please_enter_valid_wallet_no);
					mobileNoField.setError(errorString);
					view = mobileNoField;
				} else if(mobileNoField.getText().toString().trim().length() < 10){
					String errorString = getResources().getString(R.string.please_enter_valid_wallet_no_length);
					mobileNoField.setError(errorString);
					view = mobileNoField;
				} else if(mobileNoField.getText().toString().trim().equalsIgnoreCase(logged_user)){
					String errorString = getResources().getString(R.string.error_please_enter_valid_mobile_withdrawal);
					mobileNoField.setError(errorString);
					view = mobileNoField;
				}
				else if (amountField.getText().toString().trim().equalsIgnoreCase("") || amountField.getText().toString().trim().equalsIgnoreCase(".") || (Float.parseFloat(amountField.getText().toString()) == 0)) {
					String errorString = getResources().getString(R.string.error_transfer_send_money_empty_amount);
					amountField.setError(errorString);
					view = amountField;
				} else {
					// The formatted amount plus currency is used only in the confirmation text;
					// submitWithdrawal posts the raw field text.
					final String amount= ApiRequestTask.formatAmount(new BigDecimal(amountField.getText().toString())) + " " + pref.getStringOrEmpty("CURRENCY");
					String message = String.format(getResources().getString(R.string.withdraw_confirm1), amount, mobileNoField.getText().toString());
					final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
					confirmation.setTitle(getResources().getString(R.string.app_name));
					confirmation.setMessage(message);
					confirmation.setOkListener(new DebouncedClickListener() {
						@Override
						public void onSafeClick(View v) {
							confirmation.dismiss();
							submitWithdrawal();
						}
					});

					confirmation.setCancelListener(new DebouncedClickListener() {
						@Override
						public void onSafeClick(View v) {
							confirmation.dismiss();
						}
					});

					confirmation.show(getFragmentManager(), "logout_fragment");
					// Returning skips the focus request, since view is assigned only in the error
					// branches.
					return;
				}
				view.requestFocus();
			}
		});

		contactNumberFragment = new ContactNumberFragment(this, 1000);
		contactNumberFragment.setCloseListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				contactNumberFragment.dismiss();
			}
		});
	}


	// Strips everything except digits and '+' and keeps the last nine digits behind a leading zero
	private String normalizeMobileNo(String str) {
		// For example, "+12 345 678 901" becomes "+12345678901", and its last nine characters give
		// "0345678901". That is ten characters, so it passes the length check in the send handler.
		// Input shorter than nine characters comes back with only those other characters removed.
		str = str.replaceAll("[^\\d+]+", "");
		if (str.length() >= 9) {
			return "0" + str.substring(str.length() - 9);
		}
		return str;
	}


	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}


	@Override
	public void onResponse(String tag, int returnCode) {

	}


	private void clearFields(){
		// Runs only when the dialog after a message-bearing reply is acknowledged, just before the
		// PIN screen opens.
		amountField.setText("");
		mobileNoField.setText("");
	}

	private void submitWithdrawal() {
		// The list passed to execute stays empty; all request data travels in postData through the
		// task constructor.
		List<Map<String, String>> params = new ArrayList<Map<String, String>>(2);
		Map<String, String> postData = new HashMap<String, String>();

		// Both flags default to true, so missing preferences select the agent code 2002.
		boolean allowAgentWithdrawal = pref.getBooleanOrTrue("ALLOW_AGENT_WITHDRAWAL");
		boolean allowMerchantWithdrawal = pref.getBooleanOrTrue("ALLOW_MERCHANT_WITHDRAWAL");
		// Transaction type code depends on which withdrawal is allowed
		if (allowAgentWithdrawal) {
			postData.put("typeCode", "2002");
		} else if (allowMerchantWithdrawal){
			postData.put("typeCode", "2006");
		}
		postData.put("receiver", mobileNoField.getText().toString());
		// The amount is posted exactly as typed, not in the formatted form shown for confirmation.
		postData.put("amount", amountField.getText().toString());
		// Appending the current time in milliseconds makes keys from the same user differ, unless
		// two sends fall in the same millisecond.
		postData.put("transaction_Key", logged_user  + System.currentTimeMillis());
		postData.put("sender", logged_user);
		// Task code 200 is the only code onResponse handles outside the 401, 408 and 500
		// branches.
		ApiRequestTask task = new ApiRequestTask(postData, "api/Transactions/ExecuteTransactions", this, 200, "POST", false);
		task.execute(params);
	}


	@Override
	public void onResponse(String results, int taskCode, int responseCode) {
		// All three dialogs are built on every call, but at most one is shown. When
		// SessionTimer.sessionExpired is set, the branches that check it return without showing
		// anything.
		final WalletError logoutError = new WalletError();
		logoutError.setTitle(getResources().getString(R.string.app_name));
		logoutError.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				logoutError.dismiss();
				Intent nextActivity;
				nextActivity = new Intent(AgentWithdrawalActivity.this, LoginActivity.class);
				Bundle extras = new Bundle();
				// The login screen gets ISTIMEOUT false for this path.
				extras.putBoolean("ISTIMEOUT", false);
				nextActivity.putExtras(extras);
				startActivity(nextActivity);
			}
		});

		final WalletError verifyTransferErrorFragment = new WalletError();
		verifyTransferErrorFragment.setTitle(getResources().getString(R.string.app_name));
		verifyTransferErrorFragment.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				verifyTransferErrorFragment.dismiss();
			}
		});

		// On the message-bearing success path this dialog shows the server message. Its OK clears
		// both fields and opens the PIN screen with the stored reference.
		final WalletError failedFragment = new WalletError();
		failedFragment.setTitle(getResources().getString(R.string.app_name));
		failedFragment.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				failedFragment.dismiss();
				clearFields();
				Intent nextActivity;
				nextActivity = new Intent(AgentWithdrawalActivity.this, AgentWithdrawalPinActivity.class);
				nextActivity.putExtra("Ref", reference_no);
				startActivity(nextActivity);
				overridePendingTransition (R.anim.pull_in_right, R.anim.push_out_left);
			}
		});

		// Status 401 or 408 shows the server text in a dialog whose OK leads to the login screen.
		// Status 500 shows the text in a plain dismissable dialog.
		if (responseCode == 401 || responseCode == 408) {
			if (SessionTimer.sessionExpired) {
				return;
			}
			logoutError.setMessage(results);
			logoutError.show(getFragmentManager(), "verify_error");
		} else if (responseCode == 500) {
			if (SessionTimer.sessionExpired) {
				return;
			}
			verifyTransferErrorFragment.setMessage(results);
			verifyTransferErrorFragment.show(getFragmentManager(), "verify_error");
		} else {
			// Replies that are not in these error classes are ignored unless they come from the
			// withdrawal request tagged 200.
			if (taskCode != 200) {
				return;
			}
			JSONObject json;
			try {
				json = new JSONObject(results);
				String status = json.getString("statusCode");

				// A statusCode equal to ApiRequestTask.enabledValue selects the success path; any
				// other value shows the server message as an error.
				if(status.equals(ApiRequestTask.enabledValue))
				{

					String message = json.getString("message");
					// getString throws for a missing key rather than returning null, and a JSON
					// null comes back as the text "null", so both empty forms fall back to the
					// resource message.
					if (message == null || message.equals("") || message.equals("null")) {
						message = getResources().getString(R.string.communication_error_message_transfer);
						if (SessionTimer.sessionExpired) {
							return;
						}
						verifyTransferErrorFragment.setMessage(message);
						verifyTransferErrorFragment.show(getFragmentManager(), "verify_error");
					} else {
						// The reference is stored before the session check, so it is kept even
						// when no dialog is shown.
						reference_no = json.getString("data");

						if (SessionTimer.sessionExpired) {
							return;
						}
						failedFragment.setMessage(message);
						failedFragment.show(getFragmentManager(), "verify_error");
					}

					return;
				}else {
					// Unlike the other branches, this path shows its dialog without checking
					// sessionExpired.
					String message = json.getString("message");
					if (message == null || message.equals("") || message.equals("null")) {
						message = getResources().getString(R.string.communication_error_message);

					}
					verifyTransferErrorFragment.setMessage(message);
					verifyTransferErrorFragment.show(getFragmentManager(), "verify_error");
					return;
				}

			} catch (Exception e) {
				try {
					String errorMsg = getResources().getString(R.string.network_error_message);
					if (SessionTimer.sessionExpired) {
						return;
					}

					verifyTransferErrorFragment.setMessage(errorMsg);
					verifyTransferErrorFragment.show(getFragmentManager(), "verify_error");
					return;
				} catch (Exception ex) {
					// Reached only if the resource lookup or the show call above throws. The
					// network error text then replaces results and is shown by the lines after the
					// try.
					results = getResources().getString(R.string.network_error_message);
					if (SessionTimer.sessionExpired) {
						return;
					}
				}
			}
			verifyTransferErrorFragment.setMessage(results);
			verifyTransferErrorFragment.show(getFragmentManager(), "verify_error");
		}
	}

	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
		// A cancelled pick leaves the field unchanged.
		if(resultCode == RESULT_OK){
			final ArrayList<String> phoneNumbers = new ArrayList<String>();
			Uri uri = data.getData();
			Cursor cursor = getContentResolver().query(uri, null, null, null, null);
			if (cursor.moveToFirst()) {
				String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				// The HAS_PHONE_NUMBER column holds "1" when the contact has at least one number;
				// any other value reads as false.
				boolean hasPhoneNumber = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1")?"true":"false");
				// If the contact has one or more numbers, show them in the list
				if (hasPhoneNumber) {
					Cursor phoneCursor = getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI
									, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?"
									, new String[] { contactId }, null);

					//Lets map all numbers to phoneNumbers
					while (phoneCursor.moveToNext()) {
						String phoneNumber = phoneCursor
								.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						// Every number is normalized and kept in query order, so duplicates after
						// normalization both appear.
						phoneNumbers.add(normalizeMobileNo(phoneNumber));
					}
					phoneCursor.close();
				}

				// Email addresses are read but not used
				Cursor emailCursor = getContentResolver()
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
								new String[] { contactId }, null);
				while (emailCursor.moveToNext()) {
					String emailId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				}
				emailCursor.close();
			}
			cursor.close();

			// With several numbers the user picks from a list, and a single number fills the field
			// directly. No numbers leaves the field as it was.
			if(phoneNumbers.size() > 1){
				contactNumberFragment.setItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// position indexes phoneNumbers, the same list passed to setAccountNames,
						// so the chosen row maps to its number.
						mobileNoField.setText(phoneNumbers.get(position));
						if (contactNumberFragment != null) {
							contactNumberFragment.dismiss();
						}
					}
				});
				contactNumberFragment.setAccountNames(phoneNumbers);
				contactNumberFragment.show(getFragmentManager(), "contact");
			}else if(phoneNumbers.size() == 1){
				mobileNoField.setText(phoneNumbers.get(0));
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the default finish of this activity does not happen here; back
		// and up navigation both start HomeActivity.
		Intent nextActivity = new Intent(AgentWithdrawalActivity.this, HomeActivity.class);
		startActivity(nextActivity);
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resetting these inherited flags on every resume lets later responses show their dialogs
		// again.
		SessionTimer.sessionExpired = false;
		timeoutHandled=false;
	}

}
