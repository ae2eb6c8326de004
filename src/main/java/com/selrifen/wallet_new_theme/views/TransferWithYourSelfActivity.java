/*
 * Drives a transfer between two accounts held by the logged-in user. onCreate reads the decrypted
 * user id, builds the views through initViews, then asks the server for funding sources. The
 * single onResponse callback routes every reply by the request id given to ApiRequestTask: 121 for
 * the account lists, 500 for the transfer and 1000 for adding a favourite. The send button reads
 * the two carousels' current positions through selectAccounts, validates the amount and shows a
 * confirmation before executeTransfer posts the request. The account lists and the chosen account
 * numbers are fields shared between the click handlers and the response handler.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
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
import app.util.AppUtils;
import app.util.DecimalInputFilter;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.TopupAdapter;

/**
 * Acts as its own ApiCallback, so every request started here reports back to onResponse on this
 * instance.
 */
public class TransferWithYourSelfActivity extends VoiceHomeActivity implements ApiCallback {
    private Toolbar toolbar;


    private PreferenceStore preferenceStore;
    /**
     * Decrypted in onCreate. It stays null if decryption throws, is then sent as null in request
     * maps, and becomes the text "null" when joined into preference keys.
     */
    private String loggedUser;


    private int selectedPosition = -1;
    private String transactionAmount;

    private CarouselView carouselFrom;
    private EditText amountEditText;
    private CarouselView carouselTo;
    private ProgressBar progressBarFrom;
    private ProgressBar progressBarTo;


    /**
     * Refilled from the id-121 response; both must be non-empty before selectAccounts can index
     * them.
     */
    private ArrayList<Account> fromAccounts;
    private ArrayList<Account> toAccounts;

    /**
     * One transformer instance with scale 1 is shared by both carousels.
     */
    private CarouselTransformer carouselTransformer;
    /**
     * Read from IS_CUSTOMER in initViews, defaulting to true. It must be set before initHeader and
     * initVoiceButton run, since both branch on it.
     */
    private boolean isCustomer;
    private Account fromAccount;
    private Account toAccount;

    /**
     * Copied from the selected accounts when send is pressed, then read by executeTransfer once
     * the confirmation is accepted.
     */
    private String fromAccountNumber;
    private String toAccountNumber;
    private ImageButton logoutButton;
    private ImageButton favoriteButton;
    private TextView notificationBadge;
    private RelativeLayout notificationLayout;
    private ImageView notificationButton;
    private ImageButton voiceButton;
    private String favoriteRefNo;

    private Button sendButton;

    /**
     * Binds the toolbar buttons. Only the favourite button's visibility depends on isCustomer; in
     * both branches the notification badge follows the per-user "_NotificationPending" flag and is
     * hidden when that flag is absent or false.
     */
    private void initHeader() {
        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        notificationBadge = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);

        if (isCustomer) {
            // show Favorite
            favoriteButton.setVisibility(View.VISIBLE);
            if (!preferenceStore.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);

            }
        } else {
            // hide
            favoriteButton.setVisibility(View.GONE);
            if (!preferenceStore.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);

            }
        }

        // The notification and favourite buttons open their screens with the forward slide, while
        // logout hands control to SessionManager.
        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent temp = new Intent(TransferWithYourSelfActivity.this, NotificationActivity.class);
                startActivity(temp);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });


        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(TransferWithYourSelfActivity.this);
            }
        });
        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent in = new Intent(TransferWithYourSelfActivity.this, FavoriteActivity.class);
                startActivity(in);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    /**
     * Posts the reference number and nickname; the reply arrives in onResponse under id 1000.
     */
    private void addToFavorite(String refNo, String nickName) {

        ArrayList<Object> progressControl = new ArrayList<>(2);
        Map<String, String> lStringStringMap = new HashMap<>();
        lStringStringMap.put("refNo", refNo);
        lStringStringMap.put("nickname", nickName);
        // The request id passed here comes back as transactionId in onResponse, where 1000 selects
        // the favourite branch.
        ApiRequestTask task = new ApiRequestTask(lStringStringMap, "api/AddToFavourite/AddToFavourite", this, 1000, "POST", false);

        task.execute(progressControl);
    }


    /**
     * Must run after preferenceStore exists and before loadFundingSources, because the response
     * handler clears and fills the lists created here.
     */
    private void initViews() {
        fromAccounts = new ArrayList<>();
        toAccounts = new ArrayList<>();
        isCustomer = preferenceStore.getBooleanOrTrue("IS_CUSTOMER");

        carouselTo = (CarouselView) findViewById(R.id.carouselTo);
        carouselFrom = (CarouselView) findViewById(R.id.carouselFrom);

        carouselTransformer = new CarouselTransformer();
        carouselTransformer.setScale(1f);

        carouselTo.setTransformer(carouselTransformer);
        carouselFrom.setTransformer(carouselTransformer);

        amountEditText = (EditText) findViewById(R.id.txtAmountYourSelf);
        // setFilters replaces any filters declared in the layout, so DecimalInputFilter is the
        // only filter on the amount field.
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new DecimalInputFilter(7, 2);
        amountEditText.setFilters(filterArray);
        // Disabling long click blocks the long-press text selection menu on the amount field.
        amountEditText.setLongClickable(false);
        sendButton = (Button) findViewById(R.id.btnSendYourSelf);
        progressBarFrom = (ProgressBar) findViewById(R.id.progressBarSliderFrom);
        progressBarTo = (ProgressBar) findViewById(R.id.progressBarSliderTo);

        //Send transaction
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A single dismiss-only dialog serves every validation failure below; each check
                // shows it with its own message and then returns.
                final WalletError error = new WalletError();
                error.setTitle(getResources().getString(R.string.app_name));
                error.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        error.dismiss();
                    }
                });
                // The lists are empty before the id-121 reply arrives, when that reply failed, or
                // when either side came back empty.
                if (fromAccounts.size() == 0 || toAccounts.size() == 0) {
                    error.setMessage(getResources().getString(R.string.funding_source_not_found));
                    error.show(getFragmentManager(), "verify_error");
                    return;
                }
                // Takes the account under each carousel's current position, so the transfer uses
                // whichever cards are centred at the moment of the click.
                selectAccounts();
                fromAccountNumber = fromAccount.getAccountNumber();
                toAccountNumber = toAccount.getAccountNumber();
                // Rejects a blank amount, a lone "." and any value that parses to zero. For
                // example, "0.00" parses to 0 and is rejected, while "12.5" passes.
                if (amountEditText.getText().toString().trim().equalsIgnoreCase("") || amountEditText.getText().toString().trim().equalsIgnoreCase(".") || Float.parseFloat(amountEditText.getText().toString()) == 0) {
                    error.setMessage(getResources().getString(R.string.error_transfer_send_money_empty_amount));
                    error.show(getFragmentManager(), "verify_error");
                    return;
                }
                // Choosing the same account number in both carousels is refused.
                if (fromAccountNumber.equals(toAccountNumber)) {
                    error.setMessage(getResources().getString(R.string.error_please_enter_valid_mobile_casa_to_casa));
                    error.show(getFragmentManager(), "verify_error");
                    return;
                } else {

                    final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                    confirmation.setTitle(getResources().getString(R.string.app_name));
                    // The confirmation text shows the CURRENCY preference, a space, and the amount
                    // formatted by ApiRequestTask.formatAmount from a BigDecimal of the raw text,
                    // followed by the from and to numbers.
                    String amountString = ApiRequestTask.formatAmount(new BigDecimal(amountEditText.getText().toString()));
                    String mCurr = preferenceStore.getStringOrEmpty("CURRENCY") + " ";
                    amountString = mCurr + amountString;
                    confirmation.setMessage(String.format(getResources().getString(R.string.transfer_casa_to_casa_confirmation), amountString, fromAccountNumber, toAccountNumber));
                    confirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            confirmation.dismiss();
                            // The amount is read from the field again at confirm time and sent as
                            // typed, not in the formatted display form.
                            executeTransfer(amountEditText.getText().toString());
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

            }
        });
        // Called last because both methods read isCustomer, which is set at the top of this
        // method.
        initHeader();
        initVoiceButton();
    }


    /**
     * Requests both account lists for loggedUser with a fixed TypeCode; the reply is handled under
     * id 121, which also hides the progress bars.
     */
    private void loadFundingSources() {
        ArrayList<Object> progressControl = new ArrayList<>(2);
        Map<String, String> lStringStringMap = new HashMap<>();
        lStringStringMap.put("accountNo", loggedUser);
        lStringStringMap.put("TypeCode", "5007");
        ApiRequestTask task = new ApiRequestTask(lStringStringMap, "api/BalanceInquiry/GetFundingSourcesCaSaToCaSa", this, 121, "POST", false);

        task.execute(progressControl);

    }

    /**
     * OK proceeds only when the dialog's own nickname validation passes, then posts the favourite;
     * cancel closes the dialog and leaves the screen.
     */
    private void showNickNameDialog(final String accountNumber) {
        final DialogAddToFavoriteNickName dialog = new DialogAddToFavoriteNickName();
        dialog.setTitle(getResources().getString(R.string.add_nickname));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                if (dialog.validateNickName()) {
                    dialog.dismiss();
                    addToFavorite(accountNumber, dialog.getNickName());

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
     * The voice button is hidden for non-customers. For customers, a tap asks for RECORD_AUDIO
     * through Dexter before speech recognition can start.
     */
    private void initVoiceButton() {

        voiceButton = (ImageButton) findViewById(R.id.btnVoice);
        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }
        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Dexter.withActivity(TransferWithYourSelfActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)

                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // check if all permissions are granted
                                if (report.areAllPermissionsGranted()) {
                                    // Even with the permission granted, recognition starts only
                                    // when the ISVOICE preference is true; otherwise an error
                                    // dialog shows the enable message.
                                    if (preferenceStore.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        // Asks the recognizer for up to five candidates. The
                                        // result returns to onActivityResult under request code
                                        // 1234, and the button shows its active image until then.
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

                                        startActivityForResult(intent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError error = new WalletError();
                                        error.setTitle(getResources().getString(R.string.app_name));
                                        error.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                error.dismiss();
                                            }
                                        });
                                        error.setMessage(getResources().getString(R.string.google_app_enable));
                                        error.show(getFragmentManager(), "verify_error");
                                    }
                                }

                                // check for permanent denial of any permission
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    // When a permission is permanently denied, AppUtils shows the
                                    // app's own permission dialog instead.
                                    AppUtils.showPermissionDialog(TransferWithYourSelfActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues straight to the system prompt without showing an
                                // explanation first.
                                token.continuePermissionRequest();
                            }
                        }).check();


            }
        });
    }

    /**
     * The toolbar up arrow behaves like back and finishes with the reverse slide.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onResponse(String response, int transactionId) {

    }

    /**
     * Builds five dialogs on every call, then chooses by HTTP status first and request id second.
     * A 401 or 408 shows the session dialog, which leads to login; a 500 shows the raw body in the
     * generic dialog; any other status is parsed as JSON and handled by request id. Most of these
     * dialogs are skipped while SessionTimer.sessionExpired is true.
     */
    @Override
    public void onResponse(String response, int transactionId, int statusCode) {

        final WalletError genericError;
        final WalletError refreshError;
        final WalletAddToFavoriteConfirmation confirmation;
        final WalletError sessionError;
        final WalletError retryError;
        // OK dismisses the dialog and starts LoginActivity with ISTIMEOUT set to false.
        sessionError = new WalletError();
        sessionError.setTitle(getResources().getString(R.string.app_name));
        sessionError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionError.dismiss();
                Intent temp = new Intent(TransferWithYourSelfActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                temp.putExtras(bundle);
                startActivity(temp);
            }
        });

        genericError = new WalletError();
        genericError.setTitle(getResources().getString(R.string.app_name));
        genericError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                genericError.dismiss();

            }
        });

        // OK dismisses the dialog and reloads the funding sources, refreshing both carousels.
        refreshError = new WalletError();
        refreshError.setTitle(getResources().getString(R.string.app_name));
        refreshError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                refreshError.dismiss();
                loadFundingSources();
            }
        });

        // OK dismisses the dialog and leaves the screen through onBackPressed.
        retryError = new WalletError();
        retryError.setTitle(getResources().getString(R.string.app_name));
        retryError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                retryError.dismiss();
                onBackPressed();

            }
        });

        confirmation = new WalletAddToFavoriteConfirmation();
        confirmation.setTitle(getResources().getString(R.string.app_name));
        confirmation.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                confirmation.dismiss();
                showNickNameDialog(favoriteRefNo);
            }
        });
        confirmation.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                confirmation.dismiss();
                onBackPressed();

            }
        });

        if (statusCode == 401 || statusCode == 408) {
            if (!SessionTimer.sessionExpired) {
                sessionError.setMessage(response);
                sessionError.show(getFragmentManager(), "verify_error");
            }
        } else if (statusCode != 500) {
            // Holds the message chosen for whichever dialog ends up being shown.
            String temp = "";
            try {
                if (transactionId == 500) {
                    // The amount field is cleared for every transfer reply, successful or not,
                    // before the reply is parsed.
                    amountEditText.setText("");
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // A statusCode equal to ApiRequestTask.enabledValue counts as success; the
                        // server message is then shown in retryError, which closes the screen on
                        // OK.
                        if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            temp = jObj.getString("message");
                            // The literal "null" is treated like a missing message, because
                            // getString returns a JSON null as that text.
                            if (temp == null || temp.equals("") || temp.equals("null")) {
                                temp = getResources().getString(R.string.communication_error_message_transfer);
                                if (!SessionTimer.sessionExpired) {
                                    refreshError.setMessage(temp);
                                    refreshError.show(getFragmentManager(), "verify_error");
                                }
                                return;

                            }
                            retryError.setMessage(temp);
                            retryError.show(getFragmentManager(), "favorite_fragment");
                        } else {
                            // On a failed transfer, the server message or a generic fallback goes
                            // into refreshError, so OK reloads the balances; unlike most branches,
                            // this one shows even when the session has expired.
                            temp = jObj.getString("message");
                            if (temp == null || temp.equals("") || temp.equals("null")) {
                                temp = getResources().getString(R.string.communication_error_message);
                            }
                            refreshError.setMessage(temp);
                            refreshError.show(getFragmentManager(), "verify_error");

                        }
                    } catch (Exception e) {

                        temp = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            genericError.setMessage(temp);
                            genericError.show(getFragmentManager(), "verify_error");
                        }
                    }

                } else if (transactionId == 121) {
                    // The progress bars are hidden first, so they stop whatever the outcome.
                    progressBarFrom.setVisibility(View.GONE);
                    progressBarTo.setVisibility(View.GONE);

                    try {
                        // The lists are cleared before parsing, so a malformed reply leaves both
                        // empty and a later send reports that no funding source was found.
                        fromAccounts.clear();
                        toAccounts.clear();
                        JSONObject jObj = new JSONObject(response);
                        if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            Account mAddressBookTo;
                            JSONArray jArray;
                            // Both arrays sit under data; a missing key throws and ends in the
                            // network-error dialog.
                            JSONObject mjObj = jObj.getJSONObject("data");
                            jArray = mjObj.getJSONArray("fromAccountDetails");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject accductJson = jArray.getJSONObject(i);
                                mAddressBookTo = new Account();
                                mAddressBookTo.setBalance(accductJson.getString("availableBalanceNew"));

                                // A "null" balance becomes "0", and every account gets the same
                                // title string; the to-list below is built the same way.
                                if (accductJson.getString("availableBalanceNew") != null && !accductJson.getString("availableBalanceNew").equals("null"))
                                    mAddressBookTo.setBalance(accductJson.getString("availableBalanceNew"));
                                else
                                    mAddressBookTo.setBalance("0");
                                mAddressBookTo.setTitle(getResources().getString(R.string.home_title));
                                mAddressBookTo.setAccountNumber(accductJson.getString("accountNumber"));
                                mAddressBookTo.setAccountType(accductJson.getString("accountType"));

                                fromAccounts.add(mAddressBookTo);

                            }
                            jArray = mjObj.getJSONArray("toAccountDetails");
                            for (int i = 0; i < jArray.length(); i++) {
                                JSONObject accductJson = jArray.getJSONObject(i);
                                mAddressBookTo = new Account();
                                mAddressBookTo.setBalance(accductJson.getString("availableBalanceNew"));

                                if (accductJson.getString("availableBalanceNew") != null && !accductJson.getString("availableBalanceNew").equals("null"))
                                    mAddressBookTo.setBalance(accductJson.getString("availableBalanceNew"));
                                else
                                    mAddressBookTo.setBalance("0");
                                mAddressBookTo.setTitle(getResources().getString(R.string.home_title));
                                mAddressBookTo.setAccountNumber(accductJson.getString("accountNumber"));
                                mAddressBookTo.setAccountType(accductJson.getString("accountType"));

                                toAccounts.add(mAddressBookTo);

                            }


                            // If either side is empty there is nothing to transfer between, so
                            // retryError closes the screen; otherwise each carousel gets its own
                            // TopupAdapter.
                            if (toAccounts.size() == 0 || fromAccounts.size() == 0) {
                                retryError.setMessage(getResources().getString(R.string.funding_source_not_found));
                                retryError.show(getFragmentManager(), "verify_error");
                            } else {
                                carouselFrom.setAdapter(new TopupAdapter(TransferWithYourSelfActivity.this, fromAccounts));
                                carouselTo.setAdapter(new TopupAdapter(TransferWithYourSelfActivity.this, toAccounts));
                            }

                        } else {
                            // A non-success status shows the server message, falling back to a
                            // generic communication text.
                            temp = jObj.getString("message");
                            if (temp == null || temp.equals("") || temp.equals("null")) {
                                temp = getResources().getString(R.string.communication_error_message);
                            }

                            genericError.setMessage(temp);
                            genericError.show(getFragmentManager(), "verify_error");
                        }
                    } catch (Exception ex) {
                        temp = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            genericError.setMessage(temp);
                            genericError.show(getFragmentManager(), "verify_error");
                        }
                    }
                } else if (transactionId == 1000) {
                    try {
                        JSONObject jObj = new JSONObject(response);
                        // Handles the reply to addToFavorite: on success the server message
                        // appears in the dismiss-only dialog, and on failure retryError shows it
                        // and closes the screen.
                        if (jObj.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            temp = jObj.getString("message");
                            if (temp == null || temp.equals("null")) {
                                temp = getResources().getString(R.string.communication_error_message_transfer);

                            }
                            if (!SessionTimer.sessionExpired) {
                                genericError.setMessage(temp);
                                genericError.show(getFragmentManager(), "verify_error");
                            }
                        } else {
                            temp = jObj.getString("message");
                            if (temp == null || temp.equals("") || temp.equals("null")) {
                                temp = getResources().getString(R.string.communication_error_message);
                            }
                            retryError.setMessage(temp);
                            retryError.show(getFragmentManager(), "verify_error");

                        }
                    } catch (Exception e) {
                        temp = getResources().getString(R.string.network_error_message);
                        if (!SessionTimer.sessionExpired) {
                            genericError.setMessage(temp);
                            genericError.show(getFragmentManager(), "verify_error");
                        }

                    }
                }
            } catch (Exception ex) {
                temp = getResources().getString(R.string.network_error_message);
                if (!SessionTimer.sessionExpired) {
                    genericError.setMessage(temp);
                    genericError.show(getFragmentManager(), "verify_error");
                }
            }
        } else {
            // For status 500 the response body itself is used as the message.
            if (!SessionTimer.sessionExpired) {
                genericError.setMessage(response);
                genericError.show(getFragmentManager(), "verify_error");
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check which request we're responding to
        if (requestCode == 1234) {
            // Only the speech request restores the idle icon and is forwarded to super; results
            // for other request codes are not passed on.
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    /**
     * Finishes with the reverse of the forward slide used when opening screens from here.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_with_yourself);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        preferenceStore = new PreferenceStore(this);
        // Any failure while decoding the stored user leaves loggedUser null without notice.
        try {
            loggedUser = new String(LegacyAesCipher.decrypt(preferenceStore.getStringOrEmpty(getResources().getString(
                    R.string.logged_user))));

        } catch (Exception ignored) {

        }
        // The toolbar must be set as the support action bar before getSupportActionBar is used.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Views and listeners exist before the funding-source request can answer.
        initViews();
        loadFundingSources();
    }




    @Override
    protected void onResume() {
        super.onResume();
        // Clears the shared expiry flag and timeoutHandled on every resume, so dialogs gated on
        // SessionTimer.sessionExpired can appear again.
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
    }


    /**
     * Stores the amount, then posts it with the account numbers set when send was pressed; the
     * reply arrives under id 500.
     */
    public void executeTransfer(String transactionAmount) {
        ArrayList<Object> progressControl = new ArrayList<>(2);
        this.transactionAmount = transactionAmount;
        Map<String, String> lStringStringMap = new HashMap<>();
        lStringStringMap.put("typeCode", "5007");
        lStringStringMap.put("fundingSourceAccountNumber", fromAccountNumber);
        lStringStringMap.put("fundingSourceReceiverAccountNumber", toAccountNumber);
        lStringStringMap.put("amount", transactionAmount);
        // The key joins the user id with the current time in milliseconds, so each attempt gets a
        // different key; for example, user "abc" at 42 ms gives "abc42".
        lStringStringMap.put("transaction_Key", loggedUser + System.currentTimeMillis());
        lStringStringMap.put("sender", loggedUser);
        ApiRequestTask task = new ApiRequestTask(lStringStringMap, "api/Transactions/ExecuteTransactions", this, 500, "POST", false);

        task.execute(progressControl);
    }


    /**
     * Indexes each list by its carousel's current position; the send handler checks that both
     * lists are non-empty before calling this.
     */
    public void selectAccounts() {
        fromAccount = fromAccounts.get(carouselFrom.getCurrentPosition());
        toAccount = toAccounts.get(carouselTo.getCurrentPosition());

    }
}
