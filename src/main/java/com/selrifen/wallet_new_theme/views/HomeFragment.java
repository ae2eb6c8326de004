/*
 * Runs the wallet home screen: it shows the balance, a sorted menu grid and a rotating banner, and
 * opens send-money, top-up and return-to-bank dialogs whose confirmations post transactions
 * through ApiRequestTask. onCreateView binds the views and calls initControls, which reads flags
 * from PreferenceStore and static ApiRequestTask fields, may show a pending-request dialog, wires
 * the three action buttons and then calls setupVoiceButton, which can click one of those buttons
 * at once. Each request passes this fragment as its callback along with an integer request code,
 * and the three-argument onResponse switches on that code to refresh the balance, close dialogs,
 * offer add-to-favourite or show errors. Data moves between steps through fields such as
 * sendAmount, receiverName, topUpAccount and favouriteRefNo. A dialog listener writes these before
 * the matching execute method or response branch reads them.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.controller.BaseFragment;
import com.selrifen.wallet_new_theme.custom.DialogAddToFavoriteNickName;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionTimer;
import app.util.AesCipher;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.ImagePagerAdapter;
import app.wallet.ui.MenuGridAdapter2;

import app.model.Account;
import app.model.MenuItem2;

/**
 * Every ApiRequestTask built here gets this fragment as its callback argument, so server replies
 * come back to one of the two onResponse overloads below.
 */
public class HomeFragment extends BaseFragment implements ApiCallback {
    /**
     * Size of the sorted menu list before any filler entry is added. getSpanSize works from this
     * count, while the adapter gets menuItemsCopy, which can hold one more item.
     */
    private int menuItemCount;
    private RecyclerView menuGrid;
    private TextView balanceLabel;
    private LinearLayout sendMoneyButton;
    private LinearLayout topUpButton;
    private LinearLayout returnButton;
    private TextView currencyLabel;
    private LinearLayout customerTransferLayout;
    /**
     * Kept as an empty list and passed to execute by loadBalance; the request values travel in the
     * map instead.
     */
    private ArrayList<NameValuePair> balanceParams;
    /**
     * sendAmount and receiverName are copied from SendMoneyFragment in its send listener.
     * executeSendMoney and the 200 and 201 response branches read them later, so they must be set
     * before those run.
     */
    private String sendAmount;
    private String loggedUser;
    private String receiverName;
    /**
     * These switches are read in initControls with a false default, so a missing preference
     * disables the matching button with a temporary-unavailability message.
     */
    private boolean returnToBankEnabled;
    private boolean sendMoneyEnabled;
    private boolean topUpEnabled;
    private PreferenceStore preferences;
    /**
     * menuItems holds the merged, sorted list. menuItemsCopy is what MenuGridAdapter2 shows,
     * possibly with one filler entry added.
     */
    private ArrayList<MenuItem2> menuItems;
    private ArrayList<MenuItem2> menuItemsCopy;
    private SendMoneyFragment sendMoneyFragment;
    private TopUpFragment topUpFragment;
    private ReturnToBankFragment returnToBankFragment;
    private FragmentManager fragmentManager;
    private String topUpAmount;
    private String returnAmount;
    private ImageButton voiceButton;
    private TextView purchaseButtonLabel;
    private boolean isCustomer;
    private boolean isBranchUser;
    /**
     * Set through the two-argument constructor. "5002", "1001" and "5001" make setupVoiceButton
     * click the send, top-up or return button; these match the typeCode that executeSendMoney,
     * executeTopUp and executeReturnToBank send. "1" and "2" steer the pending-request check in
     * initControls, which resets the value to "0" whenever it takes a pending-request path.
     */
    private String transactionType = "0";
    private ViewPager bannerPager;
    private CirclePageIndicator pageIndicator;
    private PendingRequestFragment pendingRequestFragment;
    /**
     * Snapshot of the static ApiRequestTask.hasCachedData, taken in initControls; that method
     * clears the static after acting on it.
     */
    private boolean hasPendingRequest;
    /**
     * Reference taken from the data field of a successful transaction reply. The add-to-favourite
     * confirmation reads it when its OK is pressed and hands it to showNicknameDialog.
     */
    private String favouriteRefNo;
    private boolean allowTopUp = false;
    private boolean allowPurchase = false;
    private boolean isRegistrationFlow = false;
    private TextView greetingLabel;
    /**
     * When true, the balance comes from a decrypted blob instead of a request, the voice button is
     * hidden, and each transaction send button shows a registration prompt instead of going ahead.
     */
    private boolean isTemporaryCustomer = false;
    private ImageButton infoButton;
    private String[] UrlArray = {
            "https://demonuts.com/Demonuts/SampleImages/W-03.JPG",
            "https://demonuts.com/Demonuts/SampleImages/W-08.JPG",
            "https://demonuts.com/Demonuts/SampleImages/W-10.JPG",
            "https://demonuts.com/Demonuts/SampleImages/W-13.JPG",
            "https://demonuts.com/Demonuts/SampleImages/W-17.JPG",
            "https://demonuts.com/Demonuts/SampleImages/W-21.JPG"
    };
    /**
     * Static, so the banner position and count are shared by every HomeFragment instance in the
     * process rather than kept per view.
     */
    private static int currentPage;
    private static int bannerCount;
    /**
     * Copy of the static ApiRequestTask.useCustomClient. When it is true, initControls takes the
     * TRACE_N0 branch and clears the static.
     */
    private boolean allowPurchaseFlag = false;
    /**
     * Funding accounts picked in TopUpFragment and ReturnToBankFragment. They are stored only
     * after a null check and read by executeTopUp and executeReturnToBank.
     */
    private Account topUpAccount;
    private Account returnAccount;
    /**
     * Drives banner auto-advance. setupBanner cancels any earlier timer before making a new one,
     * and onDestroyView cancels and clears it, so at most one timer runs for this fragment.
     */
    private Timer swipeTimer;

    /**
     * Leaves transactionType at "0" and isTemporaryCustomer false, so no flow opens on its own and
     * onCreateView asks the server for the balance.
     */
    public HomeFragment() {

    }

    /**
     * type selects a flow that setupVoiceButton opens at once, or a pending-request mode in
     * initControls. isTemporaryCustomer switches the balance source and the send-button behaviour.
     */
    @SuppressLint("ValidFragment")
    public HomeFragment(String type, boolean isTemporaryCustomer) {
        this.transactionType = type;
        this.isTemporaryCustomer = isTemporaryCustomer;
    }

    /**
     * Posts the reference and nickname with request code 500. The three-argument onResponse shows
     * the server's message for that code in both the success and failure cases.
     */
    private void addToFavourite(String refNo, String nickName) {
        int requestCode = 500;
        ArrayList<NameValuePair> params = new ArrayList<>(2);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("refNo", refNo);
        paramMap.put("nickname", nickName);
        // This 500 is a request code. The response code 500 is checked first in onResponse and
        // takes the generic error branch, so the two values never meet.
        new ApiRequestTask(paramMap, "api/AddToFavourite/AddToFavourite", getActivity(), requestCode, "POST", this, false).execute((List<NameValuePair>) params);
    }

    /**
     * Shows the given image URLs in the pager with a circle indicator, then starts a timer that
     * moves to the next page every four seconds.
     */
    private void setupBanner(ArrayList<String> urls) {
        bannerPager.setAdapter(new ImagePagerAdapter(getActivity(), urls));
        pageIndicator.setViewPager(bannerPager);
        // Turns a 2 dp radius into pixels; for example, a density of 3.0 gives a 6 px indicator
        // dot.
        float density = getResources().getDisplayMetrics().density;
        pageIndicator.setRadius(2 * density);
        bannerCount = urls.size();
        // The Handler is tied to the looper of the thread that calls setupBanner. The timer task
        // posts Update to it, so setCurrentItem runs there and not on the Timer's own background
        // thread.
        final Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                // Wraps the shared counter back to the first page once it reaches the banner
                // count; with 3 banners the pages go 0, 1, 2, 0.
                if (currentPage == bannerCount) {
                    currentPage = 0;
                }
                // Post-increment passes the current index to the pager and then advances the
                // static counter for the next tick.
                bannerPager.setCurrentItem(currentPage++, true);
            }
        };
        // Cancels the earlier timer so that reloading the banners does not leave two timers
        // advancing the same pager.
        if (swipeTimer != null) {
            swipeTimer.cancel();
        }
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);
            }
        }, 1000, 4000);
        // onPageSelected writes the selected index back into the static counter, so manual swipes
        // and timed advances share one position value.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
                currentPage = i;
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * HOUR_OF_DAY runs from 0 to 23. For example, 11:59 gives the morning greeting and 12:00 gives
     * the day greeting.
     */
    private void setGreeting() {
        Calendar c = Calendar.getInstance();
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);
        if (timeOfDay >= 0 && timeOfDay < 12) {
            greetingLabel.setText(getResources().getString(R.string.good_morning));
        } else {
            greetingLabel.setText(getResources().getString(R.string.good_day));
        }
    }

    /**
     * Opens SpeechInstruction only for customers, and only while the stored flag is still true; a
     * missing flag counts as true.
     */
    private void showFirstTimeInstruction() {
        boolean isFirstTime = preferences.getBooleanOrTrue("ISFIRSTTIMEINSTRUCTION");
        if (isCustomer && isFirstTime) {
            // The flag is cleared before the activity starts, so the instruction screen appears
            // only once for as long as the preference is kept.
            preferences.putBoolean("ISFIRSTTIMEINSTRUCTION", false);
            Intent instructionIntent = new Intent(getActivity(), SpeechInstruction.class);
            startActivity(instructionIntent);
        }
    }

    /**
     * ref is copied to a final local so the OK listener can use it after this method returns.
     */
    private void showNicknameDialog(String refNo) {
        final String ref = refNo;
        final DialogAddToFavoriteNickName dialog = new DialogAddToFavoriteNickName();
        dialog.setTitle(getResources().getString(R.string.add_nickname));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // When validation fails, the dialog stays open and no request is sent. Only a
                // valid nickname dismisses it and posts addToFavourite.
                if (dialog.validateNickName()) {
                    dialog.dismiss();
                    addToFavourite(ref, dialog.getNickName());
                }
            }
        });
        dialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
            }
        });
        // Uses the same "verify_error" tag as the error dialogs in this class.
        dialog.show(getActivity().getFragmentManager(), "verify_error");
    }

    private void showWalletLimitTooltip() {
        // The message is the maximum-balance text, a blank line, the stored currency and the
        // WalletLimit value formatted by AppUtils.formatAmount.
        String walletLimitMsg = getResources().getString(R.string.maximum_wallet_balance)
                +"\n\n"+ preferences.getStringOrEmpty("CURRENCY") +" "+
                app.util.AppUtils.formatAmount(preferences.getStringOrEmpty("WalletLimit"));
        // The tooltip is anchored to the info button and closes on a tap. Its click listener does
        // nothing, so a tap only dismisses it.
        new com.tooltip.Tooltip.Builder(infoButton, R.style.Tooltip3)
                .setCancelable(true).setDismissOnClick(true).setCornerRadius(20.0f)
                .setText(walletLimitMsg).setOnClickListener(new com.tooltip.OnClickListener() {
                    @Override
                    public void onClick(com.tooltip.Tooltip tooltip) {
                    }
                }).show();
    }

    /**
     * Hides the voice button where it is not offered, opens any flow that transactionType asks
     * for, and wires voice input behind a microphone permission check.
     */
    private void setupVoiceButton() {
        // Non-customers and temporary customers both lose the voice button; either check alone
        // hides it.
        if (!isCustomer)
            voiceButton.setVisibility(View.GONE);
        if (isTemporaryCustomer){
            voiceButton.setVisibility(View.GONE);
        }
        // performClick runs the listeners that initControls set up just before, so this switch
        // depends on being called after those listeners exist. Any other value, including "0",
        // opens nothing.
        switch (transactionType) {
            case "5002":
                sendMoneyButton.performClick();
                break;
            case "1001":
                topUpButton.performClick();
                break;
            case "5001":
                returnButton.performClick();
                break;
        }

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Dexter checks and, if needed, requests RECORD_AUDIO, then reports the outcome to
                // the listener below.
                Dexter.withActivity(getActivity()).withPermissions(Manifest.permission.RECORD_AUDIO).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Goes on with the system permission request without showing a rationale
                        // of its own.
                        permissionToken.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            // Even with the permission granted, speech recognition starts only
                            // when the ISVOICE preference is true; otherwise the user sees the
                            // google_app_enable message.
                            if (preferences.getBooleanOrFalse("ISVOICE")) {
                                Intent iSpeech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                iSpeech.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                // The recognizer may return up to 5 candidate phrases. Request
                                // code 1234 is the value onActivityResult watches to reset the
                                // button image.
                                iSpeech.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                startActivityForResult(iSpeech, 1234);
                                // Switches to the active microphone image while recognition runs.
                                // onActivityResult switches it back when code 1234 returns.
                                voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                            } else {
                                final WalletError errorDialog = new WalletError();
                                errorDialog.setTitle(getResources().getString(R.string.app_name));
                                errorDialog.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View view) {
                                        errorDialog.dismiss();
                                    }
                                });
                                errorDialog.setMessage(getResources().getString(R.string.google_app_enable));
                                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }
                        }
                        // Checked apart from the granted branch, so a permanent denial always
                        // leads to the app's permission dialog, which can send the user to
                        // settings.
                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.showPermissionDialog(getActivity());

                        }
                    }
                }).check();

            }
        });


    }

    /**
     * Needs topUpAmount and topUpAccount to be set by the top-up confirmation flow first. The
     * reply comes back with request code 300.
     */
    private void executeTopUp() {
        int requestCode = 300;
        ArrayList<NameValuePair> params = new ArrayList<>(2);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("typeCode", "1001");
        paramMap.put("sender", loggedUser);
        paramMap.put("amount", topUpAmount);
        paramMap.put("FundingSourceAccountNumber", topUpAccount.getAccountNumber());
        // The transaction key joins the user id and the current time in milliseconds; for user
        // "u1" at time 5000 it is "u15000".
        paramMap.put("transaction_Key", loggedUser + System.currentTimeMillis());
        new ApiRequestTask(paramMap, "api/Transactions/ExecuteTransactions", getActivity(), requestCode, "POST", this, false).execute((List<NameValuePair>) params);
    }

    /**
     * Needs returnAmount and returnAccount to be set by the return-to-bank confirmation flow. The
     * reply comes back with request code 400.
     */
    private void executeReturnToBank() {
        int requestCode = 400;
        ArrayList<NameValuePair> params = new ArrayList<>(2);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("typeCode", "5001");
        paramMap.put("sender", loggedUser);
        paramMap.put("FundingSourceAccountNumber", returnAccount.getAccountNumber());
        paramMap.put("amount", returnAmount);
        paramMap.put("transaction_Key", loggedUser + System.currentTimeMillis());
        new ApiRequestTask(paramMap, "api/Transactions/ExecuteTransactions", getActivity(), requestCode, "POST", this, false).execute((List<NameValuePair>) params);
    }

    /**
     * Reads session flags, decides whether to show a pending-request dialog, builds the three
     * transaction dialogs, wires the buttons, and finally hands control to setupVoiceButton. The
     * views must already be bound, because this method writes to labels and buttons.
     */
    public void initControls() {
        preferences = new PreferenceStore(getActivity());
        try {
            // Decrypts the stored value under the logged_user resource key. loggedUser then keys
            // the menu cache, fills the sender field of every transaction, and is compared with
            // the TRACE_N0 prefix.
            loggedUser = new String(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception ex) {
            // the logged user stays unset when it cannot be decrypted
        }
        // Defaults differ: feature switches default to off, while IS_CUSTOMER and the ALLOW_ flags
        // default to on when the preference is missing.
        topUpEnabled = preferences.getBooleanOrFalse("TopUp");
        sendMoneyEnabled = preferences.getBooleanOrFalse("SendMoney");
        returnToBankEnabled = preferences.getBooleanOrFalse("ReturnToBank");
        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        isBranchUser = preferences.getBooleanOrFalse("IS_BRANCH_USER");
        allowTopUp = preferences.getBooleanOrTrue("ALLOW_TOP_UP");
        allowPurchase = preferences.getBooleanOrTrue("ALLOW_PURCHASE");
        // Both values are static fields of ApiRequestTask, so another screen can set them before
        // this fragment is built. Both are cleared below once acted upon.
        hasPendingRequest = ApiRequestTask.hasCachedData;
        allowPurchaseFlag = ApiRequestTask.useCustomClient;
        if (isCustomer) {
            // For customers, one of two dialogs may appear. Mode 1 shows when there is no
            // custom-client flag and no type "2", and either a cached request exists or the type
            // is "1". Mode 2 shows otherwise, when the TRACE_N0 owner matches loggedUser.
            if (!allowPurchaseFlag && !transactionType.equals("2")) {
                if (hasPendingRequest || transactionType.equals("1")) {
                    fragmentManager = getActivity().getSupportFragmentManager();
                    // Mode 1 of PendingRequestFragment. Its close action dismisses it and rebuilds
                    // the menu grid, so any change made in the dialog shows up.
                    pendingRequestFragment = new PendingRequestFragment(this, 1);
                    pendingRequestFragment.setDismissListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                        }
                    });
                    pendingRequestFragment.setCloseListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            pendingRequestFragment.dismiss();
                            loadMenuGrid();
                        }
                    });
                    // Resetting the type and the static cache flag stops the same dialog from
                    // showing again on the next initControls. It also keeps setupVoiceButton from
                    // auto-clicking a button.
                    transactionType = "0";
                    ApiRequestTask.hasCachedData = false;
                    // The isAdded guard avoids showing the same fragment instance twice.
                    if (!pendingRequestFragment.isAdded()) {
                        pendingRequestFragment.show(fragmentManager, "request_money_fragment");
                    }
                }
            } else {
                // Clears the static flag so this branch runs once per time it is set.
                transactionType = "0";
                ApiRequestTask.useCustomClient = false;
                String loggedAccountNumber = "";
                // TRACE_N0 is split on "-", and the first part is used only when there are exactly
                // two parts. For example, "abc-1" gives "abc", while "a-b-c" leaves the account
                // number empty.
                String[] arr = preferences.getStringOrEmpty("TRACE_N0").split("-");
                if (arr.length ==2) loggedAccountNumber = arr[0];
                // equals returns false for a null loggedUser, so a failed decrypt never matches
                // here.
                if (loggedAccountNumber.equals(loggedUser)){
                    fragmentManager = getActivity().getSupportFragmentManager();
                    // Mode 2 of PendingRequestFragment, with the same close behaviour as mode 1.
                    pendingRequestFragment = new PendingRequestFragment(this, 2);
                    pendingRequestFragment.setDismissListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                        }
                    });
                    pendingRequestFragment.setCloseListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View view) {
                            pendingRequestFragment.dismiss();
                            loadMenuGrid();
                        }
                    });
                    if (!pendingRequestFragment.isAdded()) {
                        pendingRequestFragment.show(fragmentManager, "request_money_fragment");
                    }
                }
            }
        }
        // Non-customers see the purchase label on the top-up button, and the send and return
        // controls are hidden.
        if (!isCustomer) {
            purchaseButtonLabel.setText(R.string.home_purchase);
            customerTransferLayout.setVisibility(View.GONE);
        }
        currencyLabel.setText(preferences.getStringOrEmpty("CURRENCY"));
        // Builds the grid now. The pending-request close actions call loadMenuGrid again later.
        loadMenuGrid();
        // Each dialog fragment is made once per initControls and reused across clicks.
        // setCancelable(false) means back presses and outside taps do not dismiss it; only its
        // close listener does.
        topUpFragment = new TopUpFragment(isTemporaryCustomer);
        topUpFragment.setCancelable(false);
        sendMoneyFragment = new SendMoneyFragment();
        sendMoneyFragment.setCancelable(false);
        returnToBankFragment = new ReturnToBankFragment(isTemporaryCustomer);
        returnToBankFragment.setCancelable(false);
        // The error dialog is built up front, but it is shown only on the disabled or denied
        // branches.
        sendMoneyButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                final WalletError errorDialog = new WalletError();
                errorDialog.setTitle(getResources().getString(R.string.app_name));
                errorDialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        errorDialog.dismiss();
                    }
                });
                // Order of checks: the SendMoney switch first, then the ALLOW_SEND_MONEY
                // preference, which defaults to true when missing.
                if (!sendMoneyEnabled) {
                    errorDialog.setMessage(getResources().getString(R.string.transaction_temporary));
                    errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                } else if (preferences.getBooleanOrTrue("ALLOW_SEND_MONEY")) {
                    if (!sendMoneyFragment.isAdded()) {
                        sendMoneyFragment.show(getActivity().getFragmentManager(), "send_money_fragment");
                    }
                } else {
                    errorDialog.setMessage(getResources().getString(R.string.transaction_denied));
                    errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                }
                // The send and close listeners are set again on every click, replacing the earlier
                // ones. Because they are set after show, they must be in place before the user can
                // tap Send.
                sendMoneyFragment.setSendListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // Temporary customers are never sent through validation. They get a
                        // register-now prompt whose OK opens a web page with ACTION_VIEW.
                        if (isTemporaryCustomer) {
                            final WalletAddToFavoriteConfirmation dialog2 = new WalletAddToFavoriteConfirmation();
                            dialog2.setTitle(getActivity().getResources().getString(R.string.app_name));
                            dialog2.setOkButtonText(getActivity().getResources().getString(R.string.register_now));
                            dialog2.setCancelButtonText(getActivity().getResources().getString(R.string.later));
                            dialog2.setMessage(getActivity().getResources().getString(R.string.register_now_to_use_this_feature));
                            dialog2.setOkListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View view) {
                                    dialog2.dismiss();
                                    Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
                                    myWebLink.setData(Uri.parse("https://www.bank.example/products/mobile-purse/#inquire-now"));
                                    startActivity(myWebLink);
                                }
                            });
                            dialog2.setCancelListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View view) {
                                    dialog2.dismiss();
                                }
                            });
                            if (!dialog2.isAdded()) {
                                dialog2.show(getActivity().getFragmentManager(), "logout_fragment");
                            }
                        } else {
                            // The flow goes on only when validate() returns false; a true result
                            // leaves the dialog open with no confirmation.
                            if (!sendMoneyFragment.validate()) {
                                sendAmount = sendMoneyFragment.getAmount();
                                receiverName = sendMoneyFragment.getWalletNumber();
                                // new BigDecimal throws on text that is not numeric, so this
                                // relies on the fragment's check having rejected such amounts.
                                String sendAmountMsg = ApiRequestTask.formatAmount(new BigDecimal(sendAmount));
                                final WalletAddToFavoriteConfirmation dialog = new WalletAddToFavoriteConfirmation();
                                dialog.setTitle(getActivity().getResources().getString(R.string.app_name));
                                String amount = sendAmountMsg +" "+ preferences.getStringOrEmpty("CURRENCY");
                                // The confirmation text is filled with the formatted amount plus
                                // the currency, and with the receiver's wallet number.
                                dialog.setMessage(String.format(getResources().getString(R.string.transfer_send_money_confirmation_parameterized), amount, receiverName));
                                dialog.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View view) {
                                        dialog.dismiss();
                                        // The transfer is posted only after this second
                                        // confirmation, and its reply arrives with request code
                                        // 200.
                                        executeSendMoney();
                                    }
                                });
                                dialog.setCancelListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View view) {
                                        dialog.dismiss();
                                    }
                                });
                                if (!dialog.isAdded()) {
                                    dialog.show(getActivity().getFragmentManager(), "logout_fragment");
                                }
                            }
                        }

                    }
                });

                // Clearing the fields after dismiss means the next opening starts empty.
                sendMoneyFragment.setCloseListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        sendMoneyFragment.dismiss();
                        sendMoneyFragment.clearFields();
                    }
                });
            }
        });
        // Handles top-up for customers and purchase for non-customers. The error dialog is shown
        // at the end only when neither path returns early.
        topUpButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                final WalletError errorDialog = new WalletError();
                errorDialog.setTitle(getResources().getString(R.string.app_name));
                errorDialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        errorDialog.dismiss();
                    }
                });
                // Checks in order: TopUp switch off gives the temporary message. Otherwise, a
                // customer without ALLOW_TOP_UP, or a non-customer without ALLOW_PURCHASE, gets
                // the denied message. For example, a non-customer with both flags on goes to
                // PurchaseActivity.
                if (!topUpEnabled) {
                    errorDialog.setMessage(getActivity().getResources().getString(R.string.transaction_temporary));
                } else if ((isCustomer && !allowTopUp) || (!isCustomer && !allowPurchase)) {
                    errorDialog.setMessage(getActivity().getResources().getString(R.string.transaction_denied));
                } else {
                    if (isCustomer) {
                        fragmentManager = getActivity().getSupportFragmentManager();
                        topUpFragment.setSendListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                // Temporary customers get the register prompt before any amount
                                // check.
                                if (isTemporaryCustomer) {
                                    final WalletAddToFavoriteConfirmation dialog2 = new WalletAddToFavoriteConfirmation();
                                    dialog2.setTitle(getActivity().getResources().getString(R.string.app_name));
                                    dialog2.setOkButtonText(getActivity().getResources().getString(R.string.register_now));
                                    dialog2.setCancelButtonText(getActivity().getResources().getString(R.string.later));
                                    dialog2.setMessage(getActivity().getResources().getString(R.string.register_now_to_use_this_feature));
                                    dialog2.setOkListener(new DebouncedClickListener() {
                                        @Override
                                        public void onSafeClick(View view) {
                                            dialog2.dismiss();
                                            Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
                                            myWebLink.setData(Uri.parse("https://www.bank.example/products/mobile-purse/#inquire-now"));
                                            startActivity(myWebLink);
                                        }
                                    });
                                    dialog2.setCancelListener(new DebouncedClickListener() {
                                        @Override
                                        public void onSafeClick(View view) {
                                            dialog2.dismiss();
                                        }
                                    });
                                    if (!dialog2.isAdded()) {
                                        dialog2.show(getActivity().getFragmentManager(), "logout_fragment");
                                    }
                                } else {
                                    // Goes on only when validateAmount() returns false. The amount
                                    // is stored before the source check, so with no funding source
                                    // selected nothing more happens and no dialog appears.
                                    if (!topUpFragment.validateAmount()) {
                                        topUpAmount = topUpFragment.getAmountText();
                                        if (topUpFragment.getSelectedSource() != null) {
                                            topUpAccount = topUpFragment.getSelectedSource();
                                            final WalletAddToFavoriteConfirmation dialog = new WalletAddToFavoriteConfirmation();
                                            dialog.setTitle(getActivity().getResources().getString(R.string.app_name));
                                            String amount = ApiRequestTask.formatAmount(new BigDecimal(topUpFragment.getAmountText()));
                                            String selectedTime = amount +" "+ preferences.getStringOrEmpty("CURRENCY");
                                            // The confirmation shows the formatted amount with the
                                            // currency, and the chosen account number.
                                            dialog.setMessage(String.format(getResources().getString(R.string.topup_message_confirmation_parameter), selectedTime, topUpAccount.getAccountNumber()));
                                            dialog.setOkListener(new DebouncedClickListener() {
                                                @Override
                                                public void onSafeClick(View view) {
                                                    dialog.dismiss();
                                                    executeTopUp();
                                                }
                                            });
                                            dialog.setCancelListener(new DebouncedClickListener() {
                                                @Override
                                                public void onSafeClick(View view) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            if (!dialog.isAdded()) {
                                                dialog.show(getActivity().getFragmentManager(), "logout_fragment");
                                            }
                                        }
                                    }
                                }
                            }
                        });

                        // Clears the amount after dismissing so the next opening starts empty.
                        topUpFragment.setCloseListener(new DebouncedClickListener() {
                            @Override
                            public void onSafeClick(View v) {
                                topUpFragment.dismiss();
                                topUpFragment.clearAmount();
                            }
                        });
                        // Unlike the send dialog, this one is shown from the support fragment
                        // manager.
                        if (!topUpFragment.isAdded()) {
                            topUpFragment.show(fragmentManager, "topup_fragment");
                        }
                    } else {
                        // Non-customers leave for PurchaseActivity with a slide-in transition
                        // instead of the top-up dialog.
                        Intent newMerchantIntent = new Intent(getActivity(), PurchaseActivity.class);
                        startActivity(newMerchantIntent);
                        getActivity().overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                    }

                    // Returning here skips the error dialog show below, which only the two error
                    // branches should reach.
                    return;
                }
                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
            }
        });
        // Only the ReturnToBank switch is checked here; the ALLOW_ preferences play no part in
        // this flow.
        returnButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                final WalletError errorDialog = new WalletError();
                errorDialog.setTitle(getResources().getString(R.string.app_name));
                errorDialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View view) {
                        errorDialog.dismiss();
                    }
                });
                if (!returnToBankEnabled) {
                    errorDialog.setMessage(getResources().getString(R.string.transaction_temporary));
                    errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                } else {
                    fragmentManager = getActivity().getSupportFragmentManager();
                    returnToBankFragment.setSendListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            // This flow validates the amount first and only then checks for a
                            // temporary customer, the reverse of the top-up order.
                            if (!returnToBankFragment.validateAmount()) {
                                if (isTemporaryCustomer) {
                                    final WalletAddToFavoriteConfirmation dialog2 = new WalletAddToFavoriteConfirmation();
                                    dialog2.setTitle(getActivity().getResources().getString(R.string.app_name));
                                    dialog2.setOkButtonText(getActivity().getResources().getString(R.string.register_now));
                                    dialog2.setCancelButtonText(getActivity().getResources().getString(R.string.later));
                                    dialog2.setMessage(getActivity().getResources().getString(R.string.register_now_to_use_this_feature));
                                    dialog2.setOkListener(new DebouncedClickListener() {
                                        @Override
                                        public void onSafeClick(View view) {
                                            dialog2.dismiss();
                                            Intent myWebLink = new Intent(android.content.Intent.ACTION_VIEW);
                                            myWebLink.setData(Uri.parse("https://www.bank.example/products/mobile-purse/#inquire-now"));
                                            startActivity(myWebLink);
                                        }
                                    });
                                    dialog2.setCancelListener(new DebouncedClickListener() {
                                        @Override
                                        public void onSafeClick(View view) {
                                            dialog2.dismiss();
                                        }
                                    });
                                    if (!dialog2.isAdded()) {
                                        dialog2.show(getActivity().getFragmentManager(), "logout_fragment");
                                    }
                                } else {
                                    // As with top-up, the amount is stored before the
                                    // funding-source null check, so with no selected account no
                                    // confirmation appears.
                                    returnAmount = returnToBankFragment.getAmount();
                                    if (returnToBankFragment.getSelectedSource() != null) {
                                        returnAccount = returnToBankFragment.getSelectedSource();
                                        final WalletAddToFavoriteConfirmation dialog = new WalletAddToFavoriteConfirmation();
                                        dialog.setTitle(getActivity().getResources().getString(R.string.app_name));
                                        String amount = ApiRequestTask.formatAmount(new BigDecimal(returnToBankFragment.getAmount()));
                                        String selectedTime = amount +" "+ preferences.getStringOrEmpty("CURRENCY");
                                        String message = String.format(getResources().getString(R.string.transfer_to_wallet_message_part), selectedTime, returnAccount.getAccountNumber());
                                        dialog.setMessage(message);
                                        dialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View view) {
                                                dialog.dismiss();
                                                executeReturnToBank();
                                            }
                                        });
                                        dialog.setCancelListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View view) {
                                                dialog.dismiss();
                                            }
                                        });
                                        if (!dialog.isAdded()) {
                                            // This confirmation uses its own tag,
                                            // "return_fragment", where the other confirmations use
                                            // "logout_fragment".
                                            dialog.show(getActivity().getFragmentManager(), "return_fragment");
                                        }
                                    }
                                }
                            }
                        }
                    });
                    returnToBankFragment.setCloseListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            returnToBankFragment.dismiss();
                            returnToBankFragment.clearAmount();
                        }
                    });
                    if (!returnToBankFragment.isAdded()) {
                        returnToBankFragment.show(fragmentManager, "return_to_bank_fragment");
                    }
                }
            }
        });
        // Must come last, because its switch may call performClick on buttons whose listeners are
        // set above.
        setupVoiceButton();
    }

    /**
     * Sends the logged user as accountNo without a request code. The two-argument onResponse,
     * which takes no request code, is the handler here that reads a data.balance field.
     */
    public void loadBalance() {
        balanceParams = new ArrayList<>(2);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("accountNo", loggedUser);
        new ApiRequestTask(paramMap, "api/BalanceInquiry/GetWalletBalance", getActivity(), "POST", this, false).execute(balanceParams);
    }

    /**
     * Builds the grid from the per-user saved menu plus the static account lists on
     * ApiRequestTask, sorts it, optionally adds a filler entry, and sets up a six-span grid.
     */
    public void loadMenuGrid() {
        Gson gson = new Gson();
        // The cache key is per user; string joining turns a null loggedUser into the text "null".
        String key = loggedUser + "_GRIDMENU31";
        String json = preferences.getStringOrEmpty(key);
        Type type = new TypeToken<ArrayList<MenuItem2>>() {
        }.getType();
        // When fromJson gives null, an empty list takes its place so the addAll calls below have a
        // list to extend.
        menuItems = gson.fromJson(json, type);
        if (menuItems == null) {
            menuItems = new ArrayList<>();
        }
        menuItems.addAll(ApiRequestTask.accounts);
        menuItems.addAll(ApiRequestTask.selectedAccounts);
        // Sorts in ascending getOrder. Collections.sort is stable, so items with equal order keep
        // their insertion order: saved menu first, then accounts, then selectedAccounts.
        Collections.sort(menuItems, new Comparator<MenuItem2>() {
            @Override
            public int compare(MenuItem2 s1, MenuItem2 s2) {
                return s1.getOrder() - s2.getOrder();
            }
        });
        menuItemCount = menuItems.size();
        menuItemsCopy = new ArrayList<>(menuItems);
        // a filler item is inserted when the last row would hold only two items
        if (menuItemsCopy.size() % 3 == 2) {
            MenuItem2 menuItem = new MenuItem2(-1, R.drawable.ic_contant, getResources().getString(R.string.menu_history), -1, false, R.drawable.menu_balance);
            // The filler goes in two places from the end. For example, 5 sorted items A to E
            // become A, B, C, filler, D, E.
            menuItemsCopy.add(menuItemsCopy.size() -2, menuItem);
        }
        // Six spans with a default span of 2 give three cells per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 6);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With a remainder of 1, the last item takes the full six spans. For example, 7
                // items give two rows of three and then one wide cell at position 6.
                if (menuItemCount % 3 == 1) {
                    return (position == menuItemCount -1) ? 6 : 2;
                } else if (menuItemCount % 3 == 2) {
                    // With a remainder of 2, the position at menuItemCount - 2 gets span 1. For 5
                    // items that is position 3, the filler in the copy list, and every other
                    // position keeps span 2.
                    if (position == menuItemCount -2) {
                        return 1;
                    } else if (position == menuItemCount -2) {
                        return 3;
                    }
                }
                return 2;
            }
        });
        menuGrid.setLayoutManager(gridLayoutManager);
        // The adapter gets the copy list with any filler, this fragment, and the
        // temporary-customer flag.
        MenuGridAdapter2 adapter = new MenuGridAdapter2(this, getActivity(), menuItemsCopy, isTemporaryCustomer);
        menuGrid.setAdapter(adapter);
    }

    /**
     * Posts a transfer to receiverName for sendAmount, with no funding account. The reply comes
     * back with request code 200.
     */
    public void executeSendMoney() {
        int requestCode = 200;
        ArrayList<NameValuePair> params = new ArrayList<>(2);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("typeCode", "5002");
        paramMap.put("receiver", receiverName);
        paramMap.put("amount", sendAmount);
        paramMap.put("transaction_Key", loggedUser + System.currentTimeMillis());
        paramMap.put("sender", loggedUser);
        new ApiRequestTask(paramMap, "api/Transactions/ExecuteTransactions", getActivity(), requestCode, "POST", this, false).execute((List<NameValuePair>) params);
    }

    /**
     * Handles replies that carry no request code. Apart from 401, 408 and 500, the data is read as
     * a balance object. onCreateView also calls it directly with a decrypted blob for temporary
     * customers.
     */
    @Override
    public void onResponse(String data, int responseCode) {
        final WalletError loginDialog = new WalletError();
        loginDialog.setTitle(getResources().getString(R.string.app_name));
        // Confirming this dialog opens LoginActivity with ISTIMEOUT set to false.
        loginDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                loginDialog.dismiss();
                Intent logoutIntent = new Intent(getActivity(), LoginActivity.class);
                Bundle logoutBundle = new Bundle();
                logoutBundle.putBoolean("ISTIMEOUT", false);
                logoutIntent.putExtras(logoutBundle);
                startActivity(logoutIntent);
            }
        });
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                errorDialog.dismiss();
            }
        });

        // Session-level failures open the login dialog with the server's text, but only while
        // SessionTimer has not already flagged the session as expired.
        if (responseCode == 401 || responseCode == 408) {
            if (!SessionTimer.sessionExpired) {
                loginDialog.setMessage(data);
                loginDialog.show(getActivity().getFragmentManager(), "verify_error");
            }
        } else if (responseCode == 500) {
            // The raw response text becomes the error message, again only while the session is not
            // marked expired.
            if (!SessionTimer.sessionExpired) {
                errorDialog.setMessage(data);
                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
            }
        } else {
            try {
                JSONObject json = new JSONObject(data);
                JSONObject jData = json.getJSONObject("data");
                // org.json's getString gives the text "null" for a JSON null, and this maps it to
                // "0". A missing data object or balance field throws and reaches the catch below.
                String balance = (jData.getString("balance") != null && !jData.getString("balance").equals("null")) ? jData.getString("balance") : "0";
                // Branch users see a not-applicable label instead of any amount.
                if (!isBranchUser)
                    balanceLabel.setText(app.util.AppUtils.formatAmount(balance));
                else
                    balanceLabel.setText(getResources().getString(R.string.not_applicable));
            } catch (Exception ex) {
                // Any parse failure shows the unauthorized message in place of the raw data.
                data = getResources().getString(R.string.unautorized_error_message);
                if (!SessionTimer.sessionExpired) {
                    errorDialog.setMessage(data);
                    errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                }
            }
        }
    }

    /**
     * Handles every reply that carries a request code. 401, 408 and 500 response codes are handled
     * first; everything else is dispatched on requestCode: 200 send, 201 follow-up send, 300
     * top-up, 400 return to bank, 500 add to favourite, 900 banners.
     */
    @Override
    public void onResponse(String data, int requestCode, int responseCode) {
        final WalletError loginDialog = new WalletError();
        loginDialog.setTitle(getResources().getString(R.string.app_name));
        loginDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                loginDialog.dismiss();
                Intent logoutIntent = new Intent(getActivity(), LoginActivity.class);
                Bundle logoutBundle = new Bundle();
                logoutBundle.putBoolean("ISTIMEOUT", false);
                logoutIntent.putExtras(logoutBundle);
                startActivity(logoutIntent);
            }
        });

        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                errorDialog.dismiss();
            }
        });
        // Success confirmation shared by the transaction branches. Its OK opens the nickname
        // dialog with favouriteRefNo, so each branch sets that field before showing it.
        final WalletAddToFavoriteConfirmation dialog = new WalletAddToFavoriteConfirmation();
        dialog.setTitle(getActivity().getResources().getString(R.string.app_name));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
                showNicknameDialog(favouriteRefNo);
            }
        });
        dialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                dialog.dismiss();
            }
        });
        // These response-code checks come before the requestCode switch, so a 500 response never
        // reaches the requestCode 500 branch.
        if (responseCode == 401 || responseCode == 408) {
            if (!SessionTimer.sessionExpired) {
                loginDialog.setMessage(data);
                loginDialog.show(getActivity().getFragmentManager(), "verify_error");
            }
        } else if (responseCode == 500) {
            if (!SessionTimer.sessionExpired) {
                errorDialog.setMessage(data);
                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
            }
        } else {
            try {
                if (requestCode == 200) {
                    // The balance is refreshed as soon as a send reply arrives, whether or not the
                    // transfer succeeded.
                    loadBalance();
                    JSONObject jObj = new JSONObject(data);
                    // Success means statusCode equals ApiRequestTask.enabledValue. A missing
                    // statusCode throws and ends in the outer catch's network error message.
                    if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        // The send dialog is cleared and closed only on success, so on failure the
                        // user can fix the input.
                        if (sendMoneyFragment != null) {
                            sendMoneyFragment.clearFields();
                            sendMoneyFragment.dismiss();
                        }
                        String message = jObj.getString("message");
                        // A usable message saves the reference and, only when EnableAddToFavorite
                        // is true, offers the favourite dialog. Without such a message, the
                        // transfer-communication error appears.
                        if (message != null && !message.equals("null")) {
                            favouriteRefNo = jObj.getString("data");
                            dialog.setMessage(message);
                            // Only the send branch also shows the reference as extra text in the
                            // favourite dialog.
                            dialog.setExtraText(favouriteRefNo);
                            if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                dialog.show(getActivity().getFragmentManager(), "favorite_fragment");
                            }
                            return;
                        }
                        message = getResources().getString(R.string.communication_error_message_transfer);
                        if (!SessionTimer.sessionExpired) {
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    } else {
                        // getJSONObject throws when data is missing or not an object, sending
                        // control to the outer catch.
                        JSONObject dataObj = jObj.getJSONObject("data");
                        // When the server marks the receiver as a temporary customer, a follow-up
                        // confirmation replaces the error. The send dialog is closed first.
                        if(dataObj != null && "true".equals(dataObj.getString("isTemporyCustomer"))) {
                            if (sendMoneyFragment != null) {
                                sendMoneyFragment.dismiss();
                                sendMoneyFragment.clearFields();
                            }
                            String formattedAmount = "";
                            // The pattern keeps two decimals and adds grouping. For example,
                            // "1234.5" becomes "1,234.50", and "0.5" becomes ".50" because the
                            // integer digits are all optional.
                            BigDecimal myDecimal = new BigDecimal(sendAmount);
                            DecimalFormat df = new DecimalFormat("###,###,###.00");
                            formattedAmount = df.format(myDecimal);
                            String amount = formattedAmount +" "+ preferences.getStringOrEmpty("CURRENCY");
                            String message = String.format(getResources().getString(R.string.transfer_message_with_parameters), amount, receiverName);
                            final WalletAddToFavoriteConfirmation dialog2 = new WalletAddToFavoriteConfirmation();
                            dialog2.setTitle(getResources().getString(R.string.app_name));
                            dialog2.setMessage(message);
                            dialog2.setOkButtonText(getResources().getString(R.string.ok_msg));
                            // Confirming sends a second transaction with typeCode 5005 and the
                            // same receiver and amount. It has no transaction key and replies with
                            // request code 201.
                            dialog2.setOkListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View view) {
                                    dialog2.dismiss();
                                    int requestCode = 201;
                                    ArrayList<NameValuePair> params = new ArrayList<>(2);
                                    Map<String, String> paramMap = new HashMap<>();
                                    paramMap.put("typeCode", "5005");
                                    paramMap.put("receiver", receiverName);
                                    paramMap.put("amount", sendAmount);
                                    try {
                                        paramMap.put("sender", loggedUser);
                                    } catch (Exception ex) {
                                    }
                                    // HomeFragment.this is needed because inside the listener,
                                    // this would refer to the anonymous class.
                                    new ApiRequestTask(paramMap, "api/Transactions/ExecuteTransactions", getActivity(), requestCode, "POST", HomeFragment.this, false).execute((List<NameValuePair>) params);
                                }
                            });
                            dialog2.setCancelListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View view) {
                                    dialog2.dismiss();
                                }
                            });
                            dialog2.show(getActivity().getFragmentManager(), "logout_fragment");
                            return;
                        }
                        // Any other failure shows the server's message, falling back to the
                        // transfer-communication text when the message is JSON null.
                        String message = jObj.getString("message");
                        if (message == null || message.equals("null")) {
                            message = getResources().getString(R.string.communication_error_message_transfer);
                        }
                        if (!SessionTimer.sessionExpired) {
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 201) {
                    // The follow-up send reply also refreshes the balance first. Its own try block
                    // means parse errors show the network message here, not in the outer catch.
                    loadBalance();
                    try {
                        JSONObject jObj = new JSONObject(data);
                        if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            String message = jObj.getString("message");
                            // Here an empty message also counts as missing, which the 200 branch
                            // does not check.
                            if (message != null && !message.equals("") && !message.equals("null")) {
                                favouriteRefNo = jObj.getString("data");
                                dialog.setMessage(message);
                                if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                    dialog.show(getActivity().getFragmentManager(), "favorite_fragment");
                                }
                                return;
                            }
                            message = getResources().getString(R.string.communication_error_message_transfer);
                            if (!SessionTimer.sessionExpired) {
                                errorDialog.setMessage(message);
                                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }
                        } else {
                            String message = jObj.getString("message");
                            message = (message == null || message.equals("") || message.equals("null")) ? getResources().getString(R.string.communication_error_message) : message;
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    } catch (Exception ex) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 300) {
                    // Top-up replies follow the same pattern, clearing and closing the top-up
                    // dialog on success.
                    loadBalance();
                    try {
                        JSONObject jObj = new JSONObject(data);
                        if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            if (topUpFragment != null) {
                                topUpFragment.clearAmount();
                                topUpFragment.dismiss();
                            }
                            String message = jObj.getString("message");
                            if (message != null && !message.equals("null")) {
                                favouriteRefNo = jObj.getString("data");
                                dialog.setMessage(message);
                                if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                    dialog.show(getActivity().getFragmentManager(), "favorite_fragment");
                                }
                                return;
                            }
                            message = getResources().getString(R.string.communication_error_message_transfer);
                            if (!SessionTimer.sessionExpired) {
                                errorDialog.setMessage(message);
                                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }
                        } else {
                            String message = jObj.getString("message");
                            message = (message == null || message.equals("") || message.equals("null")) ? getResources().getString(R.string.communication_error_message) : message;
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    } catch (Exception ex) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 400) {
                    // Return-to-bank replies close and clear the dialog on success.
                    loadBalance();
                    try {
                        JSONObject jObj = new JSONObject(data);
                        if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            if (returnToBankFragment != null) {
                                returnToBankFragment.dismiss();
                                returnToBankFragment.clearAmount();
                            }
                            String message = jObj.getString("message");
                            if (message != null && !message.equals("null")) {
                                favouriteRefNo = jObj.getString("data");
                                dialog.setMessage(message);
                                // Unlike the 200, 201 and 300 branches, this one shows the
                                // favourite dialog without checking EnableAddToFavorite.
                                dialog.show(getActivity().getFragmentManager(), "favorite_fragment");
                                return;
                            }
                            message = getResources().getString(R.string.communication_error_message_transfer);
                            if (!SessionTimer.sessionExpired) {
                                errorDialog.setMessage(message);
                                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }
                        } else {
                            String message = jObj.getString("message");
                            message = (message == null || message.equals("") || message.equals("null")) ? getResources().getString(R.string.communication_error_message) : message;
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    } catch (Exception ex) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 500) {
                    // Add-to-favourite replies show the server's message in the error dialog for
                    // both success and failure.
                    try {
                        JSONObject jObj = new JSONObject(data);
                        // On success, a JSON-null message falls back to the transfer-communication
                        // text, and the dialog is shown only while the session is not marked
                        // expired.
                        if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            String message = jObj.getString("message");
                            if (message == null || message.equals("null")) {
                                message = getResources().getString(R.string.communication_error_message_transfer);
                            }
                            if (!SessionTimer.sessionExpired) {
                                errorDialog.setMessage(message);
                                errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                            }
                        } else {
                            String message = jObj.getString("message");
                            message = (message == null || message.equals("") || message.equals("null")) ? getResources().getString(R.string.communication_error_message) : message;
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    } catch (Exception ex) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    }
                } else if (requestCode == 900) {
                    // Banner replies carry an array of objects, and each non-empty banner string
                    // becomes one pager page.
                    try {
                        JSONObject jObj = new JSONObject(data);
                        if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            JSONArray dataArray = jObj.getJSONArray("data");
                            ArrayList<String> imageUrls = new ArrayList<>();
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dObj = dataArray.getJSONObject(i);
                                String banner = dObj.getString("banner");
                                // Empty banner strings are skipped, so an array of only empty
                                // entries hides the pager.
                                if (banner != null && banner.length() != 0)
                                    imageUrls.add(banner);
                            }

                            // The pager is made visible before setupBanner attaches the adapter
                            // and starts the timer.
                            if (imageUrls.size() > 0) {
                                bannerPager.setVisibility(View.VISIBLE);
                                setupBanner(imageUrls);
                            } else {
                                bannerPager.setVisibility(View.GONE);
                            }
                        } else {
                            String message = jObj.getString("message");
                            message = (message == null || message.equals("") || message.equals("null")) ? getResources().getString(R.string.communication_error_message) : message;
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    } catch (Exception ex) {
                        String message = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            errorDialog.setMessage(message);
                            errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                        }
                    }
                }
            } catch (Exception ex) {
                // Catches failures from the 200 branch, including loadBalance and JSON errors
                // there, and shows the network error message.
                data = getResources().getString(R.string.network_error_message);
                if (!SessionTimer.sessionExpired) {
                    errorDialog.setMessage(data);
                    errorDialog.show(getActivity().getFragmentManager(), "verify_error");
                }
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the speech request code 1234 resets the microphone image. Other codes, and the
        // recognition results, are passed on to the superclass.
        if (requestCode == 1234)
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inflates the layout and binds every view before setGreeting and initControls, since both
     * write to those views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        menuGrid = (RecyclerView) view.findViewById(R.id.menuGrid);
        balanceLabel = (TextView) view.findViewById(R.id.lblBalance);
        currencyLabel = (TextView) view.findViewById(R.id.lblCurrency);
        sendMoneyButton = (LinearLayout) view.findViewById(R.id.btnSendMoney);
        topUpButton = (LinearLayout) view.findViewById(R.id.btn_topup);
        returnButton = (LinearLayout) view.findViewById(R.id.btnReturnToBank);
        purchaseButtonLabel = (TextView) view.findViewById(R.id.txtBtnTopupOrPurchase);
        customerTransferLayout = (LinearLayout) view.findViewById(R.id.layoutCustomerTransfer);
        voiceButton = (ImageButton) view.findViewById(R.id.btnVoice);
        bannerPager = (ViewPager) view.findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
        greetingLabel = (TextView) view.findViewById(R.id.lblGreeting);
        setGreeting();
        initControls();


        // Regular users get the balance from the server. Temporary customers get it from a
        // decrypted static blob, which is fed to the two-argument onResponse as response code 200,
        // so it goes through the same balance parsing.
        if (!isTemporaryCustomer) {
            loadBalance();
        } else {
            onResponse(AesCipher.decrypt(ApiRequestTask.dataBlobS), 200);
        }

        // The info button is bound only after initControls, so setupVoiceButton and the rest of
        // that method do not touch it.
        infoButton = (ImageButton) view.findViewById(R.id.btnInfor);
        infoButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showWalletLimitTooltip();
            }
        });
        // the info button appears only for customers whose WalletLimit is not the text "null"
        if (preferences.getStringOrEmpty("WalletLimit") != null && !preferences.getStringOrEmpty("WalletLimit").equals("null") && isCustomer)
            infoButton.setVisibility(View.VISIBLE);
        else
            infoButton.setVisibility(View.GONE);

        // Runs last, so the instruction activity starts after the home view is fully set up.
        showFirstTimeInstruction();

        return view;
    }

    /**
     * Stops the banner timer when the view goes away, so no more page changes are posted to a
     * pager that no longer has a view. Nulling the field lets setupBanner start fresh.
     */
    @Override
    public void onDestroyView() {
        if (swipeTimer != null) {
            swipeTimer.cancel();
            swipeTimer = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
