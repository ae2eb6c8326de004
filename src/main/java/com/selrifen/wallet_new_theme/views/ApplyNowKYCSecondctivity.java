/*
 * Second step of a KYC application form: it collects NIC front and back images, nationality, date
 * of birth, contact, business and tax-payer details into a DebitCardData that is passed between
 * screens. onCreate reads the card and three lookup lists from the launching intent, binds views
 * and listeners, then refills the form from the card when the screen was opened on the way back.
 * Next runs the checks in a fixed order, stops at the first failure, writes the form into the card
 * and starts the third step for a result. Back also writes the form and returns the card to the
 * caller. Image capture goes through a permission request, a camera or gallery choice and
 * ImagePickerActivity, whose returned URI marks a side as uploaded.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.NonFocusingScrollView;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.config.SnowHomeActivity;
import app.wallet.ui.DebouncedClickListener;
import app.model.DebitCardData;
import app.util.AppUtils;

/**
 * The form's backing card lives in debitCard; the third step hands back an updated card through
 * onActivityResult, which replaces this field.
 */
public class ApplyNowKYCSecondctivity extends SnowHomeActivity {
	private ImageView backButton, btnCalender, nicFrontImageView, nicBackImageView;
	private Button btnNext;
	private TextView nicBackUploadLabel, nicFrontUploadLabel;
	private String selectedProfileOption;
	/**
	 * Request codes for startActivityForResult: the two image codes also tell onActivityResult
	 * which NIC side to fill, and CAPTURE_DEBIT_CARD marks the return from the third step.
	 */
	static final int CAPTURE_IMAGE_FRONT = 100;
	static final int CAPTURE_IMAGE_BACK = 101;
	static final int CAPTURE_DEBIT_CARD = 500;
	/**
	 * Matched only in onRequestPermissionsResult; the image flow in this class asks for
	 * permissions through Dexter listeners.
	 */
	private static final int PERMISSION_REQUEST_CODE_OPEN_CAMERA = 123;

	private EditText txtTel, txtEmail,
			txtBusinessAddress, txtBusinessName, txtNatureOfBusiness,
			txtMothersName, txtPurposeOfOpen, txtTaxNo;
	private Spinner spinnerTaxPayer;
	private ArrayAdapter<String> adapterTaxPayerData;
	private ImageButton btnSpinnerTaxPayer;
	private LinearLayout nationalityLayout;
	private Switch switchNationality;
	private TextView txtNationality;

	// NIC Images related
	// Date Picker related
	private TextView txtDOB;
	/**
	 * Seeded with today by showDatePicker and overwritten by the picker callback; the month is
	 * zero-based, as in Calendar.
	 */
	private int dobYear, dobMonth, dobDay;

	private DebitCardData debitCard;

	/**
	 * Lookup lists received from the previous screen and put on the intent for the third step.
	 */
	private ArrayList<Parcelable> preferredBranches, monthlyInFlows, sourcesOfFunds;
	private String identificationType, identificationNo, mobileNo;

	/**
	 * Set only by showFrontImage and showBackImage; the flags gate Next, and the URIs are copied
	 * into the card only when non-null, so a restored card keeps images it already had.
	 */
	private boolean frontImageUploaded = false;
	private boolean backImageUploaded = false;
	private Uri frontImageUri, backImageUri;
	/**
	 * Set while refilling a card whose tax-payer choice is Yes, so the spinner's next selection
	 * callback reloads the saved tax number instead of clearing it.
	 */
	private boolean taxNoRestorePending = false;

	/**
	 * Flag to identify current activity is being opened on the way back
	 * from a later page
	 **/
	private boolean openedFromBack;

	/**
	 * Matched against the trimmed email text on each edit; a non-empty mismatch shows an error,
	 * but Next does not check the email.
	 */
	String emailRegex = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_now_kycsecondctivity);
		backButton = (ImageView) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				onBackPressed();
			}
		});
		
		// FromBack defaults to false, so without it the form starts with only the defaults set in
		// populateFromDebitCard.
		Intent intent = getIntent();
		debitCard = intent.getParcelableExtra("DebitCard");
		openedFromBack = getIntent().getBooleanExtra("FromBack", false);
		preferredBranches = intent.getParcelableArrayListExtra("PreferredBranch");
		monthlyInFlows = intent.getParcelableArrayListExtra("MonthlyInFlow");
		sourcesOfFunds = intent.getParcelableArrayListExtra("SourceOfFunds");
		identificationNo = intent.getStringExtra("IdentificationNo");
		mobileNo = intent.getStringExtra("MobileNo");
		identificationType = intent.getStringExtra("IdentificationType");


		// bindViews must run before populateFromDebitCard, which uses the bound views and relies
		// on the spinner and switch listeners installed there.
		disableAutofill();
		bindViews();
		populateFromDebitCard();
	}

	@SuppressLint("WrongConstant")
	public void disableAutofill(){
		// Autofill flags exist only from API 26 (O); NO_EXCLUDE_DESCENDANTS turns autofill off for
		// the whole window's view tree.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		}
	}


	/**
	 * Sets defaults first: nationality switch on, tax number and nationality text disabled, upload
	 * labels hidden. Only when returning from a later step does it copy each card field back into
	 * its view.
	 */
	private void populateFromDebitCard(){
		switchNationality.setChecked(true);
		disableTaxNoInput();
		disableNationalityText();
		nicBackUploadLabel.setVisibility(View.GONE);
		nicFrontUploadLabel.setVisibility(View.GONE);
		if(openedFromBack) {
			if(debitCard.getDateOfBirth() != null && debitCard.getDateOfBirth().length() != 0)
			{
				// The card stores yyyy-MM-dd'T'HH:mm:ss, and the screen shows dd-MM-yyyy.
				String dob = debitCard.getDateOfBirth();
				// For example, 2000-01-31T00:00:00 is shown as 31-01-2000; a value that does not
				// parse is shown as stored.
				try {
					dob = new SimpleDateFormat("dd-MM-yyyy").format(
							new SimpleDateFormat("yyyy-MM-dd" + "'T'" + "HH:mm:ss").parse(dob));
				} catch (ParseException e) {
					// keep the stored val
				}
				txtDOB.setText(dob);
				txtDOB.setTextColor(getResources().getColor(R.color.home_black));
			}
			if(debitCard.getNicFrontImage() != null)
				showFrontImage(debitCard.getNicFrontImage());

			if(debitCard.getNicBackImage() != null)
				showBackImage(debitCard.getNicBackImage());

			// Turning the switch off fires its listener, which clears txtNationality, so the saved
			// nationality is set after the switch.
			switchNationality.setChecked(debitCard.isDefaultNationality());
			if(!debitCard.isDefaultNationality()) {
				txtNationality.setText(debitCard.getNationality());
			}
			// onItemSelected empties txtTaxNo unless taxNoRestorePending is set; for Yes (position
			// 1) the flag makes that callback reload the card's tax number.
			spinnerTaxPayer.setSelection(debitCard.getTaxPayerSelection());
			if(debitCard.getTaxPayerSelection() == 1){
				taxNoRestorePending = true;
				txtTaxNo.setText(debitCard.getTaxNo());
			}

			txtTel.setText(debitCard.getTelephone());
			txtEmail.setText(debitCard.getEmail());
			txtNatureOfBusiness.setText(debitCard.getNatureOfBusiness());
			txtBusinessName.setText(debitCard.getBusinessName());
			txtBusinessAddress.setText(debitCard.getBusinessAddress());
			txtMothersName.setText(debitCard.getMothersName());
			txtPurposeOfOpen.setText(debitCard.getPurposeOfOpen());
		}
	}

	/**
	 * Records the URI and marks the front side done; clearing the error undoes the label state
	 * left by a failed Next check, which blanked the text and set an error.
	 */
	private void showFrontImage(Uri imageUri) {
		frontImageUri = imageUri;
		nicFrontUploadLabel.setVisibility(View.VISIBLE);
		frontImageUploaded = true;
		nicFrontUploadLabel.setError(null);
		nicFrontUploadLabel
				.setText(getResources().getString(R.string.nic_front_image_uploada));

	}

	/**
	 * Back-side twin of showFrontImage, with the same label handling.
	 */
	private void showBackImage(Uri imageUri) {
		backImageUri = imageUri;
		nicBackUploadLabel.setVisibility(View.VISIBLE);
		backImageUploaded = true;
		nicBackUploadLabel.setError(null);
		nicBackUploadLabel
				.setText(getResources().getString(R.string.nic_back_image_uploaded));
	}

	/**
	 * Writes every form field into the card. It is called both before Next and on Back, so the
	 * card carries partial, unchecked input on Back.
	 */
	private void saveFormToDebitCard() {

		if (frontImageUri != null) {
			debitCard.setNicFrontImage(frontImageUri);
		}
		if(backImageUri != null) {
			debitCard.setNicBackImage(backImageUri);
		}

		debitCard.setDefaultNationality(switchNationality.isChecked());
		debitCard.setNationality(txtNationality.getText().toString());

		// Reverses the display format, so 31-01-2000 becomes 2000-01-31T00:00:00. Empty or
		// unparsable DOB text leaves dobVal empty, which populateFromDebitCard treats as no date.
		DateFormat sourceFormat = new SimpleDateFormat("dd-MM-yyyy");
		DateFormat destinationFormat = new SimpleDateFormat("yyyy-MM-dd" + "'T'" + "HH:mm:ss");
		String dobVal = "";
		try {
			dobVal = destinationFormat.format(sourceFormat.parse(txtDOB.getText().toString()));
		} catch (ParseException e) {
			// return blank val
		}
		debitCard.setDateOfBirth(dobVal);
		debitCard.setTelephone(txtTel.getText().toString());
		debitCard.setEmail(txtEmail.getText().toString());
		debitCard.setNatureOfBusiness(txtNatureOfBusiness.getText().toString());
		debitCard.setBusinessName(txtBusinessName.getText().toString());
		debitCard.setBusinessAddress(txtBusinessAddress.getText().toString());
		debitCard.setMothersName(txtMothersName.getText().toString());
		debitCard.setPurposeOfOpen(txtPurposeOfOpen.getText().toString());
		debitCard.setTaxPayerSelection(spinnerTaxPayer.getSelectedItemPosition());
		debitCard.setTaxNo(txtTaxNo.getText().toString());
	}

	// Declare Date picker
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Called when the user confirms a date. monthOfYear is zero-based, so 5 March 2001 arrives
		// as (2001, 2, 5) and is shown as 05-03-2001.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
							  int dayOfMonth) {

			ApplyNowKYCSecondctivity.this.dobYear = year;
			ApplyNowKYCSecondctivity.this.dobMonth = monthOfYear;
			ApplyNowKYCSecondctivity.this.dobDay = dayOfMonth;

			txtDOB.setError(null);

			Calendar cal = Calendar.getInstance();
			cal.set(dobYear, dobMonth, dobDay);
			String currentDOB = new SimpleDateFormat("dd-MM-yyyy").format(cal.getTime());
			txtDOB.setText(currentDOB);
			txtDOB.setTextColor(getResources().getColor(R.color.home_black));
		}
	};

	/**
	 * Seeds the picker with today's date before showDialog. Managed dialogs are created once per
	 * id by onCreateDialog and then reused, so these values only matter the first time.
	 */
	private void showDatePicker() {

		// Show Date picker
		final Calendar cal = Calendar.getInstance();
		dobYear = cal.get(Calendar.YEAR);
		dobMonth = cal.get(Calendar.MONTH);
		dobDay = cal.get(Calendar.DAY_OF_MONTH);

		// 121 equals DIALOG_DOB, the only id onCreateDialog builds.
		showDialog(121);

	}

	/**
	 * Position 0 is a prompt that the adapter disables and greys in the drop-down, 1 is Yes and 2
	 * is No. The card stores the position, and Next checks positions rather than texts.
	 */
	private void setupTaxPayerSpinner() {
		List<String> items = new ArrayList<>();
		items.add(getResources().getString(R.string.tax_player_yes_no));
		items.add(getResources().getString(R.string.yes_1));
		items.add(getResources().getString(R.string.no));
		adapterTaxPayerData = new ArrayAdapter<String>(this, R.layout.spinner_item_left_align, items) {
			@Override
			public boolean isEnabled(int position) {
				if (position == 0) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
				TextView tv = (TextView) view;
				if (position == 0) {
					tv.setTextColor(Color.GRAY);
				} else {
					tv.setTextColor(getResources().getColor(R.color.home_black));
				}
				return view;
			}
		};
		adapterTaxPayerData.setDropDownViewResource(R.layout.spinner_item_left_align);
		spinnerTaxPayer.setAdapter(adapterTaxPayerData);
		spinnerTaxPayer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The first callback after a restore keeps the saved tax number; any other
				// selection empties the field.
				if(taxNoRestorePending) {
					taxNoRestorePending = false;
					txtTaxNo.setText(debitCard.getTaxNo());
				}
				else{
					txtTaxNo.setText("");
				}
				// Greys the prompt in the closed spinner as well, to match its drop-down look.
				if (position == 0) {
					((TextView) view).setTextColor(Color.GRAY);
				}
				// Only Yes enables the tax number field and makes it required.
				if(position==1){
					enableTaxNoInput();
				}
				else{
					disableTaxNoInput();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Clearing the error keeps a stale tax-number error from staying visible after the choice
	 * changes.
	 */
	private void disableTaxNoInput() {
		txtTaxNo.setEnabled(false);
		txtTaxNo.setBackgroundColor(getResources().getColor(R.color.disable));
		txtTaxNo.setHint(getResources().getString(R.string.tax_no));
		txtTaxNo.setError(null);
	}

	/**
	 * The asterisk added to the hint marks the field as required while Yes is selected.
	 */
	private void enableTaxNoInput() {
		txtTaxNo.setEnabled(true);
		txtTaxNo.setBackgroundColor(getResources().getColor(R.color.colorWhite));
		txtTaxNo.setHint(getResources().getString(R.string.tax_no)+"*");
		txtTaxNo.setError(null);
	}

	/**
	 * Finds every view and installs listeners. Most required fields show an error when they lose
	 * focus while empty, and Next repeats the same checks before moving on.
	 */
	private void bindViews() {
		// Created once and reused by Next for the tax-payer error; its OK button only dismisses
		// it.
		WalletError alert = new WalletError();
		alert.setTitle(getResources().getString(R.string.app_name));
		alert.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				alert.dismiss();
			}
		});

		nicFrontImageView = (ImageView) findViewById(R.id.btnNicImage);
		nicBackImageView = (ImageView) findViewById(R.id.btnNICBackImg);

		nicBackUploadLabel = (TextView) findViewById(R.id.lblNicBackUpload);
		nicFrontUploadLabel = (TextView) findViewById(R.id.lblNicFrontUpload);

		nationalityLayout = (LinearLayout) findViewById(R.id.nationalityLayout);
		switchNationality = (Switch) findViewById(R.id.switchNationality);
		txtNationality = (TextView) findViewById(R.id.txtNationality);
		txtNationality.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Nationality is required only when the default-nationality switch is off.
				if (!hasFocus && !switchNationality.isChecked() && txtNationality.getText().toString().length() == 0) {
					txtNationality.setError(getResources().getString(R.string.please_enter_a_nationality));
				}
			}
		});

		txtDOB = (TextView) findViewById(R.id.txtDOB);
		txtDOB.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					if (txtDOB.getText().toString().length() == 0) {
						txtDOB.setError(getResources().getString(R.string.please_enter_the_date_of_birth));
					}
				}
			}
		});
		btnCalender = (ImageView) findViewById(R.id.btnCalender);

		txtTel = (EditText) findViewById(R.id.txtTel);
		txtTel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// An empty number is allowed; a non-empty one shorter than 10 characters, such as
				// 9 digits, is flagged.
				if (!hasFocus) {
					if (txtTel.getText().toString().length() > 0
							&& txtTel.getText().toString().length() < 10) {
						txtTel.setError(getResources().getString(R.string.please_enter_valid_mobile_no_length));
					}
				}
			}
		});
		txtEmail = (EditText) findViewById(R.id.txtEmail);

		txtNatureOfBusiness = (EditText) findViewById(R.id.txtNatureOfBusiness);
		txtBusinessName = (EditText) findViewById(R.id.txtBusinessName);
		txtBusinessAddress = (EditText) findViewById(R.id.txtBusinessAddress);
		txtMothersName = (EditText) findViewById(R.id.txtMothersName);
		txtMothersName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					if (txtMothersName.getText().toString().length() == 0) {
						txtMothersName.setError(getResources().getString(R.string.please_enter_mothers_name));
					}
				}
			}
		});
		txtPurposeOfOpen = (EditText) findViewById(R.id.txtPurposeOfOpen);
		txtPurposeOfOpen.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					if (txtPurposeOfOpen.getText().toString().length() == 0) {
						txtPurposeOfOpen.setError(getResources().getString(R.string.please_enter_purpose_of_open_vw));
					}
				}
			}
		});


		spinnerTaxPayer = (Spinner)this.findViewById(R.id.spinnerTaxPayer);
		spinnerTaxPayer.setFocusable(true);
		btnSpinnerTaxPayer = (ImageButton) findViewById(R.id.btnSpinnerTaxPayer);
		NonFocusingScrollView scroll = (NonFocusingScrollView) findViewById(R.id.ScrollView01);
		// Every scroll clears focus from the focused view. scrollFocusGuard, set by Next, spares
		// one scroll event so a field that validation just focused keeps focus while the view
		// scrolls to it.
		scroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			public void onScrollChanged() {
				View focused = getCurrentFocus();
				if (focused != null) {
					if(!scrollFocusGuard){
						focused.clearFocus();
					}
					else {
						scrollFocusGuard = false;
					}
				}
			}
		});
		setupTaxPayerSpinner();
		btnSpinnerTaxPayer.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// The arrow button opens the spinner's drop-down as if the spinner itself were
				// tapped.
				spinnerTaxPayer.performClick();
			}
		});
		txtTaxNo = (EditText) findViewById(R.id.txtTaxPayerNo);
		txtTaxNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					// Required only while the spinner is on Yes, the same rule Next applies.
					if (spinnerTaxPayer.getSelectedItemPosition() == 1 && txtTaxNo.getText().length() == 0)
					{
						txtTaxNo.setError(getResources().getString(R.string.please_enter_tax_no));
					}
				}
			}
		});
		switchNationality.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					disableNationalityText();
				} else {
					enableNationalityText();
				}
			}
		});
		btnCalender.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				showDatePicker();
			}
		});
		txtDOB.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				showDatePicker();
			}
		});

		txtEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit; an empty field gets no error.
				if(txtEmail.getText().toString().trim().matches(emailRegex) && s.length() > 0)
				{
					return;
				}
				else if (s.length() > 0){
					txtEmail.setError(getResources().getString(R.string.please_enter_a_valid_email));
				}
			}
		});

		nicFrontImageView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// The request code is stored for openCamera and also passed on, so the picker
				// result comes back under the side that was tapped.
				pendingImageRequestCode = CAPTURE_IMAGE_FRONT;
				requestImagePermission(CAPTURE_IMAGE_FRONT);
			}
		});
		nicBackImageView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				pendingImageRequestCode = CAPTURE_IMAGE_BACK;
				requestImagePermission(CAPTURE_IMAGE_BACK);
			}
		});

		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// keep the focus set by validation when the view scrolls to it
				scrollFocusGuard = true;
				// validate nic front image
				if (!frontImageUploaded) {
					// Showing the label with empty text leaves only its error indicator and
					// message visible.
					nicFrontUploadLabel.setVisibility(View.VISIBLE);
					nicFrontUploadLabel.requestFocus();
					nicFrontUploadLabel.setText("");
					nicFrontUploadLabel.setError(getResources().getString(R.string.please_upload_nic_front_image));
					return;
				}

				// validate nic back image
				if (!backImageUploaded) {
					nicBackUploadLabel.setVisibility(View.VISIBLE);
					nicBackUploadLabel.requestFocus();
					nicBackUploadLabel.setText("");
					nicBackUploadLabel.setError(getResources().getString(R.string.please_upload_nic_back_image));
					return;
				}

				// validate nationality check box
				if (!switchNationality.isChecked() && txtNationality.getText().toString().length() == 0) {
					txtNationality.requestFocus();
					txtNationality.setError(getResources().getString(R.string.please_enter_a_nationality));
					return;
				}

				// validate date of birth
				if (txtDOB.getText().toString().length() == 0) {
					txtDOB.requestFocus();
					txtDOB.setError(getResources().getString(R.string.please_enter_the_date_of_birth));
					return;
				}

				// validate telephone no
				if (txtTel.getText().toString().length() > 0 && txtTel.getText().toString().length() < 10) {
					txtTel.requestFocus();
					txtTel.setError(getResources().getString(R.string.please_enter_valid_mobile_no_length));
					return;
				}

				// validate mother's name
				if (txtMothersName.getText().toString().length() == 0) {
					txtMothersName.requestFocus();
					txtMothersName.setError(getResources().getString(R.string.please_enter_mothers_name));
					return;
				}

				// validate purpose of open account
				if (txtPurposeOfOpen.getText().toString().length() == 0) {
					txtPurposeOfOpen.requestFocus();
					txtPurposeOfOpen.setError(getResources().getString(R.string.please_enter_purpose_of_open_vw));
					return;
				}

				// validate tax array list
				if (spinnerTaxPayer.getSelectedItemPosition() == 0) {
					// A Spinner has no error display, so the selected TextView is marked in red
					// with the prompt text, and an alert dialog also shows the message.
					spinnerTaxPayer.requestFocus();
					View view = spinnerTaxPayer.getSelectedView();
					if (view != null && view instanceof TextView) {
						TextView selectedTextView = (TextView) view;
						selectedTextView.setError("");
						selectedTextView.requestFocus();
						selectedTextView.setTextColor(Color.RED);
						selectedTextView.setText(getResources().getString(R.string.select_if_tax_payer));
					}
					alert.setMessage(getResources().getString(R.string.select_if_tax_payer));
					alert.show(getFragmentManager(), "verify_error");
					return;
				}

				//validate tax no
				if (spinnerTaxPayer.getSelectedItemPosition() == 1 && txtTaxNo.getText().length() == 0) {
					txtTaxNo.requestFocus();
					txtTaxNo.setError(getResources().getString(R.string.please_enter_tax_no));
					return;
				}

				// Reached only when every check passed; the card is saved before it is put on the
				// intent.
				saveFormToDebitCard();

				Intent registerIntent = new Intent(ApplyNowKYCSecondctivity.this, ApplyNowKYCThirdActivity.class);
				registerIntent.putExtra("DebitCard", debitCard);
				registerIntent.putParcelableArrayListExtra("PreferredBranch", monthlyInFlows);
				registerIntent.putParcelableArrayListExtra("MonthlyInFlow", preferredBranches);
				registerIntent.putParcelableArrayListExtra("SourceOfFunds", sourcesOfFunds);
				registerIntent.putExtra("IdentificationNo", identificationNo);
				registerIntent.putExtra("MobileNo", mobileNo);
				registerIntent.putExtra("IdentificationType", identificationType);
				// Started for a result so the third step can hand back its updated card under
				// DEBIT_CARD_IN_BACK.
				startActivityForResult(registerIntent, CAPTURE_DEBIT_CARD);
				overridePendingTransition(R.anim.pull_in_right,
						R.anim.push_out_left);
			}
		});

	}

	/**
	 * True from a Next click until the next scroll event, so focus set by validation survives one
	 * scroll.
	 */
	private boolean scrollFocusGuard = false;

	/**
	 * Both nationality helpers clear the text, so toggling the switch discards any typed value.
	 */
	private void disableNationalityText() {
		txtNationality.setEnabled(false);
		txtNationality.setBackgroundColor(getResources().getColor(R.color.disable));
		txtNationality.setHint(getResources().getString(R.string.specify_if_other));
		txtNationality.setError(null);
		txtNationality.setText("");
	}

	private void enableNationalityText() {
		txtNationality.setEnabled(true);
		txtNationality.setBackgroundColor(getResources().getColor(R.color.colorWhite));
		txtNationality.setHint(getResources().getString(R.string.specify_if_other)+"*");
		txtNationality.setError(null);
		txtNationality.setText("");
	}

	/**
	 * Launches the system camera under the request code of the last tapped side; it is reached
	 * only from onRequestPermissionsResult.
	 */
	private void openCamera() {
		startActivityForResult(new Intent("android.media.action.IMAGE_CAPTURE"), pendingImageRequestCode);
	}

	/**
	 * Opens a chooser for any image type under request code 1002.
	 */
	private void openGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction("android.intent.action.GET_CONTENT");
		startActivityForResult(Intent.createChooser(intent, "Select File"), 1002);
	}

	/**
	 * Shows the camera or gallery choice. Either answer opens ImagePickerActivity with the side's
	 * request code, so the result is routed to the right NIC side.
	 */
	private void openImagePicker(int requestCode) {
		ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.ImagePickerCallback() {
			@Override
			public void onTakeCameraSelected() {
				openImagePicker(requestCode, ImagePickerActivity.REQUEST_IMAGE_CAPTURE);
			}

			@Override
			public void onChooseGallerySelected() {
				openImagePicker(requestCode, ImagePickerActivity.REQUEST_GALLERY_IMAGE);
			}
		});
	}

	/**
	 * Asks ImagePickerActivity for a 1:1 locked crop scaled to at most 1000 by 1000 pixels; the
	 * option extra selects camera or gallery.
	 */
	private void openImagePicker(int requestCode, int option) {
		Intent intent = new Intent(this, ImagePickerActivity.class);
		intent.putExtra("image_picker_option", option);
		intent.putExtra("lock_aspect_ratio", true);
		intent.putExtra("aspect_ratio_x", 1);
		intent.putExtra("aspect_ratio_Y", 1);
		// setting maximum bitmap width and height
		intent.putExtra("set_bitmap_max_width_height", true);
		intent.putExtra("max_width", 1000);
		intent.putExtra("max_height", 1000);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Routes results by request code. An image side reads the URI from the path extra and is
	 * marked uploaded only if the content resolver decodes it to a non-null bitmap. An
	 * IOException, or any result other than OK, leaves the side unchanged.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CAPTURE_IMAGE_FRONT) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getParcelableExtra("path");
				try {
					Bitmap bitmap = MediaStore.Images.Media
							.getBitmap(getContentResolver(), uri);

					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 50, bytes);
						bytes.toByteArray();
						showFrontImage(uri);
					}
				} catch (IOException e) {
				}
			}
		} else if(requestCode == CAPTURE_IMAGE_BACK) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getParcelableExtra("path");
				try {
					Bitmap bitmap = MediaStore.Images.Media
							.getBitmap(getContentResolver(), uri);

					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 50, bytes);
						bytes.toByteArray();
						showBackImage(uri);
					}

				} catch (IOException e) {
				}
			}
		} else if (requestCode == CAPTURE_DEBIT_CARD) {
			// -1 is Activity.RESULT_OK; the third step's card replaces this one, so the next Next
			// or Back sends its edits on again.
			if(resultCode == -1) {
				debitCard = data.getParcelableExtra("DEBIT_CARD_IN_BACK");
			}
		}

	}

	/**
	 * Saves the current input even if it fails the checks, returns the card as RESULT_OK under
	 * DEBIT_CARD_IN_BACK, the same key this class reads from the third step, and then plays the
	 * reverse slide animation.
	 */
	@Override
	public void onBackPressed() {
		saveFormToDebitCard();
		Intent intent = new Intent();
		intent.putExtra("DEBIT_CARD_IN_BACK", debitCard);
		setResult(Activity.RESULT_OK,intent);
		finish();
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	/**
	 * Acts only on request code 123 with the first permission granted, then opens the camera or
	 * gallery by comparing selectedProfileOption with the two profile option strings.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
		// setup dialog when grant permission
		if (requestCode == PERMISSION_REQUEST_CODE_OPEN_CAMERA && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if(selectedProfileOption.equals(getResources().getString(R.string.profile_take_photo))){
				openCamera();
			}else if(selectedProfileOption.equals(getResources().getString(R.string.profile_take_from_gallery))){
				openGallery();
			}
		}
	}

	/**
	 * Dialog id passed to showDialog as 121 by showDatePicker.
	 */
	static final int DIALOG_DOB = 121;
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_DOB:
				// The max date stops the picker at today, so a birth date in the future cannot be
				// picked.
				DatePickerDialog datePickerDialog =  new DatePickerDialog(this, dateSetListener, dobYear, dobMonth, dobDay);
				datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
				return datePickerDialog;
		}
		return null;
	}

	private int pendingImageRequestCode;

	/**
	 * Below Android 10 (Q) the request also asks for external storage write access, and from Q on
	 * it asks only for the camera. The picker opens only when all requested permissions are
	 * granted. A permanent denial shows the permission dialog from AppUtils, and a rationale
	 * prompt simply continues the request.
	 */
	private void requestImagePermission(int requestCode) {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
			Dexter.withActivity(this).withPermissions(
					Manifest.permission.CAMERA,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			).withListener(new MultiplePermissionsListener() {
				@Override
				public void onPermissionsChecked(MultiplePermissionsReport report) {
					if (report.areAllPermissionsGranted()) {
						openImagePicker(requestCode);
					}
					if (report.isAnyPermissionPermanentlyDenied()) {
						AppUtils.showPermissionDialog(ApplyNowKYCSecondctivity.this);
					}
				}

				@Override
				public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
					token.continuePermissionRequest();
				}
			}).check();
		}else{
			Dexter.withActivity(this).withPermissions(
					Manifest.permission.CAMERA
			).withListener(new MultiplePermissionsListener() {
				@Override
				public void onPermissionsChecked(MultiplePermissionsReport report) {
					if (report.areAllPermissionsGranted()) {
						openImagePicker(requestCode);
					}
					if (report.isAnyPermissionPermanentlyDenied()) {
						AppUtils.showPermissionDialog(ApplyNowKYCSecondctivity.this);
					}
				}

				@Override
				public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
					token.continuePermissionRequest();
				}
			}).check();
		}
	}


}
