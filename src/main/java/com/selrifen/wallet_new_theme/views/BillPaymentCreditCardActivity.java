/*
 * Runs a screen where a signed-in user pays a credit card at another bank from one of their own
 * funding accounts. On creation it requests the funding accounts, and each reply starts the next
 * request: the accounts reply starts the card-bank list, and the bank list starts the transaction
 * limits. All three replies arrive through onResponse and are told apart by request code. They
 * fill the shared accounts, banks and limit fields that the send button's checks read. When every
 * check passes, the entered details go as a CeftTransaction to a summary screen; pilot-mode users
 * get a registration prompt instead. Opening from a favorite prefills and locks the payee fields,
 * then preselects the stored account and bank once those lists arrive.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import com.gtomato.android.ui.transformer.CarouselTransformer;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import com.tooltip.OnClickListener;
import com.tooltip.Tooltip;
import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.model.Account;
import app.model.BankInfo;
import app.model.BillInfo;
import app.model.CeftTransaction;
import app.model.Transaction;
import app.model.TransactionLimit;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.TopupAdapter;

/**
 * As ApiCallback it receives the reply of every ApiRequestTask it starts, keyed by the request
 * code given when that task is built.
 */
public class BillPaymentCreditCardActivity extends VoiceHomeActivity implements ApiCallback {

    private Toolbar toolbar;

    /**
     * Funding accounts from the first reply. The carousel adapter is built over this list, and the
     * send handler indexes it by carousel position.
     */
    private ArrayList<Account> accounts;
    /**
     * Every limit row from the limits reply; only the matching row's values are copied into
     * maxAmount, minAmount and dailyLimit.
     */
    private ArrayList<TransactionLimit> transactionLimits;

    private CarouselView carousel;
    private CarouselTransformer carouselTransformer;
    private Account selectedAccount;
    private PreferenceStore prefs;

    private ImageButton voiceButton;
    private ContactNumberFragment contactFragment;
    private EditText amountInput;
    private EditText cardHolderInput;
    private EditText remarkInput;

    private ImageButton logoutButton4;
    private ImageButton favoriteButton;
    private ImageView notificationIcon4;
    private TextView hotlistBadge;

    private EditText cardNumberInput;

    private Spinner bankSpinner;
    /**
     * Card banks shown in the spinner. Once loaded, index 0 holds the hint entry, so real banks
     * start at index 1.
     */
    private ArrayList<BankInfo> banks;
    private ArrayAdapter<BankInfo> bankAdapter;
    private ImageButton questionButton;
    private ImageButton infoButton;

    private ImageButton bankSpinnerButton;
    /**
     * Limits kept as decimal strings and read with Float.parseFloat during send checks. They stay
     * "0" until the limits reply arrives, so before then any positive amount fails the maximum
     * check.
     */
    private String maxAmount ="0",minAmount="0",dailyLimit="0";
    private String currency;

    /**
     * Set only when the screen opens from a favorite; it decides whether the bank-list handler
     * looks for favoriteBankCode.
     */
    private boolean isFromFavorite;
    /**
     * Account number from the favorite, matched against loaded accounts to scroll the carousel.
     */
    private String favoriteAccount;
    /**
     * Bank code from the favorite, matched against each active bank's code when the bank list
     * loads.
     */
    private String favoriteBankCode;

    private boolean sameAccount = false;

    private BillInfo utility;

    private Button sendButton;
    private ProgressBar progressBar;
    private String userId;
    /**
     * Read in setupScreen before bindViews and setupVoiceAndContact, which use it to show or hide
     * the favorites and voice buttons.
     */
    private boolean isCustomer;
    /**
     * When true, the send button only offers registration and no transaction is built.
     */
    private boolean isPilotMode;

    private String typeCode;

    /**
     * On back press.
     */
    @Override
    public void onBackPressed() {
        // Closes the screen and plays the reverse slide of the one used for forward navigation.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow takes the same path as the back key.
        onBackPressed();
        return true;
    }


    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_payment_credit_card);

        toolbar = findViewById(R.id.toolbar_home);

        prefs = new PreferenceStore(this);
        try {
            // The logged-in user id is stored encrypted under a resource-named key. It is
            // decrypted here and used in the funding and limit requests and in the notification
            // flag key. If decryption throws, the trace is printed and userId keeps its earlier
            // value, null on a fresh screen.
            userId = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        }catch (Exception ex){
            ex.printStackTrace();
        }

        // Currency label shown in the limits tooltip.
        currency = prefs.getStringOrEmpty("CURRENCY");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Views must be bound and the carousel adapter attached before loadFundingSources, because
        // its reply writes into those views.
        setupScreen();
        // Starts the request chain; onResponse shows how each reply starts the next.
        loadFundingSources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the session-expired flag each time the screen returns to the front, so the reply
        // handler shows error dialogs again. timeoutHandled is a base-class field reset for the
        // same reason.
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
    }

    /**
     * Wires the toolbar shortcut buttons. It expects isCustomer and userId to be set already.
     */
    private void bindViews(){
        logoutButton4 =  findViewById(R.id.btnLogOut);
        favoriteButton = findViewById(R.id.btnFavorite);
        notificationIcon4 = findViewById(R.id.btnNotification);
        hotlistBadge = findViewById(R.id.hotlist_hot);

        // Customers see the favorites button and others do not. In both branches the notification
        // badge shows only when the per-user pending flag is true.
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if(!prefs.getBooleanOrFalse(userId+"_NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            }else{
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if(!prefs.getBooleanOrFalse(userId+"_NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            }else{
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }

        notificationIcon4.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent2 = new Intent(BillPaymentCreditCardActivity.this, NotificationActivity.class);
                startActivity(intent2);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logoutButton4.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(BillPaymentCreditCardActivity.this);
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(BillPaymentCreditCardActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }


    private void setupScreen() {
        accounts = new ArrayList<>();
        transactionLimits = new ArrayList<>();
        // Read first because bindViews and setupVoiceAndContact, which run at the end, depend on
        // it. A missing preference counts as a customer.
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");

        carousel = (CarouselView) findViewById(R.id.carouselFrom);
        carouselTransformer = new CarouselTransformer();
        Intent intent = getIntent();

        // utility and typeCode come from the launching intent. isPilotMode is false when the extra
        // is absent.
        utility = intent.getParcelableExtra("Utility");
        typeCode = intent.getStringExtra("TypeCode");
        if(getIntent().hasExtra("ISPILOTMODE")) {
            isPilotMode = intent.getBooleanExtra("ISPILOTMODE", false);
        }else{
            isPilotMode = false;
        }


        // Scale 1.0 keeps neighbouring carousel cards at full size.
        carouselTransformer.setScale(1.0f);
        carousel.setTransformer(carouselTransformer);
        cardNumberInput =(EditText) findViewById(R.id.txtOtherBankNo);
        // Long-press and text selection are turned off on the card number. The callback below
        // returns false from onCreateActionMode, so the copy/paste bar never opens.
        cardNumberInput.setLongClickable(false);
        cardNumberInput.setTextIsSelectable(false);
        // Block the copy/paste action mode on the card number
        cardNumberInput.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });



        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // Loading indicator for the funding accounts; the funding-source reply handler hides it.
        progressBar=(ProgressBar) findViewById(R.id.progressBarSliderFrom);
        questionButton = ((ImageButton) findViewById(R.id.btnQuestion));
        infoButton = ((ImageButton) findViewById(R.id.btnInfor));
        bankSpinner = (Spinner) findViewById(R.id.spinnerBank);
        bankSpinnerButton =(ImageButton) findViewById(R.id.btnSpinnerBank);
        bankSpinnerButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The arrow button beside the spinner only opens the spinner's own dropdown.
                bankSpinner.performClick();
            }
        });

        infoButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showLimitsTooltip();
            }
        });

        questionButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showBankListTooltip();
            }
        });



        // The spinner starts over an empty list; the bank-list reply fills banks and builds a
        // fresh adapter.
        banks = new ArrayList<>();
        setupBankSpinner();
        cardNumberInput =(EditText)findViewById(R.id.txtOtherBankNo);
        cardHolderInput =(EditText)findViewById(R.id.txtCardHolderName);
        remarkInput =(EditText)findViewById(R.id.txtRemark);
        amountInput =(EditText)findViewById(R.id.txtAmount);
        // The amount field gets a DecimalInputFilter, and long-press is turned off so text cannot
        // be pasted in around the filter.
        amountInput.setFilters(new InputFilter[] {new DecimalInputFilter(7,2)});
        amountInput.setLongClickable(false);
        // Adapter over the same accounts list that the funding reply fills; that reply later swaps
        // in a new adapter.
        TopupAdapter displayFrom = new TopupAdapter(this, accounts);


        carousel.setAdapter(displayFrom);
        carousel.setOnItemSelectedListener(new CarouselView.OnItemSelectedListener() {
            @Override
            public void onItemDeselected(CarouselView parent, int position, int x, RecyclerView.Adapter holder) {
                // Moving away from an account clears any amount error, because the balance check
                // depends on which account is selected.
                amountInput.setError(null);
            }

            @Override
            public void onItemSelected(CarouselView parent, int position, int x, RecyclerView.Adapter holder) {

            }

        });

        sendButton =(Button) findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {

                // Pilot users get a register prompt, whose OK button opens the registration page
                // in an external viewer.
                if (isPilotMode) {
                    final WalletAddToFavoriteConfirmation dialog = new WalletAddToFavoriteConfirmation();
                    dialog.setTitle(getResources().getString(R.string.app_name));
                    dialog.setOkButtonText(getResources().getString(R.string.register_now));
                    dialog.setCancelButtonText(getResources().getString(R.string.later));
                    dialog.setMessage(getResources().getString(R.string.register_now_to_use_this_feature));
                    dialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialog.dismiss();
                            Intent registerUser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bank.example/products/e-wallet/#inquire-now"));
                            startActivity(registerUser);
                        }
                    });
                    dialog.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show(getFragmentManager(), "logout_fragment");

                } else {
                    final WalletError dialog = new WalletError();
                    dialog.setTitle(getResources().getString(R.string.app_name));
                    dialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialog.dismiss();
                        }
                    });

                    // Stored bank values that are only compared with the chosen debit account and
                    // bank.
                    String bankCode = prefs.getStringOrEmpty("CEFT_IRD_BANK_CODE");
                    String branchCode = prefs.getStringOrEmpty("CEFT_IRD_BANK_NO");

                    // Checks run in a fixed order, and the first failure ends the send: accounts
                    // loaded, bank chosen, card number, holder name, amount, then remark. Spinner
                    // position 0 is the hint entry, so a value of 0 or less means no bank was
                    // picked.
                    if (accounts.size() == 0) {
                        dialog.setMessage(getResources().getString(R.string.ceft_account_not_select_error));
                        dialog.show(getFragmentManager(), "verify_error");
                        return;
                    } else if (bankSpinner.getSelectedItemPosition() <= 0) {
                        bankSpinner.requestFocus();
                        dialog.setMessage(getResources().getString(R.string.ceft_branch_not_sected_error));
                        dialog.show(getFragmentManager(), "verify_error");
                        return;
                    }

                    // Reached only with a non-empty accounts list, so the carousel position can
                    // index it.
                    selectCurrentAccount();
                    String debitAccountNumber = selectedAccount.getAccountNumber();
                    BankInfo selectedBank = banks.get(bankSpinner.getSelectedItemPosition());
                    String benBankCode = selectedBank.getCode();
                    // The funding reply turned null balances into "0", so this parse sees a
                    // number.
                    float availableBalance = Float.parseFloat(selectedAccount.getBalance());


                    if (cardNumberInput.getText().length() == 0) {
                        cardNumberInput.requestFocus();
                        cardNumberInput.setError(getResources().getString(R.string.error_credit_card_empty));
                        return;
                    } else if (cardHolderInput.getText().toString().length() == 0) {
                        cardHolderInput.requestFocus();
                        cardHolderInput.setError(getResources().getString(R.string.please_enter_card_holder_name));
                        return;
                    } else if (amountInput.getText().toString().trim().equalsIgnoreCase("") || amountInput.getText().toString().trim().equalsIgnoreCase(".")) {
                        amountInput.requestFocus();
                        amountInput.setError(getResources().getString(R.string.ceft_amount_error));
                        return;
                    } else if (Float.parseFloat(amountInput.getText().toString()) == 0) {
                        amountInput.requestFocus();
                        amountInput.setError(getResources().getString(R.string.ceft_amount_zero_error));
                        return;
                    } else if (Float.compare(Float.parseFloat(amountInput.getText().toString()), availableBalance) > 0) {
                        amountInput.requestFocus();
                        String transferAmountExceedMsg = String.format(getResources().getString(R.string.ceft_transfer_amount_exceed_balance), debitAccountNumber);
                        amountInput.setError(transferAmountExceedMsg);
                        return;
                    } else if (Float.compare(Float.parseFloat(amountInput.getText().toString()), Float.parseFloat(maxAmount)) > 0 || Float.compare(Float.parseFloat(amountInput.getText().toString()), Float.parseFloat(minAmount)) < 0) {
                        amountInput.requestFocus();

                        if (Float.compare(Float.parseFloat(amountInput.getText().toString()), Float.parseFloat(maxAmount)) > 0) {
                            amountInput.setError(getResources().getString(R.string.ceft_amount_limit_exceed_error));
                        } else if (Float.compare(Float.parseFloat(amountInput.getText().toString()), Float.parseFloat(minAmount)) < 0) {
                            amountInput.setError(getResources().getString(R.string.ceft_amount_limit_min_error));
                        }
                        return;
                    } else if (remarkInput.getText().toString().length() == 0) {
                        remarkInput.requestFocus();
                        remarkInput.setError(getResources().getString(R.string.error_ceft_remark));
                        return;
                    }

                    if (debitAccountNumber.equals(branchCode) && benBankCode.equals(bankCode)) {
                        sameAccount = true;
                    }


                    // Bundles the checked inputs for the summary screen. The card number goes in
                    // as the other account number and the holder as beneficiary name, and the
                    // verification code matches the type code the limits request asks for.
                    CeftTransaction transaction = new CeftTransaction();
                    transaction.setFundingAccountNumber(debitAccountNumber);
                    transaction.setBankCode(benBankCode);
                    transaction.setBankName(selectedBank.getName());
                    transaction.setBeneficiaryBranchCode(selectedBank.getBranchCode());
                    transaction.setOtherAccountNumber(cardNumberInput.getText().toString());
                    transaction.setAmount(amountInput.getText().toString());
                    transaction.setBeneficiaryName(cardHolderInput.getText().toString());
                    transaction.setRemark(remarkInput.getText().toString());
                    transaction.setVerificationTypeCode("5012");

                    Intent intent = new Intent(BillPaymentCreditCardActivity.this, CEFTTransactionSummaryActivity.class);
                    intent.putExtra("TRANSACTION", transaction);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });

        // Favorite mode needs the extra to be present and true.
        if(getIntent().hasExtra("ISFROMFEVORITE")&&intent.getBooleanExtra("ISFROMFEVORITE",false)) {

            isFromFavorite=intent.getBooleanExtra("ISFROMFEVORITE",false);
            Transaction transaction = (Transaction) intent.getParcelableExtra("Transaction");
            cardNumberInput.setText(transaction.getBeneficiaryAccountNo());
            remarkInput.setText(transaction.getRemark());

            String strAmount = transaction.getAmount();

            // Stored amounts may hold thousands separators; "1,250.00" becomes "1250.00" so the
            // send checks can parse it.
            String amount = strAmount.replace(",","");
            amountInput.setText(amount);
            cardHolderInput.setText(transaction.getBeneficiaryName());
            favoriteAccount=transaction.getAccountNumber();
            favoriteBankCode=transaction.getBankCode();

            // Card holder, card number, bank and source account are locked so the favorite's payee
            // cannot change; amount and remark stay editable.
            cardHolderInput.setEnabled(false);
            cardNumberInput.setEnabled(false);
            bankSpinner.setEnabled(false);
            bankSpinnerButton.setEnabled(false);
            carousel.setEnabled(false);
            carousel.setClickable(false);


        }

        // These run last because both depend on isCustomer and on views bound above.
        bindViews();
        setupVoiceAndContact();
    }

    /**
     * First request of the chain, a POST with the user id and a type code. Request code 122 routes
     * its reply to the funding-source branch of onResponse.
     */
    private void loadFundingSources() {

        List<String> stringsParams = new ArrayList<>(2);
        Map<String, String> values = new HashMap<>();

        values.put("accountNo", userId);
        values.put("TypeCode", "1001");

        ApiRequestTask request = new ApiRequestTask(values, "api/BalanceInquiry/GetFundingSources", BillPaymentCreditCardActivity.this, 122, "POST", false);


        request.execute(stringsParams);
    }

    private void loadCeftBanks() {
        AsyncTask request = null;
        List<String> stringsParams = new ArrayList<>(2);

        try {
            // GET for the card-bank list, whose reply comes back as request code 200. If building
            // the task throws, the exception is only printed.
            request = new ApiRequestTask("api/Ceft/GetCeftCreditCardBanks", BillPaymentCreditCardActivity.this, 200, "GET", false,false,false);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        request.execute(stringsParams);
    }


    /**
     * Asks for the limits of type code 5012 with the user id as sender; the reply arrives as
     * request code 201.
     */
    private void loadTransactionLimit() {

        List<String> stringsParams = new ArrayList<>(2);
        Map<String, String> values = new HashMap<>();

        values.put("Sender", userId);
        values.put("TypeCode", "5012");

        ApiRequestTask request = new ApiRequestTask(values, "api/Ceft/GetCeftTransactionLimit", BillPaymentCreditCardActivity.this, 201, "POST", false);

        request.execute(stringsParams);
    }

    private void showLimitsTooltip()
    {

        // Builds three lines: a heading, the per-transaction max and min with the currency, and
        // the daily max. Each amount goes through AppUtils.formatAmount and shows whatever the
        // limits reply last stored, or "0".
        String tooltipText = Html.fromHtml("<b>"+getResources().getString(R.string.limits)+"</b>") + "\n";
        tooltipText=tooltipText+currency+" - "+getResources().getString(R.string.max)+" :"+AppUtils.formatAmount(maxAmount)+" "+getResources().getString(R.string.mim)+" :"+AppUtils.formatAmount(minAmount);
        tooltipText=tooltipText+"\n"+getResources().getString(R.string.daily_max)+" "+currency+" :"+AppUtils.formatAmount(dailyLimit);

        // Built as cancelable with dismiss-on-click set to false, so tapping the tooltip itself
        // does not close it.
        new Tooltip.Builder(infoButton,R.style.Tooltip2).setCancelable(true).setDismissOnClick(false).setCornerRadius(20.0f).setText(tooltipText).show();
    }

    private void showBankListTooltip()
    {

        // Tapping this tooltip closes it and opens the bank-list link stored under
        // CEFT_CC_BANK_LINK.
        String tooltipText = getResources().getString(R.string.bill_bank_list);

        new Tooltip.Builder(questionButton,R.style.Tooltip2).setCancelable(true).setDismissOnClick(true).setCornerRadius(20.0f).setText(tooltipText).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(Tooltip tooltip) {
                Intent registerUser = new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getStringOrEmpty("CEFT_CC_BANK_LINK")));
                startActivity(registerUser);
            }
        }).show();
    }
    private void setupVoiceAndContact() {
        voiceButton = findViewById(R.id.btnVoice);

        // Non-customers never see the voice button, though its listener is still attached.
        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Asks for microphone permission on each tap. Speech input starts only when
                // permission is granted and the ISVOICE preference is set; otherwise an error
                // dialog explains.
                Dexter.withActivity(BillPaymentCreditCardActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    if (prefs.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // Request code 1234 is matched in onActivityResult, which
                                        // resets the "on" drawable set on the next line.
                                        startActivityForResult(intent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError dialog = new WalletError();
                                        dialog.setTitle(getResources().getString(R.string.app_name));
                                        dialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        dialog.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                // A permanent denial cannot be asked again, so AppUtils shows its
                                // own permission dialog.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(BillPaymentCreditCardActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues the request without showing a rationale first.
                                token.continuePermissionRequest();
                            }
                        }).check();

            }
        });

        // Prepared up front with request code 1000; its close listener only dismisses it.
        contactFragment = new ContactNumberFragment(BillPaymentCreditCardActivity.this, 1000);
        contactFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                contactFragment.dismiss();
            }
        });
    }


    /**
     * Builds a new adapter over banks. It runs once at setup with an empty list and again after
     * the bank list loads. Position 0 is drawn gray and reported as disabled, so the hint cannot
     * be picked from the dropdown.
     */
    private void setupBankSpinner() {
        bankAdapter = new ArrayAdapter<BankInfo>(this, R.layout.spinner_item, banks){
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);

                TextView tv = (TextView) view;
                if (tv != null) {
                    if (position == 0) {
                        // Set the hint text color gray
                        tv.setTextColor(Color.GRAY);
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.home_black));
                    }
                }
                return view;
            }
            @Override
            public boolean isEnabled(int position) {
                return position != 0;
            }
        };
        bankAdapter.setDropDownViewResource(R.layout.spinner_item);
        bankSpinner.setAdapter(bankAdapter);
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The closed spinner also shows the hint in gray while position 0 is selected.
                TextView tv = (TextView) view;
                if (tv != null && position == 0) {
                    tv.setTextColor(Color.GRAY);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Assumes accounts is non-empty and the carousel position is within its range.
     */
    public void selectCurrentAccount() {
        selectedAccount = accounts.get(carousel.getCurrentPosition());
    }

    @Override
    public void onResponse(String message, int requestCode) {

    }

    /**
     * Every reply lands here. The HTTP status is checked first, then the request code picks the
     * parser. The dialogs are built before branching so each branch only sets a message and shows
     * one.
     */
    @Override
    public void onResponse(String message, int requestCode, int code) {

        final WalletError guestDialog = new WalletError();
        guestDialog.setTitle(getResources().getString(R.string.app_name));
        guestDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                guestDialog.dismiss();
                Intent intent = new Intent(BillPaymentCreditCardActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final WalletError dialog = new WalletError();
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
            }
        });


        final WalletError dialog2 = new WalletError();
        dialog2.setTitle(getResources().getString(R.string.app_name));
        dialog2.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog2.dismiss();
            }
        });


        final WalletError noSourceAccount = new WalletError();
        noSourceAccount.setTitle(getResources().getString(R.string.app_name));
        noSourceAccount.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                noSourceAccount.dismiss();
                onBackPressed();
            }
        });


        // 401 and 408 replies are never parsed. Unless the session has already expired, a dialog
        // shows the message and its OK opens the login screen.
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            if (!SessionTimer.sessionExpired) {
                guestDialog.setMessage(message);
                guestDialog.show(getFragmentManager(), "verify_error");
            }
            return;
        } else if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            if(SessionTimer.sessionExpired) {
                return;
            }
            dialog.setMessage(message);
            dialog.show(getFragmentManager(), "verify_error");
            return;
        }

        try {

            // Bank-list reply. The limits request starts before parsing, so limits load even if
            // this reply fails.
            if (requestCode == 200) {
                loadTransactionLimit();

                // Cleared so a repeated reply does not duplicate banks.
                banks.clear();

                JSONObject json = new JSONObject(message);

                String statusCode = json.getString("statusCode");
                if (statusCode.equals(ApiRequestTask.enabledValue)) {


                    JSONArray data = json.getJSONArray("data");

                    int favouriteBankPosition = -1;

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);

                        BankInfo bank = new BankInfo();
                        bank.setId(object.getInt("id"));
                        bank.setName(object.getString("name"));
                        bank.setActive(object.getBoolean("isActive"));
                        bank.setDescription(object.getString("description"));
                        bank.setCode(object.getString("code"));
                        bank.setBranchCode(object.getString("branchCode"));

                        // Inactive banks are skipped. favouriteBankPosition records the match's
                        // index among active banks, before the hint is inserted.
                        if (object.getBoolean("isActive") == true) {
                            banks.add(bank);

                            if (isFromFavorite) {
                                if (favoriteBankCode != null && !favoriteBankCode.equals("")) {
                                    if (favoriteBankCode.equals(object.getString("code"))) {
                                        favouriteBankPosition = banks.size() - 1;
                                    }
                                }
                            }
                        }
                    }
                    // The hint entry goes in at index 0 after the loop, moving every bank up by
                    // one.
                    banks.add(0, new BankInfo(0, getResources().getString(R.string.benificiary_bank)));

                    setupBankSpinner();

                    if (favoriteBankCode != null) {
                        if (banks.size() > 1) {
                            // Example: if the favorite bank is the third active bank, at index 2,
                            // the selection becomes 3 after the hint shift. With no match, -1 + 1
                            // selects the hint.
                            int selection = favouriteBankPosition + 1;
                            bankSpinner.setSelection(selection);
                        }
                    }
                } else {
                    // A failing status shows the server's message, or the generic communication
                    // message when it is empty or the literal "null".
                    String messageResponse = json.getString("message");
                    if (messageResponse == null || messageResponse.equals("") || messageResponse.equals("null")) {
                        messageResponse = getResources().getString(R.string.communication_error_message);
                    }

                    dialog.setMessage(messageResponse);
                    dialog.show(getFragmentManager(), "verify_error");
                }
            } else if (requestCode == 122) {

                // The bank request starts before parsing, so the chain continues whatever this
                // reply holds, and the loading indicator is hidden either way.
                loadCeftBanks();
                progressBar.setVisibility(View.GONE);

                // This branch has its own catch, so a parse failure here shows the network error
                // without reaching the outer handler.
                try {

                    accounts.clear();

                    JSONObject json = new JSONObject(message);

                    String statusCode = json.getString("statusCode");

                    if (statusCode.equals(ApiRequestTask.enabledValue)) {

                        JSONArray data = json.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {

                            JSONObject object = data.getJSONObject(i);

                            Account account = new Account();

                            account.setBalance(object.getString("availableBalanceNew"));

                            String balance;
                            // A JSON null balance comes back from getString as the text "null";
                            // such balances become "0" so the send check can parse them.
                            if (object.getString("availableBalanceNew") == null || object.getString("availableBalanceNew").equals("null")) {
                                balance = "0";
                            } else {
                                balance = object.getString("availableBalanceNew");
                            }

                            account.setBalance(balance);
                            account.setTitle(getResources().getString(R.string.home_title));
                            account.setAccountNumber(object.getString("accountNumber"));
                            account.setAccountType(object.getString("accountType"));

                            accounts.add(account);
                        }

                        // With no accounts nothing can fund a payment, so the dialog's OK also
                        // closes the screen.
                        if (data.length() == 0) {
                            noSourceAccount.setMessage(getResources().getString(R.string.ceft_funding_source_not_found));
                            noSourceAccount.show(getFragmentManager(), "verify_error");
                        } else {
                            // A fresh adapter makes the carousel redraw with the loaded accounts.
                            TopupAdapter displayFrom = new TopupAdapter(BillPaymentCreditCardActivity.this, accounts);
                            carousel.setAdapter(displayFrom);
                            if (favoriteAccount != null) {
                                // Scrolls to the favorite's account. If it appears more than once
                                // the last match wins; with no match the carousel stays where it
                                // is.
                                for (int i = 0; i < accounts.size(); i++) {
                                    if (favoriteAccount.equals(accounts.get(i).getAccountNumber())) {
                                        carousel.scrollToPosition(i);
                                    }
                                }
                            }

                        }

                    } else {
                        String messageResponse = json.getString("message");
                        if (messageResponse == null || messageResponse.equals("") || messageResponse.equals("null")) {
                            messageResponse = getResources().getString(R.string.communication_error_message);
                        }

                        dialog.setMessage(messageResponse);
                        dialog.show(getFragmentManager(), "verify_error");
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    String errorMessage = getResources().getString(R.string.network_error_message);

                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    dialog.setMessage(errorMessage);
                    dialog.show(getFragmentManager(), "verify_error");
                }
            } else if (requestCode == 201) {

                // The limit list is rebuilt on every reply.
                transactionLimits.clear();

                JSONObject json = new JSONObject(message);

                String statusCode = json.getString("statusCode");

                if (statusCode.equals(ApiRequestTask.enabledValue)) {

                    JSONArray data = json.getJSONArray("data");

                    for (int i = 0; i < data.length(); i++) {
                        JSONObject object = data.getJSONObject(i);

                        TransactionLimit limit = new TransactionLimit();
                        limit.setTypeCode(object.getString("typeCode"));
                        limit.setMaxAmount(object.getString("transactionMaxAmount"));
                        limit.setMinAmount(object.getString("transactionMinAmount"));
                        limit.setDailyMax(object.getString("dailyTransactionMaxLimit"));

                        // Only rows with type code 5012 feed the limits used by the send checks
                        // and the tooltip. With several such rows the last one wins; with none,
                        // the previous values stay.
                        if (object.getString("typeCode").equals("5012")) {
                            maxAmount = object.getString("transactionMaxAmount");
                            minAmount = object.getString("transactionMinAmount");
                            dailyLimit = object.getString("dailyTransactionMaxLimit");
                        }

                        transactionLimits.add(limit);
                    }
                } else {
                    String messageResponse = json.getString("message");
                    if (messageResponse == null || messageResponse.equals("") || messageResponse.equals("null")) {
                        messageResponse = getResources().getString(R.string.communication_error_message);
                    }

                    dialog.setMessage(messageResponse);
                    dialog.show(getFragmentManager(), "verify_error");
                }

            }
        } catch (Exception e) {
            // A JSON failure in the bank-list or limits branch shows the network error, unless the
            // session has expired in the meantime.
            e.printStackTrace();
            String errorMessage = getResources().getString(R.string.network_error_message);

            if(SessionTimer.sessionExpired) {
                return;
            }
            dialog.setMessage(errorMessage);
            dialog.show(getFragmentManager(), "verify_error");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the speech request code is handled: the voice button returns to its idle drawable,
        // then the result goes to the base class.
        if (requestCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);

            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
