/*
 * Fetches the gift cards of one merchant and shows them in a list; tapping a card opens the send
 * screen with that card and the merchant's image base URL. onCreate reads the signed-in user and
 * customer flag from preferences, binds the toolbar buttons, reads MERCHANT_ID and MERCHANT_URL
 * from the intent, then starts a GET request whose reply comes back through onResponse. onResponse
 * either shows an error dialog or rebuilds the shared giftCards list and sets a new adapter on it.
 * The voice button asks for microphone permission and starts the speech recognizer, and its "on"
 * image is reset when that result returns. The session-expired flag, cleared in onResume, decides
 * whether error dialogs are shown.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.model.GiftCard;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.GiftCardAdapter;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

/**
 * Lists the gift cards of the merchant passed in the intent extras and opens the send screen for
 * the tapped card. The list arrives through onResponse.
 */
public class GiftCardStoreActivity extends VoiceHomeActivity implements
        ApiCallback {

    private ListView giftCardList;
    private Toolbar toolbar;
    private ImageButton voiceButton, favoriteButton;
    private ImageButton logoutButton;
    private ImageView notificationButton;
    /**
     * Backing list for the adapter and for the item click handler, so list positions and indexes
     * here always refer to the same card.
     */
    private ArrayList<GiftCard> giftCards;
    /**
     * Decrypted id of the signed-in user, used only to build the notification-pending preference
     * key.
     */
    private String userId;
    private PreferenceStore prefs;
    private GiftCardAdapter giftCardAdapter;
    private RelativeLayout notificationLayout;
    /**
     * Read with a default of true, so a missing IS_CUSTOMER preference shows the customer buttons.
     */
    private boolean isCustomer;
    private TextView hotlistBadge;
    /**
     * Both come from the intent extras and stay null when there are none.
     */
    private String merchantId, merchantUrl;

    /**
     * Must run after onCreate has set prefs, userId and isCustomer, because the visibility choices
     * below read them.
     */
    private void bindViews() {
        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        hotlistBadge = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout= (RelativeLayout) findViewById(R.id.layoutNotification);

        // The favorite button depends on isCustomer. The badge check is the same in both branches:
        // it shows only when the "<userId>_NotificationPending" flag is true, so a missing flag
        // hides it.
        if (isCustomer){
            favoriteButton.setVisibility(View.VISIBLE);

            if (!prefs.getBooleanOrFalse(userId +"_"+"NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            }else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }else {
            favoriteButton.setVisibility(View.GONE);
            if (!prefs.getBooleanOrFalse(userId +"_"+"NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            }else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }


        notificationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(GiftCardStoreActivity.this,NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right,R.anim.push_out_left);
            }
        });


        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SessionManager.redirectToLogin(GiftCardStoreActivity.this);
            }
        });


        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(GiftCardStoreActivity.this,FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right,R.anim.push_out_left);
            }
        });



    }

    /**
     * Order matters: merchantId and merchantUrl must be read here before onCreate calls
     * loadGiftCards.
     */
    private void setupGiftCardList() {
        bindViews();
        giftCardList = (ListView) findViewById(R.id.listGiftCards);
        giftCards = new ArrayList<>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            merchantId = extras.getString("MERCHANT_ID");
            merchantUrl = extras.getString("MERCHANT_URL");
        }

        giftCardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int which,
                                    long itemId) {
                Intent intent = new Intent(GiftCardStoreActivity.this,
                        GiftCardSendActivity.class);
                // which is the tapped row's position, used directly as an index into giftCards.
                // This is valid because the adapter is always built on this same list.
                intent.putExtra("GIFT_CARD", giftCards.get(which));
                intent.putExtra("MERCHANT_URL", merchantUrl);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right,
                        R.anim.push_out_left);
            }

        });
        setupVoiceButton();

    }

    /**
     * The merchant id is appended to the query string as it is, with no encoding. The parameter
     * list stays empty for this GET. The reply arrives in onResponse(String, int).
     */
    private void loadGiftCards(String merchantId) {
        List parameters = new ArrayList(2);
        String url = "api/merchant/GiftCardListByMerchantId?merchantId=" + merchantId;
        ApiRequestTask task = new ApiRequestTask(url, this, "GET",
                false);
        task.execute(parameters);
    }

    private void setupVoiceButton() {
        voiceButton = (ImageButton) findViewById(R.id.btnVoice);
        // Hidden for non-customers, but the listener below is still attached.
        if (!isCustomer){
            voiceButton.setVisibility(View.GONE);
        }
        voiceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {

                Dexter.withActivity(GiftCardStoreActivity.this).withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues straight to the system prompt without showing a
                                // rationale of its own.
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {

                                // The recognizer starts only when the permission is granted and
                                // the ISVOICE preference is true. With permission but no ISVOICE,
                                // an info dialog with the google_app_enable message is shown
                                // instead.
                                if (report.areAllPermissionsGranted()) {


                                    if (prefs.getBooleanOrFalse("ISVOICE")) {

                                        Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        // Asks the recognizer for up to five candidate
                                        // transcriptions.
                                        speechIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // request code of the speech recognizer, checked in onActivityResult
                                        startActivityForResult(speechIntent, 1234);
                                        // Switches to the "on" image while recognition runs;
                                        // onActivityResult switches it back.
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
                                // Checked on its own, separate from the granted branch, so a
                                // permanent denial always leads to the app's permission dialog.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(GiftCardStoreActivity.this);
                                }
                            }
                        }).check();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar up arrow through the same finish and slide-out animation as the back
        // key.
        onBackPressed();
        return true;
    }

    @Override
    public void onResponse(String responseMessage, int code) {
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
                Intent intent = new Intent(GiftCardStoreActivity.this,
                        LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final WalletError messageDialog = new WalletError();
        messageDialog.setTitle(getResources().getString(R.string.app_name));
        messageDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                messageDialog.dismiss();
            }
        });

        if (code == 401 || code == 408 ) {
            if (SessionTimer.sessionExpired) {
                return;
            }
            errorDialog.setMessage(responseMessage);
            errorDialog.show(getFragmentManager(), "verify_error");
        } else if (code == 500) {
            if (SessionTimer.sessionExpired) {
                return;
            }
            messageDialog.setMessage(responseMessage);
            messageDialog.show(getFragmentManager(), "verify_error");
        } else {
            try {

                // Cleared before parsing, so each reply replaces the list instead of adding to it.
                // If parsing fails partway, the cards added so far remain, but no adapter is set.
                giftCards.clear();
                try {
                    JSONObject jsonResultObject = new JSONObject(responseMessage);
                    String statusCode = jsonResultObject.getString("statusCode");
                    // Only a statusCode equal to ApiRequestTask.enabledValue counts as success.
                    // Any other value shows the server's message field.
                    if (statusCode.equals(ApiRequestTask.enabledValue)) {

                        JSONArray resultObject = jsonResultObject
                                .getJSONArray("data");

                        for (int i = 0; i < resultObject.length(); i++) {
                            JSONObject itemObject = resultObject.getJSONObject(i);
                            GiftCard gift = new GiftCard();
                            gift.setGiftCardId(itemObject.getString("id"));
                            gift.setGiftCardName(itemObject.getString("giftCardName"));
                            // Any missing key or wrong type in an item throws JSONException, which
                            // drops the rest of the list and shows the communication error.
                            gift.setCurrent(itemObject.getBoolean("isCurrent"));
                            gift.setGiftCardFilePath(itemObject.getString("giftCardFilePath"));
                            gift.setAmount(itemObject.getString("amount"));
                            gift.setMerchantId(itemObject.getString("merchantID"));
                            gift.setGiftCardImagePath(itemObject.getString("giftCardImagePath"));
                            // Keeps the first ten characters of validTo. A value shorter than ten
                            // throws StringIndexOutOfBoundsException, which the outer catch turns
                            // into the communication error.
                            gift.setValidTo(itemObject.getString("validTo").substring(0, 10));
                            giftCards.add(gift);
                        }
                        // An empty data array still goes on to set an empty adapter below; it also
                        // shows the not-found message.
                        if (giftCards.size() == 0) {
                            String message = getResources().getString(
                                    R.string.gift_card_not_found);
                            messageDialog.setMessage(message);
                            messageDialog.show(getFragmentManager(), "verify_error");
                        }
                        giftCardAdapter = new GiftCardAdapter(this, giftCards, merchantUrl);
                        giftCardList.setAdapter(giftCardAdapter);

                    } else {
                        String message = jsonResultObject.getString("message");
                        String failure = getResources().getString(
                                R.string.communication_error_message);
                        // An empty message, or the literal text "null", is replaced by the generic
                        // communication error text.
                        if (message == null || message.equals("")
                                || message.equals("null"))
                            message = failure;
                        messageDialog.setMessage(message);
                        messageDialog.show(getFragmentManager(), "verify_error");
                    }
                } catch (JSONException e) {
                    String error_msg = getResources().getString(
                            R.string.communication_error_message);
                    // Unlike the success-path dialogs, both catch blocks check the expiry flag and
                    // stay silent once the session has expired.
                    if (SessionTimer.sessionExpired) {
                        return;
                    }
                    messageDialog.setMessage(error_msg);
                    messageDialog.show(getFragmentManager(), "verify_error");
                }
            } catch (Exception e) {
                String error_msg = getResources().getString(
                        R.string.communication_error_message);
                if (SessionTimer.sessionExpired) {
                    return;
                }
                messageDialog.setMessage(error_msg);
                messageDialog.show(getFragmentManager(), "verify_error");
            }

        }
    }

    @Override
    public void onResponse(String keyName, int val, int count) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resets the voice button for request 1234 whatever the result code, including a cancel.
        // The recognized text is not read here; the result is passed on to super.
        if (requestCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card_store);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        prefs = new PreferenceStore(this);


        try {
            // The stored logged-user value is decrypted into userId. Any exception is ignored,
            // which leaves userId null.
            userId = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(
                    R.string.logged_user ))));

        } catch (Exception e) {

        }

        // Must be set before setupGiftCardList, because bindViews and setupVoiceButton read
        // isCustomer.
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setupGiftCardList();
        // Runs after setupGiftCardList so that merchantId has already been read from the extras.
        loadGiftCards(merchantId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the expiry flags on every return to the screen so onResponse shows its dialogs
        // again.
        SessionTimer.sessionExpired = false;
        // Inherited flag from VoiceHomeActivity, reset together with the session-expired flag.
        timeoutHandled = false;
    }

}
