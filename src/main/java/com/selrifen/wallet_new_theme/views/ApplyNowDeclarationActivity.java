/*
 * Shows terms text loaded from the server and, when the user agrees, posts the applicant's
 * collected KYC details and any attached images. onCreate reads the DebitCardData and the identity
 * and mobile extras, wires the buttons in initViews, then requests the terms. Both requests are
 * answered in the three-argument onResponse, which tells them apart by service id: 200 for the
 * terms and 100 for the submission. Disagreeing asks for confirmation and then opens
 * LoginActivity. HTTP 401 or 408 replies lead back to the login screen, and other failures show a
 * dismissible error dialog.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SnowHomeActivity;
import app.wallet.ui.DebouncedClickListener;

import app.model.DebitCardData;

public class ApplyNowDeclarationActivity extends SnowHomeActivity implements ApiCallback{

	/**
	 * Applicant data gathered by earlier screens, read from the "DebitCard" parcelable extra;
	 * submitKycInfo takes every form field from it.
	 */
	private DebitCardData debitCard;
	private TextView declarationText;
	private Button agreeButton,disagreeButton;
	private ImageView backButton;
	/**
	 * Intent extras read in onCreate and copied into the submitted JSON; only identificationType
	 * is upper-cased on the way.
	 */
	private String mobileNo,identificationNo,identificationType;
	/**
	 * Serialized KYC JSON built by submitKycInfo; it starts empty and keeps its last built value
	 * if a later build throws a JSONException.
	 */
	private String requestBody = "";



	/**
	 * Loads the image behind the content Uri as a Bitmap, compresses it as PNG into memory and
	 * returns the bytes as Base64 text. Returns null when the Uri is null, when no bitmap is
	 * decoded, or when reading throws IOException, so callers must accept a null result.
	 */
	private String encodeImageToBase64(Uri imageUri) {

		String imgString = null;
		if(imageUri != null){
			ByteArrayOutputStream baos = null;
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), imageUri);
				baos = new ByteArrayOutputStream();
				if (bitmap != null) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
					byte[] imageBytes = baos.toByteArray();
					// Base64.DEFAULT wraps the output with line breaks, so the server receives
					// multi-line Base64 text.
					imgString = Base64.encodeToString(imageBytes, Base64.DEFAULT);
				}
			} catch (IOException e) { }
		}
		return imgString;
	}

	/**
	 * Binds the declaration text and the two buttons. It must run before the terms reply arrives,
	 * because onResponse writes into declarationText.
	 */
	private void initViews(){

		declarationText = (TextView)findViewById(R.id.txtDeclaration);
		agreeButton = (Button)findViewById(R.id.btnAgree);
		disagreeButton = (Button)findViewById(R.id.btnDisAgree);

		disagreeButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// OK in this dialog abandons the application by opening LoginActivity; cancel only
				// closes the dialog and stays on this screen.
				final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
				confirmation.setTitle(getResources().getString(R.string.app_name));
				confirmation.setMessage(getResources().getString(R.string.do_you_want_to_stop_proceeding));
				confirmation.setOkListener(new DebouncedClickListener() {

					@Override
					public void onSafeClick(View v) {
						confirmation.dismiss();
						Intent loginIntent = new Intent(ApplyNowDeclarationActivity.this,LoginActivity.class);
						startActivity(loginIntent);
						overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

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

		agreeButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Agreeing is the only path on this screen that submits the application.
				submitKycInfo();
			}
		});
	}

	/**
	 * Requests the terms text with a GET and an empty params map; service id 200 is the value
	 * onResponse checks to route the reply into declarationText.
	 */
	private void fetchTermsAndConditions(){
		List<String> domain = new ArrayList<String>(2);
		Map<String, String> params = new HashMap<String, String>();
		ApiRequestTask task = new ApiRequestTask(params,"api/DebitCardOnboarding/GetApplyNowTermsAndCondition", this,200,"GET",false,false,false);
		task.execute(domain);
	}

	/**
	 * Builds the KYC JSON from debitCard and the intent extras, stores it in requestBody and POSTs
	 * it with service id 100. Free-text fields are upper-cased, so every string getter used with
	 * toUpperCase must return non-null here; flags are sent as the strings "true" or "false".
	 */
	private void submitKycInfo(){

		List<String> domain = new ArrayList<String>(2);
		Map<String, String> params = new HashMap<String, String>();

		JSONObject kycData = new JSONObject();

		try{

			kycData.put("nameTitleId", debitCard.getTitle().toUpperCase());
			kycData.put("firstName", debitCard.getFirstName().toUpperCase());
			kycData.put("lastName", debitCard.getLastName().toUpperCase());
			kycData.put("permanentAddress", debitCard.getAddress().toUpperCase());
			kycData.put("addressEqualsAsId", String.valueOf(debitCard.isUsePassportAddress()));
			kycData.put("billingProofId", debitCard.getBillingProofType());
			kycData.put("correspondenceEqualsPermanent", String.valueOf(debitCard.isSameCorrespondenceAddress()));
			kycData.put("correspondenceAddress", debitCard.getCorrespondenceAddress().toUpperCase());
			kycData.put("residenceStatus", debitCard.getStateOfResidenceId().toUpperCase());
			kycData.put("residenceStatusDescription", debitCard.getResidenceOther().toUpperCase());
			kycData.put("nationalitySLankan", String.valueOf(debitCard.isDefaultNationality()));
			kycData.put("nationalityOther", debitCard.getNationality().toUpperCase());
			kycData.put("dateofBirth", debitCard.getDateOfBirth());
			kycData.put("telephoneNumber",debitCard.getTelephone());
			kycData.put("email", debitCard.getEmail().toUpperCase());
			kycData.put("natureofBusiness", debitCard.getNatureOfBusiness().toUpperCase());
			kycData.put("empOrBusinessName", debitCard.getBusinessName().toUpperCase());
			kycData.put("empOrBusinessAddress", debitCard.getBusinessAddress().toUpperCase());
			kycData.put("maidenName", debitCard.getMothersName().toUpperCase());
			kycData.put("purposeofVvwOpening", debitCard.getPurposeOfOpen().toUpperCase());
			// Selection values compared with 1 become flags: a selection of 1 sends "true", and
			// any other value, including 0, sends "false".
			kycData.put("isTaxPayer", String.valueOf(debitCard.getTaxPayerSelection() == 1));
			kycData.put("taxFileNo", debitCard.getTaxNo().toUpperCase());
			kycData.put("isPep", String.valueOf(debitCard.getExposedPersonPosition() == 1));
			kycData.put("pepNameOrDesignation", debitCard.getExposedPersonDetail().toUpperCase());
			kycData.put("sourceofFunds", debitCard.getSourceOfFundsCode().toUpperCase());
			kycData.put("fundDescription", debitCard.getSourceOfFundsDetail().toUpperCase());
			// Concatenating with an empty string sends these codes as JSON strings rather than
			// numbers.
			kycData.put("monthlyInflow", ""+debitCard.getMonthlyInFlowCode());
			kycData.put("preferredBranch", ""+debitCard.getPreferredBranchCode());

			kycData.put("idNumber", identificationNo);
			kycData.put("mobileNumber", mobileNo);
			kycData.put("pdfType", identificationType.toUpperCase());

			// Each of the four images is added only when its Uri is set, so the array holds zero
			// to four entries. If encoding returns null, JSONObject.put removes the "image" key,
			// leaving that entry with only a name and type.
			JSONArray imageArray = new JSONArray();

			if(debitCard.getBillingProofUri() != null){
				JSONObject billingData = new JSONObject();
				billingData.put("imageName", "Billing");
				billingData.put("imageType", "jpg");
				billingData.put("image", encodeImageToBase64(debitCard.getBillingProofUri()));
				imageArray.put(billingData);
			}

			if(debitCard.getNicFrontImage() != null){
				JSONObject imgFront = new JSONObject();
				imgFront.put("imageName", "NICFront");
				imgFront.put("imageType", "jpg");
				imgFront.put("image", encodeImageToBase64(debitCard.getNicFrontImage()));
				imageArray.put(imgFront);
			}

			if(debitCard.getNicBackImage() != null){
				JSONObject imgBack = new JSONObject();
				imgBack.put("imageName", "NICBack");
				imgBack.put("imageType", "jpg");
				imgBack.put("image", encodeImageToBase64(debitCard.getNicBackImage()));
				imageArray.put(imgBack);
			}

			if(debitCard.getProfileImageUri() != null){
				JSONObject profileImg = new JSONObject();
				profileImg.put("imageName", "Profile");
				profileImg.put("imageType", "jpg");
				profileImg.put("image", encodeImageToBase64(debitCard.getProfileImageUri()));
				imageArray.put(profileImg);
			}

			kycData.put("images",imageArray);
			this.requestBody = kycData.toString();
		} catch(JSONException e){}

		// On a JSONException the request still goes out with whatever requestBody held before,
		// which is empty on the first attempt.
		ApiRequestTask task= new ApiRequestTask(params, requestBody ,"api/ApplyNow/SaveKycInfo", this,100,"POST",false);
		task.execute(domain);
	}

	/**
	 * Handles both replies. All three dialogs are built on every call but at most one is shown.
	 * 401 or 408 shows the raw response in a dialog whose OK opens LoginActivity with ISTIMEOUT
	 * false; 500 shows the raw response in a plain error dialog; any other code is parsed as JSON
	 * with statusCode, data and message fields.
	 */
	@Override
	public void onResponse(String response, int serviceId, int httpStatusCode){

		final WalletError timeoutDialog = new WalletError();
		timeoutDialog.setTitle(getResources().getString(R.string.app_name));
		timeoutDialog.setOkListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				timeoutDialog.dismiss();
				Intent loginIntent = new Intent(ApplyNowDeclarationActivity.this, LoginActivity.class);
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

		// Shown after a successful submission; its OK opens LoginActivity, so a saved application
		// ends on the login screen.
		final WalletError  loginErrorDialog = new WalletError();
		loginErrorDialog.setTitle(getResources().getString(R.string.app_name));
		loginErrorDialog.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				loginErrorDialog.dismiss();
				Intent loginActivityIntent = new Intent(ApplyNowDeclarationActivity.this,LoginActivity.class);
				startActivity(loginActivityIntent);
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			}
		});

		if(httpStatusCode == 401 || httpStatusCode == 408){
			timeoutDialog.setMessage(response);
			timeoutDialog.show(getFragmentManager(), "verify_error");
		}else if(httpStatusCode != 500){
			try{
				if(serviceId == 200){
					JSONObject json = new JSONObject(response);
					// Success is a statusCode string equal to ApiRequestTask.enabledValue;
					// anything else shows the message field, falling back to the generic error
					// text when it is empty.
					if(json.getString("statusCode").equals(ApiRequestTask.enabledValue)){

						String terms = json.getString("data");
						declarationText.setText(terms);
						// Linkify turns URLs, emails and phone numbers in the terms into link
						// spans, and LinkMovementMethod makes those spans clickable.
						Linkify.addLinks(declarationText, Linkify.ALL);
						declarationText.setMovementMethod(LinkMovementMethod.getInstance());

					}else{
						String message = json.getString("message");
						if(message == null || message.length() == 0){
							message = getResources().getString(R.string.error);
						}
						errorDialog.setMessage(message);
						errorDialog.show(getFragmentManager(), "verify_error");
					}
				}else if(serviceId == 100){
					JSONObject json = new JSONObject(response);
					if(json.getString("statusCode").equals(ApiRequestTask.enabledValue)){
						String message = json.getString("message");
						if(message == null || message.length() == 0){
							message = getResources().getString(R.string.error);
						}
						loginErrorDialog.setMessage(message);
						loginErrorDialog.show(getFragmentManager(), "verify_error");
					}else{
						String message = json.getString("message");
						if(message == null || message.length() == 0){
							message = getResources().getString(R.string.error);
						}
						errorDialog.setMessage(message);
						errorDialog.show(getFragmentManager(), "verify_error");
					}
				}
			} catch(Exception e){
				// Reached when the reply isn't valid JSON or lacks a requested key, since
				// getString throws in that case; the server text is replaced by the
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
	
	/**
	 * Does nothing; this screen's reply handling lives in the three-argument overload.
	 */
	@Override
	public void onResponse(String response, int httpStatusCode){
		
	}

	@Override
	public void onBackPressed(){
		finish();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_now_declaration);

		backButton = (ImageView)findViewById(R.id.btnBack);
		backButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				onBackPressed();
			}
		});

		// The launching screen must supply these extras; without the DebitCard extra debitCard
		// stays null and submitKycInfo throws a NullPointerException on its first getter.
		debitCard = (DebitCardData)getIntent().getParcelableExtra("DebitCard");
		identificationNo = getIntent().getStringExtra("IdentificationNo");
		mobileNo = getIntent().getStringExtra("MobileNo");
		identificationType = getIntent().getStringExtra("IdentificationType");

		// initViews runs before fetchTermsAndConditions so declarationText is bound before the
		// terms can arrive.
		initViews();
		fetchTermsAndConditions();
	}
}
