/*
 * Robolectric tests that drive the apply-now and debit-card sign-up flows from the customer login
 * the way a user would. They check both the screens and what the test server holds. Each step
 * types with a focus move first and selects spinner rows with a layout pass. The tests move on
 * through next, which here gets the screen the previous one started. Results of child activities,
 * ImagePickerActivity included, are passed back by hand with receiveResult. Spinner behaviour
 * switches to the real timing before each test and resets after it.
 */
package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selrifen.wallet_new_theme.views.ApplyNowDeclarationActivity;
import com.selrifen.wallet_new_theme.views.ApplyNowFirstActivity;
import com.selrifen.wallet_new_theme.views.ApplyNowKYCFirstActivity;
import com.selrifen.wallet_new_theme.views.ApplyNowKYCSecondctivity;
import com.selrifen.wallet_new_theme.views.ApplyNowKYCThirdActivity;
import com.selrifen.wallet_new_theme.views.DebitCardOTPActivity;
import com.selrifen.wallet_new_theme.views.DebitCardSignUpActivity;
import com.selrifen.wallet_new_theme.views.ImagePickerActivity;
import com.selrifen.wallet_new_theme.views.LoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Calendar;

/** Apply now and debit-card sign-up, started from the login screen's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ApplyNowTest extends WalletTestBase {
    /**
     * Item positions in the picker's choice dialog: 0 is take photo and 1 is the gallery, the
     * order showImagePickerOptions uses.
     */
    private static final int CAMERA = 0;
    private static final int GALLERY = 1;

    /**
     * Spinners tell their listener of a new selection after the next layout, with the row's view,
     * as on a phone (Robolectric's default calls it at once, without a view). The document photos
     * need the camera.
     */
    @Before
    public void realSpinnersAndTheCamera() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void defaultSpinners() {
        // Cleared so the setting does not leak into later tests in the same run.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    // ---- apply now -----------------------------------------------------------------------------

    @Test
    public void applyNowSavesTheApplicationWithItsPhotos() throws Exception {
        ApplyNowFirstActivity check = startApplyNow("0781112223", "951234567V");
        // Send checks the mobile and NIC pair; this pair leads on to the personal details step.
        click(check.findViewById(R.id.btnSend));

        ApplyNowKYCFirstActivity personal = next(check, ApplyNowKYCFirstActivity.class);
        Spinner states = personal.findViewById(R.id.spinnerStateOfResidence);
        // The drop-downs fill after the screen opens, so the test waits for the state spinner's
        // four entries before any selection below.
        waitFor("the drop-downs", () -> states.getCount() == 4);
        select(personal, R.id.spinnerTitle, 2);
        focusAndType(personal, R.id.txtFirstName, "Anura");
        focusAndType(personal, R.id.txtLastName, "Dias");
        focusAndType(personal, R.id.txtAddress, "7 Temple Road, Matara");
        check(personal, R.id.switchPassport, false);
        select(personal, R.id.spinnerSpinnerBillingProof, 1);
        attachPhoto(personal, R.id.btnBillingProofUpload, GALLERY);
        // With switchAddressC off, the separately typed correspondence address is the one saved,
        // as checked below.
        check(personal, R.id.switchAddressC, false);
        focusAndType(personal, R.id.txtAddressCorrespondence, "PO Box 12, Matara");
        select(personal, R.id.spinnerStateOfResidence, 3);
        focusAndType(personal, R.id.txtResidence, "With parents");
        click(personal.findViewById(R.id.btnNext));

        ApplyNowKYCSecondctivity identity = next(personal, ApplyNowKYCSecondctivity.class);
        // The two NIC photos use different sources, so both picker paths run in one flow.
        attachPhoto(identity, R.id.btnNicImage, CAMERA);
        attachPhoto(identity, R.id.btnNICBackImg, GALLERY);
        click(identity.findViewById(R.id.txtDOB));
        DatePickerDialog dob = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dob.updateDate(1995, Calendar.MAY, 17);
        // Pressing the positive button writes the picked date into the field as day-month-year.
        dob.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        focusAndType(identity, R.id.txtMothersName, "Wijesinghe");
        focusAndType(identity, R.id.txtPurposeOfOpen, "Savings");
        select(identity, R.id.spinnerTaxPayer, 2);
        // Back to the first step and on again: the date of birth comes back as it was picked.
        identity.onBackPressed();
        // Robolectric does not route a finished activity's result, so it is handed to personal by
        // hand, as the system would do on back.
        shadowOf(personal).receiveResult(identity.getIntent(), Activity.RESULT_OK, shadowOf(identity).getResultIntent());
        click(personal.findViewById(R.id.btnNext));
        identity = next(personal, ApplyNowKYCSecondctivity.class);
        // The picked date survives the round trip in the same day-month-year format.
        assertEquals("17-05-1995", ((TextView) identity.findViewById(R.id.txtDOB)).getText().toString());
        click(identity.findViewById(R.id.btnNext));

        ApplyNowKYCThirdActivity funds = next(identity, ApplyNowKYCThirdActivity.class);
        select(funds, R.id.spinnerExposedPerson, 2);
        select(funds, R.id.spinnerSourceOfFunds, 9);
        focusAndType(funds, R.id.txtSourceOfFunds, "Tuition classes");
        select(funds, R.id.spinnerMonthlyInFlow, 2);
        select(funds, R.id.spinnerPreferredBranch, 2);
        attachPhoto(funds, R.id.btnProfileImage, CAMERA);
        ((SeekBar) funds.findViewById(R.id.seekBar)).setProgress(100);
        click(funds.findViewById(R.id.btnNext));

        ApplyNowDeclarationActivity declaration = next(funds, ApplyNowDeclarationActivity.class);
        TextView terms = declaration.findViewById(R.id.txtDeclaration);
        waitFor("the terms", () -> terms.getText().toString().contains("keep your PIN secret"));
        click(declaration.findViewById(R.id.btnAgree));
        assertEquals("Thank you. Your application has been received. Your reference number is KYC000001.", alert(declaration));

        // Typed text is saved in upper case, and spinner positions become values: title position 2
        // gives "2", while position 2 of the yes/no spinners, tax payer and exposed person, gives
        // "false".
        JSONObject saved = server.find("kycApplications", "referenceNo", "KYC000001");
        assertEquals("951234567V", saved.getString("idNumber"));
        assertEquals("0781112223", saved.getString("mobileNumber"));
        assertEquals("2", saved.getString("nameTitleId"));
        assertEquals("ANURA", saved.getString("firstName"));
        assertEquals("7 TEMPLE ROAD, MATARA", saved.getString("permanentAddress"));
        assertEquals("PO BOX 12, MATARA", saved.getString("correspondenceAddress"));
        assertEquals("1", saved.getString("billingProofId"));
        assertEquals("3", saved.getString("residenceStatus"));
        assertEquals("WITH PARENTS", saved.getString("residenceStatusDescription"));
        // The day-month-year field is sent as a year-first timestamp at midnight.
        assertEquals("1995-05-17T00:00:00", saved.getString("dateofBirth"));
        assertEquals("WIJESINGHE", saved.getString("maidenName"));
        assertEquals("false", saved.getString("isTaxPayer"));
        assertEquals("false", saved.getString("isPep"));
        assertEquals("9", saved.getString("sourceofFunds"));
        assertEquals("TUITION CLASSES", saved.getString("fundDescription"));
        assertEquals("2", saved.getString("monthlyInflow"));
        assertEquals("2", saved.getString("preferredBranch"));
        JSONArray images = saved.getJSONArray("images");
        // One image per attachPhoto call, in the order attached: billing proof, NIC front, NIC
        // back, then profile.
        assertEquals(4, images.length());
        for (int i = 0; i < images.length(); i++) {
            assertEquals(new String[] {"Billing", "NICFront", "NICBack", "Profile"}[i], images.getJSONObject(i).getString("imageName"));
            assertFalse(images.getJSONObject(i).getString("image").isEmpty());
        }

        click(alertView(declaration).findViewById(R.id.btnAlertOk));
        // OK on the success alert returns to the login screen.
        next(declaration, LoginActivity.class);
    }

    @Test
    public void applyNowRefusesAnExistingCustomerAndAnEmptyName() throws Exception {
        ApplyNowFirstActivity check = startApplyNow("0785556667", "851234567V");
        click(check.findViewById(R.id.btnSend));
        assertEquals("You already have a wallet. Please log in.", alert(check));
        // For an existing customer, the alert is the only result and no screen is started.
        assertNull(shadowOf(check).getNextStartedActivity());

        // Once the alert is closed, a new NIC on the same screen passes the check.
        dismissAlerts(check);
        focusAndType(check, R.id.txtNumber, "961234567V");
        click(check.findViewById(R.id.btnSend));
        ApplyNowKYCFirstActivity personal = next(check, ApplyNowKYCFirstActivity.class);
        select(personal, R.id.spinnerTitle, 1);
        // Next with a title chosen but the first name empty marks the field with an error and
        // stays on the screen.
        click(personal.findViewById(R.id.btnNext));
        EditText firstName = personal.findViewById(R.id.txtFirstName);
        assertEquals(personal.getString(R.string.please_debit_firstname_empty), firstName.getError().toString());
        assertNull(shadowOf(personal).getNextStartedActivity());
    }

    // ---- debit-card sign-up --------------------------------------------------------------------

    @Test
    public void debitCardSignUpOpensTheWalletAfterTheOneTimePin() throws Exception {
        // The correct PIN for the seeded card; the other sign-up test tries a wrong one first.
        DebitCardSignUpActivity signUp = fillDebitCardSignUp("4321");
        agreeToTheTerms(signUp);
        // The alert shows only the last four digits of the mobile number.
        assertEquals("Your card has been verified. A one-time PIN has been sent to ******5556.", alert(signUp));
        click(alertView(signUp).findViewById(R.id.btnAlertOk));

        DebitCardOTPActivity otp = next(signUp, DebitCardOTPActivity.class);
        // Regenerating sends a second one-time PIN, so the server log holds two sends to this
        // number.
        click(otp.findViewById(R.id.btnRegenerateOTP));
        assertEquals("A new one-time PIN has been sent to ******5556.", alert(otp));
        dismissAlerts(otp);
        assertEquals(2, server.log.stream().filter(line -> line.startsWith("OTP DebitCardOnboarding to 0784445556")).count());

        // Types the most recent one-time PIN, the one that regeneration sent.
        focusAndType(otp, R.id.txtOTP, server.lastOtp("DebitCardOnboarding"));
        click(otp.findViewById(R.id.btnVerifyOTP));
        // Verifying asks for confirmation first, and OK on that dialog completes the sign-up.
        click(confirmation(otp).findViewById(R.id.btnConfirmOk));
        assertEquals("Your wallet 0784445556 is ready. A temporary PIN has been sent to ******5556. Log in with it and set your own PIN.",
                alert(otp));
        click(alertView(otp).findViewById(R.id.btnAlertOk));
        next(otp, LoginActivity.class);

        JSONObject customer = server.customer("0784445556");
        assertEquals("931234567V", customer.getString("nic"));
        // The stored PIN is the temporary one the server sent as "wallet PIN", and firstLogin is
        // true.
        assertEquals(server.lastOtp("wallet PIN"), customer.getString("pin"));
        assertTrue(customer.getBoolean("firstLogin"));
        assertEquals("0.00", server.walletOf("0784445556").getString("balance"));
        // The wallet starts at zero, and the card's account is now owned by the new wallet number.
        assertEquals("0784445556", server.account("100200300801").getString("owner"));
    }

    @Test
    public void debitCardSignUpRefusesADashOnlyMobileAWrongPinAndAWrongOneTimePin() throws Exception {
        LoginActivity login = openLogin(1);
        click(login.findViewById(R.id.btnSignUp));
        DebitCardSignUpActivity empty = next(login, DebitCardSignUpActivity.class);
        EditText mobile = empty.findViewById(R.id.txtMobileNo);
        // A lone dash counts as an empty mobile number: the field gets the empty-number error, and
        // no fragment, not even the terms dialog, is shown.
        mobile.append("-");
        click(empty.findViewById(R.id.btnSend));
        assertEquals(empty.getString(R.string.please_debit_mobile_no_empty), mobile.getError().toString());
        assertTrue(empty.getSupportFragmentManager().getFragments().isEmpty());

        DebitCardSignUpActivity signUp = fillDebitCardSignUp("1234");
        // Position 0 of the account type spinner is not a valid choice, so Send stops with an
        // alert.
        select(signUp, R.id.spinnerAccountType, 0);
        click(signUp.findViewById(R.id.btnSend));
        assertEquals(signUp.getString(R.string.select_account_type), alert(signUp));
        dismissAlerts(signUp);
        select(signUp, R.id.spinnerAccountType, 1);
        // With the wrong PIN, the card check fails after the terms and no one-time PIN is sent.
        agreeToTheTerms(signUp);
        assertEquals("The card number or PIN is incorrect.", alert(signUp));
        assertNull(server.lastOtp("DebitCardOnboarding"));

        dismissAlerts(signUp);
        focusAndType(signUp, R.id.txtPin, "4321");
        agreeToTheTerms(signUp);
        click(alertView(signUp).findViewById(R.id.btnAlertOk));
        DebitCardOTPActivity otp = next(signUp, DebitCardOTPActivity.class);
        // Picks a code that is sure to differ from the one sent.
        String wrong = server.lastOtp("DebitCardOnboarding").equals("000000") ? "111111" : "000000";
        focusAndType(otp, R.id.txtOTP, wrong);
        click(otp.findViewById(R.id.btnVerifyOTP));
        click(confirmation(otp).findViewById(R.id.btnConfirmOk));
        assertEquals("The one-time PIN is incorrect.", alert(otp));
        // A failed verification creates no customer and leaves the account without an owner.
        assertNull(server.customer("0784445556"));
        assertFalse(server.account("100200300801").has("owner"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Taps Apply now on the customer login and fills the first step's mobile and NIC numbers. */
    private static ApplyNowFirstActivity startApplyNow(String mobileNo, String nic) {
        LoginActivity login = openLogin(1);
        click(login.findViewById(R.id.btnApplyNow));
        ApplyNowFirstActivity check = next(login, ApplyNowFirstActivity.class);
        focusAndType(check, R.id.txtMobileNo, mobileNo);
        // Position 1 of the number-type spinner is the type used for the NIC typed next.
        select(check, R.id.spinnerNumberType, 1);
        focusAndType(check, R.id.txtNumber, nic);
        return check;
    }

    /** Taps Sign up on the customer login and fills the form for the seeded card, with the PIN given. */
    private static DebitCardSignUpActivity fillDebitCardSignUp(String pin) {
        LoginActivity login = openLogin(1);
        click(login.findViewById(R.id.btnSignUp));
        DebitCardSignUpActivity signUp = next(login, DebitCardSignUpActivity.class);
        focusAndType(signUp, R.id.txtMobileNo, "0784445556");
        focusAndType(signUp, R.id.txtNumber, "931234567V");
        focusAndType(signUp, R.id.txtDebitCardNo, "4263970012345678");
        // The card field formats itself as it is typed, adding a dash after every four digits.
        assertEquals("4263-9700-1234-5678", ((EditText) signUp.findViewById(R.id.txtDebitCardNo)).getText().toString());
        focusAndType(signUp, R.id.txtPin, pin);
        select(signUp, R.id.spinnerAccountType, 1);
        return signUp;
    }

    /** Sends the form, waits for the terms and agrees to them. */
    private static void agreeToTheTerms(DebitCardSignUpActivity signUp) {
        click(signUp.findViewById(R.id.btnSend));
        // The terms dialog is found by the tag the screen adds it under.
        DialogFragment terms = (DialogFragment) signUp.getSupportFragmentManager().findFragmentByTag("request_money_fragment");
        TextView text = terms.getView().findViewById(R.id.txtDeclaration);
        // The terms text loads after the dialog opens, so Agree is tapped only once the text is
        // there.
        waitFor("the terms", () -> text.getText().toString().contains("keep your PIN secret"));
        click(terms.getView().findViewById(R.id.btnAgree));
    }

    /**
     * Taps the photo button, chooses the camera or the gallery in the picker's dialog, hands the
     * picker a photo the way that app would, and gives the picker's result back to the screen.
     */
    private static void attachPhoto(Activity screen, int button, int source) throws Exception {
        click(screen.findViewById(button));
        // Chooses camera or gallery by item position, matching CAMERA and GALLERY.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The picker is built from the intent the screen started, so it sees the screen's crop and
        // size extras.
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pick).setup().get();
        Intent request = shadowOf(picker).getNextStartedActivityForResult().intent;
        Intent reply = new Intent();
        if (source == CAMERA) {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
            Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The camera Uri's path, minus its leading "/external" segment, is mapped onto
            // external storage, so the JPEG is written to the file the picker will read.
            File file = new File(Environment.getExternalStorageDirectory(), output.getPath().substring("/external".length()));
            try (OutputStream out = new FileOutputStream(file)) {
                // A small 60 by 40 image is enough for the cropping and scaling to run.
                Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } else {
            assertEquals(Intent.ACTION_PICK, request.getAction());
            // A gallery answer carries the image Uri as its result data.
            reply.setData(Uri.fromFile(galleryPhoto(screen)));
        }
        shadowOf(picker).receiveResult(request, Activity.RESULT_OK, reply);
        // The picker's own result, both code and intent, is forwarded to the screen as the system
        // would forward it.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Types as a user does: the field takes the focus first (these screens check fields as it moves on). */
    private static void focusAndType(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // Focus comes first so that the screens' focus-change checks run on the field being left.
        field.requestFocus();
        field.setText(text);
        idle();
    }

    /** Chooses a spinner entry and lets the screen lay out, which tells the spinner's listener. */
    private static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        // With real spinner selection the listener is told only after a layout, so the clock moves
        // on before idling.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        idle();
    }

    private static void check(Activity activity, int id, boolean checked) {
        ((CompoundButton) activity.findViewById(id)).setChecked(checked);
        idle();
    }
}
