/*
 * Loads the user's funding accounts from the server into carousels and lets the user move money
 * between their own accounts, send or request money by mobile number through an expandable list,
 * or pay a typed 12-character account. Every server call is an ApiRequestTask that carries a
 * numeric request code and this activity as its callback, and onResponse branches on that code to
 * parse the JSON reply, refill the account lists, show a dialog or start the next request.
 * Verification (501) leads to execution (502), and a refused send (200) for a temporary customer
 * can lead to a follow-up request (201). Fields such as transferAmount, receiverMobile,
 * fromAccountNumber and favoriteRefNo carry values from a request to the handling of its reply.
 * onCreate must create preferences and decrypt loggedUser before initViews runs, because the
 * permission flags and every request body read them.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.ExpandableTransferAdapter;
import app.wallet.ui.TopupAdapter;

import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.DeveloperOptions;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

import app.api.ApiCallback;
import app.api.ApiRequestTask;

import com.gtomato.android.ui.transformer.CarouselTransformer;
import app.model.Account;

/**
 * This is the transfer screen, with three panels: to yourself, with others, and within the bank.
 * Only one panel is visible at a time. Server replies come back through onResponse.
 */
public class TransferActivity extends VoiceHomeActivity implements ApiCallback {

    private Toolbar toolbar;
    private PreferenceStore preferences;
    private String loggedUser;
    private LinearLayout layoutYourSelf;
    private RelativeLayout layoutWithOthers;
    private ExpandableTransferAdapter transferAdapter;
    private ExpandableListView listViewWithOthers;
    /**
     * Index of the last group opened in listViewWithOthers, or -1 before any group is opened.
     * onActivityResult uses it to choose which contactNumbers slot receives a picked number, and
     * the 200 reply collapses this group.
     */
    private int expandedGroup=-1;
    /**
     * Written by sendMoney. The 200 reply reads it for the temporary-customer message and again
     * when it builds the 201 request.
     */
    private String receiverMobile;
    /**
     * Written by sendMoney, verifyFundTransfer and executeCasaToCasaTransfer. The 200 branch
     * parses it with new BigDecimal, so it must hold a numeric string when that reply arrives.
     */
    private String transferAmount;
    /**
     * Both are written by requestMoney from its arguments before the request is sent.
     */
    private String requestReceiver;
    private String requestAmount;
    private CarouselView carouselFrom;
    private EditText txtAmountYourSelf;
    private CarouselView carouselTo;

    private ProgressBar progressBarFrom;
    private ProgressBar progressBarWithinBank;
    private ProgressBar progressBarTo;


    /**
     * The 121 reply fills fromAccounts and toAccounts, and the 122 reply fills withinBankAccounts.
     * Each list is cleared before it is refilled, and the matching carousel's current position
     * indexes into it when a transfer is sent.
     */
    private ArrayList<Account> fromAccounts;
    private ArrayList<Account> toAccounts;
    private ArrayList<Account> withinBankAccounts;


    private CarouselTransformer carouselTransformer;
    /**
     * Five slots, one for each group of the with-others list, passed to transferAdapter.
     * onActivityResult writes a picked number into the slot of the expanded group, and each group
     * expansion empties slots 0 and 1.
     */
    private ArrayList<String> contactNumbers;

    /**
     * These flags are read from preferences only in initViews, so later preference changes reach
     * them only when the activity is created again.
     */
    private boolean isCustomer;
    private boolean allowTransferToWallet;
    private boolean allowSendMoney;
    private boolean allowRequestMoney;
    private boolean allowTransferFromWallet;
    private boolean allowCasaToCasa;

    /**
     * Set by loadSelectedAccounts from the carousel positions. Their numbers are copied into
     * fromAccountNumber and toAccountNumber, which executeCasaToCasaTransfer sends.
     */
    private Account fromAccount;
    private Account toAccount;

    private String fromAccountNumber;
    private String toAccountNumber;

    private ImageButton btnLogOut;
    private ImageButton btnFavorite;
    private TextView notificationBadge;
    private RelativeLayout layoutNotification;
    private ImageView btnNotification;
    private ImageButton btnVoice;
    /**
     * Taken from the "data" field of a successful 200 or 201 reply, and passed to
     * showAddFavoriteDialog when the user accepts the offer to save a favorite.
     */
    private String favoriteRefNo;

    /**
     * Created once in setupVoiceAndContacts and reused for every contact that has several numbers.
     * Its item click listener is replaced on each use.
     */
    private ContactNumberFragment contactNumberFragment;

    private LinearLayout layoutWithinBank;

    private LinearLayout btnWithOtherTab2;
    private LinearLayout btnWithSelfTab2;
    private LinearLayout btnWithOtherTab3;
    private LinearLayout btnWithinBankTab3;
    private LinearLayout btnWithinBank;
    private LinearLayout btnWithSelf;
    private Button btnSendYourSelf;
    private CarouselView carouselWithinBank;
    private EditText txtAmountWithinBank;
    private Button btnSendWithinBank;
    private EditText txtWithinBankToAccount;
    /**
     * Read from the within-bank carousel position in the send click, and read again in
     * verifyFundTransfer and executeFundTransfer, so the account selected at each moment is the
     * one sent.
     */
    private String withinBankFromAccountNumber;
    private boolean allowFundTransferWithinBank;


    /**
     * Posts the reference and nickname with request code 1000, and the 1000 branch of onResponse
     * shows the server's message. The header list stays empty, because ArrayList(2) only sets its
     * capacity.
     */
    private void addToFavourite(String refNo, String nickName) {
        String url = "api/AddToFavourite/AddToFavourite";
        List headerList = new ArrayList<>(2);

        Map<String, String> postParam = new HashMap<>();
        postParam.put("refNo",refNo);
        postParam.put("nickname",nickName);
        new ApiRequestTask(postParam, url, this, 1000, "POST", false).execute(headerList);
    }

    /**
     * When allowFundTransferWithinBank is false, only the denial dialog appears and the visible
     * panel stays as it was. Otherwise the within-bank accounts are requested (code 122) and the
     * panel is shown at once, so its carousel stays empty until the reply fills it.
     */
    private void showWithinBankTransfer(){

        hideKeyboard(this);
        final WalletError dialog = new WalletError();
        dialog.setCancelable(false);
        dialog.setTitle(getResources().getString(R.string.app_name));

        // OK only closes the dialog. No panel switch follows a denial.
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
            }
        });

        if(!allowFundTransferWithinBank){
            dialog.setMessage(getResources().getString(R.string.transaction_denied));
            dialog.show(getFragmentManager(), "verify_error");
        }else{
            loadFundingSources();

            layoutYourSelf.setVisibility(View.GONE);
            layoutWithOthers.setVisibility(View.GONE);
            layoutWithinBank.setVisibility(View.VISIBLE);

        }
    }
    /**
     * No permission flag is checked here. Each group of the list checks its own flag when it
     * expands. The request for own accounts (121) is repeated because fromAccounts is also passed
     * to transferAdapter.
     */
    private void showOthersTransfer(){
        layoutYourSelf.setVisibility(View.GONE);
        layoutWithOthers.setVisibility(View.VISIBLE);
        layoutWithinBank.setVisibility(View.GONE);

        hideKeyboard(this);
        loadCasaToCasaFundingSources();

    }
    /**
     * The self panel is shown only when allowCasaToCasa is set. The accounts request (121) goes
     * out before the panel switch, and the carousels fill when its reply arrives.
     */
    private void showSelfTransfer(){
        hideKeyboard(this);
        final WalletError dialog = new WalletError();
        dialog.setCancelable(false);
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
            }
        });

        if(!allowCasaToCasa){
            dialog.setMessage(getResources().getString(R.string.transaction_denied));
            dialog.show(getFragmentManager(), "verify_error");
        }
        else {
            loadCasaToCasaFundingSources();

            layoutYourSelf.setVisibility(View.VISIBLE);
            layoutWithOthers.setVisibility(View.GONE);
            layoutWithinBank.setVisibility(View.GONE);

        }

    }

    /**
     * Static and driven only by the activity passed in, so it hides the keyboard of that
     * activity's window and relies on no state of this screen.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * Requires preferences to be set already, because the permission flags are read at the start.
     * The request for own accounts is sent during setup, and the last steps bind the toolbar
     * buttons and the voice and contact controls.
     */
    private void initViews() {
        fromAccounts = new ArrayList<>();
        toAccounts = new ArrayList<>();
        withinBankAccounts = new ArrayList<>();
        contactNumbers = new ArrayList<>();
        // One empty slot for each of the five groups. The adapter and onActivityResult index this
        // list by group position, so the number of slots has to match the number of groups.
        contactNumbers.add("");
        contactNumbers.add("");
        contactNumbers.add("");
        contactNumbers.add("");
        contactNumbers.add("");

        // Each permission flag is read through getBooleanOrTrue. The key for the within-bank flag
        // is the string passed here, and it must match the key written elsewhere.
        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        allowTransferFromWallet = preferences.getBooleanOrTrue("ALLOW_TRANSFER_FROM_WALLET");
        allowTransferToWallet = preferences.getBooleanOrTrue("ALLOW_TRANSFER_TO_WALLET");

        allowRequestMoney = preferences.getBooleanOrTrue("ALLOW_REQUEST_MONEY");
        allowSendMoney = preferences.getBooleanOrTrue("ALLOW_SEND_MONEY");
        allowCasaToCasa = preferences.getBooleanOrTrue("ALLOW_CASA_TO_CASA");
        allowFundTransferWithinBank = preferences.getBooleanOrTrue("ALLOW_FUND_TRANSFER_WITHIN_DFCC");
        btnWithinBank = (LinearLayout) findViewById(R.id.btnWithDFCC);
        btnWithSelf = (LinearLayout) findViewById(R.id.btnWithSelf);
        btnWithSelfTab2 = (LinearLayout) findViewById(R.id.btnWithSelfTab2);
        btnWithOtherTab2 = (LinearLayout) findViewById(R.id.btnWithOtherTab2);
        btnWithinBankTab3 = (LinearLayout) findViewById(R.id.btnWithDFCCtab3);
        btnWithOtherTab3 = (LinearLayout) findViewById(R.id.btnWithOtherTab3);
        layoutYourSelf = (LinearLayout) findViewById(R.id.layoutYourSelf);
        layoutWithOthers = (RelativeLayout) findViewById(R.id.layoutWithOthers);
        layoutWithinBank = (LinearLayout) findViewById(R.id.layoutWithinDFCC);
        // Both with-others tab buttons lead to the same panel switch. Each pair of tab buttons
        // below does the same for its own panel.
        btnWithOtherTab2.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                showOthersTransfer();

            }
        });
        btnWithOtherTab3.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                showOthersTransfer();
            }
        });
        btnWithinBank.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                showWithinBankTransfer();
            }
        });

        btnWithinBankTab3.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                showWithinBankTransfer();
            }
        });

        btnWithSelf.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                showSelfTransfer();
            }
        });
        btnWithSelfTab2.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                showSelfTransfer();
            }
        });

        // The header array needs at least five entries, because indexes 0 to 4 are read. Groups 0
        // and 2 map to a shared empty child list, and groups 1, 3 and 4 map to a shared list
        // holding one empty string, which gives each of them a single child row.
        String[] groups = getResources().getStringArray(R.array.transfer_with_other_headers);
        List<String> child;
        ArrayList<String> emptyChild = new ArrayList<>();
        child = new ArrayList<String>();
        child.add("");
        Map<String, List<String>> childs = new HashMap<String, List<String>>();
        childs.put(groups[0], emptyChild);
        childs.put(groups[1], child);
        childs.put(groups[2], emptyChild);
        childs.put(groups[3], child);
        childs.put(groups[4], child);
        // The reply (121) fills fromAccounts, which is handed to the adapter built just below.
        loadCasaToCasaFundingSources();

        listViewWithOthers = (ExpandableListView) findViewById(R.id.listViewWithOthers);
        // The adapter gets the same contactNumbers and fromAccounts objects that this activity
        // changes later, and each later change is followed by notifyDataSetChanged.
        transferAdapter = new ExpandableTransferAdapter(this, Arrays.asList(groups), childs,contactNumbers,fromAccounts);

        listViewWithOthers.setAdapter(transferAdapter);
        listViewWithOthers.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);

        listViewWithOthers.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the tap, so groups 0 and 2 do not expand or collapse
                // when their headers are touched. Returning false lets groups 1, 3 and 4 toggle as
                // usual.
                if (groupPosition == 0 || groupPosition == 2) {
                    return true;
                } else {
                    return false;
                }
            }
        });

        listViewWithOthers.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps at most one group open. Example: with group 1 open, expanding group 3
                // collapses group 1 first, and expandedGroup then becomes 3.
                if (expandedGroup != -1 && groupPosition != expandedGroup) {
                    listViewWithOthers.collapseGroup(expandedGroup);
                }
                expandedGroup = groupPosition;

                // The OK button of this dialog also collapses the group that was just expanded, so
                // a denied group closes after the message is read.
                final WalletError dialog = new WalletError();
                dialog.setCancelable(false);
                dialog.setTitle(getResources().getString(R.string.app_name));
                dialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        dialog.dismiss();
                        listViewWithOthers.collapseGroup(expandedGroup);
                    }
                });
                // Only groups 0 and 1 are checked here, against allowSendMoney and
                // allowRequestMoney. Groups 2 to 4 expand without any flag check.
                if(expandedGroup==0){
                    if(allowSendMoney != true) {
                        dialog.setMessage(getResources().getString(R.string.transaction_denied));
                        dialog.show(getFragmentManager(), "verify_error");
                    }
                }
                if (expandedGroup==1) {
                    if(allowRequestMoney != true) {
                        dialog.setMessage(getResources().getString(R.string.transaction_denied));
                        dialog.show(getFragmentManager(), "verify_error");

                    }
                }
                // Runs on every expansion, whether or not the group was denied. A number picked
                // for group 0 or 1 is dropped as soon as any group expands.
                contactNumbers.set(0,"");
                contactNumbers.set(1,"");

                transferAdapter.notifyDataSetChanged();

            }
        });

        carouselTo = (CarouselView) findViewById(R.id.carouselTo);
        carouselFrom = (CarouselView) findViewById(R.id.carouselFrom);
        carouselWithinBank = (CarouselView) findViewById(R.id.carouselWithDFCC);

        // The three carousels share one transformer instance, so a change to its settings affects
        // all three.
        carouselTransformer = new CarouselTransformer();
        carouselTransformer.setScale(1f);


        carouselFrom.setTransformer(carouselTransformer);
        carouselTo.setTransformer(carouselTransformer);
        carouselWithinBank.setTransformer(carouselTransformer);

        txtAmountYourSelf = (EditText) findViewById(R.id.txtAmountYourSelf);
        // The decimal filter limits what can be typed into the amount field. Turning off
        // long-click removes the long-press text menu, and with it pasting into the field.
        txtAmountYourSelf.setFilters(new InputFilter[]{new DecimalInputFilter(7, 2)});
        txtAmountYourSelf.setLongClickable(false);

        txtAmountWithinBank = (EditText) findViewById(R.id.txtAmountWithinDFCC);
        txtAmountWithinBank.setFilters(new InputFilter[]{new DecimalInputFilter(7, 2)});
        txtAmountWithinBank.setLongClickable(false);

        txtWithinBankToAccount = (EditText)findViewById(R.id.txtDFCCToAccount);
        txtWithinBankToAccount.setLongClickable(false);
        txtWithinBankToAccount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The jump to the amount field happens only when the length becomes exactly 12,
                // the same length the send button accepts.
                if(editable.length() == 12) {
                    txtAmountWithinBank.requestFocus();
                }
            }
        });

        btnSendYourSelf = (Button) findViewById(R.id.btnSendYourSelf);
        btnSendWithinBank = (Button) findViewById(R.id.btnSendWithinDFCC);
        progressBarWithinBank = (ProgressBar) findViewById(R.id.progressBarSliderWithDFCC);
        progressBarFrom = (ProgressBar) findViewById(R.id.progressBarSliderFrom);
        progressBarTo = (ProgressBar) findViewById(R.id.progressBarSliderTo);

        // Validation runs in this order: both account lists must be non-empty, then the amount
        // must not be "", "." or zero, then the two accounts must differ. Example: "0.00" parses
        // to 0 and gets the empty-amount message. The account numbers are read only when both
        // lists are non-empty, and the first check stops before the comparison that uses them.
        btnSendYourSelf.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (fromAccounts.size() != 0 && toAccounts.size() != 0) {
                    loadSelectedAccounts();
                    fromAccountNumber = fromAccount.getAccountNumber();
                    toAccountNumber = toAccount.getAccountNumber();
                }

                final WalletError dialog = new WalletError();
                dialog.setTitle(getResources().getString(R.string.app_name));
                dialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        dialog.dismiss();
                    }
                });

                if (fromAccounts.size() == 0 || toAccounts.size() == 0) {
                    dialog.setMessage(getResources().getString(R.string.funding_source_not_found));
                    dialog.show(getFragmentManager(), "verify_error");
                } else if (txtAmountYourSelf.getText().toString().trim().equalsIgnoreCase("") || txtAmountYourSelf.getText().toString().trim().equalsIgnoreCase(".") || Float.parseFloat(txtAmountYourSelf.getText().toString()) == 0) {
                    dialog.setMessage(getResources().getString(R.string.error_transfer_send_money_empty_amount));
                    dialog.show(getFragmentManager(), "verify_error");
                } else if (fromAccountNumber.equals(toAccountNumber)) {
                    dialog.setMessage(getResources().getString(R.string.error_please_enter_valid_mobile_casa_to_casa));
                    dialog.show(getFragmentManager(), "verify_error");
                } else {
                    final WalletAddToFavoriteConfirmation fragment = new WalletAddToFavoriteConfirmation();
                    fragment.setTitle(getResources().getString(R.string.app_name));

                    // The amount shown is formatted by ApiRequestTask.formatAmount, and the stored
                    // CURRENCY string is appended after a space. The message format takes the
                    // amount, the source account and the destination account, in that order.
                    String sAmount = ApiRequestTask.formatAmount(new BigDecimal(txtAmountYourSelf.getText().toString())) + " " + preferences.getStringOrEmpty("CURRENCY");
                    fragment.setMessage(String.format(getResources().getString(R.string.transfer_casa_to_casa_confirmation), sAmount, fromAccountNumber, toAccountNumber));
                    fragment.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            fragment.dismiss();
                            // The amount is read from the field again when OK is pressed and
                            // passed on, and executeCasaToCasaTransfer sends it with request code
                            // 500.
                            executeCasaToCasaTransfer(txtAmountYourSelf.getText().toString());
                        }
                    });
                    fragment.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            fragment.dismiss();
                        }
                    });
                    fragment.show(getFragmentManager(), "logout_fragment");
                }
            }
        });

        // Checks run in this order: accounts loaded, destination account entered, destination
        // exactly 12 characters, destination different from the selected source, then an amount
        // that is not "", "." or zero. When every check passes, only verification (501) is sent.
        // The transfer itself runs from the confirmation shown in the 501 reply.
        btnSendWithinBank.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (withinBankAccounts.size() != 0) {
                    withinBankFromAccountNumber = (withinBankAccounts.get(carouselWithinBank.getCurrentPosition())).getAccountNumber();
                }

                final WalletError dialog = new WalletError();
                dialog.setTitle(getResources().getString(R.string.app_name));
                dialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        dialog.dismiss();
                    }
                });

               if (withinBankAccounts.size() == 0) {
                    dialog.setMessage(getResources().getString(R.string.funding_source_not_found));
                    dialog.show(getFragmentManager(), "verify_error");
                }else if (txtWithinBankToAccount.getText().toString().length() == 0) {
                    dialog.setMessage(getResources().getString(R.string.error_please_enter_account_no_to_transfer));
                    dialog.show(getFragmentManager(), "verify_error");
                }else  if (txtWithinBankToAccount.getText().toString().length() != 12) {
                    dialog.setMessage(getResources().getString(R.string.error_please_enter_valid_account_no_to_transfer));
                    dialog.show(getFragmentManager(), "verify_error");
                } else if (txtWithinBankToAccount.getText().toString().equals(withinBankFromAccountNumber)) {
                     dialog.setMessage(getResources().getString(R.string.error_please_enter_valid_mobile_casa_to_casa));
                    dialog.show(getFragmentManager(), "verify_error");
                } else if (txtAmountWithinBank.getText().toString().trim().equalsIgnoreCase("") || txtAmountWithinBank.getText().toString().trim().equalsIgnoreCase(".") || Float.parseFloat(txtAmountWithinBank.getText().toString()) == 0) {
                    dialog.setMessage(getResources().getString(R.string.error_transfer_send_money_empty_amount));
                    dialog.show(getFragmentManager(), "verify_error");
                }else  {
                    verifyFundTransfer(txtAmountWithinBank.getText().toString());
                }




            }
        });

        bindViews();
        setupVoiceAndContacts();
    }

    /**
     * Request code 122. Its reply is a flat array that fills withinBankAccounts and
     * carouselWithinBank.
     */
    private void loadFundingSources() {
        String url = "api/BalanceInquiry/GetFundingSources";
        List headerList = new ArrayList<>(2);
        Map<String, String> params = new HashMap<>();
        params.put("accountNo", loggedUser);
        params.put("TypeCode", "1001");
        new ApiRequestTask(params, url, this, 122, "POST", false).execute(headerList);

    }

    /**
     * Request code 121. Its reply carries separate source and destination arrays, which fill
     * fromAccounts, toAccounts and the two self-transfer carousels.
     */
    private void loadCasaToCasaFundingSources() {
        String url = "api/BalanceInquiry/GetFundingSourcesCaSaToCaSa";
        List headerList = new ArrayList<>(2);
        Map<String, String> params = new HashMap<>();
        params.put("accountNo", loggedUser);
        params.put("TypeCode", "5007");
        new ApiRequestTask(params, url, this, 121, "POST", false).execute(headerList);
    }

    /**
     * Whitespace, dashes and parentheses are removed. The last nine characters are then prefixed
     * with "0". Example:
     * "+12 345 678 901" becomes "+12345678901" (12 chars), then "345678901", then "0345678901".
     * "077-123-4567" gives "0771234567". Input shorter than nine characters is returned with only
     * those separators removed.
     */
    private String normalizeMobileNumber(String mobile) {
        String cleaned = mobile.replaceAll("[\\s\\-()]+", "");
        if (cleaned.length() >= 9) {
            cleaned = "0" + cleaned.substring(cleaned.length() - 9);
        }
        return cleaned;
    }

    /**
     * OK closes the dialog only when validateNickName returns true, and then posts the favorite
     * (code 1000). Cancel also goes back, and onBackPressed opens HomeActivity.
     */
    private void showAddFavoriteDialog(final String refNo){
        final DialogAddToFavoriteNickName dialog = new DialogAddToFavoriteNickName();
        dialog.setTitle(getResources().getString(R.string.add_nickname));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (dialog.validateNickName()) {
                    dialog.dismiss();
                    addToFavourite(refNo, dialog.getNickName());
                }
            }
        });
        dialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        dialog.show(getFragmentManager(),"verify_error");
    }

    /**
     * The voice button is hidden for non-customers, but its listener is still attached. When
     * RECORD_AUDIO is granted and the ISVOICE preference is set, speech recognition starts with
     * request code 1234 and up to five results, and the button shows its "on" image until
     * onActivityResult resets it.
     */
    private void setupVoiceAndContacts() {
        btnVoice = (ImageButton) findViewById(R.id.btnVoice);
        if (!isCustomer) {
            btnVoice.setVisibility(View.GONE);
        }

        btnVoice.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {

                Dexter.withActivity(TransferActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    if (preferences.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        startActivityForResult(intent, 1234);
                                        btnVoice.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError dialog = new WalletError();
                                        dialog.setTitle(getResources().getString(R.string.app_name));
                                        dialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        dialog.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                // This check is separate from the grant check above, so a report
                                // with a permanently denied permission opens the permission dialog
                                // from AppUtils.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(TransferActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });
        // The chooser is created here, before any contact result can arrive. onActivityResult
        // fills in its numbers and click listener each time it is shown.
        contactNumberFragment = new ContactNumberFragment(this,1000);
        contactNumberFragment.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                contactNumberFragment.dismiss();
            }
        });
    }

    /**
     * The favorite button is shown only for customers. The notification badge follows the per-user
     * preference in both cases. Example: for loggedUser "u1" the key read is
     * "u1_NotificationPending", and the badge is visible only when that key is true.
     */
    private void bindViews(){
        btnLogOut = (ImageButton) findViewById(R.id.btnLogOut);
        btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
        btnNotification = (ImageView) findViewById(R.id.btnNotification);
        notificationBadge = (TextView) findViewById(R.id.hotlist_hot);
        layoutNotification = (RelativeLayout) findViewById(R.id.layoutNotification);
         if(isCustomer){
            btnFavorite.setVisibility(View.VISIBLE);
            if(!preferences.getBooleanOrFalse(loggedUser+"_NotificationPending")){
                notificationBadge.setVisibility(View.GONE);
            } else{
                notificationBadge.setVisibility(View.VISIBLE);
            }
        } else{
            btnFavorite.setVisibility(View.GONE);
             if(!preferences.getBooleanOrFalse(loggedUser+"_NotificationPending")){
                 notificationBadge.setVisibility(View.GONE);
             } else{
                 notificationBadge.setVisibility(View.VISIBLE);
             }
        }
        btnNotification.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent intent = new Intent(TransferActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        // Logout hands off to SessionManager.redirectToLogin and keeps no state of this screen.
        btnLogOut.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                SessionManager.redirectToLogin(TransferActivity.this);
            }
        });
        btnFavorite.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent intent = new Intent(TransferActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }
    /**
     * Request code 500. fromAccountNumber and toAccountNumber must already hold the values set by
     * the send-to-self click. The transaction key is loggedUser followed by the current time in
     * milliseconds. Example: "u1" at 1234567 ms gives "u11234567".
     */
    public void executeCasaToCasaTransfer(String amount) {

        String url = "api/Transactions/ExecuteTransactions";
        List headerList = new ArrayList<>(2);

        transferAmount = amount;
        Map<String, String> params = new HashMap<>();
        params.put("typeCode", "5007");
        params.put("fundingSourceAccountNumber", fromAccountNumber);
        params.put("fundingSourceReceiverAccountNumber", toAccountNumber);
        params.put("amount", transferAmount);
        params.put("transaction_Key", loggedUser + System.currentTimeMillis());
        params.put("sender", loggedUser);
        new ApiRequestTask(params, url, this, 500, "POST", false).execute(headerList);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up action as handled after moving to HomeActivity.
        onBackPressed();
        return true;
    }

    /**
     * Both lists must be non-empty and each carousel position must be inside its list, otherwise
     * get throws. The send-to-self click calls this only after checking that both lists have
     * entries.
     */
    public void loadSelectedAccounts() {
        fromAccount = fromAccounts.get(carouselFrom.getCurrentPosition());
        toAccount = toAccounts.get(carouselTo.getCurrentPosition());
    }

    /**
     * Request code 100. The 100 branch of onResponse shows the server's message in a dialog whose
     * OK goes back to HomeActivity.
     */
    public void requestMoney(String pMobile, String pAmount) {
        String url;
        url = "api/RequestMoney/RequestMoney";

        List headerList = new ArrayList<>(2);
        requestReceiver = pMobile;
        requestAmount = pAmount;
        Map<String, String> params = new HashMap<>();
        params.put("typeCode", "5003");
        params.put("receiver", requestReceiver);
        params.put("amount", requestAmount);
        String transactionKey = loggedUser + System.currentTimeMillis();
        params.put("sender", loggedUser);
        new ApiRequestTask(params, url, this, 100, "POST", false).execute(headerList);
    }

    /**
     * Request code 200. The receiver and amount are also stored in fields, because the
     * temporary-customer path in the 200 reply needs them again to format its message and build
     * the 201 request.
     */
    public void sendMoney(String pMobile, String pAmount) {
        String url = "api/Transactions/ExecuteTransactions";
        List headerList = new ArrayList<>(2);
        receiverMobile = pMobile;
        transferAmount = pAmount;
        Map<String, String> postData = new HashMap<>();
        String typeCode = "5002";
        postData.put("typeCode", typeCode);
        postData.put("receiver", pMobile);
        postData.put("amount", pAmount);
        String transactionKey = loggedUser + System.currentTimeMillis();
        postData.put("transaction_Key", transactionKey);
        postData.put("sender", loggedUser);
        new ApiRequestTask(postData, url, this, 200, "POST", false).execute(headerList);
    }

    /**
     * Request code 501. The destination and amount are sent for the server to check, and a
     * successful reply shows its message with an OK that calls executeFundTransfer.
     */
    public void verifyFundTransfer(String pAmount) {

        String url = "api/Customer/FundTransferReceiverVerification";
        List headerList = new ArrayList<>(2);
        withinBankFromAccountNumber = (withinBankAccounts.get(carouselWithinBank.getCurrentPosition())).getAccountNumber();


        transferAmount = pAmount;

        Map<String, String> params = new HashMap<>();
        params.put("typeCode", "5009");
        params.put("fundingSourceAccountNumber", withinBankFromAccountNumber);
        params.put("fundingSourceReceiverAccountNumber", txtWithinBankToAccount.getText().toString());
        params.put("amount", pAmount);
        params.put("sender", loggedUser);
        new ApiRequestTask(params, url, this, 501, "POST", false).execute(headerList);
    }

    /**
     * Request code 502. The source account, destination and amount are read again from the
     * carousel and fields at the moment OK is pressed, not taken from what was verified.
     */
    public void executeFundTransfer() {

        withinBankFromAccountNumber = (withinBankAccounts.get(carouselWithinBank.getCurrentPosition())).getAccountNumber();

        String url = "api/Transactions/ExecuteTransactions";
        List headerList = new ArrayList<>(2);
        Map<String, String> params = new HashMap<>();
        params.put("typeCode", "5009");
        params.put("fundingSourceAccountNumber", withinBankFromAccountNumber);
        params.put("fundingSourceReceiverAccountNumber", txtWithinBankToAccount.getText().toString());
        params.put("amount", txtAmountWithinBank.getText().toString());
        params.put("sender", loggedUser);
        new ApiRequestTask(params, url, this, 502, "POST", false).execute(headerList);
    }

    /**
     * Replies arrive through the three-argument overload below, and this one does nothing.
     */
    @Override
    public void onResponse(String s, int apiCode) {
    }

    /**
     * Five dialogs are built before dispatch, each with its own OK action: return to login, just
     * close, reload the accounts (121), go back to HomeActivity, or open the nickname dialog. The
     * HTTP status is checked first and the request code second. Errors are suppressed once
     * SessionTimer.sessionExpired is set.
     */
    @Override
    public void onResponse(String pData, int apiCode, int apiResponseCode) {

        final WalletError dialog_session = new WalletError();
        dialog_session.setTitle(getResources().getString(R.string.app_name));
        dialog_session.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog_session.dismiss();
                // ISTIMEOUT is passed as false to LoginActivity when the session dialog is
                // confirmed.
                Intent intent = new Intent(TransferActivity.this, LoginActivity.class);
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
            public void onSafeClick(View view) {
                dialog.dismiss();
            }
        });

        final WalletError dialog_confirm_favorite = new WalletError();
        dialog_confirm_favorite.setTitle(getResources().getString(R.string.app_name));
        dialog_confirm_favorite.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog_confirm_favorite.dismiss();
                TransferActivity.this.loadCasaToCasaFundingSources();
            }
        });

        final WalletError dialog_confirm = new WalletError();
        dialog_confirm.setTitle(getResources().getString(R.string.app_name));
        dialog_confirm.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog_confirm.dismiss();
                TransferActivity.this.onBackPressed();
            }
        });

        final WalletAddToFavoriteConfirmation fragment = new WalletAddToFavoriteConfirmation();
        fragment.setTitle(getResources().getString(R.string.app_name));
        fragment.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                fragment.dismiss();
                showAddFavoriteDialog(favoriteRefNo);
            }
        });
        fragment.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                fragment.dismiss();
                onBackPressed();
            }
        });


        // For a 401 or 408 status the body is shown as the message, unless the session is already
        // marked expired.
        if (apiResponseCode == 401 ||apiResponseCode==408) {
            if (!SessionTimer.sessionExpired) {
                dialog_session.setMessage(pData);
                dialog_session.show(getFragmentManager(), "verify_error");
            }
        }
        else if (apiResponseCode == 500) {
            if (SessionTimer.sessionExpired) {
                return;
            }
            dialog.setMessage(pData);
            dialog.show(getFragmentManager(), "verify_error");
        }

        else {
            // The outer catch turns anything thrown outside the inner try blocks into the network
            // error message.
            try {
                if (apiCode == 200) {
                    // The open send-money group is collapsed before the reply is read.
                    listViewWithOthers.collapseGroup(expandedGroup);
                    try {
                        JSONObject json = new JSONObject(pData);

                        // A statusCode equal to ApiRequestTask.enabledValue marks success. Here
                        // only a null or "null" message counts as missing, so an empty message
                        // still takes the success path.
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {

                            final String data = json.getString("message");
                            if (data != null && !data.equals("null")) {
                                favoriteRefNo = json.getString("data");
                                fragment.setMessage(data);
                                // The add-to-favorite offer appears only when the
                                // EnableAddToFavorite preference is true. Otherwise the screen
                                // goes straight back to HomeActivity.
                                if(preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                    fragment.show(getFragmentManager(), "favorite_fragment");
                                } else {
                                    onBackPressed();
                                }
                            } else {
                                String sError = TransferActivity.this.getResources().getString(R.string.communication_error_message_transfer);
                                if (SessionTimer.sessionExpired) {
                                    return;
                                }
                                dialog.setMessage(sError);
                                dialog.show(getFragmentManager(), "verify_error");
                            }

                        } else {
                            // On failure getJSONObject("data") throws if the field is missing or
                            // not an object, and the catch below then shows the network error
                            // message.
                            JSONObject jobj = json.getJSONObject("data");
                            if(jobj!=null){
                               // The server sends "true" as a string in isTemporyCustomer. The
                               // stored transferAmount is formatted with grouping and two
                               // decimals. Example: 1234.5 gives "1,234.50", and because the
                               // integer part uses only #, 0.5 gives ".50".
                               if("true".equals(jobj.getString("isTemporyCustomer"))) {
                                   final BigDecimal bAmount = new BigDecimal(transferAmount);
                                   DecimalFormat formtAmount = new DecimalFormat("###,###,###.00");
                                   String sAmount = formtAmount.format(bAmount) + " " + preferences.getStringOrEmpty("CURRENCY");
                                   String message = String.format(getResources().getString(R.string.transfer_message_with_parameters), sAmount, receiverMobile);
                                   final WalletAddToFavoriteConfirmation confirmFragment = new WalletAddToFavoriteConfirmation();
                                   confirmFragment.setTitle(getResources().getString(R.string.app_name));
                                   confirmFragment.setMessage(message);
                                   confirmFragment.setOkButtonText(getResources().getString(R.string.ok_msg));
                                   confirmFragment.setOkListener(new DebouncedClickListener() {
                                       @Override
                                       public void onSafeClick(View view) {
                                           confirmFragment.dismiss();
                                           String url = "api/Transactions/ExecuteTransactions";
                                           List headerList = new ArrayList<>(2);
                                           Map<String, String> params = new HashMap<>();
                                           // The follow-up for a temporary customer is sent as
                                           // request code 201, with the stored receiverMobile and
                                           // transferAmount.
                                           String typeCode = "5005";
                                           params.put("typeCode", typeCode);
                                           params.put("receiver", receiverMobile);
                                           params.put("amount", transferAmount);
                                           try {
                                               params.put("sender", loggedUser);
                                           } catch (Exception e) {
                                               e.printStackTrace();
                                           }
                                           new ApiRequestTask(params, url, TransferActivity.this, 201, "POST", false).execute(headerList);
                                       }
                                   });
                                   confirmFragment.setCancelListener(new DebouncedClickListener() {
                                       @Override
                                       public void onSafeClick(View view) {
                                           confirmFragment.dismiss();
                                       }
                                   });

                                   confirmFragment.show(getFragmentManager(), "logout_fragment");
                               }
                                else {
                                   String sError = json.getString("message");
                                   if (sError == null || sError.equals("null")) {
                                       sError = TransferActivity.this.getResources().getString(R.string.communication_error_message_transfer);
                                   }
                                   if (SessionTimer.sessionExpired) {
                                       return;
                                   }
                                   dialog.setMessage(sError);
                                   dialog.show(getFragmentManager(), "verify_error");

                               }
                            }else {
                                String sError = json.getString("message");
                                if (sError == null || sError.equals("null")) {
                                    sError = TransferActivity.this.getResources().getString(R.string.communication_error_message_transfer);
                                }
                                if (SessionTimer.sessionExpired) {
                                    return;
                                }
                                dialog.setMessage(sError);
                                dialog.show(getFragmentManager(), "verify_error");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        String sError = TransferActivity.this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        dialog.setMessage(sError);
                        dialog.show(getFragmentManager(), "verify_error");
                    }
                } else if (apiCode == 201) {
                    try {
                        JSONObject json = new JSONObject(pData);
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            final String data = json.getString("message");
                            if (data != null && !data.equals("") && !data.equals("null")) {
                                favoriteRefNo = json.getString("data");
                                fragment.setMessage(data);
                                if(preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                    fragment.show(getFragmentManager(), "favorite_fragment");
                                } else {
                                    onBackPressed();
                                }
                                return;
                            } else {
                                String sError = TransferActivity.this.getResources().getString(R.string.communication_error_message_transfer);
                                if (SessionTimer.sessionExpired) {
                                    return;
                                }
                                dialog.setMessage(sError);
                            }
                        } else {
                            String sError = json.getString("message");
                            // A failed reply whose message is missing, empty or "null" gets the
                            // general communication error instead.
                            if (sError == null || sError.equals("") || sError.equals("null")) {
                                sError = TransferActivity.this.getResources().getString(R.string.communication_error_message);
                            }
                            dialog.setMessage(sError);
                        }
                        dialog.show(getFragmentManager(), "verify_error");
                    } catch (Exception ex) {
                        try {
                            String sError = TransferActivity.this.getResources().getString(R.string.network_error_message);
                            if (SessionTimer.sessionExpired) {
                                return;
                            }
                            dialog.setMessage(sError);
                            dialog.show(getFragmentManager(), "verify_error");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }else if (apiCode == 500) {
                    // The amount field is cleared as soon as the reply arrives, before its outcome
                    // is known.
                    txtAmountYourSelf.setText("");

                    try {
                        JSONObject json = new JSONObject(pData);
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            final String data = json.getString("message");
                            if (data != null && !data.equals("") && !data.equals("null")) {
                                // On success, OK on dialog_confirm goes back to HomeActivity.
                                dialog_confirm.setMessage(data);
                                dialog_confirm.show(getFragmentManager(), "favorite_fragment");
                                return;
                            } else {
                                String sError = TransferActivity.this.getResources().getString(R.string.communication_error_message_transfer);
                                if (SessionTimer.sessionExpired) {
                                    return;
                                }
                                // In this branch, a success without a message and a server failure
                                // both use dialog_confirm_favorite, whose OK reloads the accounts
                                // (121) so the balances shown are refreshed.
                                dialog_confirm_favorite.setMessage(sError);
                            }
                        } else {
                            String sError = json.getString("message");
                            if (sError == null || sError.equals("") || sError.equals("null")) {
                                sError = TransferActivity.this.getResources().getString(R.string.communication_error_message);
                            }
                            dialog_confirm_favorite.setMessage(sError);
                        }
                        dialog_confirm_favorite.show(getFragmentManager(), "verify_error");
                    } catch (Exception ex) {
                        String sError = TransferActivity.this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        dialog.setMessage(sError);
                        dialog.show(getFragmentManager(), "verify_error");
                    }

                }else if (apiCode == 501) {

                    try {
                        JSONObject json = new JSONObject(pData);
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            final String data = json.getString("message");
                            if (data != null && !data.equals("") && !data.equals("null")) {
                                // Verification succeeded. The server's message becomes the
                                // confirmation text. OK runs executeFundTransfer (502), and Cancel
                                // only closes the dialog, which leaves the fields as entered.
                                final WalletAddToFavoriteConfirmation confirmFragment = new WalletAddToFavoriteConfirmation();
                                confirmFragment.setTitle(getResources().getString(R.string.app_name));
                                confirmFragment.setMessage(data);
                                confirmFragment.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View view) {
                                        confirmFragment.dismiss();
                                        executeFundTransfer();
                                    }
                                });
                                confirmFragment.setCancelListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View view) {
                                        confirmFragment.dismiss();
                                    }
                                });
                                confirmFragment.show(getFragmentManager(), "logout_fragment");
                                return;
                            } else {
                                String sError = TransferActivity.this.getResources().getString(R.string.communication_error_message_transfer);
                                if (SessionTimer.sessionExpired) {
                                    return;
                                }
                                dialog.setMessage(sError);
                            }
                        } else {
                            String sError = json.getString("message");
                            if (sError == null || sError.equals("") || sError.equals("null")) {
                                sError = TransferActivity.this.getResources().getString(R.string.communication_error_message);
                            }
                            dialog.setMessage(sError);
                        }
                        dialog.show(getFragmentManager(), "verify_error");
                    } catch (Exception ex) {
                        String sError = TransferActivity.this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        dialog.setMessage(sError);
                        dialog.show(getFragmentManager(), "verify_error");
                    }

                }else if (apiCode == 502) {

                    try {
                        JSONObject json = new JSONObject(pData);
                        // On success, OK on dialog_confirm goes back to HomeActivity. Failure and
                        // parse errors use the plain dialog, which keeps the user on the
                        // within-bank panel.
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            final String data = json.getString("message");
                            if (data != null && !data.equals("") && !data.equals("null")) {
                                dialog_confirm.setMessage(data);
                                dialog_confirm.show(getFragmentManager(), "favorite_fragment");
                                return;
                            } else {
                                String sError = TransferActivity.this.getResources().getString(R.string.communication_error_message_transfer);
                                if (SessionTimer.sessionExpired) {
                                    return;
                                }
                                // The transfer already succeeded, so OK on this dialog leaves the
                                // screen without sending another request.
                                final WalletError dialog_retry = new WalletError();
                                dialog_retry.setTitle(getResources().getString(R.string.app_name));
                                dialog_retry.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View view) {
                                        dialog_retry.dismiss();
                                        TransferActivity.this.onBackPressed();
                                    }
                                });

                                dialog_retry.setMessage(sError);
                                dialog_retry.show(getFragmentManager(), "verify_error");
                                return;
                            }
                        } else {
                            String sError = json.getString("message");
                            if (sError == null || sError.equals("") || sError.equals("null")) {
                                sError = TransferActivity.this.getResources().getString(R.string.communication_error_message);
                            }
                            dialog.setMessage(sError);
                        }
                        dialog.show(getFragmentManager(), "verify_error");
                    } catch (Exception ex) {
                        String sError = TransferActivity.this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        dialog.setMessage(sError);
                        dialog.show(getFragmentManager(), "verify_error");
                    }

                }else if (apiCode == 100) {
                    try {
                        JSONObject json = new JSONObject(pData);

                        // The reply to requestMoney follows the same pattern as 502: go back to
                        // HomeActivity on success, and stay on this screen with a message
                        // otherwise.
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            final String data = json.getString("message");
                            if (data != null && !data.equals("") && !data.equals("null")) {
                                dialog_confirm.setMessage(data);
                                dialog_confirm.show(getFragmentManager(), "favorite_fragment");
                                return;
                            } else {
                                String sError = TransferActivity.this.getResources().getString(R.string.communication_error_message_transfer);
                                if (SessionTimer.sessionExpired) {
                                    return;
                                }
                                dialog.setMessage(sError);
                            }
                        } else {
                            String sError = json.getString("message");
                            if (sError == null || sError.equals("") || sError.equals("null")) {
                                sError = TransferActivity.this.getResources().getString(R.string.communication_error_message);
                            }
                            dialog.setMessage(sError);
                        }
                        dialog.show(getFragmentManager(), "verify_error");
                    } catch (Exception ex) {
                        String sError = TransferActivity.this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        dialog.setMessage(sError);
                        dialog.show(getFragmentManager(), "verify_error");
                    }

                }else if (apiCode==121){
                    // The progress bars are hidden and both lists cleared before parsing, so if
                    // parsing throws, the lists stay empty until the next load.
                    progressBarFrom.setVisibility(View.GONE);
                    progressBarTo.setVisibility(View.GONE);
                    try {
                        fromAccounts.clear();
                        toAccounts.clear();
                        JSONObject json = new JSONObject(pData);

                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            JSONObject data_json = json.getJSONObject("data");
                            JSONArray array = data_json.getJSONArray("fromAccountDetails");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                Account account = new Account();
                                // For a JSON null, getString returns the text "null", and that
                                // text is replaced with "0". Example: {"availableBalanceNew":
                                // null} gives a balance of "0". The first setBalance is
                                // overwritten by the check that follows it.
                                account.setBalance(jsonObject.getString("availableBalanceNew"));

                                if (jsonObject.getString("availableBalanceNew") != null && !jsonObject.getString("availableBalanceNew").equals("null")) {
                                    account.setBalance(jsonObject.getString("availableBalanceNew"));
                                } else {
                                    account.setBalance("0");
                                }
                                // Every account gets the same title from the home_title resource.
                                // Only the number, type and balance come from the reply.
                                account.setTitle(getResources().getString(R.string.home_title));
                                String accountNumber = jsonObject.getString("accountNumber");
                                account.setAccountNumber(accountNumber);
                                String accountType = jsonObject.getString("accountType");
                                account.setAccountType(accountType);
                                fromAccounts.add(account);
                            }

                            JSONArray array2 = data_json.getJSONArray("toAccountDetails");
                            for (int i = 0; i < array2.length(); i++) {
                                JSONObject jsonObject = array2.getJSONObject(i);
                                Account account = new Account();
                                account.setBalance(jsonObject.getString("availableBalanceNew"));
                                if (jsonObject.getString("availableBalanceNew") != null && !jsonObject.getString("availableBalanceNew").equals("null")) {
                                    account.setBalance(jsonObject.getString("availableBalanceNew"));
                                } else {
                                    account.setBalance("0");
                                }
                                account.setTitle(getResources().getString(R.string.home_title));
                                String accountNumber = jsonObject.getString("accountNumber");
                                account.setAccountNumber(accountNumber);
                                String accountType = jsonObject.getString("accountType");
                                account.setAccountType(accountType);

                                toAccounts.add(account);
                            }

                            // If either array is empty, the not-found message is shown with
                            // dialog_confirm, whose OK goes back to HomeActivity, and neither
                            // carousel gets a new adapter.
                            if (array2.length() == 0 || array.length() == 0) {

                                dialog_confirm.setMessage(getResources().getString(R.string.funding_source_not_found));
                                dialog_confirm.show(getFragmentManager(), "verify_error");

                            } else {
                                // New adapters are built over the refilled lists, so the carousels
                                // show the parsed accounts from their first position.
                                carouselFrom.setAdapter(new TopupAdapter(this, fromAccounts));
                                carouselTo.setAdapter(new TopupAdapter(this, toAccounts));
                            }

                        }

                        else {
                            String sError = json.getString("message");
                            if (sError == null || sError.equals("") || sError.equals("null")) {
                                sError = TransferActivity.this.getResources().getString(R.string.communication_error_message);
                            }
                            dialog.setMessage(sError);
                            dialog.show(getFragmentManager(), "verify_error");

                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        String sError = TransferActivity.this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        dialog.setMessage(sError);
                        dialog.show(getFragmentManager(), "verify_error");

                    }
                }else if (apiCode==122){
                    progressBarWithinBank.setVisibility(View.GONE);
                    try {
                        withinBankAccounts.clear();
                        JSONObject json = new JSONObject(pData);
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            // In this reply, "data" is itself the array of accounts, unlike the
                            // 121 reply, which splits it into two arrays.
                            JSONArray data_json = json.getJSONArray("data");
                            for (int i = 0; i < data_json.length(); i++) {
                                JSONObject jsonObject = data_json.getJSONObject(i);
                                Account account = new Account();
                                account.setBalance(jsonObject.getString("availableBalanceNew"));

                                if (jsonObject.getString("availableBalanceNew") != null && !jsonObject.getString("availableBalanceNew").equals("null")) {
                                    account.setBalance(jsonObject.getString("availableBalanceNew"));
                                } else {
                                    account.setBalance("0");
                                }
                                account.setTitle(getResources().getString(R.string.home_title));
                                String accountNumber = jsonObject.getString("accountNumber");
                                account.setAccountNumber(accountNumber);
                                String accountType = jsonObject.getString("accountType");
                                account.setAccountType(accountType);
                                withinBankAccounts.add(account);
                            }
                            // An empty array shows the not-found message, whose OK goes back to
                            // HomeActivity, and the carousel keeps its previous adapter.
                            if (data_json.length() == 0) {
                                dialog_confirm.setMessage(getResources().getString(R.string.funding_source_not_found));
                                dialog_confirm.show(getFragmentManager(), "verify_error");
                            } else {
                                carouselWithinBank.setAdapter(new TopupAdapter(this, withinBankAccounts));
                            }
                        }
                        else {
                            String sError = json.getString("message");
                            if (sError == null || sError.equals("") || sError.equals("null")) {
                                sError = TransferActivity.this.getResources().getString(R.string.communication_error_message);
                            }
                            dialog.setMessage(sError);
                            dialog.show(getFragmentManager(), "verify_error");
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        String sError = TransferActivity.this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        dialog.setMessage(sError);
                        dialog.show(getFragmentManager(), "verify_error");
                    }
                } else if(apiCode==1000) {
                    try {
                        JSONObject json = new JSONObject(pData);
                        // Adding a favorite ends with a message either way. Success keeps the user
                        // here with the plain dialog, while failure uses dialog_confirm, whose OK
                        // goes back to HomeActivity.
                        if (json.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            final String data = json.getString("message");
                            String sError = data;
                            if (sError == null || sError.equals("null")) {
                                sError = TransferActivity.this.getResources().getString(R.string.communication_error_message_transfer);
                            }
                            if (SessionTimer.sessionExpired) {
                                return;
                            }
                            dialog.setMessage(sError);
                            dialog.show(getFragmentManager(), "verify_error");
                        } else {
                            String sError = json.getString("message");
                            if (sError == null || sError.equals("") || sError.equals("null")) {
                                sError = TransferActivity.this.getResources().getString(R.string.communication_error_message);
                            }
                            dialog_confirm.setMessage(sError);
                            dialog_confirm.show(getFragmentManager(), "verify_error");
                        }
                    } catch (Exception ex) {
                        String sError = TransferActivity.this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        dialog.setMessage(sError);
                        dialog.show(getFragmentManager(), "verify_error");
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                String sError = TransferActivity.this.getResources().getString(R.string.network_error_message);
                if (SessionTimer.sessionExpired) {
                    return;
                }
                dialog.setMessage(sError);
                dialog.show(getFragmentManager(), "verify_error");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1234 is the voice recognition request
        if (requestCode == 1234) {
            // Restores the normal voice button image that the voice click changed to the "on"
            // image, then passes the result on to the superclass.
            btnVoice.setBackgroundResource(R.drawable.btn_voice);
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        if (resultCode == RESULT_OK) {

            ArrayList<String> normalizedPhone = new ArrayList<String>();
            Uri contactdata = data.getData();
            Cursor cursor = getContentResolver().query(contactdata, null, null, null, null);

            if (cursor.moveToFirst()) {
                String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // HAS_PHONE_NUMBER is turned into a Boolean: "1" gives true and any other value
                // gives false.
                Boolean hasNumber = Boolean.parseBoolean(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)).equalsIgnoreCase("1") ? "true" : "false");

                String num = "";
                if (hasNumber) {
                    // All phone rows for the contact ID are read, and each number is normalized to
                    // the format of normalizeMobileNumber before it is collected.
                    Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contactId}, null);
                    while (phones.moveToNext()) {
                        String p = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        num = normalizeMobileNumber(p);
                        normalizedPhone.add(num);
                    }

                    phones.close();
                }

                // Only the slot of the expanded group is written, and every other slot is emptied.
                // Example: with expandedGroup 3 and the single number "077-123-4567", slot 3
                // becomes "0771234567" and slots 0, 1, 2 and 4 become "". With expandedGroup -1 no
                // slot matches, so all five are emptied.
                for (int x = 0; x < contactNumbers.size(); x++) {
                    if(x == expandedGroup) {
                        // With two or more numbers, the chooser shows them all. The listener
                        // captures this group index and list, so the tapped row's number goes into
                        // the matching slot even though the dialog closes later.
                        if (normalizedPhone.size() >= 2) {
                            final int groupIndex = x;
                            contactNumberFragment.setItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view,
                                                        int pos, long id) {
                                    contactNumbers.set(groupIndex, normalizedPhone.get(pos));
                                    if(contactNumberFragment != null){
                                        contactNumberFragment.dismiss();
                                        transferAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                            contactNumberFragment.setAccountNames(normalizedPhone);
                            contactNumberFragment.show(getFragmentManager(), "contact");

                        } else if (normalizedPhone.size() == 1) {
                            contactNumbers.set(x, normalizedPhone.get(0));
                        }
                    } else {
                        contactNumbers.set(x,"");
                    }
                }

                // The adapter is refreshed once after the loop. It is refreshed again when a
                // number is chosen in the chooser.
                transferAdapter.notifyDataSetChanged();
            }

            cursor.close();
        }
    }

    @Override
    public void onBackPressed() {
        // HomeActivity is started with a slide animation. super.onBackPressed is not called, so
        // the default back handling does not run here.
        Intent intent = new Intent(TransferActivity.this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);

        // preferences must exist before the decryption below and before initViews, which reads the
        // permission flags.
        preferences = new PreferenceStore(this);

        try {
            // The stored user is read under the key from the logged_user string resource and
            // decrypted with LegacyAesCipher. If this throws, the empty catch leaves loggedUser
            // null, and later request bodies and preference keys are built with that null value.
            String EncryptUserText = preferences.getStringOrEmpty(getResources().getString(R.string.logged_user));
            loggedUser = new String(LegacyAesCipher.decrypt(EncryptUserText));
        } catch (Exception e) {
        }
        setSupportActionBar(toolbar);
        // With the home icon shown as the up indicator, the up action runs onSupportNavigateUp and
        // so leads to HomeActivity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // initViews runs after the toolbar is set up, because bindViews, called from it, looks up
        // views inside the toolbar layout.
        initViews();

        // DeveloperOptions.showDeveloperOptionsDialog runs in onCreate and again in onResume.
        DeveloperOptions.showDeveloperOptionsDialog(this);
    }

    @Override
    protected void onResume() {

        DeveloperOptions.showDeveloperOptionsDialog(this);
        super.onResume();
        // Clearing the static expired flag after super.onResume lets onResponse show error dialogs
        // again. timeoutHandled, declared outside this class, is reset at the same time.
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
    }
}
