/*
 * Android screen that collects a CEFT transfer, checks it against the chosen account's balance and
 * the server's per-transaction limits, and passes the result on as a CeftTransaction. onCreate
 * reads the stored preferences and decrypts the logged-in user, then initViews wires every widget,
 * and loadFundingSources starts the first request. The requests run one after another because each
 * response handler starts the next one: the accounts response (122) calls loadBanks, and the banks
 * response (200) calls loadTransactionLimits. The send-button handler reads state that these
 * responses fill in: the accounts list, the banks list with its hint row, the limit strings and
 * the favorite fields.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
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
import android.widget.RelativeLayout;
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
import app.model.Account;
import app.model.BankInfo;
import app.model.CeftTransaction;
import app.model.Transaction;
import app.model.TransactionLimit;
import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.TopupAdapter;

import com.tooltip.OnClickListener;
import com.tooltip.Tooltip;

/**
 * Screen for entering a CEFT transfer. It loads funding accounts, then allowed banks, then
 * transaction limits, and validates the form before handing a CeftTransaction to
 * CEFTTransactionSummaryActivity. All three API calls report back to onResponse, told apart by
 * request id: 122 for accounts, 200 for banks, 201 for limits.
 */
public class TransferCEFTActivity extends VoiceHomeActivity implements ApiCallback{
    /**
     * Funding accounts parsed from the 122 response. The carousel adapters are built over this
     * same list, so a carousel position is also an index into it.
     */
    private ArrayList<Account> accounts;
    /**
     * Allowed banks, with a hint entry always inserted at index 0 when loaded. The spinner adapter
     * wraps this list, so a spinner position indexes it directly.
     */
    private ArrayList<BankInfo> banks;
    private ArrayAdapter<BankInfo> bankAdapter;
    private RelativeLayout cardView;
    private CarouselView carouselFrom;
    /**
     * Set only by loadSelectedAccount at the moment Send is clicked; it is not kept in sync with
     * carousel scrolling.
     */
    private Account selectedAccount;
    /**
     * Decrypted in onCreate. If decryption throws, it stays null. It is used as the request sender
     * and as the prefix of the notification preference key.
     */
    private String loggedUser;
    private PreferenceStore prefs;
    private CarouselTransformer transformer;
    private ProgressBar progressBarFrom;
    private ImageButton inforButton;
    private ImageButton favoriteButton;
    private ImageButton questionButton;
    private ImageView notificationButton;
    private ImageButton logOutButton;
    private ImageButton bankListButton;
    private ImageButton voiceButton;
    private Toolbar toolbar;
    private Button sendButton;
    private ContactNumberFragment contactFragment;

    //widget
    private EditText txtBenMobileNo;
    private EditText otherBankNoField;
    private EditText remarkField;
    private EditText amountField;
    private EditText accountNameField;
    private Spinner bankSpinner;
    /**
     * Recomputed on every Send click from the destination account and bank, then mapped to
     * verification type 5011 or 5010.
     */
    private boolean isIrdTransfer = false;

    /**
     * Every limit row from the 201 response, of any type code. The limits tooltip shows only the
     * 5010 rows.
     */
    private ArrayList<TransactionLimit> transactionLimits;
    /**
     * Limits are kept as the server's strings and parsed with Float.parseFloat only during
     * validation. Until the 201 response arrives, max and min are both "0", so any positive amount
     * compares above the max and is rejected with the exceed error.
     */
    private String dailyMax5010 = "0";
    private String dailyMax5011 = "0";
    private String maxAmount5011 = "0";
    private String minAmount5011 = "0";
    private String maxAmount5010 = "0";
    private String minAmount5010 = "0";
    private String currency;
    private boolean isCustomer;
    /**
     * Together with irdBankNo, identifies the IRD destination. Both come from preferences in
     * onCreate, and a transfer is treated as IRD only when both the account number and the bank
     * code match.
     */
    private String irdBankCode;
    private String irdBankNo;
    /**
     * Set when the screen opens from a favorite. When true, the bank response preselects the bank
     * matching favoriteBankCode, and the flag is sent as the previous-transaction marker.
     */
    private boolean fromFavorite = false;
    /**
     * Used after the accounts load to scroll the carousel to this funding account.
     */
    private String favoriteAccountNo;
    private String favoriteBankCode;
    private TextView hotlistHot;

    /**
     * Sends a GET with request id 200 and an empty parameter list. Its response repopulates the
     * bank spinner and starts the limits request.
     */
    private void loadBanks() {
        List params = new ArrayList(2);
           ApiRequestTask task = null;
        try {
            task = new ApiRequestTask("api/Ceft/GetCeftAllowedBanks", this, 200, "GET", false,false,false);
        } catch (Exception e) {
        }
        task.execute(params);
    }
    /**
     * Posts the sender and type code 5010 with request id 201. The response handler still stores
     * 5011 rows if the server returns them, and those rows drive the IRD limit check.
     */
    private void  loadTransactionLimits(){
        List params = new ArrayList(2);
        Map<String, String> paramsin = new HashMap<String, String>();
        paramsin.put("Sender", loggedUser);
        paramsin.put("TypeCode", "5010");

        ApiRequestTask task = new ApiRequestTask(paramsin, "api/Ceft/GetCeftTransactionLimit", this, 201, "POST", false);
        task.execute(params);
    }
    /**
     * Builds the text from the loaded limits each time it is shown. If no 5010 row has arrived
     * yet, the tooltip contains only the header line.
     */
    private void showLimitsTooltip(){
        String tooltipText = getResources().getString(R.string.limits)+"\n";
        for (int x = 0; x < transactionLimits.size(); x++) {
            TransactionLimit limit = transactionLimits.get(x);
            // Only 5010 rows are listed, each with the currency from preferences and amounts
            // passed through AppUtils.formatAmount.
            if(limit.getTypeCode().equals("5010")) {
                tooltipText += getResources().getString(R.string.ceft) + "\n" + currency + " - " + getResources().getString(R.string.max) + " :" +  AppUtils.formatAmount(limit.getMaxAmount())+" "+ getResources().getString(R.string.mim) + " :" + AppUtils.formatAmount(limit.getMinAmount()) + "\n" + getResources().getString(R.string.daily_max) + " " + currency+" - "+ AppUtils.formatAmount(limit.getDailyMax()) + "\n";
            }

        }
        new Tooltip.Builder(inforButton, R.style.Tooltip2)
                .setCancelable(true)
                .setDismissOnClick(false)
                .setCornerRadius(20.0f)
                .setText(tooltipText)
                .show();
    }
    /**
     * Tapping the tooltip opens the URL stored under CEFT_BANK_LINK in an ACTION_VIEW intent.
     */
    private void showBankListTooltip(){
        String tooltipText = getResources().getString(R.string.ceft_bank_list);
        new Tooltip.Builder(questionButton, R.style.Tooltip2)
                .setCancelable(true)
                .setDismissOnClick(true)
                .setCornerRadius(20.0f)
                .setText(tooltipText)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(Tooltip tooltip) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getStringOrEmpty("CEFT_BANK_LINK")));
                        startActivity(browserIntent);
                    }
                })

                .show();
    }
    /**
     * This reads isCustomer, so it must run after initViews has set that flag.
     */
    private void  setupVoiceAndContact()
    {
        // Non-customers get the button hidden, but the click listener is attached either way.
        voiceButton = (ImageButton) findViewById(R.id.btnVoice);
        if (!isCustomer)
            voiceButton.setVisibility(View.GONE);
        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v)
            {

                // Speech input needs RECORD_AUDIO. Recognition starts only when that permission is
                // granted and the ISVOICE preference is true; otherwise an explanatory dialog is
                // shown.
                Dexter.withActivity(TransferCEFTActivity.this)
                        .withPermissions(
                                Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues straight into the system permission prompt without
                                // showing any rationale of its own.
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {

                                    if (prefs.getBooleanOrFalse("ISVOICE")) {

                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // Request code 1234 is matched in onActivityResult, which
                                        // restores the normal button background that is switched
                                        // to the "on" drawable on the next line.
                                        startActivityForResult(intent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError dialog = new WalletError();
                                        dialog.setTitle(getResources().getString(R.string.app_name));
                                        dialog.setOkListener(new DebouncedClickListener()
                                        {
                                            public void onSafeClick(View v)
                                            {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        dialog.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                // This is checked separately from the granted branch, so a
                                // permanently denied permission routes the user to the permission
                                // dialog from AppUtils.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(TransferCEFTActivity.this);
                                }
                            }
                        }).check();

            }
        });
        contactFragment = new ContactNumberFragment(TransferCEFTActivity.this,1000);
        contactFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v)
            {
                contactFragment.dismiss();
            }
        });
    }
    /**
     * Called once from initViews with an empty list, and again after each bank response. Each call
     * builds a new adapter over the current banks list and replaces the spinner's listener.
     */
    private void setupBankSpinner() {
        // Initializing an ArrayAdapter
        bankAdapter = new ArrayAdapter<BankInfo>(
                this, R.layout.spinner_item_left_align, banks
        ) {
            @Override
            public boolean isEnabled(int position) {
                // Row 0 is the hint entry and cannot be chosen from the dropdown. The Send handler
                // also rejects position 0.
                if (position == 0) {
                    // Disable the first item from Spinner
                    // First item will be use for hint
                    return false;
                } else {
                    return true;
                }
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (tv != null) {
                    // Greys the hint row in the open dropdown so it reads as a placeholder, not a
                    // bank.
                    if (position == 0) {
                        // Set the hint text color gray
                        tv.setTextColor(Color.GRAY);
                    } else {
                        tv.setTextColor(getResources().getColor(R.color.home_black));
                    }
                }
                return view;
            }
        };

        // Set the ArrayAdapter (ad) data on the
        // Spinner which binds data to spinner
        bankAdapter.setDropDownViewResource(R.layout.spinner_item_left_align);
        bankSpinner.setAdapter(bankAdapter);
        // Set an on item selected listener for spinner object
        bankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {

                TextView tv = (TextView) view;
                // The collapsed spinner shows the hint in grey as well. The view can be null, so
                // it is checked first.
                if (tv != null && position == 0) {
                    tv.setTextColor(Color.GRAY);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing selected
            }
        });
    }
    /**
     * This reads isCustomer and loggedUser, so it must run after initViews has read IS_CUSTOMER.
     * The notification badge is shown only when the preference "<loggedUser>_NotificationPending"
     * is true.
     */
    private void bindViews() {
        logOutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton  = (ImageView)findViewById(R.id.btnNotification);
        hotlistHot  = (TextView) findViewById(R.id.hotlist_hot);
        // Only the favorite button depends on isCustomer. The notification badge follows the same
        // pending-notification preference in both branches.
        if(isCustomer){
            favoriteButton.setVisibility(View.VISIBLE);
            if (!prefs.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistHot.setVisibility(View.GONE);
            } else {
                hotlistHot.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            favoriteButton.setVisibility(View.GONE);
            if (!prefs.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistHot.setVisibility(View.GONE);
            } else {
                hotlistHot.setVisibility(View.VISIBLE);
            }
        }

        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent notification = new Intent(TransferCEFTActivity.this, NotificationActivity.class);
                TransferCEFTActivity.this.startActivity(notification);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        logOutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Logging out is handled entirely by SessionManager.redirectToLogin.
                SessionManager.redirectToLogin(TransferCEFTActivity.this);
            }
        });
        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent favorite = new Intent(TransferCEFTActivity.this, FavoriteActivity.class);
                TransferCEFTActivity.this.startActivity(favorite);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }
    /**
     * Order matters here. Both lists must exist before their adapters are built, prefs must
     * already be set for the IS_CUSTOMER read, and bindViews and setupVoiceAndContact run last
     * because they read isCustomer.
     */
    private void initViews() {
        accounts = new ArrayList<Account>();
        transactionLimits = new ArrayList<>();
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");
        cardView = (RelativeLayout)findViewById(R.id.cardVw);
        carouselFrom = findViewById(R.id.carouselFrom);
        transformer = new CarouselTransformer();
        // Scale 1.0 keeps every carousel card at full size.
        transformer.setScale(1.0f);
        carouselFrom.setTransformer(transformer);
        progressBarFrom = findViewById(R.id.progressBarSliderFrom);
        questionButton = (ImageButton) findViewById(R.id.btnQuestion);
        inforButton = (ImageButton) findViewById(R.id.btnInfor);
        bankSpinner = (Spinner) findViewById(R.id.spinnerBank);
        bankListButton = (ImageButton) findViewById(R.id.btnSpinnerBank);
        bankListButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The arrow button next to the spinner just opens the spinner dropdown.
                bankSpinner.performClick();
            }
        });
        inforButton.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                TransferCEFTActivity.this.showLimitsTooltip();
            }
        });
        questionButton.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                TransferCEFTActivity.this.showBankListTooltip();
            }
        });
        // Starts empty, so the spinner reports no selection until the bank response fills it.
        banks= new ArrayList<BankInfo>();
        setupBankSpinner();
        final Intent intent = getIntent();
        otherBankNoField = (EditText)findViewById(R.id.txtOtherBankNo);
        accountNameField = (EditText) findViewById(R.id.txtAccName);
        // Long-click, selection and the action-mode callback returning false from
        // onCreateActionMode together stop copy and paste into the destination account number.
        otherBankNoField.setLongClickable(false);
        otherBankNoField.setTextIsSelectable(false);
        otherBankNoField.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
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
        remarkField = (EditText) findViewById(R.id.txtRemark);
        txtBenMobileNo = (EditText) findViewById(R.id.txtBenMobileNo);
        amountField = (EditText) findViewById(R.id.txtAmount);
        // The amount is filtered as it is typed, and later parsed with Float.parseFloat. Input
        // such as "" or "." can still reach the Send handler, which checks for both.
        amountField.setFilters(new InputFilter[]{new DecimalInputFilter(7, 2)});
        amountField.setLongClickable(false);
         // This adapter is replaced by a new TopupAdapter once the accounts response is parsed.
         TopupAdapter adapterfrom = new TopupAdapter(TransferCEFTActivity.this, accounts);
        carouselFrom.setAdapter(adapterfrom);
        carouselFrom.setOnItemSelectedListener(new CarouselView.OnItemSelectedListener() {
            @Override
            public void onItemDeselected(CarouselView carouselView, int newPosition, int oldPosition, RecyclerView.Adapter adapter) {
                // Clears any amount error when the carousel leaves an account, because the balance
                // check depends on which account is selected.
                amountField.setError(null);
            }
            @Override
            public void onItemSelected(CarouselView carouselView, int newPosition, int oldPosition, RecyclerView.Adapter adapter) {

            }
        });

        // Prefills from a favorite Transaction extra. Beneficiary fields and the bank picker are
        // then disabled, so the destination cannot be changed; the bank itself is selected later,
        // in the 200 response, from favoriteBankCode.
        if (getIntent().hasExtra("ISFROMFEVORITE")) {
            if (intent.getBooleanExtra("ISFROMFEVORITE", false)) {
                fromFavorite=intent.getBooleanExtra("ISFROMFEVORITE", false);
               Transaction beneficiary = intent.getParcelableExtra("Transaction");
                otherBankNoField.setText(beneficiary.getBeneficiaryAccountNo());
                remarkField.setText(beneficiary.getRemark());
                // Commas are removed because the amount is later parsed with Float.parseFloat,
                // which would reject "1,250.00" but accepts "1250.00".
                String amount = beneficiary.getAmount().replace(",", "");
                amountField.setText(amount);
                accountNameField.setText(beneficiary.getBeneficiaryName());
                favoriteAccountNo=beneficiary.getAccountNumber();
                favoriteBankCode=beneficiary.getBankCode();
                accountNameField.setEnabled(false);
                otherBankNoField.setEnabled(false);
                bankSpinner.setEnabled(false);
                bankListButton.setEnabled(false);

            }
        }
        sendButton = (Button) findViewById(R.id.btnSend);
        // Each check below returns on its first failure, so only one error shows at a time. The
        // order is: account present, bank chosen, account number, name, amount format, non-zero,
        // balance, limits, remark, IRD remark format.
        sendButton.setOnClickListener(new DebouncedClickListener()
        {
            public void onSafeClick(View v)
            {
                final WalletError dialog = new WalletError();
                dialog.setTitle(getResources().getString(R.string.app_name));
                dialog.setOkListener(new DebouncedClickListener()
                {
                    public void onSafeClick(View v)
                    {
                        dialog.dismiss();
                    }
                });




                String paymentRemark = remarkField.getText().toString();



                String message = "";
                // Must come before loadSelectedAccount, which indexes accounts and would throw on
                // an empty list.
                if (accounts.size() == 0) {
                    message = TransferCEFTActivity.this.getResources().getString(R.string.ceft_account_not_select_error);
                    dialog.setMessage(message);
                    dialog.show(getFragmentManager(), "verify_error");
                    return;
                }
                TransferCEFTActivity.this.loadSelectedAccount();
                String accountNo = selectedAccount.getAccountNumber();
                // The balance text is never null here, because the 122 handler substitutes "0" for
                // null or the literal "null".
                float mainBalance = Float.parseFloat(selectedAccount.getBalance());
                // Position 0 is the hint entry, so nothing has been chosen yet; -1 means the bank
                // list has not loaded.
                if (bankSpinner.getSelectedItemPosition() <= 0) {
                    bankSpinner.requestFocus();
                    message = TransferCEFTActivity.this.getResources().getString(R.string.ceft_branch_not_sected_error);
                    dialog.setMessage(message);
                    dialog.show(getFragmentManager(), "verify_error");
                    return;
                }
                // Safe to index banks by position because the adapter is built over this list with
                // the hint at 0.
                BankInfo selectedBank = banks.get(bankSpinner.getSelectedItemPosition());
                String bankCode = selectedBank.getCode();
                if (otherBankNoField.getText().toString().length() == 0) {
                    otherBankNoField.requestFocus();
                    otherBankNoField.setError(TransferCEFTActivity.this.getResources().getString(R.string.ceft_account_no_error));
                    return;
                }
                if (accountNameField.getText().toString().length() == 0) {
                    accountNameField.requestFocus();
                    accountNameField.setError(TransferCEFTActivity.this.getResources().getString(R.string.ceft_account_name_error));
                    return;
                }
                // "" and "." are caught here because Float.parseFloat throws on both, and the
                // checks below parse the field with no guard.
                if (amountField.getText().toString().trim().equalsIgnoreCase("") || amountField.getText().toString().trim().equalsIgnoreCase(".")) {
                    amountField.requestFocus();
                    amountField.setError(TransferCEFTActivity.this.getResources().getString(R.string.ceft_amount_error));
                    return;
                }
                // Any text that parses to zero, such as "0.00", is rejected here.
                if (Float.parseFloat(amountField.getText().toString()) ==0) {
                    amountField.requestFocus();
                    amountField.setError(TransferCEFTActivity.this.getResources().getString(R.string.ceft_amount_zero_error));
                    return;
                }
                // Compares as floats: an amount of 150.50 against a balance of "100.00" gives
                // compare > 0, so the error names the selected account number.
                if (Float.compare(Float.parseFloat(amountField.getText().toString()), mainBalance) > 0) {
                    amountField.requestFocus();
                    amountField.setError(String.format(getResources().getString(R.string.ceft_transfer_amount_exceed_balance), accountNo));
                    return;
                }
                // Transfers to the configured IRD account are checked against the 5011 limits
                if (otherBankNoField.getText().toString().equals(irdBankNo) && bankCode.equals(irdBankCode)) {
                    // Example with maxAmount5011 "50000" and minAmount5011 "100": an amount of 20
                    // is below the minimum, so the min error is set and the handler returns. An
                    // amount of 60000 is above the maximum, so the exceed error is set.
                    if (Float.compare(Float.parseFloat(amountField.getText().toString()), Float.parseFloat(maxAmount5011)) > 0 || Float.compare(Float.parseFloat(amountField.getText().toString()), Float.parseFloat(minAmount5011)) < 0) {
                        amountField.requestFocus();
                        if (Float.compare(Float.parseFloat(amountField.getText().toString()), Float.parseFloat(maxAmount5011)) > 0) {
                            amountField.setError(TransferCEFTActivity.this.getResources().getString(R.string.ceft_amount_limit_exceed_error));
                            return;
                        }
                        if (Float.compare(Float.parseFloat(amountField.getText().toString()), Float.parseFloat(minAmount5011)) < 0) {
                            amountField.setError(TransferCEFTActivity.this.getResources().getString(R.string.ceft_amount_limit_min_error));
                        }
                        return;
                    }
                } else {
                    // Non-IRD destinations use the 5010 limits in the same way: above the maximum
                    // gives the exceed error, below the minimum gives the min error, and either
                    // case stops the submission.
                    if (Float.compare(Float.parseFloat(amountField.getText().toString()), Float.parseFloat(maxAmount5010)) > 0 || Float.compare(Float.parseFloat(amountField.getText().toString()), Float.parseFloat(minAmount5010)) < 0) {
                        amountField.requestFocus();
                        if (Float.compare(Float.parseFloat(amountField.getText().toString()), Float.parseFloat(maxAmount5010)) > 0) {
                            amountField.setError(TransferCEFTActivity.this.getResources().getString(R.string.ceft_amount_limit_exceed_error));
                            return;
                        }
                        if (Float.compare(Float.parseFloat(amountField.getText().toString()), Float.parseFloat(minAmount5010)) < 0) {
                            amountField.setError(TransferCEFTActivity.this.getResources().getString(R.string.ceft_amount_limit_min_error));
                            return;
                        }
                        return;
                    }
                }
                if (remarkField.getText().toString().length() == 0) {
                    remarkField.requestFocus();
                    remarkField.setError(TransferCEFTActivity.this.getResources().getString(R.string.error_ceft_remark));
                    return;
                }
                // Runs only after the bank check has passed, because isIrdRemarkInvalid indexes
                // banks at the spinner position and would fail on -1.
                if (isIrdRemarkInvalid()) {
                    remarkField.requestFocus();
                    remarkField.setError(TransferCEFTActivity.this.getResources().getString(R.string.error_ceft_ird_remark));
                    return;
                }

                        otherBankNoField.getText().toString();

                        // Reset on every click because the field outlives a single attempt, and
                        // the same IRD match as the limit check decides it.
                        isIrdTransfer = false;
                        if (otherBankNoField.getText().toString().equals(irdBankNo) && bankCode.equals(irdBankCode)) {
                            isIrdTransfer = true;
                        }
                        CeftTransaction transaction = new CeftTransaction();
                        transaction.setFundingAccountNumber(accountNo);
                        transaction.setBankCode(bankCode);
                        transaction.setBankName(selectedBank.getName());
                        transaction.setOtherAccountNumber(otherBankNoField.getText().toString());
                        transaction.setBeneficiaryName(accountNameField.getText().toString());
                        transaction.setAmount(amountField.getText().toString());
                        transaction.setRemark(remarkField.getText().toString());
                        transaction.setMobileNo(txtBenMobileNo.getText().toString());
                        transaction.setPreviousTransaction(fromFavorite);
                        // The summary screen receives 5011 for IRD transfers and 5010 for all
                        // others.
                        transaction.setVerificationTypeCode(!isIrdTransfer ? "5010" : "5011");
                        Intent intent = new Intent(TransferCEFTActivity.this, CEFTTransactionSummaryActivity.class);
                        // CeftTransaction travels as an extra under the key "TRANSACTION". This
                        // screen does not finish, so the back stack keeps it.
                        intent.putExtra("TRANSACTION", transaction);
                        TransferCEFTActivity.this.startActivity(intent);
                        TransferCEFTActivity.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        // Called last because both read isCustomer, which is set at the top of initViews.
        bindViews();
        setupVoiceAndContact();
    }
    /**
     * Posts the logged user under "accountNo" with type code 1001 using request id 122. Its
     * response fills the carousel and then starts the bank request.
     */
    private void  loadFundingSources()
    {
        List params = new ArrayList(2);
        Map<String, String> paramsin = new HashMap<String, String>();
        paramsin.put("accountNo", loggedUser);
        paramsin.put("TypeCode", "1001");

        ApiRequestTask task = new ApiRequestTask(paramsin, "api/BalanceInquiry/GetFundingSources", this, 122, "POST", false);
        task.execute(params);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reuses onBackPressed, so it also opens TransferGridActivity.
        onBackPressed();
        return true;
    }
    @Override
    public void onResponse(String message, int percentage) {

    }

    /**
     * Handles all three request ids. Status codes are checked first: 401 and 408 show a dialog
     * whose OK opens LoginActivity with ISTIMEOUT set to false, 500 shows a plain error, and
     * anything else is parsed by id. Any of the dialogs is skipped when
     * SessionTimer.sessionExpired is set.
     */
    @Override
    public void onResponse(String result, int id, int responseCode) {
        final WalletError dialog = new WalletError();
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                dialog.dismiss();
                Intent main = new Intent(TransferCEFTActivity.this, LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                main.putExtras(b);
                TransferCEFTActivity.this.startActivity(main);
            }
        });
        final WalletError dialogerror = new WalletError();
        dialogerror.setTitle(getResources().getString(R.string.app_name));
        dialogerror.setOkListener(new DebouncedClickListener()
        {
            public void onSafeClick(View v) {
                dialogerror.dismiss();
            }
        });
        final WalletError networkdialog = new WalletError();
        networkdialog.setTitle(getResources().getString(R.string.app_name));
        networkdialog.setOkListener(new DebouncedClickListener()
        {
            public void onSafeClick(View v) {
                networkdialog.dismiss();
            }
        });
        // OK on this dialog leaves the screen through onBackPressed. It is used when the user has
        // no funding source to send from.
        final WalletError exitdialog = new WalletError();
        exitdialog.setTitle(getResources().getString(R.string.app_name));
        exitdialog.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                exitdialog.dismiss();
                TransferCEFTActivity.this.onBackPressed();
            }
        });
        if ((responseCode == 401) || (responseCode == 408)) {
            if (!SessionTimer.sessionExpired) {
                dialog.setMessage(result);
                dialog.show(getFragmentManager(), "verify_error");
            }
        } else if (responseCode == 500) {
            if (!SessionTimer.sessionExpired) {
                dialogerror.setMessage(result);
                dialogerror.show(getFragmentManager(), "verify_error");
            }
        } else {
            try {
                final JSONObject json;
                // The limits request is started before this response is parsed, so limits still
                // load if the bank payload turns out to be malformed.
                if (id == 200) {
                    loadTransactionLimits();
                    banks.clear();
                    // The list is rebuilt on every response, and the hint row is always re-added
                    // at index 0 before the server's banks.
                    BankInfo bn = new BankInfo(0, getResources().getString(R.string.benificiary_bank));
                    banks.add(0, bn);
                    int selectedPostion = -1;
                    json = new JSONObject(result);
                    if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        JSONArray jsonData = json.getJSONArray("data");
                        for (int e = 0; e < jsonData.length(); e++) {
                            JSONObject item = jsonData.getJSONObject(e);
                            BankInfo data = new BankInfo();
                            data.setId(item.getInt("id"));
                            data.setName(item.getString("name"));
                            data.setActive(item.getBoolean("isActive"));
                            data.setDescription(item.getString("description"));
                            data.setCode(item.getString("code"));
                            // Inactive banks are skipped, so a favorite whose bank is inactive
                            // leaves selectedPostion at -1 and the spinner on the hint.
                            if (item.getBoolean("isActive")) {
                                banks.add(data);
                                if(fromFavorite) {
                                    if (favoriteBankCode != null && !favoriteBankCode.equals("") && favoriteBankCode.equals(item.getString("code"))) {
                                        // The index counts the hint row. With banks A and B active
                                        // and a favorite code matching B, the list is hint, A, B
                                        // and the position is 2.
                                        selectedPostion = banks.size() - 1;
                                    }
                                }

                            }
                        }
                        // Rebuilt here so the spinner picks up the refreshed list before the
                        // favorite bank is selected.
                        setupBankSpinner();
                        if (favoriteBankCode != null&&banks.size()>1&&selectedPostion>=0) {
                            bankSpinner.setSelection(selectedPostion);
                        }

                    } else {
                        String messageCode = json.getString("message");
                        // Falls back to the generic communication error when the message is
                        // missing, empty or the literal text "null".
                        if (messageCode==null||messageCode.equals("") || messageCode.equals("null")) {
                            messageCode = getResources().getString(R.string.communication_error_message);
                        }
                        dialogerror.setMessage(messageCode);

                        dialogerror.show(getFragmentManager(), "verify_error");
                    }

                } else if (id == 122) {
                    // Starts the bank request before parsing, so banks load even if the accounts
                    // response reports an error.
                    loadBanks();
                    progressBarFrom.setVisibility(View.GONE);
                    try {
                        accounts.clear();
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                Account account = new Account();
                                account.setBalance(item.getString("availableBalanceNew"));
                                // A null balance, or one sent as the text "null", is stored as
                                // "0", so the Float.parseFloat in the Send handler always gets a
                                // number.
                                account.setBalance(item.getString("availableBalanceNew") == null || item.getString("availableBalanceNew").equals("null") ? "0" : item.getString("availableBalanceNew"));
                                account.setTitle(TransferCEFTActivity.this.getResources().getString(R.string.home_title));
                                account.setAccountNumber(item.getString("accountNumber"));
                                account.setAccountType(item.getString("accountType"));
                                accounts.add(account);
                            }
                            // An empty account list shows the exit dialog and stops here, so the
                            // carousel keeps its earlier adapter.
                            if (jsonArray.length() == 0) {

                                exitdialog.setMessage(TransferCEFTActivity.this.getResources().getString(R.string.ceft_funding_source_not_found));
                                exitdialog.show(getFragmentManager(), "verify_error");
                                return;
                            }
                            carouselFrom.setAdapter(new TopupAdapter(this, accounts));
                            // Moves the carousel to the favorite's funding account. If several
                            // accounts share the number, the last match is where it ends up.
                            if(favoriteAccountNo!=null){
                                for (int i = 0; i < accounts.size(); i++) {
                                    if (accounts.get(i).getAccountNumber().equals(favoriteAccountNo)) carouselFrom.scrollToPosition(i);
                                }
                            }

                        } else {
                            String errorMessage = jsonObject.getString("message");
                            if(errorMessage==null||errorMessage.equals("") || errorMessage.equals("null")){
                                errorMessage = getResources().getString(R.string.communication_error_message);
                            }
                            dialogerror.setMessage(errorMessage);
                            dialogerror.show(getFragmentManager(), "verify_error");
                        }
                    } catch (Exception e) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        dialogerror.setMessage(message);
                        dialogerror.show(getFragmentManager(), "verify_error");
                    }

                } else if (id == 201) {
                    // Cleared first so that repeated responses do not duplicate rows in the
                    // tooltip.
                    transactionLimits.clear();
                    json = new JSONObject(result);
                    if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        JSONArray jsonArray = json.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject item = jsonArray.getJSONObject(i);
                            TransactionLimit tl = new TransactionLimit();
                            tl.setTypeCode(item.getString("typeCode"));
                            tl.setMaxAmount(item.getString("transactionMaxAmount"));
                            tl.setMinAmount( item.getString("transactionMinAmount"));
                            tl.setDailyMax( item.getString("dailyTransactionMaxLimit"));
                            // Each row of type 5010 or 5011 overwrites that type's string fields,
                            // so if the server sends two rows of the same type, the later one
                            // wins.
                            if (item.getString("typeCode").equals("5010")) {
                                maxAmount5010 = item.getString("transactionMaxAmount");
                                minAmount5010 = item.getString("transactionMinAmount");
                                dailyMax5010 = item.getString("dailyTransactionMaxLimit");
                            } else if (item.getString("typeCode").equals("5011")) {
                                maxAmount5011 = item.getString("transactionMaxAmount");
                                minAmount5011 = item.getString("transactionMinAmount");
                                dailyMax5011 = item.getString("dailyTransactionMaxLimit");
                            }
                            transactionLimits.add(tl);
                        }
                        // Returns on success so that the error-message path below only runs for a
                        // non-success status code.
                        return;
                    }
                    String messageCodei = json.getString("message");
                    if (messageCodei==null||messageCodei.equals("") || messageCodei.equals("null")) {
                        messageCodei = getResources().getString(R.string.communication_error_message);
                    }
                    dialogerror.setMessage(messageCodei);
                    dialogerror.show(getFragmentManager(), "verify_error");
                }
            } catch (Exception e2) {
                String messages = getResources().getString(R.string.network_error_message);
                if (SessionTimer.sessionExpired) {
                    return;
                }
                dialogerror.setMessage(messages);
                dialogerror.show(getFragmentManager(), "verify_error");
            }
         }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the speech request is handled. It restores the voice button background, and the
        // superclass sees only this request code.
        if (requestCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public void onBackPressed() {
        // Back opens the transfer grid screen with a reverse slide animation instead of finishing
        // this one.
        startActivity(new Intent(TransferCEFTActivity.this, TransferGridActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_ceft);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        // prefs must be created before everything below, because loggedUser, currency, the IRD
        // identifiers and initViews all read from it.
        prefs = new PreferenceStore(TransferCEFTActivity.this);
        try {
            // Failure is swallowed here, so loggedUser stays null and the requests are sent with a
            // null user value.
            loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        }catch (Exception ex){}
        currency= prefs.getStringOrEmpty("CURRENCY");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        irdBankCode=prefs.getStringOrEmpty("CEFT_IRD_BANK_CODE");
        irdBankNo=prefs.getStringOrEmpty("CEFT_IRD_BANK_NO");
        // initViews must finish before loadFundingSources, because the response handlers write
        // into the lists and widgets it creates.
        initViews();
        loadFundingSources();

    }
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the session flags on each resume so that error dialogs from later responses are
        // shown again.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }
    public void loadSelectedAccount() {
        // Reads the carousel's current position as an index into accounts. The caller checks first
        // that the list is not empty.
        selectedAccount = accounts.get(carouselFrom.getCurrentPosition());
    }
    /**
     * Applies only when the destination matches both IRD identifiers. The remark must then be
     * exactly 11 characters, all digits: "12345678901" passes, while "1234567890" (too short) and
     * "1234567890A" (a letter) are invalid.
     */
    public boolean isIrdRemarkInvalid() {
        String accountNo = otherBankNoField.getText().toString();
        BankInfo selectedBank = banks.get(bankSpinner.getSelectedItemPosition());
        String bankCode = selectedBank.getCode();
        if (accountNo.equals(irdBankNo) && bankCode.equals(irdBankCode)) {
            String remark = remarkField.getText().toString();
            if (remark.length() != 11) {
                return true;
            }
            return !remark.matches("^[0-9]+$");
        }
        return false;
    }
}
