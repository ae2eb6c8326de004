/*
 * Shows the details of one credit card, taken from the launching intent's "CreditCard" extra.
 * onCreate binds the views and sends a card-detail POST with request code 200. A delete POST with
 * request code 100 is sent only after the user confirms a dialog. Both answers arrive in the
 * three-argument onResponse, which first branches on the result code (401/408 session, 500 server
 * error) and then on the request code: a 200 success fills the amount labels and writes status
 * fields back into creditCard, and a 100 success shows a dialog whose OK closes the screen. The
 * voice button asks for the microphone permission and starts speech recognition under request code
 * 1234, which onActivityResult uses to restore the button image.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PicassoProvider;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.squareup.picasso.Callback;

import org.json.JSONObject;

import app.model.CreditCard;

public class CreditCardDetailsActivity extends VoiceHomeActivity implements ApiCallback {

	private Toolbar toolbar;
	private PreferenceStore preferences;
	/**
	 * Decrypted from the stored logged_user preference; stays null if decryption throws, and is
	 * used only as the prefix of the "_NotificationPending" preference key.
	 */
	private String loggedUser;
	private boolean isCustomer;
	private ImageButton logOutButton;
	private ImageButton favoriteButton;
	private ImageView notificationButton;
	private TextView hotlistHot;
	private ImageButton voiceButton;
	private TextView cardNumberLabel;
	private TextView availableBalanceLabel;
	private TextView cashBackLabel;
	private TextView cardLimitLabel;
	private TextView totalOutstandingLabel;
	private TextView minimumPaymentLabel;
	private TextView dueDateLabel;
	private Button viewTransactionButton;
	/**
	 * Parcelable passed in by the launcher; its wallet and card numbers feed both requests, and a
	 * successful detail response overwrites its category and status fields.
	 */
	private CreditCard creditCard;
	private TextView statusLabel;
	private Button deleteButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_credit_card_details);

		toolbar = (Toolbar) findViewById(R.id.toolbar_home);

		preferences = new PreferenceStore(this);

		try{
			// A decryption failure is swallowed, so loggedUser stays null and the badge lookup in
			// bindViews reads the key "null_NotificationPending".
			loggedUser = new String(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(getResources().getString(R.string.logged_user))));
		}catch (Exception ex){

		}
		isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
		// Launching without extras, or without a "CreditCard" extra, leaves nothing to show:
		// setupViews and requestCardDetails both dereference creditCard.
		creditCard = getIntent().getExtras().getParcelable("CreditCard");

		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		// Views must be bound before the request goes out so that onResponse has labels to write
		// into.
		setupViews();
		requestCardDetails();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clearing both flags on every resume lets onResponse show session and error dialogs
		// again; it suppresses them while SessionTimer.sessionExpired is true.
		SessionTimer.sessionExpired = false;
		VoiceHomeActivity.timeoutHandled = false;

	}

	@Override
	public boolean onSupportNavigateUp(){
		onBackPressed();
		return true;
	}


	private void bindViews(){

		logOutButton = (ImageButton)findViewById(R.id.btnLogOut);
		favoriteButton = (ImageButton)findViewById(R.id.btnFavorite);
		notificationButton = (ImageView)findViewById(R.id.btnNotification);
		hotlistHot = (TextView)findViewById(R.id.hotlist_hot);

		// Both branches set the notification badge the same way; isCustomer only decides whether
		// the favorite button is shown.
		if(isCustomer){
			favoriteButton.setVisibility(View.VISIBLE);
			if(!preferences.getBooleanOrFalse(loggedUser +"_NotificationPending")){
				hotlistHot.setVisibility(View.GONE);
			}else{
				hotlistHot.setVisibility(View.VISIBLE);
			}
		}else{
			favoriteButton.setVisibility(View.GONE);
			if(!preferences.getBooleanOrFalse(loggedUser +"_NotificationPending")){
				hotlistHot.setVisibility(View.GONE);
			}else{
				hotlistHot.setVisibility(View.VISIBLE);
			}
		}

		notificationButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				Intent intent = new Intent(CreditCardDetailsActivity.this,NotificationActivity.class); 		
	 		    startActivity(intent);
	 		    overridePendingTransition(R.anim.pull_in_right,R.anim.push_out_left);
				
			}
		});



		logOutButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
					SessionManager.redirectToLogin(CreditCardDetailsActivity.this);
			}
		});
	}
	
	/**
	 * Request code 100 is what routes the reply to the deletion branch of onResponse;
	 * identificationNo is sent here but not in the detail request.
	 */
	private void deleteCard(){
		List<String> jsonKeys = new ArrayList<String>(2);
		Map<String, String> jsonValues = new HashMap<String, String>();
		jsonValues.put("walletNo",creditCard.getWalletNo());
		jsonValues.put("cardNumber",creditCard.getCardNumber());
		jsonValues.put("identificationNo",creditCard.getIdentificationNo());
		// jsonKeys is passed empty; the body is built from jsonValues.
		new ApiRequestTask(jsonValues, "api/CreditCard/CardTokenDeleteRequest", this, 100, "POST",false).execute(jsonKeys);
	}

	private void setupViews(){


		this.bindViews();
		setupVoiceButton();

		cardNumberLabel = (TextView) findViewById(R.id.lblCardNumber);
		availableBalanceLabel = (TextView) findViewById(R.id.lblAvailableBalace);
		totalOutstandingLabel = (TextView) findViewById(R.id.lblTotalOutstanding);
		minimumPaymentLabel = (TextView) findViewById(R.id.lblMinimumPayment);
		dueDateLabel = (TextView) findViewById(R.id.lblDueDate);
		viewTransactionButton = (Button) findViewById(R.id.btnViewTransaction);
		deleteButton = (Button)findViewById(R.id.btnDelete);
		cashBackLabel = (TextView) findViewById(R.id.lblCashBack);
		cardLimitLabel = (TextView) findViewById(R.id.lblCardLimit);
		statusLabel = (TextView) findViewById(R.id.lblStatus);
		deleteButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
				confirmation.setTitle(getResources().getString(R.string.app_name));
				// The card number comes from the label, which holds the response-set number only
				// after a successful detail response.
				confirmation.setMessage(String.format(getResources().getString(R.string.credit_card_delete_confirmation),cardNumberLabel.getText().toString()));
				confirmation.setOkListener(new DebouncedClickListener() {
					@Override
					public void onSafeClick(View v) {
						confirmation.dismiss();
						// The dialog is dismissed before the request starts, so the result dialog
						// from onResponse is the next thing the user sees.
						deleteCard();
					}
				});
				confirmation.setCancelListener(new DebouncedClickListener() {
					@Override
					public void onSafeClick(View v) {
						confirmation.dismiss();
					}
				});
				confirmation.show(getFragmentManager(), "logout_fragment");
			}
		});
			
			viewTransactionButton.setOnClickListener(new  DebouncedClickListener() {

				@Override
				public void onSafeClick(View v) {
					Intent intent = new Intent(CreditCardDetailsActivity.this, CreditCardTransactionActivity.class);
					// Passes the same CreditCard instance, including any status fields already
					// written back by the detail response.
					intent.putExtra("CreditCard", creditCard);
					startActivity(intent);
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				}
			});
			
			ImageView banner = (ImageView) findViewById(R.id.imgCreditCrad);
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarBanner);
			
			String imageUrl = creditCard.getImageUrl();
			
			// The banner is loaded only for a non-null, non-empty URL; otherwise the progress bar
			// keeps its layout visibility.
			if((imageUrl!=null)&&(!imageUrl.equals(""))){
				PicassoProvider.getPicasso(this).load(imageUrl).placeholder(R.drawable.nologo).fit().centerCrop().into(banner, new Callback() {
	
					@Override
					public void onSuccess() {
						// The spinner is hidden only on success; onError leaves it as it is.
						progressBar.setVisibility(View.GONE);
					}
	
					@Override
					public void onError(Exception e) {
	
					}
				});
			}
		
		
	}
	
	private void setupVoiceButton(){
		voiceButton = (ImageButton)findViewById(R.id.btnVoice);

		// The button is hidden for non-customers, but its click listener is still attached below.
		if(!isCustomer){
			voiceButton.setVisibility(View.GONE);
		}
		voiceButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				Dexter.withActivity(CreditCardDetailsActivity.this).withPermissions(Manifest.permission.RECORD_AUDIO).withListener(new MultiplePermissionsListener() {
					@Override
					public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
						// Continues straight to the system permission prompt without showing any
						// rationale UI.
						token.continuePermissionRequest();

					}
					@Override
					public void onPermissionsChecked(MultiplePermissionsReport report) {             // check if all permissions are granted
						if (report.areAllPermissionsGranted()) {

							// The ISVOICE preference chooses between launching the recognizer and
							// showing the google_app_enable error dialog.
							if(preferences.getBooleanOrFalse("ISVOICE")){
								Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
								intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
										RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
								intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
								// Code 1234 is matched in onActivityResult to swap the "on" image
								// set next back to the normal one.
								startActivityForResult(intent, 1234);
								voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
							}else{
								final WalletError voiceError = new WalletError();
								voiceError.setTitle(getResources().getString(R.string.app_name));
								voiceError.setOkListener(new DebouncedClickListener() {
									@Override
									public void onSafeClick(View v) {
										voiceError.dismiss();
									}
								});
								voiceError.setMessage(getResources().getString(R.string.google_app_enable));
								voiceError.show(getFragmentManager(),"verify_error");

							}
						}

						// check for permanent denial of any permission
						if (report.isAnyPermissionPermanentlyDenied()) {
							AppUtils.showPermissionDialog(CreditCardDetailsActivity.this);
						}
					}
				}).check();

			}
		});
	}

	private void requestCardDetails(){
		List<String> jsonKeys = new ArrayList<String>(2);
		Map<String, String> jsonValues = new HashMap<String, String>();
		jsonValues.put("walletNo",creditCard.getWalletNo());
		jsonValues.put("cardNumber",creditCard.getCardNumber());
		// Request code 200 routes the reply to the branch of onResponse that fills the detail
		// labels.
		new ApiRequestTask(jsonValues, "api/CreditCard/CardDetailRequest", this, 200, "POST",false).execute(jsonKeys);
	}

	/**
	 * Empty here; replies from both requests arrive through the three-argument overload below.
	 */
	@Override
	public void onResponse(String requestMessage, int requestCode) {
		
	}
	
	@Override
	public void onResponse(String responseMessage, int requestCode, int resultCode) {
		// Both dialogs are built up front and only the one the branch needs is shown. loginError's
		// OK opens LoginActivity with ISTIMEOUT false, while walletError's OK closes this screen.
		final WalletError loginError = new WalletError();
		loginError.setTitle(getResources().getString(R.string.app_name));
		loginError.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				loginError.dismiss();

					Intent intent = new Intent(CreditCardDetailsActivity.this,LoginActivity.class); 		
		 			Bundle bundle = new Bundle();
		 			bundle.putBoolean("ISTIMEOUT", false);
		 			intent.putExtras(bundle);
		 			startActivity(intent);
			}
		});
	
		final WalletError walletError= new WalletError();
		walletError.setTitle(getResources().getString(R.string.app_name));
		walletError.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				walletError.dismiss();
				
				finish();
			}
		});
		
		
		
		// Session failures (401, 408) show the login dialog unless SessionTimer.sessionExpired is
		// already set.
		if (resultCode == 401 || (resultCode == 408)) {

			if (!SessionTimer.sessionExpired) {
				loginError.setMessage(responseMessage);
				loginError.show(getFragmentManager(),"verify_error");
			}

		} else if (resultCode == 500) {

			if (SessionTimer.sessionExpired) {
				return;
			}

			walletError.setMessage(responseMessage);
			walletError.show(getFragmentManager(), "verify_error");

		}else {

			// Any JSON problem, such as a non-JSON body or a missing key, jumps to the catch
			// below. That shows the communication error through walletError, whose OK finishes the
			// activity.
			try{

				if (requestCode == 100){
					JSONObject responseObj = new JSONObject(responseMessage);
					// A statusCode equal to ApiRequestTask.enabledValue marks success; any other
					// value shows the server's message.
					if(responseObj.getString("statusCode").equals(ApiRequestTask.enabledValue)){
						String responseMsg = responseObj.getString("message");
						// An empty message is replaced by the generic R.string.error text before
						// any dialog shows it.
						if(responseMsg==null||responseMsg.length()==0){
							responseMsg = getResources().getString(R.string.error);
						}
						final WalletError cardDeletionSuccessWallet = new WalletError();
						cardDeletionSuccessWallet.setTitle(getResources().getString(R.string.app_name));
						cardDeletionSuccessWallet.setOkListener(new DebouncedClickListener()  {
							@Override
							public void onSafeClick(View v) {
								cardDeletionSuccessWallet.dismiss();
									finish();
							}
						});
						cardDeletionSuccessWallet.setMessage(responseMsg);
						cardDeletionSuccessWallet.show(getFragmentManager(),"verify_error");
					}else{
						String responseMsg = responseObj.getString("message");
						if(responseMsg==null||responseMsg.length()==0){
							responseMsg = getResources().getString(R.string.error);
						}
						walletError.setMessage(responseMsg);
						walletError.show(getFragmentManager(),"verify_error");
					}
				}else if (requestCode == 200){
					JSONObject responseObj = new JSONObject(responseMessage);
					if(responseObj.getString("statusCode").equals(ApiRequestTask.enabledValue)){
						JSONObject cardObj = responseObj.getJSONObject("data");
						// Each balance is shown as "N/A" when formatAmount returns "", and
						// otherwise with a space and the CURRENCY preference appended. For
						// example, if formatAmount returns "1,250.00" and CURRENCY is "USD", the
						// label reads "1,250.00 USD".
						String availableBalanceStr = "0";
						if(cardObj.getString("onlineAvailableCreditBalance")!=null){
		
							String abl = AppUtils.formatAmount(cardObj.getString("onlineAvailableCreditBalance"));
							if(abl.equals("")){
								abl = "N/A";
							}else{
								abl += " "+preferences.getStringOrEmpty("CURRENCY");
							}
							availableBalanceStr = abl;
						}
						availableBalanceLabel.setText(availableBalanceStr);
						String totalOutStandingBalanceStr = "0";
						if(cardObj.getString("totalOutstndingBalance")!=null){
		
							String tobl = AppUtils.formatAmount(cardObj.getString("totalOutstndingBalance"));
							if(tobl.equals("")){
								tobl = "N/A";
							}
							else{
								tobl += " "+preferences.getStringOrEmpty("CURRENCY");
							}
							totalOutStandingBalanceStr = tobl;
						}
						totalOutstandingLabel.setText(totalOutStandingBalanceStr);
						
						// Unlike the balances above, a literal "N/A" is shown as received, and a
						// formatted empty result leaves the label blank rather than showing "N/A".
						String minPaymentBalanceStr = cardObj.getString("minimumPayment");
						if(cardObj.getString("minimumPayment")!=null&&!cardObj.getString("minimumPayment").equals("N/A")){
							
							minPaymentBalanceStr = AppUtils.formatAmount(cardObj.getString("minimumPayment"));;
							if(!minPaymentBalanceStr.equals("")){
								minPaymentBalanceStr += " "+preferences.getStringOrEmpty("CURRENCY");
							}
						}
						
						minimumPaymentLabel.setText(minPaymentBalanceStr);
						
						// The card number comes from the intent's card, not from the response.
						cardNumberLabel.setText(creditCard.getCardNumber());
						dueDateLabel.setText(cardObj.getString("dueDate"));
						
						// Same rules as minimumPayment: "N/A" is shown unchanged, and any other
						// value is formatted and suffixed with the currency.
						String cashBackStr = cardObj.getString("cashBackAmount");
						if(cardObj.getString("cashBackAmount")!=null&&!cardObj.getString("cashBackAmount").equals("N/A")){
							
							cashBackStr = AppUtils.formatAmount(cardObj.getString("cashBackAmount"));;
							if(!cashBackStr.equals("")){
								cashBackStr += " "+preferences.getStringOrEmpty("CURRENCY");
							}
						}
						
						cashBackLabel.setText(cashBackStr);
						
						String creditLimitBalanceStr = cardObj.getString("creditLimit");
						if(cardObj.getString("creditLimit")!=null&&!cardObj.getString("creditLimit").equals("N/A")){
							
							creditLimitBalanceStr = AppUtils.formatAmount(cardObj.getString("creditLimit"));;
							if(!creditLimitBalanceStr.equals("")){
								creditLimitBalanceStr += " "+preferences.getStringOrEmpty("CURRENCY");
							}
						}
						
						cardLimitLabel.setText(creditLimitBalanceStr);
						
						
						// Writing these into creditCard lets the transaction screen, which
						// receives the same instance, see the refreshed status.
						creditCard.setCardCategoryCode(cardObj.getString("cardCategoryCode"));
						creditCard.setCardStatusCode(cardObj.getString("cardStatusCode"));
						creditCard.setCardStatusDescription(cardObj.getString("cardStatusDiscription"));
						
						statusLabel.setText(cardObj.getString("cardStatusDiscription"));
						
						
	
					}else{
						String responseMsg = responseObj.getString("message");
						if(responseMsg==null||responseMsg.length()==0){
							responseMsg = getResources().getString(R.string.error);
						}
						walletError.setMessage(responseMsg);
						walletError.show(getFragmentManager(),"verify_error");
					}
				}
			}catch(Exception ex){
				// While the session is marked expired, parse failures are dropped silently instead
				// of showing an error.
				if (SessionTimer.sessionExpired) {
					return;
				}

				responseMessage = getResources().getString(
						R.string.communication_error_message);

				walletError.setMessage(responseMessage);
				walletError.show(getFragmentManager(),"verify_error");
			}
		}
	
	}

   
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the voice request is handled, and only to restore the button image; the recognition
        // results in data are not read here.
        switch (requestCode) {
            case 1234:
            	voiceButton.setBackgroundResource(R.drawable.btn_voice);
            	break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
    	// Both the toolbar up arrow (via onSupportNavigateUp) and the back key end here, finishing
    	// with the reverse slide animation.
    	finish();
		overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
    }

}
