/*
 * Collects the details of one bill payment for one biller, checks them, and sends the payment with
 * a chosen funding account. onCreate reads the session preferences and pilot mode, then initViews
 * reads the biller from the intent, prefills it from a favourite when asked, and shows only the
 * input rows the biller's field list requires. Validation is attached to touch, focus and the pay
 * button. Funding sources are loaded from the server, or from bundled JSON in pilot mode, into a
 * carousel. Pay either confirms at once or first asks the server for a fee or a card check, and
 * every server reply returns through onResponse, keyed by request type.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.gtomato.android.ui.widget.CarouselView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.DialogAddToFavoriteNickName;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.squareup.picasso.Callback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PicassoProvider;
import app.util.PreferenceStore;

import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.TopUpAdapter;

import com.gtomato.android.ui.transformer.CarouselTransformer;

import app.model.Account;
import app.model.BillInfo;
import app.model.BillingField;
import app.model.Transaction;

/**
 * Fields set up in initViews and applyFieldConfig are read later by the validators, the pay
 * handler and the request builders. onResponse dispatches each reply by request type: 122 funding
 * sources, 103 payment, 133 fee check, 143 card check, 201 field list, 500 add to favourite.
 */
public class BillPaymentActivity extends VoiceHomeActivity  implements View.OnFocusChangeListener, ApiCallback, AdapterView.OnItemSelectedListener {
    /**
     * The biller being paid, read from the intent in initViews. Its field list, name, logo, codes
     * and payment channel shape the form and every request sent from this screen.
     */
    private BillInfo utility;
    /**
     * Set only when the screen opens from a favourite. It supplies the prefilled values and the
     * account number that the funding source reply uses to pick the first shown source.
     */
    private Transaction favoriteUtility;
    /**
     * The biller's field list. applyFieldConfig maps each entry's id to one input row, and the
     * field list reply (request type 201) clears and refills it.
     */
    private ArrayList<BillingField> utilityFields;
    private TextView titleLabel;
    /**
     * Every one of these inputs is sent in the payment request. getPaymentAccountNumber also picks
     * one reference input as the account number for the fee check, the card check and channel "2"
     * payments.
     */
    private EditText amountField, invoiceField, otherBankField, mobileField, refField, policyField, cardField;
    private ImageView logoImage;
    private ProgressBar logoProgressBar;
    private TextView currencyLabel;
    /**
     * Only rows that applyFieldConfig handles can become visible. The accountLayout rows are
     * hidden in initViews and are not shown again anywhere in this class.
     */
    private LinearLayout otherBankLayout, accountLayout, policyLayout, cardLayout, accountLayout2,accountLayout3, accountLayout4,  refLayout,  narrationLayout;
    private RelativeLayout mobileLayout;
    private PreferenceStore preferences;
    private Button payButton;
    private LinearLayout invoiceLayout;
    protected boolean defaultEnabled = true;
    /**
     * Each enabled flag starts false and is set true only by applyFieldConfig. Each validator
     * returns true at once while its flag is false, so a hidden row never blocks payment.
     */
    private boolean otherBankEnabled = false;
    private boolean invoiceEnabled = false;
    private boolean mobileEnabled = false;
    /**
     * The flags here with no initializer start false, which is Java's default for boolean fields.
     */
    private boolean refEnabled = false, cardEnabled;
    /**
     * casaEnabled is read from preferences in onCreate, not from the field list. Together with
     * walletEnabled it decides which account types the funding source reply adds to the carousel.
     */
    private boolean policyEnabled, casaEnabled;
    private boolean narrationEnabled;
    private boolean walletEnabled;
    /**
     * Always true once applyFieldConfig has run, because that method sets it before its loop.
     */
    private boolean amountRequired = false;
    /**
     * Exact lengths taken from the field list. A value of 0 lets any non-empty input through,
     * while a positive value must equal the typed length: with invoiceLength 10, the text "12345"
     * fails.
     */
    private int invoiceLength, phoneLength, refLength, policyLength,cardLength;
    /**
     * Replaced in initViews by the "TypeCode" intent extra. It serves as the preference key for
     * accountPattern and is compared with codes stored in preferences to choose the card check and
     * the pattern checks.
     */
    private String typeCode = "1";
    /**
     * Shown from onActivityResult when the picked contact has more than one phone number.
     */
    private ContactNumberFragment contactDialog;
    private ImageButton contactButton;
    /**
     * Read from the "ISPILOTMODE" extra in onCreate. When it is true, pay shows a registration
     * prompt instead of paying, funding sources come from bundled JSON, the voice button is
     * hidden, and the notification and favourite buttons do nothing.
     */
    private boolean pilotMode = false;
    private String logoUrl;
    /**
     * True only when the "ISFROMFEVORITE" extra is true. The funding source reply then scrolls to
     * the favourite's account.
     */
    private boolean fromFavourite = false;
    /**
     * feeAmount stays "0" until a successful fee check reply replaces it with that reply's "data"
     * value. submitPayment sends it as "Fee" only for payment channel "2". userAccount is
     * decrypted in onCreate and sent as the sender or account in requests.
     */
    private String userAccount,  feeAmount = "0";
    private EditText narrationField;
    private int narrationLength;
    /**
     * Holds the "data" value of a successful payment reply. If the user accepts the favourite
     * offer, it becomes the refNo of the add to favourite request.
     */
    private String newNickname;

    private RelativeLayout cardView, notificationLayout6;
    private CarouselView fundingCarousel;
    private CarouselTransformer carouselTransformer;
    private ProgressBar sliderProgressBar;
    /**
     * The same list instance backs both carousel adapters and getSelectedFundingSource, so the
     * carousel position indexes straight into it. The funding source reply clears and refills it.
     */
    private ArrayList<Account> fundingSources;
    /**
     * A regular expression read from preferences under typeCode. matchesAccountPattern applies it
     * to whole inputs.
     */
    private String accountPattern = "";
    private int otherBankLength;
    private ImageButton logoutButton,favoriteButton ;
    private Toolbar toolbar;

    /**
     * Read with a default of true, so a missing preference counts as a customer. It decides
     * whether the favourite and voice buttons show.
     */
    private boolean isCustomer;
    private ImageButton voiceButton;

    private TextView notificationBadge;
    private ImageView notificationButton;


    /**
     * Builds the form for one biller. It reads the biller from the intent and prefills every input
     * when the screen comes from a favourite. It then hides all optional rows, attaches validation
     * to touch and focus, and wires the pay and contact buttons. Last, it calls applyFieldConfig
     * so that only the biller's rows become visible again. It must run after onCreate has read
     * pilotMode, because setupVoiceButton reads that flag here.
     */
    private void initViews() {
        // bindViews runs before the bill is read. It needs only preferences, userAccount and
        // isCustomer from onCreate.
        bindViews();
        utilityFields = new ArrayList<>();

        titleLabel = (TextView) findViewById(R.id.txtTitle);
        amountField = (EditText) findViewById(R.id.txtAmount);
        // The amount goes through a DecimalInputFilter built with 7 and 2. setFilters replaces any
        // filters set in the layout.
        amountField.setFilters(new InputFilter[] {new DecimalInputFilter(7, 2)}) ;
        // Turning off long click keeps the text selection menu from opening on a long press of the
        // amount.
        amountField.setLongClickable(false);
        invoiceField = (EditText) findViewById(R.id.txtInvoiceNo);
        otherBankField = (EditText) findViewById(R.id.txtOtherBankNo);
        mobileField = (EditText) findViewById(R.id.txtMobileNo);
        refField = (EditText) findViewById(R.id.txtRefNo);
        policyField = (EditText) findViewById(R.id.txtPolicyNo4);
        cardField = (EditText) findViewById(R.id.txtCardNo4);
        logoImage = (ImageView) findViewById(R.id.imgUtilityLogo);
        logoProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        currencyLabel = (TextView) findViewById(R.id.lblCurrency);

        otherBankLayout = (LinearLayout) findViewById(R.id.linerLayout12);
        accountLayout = (LinearLayout) findViewById(R.id.layoutAccNo);
        mobileLayout = (RelativeLayout) findViewById(R.id.linerLayout123);
        policyLayout = (LinearLayout) findViewById(R.id.linerLayout1234);
        cardLayout = (LinearLayout) findViewById(R.id.linerLayout12345);
        accountLayout2 = (LinearLayout) findViewById(R.id.layoutAccNo2);
        accountLayout4 = (LinearLayout) findViewById(R.id.layoutAccNo24);
        accountLayout3 = (LinearLayout) findViewById(R.id.layoutAccNo245);
        invoiceLayout = (LinearLayout) findViewById(R.id.layoutInvoice);
        refLayout = (LinearLayout) findViewById(R.id.layoutRef);
        narrationLayout = (LinearLayout) findViewById(R.id.layoutNarration);
        narrationField = (EditText) findViewById(R.id.txtNarration);

        cardView = (RelativeLayout)findViewById(R.id.cardVw);
        fundingCarousel = (CarouselView) findViewById(R.id.carouselFrom);
        // A scale of 1 keeps the carousel items at full size.
        carouselTransformer = new CarouselTransformer();
        carouselTransformer.setScale(1f);
        fundingCarousel.setTransformer(carouselTransformer);
        sliderProgressBar = (ProgressBar) findViewById(R.id.progressBarSliderFrom);
        fundingSources = new ArrayList<>();
        // The adapter starts over the empty list, so the carousel has one before funding sources
        // arrive. The funding source reply later sets a fresh adapter over this same list.
        TopUpAdapter fundingAdapter = new TopUpAdapter(BillPaymentActivity.this, fundingSources);
        fundingCarousel.setAdapter(fundingAdapter);

        // Both callbacks are empty. The chosen item is read on demand through getCurrentPosition
        // in getSelectedFundingSource.
        fundingCarousel.setOnItemSelectedListener(new CarouselView.OnItemSelectedListener() {
            @Override
            public void onItemDeselected(CarouselView carouselView, int oldPosition, int newPosition, RecyclerView.Adapter holder) {
            }
            @Override
            public void onItemSelected(CarouselView carouselView, int offsetCurX, int offsetCurY, RecyclerView.Adapter holder) {

            }
        });
        Intent intent = getIntent();
        // The same "Utility" extra holds a Transaction when the favourite flag is true and a
        // BillInfo otherwise, so the flag decides how the extra is read.
        if (getIntent().hasExtra("ISFROMFEVORITE")) {
            if (intent.getBooleanExtra("ISFROMFEVORITE", false)) {
                fromFavourite = intent.getBooleanExtra("ISFROMFEVORITE", false);
                favoriteUtility = intent.getParcelableExtra("Utility");
                utility = favoriteUtility.getBillInfo();
                otherBankField.setText(favoriteUtility.getUpAccNo());
                invoiceField.setText(favoriteUtility.getUpInvoiceNo());
                String amount=favoriteUtility.getAmount();
                // Commas are dropped so that a stored amount such as "1,250.00" becomes "1250.00".
                // showPaymentConfirmation later builds a BigDecimal from this text, and BigDecimal
                // rejects grouping commas.
                amount=amount.replace(",","");
                amountField.setText(amount);
                refField.setText(favoriteUtility.getUpRefNo());
                policyField.setText(favoriteUtility.getUpPolicyNo());
                cardField.setText(favoriteUtility.getUpCardNo());
                mobileField.setText(favoriteUtility.getUpPhoneNo());
            } else {
                utility = intent.getParcelableExtra("Utility");
            }
        } else {
            utility = intent.getParcelableExtra("Utility");
        }

        // utility is set on every path by this point. applyFieldConfig walks this list at the end
        // of the method.
        utilityFields = utility.getRequiredFields();
        // typeCode must be set before the next lines, which use it as a preference key.
        typeCode = intent.getStringExtra("TypeCode");

        preferences = new PreferenceStore(this);
        // Empty when no pattern is stored for this type code.
        accountPattern = preferences.getStringOrEmpty(typeCode);
        currencyLabel.setText(preferences.getStringOrEmpty("CURRENCY"));
        titleLabel.setText(utility.getName());

        logoUrl = utility.getLogo();
        // With no logo URL Picasso is never called, so neither callback that hides the spinner
        // runs.
        if (logoUrl != null) {

            if (!logoUrl.equals("")) {
                // On failure Picasso shows the nologo drawable. fit and centerInside scale the
                // image into the view's bounds, and both callbacks hide the spinner once loading
                // ends.
                PicassoProvider.getPicasso(this)
                        .load(logoUrl)
                        .error(R.drawable.nologo)
                        .noPlaceholder()
                        .centerInside()
                        .fit()
                        .noFade()
                        .into(logoImage, new Callback() {


                            @Override
                            public void onError(Exception e) {
                                logoProgressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onSuccess() {
                                logoProgressBar.setVisibility(View.GONE);
                            }
                        });
            }
        }

        // Every optional row is hidden first. applyFieldConfig runs later in this method and shows
        // only the rows whose ids appear in the biller's field list.
        accountLayout.setVisibility(View.GONE);
        accountLayout2.setVisibility(View.GONE);
        accountLayout4.setVisibility(View.GONE);
        accountLayout3.setVisibility(View.GONE);
        invoiceLayout.setVisibility(View.GONE);
        otherBankLayout.setVisibility(View.GONE);
        mobileLayout.setVisibility(View.GONE);
        refLayout.setVisibility(View.GONE);
        policyLayout.setVisibility(View.GONE);
        cardLayout.setVisibility(View.GONE);
        narrationLayout.setVisibility(View.GONE);

        // Each field routes to onFocusChange, which validates both when the field gains focus and
        // when it loses it. The narration field is registered too, but onFocusChange has no case
        // for it.
        otherBankField.setOnFocusChangeListener(this);
        mobileField.setOnFocusChangeListener(this);
        invoiceField.setOnFocusChangeListener(this);
        refField.setOnFocusChangeListener(this);
        amountField.setOnFocusChangeListener(this);
        policyField.setOnFocusChangeListener(this);
        cardField.setOnFocusChangeListener(this);
        narrationField.setOnFocusChangeListener(this);

        // These caps only limit typing. The biller's exact lengths are enforced separately by the
        // validators.
        otherBankField.setFilters(createLengthFilters(30));
        mobileField.setFilters(createLengthFilters(10));
        invoiceField.setFilters(createLengthFilters(30));
        refField.setFilters(createLengthFilters(30));
        policyField.setFilters(createLengthFilters(30));
        cardField.setFilters(createLengthFilters(16));
        narrationField.setFilters(createLengthFilters(50));

        // Validation runs on every touch event, so an error can appear as soon as the field is
        // touched. Returning false leaves the event to the EditText, which still takes focus and
        // places the cursor. The listeners below follow the same pattern.
        otherBankField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                validateOtherBankNo();
                return false;
            }
        });

        policyField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                validatePolicyNo();
                return false;
            }
        });

        cardField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                validateCardNo();
                return false;
            }
        });

        mobileField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                validatePhoneNo();
                return false;
            }
        });
        invoiceField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                validateInvoiceNo();
                return false;
            }
        });
        refField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                validateRefNo();
                return false;
            }
        });

        amountField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                validateAmount();
                return false;
            }
        });


        payButton = (Button) findViewById(R.id.btnPay);
        // In pilot mode pay only offers registration. Otherwise it validates every field, checks
        // that a funding source exists, and then takes one of three routes to a confirmation
        // dialog.
        payButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                if (pilotMode == true)
                {
                    // Pilot users get a prompt whose OK opens the registration page in a browser
                    // and whose cancel just closes the prompt.
                    final WalletAddToFavoriteConfirmation d = new WalletAddToFavoriteConfirmation();
                    d.setTitle(getResources().getString(R.string.app_name));
                    d.setOkButtonText(getResources().getString(R.string.register_now));
                    d.setCancelButtonText(getResources().getString(R.string.later));
                    d.setMessage(getResources().getString(R.string.register_now_to_use_this_feature));
                    d.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {

                            d.dismiss();

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.walletbank.example/products/virtual-wallet/#inquire-now"));
                            startActivity(intent);
                        }
                    });
                    d.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            d.dismiss();

                        }
                    });
                    d.show(getFragmentManager(), "logout_fragment");

                } else {
                    // The validators run in a fixed order and the first failure returns, so only
                    // that field's error is set. Disabled rows pass at once.
                    if (!validateOtherBankNo()) {
                        return;
                    }
                    if (!validatePhoneNo()) {
                        return;
                    }
                    if (!validatePolicyNo()) {
                        return;
                    }
                    if (!validateCardNo()) {
                        return;
                    }
                    if (!validateInvoiceNo()) {
                        return;
                    }
                    if (!validateRefNo()) {
                        return;
                    }
                    if (!validateAmount()) {
                        return;
                    }
                    // Both payment routes read the selected funding source
                    if (getSelectedFundingSource() == null) {
                        final WalletError d = new WalletError();
                        d.setTitle(getResources().getString(R.string.app_name));
                        d.setOkListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                d.dismiss();
                            }
                        });
                        d.setMessage(getResources().getString(R.string.funding_source_not_found));
                        d.show(getFragmentManager(), "verify_error");
                        return;
                    }
                    // Payment channel "2" needs the fee to be validated first
                    if (utility.getPaymentChannel().equals("2")) {
                        validateMobitelPayment();
                    } else {
                        // The card check applies when typeCode equals the code stored under
                        // "CreditCardPaymentCode". Its reply (request type 143) opens the
                        // confirmation; other billers go straight to it.
                        String Crcode = preferences.getStringOrEmpty("CreditCardPaymentCode");
                        if (typeCode.equals(Crcode)) {
                            validateCreditCard();
                        } else {
                            showPaymentConfirmation();
                        }
                    }
                }

            }

        });

        // Asks for READ_CONTACTS through Dexter and, once it is granted, opens the contact picker
        // with request code 1. onActivityResult handles the picked contact.
        contactButton = (ImageButton) findViewById(R.id.btnContact);
        contactButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                Dexter.withActivity(BillPaymentActivity.this)
                        .withPermissions(
                                Manifest.permission.READ_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continuing the token lets the system permission prompt show
                                // without an extra explanation screen first.
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    Intent contactPickerIntent = new Intent(
                                            Intent.ACTION_PICK,
                                            ContactsContract.Contacts.CONTENT_URI
                                    );
                                    startActivityForResult(contactPickerIntent, 1);
                                }
                                // This is checked separately from the granted case, so a permanent
                                // denial opens the permission dialog from AppUtils.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(BillPaymentActivity.this);
                                }
                            }
                        })
                        .check();


            }
        });
        // Runs after all views exist and after the rows were hidden, so the rows it shows stay
        // visible.
        applyFieldConfig();

        setupVoiceButton();

        // The contact chooser is built once here and reused each time a picked contact has several
        // numbers. Its close button only dismisses it.
        contactDialog = new ContactNumberFragment(this, 1000);
        contactDialog.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                contactDialog.dismiss();
            }
        });

    }

    /**
     * Requests the accounts that may fund a bill payment for the logged in user. The reply is
     * handled under request type 122 in onResponse, and the parameters list goes out empty.
     */
    private void loadFundingSources() {

        ArrayList parameters = new ArrayList<>(2);

        Map<String, String> data = new HashMap<>();
        data.put("accountNo", userAccount);
        // This request carries a fixed type code of "8000", unlike the type codes sent with
        // payments.
        data.put("TypeCode", "8000");

        ApiRequestTask request = new ApiRequestTask(data, "api/BalanceInquiry/GetFundingSourcesForBillPayments", this, 122, "POST", false);
        request.execute(parameters);
    }


    // Keeps only the last nine digits, prefixed with a leading zero
    private String normalizePhone(String phone) {
        // Everything except digits and + is removed, so separators such as - do not count towards
        // the nine. Example: "+1 234 567 8901" becomes "+12345678901", and its last nine give
        // "0345678901". Shorter input is returned without the leading zero.
        String normalized = phone.replaceAll("[^\\d+]+", "");

        if (normalized.length() >= 9) {
            String last9 = normalized.substring(normalized.length() - 9);
            return "0" + last9;
        }
        return normalized;
    }

    /**
     * Turns the biller's field list into visible rows, hints and length rules. amountRequired is
     * set before the loop, so the amount is required even when no field has id 3, and its hint
     * stays "Amount" unless field 3 supplies a name. Ids outside 1 to 8 are skipped. Flags and
     * rows only switch on here, so a second call, which the field list reply makes, adds rows
     * without hiding earlier ones.
     */
    private void applyFieldConfig() {

        amountRequired = true;
        amountField.setHint("Amount");

        for (int i = 0; i < utilityFields.size(); i++) {
            BillingField field = utilityFields.get(i);

            // Ids map to rows as 1 other bank account, 2 invoice, 3 amount, 4 mobile, 5 reference,
            // 6 policy, 7 card and 8 narration.
            switch (field.getId()) {
                case 1:
                    // The field's length becomes the exact length rule: 0 means any non-empty
                    // input, and a positive number must match exactly. The field's name becomes
                    // the hint.
                    otherBankLength = field.getLength();
                    otherBankEnabled = true;
                    otherBankField.setHint(field.getName());

                    if (otherBankEnabled) {
                        otherBankLayout.setVisibility(View.VISIBLE);
                    }else{
                        otherBankLayout.setVisibility(View.GONE);
                        otherBankLength = -1;
                    }
                    break;

                case 2:
                    invoiceLength = field.getLength();
                    invoiceEnabled = true;
                    invoiceField.setHint(field.getName());

                    if (invoiceEnabled) {
                        invoiceLayout.setVisibility(View.VISIBLE);
                    }else{
                        invoiceLayout.setVisibility(View.GONE);
                        invoiceLength = -1;
                    }
                    break;

                case 3:
                    // Field 3 brings no length, so the amount keeps only its decimal input filter.
                    amountRequired = true;
                    amountField.setHint(field.getName());
                    break;

                case 4:
                    phoneLength = field.getLength();
                    mobileEnabled = true;
                    mobileField.setHint(field.getName());

                    if (mobileEnabled) {
                        mobileLayout.setVisibility(View.VISIBLE);
                    }else{
                        mobileLayout.setVisibility(View.GONE);
                        phoneLength = -1;
                    }
                    break;

                case 5:
                    refLength = field.getLength();
                    refEnabled = true;
                    refField.setHint(field.getName());

                    if (refEnabled) {
                        refLayout.setVisibility(View.VISIBLE);
                    }else{
                        refLayout.setVisibility(View.GONE);
                        refLength = -1;
                    }
                    break;

                case 6:
                    policyLength = field.getLength();
                    policyEnabled = true;
                    policyField.setHint(field.getName());

                    if (policyEnabled) {
                        policyLayout.setVisibility(View.VISIBLE);
                    }else{
                        policyLayout.setVisibility(View.GONE);
                        policyLength = -1;
                    }
                    break;

                case 7:
                    cardLength = field.getLength();
                    cardEnabled = true;
                    cardField.setHint(field.getName());

                    if (cardEnabled) {
                        cardLayout.setVisibility(View.VISIBLE);
                    }else{
                        cardLayout.setVisibility(View.GONE);
                        cardLength = -1;
                    }
                    break;

                case 8:
                    // Narration has no validator on pay, so it is sent as typed, empty text
                    // included.
                    narrationLength = field.getLength();
                    narrationEnabled = true;
                    narrationField.setHint(field.getName());

                    if (narrationEnabled) {
                        narrationLayout.setVisibility(View.VISIBLE);
                    }else{
                        narrationLayout.setVisibility(View.GONE);
                        narrationLength = -1;
                    }
                    break;
            }
        }
    }

    /**
     * Asks for a nickname for the payment just made. OK closes the dialog only once
     * validateNickName passes, then sends refNo with the nickname. Cancel closes the dialog and
     * leaves this screen through onBackPressed.
     */
    private void showAddFavoriteDialog(final String refNo) {
        final DialogAddToFavoriteNickName dialog = new DialogAddToFavoriteNickName();
        dialog.setTitle(getResources().getString(R.string.add_nickname));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (dialog.validateNickName()) {
                    dialog.dismiss();
                    addToFavourite(refNo, dialog.getNickName());
                }
            }
        });

        dialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        dialog.show(getFragmentManager(), "verify_error");
    }

    /**
     * The button is hidden when isCustomer is false or in pilot mode, but its listener is still
     * attached.
     */
    private void  setupVoiceButton() {
        voiceButton= (ImageButton) findViewById(R.id.btnVoice);
        if (isCustomer !=true) {
            voiceButton.setVisibility(View.GONE);
        }
        if (pilotMode == true){
            voiceButton.setVisibility(View.GONE);
        }

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Dexter.withActivity(BillPaymentActivity.this)
                        .withPermissions(
                                Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener()  {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    // Recording permission alone is not enough: the "ISVOICE"
                                    // preference must also be true, or an error asks the user to
                                    // enable the speech app. The speech request uses request code
                                    // 1234 with up to five results. The button keeps its active
                                    // background until onActivityResult resets it.
                                    if (preferences.getBooleanOrFalse("ISVOICE")) {
                                        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        startActivityForResult(speechIntent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError d = new WalletError();
                                        d.setTitle(getResources().getString(R.string.app_name));
                                        d.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                d.dismiss();
                                            }
                                        });
                                        d.setMessage(getResources().getString(R.string.google_app_enable));
                                        d.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(BillPaymentActivity.this);
                                }
                            }
                        })
                        .check();
            }
        });
    }

    /**
     * Sends the payment itself once it is confirmed; the reply is handled under request type 103.
     * Every input goes out as text, empty when unused, together with the biller's codes, a
     * timestamp and a transaction key for each attempt.
     */
    private void submitPayment() {

        ArrayList parameters = new ArrayList<>(2);

        Map<String, String> data = new HashMap<>();
        // The date goes out in local time with a numeric zone offset, following the pattern
        // "yyyy-MM-dd HH:mm:ss Z".
        DateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        Date now = new Date();
        // Defaults to "4004", and a wallet source changes it to "4003" below. The fee check builds
        // the same value inline.
        String frequencyCode = "4004";
        data.put("sender", userAccount);
        data.put("billCode", utility.getBillCode());
        data.put("utilityTypeCode", typeCode);

        // Wallet ("W") payments carry no funding source account
        if (!getSelectedFundingSource().getAccountType().equals("W")) {
            data.put("FundingSourceAccountNumber", getSelectedFundingSource().getAccountNumber());
            frequencyCode = "4004";
        }else {
            frequencyCode = "4003";
        }

        data.put("typeCode", frequencyCode);
        data.put("amount", amountField.getText().toString());
        data.put("upInvoiceNo", invoiceField.getText().toString());
        data.put("upPolicyNo", policyField.getText().toString());
        data.put("upCardNo", cardField.getText().toString());
        data.put("upPhoneNo", mobileField.getText().toString());
        data.put("upRefNo", refField.getText().toString());
        // upAccNo starts as the other bank field, and for channel "2" the put below replaces it.
        // For example, invoice "123" with other bank "999" sends "999" normally and "123" on
        // channel "2", because getPaymentAccountNumber prefers the invoice.
        data.put("upAccNo", otherBankField.getText().toString());
        data.put("date", newFormat.format(now));
        data.put("businessEntityCode", utility.getBusinessEntityCode());
        data.put("PaymentChannel", utility.getPaymentChannel());
        data.put("utilityCode", utility.getUtilityCode());
        if (utility.getPaymentChannel().equals("2")){
            data.put("Fee", feeAmount);
            data.put("upAccNo", getPaymentAccountNumber());
        }
        data.put("upNarration", narrationField.getText().toString());
        // The key joins the sender account and the current time in milliseconds: account "A1" at
        // 5000 ms gives "A15000".
        data.put("transaction_Key", userAccount + System.currentTimeMillis());

        ApiRequestTask request = new ApiRequestTask(data, "api/Transactions/ExecuteTransactions", this, 103, "POST", false);
        request.execute(parameters);
    }

    /**
     * Shows the plain confirmation for billers with no fee or card check, and for fee checks that
     * return zero. The amount is formatted by ApiRequestTask.formatAmount with the currency
     * appended, then placed with the biller's name into the confirmation string. OK submits the
     * payment; cancel only closes the dialog.
     */
    private void showPaymentConfirmation() {

        // new BigDecimal throws on text it cannot parse. The pay button runs validateAmount before
        // any path reaches this line.
        String amount = ApiRequestTask.formatAmount(new BigDecimal(amountField.getText().toString())) + " " + preferences.getStringOrEmpty("CURRENCY");
        String confirmMessage = String.format(getResources().getString(R.string.utility_bill_confirm_1), amount, utility.getName());

        final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
        confirmation.setOkButtonText(getResources().getString(R.string.confirm));
        confirmation.setCancelButtonText(getResources().getString(R.string.cancel));
        confirmation.setTitle(getResources().getString(R.string.app_name));
        confirmation.setMessage(confirmMessage);
        confirmation.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();
                submitPayment();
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

    /**
     * Asks the server for the fee on a channel "2" payment before confirming. The reply, under
     * request type 133, stores the fee and shows a confirmation. The account number comes from
     * getPaymentAccountNumber, and the type code follows the same wallet rule as submitPayment.
     */
    private void validateMobitelPayment() {
        ArrayList parameters = new ArrayList<>(2);

        Map<String, String> data = new HashMap<>();
        data.put("sender", userAccount);
        data.put("BillCode", utility.getBillCode());
        data.put("utilityTypeCode", typeCode);
        data.put("typeCode", getSelectedFundingSource().getAccountType().equals("W") ? "4003" : "4004");
        data.put("amount", amountField.getText().toString());
        data.put("utilityCode", utility.getUtilityCode());
        data.put("UpAccNo", getPaymentAccountNumber());

        ApiRequestTask request = new ApiRequestTask(data, "api/BillPayment/ValidateMobitelBillPayment", this, 133, "POST", false);
        request.execute(parameters);

    }

    /**
     * The pattern is compiled on each call, and matches() needs the whole input to fit, not just
     * part of it. With the pattern "\\d{9}", "123456789" passes and "1234567890" fails.
     */
    private boolean matchesAccountPattern(String accNo) {
        Pattern ptrn = Pattern.compile(accountPattern);
        Matcher msr = ptrn.matcher(accNo);

        return msr.matches();
    }

    /**
     * Binds the toolbar buttons. The favourite button shows only for customers. The notification
     * badge shows when the user's pending notification preference is true, the same rule on both
     * branches. The button handlers read pilotMode when clicked.
     */
    private void bindViews() {
        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton)findViewById(R.id.btnFavorite);

        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        notificationBadge=(TextView)findViewById(R.id.hotlist_hot);
        notificationLayout6 = (RelativeLayout) findViewById(R.id.layoutNotification);

        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);

            // The key is the decrypted account followed by "_NotificationPending", so each user
            // has a separate flag.
            if (!preferences.getBooleanOrFalse(userAccount+"_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }

        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!preferences.getBooleanOrFalse(userAccount+"_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        }


        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // In pilot mode the notification button does nothing.
                if (pilotMode != true) {
                    Intent intent;
                    intent = new Intent(BillPaymentActivity.this, NotificationActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });

        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // Pilot users go straight to LoginActivity, while signed in users go through
                // SessionManager.redirectToLogin.
                if (pilotMode == true) {
                    Intent intent;
                    intent = new Intent(BillPaymentActivity.this, LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                } else {
                    SessionManager.redirectToLogin(BillPaymentActivity.this);
                }
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // The favourite list opens only outside pilot mode.
                if (pilotMode != true) {
                    Intent intent;
                    intent = new Intent(BillPaymentActivity.this, FavoriteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });


    }

    /**
     * Saves the last payment as a favourite, sending the payment's reference as refNo along with
     * the user's nickname. The reply arrives as request type 500, which is not the same thing as
     * the HTTP status 500 checked at the top of onResponse.
     */
    private void addToFavourite(String alias, String accountName) {
        ArrayList parameters = new ArrayList<>(2);

        Map<String, String> data = new HashMap<>();
        data.put("refNo", alias);
        data.put("nickname", accountName);

        ApiRequestTask request = new ApiRequestTask(data, "api/AddToFavourite/AddToFavouriteV2", this, 500, "POST", false);
        request.execute(parameters);
    }

    /**
     * Checks the card before a credit card payment is confirmed. It sends a GET with the number
     * from getPaymentAccountNumber in the query string and an empty body map. The reply is handled
     * under request type 143.
     */
    private void validateCreditCard() {

        ArrayList parameters = new ArrayList<>(2);

        HashMap<String, String> data = new HashMap<>();
        String cardNumber = getPaymentAccountNumber();

        String url = "api/CreditCard/ValidateCreditCard?cardNumber=" + cardNumber;
        ApiRequestTask request = new ApiRequestTask(data, url, this, 143, "GET", false);
        request.execute(parameters);
    }

    // The first non-empty reference field is used as the payment account number
    private String getPaymentAccountNumber() {
        // Fields are tried in the order invoice, policy, card, mobile, reference, other bank, and
        // the result is empty when all of them are empty. For example, policy "P1" and card "C2"
        // give "P1".
        String paymentAccountNumber;
        if (invoiceField.getText().toString().length() != 0) {
            paymentAccountNumber = invoiceField.getText().toString();
        } else if (policyField.getText().toString().length() != 0) {
            paymentAccountNumber = policyField.getText().toString();
        } else if (cardField.getText().toString().length() != 0) {
            paymentAccountNumber = cardField.getText().toString();
        } else if (mobileField.getText().toString().length() != 0) {
            paymentAccountNumber = mobileField.getText().toString();
        } else if (refField.getText().toString().length() != 0) {
            paymentAccountNumber = refField.getText().toString();
        } else if (otherBankField.getText().toString().length() != 0) {
            paymentAccountNumber = otherBankField.getText().toString();
        } else {
            paymentAccountNumber = "";
        }

        return paymentAccountNumber;
    }

    /**
     * Applies the stored account pattern to the reference field, but only when typeCode equals the
     * code stored under its own preference key; for other billers it returns true. validateRefNo
     * calls it after the length check.
     */
    protected boolean validateAccountNo() {
        if (typeCode.equals(preferences.getStringOrEmpty("Dialog_DBN"))) {
            if (matchesAccountPattern(refField.getText().toString())) {
                return true;
            } else {
                refField.setError(getResources().getString(R.string.account_no_invalid_dialog));
                return false;
            }
        } else {
            return true;
        }

    }

    /**
     * Wraps one LengthFilter. setFilters replaces the field's whole filter array, so these calls
     * drop any filters set in the layout.
     */
    public InputFilter[] createLengthFilters(int lengthFrom) {

        return new InputFilter[]{new InputFilter.LengthFilter(lengthFrom)};
    }

    /**
     * The toolbar up button finishes the screen with the same slide animation as onBackPressed.
     */
    @Override
    public boolean onSupportNavigateUp() {

        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        return true;
    }


    /**
     * Pattern check for the mobile field, applied only when typeCode equals the code stored under
     * its preference key. validatePhoneNo calls it after the length check.
     */
    protected boolean validateMobileNo() {
        if (typeCode.equals(preferences.getStringOrEmpty("Dialog_Mobile"))) {
            if (matchesAccountPattern(mobileField.getText().toString())) {
                return true;
            } else {
                mobileField.setError(getResources().getString(R.string.mobile_no_invalid));
                return false;
            }
        } else {
            return true;
        }

    }

    /**
     * Checks the other bank account field. A disabled row passes and an empty field fails with a
     * required error. After that, length 0 accepts any text and a positive length must match
     * exactly; both outcomes go on to validateDtvNo for the pattern check. For example, length 8
     * with "1234" sets an error naming 8 and returns false.
     */
    protected boolean validateOtherBankNo() {
        if (otherBankEnabled) {
            if (otherBankField.getText().toString().length() == 0) {
                otherBankField.setError(getResources().getString(R.string.bill_accountno_required));
                return false;
            } else {
                if (otherBankEnabled) {
                    if (otherBankLength != -1) {
                        if (otherBankLength == 0) {
                            if (otherBankLength == 0) {
                                return validateDtvNo();
                            } else {
                                return validateDtvNo();
                            }
                        } else {
                            if (otherBankLength == otherBankField.getText().toString().length()) {
                                return validateDtvNo();
                            } else {
                                otherBankField.setError(getResources().getString(R.string.bill_accountno_length) + " " + otherBankLength + " " + getResources().getString(R.string.bill_reference_length2));
                                return false;
                            }
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * A lone "." fails whether or not the amount is required. With amountRequired set, empty text,
     * "." and any value that parses to zero all fail, so "0.00" fails and "0.01" passes. The
     * checks short-circuit, so parseFloat only ever sees non-empty text other than ".".
     */
    protected boolean validateAmount() {

        if (amountField.getText().toString().equalsIgnoreCase(".")) {
            amountField.setError(getResources().getString(R.string.bill_amount_required));
            return false;
        }
        if (amountRequired) {
            if (amountField.getText().toString().length() == 0 || amountField.getText().toString().trim().equalsIgnoreCase(".") || Float.parseFloat(amountField.getText().toString()) == 0) {
                amountField.setError(getResources().getString(R.string.bill_amount_required));
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Same shape as the other validators, with no pattern step: a disabled row passes, empty text
     * fails, and a positive cardLength must equal the typed length. cardLength 16 rejects a 15
     * digit entry.
     */
    protected boolean validateCardNo() {
        if (cardEnabled) {
            if (cardField.getText().toString().length() == 0) {
                cardField.setError(getResources().getString(R.string.bill_cardno_required));
                return false;
            } else {
                if (cardEnabled) {
                    if (cardLength != -1) {
                        if (cardLength == 0) {
                            if (cardLength == 0) {
                                return true;
                            } else {
                                return true;
                            }
                        } else {
                            if (cardLength == cardField.getText().toString().length()) {
                                return true;
                            } else {
                                cardField.setError(getResources().getString(R.string.bill_cardno_length) + " " + cardLength + " " + getResources().getString(R.string.bill_reference_length2));
                                return false;
                            }
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * The invoice follows the same rules with no pattern step. A disabled row passes, empty text
     * fails, and only a positive invoiceLength forces an exact match.
     */
    protected boolean validateInvoiceNo() {
        if (invoiceEnabled) {
            if (invoiceField.getText().toString().length() == 0) {
                invoiceField.setError(getResources().getString(R.string.bill_invoice_required));
                return false;
            } else {
                if (invoiceEnabled) {
                    if (invoiceLength != -1) {
                        if (invoiceLength == 0) {
                            if (invoiceLength == 0) {
                                return true;
                            } else {
                                return true;
                            }
                        } else {
                            if (invoiceLength == invoiceField.getText().toString().length()) {
                                return true;
                            } else {
                                invoiceField.setError(getResources().getString(R.string.bill_invoice_length) + " " + invoiceLength + " " + getResources().getString(R.string.bill_reference_length2));
                                return false;
                            }
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * The mobile field follows the same length rules, then calls validateMobileNo for the pattern
     * check.
     */
    protected boolean validatePhoneNo() {
        if (mobileEnabled) {
            if (mobileField.getText().toString().length() == 0) {
                mobileField.setError(getResources().getString(R.string.bill_phone_required));
                return false;
            }  {
                if (mobileEnabled) {
                    if (phoneLength != -1) {
                        if (phoneLength == 0) {
                            if (phoneLength == 0) {
                                return validateMobileNo();
                            } else {
                                return validateMobileNo();
                            }
                        } else {
                            if (phoneLength == mobileField.getText().toString().length()) {
                                return validateMobileNo();
                            } else {
                                mobileField.setError(getResources().getString(R.string.bill_phone_length) + " " + phoneLength + " " + getResources().getString(R.string.bill_reference_length2));
                                return false;
                            }
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * The two argument callback from ApiCallback does nothing. Every reply in this screen is
     * handled by the three argument version below.
     */
    @Override
    public void onResponse(String e, int code) {
    }

    /**
     * The policy number follows the same rules with no pattern step: a disabled row passes, empty
     * text fails, and a positive policyLength must match exactly.
     */
    protected boolean validatePolicyNo() {
        if (policyEnabled) {
            if (policyField.getText().toString().length() == 0) {
                policyField.setError(getResources().getString(R.string.bill_policy_required));
                return false;
            } else {
                if (policyEnabled) {
                    if (policyLength != -1) {
                        if (policyLength == 0) {
                            if (policyLength == 0) {
                                return true;
                            } else {
                                return true;
                            }
                        } else {
                            if (policyLength == policyField.getText().toString().length()) {
                                return true;
                            } else {
                                policyField.setError(getResources().getString(R.string.bill_policy_length) + " " + policyLength + " " + getResources().getString(R.string.bill_reference_length2));
                                return false;
                            }
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * The reference follows the length rules, then calls validateAccountNo for the pattern check.
     */
    protected boolean validateRefNo() {
        if (refEnabled) {
            if (refField.getText().toString().length() == 0) {
                refField.setError(getResources().getString(R.string.bill_reference_required));
                return false;
            } else {
                if (refEnabled) {
                    if (refLength != -1) {
                        if (refLength == 0) {
                            if (refLength == 0) {
                                return validateAccountNo();
                            } else {
                                return validateAccountNo();
                            }
                        } else {
                            if (refLength == refField.getText().toString().length()) {
                                return validateAccountNo();
                            } else {
                                refField.setError(getResources().getString(R.string.bill_reference_length) + " " + refLength + " " + getResources().getString(R.string.bill_reference_length2));
                                return false;
                            }
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Pattern check for the other bank field, applied only when typeCode equals the code stored
     * under its preference key; other billers pass. validateOtherBankNo calls it after the length
     * check.
     */
    protected boolean validateDtvNo() {

        if (typeCode.equals(preferences.getStringOrEmpty("Dialog_DTV"))) {
            if (matchesAccountPattern(otherBankField.getText().toString())) {
                return true;
            } else {
                otherBankField.setError(getResources().getString(R.string.account_no_invalid_dialog));
                return false;
            }
        } else {
            return true;
        }

    }



    // reqType identifies the request, reqCode is the HTTP status of the reply
    @Override
    public void onResponse(String response, int reqType, int reqCode) {

        // Four dialogs are built on every reply, and at most one is shown. HTTP 401 and 408 are
        // handled first, then HTTP 500, and only then is the request type dispatched. Several
        // error paths stay silent once SessionTimer.sessionExpired is set, and onResume clears
        // that flag. genericError's OK opens LoginActivity with ISTIMEOUT false.
        final WalletError genericError = new WalletError();
        genericError.setTitle(getResources().getString(R.string.app_name));
        genericError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                genericError.dismiss();
                Intent intent;
                intent = new Intent(BillPaymentActivity.this, LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                intent.putExtras(b);
                startActivity(intent);
            }
        });

        // The plain error dialog, whose OK only dismisses it.
        final WalletError d = new WalletError();
        d.setTitle(getResources().getString(R.string.app_name));
        d.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                d.dismiss();

            }
        });

        // Shown after a successful payment or favourite save. Its OK dismisses it and leaves the
        // screen through onBackPressed.
        final WalletError logoutDialog = new WalletError();
        logoutDialog.setTitle(getResources().getString(R.string.app_name));
        logoutDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                logoutDialog.dismiss();
                onBackPressed();
            }
        });


        // Offered after a successful payment when "EnableAddToFavorite" is true. OK opens the
        // nickname dialog with the payment reference kept in newNickname; cancel leaves the
        // screen.
        final WalletAddToFavoriteConfirmation addToFavorite = new WalletAddToFavoriteConfirmation();
        addToFavorite.setTitle(getResources().getString(R.string.app_name));

        addToFavorite.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                addToFavorite.dismiss();
                showAddFavoriteDialog(newNickname);
            }
        });
        addToFavorite.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                addToFavorite.dismiss();
                onBackPressed();
            }
        });


        // A 401 or 408 shows the raw response text in genericError unless the session has already
        // expired. Nothing else runs for that reply.
        if (reqCode == 401 || reqCode == 408) {

            if (!SessionTimer.sessionExpired) {
                genericError.setMessage(response);
                genericError.show(getFragmentManager(), "verify_error");
            }
            return;
        }

        // Any HTTP 500 shows the raw response text and stops before the request type switch, so
        // none of the per-request handling runs.
        if (reqCode == 500) {
            if (SessionTimer.sessionExpired) {
                return;
            }

            d.setMessage(response);
            d.show(getFragmentManager(), "verify_error");

            return;
        }
        switch (reqType) {
            // These request types need no handling here.
            case 100:
            case 101:
            case 108:
            case 200:
                break;

            case 122:

                // The spinner is hidden first, so it stops whatever the reply holds.
                sliderProgressBar.setVisibility(View.GONE);

                try {
                    // Cleared before parsing, so a repeated reply replaces the list instead of
                    // adding to it.
                    fundingSources.clear();
                    JSONObject jObj = new JSONObject(response);

                    // Success means a statusCode equal to ApiRequestTask.enabledValue. Every
                    // request type below uses the same test.
                    if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {

                        JSONArray responseService = jObj.getJSONArray("data");
                        for (int i = 0; i < responseService.length(); i++) {
                            JSONObject c = responseService.getJSONObject(i);
                            Account account = new Account();

                            account.setBalance(c.getString("availableBalanceNew"));

                            // org.json's getString turns a JSON null into the text "null", so that
                            // text is replaced with "0".
                            if (c.getString("availableBalanceNew") != null && !c.getString("availableBalanceNew").equals("null")) {
                                account.setBalance(c.getString("availableBalanceNew"));
                            } else {
                                account.setBalance("0");
                            }

                            account.setTitle(this.getResources().getString(R.string.home_title));
                            account.setAccountNumber(c.getString("accountNumber"));
                            account.setAccountType(c.getString("accountType"));
                            // Wallet accounts go first in the carousel
                            if (c.getString("accountType").equals("W")) {
                                // With walletEnabled false wallets are skipped, and with
                                // casaEnabled false every other type is skipped. With both false
                                // the list stays empty and the not found error shows.
                                if (walletEnabled) {
                                    fundingSources.add(0, account);
                                }
                            } else {
                                if (casaEnabled) {
                                    fundingSources.add(account);
                                }
                            }
                        }

                        if (fundingSources.size() != 0) {

                            // Stays 1 unless an account number matches the favourite's. When
                            // several accounts match, the last match wins.
                            int selectedIndex = 1;

                            for (int i = 0; i < fundingSources.size(); i++) {
                                if (fromFavourite) {
                                    if (favoriteUtility.getAccountNumber().equals(fundingSources.get(i).getAccountNumber())) {
                                        selectedIndex = i;
                                    }
                                }
                            }

                            // A fresh adapter over the refilled list makes the carousel show the
                            // new items.
                            TopUpAdapter fundingAdapter = new TopUpAdapter(BillPaymentActivity.this, fundingSources);
                            fundingCarousel.setAdapter(fundingAdapter);

                            // With a single source no scroll happens. A favourite scrolls to its
                            // match, or to index 1 if none matched. Without a favourite, the
                            // carousel goes to position 1 when walletEnabled is true and the reply
                            // had more than one item, and to 0 otherwise. The count is taken from
                            // the raw reply, before the type flags filter it. Example: one wallet
                            // and one other account with both flags on put the wallet at 0 and
                            // scroll to the other account at 1.
                            if (fundingSources.size() > 1) {
                                if (!fromFavourite) {
                                    if (walletEnabled && responseService.length() > 1) {
                                        fundingCarousel.scrollToPosition(1);
                                    } else {
                                        fundingCarousel.scrollToPosition(0);
                                    }
                                } else {
                                    fundingCarousel.scrollToPosition(selectedIndex);
                                }
                            }

                        } else {
                            d.setMessage(getResources().getString(R.string.funding_source_not_found));
                            d.show(getFragmentManager(), "verify_error");
                        }

                    } else {
                        // The server message is shown when present. An empty message or the text
                        // "null" falls back to a generic message.
                        String message = jObj.getString("message");

                        if (message == null || message.equals("") || message.equals("null")) {
                            message = getResources().getString(R.string.communication_error_message);
                        }

                        d.setMessage(message);
                        d.show(getFragmentManager(), "verify_error");
                    }
                } catch (Exception e) {
                    // Parse errors, including a missing key, land here and show a network error
                    // unless the session has expired.
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    d.setMessage(getResources().getString(R.string.network_error_message));
                    d.show(getFragmentManager(), "verify_error");
                }

                break;

            // The payment reply. A null response and the text "null" are both treated as a
            // failure.
            case 103:

                try {

                    if (response == null) {
                        if (!SessionTimer.sessionExpired) {
                            d.setMessage(getResources().getString(R.string.communication_error_message));
                            d.show(getFragmentManager(), "verify_error");
                        }
                        break;
                    }
                    if (response.equals("null")) {
                        if (!SessionTimer.sessionExpired) {
                            d.setMessage(getResources().getString(R.string.communication_error_message));
                            d.show(getFragmentManager(), "verify_error");
                        }
                        break;
                    }


                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        // On success the amount and all reference inputs are cleared; the
                        // narration keeps its text.
                        amountField.setText("");
                        cardField.setText("");
                        policyField.setText("");
                        mobileField.setText("");
                        invoiceField.setText("");
                        refField.setText("");
                        otherBankField.setText("");

                        String message = jObj.getString("message");

                        // A success with no message shows a generic transfer text in the plain
                        // dialog and offers no favourite.
                        if (message == null || message.equals("") || message.equals("null")) {
                            message = getResources().getString(R.string.communication_error_message_transfer);
                            if (SessionTimer.sessionExpired) {
                                return;
                            }
                            d.setMessage(message);
                            d.show(getFragmentManager(), "verify_error");
                        } else {
                            // The reply's "data" value is kept as the reference that later becomes
                            // refNo when a favourite is saved.
                            newNickname = jObj.getString("data");
                            addToFavorite.setMessage(message);

                            // With EnableAddToFavorite off, the message shows in a dialog whose OK
                            // closes the screen. Otherwise the offer dialog decides: OK asks for a
                            // nickname, cancel closes the screen.
                            if(preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                addToFavorite.show(getFragmentManager(), "favorite_fragment");
                            }else {
                                logoutDialog.setMessage(message);
                                logoutDialog.show(getFragmentManager(), "verify_error");
                            }

                        }
                    } else {
                        String message = jObj.getString("message");

                        if (message == null || message.equals("") || message.equals("null")) {
                            message = getResources().getString(R.string.communication_error_message);
                        }

                        d.setMessage(message);
                        d.show(getFragmentManager(), "verify_error");
                    }
                } catch (Exception e) {
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    d.setMessage(getResources().getString(R.string.communication_error_message));
                    d.show(getFragmentManager(), "verify_error");
                }


                break;

            // The fee check reply for channel "2" payments.
            case 133:

                try {

                    if (response == null) {
                        if (!SessionTimer.sessionExpired) {
                            d.setMessage(getResources().getString(R.string.communication_error_message));
                            d.show(getFragmentManager(), "verify_error");
                        }
                        break;
                    }
                    if (response.equals("null")) {
                        if (!SessionTimer.sessionExpired) {
                            d.setMessage(getResources().getString(R.string.communication_error_message));
                            d.show(getFragmentManager(), "verify_error");
                        }
                        break;
                    }


                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        // Reset so that a fee from an earlier check cannot carry over. The line
                        // below replaces it with "data".
                        feeAmount = "0";

                        if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            feeAmount = jObj.getString("data");
                            // A "data" value that is not a number throws here and ends in the
                            // catch with a communication error. A zero fee goes to the plain
                            // confirmation. Any other fee gets a confirmation that names the fee,
                            // the amount and the biller, in that order.
                            Double fee = Double.parseDouble(feeAmount);

                            if (fee == 0){
                                showPaymentConfirmation();
                            }else {

                                String amount = ApiRequestTask.formatAmount(new BigDecimal(amountField.getText().toString())) + " " + preferences.getStringOrEmpty("CURRENCY");
                                String fee2 = ApiRequestTask.formatAmount(new BigDecimal(feeAmount)) + " " + preferences.getStringOrEmpty("CURRENCY");
                                String confirmMessage = String.format(getResources().getString(R.string.utility_bill_fee_confirm), fee2, amount, utility.getName());

                                final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                                confirmation.setOkButtonText(getResources().getString(R.string.confirm));
                                confirmation.setCancelButtonText(getResources().getString(R.string.cancel));
                                confirmation.setTitle(getResources().getString(R.string.app_name));
                                confirmation.setMessage(confirmMessage);
                                confirmation.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {

                                        confirmation.dismiss();
                                        // OK submits the payment, and submitPayment sends the
                                        // feeAmount set above as "Fee".
                                        submitPayment();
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
                        } else {
                            String message = jObj.getString("message");

                            if (message == null || message.length() == 0) {
                                message = getResources().getString(R.string.error);
                            }
                            d.setMessage(message);
                            d.show(getFragmentManager(), "verify_error");
                        }
                    } else {
                        String message = jObj.getString("message");

                        if (message == null || message.equals("") || message.equals("null")) {
                            message = getResources().getString(R.string.communication_error_message);
                        }

                        d.setMessage(message);
                        d.show(getFragmentManager(), "verify_error");
                    }
                } catch (Exception e) {
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    d.setMessage(getResources().getString(R.string.communication_error_message));
                    d.show(getFragmentManager(), "verify_error");
                }
                break;

            // The field list reply is a JSON array whose items carry "Id", "Name" and a
            // "UtilityBillingAttributes" object with "Length". The list is cleared first, then
            // applyFieldConfig shows the rows. Only JSONException is caught here.
            case 201:

                try {
                    utilityFields.clear();
                    JSONArray jObj = new JSONArray(response);

                    for (int i = 0; i < jObj.length(); i++) {
                        JSONObject c = jObj.getJSONObject(i);
                        BillingField field = new BillingField();
                        field.setId(c.getInt("Id"));
                        field.setName(c.getString("Name"));

                        JSONObject attributes = c.getJSONObject("UtilityBillingAttributes");
                        field.setLength(attributes.getInt("Length"));

                        utilityFields.add(field);

                    }
                    applyFieldConfig();
                } catch (JSONException e) {
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    response = getResources().getString(R.string.communication_error_message);
                    d.setMessage(response);
                    d.show(getFragmentManager(), "verify_error");
                }
                break;

            // The card check reply. "data" holds the card type text shown in the confirmation, and
            // here the currency is placed before the amount rather than after it. OK submits the
            // payment.
            case 143:

                try {

                    if (response == null) {
                        if (!SessionTimer.sessionExpired) {
                            d.setMessage(getResources().getString(R.string.communication_error_message));
                            d.show(getFragmentManager(), "verify_error");
                        }
                        break;
                    }
                    if (response.equals("null")) {
                        if (!SessionTimer.sessionExpired) {
                            d.setMessage(getResources().getString(R.string.communication_error_message));
                            d.show(getFragmentManager(), "verify_error");
                        }
                        break;
                    }


                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {


                        if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            String ourCardType = jObj.getString("data");
                            String amount = ApiRequestTask.formatAmount(new BigDecimal(amountField.getText().toString()));
                            String currency = preferences.getStringOrEmpty("CURRENCY") + " " + amount;
                            String confirmMessage = String.format(getResources().getString(R.string.utility_bill_our_credit_crad_confirm), ourCardType, currency, utility.getName());

                            final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                            confirmation.setOkButtonText(getResources().getString(R.string.confirm));
                            confirmation.setCancelButtonText(getResources().getString(R.string.cancel));
                            confirmation.setTitle(getResources().getString(R.string.app_name));
                            confirmation.setMessage(confirmMessage);
                            confirmation.setOkListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View v) {

                                    confirmation.dismiss();
                                    submitPayment();

                                }
                            });
                            confirmation.setCancelListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View v) {
                                    confirmation.dismiss();

                                }
                            });
                            confirmation.show(getFragmentManager(), "logout_fragment");
                        } else {
                            String message = jObj.getString("message");

                            if (message == null || message.length() == 0) {
                                message = getResources().getString(R.string.error);
                            }
                            d.setMessage(message);
                            d.show(getFragmentManager(), "verify_error");
                        }
                    } else {
                        String message = jObj.getString("message");

                        if (message == null || message.equals("") || message.equals("null")) {
                            message = getResources().getString(R.string.communication_error_message);
                        }

                        d.setMessage(message);
                        d.show(getFragmentManager(), "verify_error");
                    }
                } catch (Exception e) {
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    d.setMessage(getResources().getString(R.string.communication_error_message));
                    d.show(getFragmentManager(), "verify_error");
                }

                break;

            // The favourite save reply. Success shows the message in logoutDialog, whose OK leaves
            // the screen, with a generic transfer text when the message is null or "null". Failure
            // uses the plain dialog.
            case 500:

                try {
                    JSONObject jObj = new JSONObject(response);
                    if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        response = jObj.getString("message");
                        if (response == null || response.equals("null")) {
                            response = getResources().getString(R.string.communication_error_message_transfer);
                        }
                        if (!SessionTimer.sessionExpired) {
                            logoutDialog.setMessage(response);
                            logoutDialog.show(getFragmentManager(), "verify_error");
                        }
                    } else {
                        response = jObj.getString("message");
                        if (response == null || response.equals("") || response.equals("null")) {
                            response = getResources().getString(R.string.communication_error_message);
                        }
                        d.setMessage(response);
                        d.show(getFragmentManager(), "verify_error");
                    }
                } catch (Exception e) {
                    response = getResources().getString(R.string.network_error_message);
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    d.setMessage(response);
                    d.show(getFragmentManager(), "verify_error");
                }
                break;

            // Any other request type shows a network error unless the session has expired.
            default:
                if (SessionTimer.sessionExpired) {
                    return;
                }
                d.setMessage(getResources().getString(R.string.network_error_message));
                d.show(getFragmentManager(), "verify_error");
                break;

        }
    }

    /**
     * Range suppresses lint's warning that getColumnIndex may return -1.
     */
    @SuppressLint("Range")
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {

        // 1234 is the speech recognizer; any other request comes from the contact picker
        if (reqCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
            // Speech results are passed unchanged to the superclass.
            super.onActivityResult(reqCode, resultCode, data);
        } else {
            // A cancelled pick leaves the mobile field as it was.
            if (resultCode == RESULT_OK) {
                ArrayList<String> numbers = new ArrayList<>();



                Uri contactData = data.getData();
                Cursor c = getContentResolver().query(contactData, null, null, null, null);
                // Only the first row of the picked contact is read.
                if (c.moveToFirst()) {

                    String name = c.getString(c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                    String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                    String hasNumber = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                    // HAS_PHONE_NUMBER is "1" when the contact has numbers, and only then are its
                    // phone rows queried by contact id.
                    boolean num = Boolean.parseBoolean((hasNumber.equalsIgnoreCase("1")) ? "true" : "false");
                    if (num) {
                        Cursor numbersCursor = getContentResolver()
                                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id, null, null);
                        while (numbersCursor.moveToNext()) {
                            String number = numbersCursor.getString(numbersCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Each number is reduced by normalizePhone before it is offered. For
                            // example, "12-345-678-90" becomes "0234567890".
                            numbers.add(normalizePhone(number));
                        }
                        numbersCursor.close();
                    }

                    Cursor emailCursor = getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id, null, null);
                    while (emailCursor.moveToNext()) {

                        String emailId = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    }
                    emailCursor.close();
                }
                c.close();
                // Several numbers open the chooser, whose item click fills the mobile field and
                // dismisses it. One number fills the field directly, and no number changes
                // nothing. The field is filled without running validatePhoneNo.
                if (numbers.size() > 1) {


                    contactDialog.setItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            mobileField.setText(numbers.get(position));

                            if (contactDialog != null) {
                                contactDialog.dismiss();
                            }
                        }


                    });
                    contactDialog.setAccountNames(numbers);
                    contactDialog.show(getFragmentManager(), "contact");
                } else if (numbers.size() == 1) {
                    mobileField.setText(numbers.get(0));
                }
            }

        }

    }



    /**
     * Leaves the screen with a slide animation. The nickname dialog's cancel and the success
     * dialogs call this to close the screen.
     */
    @Override
    public void onBackPressed() {

        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
    /**
     * Order matters here: preferences, userAccount, isCustomer, the funding flags and pilotMode
     * are set before initViews, and the funding source request or pilot data comes last, once the
     * carousel and its list exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_payment);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        preferences = new PreferenceStore(this);
        try {
            // The stored logged user value is decrypted into the account string. Any exception is
            // swallowed and leaves userAccount null.
            userAccount = new String( LegacyAesCipher.decrypt( (preferences.getStringOrEmpty(getResources().getString(R.string.logged_user)))) );
        } catch (Exception e) {
        }
        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");

        // Read here, before any funding source reply, because that reply filters accounts by these
        // flags.
        walletEnabled = preferences.getBooleanOrFalse("WalletBillPayment");
        casaEnabled = preferences.getBooleanOrFalse("CASABillPayment");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Pilot mode turns on only when the extra is present and true.
            if (getIntent().hasExtra("ISPILOTMODE")) {
                pilotMode = extras.getBoolean("ISPILOTMODE", false);

            } else {
                pilotMode = false;
            }

        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // initViews needs preferences, userAccount, isCustomer and pilotMode set above. bindViews
        // and setupVoiceButton read them to decide which buttons show and what the notification
        // badge key is.
        initViews();
        // Pilot mode uses bundled funding source data instead of calling the service
        if(pilotMode != true) {
            loadFundingSources();
        } else {
            // Bundled JSON goes through the same handler as a live reply. It uses request type 122
            // and status 200, so neither HTTP check applies.
            onResponse(ApiRequestTask.fundingSourcesJson, 122, 200 );
        }

    }

    /**
     * Runs the matching validator on every focus change, on gain and on loss. hasFocus is ignored,
     * and views with no case do nothing.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.txtAmount:

                validateAmount();
                break;
            case R.id.txtCardNo4:

                validateCardNo();
                break;
            case R.id.txtInvoiceNo:
                validateInvoiceNo();
                break;
            case R.id.txtMobileNo:

                validatePhoneNo();
                break;
            case R.id.txtOtherBankNo:

                validateOtherBankNo();
                break;
            case R.id.txtPolicyNo4:

                validatePolicyNo();
                break;
            case R.id.txtRefNo:
                validateRefNo();
                break;
        }

    }


    /**
     * Returning true consumes the back key down event instead of passing it to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clearing the expiry flags lets the error dialogs that check SessionTimer.sessionExpired show
     * again once the screen returns. timeoutHandled is a field inherited from the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SessionTimer.sessionExpired = false;
        timeoutHandled = false;

    }




    /**
     * The AdapterView.OnItemSelectedListener callbacks are empty.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }




    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * The carousel's current position indexes directly into fundingSources, the list its adapter
     * shows.
     */
    public Account getSelectedFundingSource() {
        // Returns null when no source is loaded. The pay button stops there before
        // submitPayment and validateMobitelPayment call methods on the result.
        if (fundingSources.size() > 0) {
            return fundingSources.get(fundingCarousel.getCurrentPosition());
        }
        return null;
    }

    }
