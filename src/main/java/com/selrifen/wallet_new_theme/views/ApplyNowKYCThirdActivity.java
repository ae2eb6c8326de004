/*
 * Runs the third know-your-customer step of a debit card application: a politically-exposed-person
 * answer, source of funds, expected monthly inflow, preferred branch, a profile photo and a
 * swipe-to-verify seek bar. onCreate reads a DebitCardData, three option lists and identification
 * strings from the intent, then setupViews binds the widgets, and restoreFormState re-selects what
 * the DebitCardData already holds. Next checks the fields in a fixed order and, once the bar is
 * fully swiped, writes the choices back into DebitCardData and forwards it to
 * ApplyNowDeclarationActivity. Back writes the same data and returns it as this screen's result.
 * Every spinner keeps a grey, unselectable hint at position 0, so position 0 means nothing has
 * been chosen.
 */
package com.selrifen.wallet_new_theme.views;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterBuilder;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.NonFocusingScrollView;
import com.selrifen.wallet_new_theme.custom.WalletError;

import app.config.SnowHomeActivity;
import app.wallet.ui.DebouncedClickListener;
import app.util.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.model.DebitCardData;
import app.model.KeyValueItem;

/**
 * Screen state lives in the fields below, and debitCard is the only object carried to the next or
 * previous step.
 */
public class ApplyNowKYCThirdActivity extends SnowHomeActivity {
    private ImageView backButton;

    //firstfield
    private Spinner exposedPersonSpinner;
    /**
     * Arrow button beside the spinner, and each of these buttons opens its spinner's dropdown
     * through performClick.
     */
    private ImageButton exposedPersonButton;
    /**
     * Holds three fixed strings: prompt at 0, yes at 1, no at 2, and only position 1 makes the
     * detail field required.
     */
    private ArrayAdapter<String> exposedPersonAdapter;
    /**
     * Free-text detail, editable only while the spinner shows yes.
     */
    private EditText exposedPersonDetail;

    //Second Field
    private Spinner sourceOfFundsSpinner;
    private ImageButton sourceOfFundsButton;
    /**
     * Wraps sourceOfFundsOptions after a hint item has been inserted at index 0, so list index and
     * spinner position match.
     */
    private ArrayAdapter<KeyValueItem> sourceOfFundsAdapter;
    /**
     * Free-text detail, editable only while the source-of-funds spinner is at position 9.
     */
    private EditText sourceOfFundsDetail;

    //Third Field
    private Spinner monthlyInFlowSpinner;
    private ImageButton monthlyInFlowButton;
    private ArrayAdapter<KeyValueItem> monthlyInFlowAdapter;

    //forth field
    private Spinner preferredBranchSpinner;
    private ImageButton preferredBranchButton;
    private ArrayAdapter<KeyValueItem> preferredBranchAdapter;

    //fifth field
    private TextView profileUploadLabel;
    private ImageView profileImageView;

    //sixth field
    private Button nextButton;

    /**
     * Matches letters, digits, dot, underscore or hyphen, then "@", lowercase letters, one or more
     * dots and lowercase letters.
     */
    String emailPattern = "[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+";

    /**
     * Application data shared across the steps; read from the intent, updated by
     * saveFormToDebitCard, then sent forward or returned on back.
     */
    private DebitCardData debitCard;

    /**
     * These three lists come from intent extras; each setup method prepends a hint item, and a
     * null extra becomes an empty list with no hint.
     */
    private ArrayList<KeyValueItem> preferredBranches;
    private ArrayList<KeyValueItem> monthlyInFlows;
    private ArrayList<KeyValueItem> sourceOfFundsOptions;

    /**
     * Set by restoreFormState or a successful image result; Next blocks until it is true.
     */
    private boolean profileImageSelected = false;
    /**
     * Read from the intent and passed unchanged to the declaration screen.
     */
    private String identificationNo, mobileNo, identificationType;
    private SeekBar verificationSeekBar;
    /**
     * Mirrors the seek bar; Next continues only when it equals the bar's maximum of 100.
     */
    private int verificationProgress = 0;
    /**
     * Last picked image; copied into debitCard only when non-null, so an image restored from
     * debitCard is not overwritten by null.
     */
    private Uri imageUri;

    // Photo option compared in onRequestPermissionsResult
    private String pendingPhotoOption;

    /**
     * Set by Next so that the scroll caused by requesting focus on an invalid field does not at
     * once clear that focus; the scroll listener consumes it once.
     */
    private boolean suppressFocusClear = false;

    /**
     * Shows the camera-or-gallery choice; both choices start ImagePickerActivity with request code
     * 100, whose result onActivityResult handles.
     */
    private void showImagePicker() {
        ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.ImagePickerCallback() {
            @Override
            public void onTakeCameraSelected() {
                launchCameraPicker();
            }

            @Override
            public void onChooseGallerySelected() {
                launchGalleryPicker();
            }
        });
    }

    /**
     * Clearing the error keeps a stale validation message off a field the user can no longer edit;
     * the hint without "*" marks it optional.
     */
    private void disableSourceOfFundsDetail() {
        sourceOfFundsDetail.setEnabled(false);
        sourceOfFundsDetail.setBackgroundColor(getResources().getColor(R.color.disable));
        sourceOfFundsDetail.setHint(getResources().getString(R.string.source_of_funds_if_not));
        sourceOfFundsDetail.setError(null);
    }

    /**
     * Appending "*" to the hint marks the field as required, matching the Next check for this
     * field.
     */
    private void enableSourceOfFundsDetail() {
        sourceOfFundsDetail.setEnabled(true);
        sourceOfFundsDetail.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        sourceOfFundsDetail.setHint(getResources().getString(R.string.source_of_funds_if_not)+"*");
        sourceOfFundsDetail.setError(null);
    }

    /**
     * Builds the yes/no spinner from string resources and ties its selection to the detail field.
     */
    private void setupExposedPersonSpinner() {
        ArrayList<String> options = new ArrayList<>();
        options.add(getResources().getString(R.string.politically_exposed_person));
        options.add(getResources().getString(R.string.yes_1));
        options.add(getResources().getString(R.string.no));

        exposedPersonAdapter = new ArrayAdapter<String>(this,R.layout.spinner_item_left_align, options) {

            // Returning false for position 0 keeps the prompt visible as the initial choice but
            // not pickable from the dropdown.
            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows are recoloured on every call because convertView may be reused
                // from another position.
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(position == 0 ? Color.GRAY : getResources().getColor(R.color.home_black));
                return view;
            }
        };

        exposedPersonAdapter.setDropDownViewResource(R.layout.spinner_item_left_align);
        exposedPersonSpinner.setAdapter(exposedPersonAdapter);

        exposedPersonSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Any selection other than the saved one discards the previous detail text, so
                // the text restored with the saved selection is kept.
                if (position != debitCard.getExposedPersonPosition()) {
                    exposedPersonDetail.setText("");
                }

                // The cast assumes the selected view is a TextView, which is how the prompt is
                // greyed in the closed spinner.
                TextView tv = (TextView) view;
                if (position==0){
                    tv.setTextColor(Color.GRAY);
                }
                // Position 1 (yes) enables the detail; both the prompt and no disable it and clear
                // its error.
                if (position == 1) {
                    enableExposedPersonDetail();
                }
                else {
                    disableExposedPersonDetail();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Prepends the hint to the intent list in place, so a list [A, B] becomes [hint, A, B] and A
     * sits at position 1.
     */
    private void setupMonthlyInFlowSpinner() {
        if(monthlyInFlows!=null) {
            monthlyInFlows.add(0,new KeyValueItem("0",getResources().getString(R.string.anticipate_monthly_inflow)));
        }
        else{
            monthlyInFlows = new ArrayList<KeyValueItem>();
        }

        // The adapter keeps a reference to monthlyInFlows, so the hint at index 0 is what position
        // 0 shows and isEnabled hides from selection.
        monthlyInFlowAdapter = new ArrayAdapter<KeyValueItem>(this, R.layout.spinner_item_left_align, monthlyInFlows) {
            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(position == 0 ? Color.GRAY : getResources().getColor(R.color.home_black));
                return view;
            }
        };

        monthlyInFlowAdapter.setDropDownViewResource(R.layout.spinner_item_left_align);
        monthlyInFlowSpinner.setAdapter(monthlyInFlowAdapter);

        monthlyInFlowSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the hint row needs recolouring; real selections keep the layout's own text
                // colour.
                TextView tv = (TextView) view;
                if(position==0) {
                    tv.setTextColor(Color.GRAY);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Same pattern as the monthly inflow spinner: a hint at index 0, then the branches from the
     * intent at positions 1 and up.
     */
    private void setupPreferredBranchSpinner() {
        if(preferredBranches!=null) {
            preferredBranches.add(0,new KeyValueItem("0",getResources().getString(R.string.prefferd_branch)));
        }
        else{
            preferredBranches = new ArrayList<KeyValueItem>();
        }

        preferredBranchAdapter = new ArrayAdapter<KeyValueItem>(this, R.layout.spinner_item_left_align, preferredBranches) {
            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(position == 0 ? Color.GRAY : getResources().getColor(R.color.home_black));
                return view;
            }
        };

        preferredBranchAdapter.setDropDownViewResource(R.layout.spinner_item_left_align);
        preferredBranchSpinner.setAdapter(preferredBranchAdapter);

        // The listener only greys the hint; the branch choice is read later by Next and
        // saveFormToDebitCard.
        preferredBranchSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView tv = (TextView) view;
                if (position==0){
                    tv.setTextColor(Color.GRAY);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Same hint-at-zero pattern, plus control of the free-text detail field.
     */
    private void setupSourceOfFundsSpinner() {
        if(sourceOfFundsOptions!=null){
            sourceOfFundsOptions.add(0,new KeyValueItem("0",getResources().getString(R.string.source_of_funds)));
        }
        else{
            sourceOfFundsOptions=new ArrayList<KeyValueItem>();
        }
        sourceOfFundsAdapter = new ArrayAdapter<KeyValueItem>(this, R.layout.spinner_item_left_align, sourceOfFundsOptions) {
            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView textView = (TextView) view;
                textView.setTextColor(position == 0 ? Color.GRAY : getResources().getColor(R.color.home_black));
                return view;
            }
        };

        sourceOfFundsAdapter.setDropDownViewResource(R.layout.spinner_item_left_align);
        sourceOfFundsSpinner.setAdapter(sourceOfFundsAdapter);

        sourceOfFundsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same discard rule as the exposed-person spinner, comparing against the
                // position saved in debitCard.
                if (position != debitCard.getSourceOfFundsPosition()) {
                    sourceOfFundsDetail.setText("");
                }

                TextView tv = (TextView) view;
                // The hint disables the detail here, and the else branch below disables it again
                // for every position except 9.
                if (position ==0){
                    tv.setTextColor(Color.GRAY);
                    disableSourceOfFundsDetail();
                }
                // Only position 9, the ninth item from the intent list after the hint, enables the
                // detail; Next instead checks the selected item's key "9".
                if (position == 9) {
                    enableSourceOfFundsDetail();
                }
                else {
                    disableSourceOfFundsDetail();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Asks for camera access, and below Android 10 also for external storage write; the picker
     * opens only when all requested permissions are granted.
     */
    private void requestCameraPermission(int requestCode) {
        DexterBuilder.MultiPermissionListener permissionsListener;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionsListener = Dexter.withActivity(this).withPermissions(
                    android.Manifest.permission.CAMERA,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            permissionsListener = Dexter.withActivity(this)
                    .withPermissions(android.Manifest.permission.CAMERA);
        }
        permissionsListener.withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                 // Continues the request at once, without showing any rationale first.
                 token.continuePermissionRequest();
            }

            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                // A partial denial that is not permanent falls through both checks and leaves the
                // screen unchanged.
                if (report.areAllPermissionsGranted()) {
                    showImagePicker();
                }
                // check for permanent denial of any permission
                if (report.isAnyPermissionPermanentlyDenied()) {
                    AppUtils.showPermissionDialog(ApplyNowKYCThirdActivity.this);
                }
            }
        }).check();
    }

    /**
     * Opens the system camera with request code 100, the same code the picker uses; it is reached
     * from onRequestPermissionsResult.
     */
    private void takePhoto(){
        Intent cameraIntent =   new  Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, 100);
    }

    //Reset exposed person detail enable,disable
    private void disableExposedPersonDetail() {
        exposedPersonDetail.setEnabled(false);
        exposedPersonDetail.setBackgroundColor(getResources().getColor(R.color.disable));
        exposedPersonDetail.setHint(getResources().getString(R.string.if_yes_specify));
        exposedPersonDetail.setError(null);
    }
    /**
     * Counterpart of disableExposedPersonDetail; the "*" hint marks the field as required.
     */
    private void enableExposedPersonDetail() {
        exposedPersonDetail.setEnabled(true);
        exposedPersonDetail.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        exposedPersonDetail.setHint(getResources().getString(R.string.if_yes_specify)+"*");
        exposedPersonDetail.setError(null);
    }

    /**
     * Opens a chooser for any image type through ACTION_GET_CONTENT with request code 1002.
     */
    private void pickFromGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select File"), 1002);
    }

    /**
     * Must run after setupViews, since it selects positions in adapters built there; positions
     * saved in debitCard assume the same list order and hint insertion.
     */
    private void restoreFormState()
    {
        // A saved position of 0 is skipped, so the prompt stays and the detail text is not
        // restored.
        if(debitCard.getExposedPersonPosition()!=0) {
            exposedPersonSpinner.setSelection(debitCard.getExposedPersonPosition());
            exposedPersonDetail.setText(debitCard.getExposedPersonDetail());
        }

        if(debitCard.getSourceOfFundsPosition()!=0) {
            // The listener later sees the saved position, so the detail text set next survives.
            sourceOfFundsSpinner.setSelection(debitCard.getSourceOfFundsPosition());
            sourceOfFundsDetail.setText(debitCard.getSourceOfFundsDetail());
        }

        // These two are set even at 0, which only reselects the hint.
        monthlyInFlowSpinner.setSelection(debitCard.getMonthlyInFlowPosition());
        preferredBranchSpinner.setSelection(debitCard.getPreferredBranchPosition());

        // A previously saved image counts as selected, so the user does not have to pick a photo
        // again after coming back.
        if(debitCard.getProfileImageUri()!=null){
            profileUploadLabel.setVisibility(View.VISIBLE);
            profileImageSelected=true;
            profileUploadLabel.setError(null);
            profileUploadLabel.setText(getResources().getString(R.string.profile_image_upload));
        }
        else {
            profileUploadLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up and wires every widget; each spinner is set up before its detail field is looked
     * up, which works because listeners read the field only when they fire.
     */
    private void setupViews() {
        // One dialog is shared by all spinner errors; its message is replaced before each show.
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                errorDialog.dismiss();
            }
        });

        NonFocusingScrollView scrollView = findViewById(R.id.ScrollView01);


        // Any scroll clears the focused view, except the first scroll after Next, which only
        // resets the flag.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View focusedView = getCurrentFocus();
                if (focusedView != null) {
                    if (!suppressFocusClear) {
                        focusedView.clearFocus();
                    } else {
                        suppressFocusClear = false;
                    }
                }
            }
        });

        exposedPersonSpinner = (Spinner) findViewById(R.id.spinnerExposedPerson);

        // Spinners are made focusable so validation can move focus to them with requestFocus.
        exposedPersonSpinner.setFocusable(true);
        exposedPersonButton = (ImageButton)findViewById(R.id.btnSpinnerExposedPerson);

        setupExposedPersonSpinner();
        exposedPersonButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                exposedPersonSpinner.performClick();
            }
        });

        exposedPersonDetail = (EditText)findViewById(R.id.txtExposedPerson);

        //Second Section Initialize
        sourceOfFundsSpinner = (Spinner) findViewById(R.id.spinnerSourceOfFunds);
        sourceOfFundsSpinner.setFocusable(true);
        sourceOfFundsButton = (ImageButton)findViewById(R.id.btnSpinnerSourceOfFunds);
        setupSourceOfFundsSpinner();
        sourceOfFundsButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                sourceOfFundsSpinner.performClick();
            } });

        sourceOfFundsDetail = (EditText)findViewById(R.id.txtSourceOfFunds);

        //Third Section Initialize
        monthlyInFlowSpinner = (Spinner) findViewById(R.id.spinnerMonthlyInFlow);

        monthlyInFlowSpinner.setFocusable(true);
        monthlyInFlowButton = (ImageButton)findViewById(R.id.btnSpinnerMonthlyInFlow);
        setupMonthlyInFlowSpinner();
        monthlyInFlowButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                monthlyInFlowSpinner.performClick();
            } });

        //forth Section Initialize
        preferredBranchSpinner = (Spinner) findViewById(R.id.spinnerPreferredBranch);

        preferredBranchSpinner.setFocusable(true);
        preferredBranchButton = (ImageButton)findViewById(R.id.btnSpinnerPreferredBranch);
        setupPreferredBranchSpinner();
        preferredBranchButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                preferredBranchSpinner.performClick();
            } });

        // Fifth Section
        profileUploadLabel = (TextView)findViewById(R.id.lblProfileUpload);

        profileImageView = (ImageView)findViewById(R.id.btnProfileImage);
        // Tapping the photo asks for permissions first; the picker then opens from the permission
        // callback.
        profileImageView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                requestCameraPermission(100);
            }});

        // Sixth Section
        verificationSeekBar = (SeekBar) findViewById(R.id.seekBar);
        // A maximum of 100 makes progress 100 mean a full left-to-right swipe.
        verificationSeekBar.setMax(100);
        verificationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also records programmatic changes, so setProgress(0) below resets this value as
                // well.
                verificationProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The success toast is shown only when the thumb is released at the end, not while
                // dragging.
                if (verificationProgress == 100) {
                    Toast.makeText(ApplyNowKYCThirdActivity.this,
                            getResources().getString(R.string.user_verification_as_humnan_success),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        nextButton = (Button)findViewById(R.id.btnNext);
        nextButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Marks the focus change that the validation below may cause, so the scroll
                // listener keeps that focus.
                suppressFocusClear = true;
                int sourceOfFundsPosition = sourceOfFundsSpinner.getSelectedItemPosition();
                // Looked up before validation, because the source-of-funds detail check needs the
                // item's key, not its position.
                KeyValueItem keyValueItem = (KeyValueItem)sourceOfFundsOptions.get(sourceOfFundsPosition);
                 // Checks run in on-screen order and stop at the first failure: spinners report
                 // through the dialog, text fields and the photo through inline errors.
                 if(exposedPersonSpinner.getSelectedItemPosition()==0){
                    exposedPersonSpinner.requestFocus();
                    errorDialog.setMessage(getResources().getString(R.string.plese_select_is_there_politically_exposed_person));
                    errorDialog.show(getFragmentManager(),"verify_error");

                }else if(exposedPersonSpinner.getSelectedItemPosition()==1
                        && exposedPersonDetail.getText().toString().length()==0) {
                    exposedPersonDetail.requestFocus();
                    exposedPersonDetail.setError(getResources().getString(R.string.please_enter_policically_exposed_person));
                }
                else if(sourceOfFundsSpinner.getSelectedItemPosition()==0){
                    sourceOfFundsSpinner.requestFocus();
                    errorDialog.setMessage(getResources().getString(R.string.please_select_source_of_funds));
                    errorDialog.show(getFragmentManager(),"verify_error");
                }
                 else if(keyValueItem.getKey().equals("9") && sourceOfFundsDetail.getText().toString().length()==0) {
                     sourceOfFundsDetail.requestFocus();
                    sourceOfFundsDetail.setError(getResources().getString(R.string.please_enter_source_of_funds));
                }
                else if(monthlyInFlowSpinner.getSelectedItemPosition()==0){
                    monthlyInFlowSpinner.requestFocus();
                    errorDialog.setMessage(getResources().getString(R.string.please_select_monthly_in_flow));
                    errorDialog.show(getFragmentManager(),"verify_error");
                }
                else if(preferredBranchSpinner.getSelectedItemPosition()==0){
                    preferredBranchSpinner.requestFocus();
                    errorDialog.setMessage(getResources().getString(R.string.please_select_prefered_branch));
                    errorDialog.show(getFragmentManager(),"verify_error");
                }
                 else if(!profileImageSelected){
                    profileUploadLabel.setVisibility(View.VISIBLE);
                    profileUploadLabel.requestFocus();
                    profileUploadLabel.setText("");
                    profileUploadLabel.setError(getResources().getString(R.string.profile_image_upload_error));
                }

                else {
                    // All fields are valid, so the swipe decides: at 100 the data is saved and
                    // forwarded, with the identification extras passed through.
                    if(verificationProgress == 100){
                        saveFormToDebitCard();
                        Intent intent = new Intent(ApplyNowKYCThirdActivity.this, ApplyNowDeclarationActivity.class);
                        intent.putExtra("DebitCard", debitCard);
                        intent.putExtra("IdentificationNo", identificationNo);
                        intent.putExtra("MobileNo", mobileNo);
                        intent.putExtra("IdentificationType", identificationType);
                        startActivity(intent);
                        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                        return;
                    }
                    else {
                        // A failed swipe resets the bar and shows its own dialog, so the user has
                        // to swipe again before retrying.
                        verificationSeekBar.setProgress(0);
                        final WalletError swipeDialog = new WalletError();
                        swipeDialog.setTitle(getResources().getString(R.string.app_name));
                        swipeDialog.setOkListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View view) {
                                swipeDialog.dismiss();
                            }
                        });
                        swipeDialog.setMessage(getResources().getString(R.string.please_swipe_left_to_right));
                        swipeDialog.show(getFragmentManager(),"verify_error");
                        return;
                    }
                }
                 // Reached only after a validation failure, since both swipe branches return; any
                 // earlier swipe must be repeated.
                 verificationSeekBar.setProgress(0);
            }
        });
    }

    /**
     * Option 0 asks ImagePickerActivity for the camera, with a 1:1 crop and the bitmap capped at
     * 1000 by 1000.
     */
    private void launchCameraPicker() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, 100);
    }

    /**
     * Option 1 asks for the gallery with the same 1:1 crop but without the size-cap extras.
     */
    private void launchGalleryPicker() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, 100);
    }

    /**
     * Stores both list position and item key for each spinner, so restoreFormState can reselect
     * and later steps can send the key; it runs on Next and on back.
     */
    private void saveFormToDebitCard()
    {
        debitCard.setExposedPersonPosition(exposedPersonSpinner.getSelectedItemPosition());
        debitCard.setExposedPersonDetail(exposedPersonDetail.getText().toString());
        // With the hint selected, as on an early back press, the key "0" and position 0 are
        // stored.
        KeyValueItem sourceOfFundItem = (KeyValueItem) sourceOfFundsSpinner.getSelectedItem();
        debitCard.setSourceOfFundsCode(sourceOfFundItem.getKey());
        debitCard.setSourceOfFundsPosition(sourceOfFundsSpinner.getSelectedItemPosition());
        debitCard.setSourceOfFundsDetail(sourceOfFundsDetail.getText().toString());
        KeyValueItem selectedMonthlyInFlow = (KeyValueItem) monthlyInFlowSpinner.getSelectedItem();
        debitCard.setMonthlyInFlowCode(selectedMonthlyInFlow.getKey());
        debitCard.setMonthlyInFlowPosition(monthlyInFlowSpinner.getSelectedItemPosition());
        KeyValueItem selectedPreferredBranch = (KeyValueItem) preferredBranchSpinner.getSelectedItem();
        debitCard.setPreferredBranchCode(selectedPreferredBranch.getKey());
        debitCard.setPreferredBranchPosition(preferredBranchSpinner.getSelectedItemPosition());

        // Keeps any image already in debitCard when nothing new was picked on this visit.
        if(imageUri!=null){
            debitCard.setProfileImageUri(imageUri);
        }
    }

    /**
     * Handles only request code 100, the picker result, which carries the image Uri in the "path"
     * extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra("path");
            try {
                // Loading the bitmap confirms the Uri can be read; an IOException skips the whole
                // label and flag update below.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                if(bitmap != null) {
                    imageUri = uri;
                }

                // Once getBitmap returns without an exception, the photo counts as selected and
                // the label shows the success text instead of the error.
                profileUploadLabel.setVisibility(View.VISIBLE);
                profileImageSelected=true;
                profileUploadLabel.setError(null);
                profileUploadLabel.setText(getResources().getString(R.string.profile_image_upload));

            } catch (IOException e) {
            }
        }
     }

    /**
     * Saves the current choices and returns them as RESULT_OK under "DEBIT_CARD_IN_BACK", so the
     * previous step can keep them.
     */
    @Override
    public void onBackPressed() {
        saveFormToDebitCard();

        Intent intent = new Intent();
        intent.putExtra("DEBIT_CARD_IN_BACK", debitCard);
        setResult(Activity.RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Intent extras must be read before setupViews, which prepends hints to the lists, and
     * restoreFormState must come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_now_kycthird);

        backButton = (ImageView)findViewById(R.id.btnBack);
        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                onBackPressed();
            } });

        // debitCard must be present: the selection listeners, restoreFormState and
        // saveFormToDebitCard all dereference it.
        debitCard = (DebitCardData) getIntent().getParcelableExtra("DebitCard");

        preferredBranches =  getIntent().getParcelableArrayListExtra("PreferredBranch");
        monthlyInFlows = getIntent().getParcelableArrayListExtra("MonthlyInFlow");
        sourceOfFundsOptions = getIntent().getParcelableArrayListExtra("SourceOfFunds");

        identificationNo = getIntent().getStringExtra("IdentificationNo");
        mobileNo = getIntent().getStringExtra("MobileNo");
        identificationType = getIntent().getStringExtra("IdentificationType");

        disableAutofill();
        setupViews();
        restoreFormState();
    }

    /**
     * Handles request 123 only: if the first permission is granted, pendingPhotoOption is matched
     * against the localized menu labels to take a photo or open the gallery.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 123) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingPhotoOption.equals(getResources().getString(R.string.profile_take_photo))) {
                    takePhoto();
                } else if (pendingPhotoOption.equals(getResources().getString(R.string.profile_take_from_gallery))) {
                    pickFromGallery();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Autofill exists from API 26; the flag excludes the whole window's view tree, not just the
     * decor view.
     */
    @SuppressLint("WrongConstant")
    public void disableAutofill() {
        if (Build.VERSION.SDK_INT >= 26) {
            getWindow().getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }
}
