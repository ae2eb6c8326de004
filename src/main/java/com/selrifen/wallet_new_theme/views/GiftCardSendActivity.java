/*
 * Lets a logged-in user send a gift card, passed in through the intent extras, to another mobile
 * number with an optional wish message. onCreate reads the decrypted logged-in number and the
 * customer flag from PreferenceStore. initViews then binds the toolbar buttons, loads the merchant
 * logo and card banner with Picasso, and wires the contact picker, voice and send buttons.
 * Pressing send validates the number, asks for confirmation and posts a 5006 request; the
 * two-argument onResponse parses that reply and, when the reply's data flags the receiver, offers
 * a 5008 follow-up whose reply returns to the tagged onResponse under tag 201. onActivityResult
 * fills the mobile field from a picked contact, showing ContactNumberFragment when the contact has
 * several numbers.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.squareup.picasso.Callback;

import org.json.JSONObject;

import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.wallet.ui.DebouncedClickListener;

import app.model.GiftCard;

import app.api.ApiCallback;
import app.api.ApiRequestTask;

import app.util.AppUtils;
import app.util.PicassoProvider;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

/**
 * Passes itself to ApiRequestTask as the callback, so request replies arrive in the two onResponse
 * overloads below; the fields hold the bound views, the card being sent, and the receiver and wish
 * copied when a reply arrives.
 */
public class GiftCardSendActivity extends VoiceHomeActivity implements ApiCallback {
    private ImageButton logoutButton;
    private ImageButton favoriteButton;
    private ImageView notificationButton;
    private TextView notificationDot;
    private RelativeLayout notificationLayout;
    private EditText mobileInput;
    private EditText messageInput;
    private ImageButton contactButton;
    /**
     * Holds the logged-in user, the customer flag, the currency, the ISVOICE setting and the
     * per-user notification-pending flag.
     */
    private PreferenceStore prefs;
    /**
     * Falls back to true when IS_CUSTOMER is not stored; it decides whether the favorite and voice
     * buttons are shown.
     */
    private boolean isCustomer;
    /**
     * Compared with the entered number to block sending to oneself, and sent as sender in both the
     * 5006 and 5008 requests.
     */
    private String loggedUser;
    private ImageButton voiceButton;
    private Toolbar toolbar;
    /**
     * initViews reads this card's file path, amount, valid date and id directly, so starting the
     * screen needs the GIFT_CARD extra.
     */
    private GiftCard giftCard;
    /**
     * Only a non-null, non-empty value starts a logo load.
     */
    private String merchantUrl;

    private ImageView merchantLogo;
    private TextView amountText;
    private ImageView giftBanner;
    private TextView validDateText;
    private ProgressBar bannerProgress, merchantProgress;
    private Button sendButton;
    /**
     * Created once in initViews with this activity and 1000, then reused for every contact pick
     * that yields several numbers, with its item listener replaced each time.
     */
    private ContactNumberFragment contactDialog;

    /**
     * Copied from the inputs when a reply to the first request arrives, before the inputs may be
     * cleared, so the follow-up confirmation sends the values present at reply time rather than
     * whatever the fields hold when OK is pressed.
     */
    private String receiverNumber, giftWish;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card_send);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        prefs = new PreferenceStore(this);
        // A decryption failure is swallowed and loggedUser stays null.
        try {
            loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources()
                    .getString(R.string.logged_user))));
        } catch (Exception e) {
        }
        // Must be read before initViews, because bindViews and initVoiceButton use isCustomer to
        // hide buttons.
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");
        // The toolbar must be installed as the action bar before the getSupportActionBar calls;
        // the up arrow it shows then reaches onSupportNavigateUp.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Runs last so prefs, loggedUser and isCustomer are ready when the views are bound.
        initViews();
    }

    /**
     * Binds the toolbar buttons. The notification dot shows only when the per-user key loggedUser
     * + "_NotificationPending" is true; both branches treat the dot the same way, so the customer
     * flag only changes whether the favorite button is visible.
     */
    private void bindViews() {
        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        notificationDot = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);

        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (!prefs.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                notificationDot.setVisibility(View.GONE);
            } else {
                notificationDot.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!prefs.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                notificationDot.setVisibility(View.GONE);
            } else {
                notificationDot.setVisibility(View.VISIBLE);
            }
        }

        // Opens NotificationActivity with a right-to-left slide without finishing, so back returns
        // here.
        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(GiftCardSendActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Leaving for login is handled entirely by SessionManager.
                SessionManager.redirectToLogin(GiftCardSendActivity.this);
            }
        });

        // Same pattern as the notification button, opening FavoriteActivity; this button is hidden
        // for non-customers.
        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(GiftCardSendActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    /**
     * Runs bindViews first, then reads the extras, binds the card views, starts the image loads
     * and sets the send, contact and voice listeners.
     */
    private void initViews() {
        bindViews();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            giftCard = extras.getParcelable("GIFT_CARD");
            merchantUrl = extras.getString("MERCHANT_URL");
        }
        merchantLogo = (ImageView) findViewById(R.id.imgMerchantLogo);
        amountText = (TextView) findViewById(R.id.txtAmount);
        giftBanner = (ImageView) findViewById(R.id.imgGiftBanner);
        validDateText = (TextView) findViewById(R.id.txtValidDate);
        sendButton = (Button) findViewById(R.id.btnSend);
        mobileInput = (EditText) findViewById(R.id.txtMobileNo);
        contactButton = (ImageButton) findViewById(R.id.btnContact);
        mobileInput = (EditText) findViewById(R.id.txtMobileNo);
        messageInput = (EditText) findViewById(R.id.txtMessage);

        bannerProgress = (ProgressBar) findViewById(R.id.progressBarBanner);
        String resourceUrl = giftCard.getGiftCardFilePath();

        merchantProgress = (ProgressBar) findViewById(R.id.progressBarMerchant);
        // The logo is resized to fit within 75 by 75 while keeping its proportions, and is never
        // enlarged if smaller; the loading drawable replaces a failed load.
        if (merchantUrl != null && !merchantUrl.equals("")) {
            PicassoProvider.getPicasso(GiftCardSendActivity.this).load(merchantUrl).error(R.drawable.loading)
                    .noPlaceholder().resize(75, 75).centerInside().onlyScaleDown()
                    .into(merchantLogo, new Callback() {
                        // Both outcomes hide the spinner, so it disappears whether the load
                        // succeeds or fails.
                        @Override
                        public void onSuccess() {
                            merchantProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Exception e) {
                            merchantProgress.setVisibility(View.GONE);
                        }
                    });
        }

        // The banner is cropped to fill the view exactly, with nologo on failure and no fade-in;
        // an empty path skips the load.
        if (resourceUrl != null && !resourceUrl.equals("")) {
            PicassoProvider.getPicasso(GiftCardSendActivity.this)
                    .load(resourceUrl)
                    .error(R.drawable.nologo).noPlaceholder()
                    .centerCrop().fit().noFade().into(giftBanner, new Callback() {
                @Override
                public void onSuccess() {
                    bannerProgress.setVisibility(View.GONE);
                }

                @Override
                public void onError(Exception e) {
                    bannerProgress.setVisibility(View.GONE);
                }
            });
        }

        // Shows the amount formatted by AppUtils, a space, then the stored CURRENCY text.
        amountText.setText(AppUtils.formatAmount(giftCard.getAmount().toString()) + " " + prefs.getStringOrEmpty("CURRENCY"));
        // Joins the valid-until label and the card's valid date with a space, using the date
        // exactly as GiftCard returns it.
        validDateText.setText(getResources().getString(R.string.gift_card_valid_until) + " " + giftCard.getValidTo());

        // Asks Dexter for READ_CONTACTS on every tap; only when it is granted does the contact
        // picker open with request code 1, which onActivityResult handles as any code other than
        // 1234.
        contactButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Dexter.withActivity(GiftCardSendActivity.this)
                        .withPermissions(Manifest.permission.READ_CONTACTS)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                // Continuing the token makes Dexter ask the system again without
                                // showing a rationale first.
                                permissionToken.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    Intent intent = new Intent(
                                            Intent.ACTION_PICK,
                                            ContactsContract.Contacts.CONTENT_URI
                                    );
                                    startActivityForResult(intent, 1);
                                }
                                // A permanent denial cannot be asked for again from the app, so
                                // the AppUtils permission dialog is shown and the picker stays
                                // closed.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(GiftCardSendActivity.this);
                                }
                            }
                        }).check();
            }
        });

        // Checks the number against the rules below, stopping at the first failure and showing it
        // as an error on the mobile field; only a number that passes every rule reaches the
        // confirmation dialog.
        sendButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                String message = "";
                // Rules in order: empty after trimming, fewer than 10 characters after trimming,
                // then equal to loggedUser ignoring case. Example: " 12345 " trims to 5 characters
                // and gets the length message.
                if (mobileInput.getText().toString().trim().equalsIgnoreCase(""))
                    message = getResources().getString(R.string.gift_card_please_enter_valid);
                else if (mobileInput.getText().toString().trim().length() < 10)
                    message = getResources().getString(R.string.please_enter_valid_wallet_no_length);
                else if (mobileInput.getText().toString().trim().equalsIgnoreCase(loggedUser)) {
                    message = getResources().getString(R.string.error_please_enter_valid_mobile_gift_card);
                } else {
                    // The confirmation inserts the number untrimmed, as typed, which is also what
                    // sendGiftCard sends.
                    message = String.format(getResources().getString(R.string.gift_card_confirm_parameter), mobileInput.getText().toString()) ;
                    final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                    confirmation.setTitle(getResources().getString(R.string.app_name));
                    confirmation.setMessage(message);
                    confirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            // sendGiftCard reads both fields at the moment OK is pressed, not when
                            // the dialog opened.
                            confirmation.dismiss();
                            sendGiftCard();
                        }
                    });
                    confirmation.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            confirmation.dismiss();
                        }
                    });
                    confirmation.show(getFragmentManager(), "logout_fragment");

                    // Returning skips the error lines below, which apply only when a rule failed.
                    return;
                }
                // Focus moves to the field so its error is shown to the user.
                mobileInput.setError(message);
                mobileInput.requestFocus();
            }
        });

        // Voice setup relies on isCustomer, which onCreate read before initViews ran.
        initVoiceButton();

        // Prepared before any pick happens; its close button only dismisses it.
        contactDialog = new ContactNumberFragment(this, 1000);
        contactDialog.setCloseListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                contactDialog.dismiss();
            }
        });
    }

    // Strips whitespace and separators and keeps the last nine digits behind a leading zero.
    private String formatMobileNoForHTS(String phoneNumber) {
        // Only whitespace, dashes, parentheses and dots are removed; a plus sign, letters or other
        // symbols stay and count toward the nine.
        phoneNumber = phoneNumber.replaceAll("[\\s\\-().]+", "");
        if (phoneNumber.length() >= 9) {
            // Example: "+12 345 678 901" becomes "+12345678901" (12 characters), whose last nine
            // are "345678901", giving "0345678901". Whitespace, dashes, dots and brackets are
            // removed, so they don't count toward the nine. Fewer than nine characters come back
            // without the added zero.
            String subString = phoneNumber.substring(phoneNumber.length() - 9, phoneNumber.length());
            phoneNumber = "0" + subString;
        }

        return phoneNumber;
    }

    /**
     * Posts type code 5006 with the card id, the receiver and wish as typed, and loggedUser as
     * sender to the ExecuteTransactions endpoint; this activity receives the reply.
     */
    private void sendGiftCard() {
        // The params list is passed empty; every value travels in the map.
        List<Object> params = new ArrayList<>(2);
        Map<String, String> map = new HashMap<String, String>();
        map.put("typeCode", "5006");
        map.put("giftCardId", giftCard.getGiftCardId());
        map.put("receiver", mobileInput.getText().toString());
        map.put("giftCardWish", messageInput.getText().toString());
        try {
            map.put("sender", loggedUser);
        } catch (Exception e) {

        }
        ApiRequestTask request = new ApiRequestTask(false, map,
                "api/Transactions/ExecuteTransactions", GiftCardSendActivity.this, "POST");
        request.execute(params);
    }

    /**
     * Hides the button for non-customers but still wires its listener. A tap asks for
     * RECORD_AUDIO; once granted, speech recognition starts only when the ISVOICE preference is
     * true, otherwise an error dialog shows the google_app_enable message.
     */
    private void initVoiceButton() {
        voiceButton = (ImageButton) findViewById(R.id.btnVoice);
        if (!isCustomer)
            voiceButton.setVisibility(View.GONE);

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Dexter.withActivity(GiftCardSendActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                                permissionToken.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    if (prefs.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        // Up to five free-form results come back under request
                                        // code 1234, which onActivityResult hands to the parent
                                        // class.
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        startActivityForResult(intent, 1234);
                                        // The on-state background stays until onActivityResult
                                        // resets it for code 1234.
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError errorDialog = new WalletError();
                                        errorDialog.setTitle(getResources().getString(R.string.app_name));
                                        errorDialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                errorDialog.dismiss();
                                            }
                                        });
                                        errorDialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        errorDialog.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(GiftCardSendActivity.this);
                                }
                            }
                        }).check();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation reuses the overridden onBackPressed, so it finishes with the same slide as
        // the back key.
        onBackPressed();
        return true;
    }

    @Override
    public void onResponse(String response, int errorCode) {
        final WalletError sessionDialog = new WalletError();
        sessionDialog.setTitle(getResources().getString(R.string.app_name));
        sessionDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionDialog.dismiss();
                Intent intent = new Intent(GiftCardSendActivity.this, LoginActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("ISTIMEOUT", false);
                intent.putExtras(extras);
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

        // OK on success also leaves the screen through onBackPressed.
        final WalletError successDialog = new WalletError();
        successDialog.setTitle(getResources().getString(R.string.app_name));
        successDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                successDialog.dismiss();
                onBackPressed();
            }
        });

        if (errorCode == 401 || errorCode == 408) {
            if (SessionTimer.sessionExpired)
                return;

            sessionDialog.setMessage(response);
            sessionDialog.show(getFragmentManager(), "verify_error");
            return;
        } else if (errorCode == 500) {
            if (SessionTimer.sessionExpired)
                return;

            errorDialog.setMessage(response);
            errorDialog.show(getFragmentManager(), "verify_error");
            return;
        } else {
            // Handle Json Value
            try {
                String message;
                // Copied before the success branch clears the inputs, for use by the follow-up
                // confirmation below.
                receiverNumber = mobileInput.getText().toString();
                giftWish = messageInput.getText().toString();
                JSONObject jo = new JSONObject(response);
                // Success clears both inputs before the message is checked, so they stay empty
                // even when an error dialog follows.
                if (jo.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                    // Reset
                    mobileInput.setText("");
                    messageInput.setText("");
                    String msg = jo.getString("message");
                    // A message that is null, empty or the literal text "null" counts as missing;
                    // the transfer communication error is then shown instead of a success dialog.
                    if (msg != null && !msg.equals("") && !msg.equals("null")) {
                        successDialog.setMessage(msg);
                        successDialog.show(getFragmentManager(), "verify_succsse");
                        return;
                    } else
                        msg = getResources().getString(R.string.communication_error_message_transfer);

                    if (SessionTimer.sessionExpired)
                        return;

                    errorDialog.setMessage(msg);
                    errorDialog.show(getFragmentManager(), "verify_error");
                } else {
                    // getJSONObject throws when data is absent or not an object, which lands in
                    // the catch below and shows the network error message.
                    JSONObject obj = jo.getJSONObject("data");
                    if (obj != null) {
                        // True leads to a confirmation that names the receiver as outside the
                        // wallet. Only after OK is the follow-up request sent, and its reply is
                        // matched by tag 201 in onResponse.
                        boolean isWalletCustomer = obj.getBoolean("isTemporyCustomer");
                        if (isWalletCustomer) {
                            message = String.format(getResources().getString(R.string.gift_card_send_non_wallet), receiverNumber);
                            final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                            confirmation.setTitle(getResources().getString(R.string.app_name));
                            confirmation.setMessage(message);
                            confirmation.setOkButtonText(getResources().getString(R.string.ok_msg));
                            confirmation.setOkListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View v) {
                                    confirmation.dismiss();
                                    List<Object> params = new ArrayList<>(2);
                                    Map<String, String> map = new HashMap<String, String>();
                                    map.put("typeCode", "5008");
                                    map.put("receiver", receiverNumber);
                                    map.put("giftCardId", giftCard.getGiftCardId());
                                    map.put("giftCardWish", giftWish);
                                    try {
                                        map.put("sender", loggedUser);
                                    } catch (Exception e) {

                                    }
                                    // 201 here is the tag that onResponse switches on.
                                    ApiRequestTask request = new ApiRequestTask(map,
                                            "api/Transactions/ExecuteTransactions", GiftCardSendActivity.this,
                                            201, "POST", false);
                                    request.execute(params);
                                }
                            });
                            confirmation.setCancelListener(new DebouncedClickListener() {
                                @Override
                                public void onSafeClick(View v) {
                                    confirmation.dismiss();
                                }
                            });
                            confirmation.show(getFragmentManager(), "logout_fragment");
                            return;
                        }
                    }
                    // Reached when the flag is false; a null or literal "null" message falls back
                    // to the transfer communication error, while an empty one is shown as it is.
                    message = jo.getString("message");
                    if (message == null || message.equals("null"))
                        message = getResources().getString(
                                R.string.communication_error_message_transfer);

                    if (SessionTimer.sessionExpired)
                        return;

                    errorDialog.setMessage(message);
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            } catch (Exception e) {
                // Any parse failure, such as a missing statusCode, message or isTemporyCustomer
                // key, replaces the text with the network error message.
                response = getResources().getString(R.string.network_error_message);

                if (SessionTimer.sessionExpired)
                    return;

                errorDialog.setMessage(response);
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        }
    }

    @Override
    public void onResponse(String resultData, int tag, int errorCode) {
        final WalletError sessionDialog = new WalletError();
        sessionDialog.setTitle(getResources().getString(R.string.app_name));
        sessionDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionDialog.dismiss();
                Intent intent = new Intent(GiftCardSendActivity.this, LoginActivity.class);
                Bundle extras = new Bundle();
                extras.putBoolean("ISTIMEOUT", false);
                intent.putExtras(extras);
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


        final WalletError successDialog = new WalletError();
        successDialog.setTitle(getResources().getString(R.string.app_name));
        successDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                successDialog.dismiss();
                onBackPressed();
            }
        });
        if (errorCode == 401 || errorCode == 408) {
            if (SessionTimer.sessionExpired)
                return;

            sessionDialog.setMessage(resultData);
            sessionDialog.show(getFragmentManager(), "verify_error");
            return;
        } else if (errorCode == 500) {
            if (SessionTimer.sessionExpired)
                return;

            errorDialog.setMessage(resultData);
            errorDialog.show(getFragmentManager(), "verify_error");
            return;
        }

        switch (tag) {
            case 201: {
                // Handle Json Value
                try {
                    JSONObject jo = new JSONObject(resultData);
                    // On success a real message opens the success dialog, which closes the screen
                    // on OK; a missing one only sets the transfer error text, shown further down.
                    if (jo.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                        String message = jo.getString("message");
                        if (message != null && !message.equals("") && !message.equals("null")) {
                            successDialog.setMessage(message);
                            successDialog.show(getFragmentManager(), "verify_succsse");
                            return;
                        } else {
                            message = getResources().getString(
                                    R.string.communication_error_message_transfer);

                            if (SessionTimer.sessionExpired)
                                return;

                            errorDialog.setMessage(message);
                        }
                    } else {
                        String message = jo.getString("message");
                        // On failure a null, empty or "null" message falls back to the general
                        // communication error, not the transfer one.
                        if (message == null || message.equals("") || message.equals("null"))
                            message = getResources().getString(
                                    R.string.communication_error_message);
                        errorDialog.setMessage(message);
                    }

                    // Shows the error text set by either branch above; the success path has
                    // already returned.
                    errorDialog.show(getFragmentManager(), "verify_error");
                } catch (Exception e) {
                    // If building or showing the network error itself throws, the nested catch
                    // tries once more with the same text.
                    try {
                        String message = getResources().getString(R.string.network_error_message);

                        if (SessionTimer.sessionExpired)
                            return;

                        errorDialog.setMessage(message);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    } catch (Exception ex) {
                        resultData = getResources().getString(R.string.network_error_message);

                        if (SessionTimer.sessionExpired)
                            return;

                        errorDialog.setMessage(resultData);
                        errorDialog.show(getFragmentManager(), "verify_error");
                    }
                    return;
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == 1234) {
            // Reset voice button
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
            super.onActivityResult(reqCode, resultCode, data);
            return; // no need to process again
        }
        if (resultCode == Activity.RESULT_OK) {
            final ArrayList<String> contactNumbers = new ArrayList<String>();
            Uri contactData = data.getData();
            Cursor c = getContentResolver().query(
                    contactData, null, null, null, null);
            if (c.moveToFirst()) {
                c.getString(c
                        .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                String id = c.getString(c
                        .getColumnIndex(ContactsContract.Contacts._ID));

                String hasPhone = c.getString(c
                        .getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                // HAS_PHONE_NUMBER of "1" means the contact has numbers; any other value skips the
                // phone query and leaves the list empty.
                boolean hasPhoneNumber = Boolean.parseBoolean(hasPhone
                        .equalsIgnoreCase("1") ? "true" : "false");
                if (hasPhoneNumber) {
                    // Phone rows are matched by CONTACT_ID with the id bound as a selection
                    // argument. Each number is normalized, so "(0)12-345-6789" becomes
                    // "0123456789", ten characters whose last nine get the leading zero back.
                    Cursor phones = getContentResolver()
                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                            + " = ?", new String[]{id}, null);
                    while (phones.moveToNext()) {
                        String number = phones
                                .getString(phones
                                        .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        contactNumbers.add(formatMobileNoForHTS(number));
                    }
                    phones.close();
                }

                Cursor emails = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                + " = ?", new String[]{id}, null);

                while (emails.moveToNext()) {
                    emails.getString(emails
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                }
                emails.close();
            }
            c.close();

            // More than one number opens the chooser, whose listener is replaced with one
            // capturing this pick's list and fills the field with the tapped entry. Exactly one
            // number fills the field directly; none leaves it unchanged.
            if (contactNumbers.size() > 1) {
                contactDialog.setItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, final View view, int position, long l) {
                        String number = contactNumbers.get(position);
                        mobileInput.setText(number);
                        if (contactDialog != null) {
                            contactDialog.dismiss();
                        }
                    }
                });
                contactDialog.setAccountNames(contactNumbers);
                contactDialog.show(getFragmentManager(), "contact");
            } else if (contactNumbers.size() == 1) {
                String number = contactNumbers.get(0);
                mobileInput.setText(number);
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left,
                R.anim.push_out_right);
    }

    @Override
    protected void onResume() {
        // Clears the session-expired flag and the inherited timeoutHandled each time the screen
        // returns, so error dialogs that were skipped while expired can show again.
        super.onResume();
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
    }
}
