/*
 * Collects the first page of a debit card application (title, names, address, billing proof,
 * correspondence address and state of residence), checks it, and hands it to
 * ApplyNowKYCSecondctivity inside a DebitCardData. onCreate wires the views, forces both switches
 * on through setDefaultState, and starts an asynchronous dropdown request whose reply in
 * onResponse fills the billing proof and state spinners and three lists that are only forwarded. A
 * billing proof image goes through a permission check, then ImagePickerActivity, and comes back in
 * onActivityResult, which stores its Uri and marks the proof as uploaded. When the second screen
 * returns its DebitCardData under request 500, the next tap on Next updates that object instead of
 * making a new one, and flags it as coming back.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SnowHomeActivity;
import app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.wallet.ui.DebouncedClickListener;

import app.model.DebitCardData;
import app.model.KeyValueItem;

/**
 * ApiCallback is how ApiRequestTask hands the dropdown reply back, through the two-argument
 * onResponse.
 */
public class ApplyNowKYCFirstActivity extends SnowHomeActivity implements ApiCallback {

	private ImageView backButton;
	private EditText firstName, lastName, address, correspondenceAddress, residenceOther;
	private Switch passportSwitch, correspondenceSwitch;
	private Button nextButton;
	private Spinner titleSpinner, billingProofSpinner, stateSpinner;
	private ImageButton titleSpinnerButton,billingProofSpinnerButton, stateSpinnerButton;
	private ImageView billingProofUploadButton;
	private TextView billingProofLabel;
	private ArrayList<String> titles;
	private ArrayAdapter<String> titleAdapter;
	private ArrayList<KeyValueItem> billingProofs, stateOptions;
	private ArrayAdapter<KeyValueItem> billingProofAdapter, stateAdapter;
	/**
	 * Set true only by a successful image result in onActivityResult. Either switch position of
	 * the passport switch resets it to false. Next checks it only while the passport switch is
	 * off.
	 */
	private boolean billingProofUploaded = false;
	private TextView stateError;
	/**
	 * A one-shot flag. Next sets it so the scroll listener skips clearing focus once, keeping the
	 * focus that a failed check just requested. The listener then resets it.
	 */
	private boolean skipFocusClear = false;

	/**
	 * Request code 100. pickImageFromGallery and openCamera also use a literal 100, so all three
	 * results reach the same branch of onActivityResult.
	 */
	private static int RESULT_LOAD_IMAGE = 100;
	private Uri imageUri;
	/**
	 * Null until the first valid Next. After that it is either the object built by collectFormData
	 * or the one returned by the second screen.
	 */
	private DebitCardData debitCard;
	/**
	 * True when collectFormData finds a debitCard already set, which only happens after the second
	 * screen returned one.
	 */
	private boolean fromBack;

	private LinearLayout billingProofLayout;
	private ArrayList<KeyValueItem> preferredBranches;
	private ArrayList<KeyValueItem> sourceOfFunds;
	private ArrayList<KeyValueItem> monthlyInflows;
	private String identificationNo,mobileNo,identificationType;
	private String selectedAction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply_now_kycfirst);

		backButton = (ImageView) findViewById(R.id.btnBack);
		backButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Goes through onBackPressed so the back arrow also shows the leave confirmation
				// instead of closing at once.
				onBackPressed();
			}
		});

		// The three values are forwarded unchanged to the second screen. getStringExtra gives null
		// for a missing key, and they are not checked here.
		identificationNo = getIntent().getStringExtra("IdentificationNo");
		mobileNo = getIntent().getStringExtra("MobileNo");
		identificationType = getIntent().getStringExtra("IdentificationType");
		
		disableAutofill();
		// setupViews must run before setDefaultState, which uses the switches, spinners and fields
		// it looks up.
		setupViews();
		setDefaultState();
		// The dropdown request is asynchronous. Until onResponse runs, the billing proof and
		// state spinners hold only their placeholders.
		loadDropDownCategories();
	}
	
	@SuppressLint("WrongConstant")
	public void disableAutofill() {
		// setImportantForAutofill exists only from API 26 (O), so older devices skip it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		}
	}

	private void setupViews() {
		// One dialog serves every Next check that shows a message. Its message is replaced before
		// each show.
		final WalletError dialog = new WalletError();
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				dialog.dismiss();
			}
		});

		NonFocusingScrollView scrollView = findViewById(R.id.ScrollView01);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				View currentFocus = getCurrentFocus();
				if (currentFocus != null) {
					// Any scroll normally drops the current focus. After a Next tap the first
					// scroll keeps it, and the flag is spent.
					if (!skipFocusClear) {
						currentFocus.clearFocus();
					} else {
						skipFocusClear = false;
					}
                }
			}
		});

		firstName = (EditText) findViewById(R.id.txtFirstName);

		firstName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Only an empty field is flagged, and only when it loses focus; a field holding
				// spaces passes, here and at Next.
				if (!hasFocus && firstName.getText().toString().length() == 0) {
					firstName.setError(getResources().getString(R.string.please_debit_firstname_empty));

				}
			}
		});


		lastName = (EditText) findViewById(R.id.txtLastName);

		lastName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus && lastName.getText().toString().length() == 0) {
					lastName.setError(getResources().getString(R.string.please_debit_lastname_empty));

				}
			}
		});


		address = (EditText) findViewById(R.id.txtAddress);
		address.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus && address.getText().toString().length() == 0) {
					address.setError(getResources().getString(R.string.please_debit_address_empty));
				}
			}
		});

		passportSwitch = (Switch) findViewById(R.id.switchPassport);
		billingProofLayout = (LinearLayout) findViewById(R.id.billingProof);
		passportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked means the billing proof is not needed: the proof section is dimmed and
				// reset. Unchecked enables it. Both paths clear the uploaded flag.
				if (isChecked) {
					disableBillingProof();
				} else {
					enableBillingProof();
				}
			}
		});

		titleSpinner = findViewById(R.id.spinnerTitle);
		titleSpinner.setFocusable(true);

		titleSpinnerButton = findViewById(R.id.btnSpinnerTitle);
		titleSpinnerButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				titleSpinner.performClick();
			}
		});

		preferredBranches = new ArrayList<>();
		sourceOfFunds = new ArrayList<>();
		monthlyInflows = new ArrayList<>();

		// Index 0 is the placeholder, and the kys_title entries follow at 1..n. collectFormData
		// stores the chosen index, not the text.
		titles = new ArrayList<String>();
		titles.add(getResources().getString(R.string.title));
		String[] arrayTmp = getResources().getStringArray(R.array.kys_title);
		for (int i = 0; i < arrayTmp.length; i++) {
			titles.add(arrayTmp[i]);
		}

		titleAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_left_align, titles) {
			@Override
			public boolean isEnabled(int position) {
				// The placeholder cannot be chosen from the dropdown, so position 0 only means
				// that nothing was picked yet.
				if (position == 0) {
					return false;
				} else {
					return true;
				}
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView;

				if (position == 0) {
					mTextView.setTextColor(Color.GRAY);
				} else {
					mTextView.setTextColor(getResources().getColor(R.color.home_black));
				}

				return mView;
			}
		};

		titleAdapter.setDropDownViewResource(R.layout.spinner_item_left_align);
		titleSpinner.setAdapter(titleAdapter);
		titleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				TextView mTextView = (TextView) v;

				// Only the placeholder is grayed in the closed spinner. Other selections keep the
				// layout's text color.
				if (pos == 0) {
					mTextView.setTextColor(Color.GRAY);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		billingProofSpinner = (Spinner) findViewById(R.id.spinnerSpinnerBillingProof);

		billingProofSpinnerButton = findViewById(R.id.btnSpinnerBillingProof);
		billingProofSpinnerButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				billingProofSpinner.performClick();
			}
		});

		billingProofUploadButton = findViewById(R.id.btnBillingProofUpload);
		billingProofLabel = (TextView) findViewById(R.id.lblProofUpload);
		billingProofUploadButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Passes the field value 100. The parameter of the same name in
				// requestPermissionsAndPickImage is not used by the code after it.
				requestPermissionsAndPickImage(RESULT_LOAD_IMAGE);
			}
		});

		correspondenceSwitch = (Switch) findViewById(R.id.switchAddressC);
		correspondenceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					disableCorrespondenceAddress();
				} else {
					enableCorrespondenceAddress();
				}
			}
		});

		correspondenceAddress = (EditText) findViewById(R.id.txtAddressCorrespondence);

		stateSpinner = (Spinner) findViewById(R.id.spinnerStateOfResidence);

		stateSpinnerButton = findViewById(R.id.btnSpinnerStateOfResidence);
		stateSpinnerButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				stateSpinner.performClick();
			}
		});

		billingProofs = new ArrayList<KeyValueItem>();
		// Placeholder with key "0" at index 0. onResponse appends the server options after it, so
		// they start at position 1.
		billingProofs.add(new KeyValueItem("0", getResources().getString(R.string.billing_proof)));
		setupBillingProofSpinner();

		stateOptions = new ArrayList<KeyValueItem>();
		stateOptions.add(new KeyValueItem("0", getResources().getString(R.string.state_of_residance)));
		// The state spinner starts with only its placeholder. Setting the adapter fires the
		// selection listener, which disables residenceOther.
		setupStateSpinner();

		residenceOther = (EditText) findViewById(R.id.txtResidence);

		nextButton = (Button) findViewById(R.id.btnNext);
		nextButton.setOnClickListener(new DebouncedClickListener() {
			public void onSafeClick(View view) {

				// Set before the checks so a scroll caused by a requestFocus below keeps the focus
				// on the failing field.
				skipFocusClear = true;
				
				// The checks run in screen order and the first failure wins. Only one error is
				// shown per tap, and the form moves on only when every check passes.
				if (titleSpinner.getSelectedItemPosition() == 0) {
					titleSpinner.requestFocus();
					dialog.setMessage(getResources().getString(R.string.select_title));
					dialog.show(getFragmentManager(), "verify_error");
				} else if (firstName.getText().toString().length() == 0) {
					firstName.requestFocus();
					firstName.setError(getResources().getString(R.string.please_debit_firstname_empty));
				} else if (lastName.getText().toString().length() == 0) {
					lastName.requestFocus();
					lastName.setError(getResources().getString(R.string.please_debit_lastname_empty));
				} else if (address.getText().toString().length() == 0) {
					address.requestFocus();
					address.setError(getResources().getString(R.string.please_debit_address_empty));
				} else if (!passportSwitch.isChecked() && billingProofSpinner.getSelectedItemPosition() == 0) {
					dialog.setMessage(getResources().getString(R.string.select_billing_proof_type));
					dialog.show(getFragmentManager(), "verify_error");
				} else if (!passportSwitch.isChecked() && !billingProofUploaded) {
					billingProofLabel.setVisibility(View.VISIBLE);
					billingProofLabel.setError(getResources().getString(R.string.please_upload_billing_proof));
					billingProofLabel.requestFocus();
				} else if (!correspondenceSwitch.isChecked() && correspondenceAddress.getText().length() == 0) {
					correspondenceAddress.requestFocus();
					correspondenceAddress.setError(getResources().getString(R.string.please_debit_correspond_address_empty));
				} else if (stateSpinner.getSelectedItemPosition() == 0) {
					stateSpinner.requestFocus();
					dialog.setMessage(getResources().getString(R.string.select_state_of_residence));
					dialog.show(getFragmentManager(), "verify_error");
				} else if (stateSpinner.getSelectedItemPosition() == 3 && residenceOther.getText().length() == 0) {
					residenceOther.requestFocus();
					residenceOther.setError(getResources().getString(R.string.please_debit_core_address_empty));
				} else {
					// Must run before the Intent is built: it creates debitCard on the first pass
					// and sets fromBack, and both are sent as extras.
					collectFormData();
					Intent intent = new Intent(ApplyNowKYCFirstActivity.this, ApplyNowKYCSecondctivity.class);
					intent.putExtra("DebitCard", debitCard);
					intent.putExtra("FromBack", fromBack);
					// Inflow options go under "PreferredBranch" and branches under "MonthlyInFlow"
					intent.putParcelableArrayListExtra("PreferredBranch",monthlyInflows);
					intent.putParcelableArrayListExtra("MonthlyInFlow",preferredBranches);
					intent.putParcelableArrayListExtra("SourceOfFunds",sourceOfFunds);
					intent.putExtra("IdentificationNo",identificationNo);
					intent.putExtra("MobileNo",mobileNo);
					intent.putExtra("IdentificationType",identificationType);
					// The second screen's result comes back in onActivityResult under code 500 and
					// may replace debitCard.
					startActivityForResult(intent, 500);
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				}

			}
		});
	}

	/**
	 * The parameter hides the field of the same name. Before Q, the picker opens only after both
	 * camera and storage are granted. From Q on, only the camera must be granted.
	 */
	private void requestPermissionsAndPickImage(int RESULT_LOAD_IMAGE) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			Dexter.withActivity(this).withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new MultiplePermissionsListener() {
				@Override
				public void onPermissionsChecked(MultiplePermissionsReport report) {
					// The two checks are independent. The picker opens only if every requested
					// permission is granted, and a permanent denial shows AppUtils' permission
					// dialog.
					if (report.areAllPermissionsGranted()) {
						openImagePicker();
					}

					if (report.isAnyPermissionPermanentlyDenied()) {
						AppUtils.showPermissionDialog(ApplyNowKYCFirstActivity.this);
					}
				}

				@Override
				public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
					// Goes on with the system prompt without showing any custom rationale first.
					token.continuePermissionRequest();
				}
			}).check();
		} else {
			Dexter.withActivity(this).withPermissions(Manifest.permission.CAMERA).withListener(new MultiplePermissionsListener() {
				@Override
				public void onPermissionsChecked(MultiplePermissionsReport report) {
					if (report.areAllPermissionsGranted()) {
						openImagePicker();
					}

					if (report.isAnyPermissionPermanentlyDenied()) {
						AppUtils.showPermissionDialog(ApplyNowKYCFirstActivity.this);
					}
				}

				@Override
				public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
					token.continuePermissionRequest();
				}
			}).check();
		}
	}

	private void openImagePicker() {
		// The chooser dialog calls back with the user's choice, which becomes the option constant
		// for the Intent overload.
		ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.ImagePickerCallback() {
			@Override
			public void onTakeCameraSelected() {
				openImagePicker(ImagePickerActivity.REQUEST_IMAGE_CAPTURE);
			}

			@Override
			public void onChooseGallerySelected() {
				openImagePicker(ImagePickerActivity.REQUEST_GALLERY_IMAGE);
			}
		});
	}

	private void openImagePicker(int option) {

		Intent intent = new Intent(ApplyNowKYCFirstActivity.this, ImagePickerActivity.class);
		intent.putExtra("image_picker_option", option);

		// setting aspect ratio
		intent.putExtra("lock_aspect_ratio", true);
		intent.putExtra("aspect_ratio_x", 1);
		intent.putExtra("aspect_ratio_Y", 1);

		// setting maximum bitmap width and height
		intent.putExtra("set_bitmap_max_width_height", true);
		intent.putExtra("max_width", 1000);
		intent.putExtra("max_height", 1000);

		// The picked, cropped image comes back in onActivityResult under this code, in the "path"
		// extra.
		startActivityForResult(intent, RESULT_LOAD_IMAGE);
	}

	private void loadDropDownCategories() {
		// This GET sends no parameters and no extra headers. The reply arrives in onResponse.
		List<Object> requestParams = new ArrayList<Object>(2);
		HashMap<String, String> headers = new HashMap<String, String>();
		ApiRequestTask getDropDowns = new ApiRequestTask(headers, "api/ApplyNow/GetAllDropDownCategories", ApplyNowKYCFirstActivity.this, "GET", false,
			false, false);

		getDropDowns.execute(requestParams);
	}

	private void collectFormData() {
		// The first pass builds a new DebitCardData. Later passes overwrite the fields of the
		// existing object, which may have come back from the second screen.
		if (debitCard == null) {
			fromBack = false;
			debitCard = new DebitCardData();
		} else {
			fromBack = true;
		}
		// The index as text. For example, the second kys_title entry sits at position 2 and is
		// stored as "2".
		debitCard.setTitle(titleSpinner.getSelectedItemPosition() + "");
		debitCard.setFirstName(firstName.getText().toString());
		debitCard.setLastName(lastName.getText().toString());
		debitCard.setAddress(address.getText().toString());
		debitCard.setUsePassportAddress(passportSwitch.isChecked());
		// When the passport switch is on, the spinner was reset to 0, so the stored key is the
		// placeholder's "0".
		KeyValueItem billingProof = (KeyValueItem) billingProofSpinner.getSelectedItem();
		debitCard.setBillingProofType(billingProof.getKey() + "");
		// Null until an image result arrives. Later toggles of the passport switch do not clear
		// it.
		debitCard.setBillingProofUri(imageUri);
		debitCard.setSameCorrespondenceAddress(correspondenceSwitch.isChecked());
		debitCard.setCorrespondenceAddress(correspondenceAddress.getText().toString());
		// Both the item's toString and its key are stored. With the placeholder, validation stops
		// earlier, so a real option is always selected here.
		debitCard.setStateOfResidence(stateSpinner.getSelectedItem().toString());
		KeyValueItem state = (KeyValueItem) stateSpinner.getSelectedItem();
		debitCard.setStateOfResidenceId(state.getKey());
		debitCard.setResidenceOther(residenceOther.getText().toString());
	}

	private void setDefaultState() {
		// setChecked fires the listeners only when the state changes. The explicit disable calls
		// below apply the disabled look even if the layout had the switches already on.
		correspondenceSwitch.setChecked(true);
		passportSwitch.setChecked(true);
		disableBillingProof();
		disableCorrespondenceAddress();
		disableResidenceOther();
		// Hides the upload status label until a proof is needed and an image has been returned.
		billingProofLabel.setVisibility(View.GONE);
	}

	private void disableCorrespondenceAddress() {
		correspondenceAddress.setEnabled(false);
		correspondenceAddress.setHint(getResources().getString(R.string.correspondence_address));
		correspondenceAddress.setBackgroundColor(getResources().getColor(R.color.disable));
		correspondenceAddress.setError(null);
		// Clearing the text means that switching back on or off never keeps an old correspondence
		// address.
		correspondenceAddress.setText("");
	}

	/**
	 * Unlike the correspondence field, this does not clear the text. The state spinner's listener
	 * clears it on every selection.
	 */
	private void disableResidenceOther() {
		residenceOther.setEnabled(false);
		residenceOther.setHint(getResources().getString(R.string.residence_other));
		residenceOther.setBackgroundColor(getResources().getColor(R.color.disable));
		residenceOther.setError(null);
	}

	private void enableCorrespondenceAddress() {
		correspondenceAddress.setEnabled(true);
		correspondenceAddress.setHint(getResources().getString(R.string.correspondence_address_mandatory));
		correspondenceAddress.setBackgroundColor(Color.WHITE);
		correspondenceAddress.setError(null);
		correspondenceAddress.setText("");
	}

	private void enableResidenceOther() {
		residenceOther.setEnabled(true);
		residenceOther.setHint(getResources().getString(R.string.residence_other_mandetary));
		residenceOther.setBackgroundColor(Color.WHITE);
		residenceOther.setError(null);
	}

	private void disableBillingProof() {
		billingProofSpinner.setEnabled(false);
		if (stateError != null) {
			stateError.setError(null);
		}
		// Back to the placeholder, so a later enable starts with no type picked.
		billingProofSpinner.setSelection(0);
		billingProofSpinnerButton.setEnabled(false);
		billingProofUploadButton.setEnabled(false);
		// A zero-length alpha animation from 0.5 to 0.5 with fillAfter keeps the whole section
		// drawn at half opacity after it ends.
		Animation alpha = new AlphaAnimation(0.5f, 0.5f);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		billingProofLayout.startAnimation(alpha);
		// Any uploaded image no longer counts once the section is disabled, so re-enabling asks
		// for a new upload.
		billingProofUploaded = false;
		billingProofLabel.setError(null);
		billingProofLabel.setVisibility(View.GONE);
	}

	private void enableBillingProof() {
		billingProofSpinner.setEnabled(true);
		if (stateError != null) {
			stateError.setError(null);
		}
		billingProofSpinner.setSelection(0);
		billingProofSpinnerButton.setEnabled(true);
		billingProofUploadButton.setEnabled(true);
		// The same fill-after trick at full opacity undoes the dim left by disableBillingProof.
		Animation alpha = new AlphaAnimation(1.0f, 1.0f);
		alpha.setDuration(0);
		alpha.setFillAfter(true);
		billingProofLayout.startAnimation(alpha);
		billingProofUploaded = false;
		billingProofLabel.setError(null);
		billingProofLabel.setVisibility(View.GONE);
	}

	private void setupBillingProofSpinner() {
		// Called twice: from setupViews with only the placeholder, and from onResponse after
		// options are appended. Each call builds a new adapter and listener over the same list.
		billingProofAdapter = new ArrayAdapter<KeyValueItem>(this, R.layout.spinner_item_left_align,
			billingProofs) {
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
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView;
				// Checks the view for null before coloring, unlike the title and state adapters.
				if (mTextView != null) {
					if (position == 0) {
						mTextView.setTextColor(Color.GRAY);
					} else {
						mTextView.setTextColor(getResources().getColor(R.color.home_black));
					}
				}

				return mView;
			}
		};

		billingProofAdapter.setDropDownViewResource(R.layout.spinner_item_left_align);
		billingProofSpinner.setAdapter(billingProofAdapter);
		billingProofSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				TextView mTextView = (TextView) v;
				if (mTextView != null) {
					if (pos == 0) {
						mTextView.setTextColor(Color.GRAY);
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	private void setupStateSpinner() {
		stateAdapter = new ArrayAdapter<KeyValueItem>(ApplyNowKYCFirstActivity.this, R.layout.spinner_item_left_align, stateOptions) {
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
				View mView = super.getDropDownView(position, convertView, parent);
				TextView mTextView = (TextView) mView;

				if (position == 0) {
					mTextView.setTextColor(Color.GRAY);
				} else {
					mTextView.setTextColor(getResources().getColor(R.color.home_black));
				}

				return mView;
			}
		};

		stateAdapter.setDropDownViewResource(R.layout.spinner_item_left_align);
		stateSpinner.setAdapter(stateAdapter);
		stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
				// Every selection, including the one fired when the adapter is set, empties the
				// residence field and clears its error.
				residenceOther.setError(null);
				residenceOther.setText("");

				TextView mTextView = (TextView) v;

				if (mTextView != null) {
					if (pos == 0) {
						mTextView.setTextColor(Color.GRAY);
					}
				}

				// The same position 3 rule as Next: only that choice enables the field; every
				// other position disables it.
				if (pos == 3) {
					enableResidenceOther();
				} else {
					disableResidenceOther();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}

	@Override
	public void onResponse(String result, int responseCode) {
		final WalletError dialog = new WalletError();
		dialog.setTitle(getResources().getString(R.string.app_name));
		dialog.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent(ApplyNowKYCFirstActivity.this, LoginActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("ISTIMEOUT", false);
				intent.putExtras(bundle);
				startActivity(intent);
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

		// 401 and 408 show the reply text and then send the user to login. A 500 shows the reply
		// text and stays on this screen.
		if (responseCode == 401 || responseCode == 408) {
			dialog.setMessage(result);
			dialog.show(getFragmentManager(), "verify_error");
		} else if (responseCode == 500) {
			errorDialog.setMessage(result);
			errorDialog.show(getFragmentManager(), "verify_error");
		} else {

			try {
				JSONObject obj = new JSONObject(result);

				final String statusCode = obj.getString("statusCode");
				// The status is compared as text with ApiRequestTask.enabledValue. Any other value
				// shows the server message.
				if (statusCode.equals(ApiRequestTask.enabledValue)) {

					JSONObject data = obj.getJSONObject("data");
					// Items are appended after the placeholder, not replaced, so a second reply
					// would add them again. A missing key throws into the catch below, leaving any
					// lists already filled as they are.
					JSONArray billingProofTmp = data.getJSONArray("billingProof");
					for (int i = 0; i < billingProofTmp.length(); i++) {
						JSONObject billing = billingProofTmp.getJSONObject(i);
						KeyValueItem item = new KeyValueItem(billing.getString("key"), billing.getString("value"));
						billingProofs.add(item);
					}
					// Rebuilds the adapter now that the list holds the server options, so the
					// spinner shows them.
					setupBillingProofSpinner();

					JSONArray states = data.getJSONArray("statusOfResidence");
					for (int i = 0; i < states.length(); i++) {
						JSONObject stateTmp = states.getJSONObject(i);
						KeyValueItem item = new KeyValueItem(stateTmp.getString("key"), stateTmp.getString("value"));
						stateOptions.add(item);
					}
					setupStateSpinner();

					//monthly

					JSONArray InflowArray = data.getJSONArray("anticipatedMonthlyInflow");
					for (int i = 0; i < InflowArray.length(); i++) {
						JSONObject tmp = InflowArray.getJSONObject(i);
						KeyValueItem item = new KeyValueItem(tmp.getString("key"), tmp.getString("value"));
						monthlyInflows.add(item);
					}

					//source of funds
					JSONArray sourceArray = data.getJSONArray("sourceOfFunds");
					for (int i = 0; i < sourceArray.length(); i++) {
						JSONObject tmp = sourceArray.getJSONObject(i);
						KeyValueItem item = new KeyValueItem(tmp.getString("key"), tmp.getString("value"));
						sourceOfFunds.add(item);
					}

					//preferred branches
					JSONArray preferredArray = data.getJSONArray("preferredBranch");
					for (int i = 0; i < preferredArray.length(); i++) {
						JSONObject tmp = preferredArray.getJSONObject(i);
						KeyValueItem item = new KeyValueItem(tmp.getString("key"), tmp.getString("value"));
						preferredBranches.add(item);
					}


				} else {
					String resultTmp = obj.getString("message");
					// An empty message falls back to the generic error string. A missing "message"
					// key throws and is handled by the catch.
					if (resultTmp == null || resultTmp.length() == 0) {
						resultTmp = getResources().getString(R.string.error);
					}
					errorDialog.setMessage(resultTmp);
					errorDialog.show(getFragmentManager(), "verify_error");
				}
			} catch (Exception e) {
				errorDialog.setMessage(getResources().getString(R.string.communication_error_message));
				errorDialog.show(getFragmentManager(), "verify_error");
			}
		}
	}

	@Override
	public void onResponse(String message, int code, int totalSize) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 100 also covers the gallery and camera Intents started below, and all of them are
		// read through the "path" extra.
		if (requestCode == RESULT_LOAD_IMAGE) {
			if (resultCode == RESULT_OK) {
				Uri selectedImage = data.getParcelableExtra("path");
				Bitmap bitmap = null;
				try {
					// The image is decoded from the Uri. imageUri changes only for a non-null
					// bitmap, while the label and flag below are set after any read that does not
					// throw.
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					if (bitmap != null) {
						bitmap.compress(Bitmap.CompressFormat.PNG, 50, baos);
						byte[] b = baos.toByteArray();
						imageUri = selectedImage;
					}
					billingProofLabel.setVisibility(View.VISIBLE);
					billingProofUploaded = true;
					billingProofLabel.setError(null);
					billingProofLabel.setText(getResources().getString(R.string.billing_proof_upload));

				} catch (IOException e) {

				}
			}
		}
		// The second screen returns its DebitCardData. The next Next then updates that object and
		// sets fromBack to true. A non-OK result keeps the current debitCard.
		if (requestCode == 500) {
			if (resultCode == RESULT_OK) {
				debitCard = data.getParcelableExtra("DEBIT_CARD_IN_BACK");
			}
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called. The screen closes only when the user confirms, and
		// Cancel just closes the dialog.
		final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
		confirmation.setTitle(getResources().getString(R.string.app_name));
		confirmation.setMessage(getResources().getString(R.string.debit_card_kyc_back_confirmation_without_loss_Information));
		confirmation.setOkListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				confirmation.dismiss();
				finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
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

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Acts only on request code 123 and only on the first grant result. The action text then
		// picks between camera and gallery.
		if (requestCode == 123 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (selectedAction.equals(getResources().getString(R.string.profile_take_photo))) {
				openCamera();
			} else if (selectedAction.equals(getResources().getString(R.string.profile_take_from_gallery))) {
				pickImageFromGallery();
			}
		}
	}

	private void pickImageFromGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Code 100 sends this result to the image branch of onActivityResult.
		startActivityForResult(Intent.createChooser(intent, "Select File"), 100);
	}

	private void openCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Also uses code 100, so the capture result is handled by the same image branch.
		startActivityForResult(intent, 100);
	}
}
