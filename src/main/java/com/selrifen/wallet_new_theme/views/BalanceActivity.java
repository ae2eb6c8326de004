/*
 * Runs the wallet balance screen. onCreate reads the logged-in user, the customer flag and the
 * pilot flag before initViews, because initViews, bindViews, loadMenuItems and initVoiceButton all
 * branch on them. Each onResume asks for the wallet balance. That reply, in the two-argument
 * onResponse, fills the header and starts the all-balances request. The code-100 handler then
 * refills the shared account and summary lists, rebuilds the three expandable lists and picks a
 * tab. Tab clicks in onClick set tabState and redraw the summary strip, and the summary button
 * uses tabState later. Transfers, top-ups and favourites post through ApiRequestTask with this
 * activity as the callback.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.util.AesCipher;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

import app.api.ApiCallback;
import app.api.ApiRequestTask;

import app.wallet.ui.AccountListAdapter;
import app.wallet.ui.BalanceAdapter;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.FixedDepositAdapter;
import app.wallet.ui.LoanExpandableAdapter;
import app.wallet.ui.MenuGridAdapter;

import com.gtomato.android.ui.transformer.CarouselTransformer;

import app.model.Account;
import app.model.AccountItem;
import app.model.FdDetail;
import app.model.GiftCard;
import app.model.MenuItem2;
import app.model.LoanDetail;
import app.model.Transaction;

import com.tooltip.OnClickListener;
import com.tooltip.Tooltip;

/**
 * Balance screen: shows the wallet balance, the CASA, fixed deposit and loan tabs, a gift card
 * carousel and the action grid. Server replies arrive in the two onResponse forms. The one with
 * a request code sorts them by the code given to ApiRequestTask: 100 all balances, 200, 201 and 300
 * transactions, 500 favourite, 800 gift cards, 900 last transactions. In pilot mode the same
 * handlers get decrypted bundled replies with status 200, so no balance request goes out.
 */
public class BalanceActivity extends VoiceHomeActivity implements ApiCallback, View.OnClickListener {


    private Toolbar toolbar;
    private PreferenceStore preferences;
    private String loggedUser;
    /**
     * Holds the parameter list of the latest wallet balance request. fetchWalletBalance replaces
     * it on every call and never adds to it, so each request goes out with an empty list and the
     * real values travel in the map given to ApiRequestTask.
     */
    private ArrayList<NameValuePair> requestParams;
    private TextView balanceLabel, currencyLabel;
    /**
     * These lists are created once in initViews and never reassigned. The code-100 handler clears
     * and refills them in place. The balance list adapter built in initViews keeps its reference
     * to casaAccounts, so it sees every refresh without being rebuilt.
     */
    private ArrayList<Account> allAccounts, casaAccounts, loanAccounts, fdAccounts;

    private ProgressBar progressBar, progressBarSlider;
    private ListView balanceList;
    private ImageButton galleryBackButton, logOutButton, favoriteButton, galleryNextButton, infoButton;

    /**
     * Filled only by the code-800 handler, which clears it first. The carousel next button reads
     * its size as the upper bound for scrolling.
     */
    private ArrayList<GiftCard> giftCards;
    private CarouselView carousel;
    private CarouselTransformer carouselTransformer;
    private LinearLayout addFundsLayout, sendMoneyLayout, topUpLayout, billPaymentLayout;
    private RelativeLayout galleryLayout, galleryRoot, customerOnlyRoot, notificationLayout;
    /**
     * Built once in initViews and reused. Handlers check isAdded before showing one, so a second
     * tap while a fragment is up does not show it twice.
     */
    private SendMoneyFragment sendMoneyFragment;
    private TopUpFragment topUpFragment;
    private AccountListAdapter casaAdapter;
    private FixedDepositAdapter fdAdapter;
    private LoanExpandableAdapter loanAdapter;
    /**
     * selectedSource is the funding account chosen in the top-up fragment, and executeTopUp reads
     * its number. selectedAccount is the CASA account whose group was last expanded. The code-900
     * handler writes the transactions into it when the reply arrives.
     */
    private Account selectedSource, selectedAccount;
    /**
     * Summary rows from the all-balances reply. casaSummaries holds the entries of savingAccounts
     * and currentSummaries those of currentAccounts. The CASA summary merges the two in that
     * order, savings first.
     */
    private ArrayList<AccountItem> fdSummaries, loanSummaries, currentSummaries, casaSummaries;
    /**
     * referenceNumber is set from the data field of a successful transfer or top-up reply. It is
     * read when the user accepts the add-to-favourite prompt, so it always refers to the most
     * recent successful transaction.
     */
    private String transferAmount, transferReceiver, topUpAmount, referenceNumber;
    private ImageView notificationIcon;
    private ImageButton voiceButton;
    /**
     * Reassigned from getSupportFragmentManager before each support-library dialog is shown. The
     * platform dialogs use getFragmentManager instead.
     */
    private FragmentManager fragmentTransaction;

    private ExpandableListView casaListView, fdListView, loanListView;
    private TextView summaryLabel1, summaryCount1, summaryAmount1;
    private TextView summaryLabel2, summaryCount2, summaryAmount2, hotlistHot;
    private Button summaryButton;
    /**
     * The three has flags come from balanceFlags in the all-balances reply. selectDefaultTab and
     * the two-button and one-button tab handlers all decide which product a button stands for from
     * them, so those handlers give correct results only after a code-100 reply.
     */
    private boolean hasCasa = false, hasFd = false, hasLoan = false, isPilotMode, isCustomer = false;
    private BalanceCASASummaryFragment casaSummaryFragment;
    private BalanceFDSummaryFragment fdSummaryFragment;
    /**
     * 1 means the CASA tab is showing, 2 the fixed deposit tab and 3 the loan tab. Each tab branch
     * of onClick sets it, and the summary button reads it to choose which summary fragment to
     * open. At 0 or 3 the summary button does nothing.
     */
    private int tabState;

    private RecyclerView balanceGrid;
    private ArrayList<MenuItem2> menuItems;
    /**
     * topUpEnabled comes from the TopUp preference. The two allow flags come from preferences and
     * only restrict customers. The top-up tile shows the temporary-unavailable message when
     * topUpEnabled is false, or when isCustomer is true and allowTopUp is false.
     */
    private boolean topUpEnabled, allowTopUp = false, allowPurchase = false;
    /**
     * Index of the open group in each expandable list, or -1 before any group has opened. The
     * expand listeners use it to collapse the earlier group, so at most one group per list stays
     * open.
     */
    private int casaExpandedGroup = -1, fdExpandedGroup = -1, loanExpandedGroup = -1;
    private Button tab3FirstButton, tab2SecondButton, tab2FirstButton, casaTabButton, fdTabButton, loanTabButton;
    private LinearLayout casaTabLayout, fdTabLayout, loanTabLayout;
    private LinearLayout casaLayout, fdLayout, loanLayout, summaryLayout;

    /**
     * Posts the reference number and chosen nickname with request code 500. The reply reaches the
     * code-500 branch of onResponse, which shows the server message in a dialog.
     */
    private void addToFavourite(String refNo, String nickname) {
        ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>(2);
        String url = "api/AddToFavourite/AddToFavourite";
        Map<String, String> params = new HashMap<>();
        params.put("refNo", refNo);
        params.put("nickname", nickname);
        ApiRequestTask requestTask = new ApiRequestTask(params, url, this, 500, "POST", false);
        requestTask.execute(requestParams);
    }

    /**
     * bindViews runs first because it hides the favourite button and sets the notification badge.
     * Every click listener below reads isCustomer and isPilotMode, so onCreate must set both
     * before this runs. In pilot mode this method ends by feeding the bundled balance into
     * onResponse.
     */
    private void initViews() {
        bindViews();
        // Read before loadMenuItems and the listeners, but only checked when the top-up tile is
        // tapped. A preference change is therefore seen only after the activity is created again.
        topUpEnabled = preferences.getBooleanOrFalse("TopUp");
        balanceGrid = findViewById(R.id.balance_grid);
        loadMenuItems();
        casaTabButton = findViewById(R.id.btnCASA);
        fdTabButton = findViewById(R.id.btnFD);
        loanTabButton = findViewById(R.id.btnLoan);
        casaTabLayout = findViewById(R.id.tab);
        fdTabLayout = findViewById(R.id.tab2);
        loanTabLayout = findViewById(R.id.tab3);
        tab2FirstButton = findViewById(R.id.btnTab2First);
        tab2SecondButton = findViewById(R.id.btnTab2Second);
        tab3FirstButton = findViewById(R.id.btnTab3First);
        infoButton = findViewById(R.id.btnInfor);
        infoButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showLimitTooltip();
            }
        });
        // The limit button shows only for customers whose stored WalletLimit is not the text
        // "null".
        if (preferences.getStringOrEmpty("WalletLimit") == null || preferences.getStringOrEmpty("WalletLimit").equals("null") || !isCustomer) {
            infoButton.setVisibility(View.GONE);
        } else {
            infoButton.setVisibility(View.VISIBLE);
        }
        // All three tab strips, the product layouts and the summary area start hidden.
        // selectDefaultTab makes exactly one strip visible once the all-balances reply gives the
        // product flags, and the tab handlers then show the matching layout.
        casaTabLayout.setVisibility(View.GONE);
        fdTabLayout.setVisibility(View.GONE);
        loanTabLayout.setVisibility(View.GONE);
        casaLayout = findViewById(R.id.layoutCASA);
        fdLayout = findViewById(R.id.layoutFD);
        loanLayout = findViewById(R.id.layoutLoan);
        summaryLayout = findViewById(R.id.layoutSummary);
        summaryButton = findViewById(R.id.btnSummary);
        casaLayout.setVisibility(View.GONE);
        fdLayout.setVisibility(View.GONE);
        loanLayout.setVisibility(View.GONE);
        summaryLayout.setVisibility(View.GONE);
        summaryButton.setVisibility(View.GONE);
        // Each fragment is created once. Each tap passes it fresh copies of the summary lists, so
        // a later refresh that clears the activity's lists cannot change a fragment that is
        // already open.
        casaSummaryFragment = new BalanceCASASummaryFragment(this);
        fdSummaryFragment = new BalanceFDSummaryFragment(this);
        summaryButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // Only tabState 1 and 2 open a summary. updateCasaSummary and updateFdSummary show
                // this button only when there are more than two summary rows, which is when the
                // two inline rows cannot hold them. The CASA fragment gets the savings and current
                // summaries as separate lists.
                if (tabState == 1) {
                    fragmentTransaction = getSupportFragmentManager();
                    casaSummaryFragment.setAccounts(new ArrayList<AccountItem>(casaSummaries), new ArrayList<>(currentSummaries));
                    casaSummaryFragment.setCloseListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            casaSummaryFragment.dismiss();
                        }
                    });
                    if (!casaSummaryFragment.isAdded()) {
                        casaSummaryFragment.show(fragmentTransaction, "request_money_fragment");
                    }
                } else if (tabState == 2) {
                    fragmentTransaction = getSupportFragmentManager();
                    fdSummaryFragment.setDeposits(new ArrayList<AccountItem>(fdSummaries));
                    fdSummaryFragment.setCloseListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            fdSummaryFragment.dismiss();
                        }
                    });
                    if (!fdSummaryFragment.isAdded()) {
                        fdSummaryFragment.show(fragmentTransaction, "request_money_fragment");
                    }
                }
            }
        });
        summaryLabel1 = findViewById(R.id.txtLabel1);
        summaryCount1 = findViewById(R.id.txtCount1);
        summaryAmount1 = findViewById(R.id.txtAmount1);
        summaryLabel2 = findViewById(R.id.txtLabel2);
        summaryCount2 = findViewById(R.id.txtCount2);
        summaryAmount2 = findViewById(R.id.txtAmount2);
        tab2FirstButton.setOnClickListener(this);
        tab2SecondButton.setOnClickListener(this);
        tab3FirstButton.setOnClickListener(this);
        casaTabButton.setOnClickListener(this);
        fdTabButton.setOnClickListener(this);
        loanTabButton.setOnClickListener(this);
        fdSummaries = new ArrayList<AccountItem>();
        loanSummaries = new ArrayList<AccountItem>();
        currentSummaries = new ArrayList<AccountItem>();
        casaSummaries = new ArrayList<AccountItem>();
        balanceLabel = (TextView) findViewById(R.id.lblBalance);
        currencyLabel = (TextView) findViewById(R.id.lblCurrency);
        currencyLabel.setText(preferences.getStringOrEmpty("CURRENCY"));
        allowTopUp = preferences.getBooleanOrTrue("ALLOW_TOP_UP");
        allowPurchase = preferences.getBooleanOrTrue("ALLOW_PURCHASE");
        allAccounts = new ArrayList<Account>();
        casaAccounts = new ArrayList<Account>();
        loanAccounts = new ArrayList<Account>();
        fdAccounts = new ArrayList<Account>();
        giftCards = new ArrayList<GiftCard>();
        galleryBackButton = (ImageButton) findViewById(R.id.btnGallaryBack);
        galleryNextButton = (ImageButton) findViewById(R.id.btnGallaryNext);
        galleryLayout = (RelativeLayout) findViewById(R.id.layoutGallary);
        galleryLayout.setVisibility(View.GONE);
        galleryRoot = (RelativeLayout) findViewById(R.id.layoutGallary);
        customerOnlyRoot = (RelativeLayout) findViewById(R.id.layoutCustomerOnly);
        // Non-customers never see the customer-only block. The check runs once here, so a change
        // to IS_CUSTOMER takes effect only when the activity is created again.
        if (!isCustomer) {
            customerOnlyRoot.setVisibility(View.GONE);
        }
        balanceList = (ListView) findViewById(R.id.listViewBalance);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBarSlider = (ProgressBar) findViewById(R.id.progressBarSlider);
        ArrayList<GiftCard> carouselItems = new ArrayList<GiftCard>(0);
        carousel = (CarouselView) findViewById(R.id.carousel);
        carouselTransformer = new CarouselTransformer();
        carouselTransformer.setScale(1.0f);
        carousel.setTransformer(carouselTransformer);
        carousel.setExtraVisibleChildren(4);
        // Moves the carousel one step back unless it already shows the first card. For example,
        // from position 2 it scrolls to 1, and at 0 the tap does nothing.
        galleryBackButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                int crPosition = carousel.getCurrentPosition();
                if (crPosition != 0) {
                    carousel.smoothScrollToPosition(--crPosition);
                }
            }
        });
        // Moves one step forward only while the position is below the last gift card index. With
        // three cards the largest position is 2, so a tap at 2 is ignored. With no cards count - 1
        // is -1 and no position passes the check.
        galleryNextButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                int crPosition = carousel.getCurrentPosition();
                int count = giftCards.size();
                if (crPosition < count - 1) {
                    carousel.smoothScrollToPosition(++crPosition);
                }
            }
        });
        sendMoneyLayout = (LinearLayout) findViewById(R.id.btnSendMoney);
        topUpLayout = (LinearLayout) findViewById(R.id.btn_topup);
        addFundsLayout = (LinearLayout) findViewById(R.id.btnAddFunds);
        // In live mode this opens the add-funding-source screen. In pilot mode the feature is
        // blocked and a register prompt appears instead. Its OK button opens the product page in a
        // browser, and its cancel button only closes the prompt.
        addFundsLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!isPilotMode) {
                    Intent myIntent = new Intent(BalanceActivity.this, AddFundingSourceActivity.class);
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } else {
                    final WalletAddToFavoriteConfirmation walletRegisterConfirmation = new WalletAddToFavoriteConfirmation();
                    walletRegisterConfirmation.setTitle(getResources().getString(R.string.app_name));
                    walletRegisterConfirmation.setOkButtonText(getResources().getString(R.string.register_now));
                    walletRegisterConfirmation.setCancelButtonText(getResources().getString(R.string.later));
                    walletRegisterConfirmation.setMessage(getResources().getString(R.string.register_now_to_use_this_feature));
                    walletRegisterConfirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            walletRegisterConfirmation.dismiss();
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bank.example/products/virtual-wallet/#inquire-now"));
                            startActivity(browserIntent);
                        }
                    });
                    walletRegisterConfirmation.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            walletRegisterConfirmation.dismiss();
                        }
                    });
                    walletRegisterConfirmation.show(getFragmentManager(), "logout_fragment");
                }
            }
        });
        // TopUpFragment is given the pilot flag when it is built. Both fragments are
        // non-cancelable, so only their own close or send paths dismiss them.
        topUpFragment = new TopUpFragment(isPilotMode);
        topUpFragment.setCancelable(false);
        sendMoneyFragment = new SendMoneyFragment();
        sendMoneyFragment.setCancelable(false);
        // Always opens the transfer grid, in both modes. The pilot flag goes with it in the
        // extras, so the next screen can keep using sample data.
        sendMoneyLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent myIntent = new Intent(BalanceActivity.this, TransferGridActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISPILOTMODE", isPilotMode);
                myIntent.putExtras(bundle);
                startActivity(myIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        // verifyNow is prepared on every tap, but it is shown only when top-up is unavailable.
        // Listeners are set again on the same top-up fragment on each tap, so the send handler
        // always refers to the dialogs built for the current tap.
        topUpLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                final WalletError verifyNow = new WalletError();
                verifyNow.setCancelable(false);
                verifyNow.setTitle(getResources().getString(R.string.app_name));
                verifyNow.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        verifyNow.dismiss();
                    }
                });

                fragmentTransaction = getSupportFragmentManager();
                // Checks run in a fixed order. A restricted customer is denied first, pilot mode
                // gets the register prompt next, and only a live, permitted user reaches the
                // amount and source checks. The server call happens only after the user confirms
                // the formatted amount in a second dialog.
                topUpFragment.setSendListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        final WalletError walletError = new WalletError();
                        walletError.setTitle(getResources().getString(R.string.app_name));
                        walletError.setOkListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                walletError.dismiss();
                            }
                        });
                        if (isCustomer && !allowTopUp) {
                            walletError.setMessage(getResources().getString(R.string.transaction_denied));
                            walletError.show(getFragmentManager(), "verify_error");
                        } else if (isPilotMode) {
                            final WalletAddToFavoriteConfirmation walletRegisterConfirmation = new WalletAddToFavoriteConfirmation();
                            walletRegisterConfirmation.setTitle(getResources().getString(R.string.app_name));
                            walletRegisterConfirmation.setOkButtonText(getResources().getString(R.string.register_now));
                            walletRegisterConfirmation.setCancelButtonText(getResources().getString(R.string.later));
                            walletRegisterConfirmation.setMessage(getResources().getString(R.string.register_now_to_use_this_feature));
                            walletRegisterConfirmation.setOkListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View v) {
                                    walletRegisterConfirmation.dismiss();
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.bank.example/products/virtual-wallet/#inquire-now"));
                                    startActivity(browserIntent);
                                }
                            });
                            walletRegisterConfirmation.setCancelListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View v) {
                                    walletRegisterConfirmation.dismiss();
                                }
                            });
                            walletRegisterConfirmation.show(getFragmentManager(), "logout_fragment");
                        } else {
                            // validateAmount must reject any amount that BigDecimal cannot parse, or
                            // the constructor below throws NumberFormatException.
                            if (!topUpFragment.validateAmount()) {
                                // The raw text is kept for the request body, while a
                                // BigDecimal-formatted copy with the currency is used only in the
                                // confirmation message. Without a selected source the tap does
                                // nothing more.
                                topUpAmount = topUpFragment.getAmountText();
                                if (topUpFragment.getSelectedSource() != null) {
                                    selectedSource = topUpFragment.getSelectedSource();
                                    final WalletAddToFavoriteConfirmation walletConfirmation = new WalletAddToFavoriteConfirmation();
                                    walletConfirmation.setTitle(getResources().getString(R.string.app_name));
                                    final String topUpAmountFormatted = ApiRequestTask
                                            .formatAmount(
                                                    new BigDecimal(
                                                            topUpFragment
                                                                    .getAmountText()
                                                    )
                                            )
                                            + " " + preferences.getStringOrEmpty("CURRENCY");
                                    String message = String.format(getResources().getString(R.string.topup_message_confirmation_parameter), topUpAmountFormatted, selectedSource.getAccountNumber());
                                    walletConfirmation.setMessage(message);
                                    // Confirming dismisses the dialog and calls executeTopUp. That
                                    // uses topUpAmount and selectedSource as they were just
                                    // stored, and its reply comes back with request code 300.
                                    walletConfirmation.setOkListener(new DebouncedClickListener() {
                                        @Override
                                        public void onSafeClick(View v) {
                                            walletConfirmation.dismiss();
                                            executeTopUp();
                                        }
                                    });
                                    walletConfirmation.setCancelListener(new DebouncedClickListener() {
                                        @Override
                                        public void onSafeClick(View v) {
                                            walletConfirmation.dismiss();
                                        }
                                    });
                                    walletConfirmation.show(getFragmentManager(), "logout_fragment");
                                }
                            }
                        }
                    }
                });
                // Closing dismisses the fragment and clears its amount, so the next opening starts
                // empty. The code-300 success path does the same.
                topUpFragment.setCloseListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        topUpFragment.dismiss();
                        topUpFragment.clearAmount();
                    }
                });
                // Blocked users see the temporary message and the fragment is never shown.
                // Otherwise isAdded keeps a fast second tap from adding the fragment twice under
                // the same tag.
                if (!topUpEnabled || (isCustomer && !allowTopUp)) {
                    verifyNow.setMessage(getResources().getString(R.string.transaction_temporary));
                    verifyNow.show(getFragmentManager(), "verify_error");
                } else if (!topUpFragment.isAdded()) {
                    topUpFragment.show(fragmentTransaction, "send_money_fragment");
                }
            }
        });
        billPaymentLayout = (LinearLayout) findViewById(R.id.btnBillPayment);
        // Live mode opens the bill category list. Pilot mode skips it and opens the utility source
        // screen, passing the pilot flag so that screen can keep working offline.
        billPaymentLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent myIntent;
                if (!isPilotMode) {
                    myIntent = new Intent(BalanceActivity.this, BillPaymentCategoryActivity.class);
                } else {
                    myIntent = new Intent(BalanceActivity.this, BillPatmentUtilitySourceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ISPILOTMODE", isPilotMode);
                    myIntent.putExtras(bundle);
                }
                startActivity(myIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        // balanceList shows the same casaAccounts list object that the CASA expandable list uses.
        // The list is refilled in place, so invalidateViews in the balance reply is enough to
        // redraw it.
        BalanceAdapter balanceAdapter = new BalanceAdapter(this, casaAccounts);
        balanceList.setHeaderDividersEnabled(true);
        balanceList.setAdapter(balanceAdapter);
        casaListView = findViewById(R.id.listViewCASA);
        casaAdapter = new AccountListAdapter(BalanceActivity.this, casaAccounts);
        casaListView.setAdapter(casaAdapter);
        casaListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Opening a CASA group collapses the group opened before it, resizes the list and records
        // the new index. It then asks for the last transactions of that account. In pilot mode it
        // feeds bundled data straight into onResponse with code 900 and status 200, so the same
        // parsing path fills the rows.
        casaListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (casaExpandedGroup != -1 && groupPosition != casaExpandedGroup) {
                    casaListView.collapseGroup(casaExpandedGroup);
                }
                setListHeightToContent(casaListView);
                casaExpandedGroup = groupPosition;
                selectedAccount = casaAccounts.get(groupPosition);
                if (!isPilotMode) {
                    loadLastTransactions(selectedAccount);
                } else {
                    // Pilot mode uses bundled sample data instead of calling the server
                    onResponse(AesCipher.decrypt(ApiRequestTask.pilotLastTransactions), 900, 200);
                }
            }
        });
        // Returning false lets ExpandableListView expand or collapse the group as usual.
        // resizeExpandableList runs first and measures the list as it will be once that toggle
        // happens.
        casaListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                resizeExpandableList(parent, groupPosition);
                return false;
            }
        });
        fdListView = findViewById(R.id.listViewFD);
        fdAdapter = new FixedDepositAdapter(BalanceActivity.this, fdAccounts);
        fdListView.setAdapter(fdAdapter);
        fdListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Same single-open-group rule as the CASA list, but expanding a fixed deposit fetches
        // nothing. Its details come from the all-balances reply.
        fdListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (fdExpandedGroup != -1 && groupPosition != fdExpandedGroup) {
                    fdListView.collapseGroup(fdExpandedGroup);
                }
                setListHeightToContent(fdListView);
                fdExpandedGroup = groupPosition;
            }
        });
        fdListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                resizeExpandableList(parent, groupPosition);
                return false;
            }
        });
        loanListView = findViewById(R.id.listViewLoan);
        loanAdapter = new LoanExpandableAdapter(BalanceActivity.this, loanAccounts);
        loanListView.setAdapter(loanAdapter);
        loanListView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Loan groups follow the same rule. Each loan's details are already held in the LoanDetail
        // built by the code-100 handler, so no request is made here.
        loanListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (loanExpandedGroup != -1 && groupPosition != loanExpandedGroup) {
                    loanListView.collapseGroup(loanExpandedGroup);
                }
                setListHeightToContent(loanListView);
                loanExpandedGroup = groupPosition;
            }
        });
        loanListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                resizeExpandableList(parent, groupPosition);
                return false;
            }
        });
        initVoiceButton();
        if (isPilotMode) {
            // Pilot mode starts the same chain a live refresh does. The sample balance goes into
            // onResponse, which then passes the sample all-balances data to onResponse with code 100.
            onResponse(AesCipher.decrypt(ApiRequestTask.pilotWalletBalance), 200);
        }
    }

    /**
     * Uses request code 900. The reply is handled in onResponse and applied to whatever
     * selectedAccount is when it arrives.
     */
    private void loadLastTransactions(Account account) {
        // Builds the URL with the account number as a query parameter and sends a GET with an
        // empty parameter list. The reply arrives in onResponse under request code 900.
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        String url = "api/BalanceInquiry/GetLastFiveTransactionByAccountNoV1?fundingSourceAccountNumber=" + account.getAccountNumber();
        ApiRequestTask requestTask = new ApiRequestTask(false, url, this, 900, "GET");
        requestTask.execute(nameValuePairs);
    }

    /**
     * Counts the enabled products and shows the matching strip. R.id.tab3, held in loanTabLayout,
     * is the single-button strip. R.id.tab2, held in fdTabLayout, is the two-button strip.
     * R.id.tab, held in casaTabLayout, is the three-button strip. performClick runs onClick, which
     * picks the product, sets tabState and fills the summary. For example, CASA and loan enabled
     * gives 2, so tab2FirstButton is clicked and onClick's hasFd branch shows CASA.
     */
    private void selectDefaultTab() {
        int availableTabs = 0;
        if (hasCasa) availableTabs++;
        if (hasFd) availableTabs++;
        if (hasLoan) availableTabs++;
        if (availableTabs == 1) {
            loanTabLayout.setVisibility(View.VISIBLE);
            tab3FirstButton.performClick();
        } else if (availableTabs == 2) {
            fdTabLayout.setVisibility(View.VISIBLE);
            tab2FirstButton.performClick();
        } else if (availableTabs == 3) {
            casaTabLayout.setVisibility(View.VISIBLE);
            casaTabButton.performClick();
        }
        // With no product enabled, no tab is clicked and the summary area stays hidden.
        if (availableTabs == 0) {
            summaryLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sums the measured heights of every group header, then adds the child rows of groups that
     * will be open after this click. That means groups open now other than groupPos, plus groupPos
     * if it is closed now. For example, with three 50px headers and a closed group 1 with two 40px
     * children, clicking group 1 gives 150 + 80 plus two divider heights.
     */
    private void resizeExpandableList(ExpandableListView listView, int groupPos) {
        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            View groupItem = listAdapter.getGroupView(i, false, null, listView);
            groupItem.measure(widthMeasureSpec, heightMeasureSpec);

            totalHeight += groupItem.getMeasuredHeight();

            // The condition is an exclusive or. A group counts when it is open and not the clicked
            // one, or closed and the clicked one. The clicked group is about to flip state,
            // because onGroupClick returns false.
            if ((listView.isGroupExpanded(i) && i != groupPos) || (!listView.isGroupExpanded(i) && i == groupPos)) {
                for (int j = 0; j < listAdapter.getChildrenCount(i); j++) {
                    View listItem = listAdapter.getChildView(i, j, false, null, listView);
                    listItem.measure(widthMeasureSpec, heightMeasureSpec);

                    totalHeight += listItem.getMeasuredHeight();

                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        int height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getGroupCount() - 1));
        // A result below 10 pixels, such as from an empty adapter, is replaced by a fixed 200
        // pixels so the list keeps some visible area.
        if (height < 10)
            height = 200;
        params.height = height;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Binds the header buttons. The favourite button shows only for customers. The badge follows
     * the per-user preference loggedUser + "_NotificationPending" in both branches, so it shows
     * whenever that flag is true, for customers and non-customers alike.
     */
    private void bindViews() {
        logOutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationIcon = (ImageView) findViewById(R.id.btnNotification);
        hotlistHot = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);

        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (!preferences.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistHot.setVisibility(View.GONE);
            } else {
                hotlistHot.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!preferences.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistHot.setVisibility(View.GONE);
            } else {
                hotlistHot.setVisibility(View.VISIBLE);
            }
        }

        // In pilot mode the notification and favourite taps are ignored, since those screens need
        // a live session.
        notificationIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!isPilotMode) {
                    Intent intent = new Intent(BalanceActivity.this, NotificationActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });
        // Live logout goes through SessionManager.redirectToLogin. Pilot mode has no session to
        // end, so it only opens the login screen with the reverse slide animation.
        logOutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!isPilotMode) {
                    SessionManager.redirectToLogin(BalanceActivity.this);
                } else {
                    Intent myIntent = new Intent(BalanceActivity.this, LoginActivity.class);
                    startActivity(myIntent);
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
            }
        });
        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!isPilotMode) {
                    Intent intent = new Intent(BalanceActivity.this, FavoriteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });
    }

    /**
     * Builds the action grid. Branch users get none of these three items. The funding-source item
     * also needs isCustomer. So the list can hold 0 to 3 items before setupMenuGrid may add a
     * history entry. The ids and orders (2, 3 and 25 with orders 2, 3 and 4) go to MenuGridAdapter
     * with the items.
     */
    private void loadMenuItems() {
        menuItems = new ArrayList<>();
        boolean isBranchUser = preferences.getBooleanOrTrue("IS_BRANCH_USER");
        boolean isTransferMenuAdded = preferences.getBooleanOrTrue("IS_TRANSFER_MENU_ADDED");
        boolean isBillpayMenuAdded = preferences.getBooleanOrTrue("IS_BILL_MENU_ADDED");

        if (isTransferMenuAdded) {
            MenuItem2 transfer = new MenuItem2();
            transfer.setId(2);
            transfer.setOrder(2);
            transfer.setTitle(getResources().getString(R.string.menu_transfer));
            transfer.setIcon(R.drawable.ic_transfer);
            transfer.setChecked(false);
            if (!isBranchUser) menuItems.add(transfer);
        }
        if (isBillpayMenuAdded) {
            MenuItem2 bill = new MenuItem2();
            bill.setId(3);
            bill.setOrder(3);
            bill.setTitle(getResources().getString(R.string.menu_bill));
            bill.setIcon(R.drawable.ic_bill);
            bill.setChecked(false);
            if (!isBranchUser) menuItems.add(bill);
        }
        MenuItem2 founding = new MenuItem2();
        founding.setId(25);
        founding.setOrder(4);
        founding.setTitle(getResources().getString(R.string.funding_source));
        founding.setIcon(R.drawable.ic_send_gift);
        founding.setChecked(false);
        if (!isBranchUser && isCustomer) menuItems.add(founding);
        setupMenuGrid(menuItems);
    }

    /**
     * Shows the CASA summary. It first resets every part to hidden and row 2 to visible, then
     * decides by the merged count of savings rows followed by current rows. More than two shows
     * only the button. Two fill both rows. One fills row 1 and hides row 2. None hides everything.
     */
    private void updateCasaSummary() {
        summaryLayout.setVisibility(View.GONE);
        summaryButton.setVisibility(View.GONE);
        summaryAmount2.setVisibility(View.VISIBLE);
        summaryCount2.setVisibility(View.VISIBLE);
        summaryLabel2.setVisibility(View.VISIBLE);

        ArrayList<AccountItem> summaryList = new ArrayList<AccountItem>();
        summaryList.addAll(casaSummaries);
        summaryList.addAll(currentSummaries);

        // For example, one savings row plus two current rows gives 3, so the inline rows are
        // hidden and the button opens the CASA summary fragment.
        if (summaryList.size() > 2) {
            summaryLayout.setVisibility(View.GONE);
            summaryAmount2.setVisibility(View.GONE);
            summaryCount2.setVisibility(View.GONE);
            summaryLabel2.setVisibility(View.GONE);
            summaryButton.setVisibility(View.VISIBLE);
        } else if (summaryList.size() == 2) {
            summaryLayout.setVisibility(View.VISIBLE);
            summaryButton.setVisibility(View.GONE);
            AccountItem item1 = summaryList.get(0);
            summaryLabel1.setText(item1.getAccountType());
            String formattedAmount1 = AppUtils.formatAmount(item1.getTotal().toString());
            summaryAmount1.setText(formattedAmount1 + " " + item1.getCurrencyType());
            summaryCount1.setText(item1.getAccountCount());

            AccountItem item2 = summaryList.get(1);
            summaryLabel2.setText(item2.getAccountType());
            String formattedAmount2 = AppUtils.formatAmount(item2.getTotal().toString());
            summaryAmount2.setText(formattedAmount2 + " " + item2.getCurrencyType());
            summaryCount2.setText(item2.getAccountCount());
        } else if (summaryList.size() == 1) {
            summaryLayout.setVisibility(View.VISIBLE);
            summaryButton.setVisibility(View.GONE);
            AccountItem item1 = summaryList.get(0);
            summaryLabel1.setText(item1.getAccountType());
            String formattedAmount1 = AppUtils.formatAmount(item1.getTotal().toString());
            summaryAmount1.setText(formattedAmount1 + " " + item1.getCurrencyType());
            summaryCount1.setText(item1.getAccountCount());
            summaryAmount2.setVisibility(View.GONE);
            summaryCount2.setVisibility(View.GONE);
            summaryLabel2.setVisibility(View.GONE);
        } else {
            summaryLayout.setVisibility(View.GONE);
            summaryButton.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the fixed deposit summary. It acts only when the list is non-empty. With an empty list
     * the visibility set by the previous tab is left as it was. With two rows, the second row's
     * label is cleared and only its amount and count show.
     */
    private void updateFdSummary() {
        if (fdSummaries != null && fdSummaries.size() > 0) {
            if (fdSummaries.size() > 2) {
                summaryLayout.setVisibility(View.GONE);
                summaryButton.setVisibility(View.VISIBLE);
            } else if (fdSummaries.size() == 2) {
                summaryLayout.setVisibility(View.VISIBLE);
                summaryButton.setVisibility(View.GONE);
                AccountItem item1 = fdSummaries.get(0);
                summaryLabel1.setText(item1.getAccountType());
                String formattedAmount1 = AppUtils.formatAmount(item1.getTotal().toString());
                summaryAmount1.setText(formattedAmount1 + " " + item1.getCurrencyType());
                summaryCount1.setText(item1.getAccountCount());

                AccountItem item2 = fdSummaries.get(1);
                summaryAmount2.setVisibility(View.VISIBLE);
                summaryCount2.setVisibility(View.VISIBLE);
                summaryLabel2.setVisibility(View.VISIBLE);
                String formattedAmount2 = AppUtils.formatAmount(item2.getTotal().toString());
                summaryLabel2.setText("");
                summaryAmount2.setText(formattedAmount2 + " " + item2.getCurrencyType());
                summaryCount2.setText(item2.getAccountCount());
            } else if (fdSummaries.size() == 1) {
                summaryLayout.setVisibility(View.VISIBLE);
                summaryButton.setVisibility(View.GONE);
                AccountItem item1 = fdSummaries.get(0);
                summaryLabel1.setText(item1.getAccountType());
                String formattedAmount1 = AppUtils.formatAmount(item1.getTotal().toString());
                summaryAmount1.setText(formattedAmount1 + " " + item1.getCurrencyType());
                summaryCount1.setText(item1.getAccountCount());
                summaryAmount2.setVisibility(View.GONE);
                summaryCount2.setVisibility(View.GONE);
                summaryLabel2.setVisibility(View.GONE);
            } else {
                summaryLayout.setVisibility(View.GONE);
                summaryButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the loan summary. It always hides the summary button and shows the summary layout.
     * Only the first two loan rows are drawn, and any further entries are not shown. When the list
     * is empty the layout still shows, with whatever texts the labels held before.
     */
    private void updateLoanSummary() {
        summaryButton.setVisibility(View.GONE);
        summaryLayout.setVisibility(View.VISIBLE);
        if (loanSummaries != null && loanSummaries.size() > 0) {
            for (int i = 0; i < loanSummaries.size(); i++) {
                AccountItem item = loanSummaries.get(i);
                if (i == 0) {
                    summaryLabel1.setText(item.getAccountType());
                    String formattedAmount1 = AppUtils.formatAmount(item.getTotal().toString());
                    summaryAmount1.setText(formattedAmount1 + " " + item.getCurrencyType());
                    summaryCount1.setText(item.getAccountCount());
                } else if (i == 1) {
                    summaryAmount2.setVisibility(View.VISIBLE);
                    summaryCount2.setVisibility(View.VISIBLE);
                    summaryLabel2.setVisibility(View.VISIBLE);
                    summaryLabel2.setText("");
                    String formattedAmount2 = AppUtils.formatAmount(item.getTotal().toString());
                    summaryAmount2.setText(formattedAmount2 + " " + item.getCurrencyType());
                    summaryCount2.setText(item.getAccountCount());
                }
            }
            if (loanSummaries.size() == 1) {
                summaryAmount2.setVisibility(View.GONE);
                summaryCount2.setVisibility(View.GONE);
                summaryLabel2.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks for a nickname. OK closes the dialog and posts the favourite only when validateNickName
     * returns true, otherwise the dialog stays open. Cancel just closes it.
     */
    private void showAddFavoriteDialog(String refNo) {
        final DialogAddToFavoriteNickName dialogAddToFavoriteNickName = new DialogAddToFavoriteNickName();
        dialogAddToFavoriteNickName.setTitle(getResources().getString(R.string.add_nickname));
        dialogAddToFavoriteNickName.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (dialogAddToFavoriteNickName.validateNickName()) {
                    dialogAddToFavoriteNickName.dismiss();
                    addToFavourite(refNo, dialogAddToFavoriteNickName.getNickName());
                }
            }
        });
        dialogAddToFavoriteNickName.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialogAddToFavoriteNickName.dismiss();
            }
        });
        dialogAddToFavoriteNickName.show(getFragmentManager(), "verify_error");
    }

    /**
     * Shows a dismissible tooltip next to the info button. It holds the maximum-balance text, two
     * line breaks, then the currency and the stored WalletLimit formatted by
     * AppUtils.formatAmount. The tooltip's own click handler is empty, and the tap only dismisses
     * it.
     */
    private void showLimitTooltip() {
        String msgToBeDisplay = getResources().getString(R.string.maximum_wallet_balance)
                + "\n\n" + preferences.getStringOrEmpty("CURRENCY")
                + " " + AppUtils.formatAmount(preferences.getStringOrEmpty("WalletLimit"));
        new Tooltip.Builder(infoButton, R.style.Tooltip3)
                .setCancelable(true).setDismissOnClick(true).setCornerRadius(20f).setText(msgToBeDisplay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(Tooltip tooltip) {
            }
        }).show();
    }

    /**
     * Hides the voice button for non-customers and in pilot mode. The click listener is still
     * attached, but a hidden view receives no taps.
     */
    private void initVoiceButton() {
        voiceButton = (ImageButton) findViewById(R.id.btnVoice);
        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }
        if (isPilotMode) {
            voiceButton.setVisibility(View.GONE);
        }
        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Asks Dexter for the microphone permission on every tap. When it is granted and
                // the ISVOICE preference is set, speech recognition starts with free-form language
                // and up to five results under request code 1234. The button switches to its on
                // image until onActivityResult resets it. When ISVOICE is not set, a dialog shows
                // the enable message.
                Dexter.withActivity(BalanceActivity.this)
                        .withPermissions(
                                Manifest.permission.RECORD_AUDIO
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            if (preferences.getBooleanOrFalse("ISVOICE")) {
                                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                startActivityForResult(intent, 1234);
                                voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                            } else {
                                final WalletError walletError = new WalletError();
                                walletError.setTitle(getResources().getString(R.string.app_name));
                                walletError.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        walletError.dismiss();
                                    }
                                });
                                walletError.setMessage(getResources().getString(R.string.google_app_enable));
                                walletError.show(getFragmentManager(), "verify_error");
                            }
                        }
                        // Runs after the grant check, so a permanent denial opens the app's
                        // permission dialog. A rationale callback just continues the request
                        // without showing any explanation.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.showPermissionDialog(BalanceActivity.this);
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                }).check();
            }
        });
    }

    /**
     * Posts a top-up of the entered amount from selectedSource to the logged-in wallet, with type
     * code 1001 and request code 300. The caller must set selectedSource and topUpAmount first, as
     * the confirmation path does.
     */
    private void executeTopUp() {
        ArrayList<NameValuePair> requestParams = new ArrayList<NameValuePair>(2);
        String url = "api/Transactions/ExecuteTransactions";
        Map<String, String> params = new HashMap<>();
        params.put("typeCode", "1001");
        params.put("sender", loggedUser);
        params.put("FundingSourceAccountNumber", selectedSource.getAccountNumber());
        params.put("amount", topUpAmount);
        // The key joins the user id and the current time in milliseconds. For user W1 at 1000 ms
        // it would be W11000, so two taps in the same millisecond would share one key.
        params.put("transaction_Key", loggedUser + System.currentTimeMillis());
        ApiRequestTask requestTask = new ApiRequestTask(params, url, this, 300, "POST", false);
        requestTask.execute(requestParams);
    }

    /**
     * The toolbar's up arrow, shown as a home icon, does the same as the back button and returns
     * to HomeActivity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The balance text shown in the header comes from onResponse, which also starts the
     * all-balances request.
     */
    public void fetchWalletBalance() {
        // Uses the ApiRequestTask constructor without a request code, so the reply arrives in the
        // two-argument onResponse. Repeated calls each start a new request, and nothing cancels an
        // earlier one.
        requestParams = new ArrayList<NameValuePair>(2);
        String url = "api/BalanceInquiry/GetWalletBalance";
        Map<String, String> params = new HashMap<>();
        params.put("accountNo", loggedUser);
        ApiRequestTask requestTask = new ApiRequestTask(false, params, url, this, "POST", false);
        requestTask.execute(requestParams);
    }

    /**
     * Uses request code 100. The wallet balance reply calls this on every return in live mode.
     */
    public void fetchAllBalances() {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        String url = "api/BalanceInquiry/GetAllBalances?walletNo=" + loggedUser;
        ApiRequestTask requestTask = new ApiRequestTask(false, url, this, 100, "GET");
        requestTask.execute(nameValuePairs);
    }

    /**
     * Sets a list's height to the sum of its row heights. For an ExpandableListView, getAdapter
     * returns the flattened adapter, so getCount covers the group headers plus the children of
     * open groups. Rows are measured against the list's current width as an upper bound. A height
     * spec of 0 is UNSPECIFIED, so each row reports its natural height.
     */
    public void setListHeightToContent(ListView list) {
        Adapter la = list.getAdapter();
        if (la == null) {
            return;
        }
        int h = list.getPaddingTop() + list.getPaddingBottom();
        int wMs = View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.AT_MOST);
        for (int i = 0; i < la.getCount(); i++) {
            View tmp = la.getView(i, null, list);
            if (tmp == null) {
                continue;
            }
            tmp.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
            // Each row gets wrap-content RelativeLayout params before it is measured. Rows
            // inflated without a parent may have no layout params, and measure needs them.
            tmp.measure(wMs, 0);
            h += tmp.getMeasuredHeight();
        }
        ViewGroup.LayoutParams lp = list.getLayoutParams();
        lp.height = h + (list.getDividerHeight() * (la.getCount() - 1));
        list.setLayoutParams(lp);
        list.requestLayout();
    }

    /**
     * Sets the height from every adapter row, the dividers and the padding. The width is a fixed
     * 500dp rather than the list's own width, because the lists may not be laid out yet when the
     * code-100 handler calls this.
     */
    public void fitListHeightToItems(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            // The width is 500 density-independent pixels turned into pixels. For example, on a
            // screen with density 2.0 that is 1000 pixels, measured EXACTLY.
            int desiredWidth = View.MeasureSpec.makeMeasureSpec((int) (500 * listView.getResources().getDisplayMetrics().density), View.MeasureSpec.EXACTLY);

            for (int i = 0; i < listAdapter.getCount(); i++) {
                View listItem = listAdapter.getView(i, null, listView);
                listItem.measure(desiredWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1)) + listView.getPaddingTop() + listView.getPaddingBottom();
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /**
     * Handles the wallet balance reply, where code is the HTTP status. 401 and 408 show the server
     * text with an OK button that opens login, unless the session timer has already expired. A 500
     * shows the response text as an error. Any other code is parsed as the balance body.
     */
    @Override
    public void onResponse(String response, int code) {
        final WalletError verifyNow = new WalletError();
        verifyNow.setTitle(getResources().getString(R.string.app_name));
        verifyNow.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                verifyNow.dismiss();
                Intent myIntent = new Intent(BalanceActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                myIntent.putExtras(bundle);
                startActivity(myIntent);
            }
        });
        final WalletError walletError = new WalletError();
        walletError.setTitle(getResources().getString(R.string.app_name));
        walletError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                walletError.dismiss();
            }
        });
        if (code == 401 || code == 408) {
            if (!SessionTimer.sessionExpired) {
                verifyNow.setMessage(response);
                verifyNow.show(getFragmentManager(), "verify_error");
            }
        } else {
            if (code == 500) {
                if (SessionTimer.sessionExpired) {
                    return;
                }
            } else {
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONObject data = obj.getJSONObject("data");
                    String balance = "0";
                    // getString turns a JSON null into the text "null", so that case and a real
                    // balance are told apart here. For example, {"data":{"balance":"250.5"}} shows
                    // AppUtils.formatAmount("250.5"), and a null balance shows the formatted "0".
                    if (data.getString("balance") != null && !data.getString("balance").equals("null")) {
                        balance = data.getString("balance");
                    }
                    balanceLabel.setText(AppUtils.formatAmount(balance));
                    // The all-balances request starts only after a balance has been parsed. In
                    // pilot mode the bundled all-balances data goes straight to the three-argument
                    // handler with request code 100 and status 200, which also means it runs
                    // before the invalidateViews below.
                    if (!isPilotMode) {
                        fetchAllBalances();
                    } else {
                        onResponse(AesCipher.decrypt(ApiRequestTask.pilotAllBalances), 100, 200);
                    }
                    balanceList.invalidateViews();
                    return;
                } catch (Exception e) {
                    progressBar.setVisibility(View.GONE);
                    progressBarSlider.setVisibility(View.GONE);
                    response = getResources().getString(R.string.communication_error_message_transfer);
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                }
            }
            walletError.setMessage(response);
            walletError.show(getFragmentManager(), "verify_error");
        }
    }

    /**
     * Lays the menu out on a six-span grid where most items take two spans, three to a row. When
     * the count leaves a remainder of two, a history item is inserted two places before the end.
     * totalItemCount is read before that insert, so the span rules below use the original count.
     */
    public void setupMenuGrid(ArrayList<MenuItem2> menuItems) {

        int totalItemCount = menuItems.size();
        // For example, two items, transfer and bill, give 2 % 3 == 2, so history goes in at index
        // 0 and the list becomes history, transfer, bill.
        if ((menuItems.size() % 3) == 2) {
            MenuItem2 historyItem = new MenuItem2(-1, R.drawable.ic_contant, getResources().getString(R.string.menu_history), -1, false, R.drawable.menu_balance);
            menuItems.add(menuItems.size() - 2, historyItem);
        }
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 6);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // When the original count leaves a remainder of one, the last item takes all six
                // spans. For example, a single item fills the whole row. For a remainder of two,
                // the item at the original count minus two gets one span.
                if (totalItemCount % 3 == 1) {
                    if (position == totalItemCount - 1)
                        return 6;
                    else
                        return 2;
                } else if (totalItemCount % 3 == 2) {
                    if (position == totalItemCount - 2)
                        return 1;
                    else if (position == totalItemCount - 2)
                        return 3;
                }
                return 2;
            }
        });
        balanceGrid.setLayoutManager(mLayoutManager);
        MenuGridAdapter mAdapter = new MenuGridAdapter(this, menuItems, isPilotMode);
        balanceGrid.setAdapter(mAdapter);
    }

    /**
     * Handles every reply sent with a request code. statusCode is the HTTP status and requestCode
     * chooses the branch. All three dialogs are prepared up front so every branch shares them. Any
     * exception thrown outside a branch's own try block reaches the outer catch, which shows the
     * network error unless the session has expired.
     */
    @Override
    public void onResponse(String response, int requestCode, int statusCode) {
        final WalletError verifyNow = new WalletError();
        verifyNow.setTitle(getResources().getString(R.string.app_name));
        verifyNow.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                verifyNow.dismiss();
                Intent myIntent = new Intent(BalanceActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                myIntent.putExtras(bundle);
                startActivity(myIntent);
            }
        });
        final WalletError walletError = new WalletError();
        walletError.setTitle(getResources().getString(R.string.app_name));
        walletError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                walletError.dismiss();
                progressBarSlider.setVisibility(View.GONE);
            }
        });
        // Shown after a successful transfer or top-up when EnableAddToFavorite is set. Accepting
        // opens the nickname dialog for the current referenceNumber.
        final WalletAddToFavoriteConfirmation addToFavoriteConfirmation = new WalletAddToFavoriteConfirmation();
        addToFavoriteConfirmation.setTitle(getResources().getString(R.string.app_name));
        addToFavoriteConfirmation.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                addToFavoriteConfirmation.dismiss();
                showAddFavoriteDialog(referenceNumber);
            }
        });
        addToFavoriteConfirmation.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                addToFavoriteConfirmation.dismiss();
            }
        });
        if (statusCode == 401 || statusCode == 408) {
            if (!SessionTimer.sessionExpired) {
                verifyNow.setMessage(response);
                verifyNow.show(getFragmentManager(), "verify_error");
            }
        } else if (statusCode == 500) {
            if (!SessionTimer.sessionExpired) {
                walletError.setMessage(response);
                walletError.show(getFragmentManager(), "verify_error");
            }
        } else {
            try {
                if (requestCode == 100) {
                    try {
                        JSONObject obj = new JSONObject(response);
                        String statusSuccess = obj.getString("statusCode");
                        progressBar.setVisibility(View.GONE);
                        // A reply counts as successful only when its statusCode text equals
                        // ApiRequestTask.enabledValue. Every branch below uses the same test, and
                        // any other value shows the server message, or the generic text if that
                        // message is empty or "null".
                        if (statusSuccess.equals(ApiRequestTask.enabledValue)) {
                            JSONObject data = obj.getJSONObject("data");
                            // All seven lists are cleared before they are refilled. Repeated
                            // refreshes, one per onResume, would otherwise add the same accounts
                            // and summaries again.
                            casaAccounts.clear();
                            loanAccounts.clear();
                            fdAccounts.clear();
                            fdSummaries.clear();
                            loanSummaries.clear();
                            currentSummaries.clear();
                            casaSummaries.clear();

                            // getBoolean throws when a flag is missing, and then the whole reply
                            // falls to the network-error catch. The flags set here decide which
                            // tabs selectDefaultTab offers.
                            JSONObject flags = data.getJSONObject("balanceFlags");
                            hasCasa = flags.getBoolean("isCasaEnabled");
                            hasFd = flags.getBoolean("isFdEnabled");
                            hasLoan = flags.getBoolean("isLoanEnabled");

                            // Summary rows come from the casa, loan and fd summary models and fill
                            // the four summary lists. Every field is read with getString, so a
                            // missing key aborts the parse and the lists are left partly filled.
                            JSONObject summaryModel = data.getJSONObject("balanceDetailModel");
                            JSONObject casaCount = summaryModel.getJSONObject("casaSummaryModel");
                            JSONArray curentArray = casaCount.getJSONArray("currentAccounts");
                            JSONArray savingArray = casaCount.getJSONArray("savingAccounts");
                            for (int i = 0; i < curentArray.length(); i++) {
                                JSONObject currentObject = (JSONObject) curentArray.get(i);
                                AccountItem casaItem = new AccountItem();
                                casaItem.setAccountCount(currentObject.getString("accountCount"));
                                casaItem.setAccountType(currentObject.getString("accountType"));
                                casaItem.setTotal(currentObject.getString("total"));
                                casaItem.setCurrencyType(currentObject.getString("currencyType"));
                                currentSummaries.add(casaItem);
                            }

                            for (int i = 0; i < savingArray.length(); i++) {
                                JSONObject savingObject = (JSONObject) savingArray.get(i);
                                AccountItem savingItem = new AccountItem();
                                savingItem.setAccountCount(savingObject.getString("accountCount"));
                                savingItem.setAccountType(savingObject.getString("accountType"));
                                savingItem.setTotal(savingObject.getString("total"));
                                savingItem.setCurrencyType(savingObject.getString("currencyType"));
                                casaSummaries.add(savingItem);
                            }

                            JSONArray loanCount = summaryModel.getJSONArray("loanSummaryModel");

                            for (int i = 0; i < loanCount.length(); i++) {
                                JSONObject object = (JSONObject) loanCount.get(i);
                                AccountItem accountItem = new AccountItem();
                                accountItem.setAccountCount(object.getString("accountCount"));
                                accountItem.setAccountType(object.getString("accountType"));
                                accountItem.setTotal(object.getString("total"));
                                BigDecimal.valueOf(object.getDouble("total")).floatValue();
                                accountItem.setCurrencyType(object.getString("currencyType"));
                                loanSummaries.add(accountItem);
                            }

                            JSONArray fdCount = summaryModel.getJSONArray("fdSummaryModel");
                            for (int i = 0; i < fdCount.length(); i++) {
                                JSONObject object = (JSONObject) fdCount.get(i);
                                AccountItem accountItem = new AccountItem();
                                accountItem.setAccountCount(object.getString("accountCount"));
                                accountItem.setAccountType(object.getString("accountType"));
                                accountItem.setTotal(object.getString("total"));
                                accountItem.setCurrencyType(object.getString("currencyType"));
                                fdSummaries.add(accountItem);
                            }

                            // The local array names fdAccounts and loanAccounts hide the fields
                            // with the same names. The loops below therefore write to the fields
                            // through this. Removing that prefix would make them add to the JSON
                            // arrays instead.
                            JSONArray accounts = summaryModel.getJSONArray("caSaAccountInformation");
                            JSONArray fdAccounts = summaryModel.getJSONArray("fdAccountInfomations");
                            JSONArray loanAccounts = summaryModel.getJSONArray("loanInformation");

                            for (int i = 0; i < accounts.length(); i++) {
                                JSONObject object = accounts.getJSONObject(i);
                                Account account = new Account();
                                account.setBalance(object.getString("balance"));

                                // A JSON null balance becomes "0", so adapters always get a number
                                // string. Each CASA account starts with an empty transaction list,
                                // which a code-900 reply fills when its group is expanded.
                                String balance = "0";
                                if (object.getString("balance") != null && !object.getString("balance").equals("null")) {
                                    balance = object.getString("balance");
                                }
                                account.setBalance(balance);
                                account.setAccountNumber(object.getString("accountNo"));
                                account.setAccountType(object.getString("accountType"));
                                account.setCurrency(object.getString("currency"));
                                ArrayList<Transaction> summaries = new ArrayList<Transaction>();
                                account.setTransactions(summaries);
                                casaAccounts.add(account);
                            }

                            // Fixed deposits use fdAmount as their balance, with a "null" value
                            // turned into "0". Their account type is set to empty text. The
                            // interest rate, maturity date, tenure and currency go into a
                            // one-element FdDetail list.
                            for (int i = 0; i < fdAccounts.length(); i++) {
                                JSONObject object = fdAccounts.getJSONObject(i);
                                Account account = new Account();
                                account.setBalance(object.getString("fdAmount"));
                                String balance = "0";
                                if (object.getString("fdAmount") != null && !object.getString("fdAmount").equals("null")) {
                                    balance = object.getString("fdAmount");
                                }
                                account.setBalance(balance);
                                account.setAccountNumber(object.getString("accountNo"));
                                account.setAccountType("");
                                account.setCurrency(object.getString("currency"));
                                ArrayList<FdDetail> fdDetails = new ArrayList<FdDetail>();
                                FdDetail fdDetail = new FdDetail();
                                fdDetail.setInterestRate(object.getString("interestRate"));
                                fdDetail.setMaturityDate(object.getString("maturityDate"));
                                fdDetail.setTenure(object.getString("tenure"));
                                fdDetail.setCurrency(object.getString("currency"));
                                fdDetails.add(fdDetail);
                                account.setFdDetails(fdDetails);
                                this.fdAccounts.add(account);
                            }

                            // Loans take the loanNumber as their account number and productName as
                            // their type. The outstanding amount is the balance, with "null"
                            // turned into "0". The due, date, overdue and amount fields go into a
                            // one-element LoanDetail list, and the next due date is read from the
                            // nextDueDateV2 key.
                            for (int i = 0; i < loanAccounts.length(); i++) {
                                JSONObject object = loanAccounts.getJSONObject(i);
                                Account account = new Account();
                                account.setBalance(object.getString("outstandingAmount"));
                                String balance = "0";
                                if (object.getString("outstandingAmount") != null && !object.getString("outstandingAmount").equals("null")) {
                                    balance = object.getString("outstandingAmount");
                                }
                                account.setBalance(balance);
                                account.setAccountNumber(object.getString("loanNumber"));
                                account.setAccountType(object.getString("productName"));
                                account.setCurrency(object.getString("currency"));
                                ArrayList<LoanDetail> loanDetails = new ArrayList<LoanDetail>();
                                LoanDetail loanDetail = new LoanDetail();
                                loanDetail.setDueAmount(object.getString("dueAmount"));
                                loanDetail.setEndDate(object.getString("endDate"));
                                loanDetail.setNextDueDate(object.getString("nextDueDateV2"));
                                loanDetail.setOutstandingAmount(object.getString("outstandingAmount"));
                                loanDetail.setOverDueDays(object.getString("overDueDays"));
                                loanDetail.setStartDate(object.getString("startDate"));
                                loanDetail.setCurrency(object.getString("currency"));
                                loanDetail.setLoanAmount(object.getString("loanAmount"));
                                loanDetails.add(loanDetail);
                                account.setLoanDetails(loanDetails);
                                this.loanAccounts.add(account);
                            }

                            // New adapters are set on all three expandable lists so they draw the
                            // refilled lists. selectDefaultTab then clicks a tab, which draws the
                            // summary, and the heights are fixed last from the new rows.
                            casaAdapter = new AccountListAdapter(BalanceActivity.this, casaAccounts);
                            casaListView.setAdapter(casaAdapter);
                            fdAdapter = new FixedDepositAdapter(BalanceActivity.this, this.fdAccounts);
                            fdListView.setAdapter(fdAdapter);
                            loanAdapter = new LoanExpandableAdapter(BalanceActivity.this, this.loanAccounts);
                            loanListView.setAdapter(loanAdapter);
                            selectDefaultTab();
                            fitListHeightToItems(casaListView);
                            fitListHeightToItems(fdListView);
                            fitListHeightToItems(loanListView);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            String message = obj.getString("message");
                            if ((message == null) || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message);
                            }
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    } catch (Exception e) {
                        progressBar.setVisibility(View.GONE);
                        progressBarSlider.setVisibility(View.GONE);
                        String message = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        } else {
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 900) {
                    // Builds the recent transactions for the account expanded last. Each row takes
                    // its date, description, its balance field as the amount, and crDr as the
                    // direction.
                    try {
                        JSONObject resultObj = new JSONObject(response);
                        String statusSuccess = resultObj.getString("statusCode");
                        if (statusSuccess.equals(ApiRequestTask.enabledValue)) {
                            JSONArray data = resultObj.getJSONArray("data");
                            ArrayList<Transaction> summaries = new ArrayList<Transaction>();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.getJSONObject(i);
                                Transaction summary = new Transaction();
                                summary.setTransactionDate(object.getString("transactionDate"));
                                summary.setTypeLabel(object.getString("description"));
                                summary.setAmount(object.getString("balance"));
                                summary.setDirection(object.getString("crDr"));
                                summaries.add(summary);
                            }
                            // An empty reply still produces one row, labelled "-1" with empty date
                            // and amount. A non-empty reply gets a "-2" row put in front. For
                            // example, three transactions become four rows with the "-2" row at
                            // index 0.
                            if (summaries.size() == 0) {
                                Transaction summary = new Transaction();
                                summary.setTransactionDate("");
                                summary.setTypeLabel("-1");
                                summary.setAmount("");
                                summaries.add(summary);
                            } else if (summaries.size() > 0) {
                                Transaction summary = new Transaction();
                                summary.setTransactionDate("");
                                summary.setTypeLabel("-2");
                                summary.setAmount("");
                                summaries.add(0, summary);
                            }
                            // The rows go into selectedAccount as it stands when the reply
                            // arrives. Then the list is redrawn and its height recomputed, because
                            // the open group now has a different number of children.
                            selectedAccount.setTransactions(summaries);
                            casaListView.invalidateViews();
                            casaAdapter.notifyDataSetChanged();
                            setListHeightToContent(casaListView);
                        } else {
                            progressBar.setVisibility(View.GONE);
                            String message = resultObj.getString("message");
                            if ((message == null) || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message);
                            }
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    } catch (Exception e) {
                        progressBar.setVisibility(View.GONE);
                        progressBarSlider.setVisibility(View.GONE);
                        String message = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        } else {
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 800) {
                    // The old cards are dropped and the slider spinner hidden before parsing, so a
                    // failed reply leaves an empty list.
                    giftCards.clear();
                    progressBarSlider.setVisibility(View.GONE);
                    try {
                        JSONObject resultObj = new JSONObject(response);
                        String statusSuccess = resultObj.getString("statusCode");
                        if (statusSuccess.equals(ApiRequestTask.enabledValue)) {
                            JSONArray data = resultObj.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = data.getJSONObject(i);
                                GiftCard giftCard = new GiftCard();
                                giftCard.setGiftCardId(object.getString("giftCardId"));
                                giftCard.setReferenceNumber(object.getString("referenceNumber"));
                                giftCard.setGiftCardFilePath(object.getString("giftCardFilePath"));
                                giftCard.setMerchantFilePath(object.getString("merchantFilePath"));
                                giftCard.setMerchantFileName(object.getString("merchantFileName"));
                                giftCard.setAmount(object.getString("amount"));
                                giftCard.setMerchantId(object.getString("merchantId"));
                                giftCard.setGiftCardImagePath(object.getString("giftCardImagePath"));
                                String validTo = object.getString("validTo");
                                giftCard.setWish(object.getString("giftCardWish"));
                                // Only the first ten characters of validTo are kept. A shorter
                                // value makes substring throw StringIndexOutOfBoundsException,
                                // which the second catch turns into the network error dialog.
                                giftCard.setValidTo(validTo.substring(0, 10));
                                giftCards.add(giftCard);
                            }
                        } else {
                            String message = resultObj.getString("message");
                            if ((message == null) || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message);
                            }
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    } catch (JSONException jsonException) {
                        progressBarSlider.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        String message = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        } else {
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    } catch (Exception e) {
                        progressBarSlider.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        String message = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        } else {
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 200) {
                    try {
                        // A transfer reply refreshes the header balance before it is parsed, so
                        // the refresh starts even when the reply turns out to be a failure or
                        // cannot be parsed.
                        fetchWalletBalance();
                        JSONObject resultObj = new JSONObject(response);
                        String statusSuccess = resultObj.getString("statusCode");
                        if (statusSuccess.equals(ApiRequestTask.enabledValue)) {
                            if (sendMoneyFragment != null) {
                                sendMoneyFragment.dismiss();
                                sendMoneyFragment.clearFields();
                            }
                            String message = resultObj.getString("message");
                            if ((message == null) || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message_transfer);
                                if (SessionTimer.sessionExpired) {
                                    return;
                                } else {
                                    walletError.setMessage(message);
                                    walletError.show(getFragmentManager(), "verify_error");
                                }
                            } else {
                                // On success the data field holds the reference number, which is
                                // stored for the favourite prompt. Without the EnableAddToFavorite
                                // preference, the screen goes straight back to HomeActivity
                                // through onBackPressed.
                                referenceNumber = resultObj.getString("data");
                                addToFavoriteConfirmation.setMessage(message);
                                if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                    addToFavoriteConfirmation.show(getFragmentManager(), "favorite_fragment");
                                } else {
                                    onBackPressed();
                                }
                            }
                        } else {
                            // On failure, a data object whose isTemporyCustomer is the text "true"
                            // leads to a confirmation that shows the amount formatted as
                            // ###,###,###.00 and the receiver. If data is not a JSON object,
                            // getJSONObject throws and the network error is shown instead.
                            JSONObject data = resultObj.getJSONObject("data");
                            if (data != null && "true".equals(data.getString("isTemporyCustomer"))) {
                                if (sendMoneyFragment != null) {
                                    sendMoneyFragment.dismiss();
                                    sendMoneyFragment.clearFields();
                                }
                                BigDecimal transfer = new BigDecimal(transferAmount);
                                DecimalFormat df = new DecimalFormat("###,###,###.00");
                                String transferAmountFormatted = df.format(transfer) + " " + preferences.getStringOrEmpty("CURRENCY");
                                String message = String.format(getResources().getString(R.string.transfer_message_with_parameters), transferAmountFormatted, transferReceiver);
                                final WalletAddToFavoriteConfirmation walletConfirmation = new WalletAddToFavoriteConfirmation();
                                walletConfirmation.setTitle(getResources().getString(R.string.app_name));
                                walletConfirmation.setMessage(message);
                                walletConfirmation.setOkButtonText(getResources().getString(R.string.ok_msg));
                                walletConfirmation.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        walletConfirmation.dismiss();
                                        ArrayList<NameValuePair> toNicksList = new ArrayList<>(2);
                                        String url = "api/Transactions/ExecuteTransactions";
                                        Map<String, String> params = new HashMap<>();
                                        // Accepting sends the same receiver and amount again as
                                        // type code 5005, with request code 201, so the outcome is
                                        // handled by the code-201 branch.
                                        params.put("typeCode", "5005");
                                        params.put("receiver", transferReceiver);
                                        params.put("amount", transferAmount);
                                        try {
                                            params.put("sender", loggedUser);
                                        } catch (Exception e) {
                                        }
                                        ApiRequestTask requestcTask = new ApiRequestTask(params, url, BalanceActivity.this, 201, "POST", false);
                                        requestcTask.execute(toNicksList);
                                    }
                                });
                                walletConfirmation.setCancelListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        walletConfirmation.dismiss();
                                    }
                                });
                                walletConfirmation.show(getFragmentManager(), "logout_fragment");
                            } else {
                                String message = resultObj.getString("message");
                                if ((message == null) || message.equals("null")) {
                                    message = getResources().getString(R.string.communication_error_message_transfer);
                                }
                                if (SessionTimer.sessionExpired) {
                                    return;
                                } else {
                                    walletError.setMessage(message);
                                    walletError.show(getFragmentManager(), "verify_error");
                                }
                            }
                        }
                    } catch (Exception e) {
                        progressBar.setVisibility(View.GONE);
                        progressBarSlider.setVisibility(View.GONE);
                        String message = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        } else {
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 201) {
                    // Handles a transfer resent after the temporary-customer prompt. It refreshes
                    // the balance first and then, on success, follows the same favourite-or-back
                    // rule as code 200.
                    fetchWalletBalance();
                    try {
                        JSONObject resultObj = new JSONObject(response);
                        String statusSuccess = resultObj.getString("statusCode");
                        if (statusSuccess.equals(ApiRequestTask.enabledValue)) {
                            String message = resultObj.getString("message");
                            if ((message == null) || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message_transfer);
                                if (SessionTimer.sessionExpired) {
                                    return;
                                } else {
                                    walletError.setMessage(message);
                                    walletError.show(getFragmentManager(), "verify_error");
                                }

                            } else {
                                referenceNumber = resultObj.getString("data");
                                addToFavoriteConfirmation.setMessage(message);
                                if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                    addToFavoriteConfirmation.show(getFragmentManager(), "favorite_fragment");
                                } else {
                                    onBackPressed();
                                }
                            }
                        } else {
                            String message = resultObj.getString("message");
                            if ((message == null) || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message);
                            }
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    } catch (Exception e) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        } else {
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 300) {
                    fetchWalletBalance();
                    try {
                        JSONObject resultObj = new JSONObject(response);
                        String statusSuccess = resultObj.getString("statusCode");
                        // Handles a top-up reply. On success the top-up fragment is dismissed and
                        // its amount cleared before the message is checked, so a successful top-up
                        // always closes the fragment.
                        if (statusSuccess.equals(ApiRequestTask.enabledValue)) {
                            if (topUpFragment != null) {
                                topUpFragment.dismiss();
                                topUpFragment.clearAmount();
                            }
                            String message = resultObj.getString("message");
                            if ((message == null) || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message_transfer);
                                if (SessionTimer.sessionExpired) {
                                    return;
                                } else {
                                    walletError.setMessage(message);
                                    walletError.show(getFragmentManager(), "verify_error");
                                }
                            } else {
                                referenceNumber = resultObj.getString("data");
                                addToFavoriteConfirmation.setMessage(message);
                                if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                    addToFavoriteConfirmation.show(getFragmentManager(), "favorite_fragment");
                                } else {
                                    onBackPressed();
                                }
                            }
                        } else {
                            String message = resultObj.getString("message");
                            if ((message == null) || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message);
                            }
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    } catch (Exception e) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        } else {
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 500) {
                    // Handles an add-to-favourite reply. Success and failure both end in
                    // walletError showing the server message, with the generic fallback when the
                    // message is null or "null". The difference is that on success no dialog
                    // appears once the session has expired.
                    try {
                        JSONObject resultObj = new JSONObject(response);
                        String statusSuccess = resultObj.getString("statusCode");
                        if (statusSuccess.equals(ApiRequestTask.enabledValue)) {
                            String message = resultObj.getString("message");
                            if ((message == null) || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message_transfer);
                            }
                            if (SessionTimer.sessionExpired) {
                                return;
                            }
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        } else {
                            String message = resultObj.getString("message");
                            if ((message == null) || message.equals("") || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message);
                            }
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    } catch (Exception e) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        } else {
                            walletError.setMessage(message);
                            walletError.show(getFragmentManager(), "verify_error");
                        }
                    }
                }
            } catch (Exception e) {
                progressBar.setVisibility(View.GONE);
                progressBarSlider.setVisibility(View.GONE);
                String message = getResources().getString(R.string.network_error_message);
                if (SessionTimer.sessionExpired) {
                    return;
                } else {
                    walletError.setMessage(message);
                    walletError.show(getFragmentManager(), "verify_error");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1234 is the speech request started by the voice button. Only the button image is reset
        // here, and the recognized text is passed on to the superclass call.
        if (requestCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back always starts HomeActivity and carries the pilot flag. The success paths in
        // onResponse also use this to leave the screen.
        Intent myIntent = new Intent(this, HomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("ISPILOTMODE", isPilotMode);
        myIntent.putExtras(bundle);
        startActivity(myIntent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onClick(View v) {
        // Each tab case marks its button with the red image and white text, shows one product
        // layout, sets tabState and redraws the summary strip. Because tabState is set before
        // updateFdSummary but after the other two updates, no update method should come to depend
        // on tabState without that order being checked.
        switch (v.getId()) {
            case R.id.btnCASA:
                casaTabButton.setBackground(getResources().getDrawable(R.drawable.tab_left_red));
                casaTabButton.setTextColor(getResources().getColor(R.color.colorWhite));
                fdTabButton.setBackground(getResources().getDrawable(R.drawable.tab_center_white));
                fdTabButton.setTextColor(getResources().getColor(R.color.home_black));
                loanTabButton.setBackground(getResources().getDrawable(R.drawable.tab_right_white));
                loanTabButton.setTextColor(getResources().getColor(R.color.home_black));
                casaLayout.setVisibility(View.VISIBLE);
                fdLayout.setVisibility(View.GONE);
                loanLayout.setVisibility(View.GONE);
                updateCasaSummary();
                tabState = 1;
                break;
            case R.id.btnFD:
                fdTabButton.setBackground(getResources().getDrawable(R.drawable.tab_center_red));
                fdTabButton.setTextColor(getResources().getColor(R.color.colorWhite));
                casaTabButton.setBackground(getResources().getDrawable(R.drawable.tab_left_white));
                casaTabButton.setTextColor(getResources().getColor(R.color.home_black));
                loanTabButton.setBackground(getResources().getDrawable(R.drawable.tab_right_white));
                loanTabButton.setTextColor(getResources().getColor(R.color.home_black));
                casaLayout.setVisibility(View.GONE);
                fdLayout.setVisibility(View.VISIBLE);
                loanLayout.setVisibility(View.GONE);
                tabState = 2;
                updateFdSummary();
                break;
            case R.id.btnLoan:
                loanTabButton.setBackground(getResources().getDrawable(R.drawable.tab_right_red));
                loanTabButton.setTextColor(getResources().getColor(R.color.colorWhite));
                casaTabButton.setBackground(getResources().getDrawable(R.drawable.tab_left_white));
                casaTabButton.setTextColor(getResources().getColor(R.color.home_black));
                fdTabButton.setBackground(getResources().getDrawable(R.drawable.tab_center_white));
                fdTabButton.setTextColor(getResources().getColor(R.color.home_black));
                casaLayout.setVisibility(View.GONE);
                fdLayout.setVisibility(View.GONE);
                loanLayout.setVisibility(View.VISIBLE);
                updateLoanSummary();
                tabState = 3;
                break;
            // Which product each two-button tab shows depends on the missing one. Without CASA the
            // buttons are FD and loan. Without loan they are CASA and FD. Without FD they are CASA
            // and loan. The first check that matches wins, so with all three flags set neither
            // branch runs and only the colours change.
            case R.id.btnTab2First:
                tab2FirstButton.setBackground(getResources().getDrawable(R.drawable.tab2_first_red));
                tab2FirstButton.setTextColor(getResources().getColor(R.color.colorWhite));
                tab2SecondButton.setBackground(getResources().getDrawable(R.drawable.tab2_second_white));
                tab2SecondButton.setTextColor(getResources().getColor(R.color.home_black));
                if (!hasCasa) {
                    tab2FirstButton.setText(getResources().getString(R.string.fixed_deposit));
                    tab2SecondButton.setText(getResources().getString(R.string.loan));
                    casaLayout.setVisibility(View.GONE);
                    fdLayout.setVisibility(View.VISIBLE);
                    loanLayout.setVisibility(View.GONE);
                    tabState = 2;
                    updateFdSummary();
                } else if (!hasLoan) {
                    tab2FirstButton.setText(getResources().getString(R.string.casa_account));
                    tab2SecondButton.setText(getResources().getString(R.string.fixed_deposit));
                    casaLayout.setVisibility(View.VISIBLE);
                    fdLayout.setVisibility(View.GONE);
                    loanLayout.setVisibility(View.GONE);
                    tabState = 1;
                    updateCasaSummary();
                } else if (!hasFd) {
                    tab2FirstButton.setText(getResources().getString(R.string.casa_account));
                    tab2SecondButton.setText(getResources().getString(R.string.loan));
                    casaLayout.setVisibility(View.VISIBLE);
                    fdLayout.setVisibility(View.GONE);
                    loanLayout.setVisibility(View.GONE);
                    tabState = 1;
                    updateCasaSummary();
                }
                break;
            case R.id.btnTab2Second:
                tab2SecondButton.setBackground(getResources().getDrawable(R.drawable.tab2_second_red));
                tab2SecondButton.setTextColor(getResources().getColor(R.color.colorWhite));
                tab2FirstButton.setBackground(getResources().getDrawable(R.drawable.tab2_first_white));
                tab2FirstButton.setTextColor(getResources().getColor(R.color.home_black));
                if (!hasCasa) {
                    tab2FirstButton.setText(getResources().getString(R.string.fixed_deposit));
                    tab2SecondButton.setText(getResources().getString(R.string.loan));
                    casaLayout.setVisibility(View.GONE);
                    fdLayout.setVisibility(View.GONE);
                    loanLayout.setVisibility(View.VISIBLE);
                    tabState = 3;
                    updateLoanSummary();
                } else if (!hasLoan) {
                    tab2FirstButton.setText(getResources().getString(R.string.casa_account));
                    tab2SecondButton.setText(getResources().getString(R.string.fixed_deposit));
                    casaLayout.setVisibility(View.GONE);
                    fdLayout.setVisibility(View.VISIBLE);
                    loanLayout.setVisibility(View.GONE);
                    tabState = 2;
                    updateFdSummary();
                } else if (!hasFd) {
                    tab2FirstButton.setText(getResources().getString(R.string.casa_account));
                    tab2SecondButton.setText(getResources().getString(R.string.loan));
                    casaLayout.setVisibility(View.GONE);
                    fdLayout.setVisibility(View.GONE);
                    loanLayout.setVisibility(View.VISIBLE);
                    tabState = 3;
                    updateLoanSummary();
                }
                break;
            // The single-button tab shows the first enabled product in the order CASA, loan, fixed
            // deposit. selectDefaultTab clicks it only when exactly one flag is set.
            case R.id.btnTab3First:
                tab3FirstButton.setBackground(getResources().getDrawable(R.drawable.tab3));
                tab3FirstButton.setTextColor(getResources().getColor(R.color.colorWhite));
                if (hasCasa) {
                    tab3FirstButton.setText(getResources().getString(R.string.casa_account));
                    casaLayout.setVisibility(View.VISIBLE);
                    fdLayout.setVisibility(View.GONE);
                    loanLayout.setVisibility(View.GONE);
                    tabState = 1;
                    updateCasaSummary();
                } else if (hasLoan) {
                    tab3FirstButton.setText(getResources().getString(R.string.loan));
                    casaLayout.setVisibility(View.GONE);
                    fdLayout.setVisibility(View.GONE);
                    loanLayout.setVisibility(View.VISIBLE);
                    tabState = 3;
                    updateLoanSummary();
                } else if (hasFd) {
                    tab3FirstButton.setText(getResources().getString(R.string.fixed_deposit));
                    casaLayout.setVisibility(View.GONE);
                    fdLayout.setVisibility(View.VISIBLE);
                    loanLayout.setVisibility(View.GONE);
                    tabState = 2;
                    updateFdSummary();
                }
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        preferences = new PreferenceStore(this);
        // The stored user id is decrypted with LegacyAesCipher. If that fails the exception is
        // swallowed and loggedUser stays null, which then goes into request URLs and bodies as the
        // text null.
        try {
            loggedUser = new String(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e2) {
        }
        // isCustomer and isPilotMode must be set before initViews. With no extras at all,
        // isPilotMode keeps its default false.
        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (getIntent().hasExtra("ISPILOTMODE")) {
                isPilotMode = bundle.getBoolean("ISPILOTMODE", false);
            } else {
                isPilotMode = false;
            }
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting the shared session flags here lets error dialogs show again after an earlier
        // expiry. Every return to this screen in live mode refreshes the balance and, through the
        // reply, all balances. Pilot mode loaded its sample data once in initViews.
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
        if (!isPilotMode) {
            fetchWalletBalance();
        }
    }
}
